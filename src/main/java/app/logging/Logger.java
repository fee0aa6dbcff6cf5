/*
 * Logging contract with debug, error and error-with-throwable methods.
 */
package app.logging;

public interface Logger {
    void logDebug(String tag, String msg);

    void logError(String tag, String msg);

    void logErrorWithThrowable(String tag, String msg, Throwable tr);
}
