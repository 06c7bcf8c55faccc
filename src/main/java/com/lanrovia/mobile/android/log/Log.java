/*
 * Logging contract: four levels take a message and arguments; errors take only a throwable.
 */
package com.lanrovia.mobile.android.log;

public interface Log {

    void trace(String message, Object... arguments);

    void debug(String message, Object... arguments);

    void info(String message, Object... arguments);

    void warn(String message, Object... arguments);

    void error(Throwable exception);
}
