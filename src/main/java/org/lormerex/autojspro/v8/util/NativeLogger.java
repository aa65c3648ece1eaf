/*
 * Routes log messages tagged with a numeric Android log priority to one process-wide Logger, which
 * callers install through setLogger. Error-level messages (priority 6) go to Logger.error and
 * every other level goes to Logger.log. While no logger is set, messages are dropped.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

@Keep
public final class NativeLogger {
    public static final NativeLogger INSTANCE = new NativeLogger();
    private static final int ANDROID_LOG_DEBUG = 3;
    private static final int ANDROID_LOG_DEFAULT = 1;
    private static final int ANDROID_LOG_ERROR = 6;
    private static final int ANDROID_LOG_INFO = 4;
    private static final int ANDROID_LOG_VERBOSE = 2;
    private static final int ANDROID_LOG_WARN = 5;
    /**
     * Shared static sink that log reads and setLogger replaces; null means messages are discarded.
     */
    private static Logger logger;

    public interface Logger {
        void error(String s);

        void log(String s);
    }

    private NativeLogger() {
    }

    public static final void log(int level, String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Only ANDROID_LOG_ERROR is singled out. For example, level 5 (warn) and level 1 (default)
        // both reach Logger.log.
        if (level == ANDROID_LOG_ERROR) {
            Logger current = logger;
            if (current != null) {
                current.error(message);
            }
        } else {
            Logger current = logger;
            if (current != null) {
                current.log(message);
            }
        }
    }

    public final Logger getLogger() {
        return logger;
    }

    public final void setLogger(Logger newLogger) {
        logger = newLogger;
    }
}
