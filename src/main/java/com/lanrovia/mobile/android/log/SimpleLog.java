/*
 * Sends each level to the matching android.util.Log priority, using the name given at construction
 * as the tag for every entry.
 */
package com.lanrovia.mobile.android.log;

class SimpleLog implements Log {

    private final String context;

    public SimpleLog(String context) {
        this.context = context;
    }

    @Override
    public void trace(String message, Object... arguments) {
        // Formatting runs before the platform call regardless of level, so a literal percent sign
        // in message must be written as %%.
        android.util.Log.v(context, String.format(message, arguments));
    }

    @Override
    public void debug(String message, Object... arguments) {
        android.util.Log.d(context, String.format(message, arguments));
    }

    @Override
    public void info(String message, Object... arguments) {
        android.util.Log.i(context, String.format(message, arguments));
    }

    @Override
    public void warn(String message, Object... arguments) {
        android.util.Log.w(context, String.format(message, arguments));
    }

    @Override
    public void error(Throwable exception) {
        android.util.Log.e(context, exception.getMessage(), exception);
    }

}
