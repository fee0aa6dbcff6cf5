package app.logging;

/**
 * Receives debug and error lines; implementations decide where they go.
 */
public interface Logger {
    void logDebug(String str, String str2);

    void logError(String str, String str2);

    void logErrorWithThrowable(String str, String str2, Throwable th);
}
