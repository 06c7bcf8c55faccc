/*
 * Returns one shared Log per derived name: the class name, with the app package prefix shortened,
 * keys a static map that lazily creates a SimpleLog on first request and returns the cached one
 * afterwards.
 */
package com.lanrovia.mobile.android.log;

import java.util.HashMap;
import java.util.Map;

public class LogFactory {

    private final static String ExpectedPackagePrefixName = "com.lanrovia.mobile.android.";
    private final static String PackagePrefixNameReplacement = "lanrovia.";
    private final static Map<String, Log> logs = new HashMap<String, Log>();

    public static Log getLog(Class context) {
        String logName = getLogName(context);

        final boolean logDoesNotExistYet = !logs.containsKey(logName);
        if (logDoesNotExistYet) {
            final Log log = new SimpleLog(logName);
            logs.put(logName, log);
        }
        return logs.get(logName);
    }

    /**
     * Example: com.lanrovia.mobile.android.ui.Main becomes lanrovia.ui.Main; other names pass
     * through unchanged.
     */
    private static String getLogName(Class context) {
        String className = context.getName();
        // The prefix is matched anywhere in the name, and replace rewrites every occurrence, not
        // only a leading one.
        if (className.contains(ExpectedPackagePrefixName)) {
            className = className.replace(ExpectedPackagePrefixName, PackagePrefixNameReplacement);
        }
        return className;
    }
}
