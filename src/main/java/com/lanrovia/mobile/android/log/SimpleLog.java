package com.lanrovia.mobile.android.log;

/**
 * Writes to android.util.Log, using the derived log name as the tag.
 */
class SimpleLog implements Log {

    private final String context;

    public SimpleLog(String context) {
        this.context = context;
    }

    @Override
    public void trace(String m, Object... params) {
        // A malformed pattern or mismatched arguments make String.format throw instead of logging.
        android.util.Log.v(context, String.format(m, params));
    }

    @Override
    public void debug(String m, Object... params) {
        android.util.Log.d(context, String.format(m, params));
    }

    @Override
    public void info(String m, Object... params) {
        android.util.Log.i(context, String.format(m, params));
    }

    @Override
    public void warn(String m, Object... params) {
        android.util.Log.w(context, String.format(m, params));
    }

    @Override
    public void error(Throwable t) {
        // The exception's message may be null; the stack trace is still logged.
        android.util.Log.e(context, t.getMessage(), t);
    }

}
