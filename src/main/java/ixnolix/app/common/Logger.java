/*
 * Logging hooks whose two methods ignore their argument.
 */
package ixnolix.app.common;

/**
 * Logging hooks (no-op)
 */

public class Logger {

    public static void logMessage(String message) {

    }

    public static void logError(Throwable throwable) {

    }
}
