/*
 * Robolectric tests of the upgrade dialog opened from the home screen's upgrade tip. Before each
 * test a local HTTP server starts, the stored prefs get version details and the activity is set
 * up. open() stores a download URL, clicks the tip and returns the dialog fragment. await() sleeps
 * and runs main-looper tasks until a condition holds, so download progress and results posted to
 * the main thread reach the dialog. One test downloads and installs; the other covers a 404, a
 * closed port and cancelling.
 */
package com.alvifen.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade dialog from the home screen's upgrade tip, downloading from a small HTTP server on
 * 127.0.0.1 that serves /app.apk and answers 404 to anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDownloadTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its length matches the stored size of 50000, which the dialog shows.
     */
    final byte[] apk = new byte[50000];
    HttpServer server;
    String base;
    SourceActivity activity;

    @Before
    public void start() throws Exception {
        // One nonzero byte lets the content check tell the served body from a zero-filled file of
        // the same length.
        apk[7] = 42;
        // Port 0 lets the system pick a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // Length -1 sends a 404 with no body; a 200 declares the full body length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? apk : new byte[0]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // verCode 99 names the saved file upgrade/99.apk, and size 50000 makes sizeText contain
        // "50".
        app.getSharedPreferences("tc", 0).edit().putString("verName", "9.9").putString("verCode", "99")
                .putString("size", "50000").putString("des", "Faster casting").commit();
        activity = Robolectric.buildActivity(SourceActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    FragmentDialogUpgrade open(String url) {
        // The URL is stored base64-encoded under base64Url.
        app.getSharedPreferences("tc", 0).edit().putString("base64Url", ByteString.encodeUtf8(url).base64()).commit();
        activity.findViewById(R.id.upgradeTip).performClick();
        // Runs the pending fragment transaction so the lookup by tag finds the dialog.
        ShadowLooper.idleMainLooper();
        return (FragmentDialogUpgrade) activity.getSupportFragmentManager().findFragmentByTag("upgrade");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; if the condition is still false when it passes, the assertion below
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadsTheApkThenInstallsIt() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeTip).getVisibility());
        FragmentDialogUpgrade upgrade = open(base + "/app.apk");
        Dialog dialog = upgrade.getDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.sizeText)).getText().toString().contains("50"));
        assertEquals("Faster casting", ((TextView) dialog.findViewById(R.id.info)).getText().toString());
        Button button = dialog.findViewById(R.id.button1);
        button.performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.button2).getVisibility());
        await(() -> app.getString(R.string.upgrade_install).contentEquals(button.getText()));

        File file = new File(app.getFilesDir(), "upgrade/99.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
        // Drains activities already started, including the installer the finished download opens,
        // so the next read sees only the one started by the second click.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the completed download opens the installer once by itself
        }
        button.performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a FileProvider content URI, not a file path.
        assertEquals("content://com.alvifen.source.fileprovider/upgrade/99.apk", install.getDataString());
    }

    @Test
    public void failedDownloadShowsTheErrorAndCloses() throws Exception {
        int closedPort;
        // The socket is closed before use, so this test leaves nothing listening on that port and
        // the second URL's connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        for (String url : new String[]{base + "/missing.apk", "http://127.0.0.1:" + closedPort + "/app.apk"}) {
            // Cleared each round so the latest toast comes from this URL's failure.
            ShadowToast.reset();
            FragmentDialogUpgrade upgrade = open(url);
            upgrade.downloadButton.performClick();
            await(() -> !upgrade.isAdded());
            assertEquals(app.getString(R.string.toast_download_error), ShadowToast.getTextOfLatestToast());
        }
        FragmentDialogUpgrade upgrade = open(base + "/app.apk");
        // Cancel closes the dialog without starting a download.
        upgrade.cancelButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(upgrade.isAdded());
    }
}
