/*
 * Turns debug and error calls into timestamped text lines and passes them to a background thread
 * through a blocking queue. The constructor starts a WorkerThread, which drains the queue into log
 * files in the given directory. Once the worker sets the stopped flag, every log call returns
 * without queuing. parseIndex reads the numeric index out of a log file name, and the comparator
 * and the worker both use it to order files and pick the next one.
 */
package app.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public final class FileLogger implements Logger {

    /**
     * Volatile because the worker thread sets it and the callers' threads read it.
     */
    public volatile boolean stopped = false;

    public final String directory;

    /**
     * The same pattern stamps each line and also forms part of each new file name.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

    /**
     * Holds finished String lines; it is created with no capacity, so put only blocks if the queue
     * ever fills.
     */
    public final LinkedBlockingQueue queue;

    public FileLogger(Object[] args) {
        // args[0] is the log directory path.
        this.directory = (String) args[0];
        this.queue = new LinkedBlockingQueue();
        // The worker starts before the constructor returns, so the fields above must already be
        // set.
        new WorkerThread(this).start();
    }

    // index between the first and the last '-' of "log-<index>-<date>.log"
    public static int parseIndex(String fileName) {
        int firstDash = fileName.indexOf("-");
        int lastDash = fileName.lastIndexOf("-");
        // For "log-7-x.log" the dashes are at 3 and 5, giving 7. With a single dash the two
        // positions match, giving -1. A non-numeric middle makes parseInt throw
        // NumberFormatException.
        return lastDash > firstDash + 1 ? Integer.parseInt(fileName.substring(firstDash + 1, lastDash)) : -1;
    }

    @Override
    public final void logDebug(String tag, String msg) {
        if (this.stopped) {
            return;
        }
        try {
            // Lines read "D <time>:<tag> <msg>". The error variants start with E and may
            // append the throwable.
            this.queue.put("D " + this.dateFormat.format(new Date()) + ":" + tag + " " + msg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag; the line is dropped.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        if (this.stopped) {
            return;
        }
        try {
            this.queue.put("E " + this.dateFormat.format(new Date()) + ":" + tag + " " + msg + " " + tr);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void logError(String tag, String msg) {
        if (this.stopped) {
            return;
        }
        try {
            this.queue.put("E " + this.dateFormat.format(new Date()) + ":" + tag + " " + msg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
