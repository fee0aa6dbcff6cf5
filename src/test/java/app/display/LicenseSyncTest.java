/*
 * Checks licence restore and backup requests from the sink against LicenseServer, which refuses
 * them. The first test feeds raw sync frames through the held connection's dispatch and waits on
 * the UpgradeDownloadHub pool for the server work to finish. The second test runs the query and
 * upload tasks directly on their own threads, with the server built to answer an HTTP error. Both
 * tests decode the licence replies queued for the sink and expect exactly two server requests,
 * which only happens when NetUtil.isOnline succeeds.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.channel.ConnectionHolder;
import app.channel.HeldConnection;
import app.channel.Message;
import app.common.UpgradeDownloadHub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LicenseServer;

/**
 * Licence restore (sync type 8) and backup (sync type 7) from the sink, against the licence-server
 * stand-in, which refuses. Frames from the sink go in through the connection's dispatch, as its
 * reader hands them on; what the app sends is read from the connection's send queue.
 * NetUtil.isOnline really pings netutil.ping.host (127.0.0.1): it needs the ping command.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseSyncTest {
    static final String ONLINE = "NetUtil.isOnline must reach 127.0.0.1 by the ping command (Debian iputils-ping)";
    /**
     * The shared singleton: connect binds it to the held connection before each test, and stop
     * releases it afterwards, so every test starts from a fresh binding.
     */
    final SyncMessageHandler handler = SyncMessageHandler.getInstance();
    final ConnectionHolder sink = new HeldConnection();

    @Before
    public void connect() {
        handler.onChannelReady(sink);
    }

    @After
    public void disconnect() {
        handler.stop();
    }

    @Test
    public void restoreSendsNothingAndBackupAnswersTheRefusal() throws Exception {
        // The cast holds only while fragmentRef is a ThreadPoolExecutor. Its completed-task count
        // taken here is the baseline for the wait below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) UpgradeDownloadHub.getInstance().fragmentRef;
        long done = pool.getCompletedTaskCount();
        try (LicenseServer server = new LicenseServer()) {
            // A restore (type 8) is expected to make the queryLicense request and to queue no
            // reply, so it adds nothing to the sent() list.
            receive(8, utf8("{\"serial\":\"S1\",\"board\":\"b\",\"licType\":\"L\"}"));
            // Of the two expected replies, only "-1 t1 S1" carries the valid backup's time and
            // serial, so the "-100 xxx xxx" reply is the one expected for this unparsable info.
            receive(7, backup("not json"));
            receive(7, backup("{\"serial\":\"S1\",\"board\":\"b\",\"patch\":\"p\",\"time\":\"t1\",\"licType\":\"L\"}"));
            long end = System.currentTimeMillis() + 30000;
            // Waits up to 30 s for two more finished pool tasks (the query and the upload). A
            // timeout is not asserted here; the request count below reports it.
            while (pool.getCompletedTaskCount() < done + 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            String asked = String.join("|", server.requests);
            assertEquals(ONLINE, 2, server.requests.size());
            assertTrue(asked.contains("queryLicense") && asked.contains("addLicense"));
        }
        // Checked after try-with-resources has closed the server, so no request can still be in
        // flight.
        assertEquals(Arrays.asList("9 -100 xxx xxx", "9 -1 t1 S1"), sent());
    }

    @Test
    public void httpErrorRestoresNothingAndBacksUpMinusOne() throws Exception {
        try (LicenseServer server = new LicenseServer(true)) {
            runAll(new LicenseQueryTask(handler, "S", "b", "L"),
                    new LicenseUploadTask(handler, "S", "b", "p", "t", ByteString.encodeUtf8("x"), "L"));
            assertEquals(ONLINE, 2, server.requests.size());
        }
        // The failed query adds no message; the failed upload is answered with result -1, its time
        // "t" and serial "S".
        assertEquals(Arrays.asList("9 -1 t S"), sent());
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Frame layout: the info length as a 4-byte int, the info bytes, then the ints 4 and 0x5151,
     * all big-endian. Example: "not json" gives 4 + 8 + 4 + 4 = 20 bytes.
     */
    static byte[] backup(String info) {
        byte[] i = utf8(info);
        return ByteBuffer.allocate(12 + i.length).putInt(i.length).put(i).putInt(4).putInt(0x5151).array();
    }

    void receive(int type, byte[] payload) {
        Message msg = new Message(payload.length);
        msg.begin();
        msg.putBytes(payload);
        msg.dest = 4;
        msg.type = type;
        sink.dispatch(msg);
    }

    /**
     * All tasks start before any is joined, so they run at the same time.
     */
    static void runAll(Runnable... tasks) throws InterruptedException {
        List<Thread> threads = new ArrayList<>();
        for (Runnable task : tasks) {
            Thread t = new Thread(task);
            t.start();
            threads.add(t);
        }
        for (Thread t : threads) {
            // The 30 s limit on each join lets a hung task fail the assertions instead of hanging
            // the test.
            t.join(30000);
        }
    }

    /** The licence messages (types 7 and 9) queued for the sink, a type 9 as "9 result time serial". */
    List<String> sent() {
        List<String> out = new ArrayList<>();
        // Iterates over a copy, so anything added to the queue while the loop runs cannot disturb
        // it.
        for (Object o : new ArrayList<>((List<?>) sink.sendQueue.prefs)) {
            Message m = (Message) o;
            // dest 3 marks messages bound for the sink. A type 7 is only counted, not decoded.
            if (m.dest == 3 && m.type == 7) {
                out.add("7");
            } else if (m.dest == 3 && m.type == 9) {
                // After the header come the int result and then two length-prefixed UTF-8 strings,
                // time then serial, e.g. "9 -1 t1 S1".
                m.readHeader();
                String line = "9 " + m.readInt();
                for (int k = 0; k < 2; k++) {
                    byte[] b = new byte[m.readInt()];
                    m.readBytes(b, b.length);
                    line += " " + new String(b, StandardCharsets.UTF_8);
                }
                out.add(line);
            }
        }
        return out;
    }
}
