package app.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues formatted lines for a WorkerThread started in the constructor. The queue has no capacity
 * bound, so put() never waits for space.
 */
public final class FileLogger implements Logger {

    /**
     * The writer thread sets this when it gives up. After that, log calls return without queuing.
     */
    public volatile boolean stopped = false;

    public final String directory;

    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

    public final LinkedBlockingQueue queue;

    public FileLogger(Object[] objArr) {
        // objArr[0] is the log directory path.
        this.directory = (String) objArr[0];
        this.queue = new LinkedBlockingQueue();
        new WorkerThread(this).start();
    }

    // index between the first and the last '-' of "log-<index>-<date>.log"
    public static int parseIndex(String str) {
        // Example: "log-12-x.log" gives 12 and "log-.log" gives -1. Non-numeric text between the
        // dashes throws NumberFormatException.
        int indexOf = str.indexOf("-");
        int lastIndexOf = str.lastIndexOf("-");
        return lastIndexOf > indexOf + 1 ? Integer.parseInt(str.substring(indexOf + 1, lastIndexOf)) : -1;
    }

    @Override
    public final void logDebug(String str, String str2) {
        if (this.stopped) {
            return;
        }
        try {
            // Lines read "D <time>:<first> <second>". The error variants start with E and may
            // append the throwable.
            this.queue.put("D " + this.dateFormat.format(new Date()) + ":" + str + " " + str2);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void logErrorWithThrowable(String str, String str2, Throwable th) {
        if (this.stopped) {
            return;
        }
        try {
            this.queue.put("E " + this.dateFormat.format(new Date()) + ":" + str + " " + str2 + " " + th);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void logError(String str, String str2) {
        if (this.stopped) {
            return;
        }
        try {
            this.queue.put("E " + this.dateFormat.format(new Date()) + ":" + str + " " + str2);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
