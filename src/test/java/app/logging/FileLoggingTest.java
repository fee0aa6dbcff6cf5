/*
 * Checks file logging. A long press on the logo sets the log_switch preference, which takes effect
 * at the next ApplicationSource start, and log lines reach files named log-<index>-<digits>.log.
 * The second test checks the index parsing, rolling over to a new file and deleting old files to
 * keep the total within 50 MiB. logOff stops any FileLogger and clears AppUtil's logging statics
 * after each test.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvifen.source.ApplicationSource;
import com.alvifen.source.R;
import com.alvifen.source.SourceActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.common.AppUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLoggingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void logOff() throws InterruptedException {
        if (AppUtil.logger instanceof FileLogger) {
            stop((FileLogger) AppUtil.logger);
        }
        AppUtil.fileLogging = false;
        AppUtil.logger = null;
    }

    static void stop(FileLogger logger) throws InterruptedException {
        logger.stopped = true;
        // The empty string wakes a writer waiting on the queue, so it sees stopped and ends.
        logger.queue.put("");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s, then asserts once more so a timeout fails.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static File named(File dir, String prefix) {
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(prefix)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void longPressOnTheLogoLogsToFilesFromTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SourceActivity activity = Robolectric.buildActivity(SourceActivity.class).setup().get();
        activity.findViewById(R.id.logo).performLongClick();
        assertTrue(app.getSharedPreferences("tc", 0).getBoolean("log_switch", false));
        // The switch is only read at start, so onCreate runs again to make logging use files.
        ApplicationSource.instance.onCreate();
        AppUtil.logDebug("Test", "hello file");
        File dir = new File(AppUtil.getLogDir(app));
        // The writer works on its own thread, so the test waits for the folder, the log-0 file and
        // the line.
        await(() -> dir.isDirectory() && named(dir, "log-0-") != null && read(named(dir, "log-0-")).contains(":Test hello file"));
        assertTrue(named(dir, "log-0-").getName().matches("log-0-\\d+\\.log"));
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            // Any read failure gives "", which keeps await polling.
            return "";
        }
    }

    @Test
    public void indexRollOverAndTrimTo50MiB() throws Exception {
        assertEquals(12, FileLogger.parseIndex("log-12-20240101120000000.log"));
        // There are no digits between the dashes, so the index is -1.
        assertEquals(-1, FileLogger.parseIndex("log-.log"));
        File dir = tmp.newFolder();
        for (String name : new String[]{"log-0-a.log", "log-1-b.log"}) {
            try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) {
                // Two sparse 30 MiB files make 60 MiB, already above the 50 MiB limit.
                f.setLength(30 << 20);
            }
        }
        // Not a log file: it must survive the trim.
        new File(dir, "notes.txt").createNewFile();
        FileLogger logger = new FileLogger(new Object[]{dir.getPath()});
        char[] line = new char[5 << 20];
        Arrays.fill(line, 'x');
        logger.logDebug("T", new String(line));
        await(() -> named(dir, "log-3-") != null);
        stop(logger);
        List<String> names = Arrays.asList(dir.list());
        assertTrue(names.toString(), !names.contains("log-0-a.log") && names.contains("log-1-b.log") && names.contains("notes.txt"));
        // Numbering continues after the highest index 1, so the 5 MiB line goes to log-2 and log-3
        // follows it. log-0 is deleted while log-1 stays: 30 MiB plus a little over 5 MiB is
        // within 50 MiB.
        assertTrue(named(dir, "log-2-").length() > 5 << 20);
    }
}
