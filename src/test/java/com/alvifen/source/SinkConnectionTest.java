package com.alvifen.source;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.SinkStandIn.frame;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.view.KeyEvent;

import app.channel.Message;
import app.channel.MessageHandler;
import app.common.ConfigStore;
import app.display.DisplaySourceService;
import app.display.P2pEventListener;
import app.display.SecurityHandler;
import app.display.SocketStream;
import app.display.SyncMessageHandler;
import app.display.UsbConnectionManager;
import app.p2p.WifiP2pHelper;
import com.umeng.analytics.MobclickAgent;
import permission.Permissions;
import stubs.SinkStandIn;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

/**
 * Issue 3: the connection to the display sink. The sink is stubs.SinkStandIn on 127.0.0.1; the
 * phone side is the app's own code, started through its own entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class SinkConnectionTest {
    private Application app;
    private UsbConnectionManager manager;
    private SharedPreferences prefs;
    private SinkStandIn sink;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = UsbConnectionManager.getInstance();
        // ConfigStore exposes its preferences as a field that is cast here; the tests write keys
        // such as connectMode into it directly.
        prefs = (SharedPreferences) ConfigStore.getInstance().prefs;
        // With showed_privacy already true, SourceActivity skips the policy dialog and acts on its
        // intent at once.
        prefs.edit().putBoolean("showed_privacy", true).commit();
        sink = new SinkStandIn();
        System.setProperty("sink.port", String.valueOf(sink.port()));
    }

    @After
    public void tearDown() throws Exception {
        synchronized (manager.stateListeners) {
            manager.stateListeners.clear();
        }
        // The disconnect is posted to the manager's own handler thread, and idle runs it there
        // before the looper is asked to quit.
        manager.handler.post(manager::disconnectAccessory);
        shadowOf(manager.handler.getLooper()).idle();
        manager.handler.getLooper().quitSafely();
        sink.close();
        // The app's singletons outlive a Robolectric test: start the next one afresh.
        UsbConnectionManager.instance = null;
        SecurityHandler.instance = null;
        DisplaySourceService.instance = null;
        SyncMessageHandler.instance = null;
        WifiP2pHelper.instance = null;
        ConfigStore.instance = null;
        System.clearProperty("sink.port");
    }

    @Test
    public void usbAccessoryAttachConnectsThroughServiceFg() throws Exception {
        // The two accessories differ in manufacturer and model; the test expects only carKit to be
        // acted on.
        UsbAccessory carKit = new UsbAccessory("TripleCam", "CarKit", null, "1", null, "1");
        UsbAccessory other = new UsbAccessory("Other", "Kit", null, "1", null, "2");
        Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, carKit);
        Robolectric.buildActivity(SourceActivity.class, attach).setup();
        // nextStarted(true) takes the ServiceFg intent that SourceActivity started. Only create
        // runs here, so the listener below is registered before any start command.
        ServiceController<ServiceFg> fg = Robolectric.buildService(ServiceFg.class, nextStarted(true)).create();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Records every new state. On state 2 it also records the foreground notification text,
        // the connection's class and its handler keys.
        manager.stateListeners.add((P2pEventListener) (from, to) -> seen.add(to + (to != 2 ? "" : ":"
                + shadowOf(fg.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT)
                + ":" + manager.connection.getClass().getSimpleName() + manager.connection.handlers.keySet())));
        fg.startCommand(0, 1);
        // No permission yet: ServiceFg asks for it; the system's answer is the broadcast below.
        Intent answer = new Intent("com.tc.source.ACTION_USB_ACCESSORY_PERMISSION").setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns the PendingIntent that ServiceFg already made for this answer
        // intent, or null if none was made.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, answer, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        UsbManager usb = app.getSystemService(UsbManager.class);
        shadowOf(usb).grantPermission(other);
        // The second accessory already has permission, yet the assertion shows no state change for
        // it.
        fg.withIntent(new Intent(attach).putExtra(UsbManager.EXTRA_ACCESSORY, other)).startCommand(0, 2);
        shadowOf(manager.handler.getLooper()).idle();
        assertEquals("another accessory is ignored", List.of(), seen);
        shadowOf(usb).grantPermission(carKit);
        // Sends the permission answer for carKit, which lets ServiceFg go on to connect.
        asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, carKit).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Robolectric's accessory descriptor is an empty temp file: the stream ends once read.
        waitFor(() -> seen.size() == 3);
        // States go 1, then 2 (connected), then 0 once the accessory stream ends.
        assertEquals(List.of("1", "2:Connected:ParcelStream[2, 4, 65534]", "0"), seen);
    }

    @Test
    public void wifiP2pConnectsToSinkAndDisconnects() throws Exception {
        prefs.edit().putString("connectMode", "1").commit();
        manager.init(app); // Wi-Fi P2P mode registers BReceiverWifiP2P
        connectP2p();
        assertTrue(manager.connection instanceof SocketStream);
        // A DISCONNECTED P2P broadcast is what takes the connection down here.
        p2pBroadcast(false);
        // The -1, -1 call is the one used in every test where the phone is expected to close the
        // link.
        sink.next(-1, -1);
        waitFor(() -> manager.getState() == 0 && manager.connection == null);
    }

    @Test
    public void framesTravelBothWaysBetweenHandlersAndSink() throws Exception {
        connectP2p();
        // Right after connecting, the phone sends 65533/1, then 1/1, then 3/1, in that order.
        assertEquals("65533/1/", sink.next().toString());
        assertEquals("1/1/", sink.next().toString());
        assertEquals("3/1/", sink.next().toString());
        // The dest 2 frame carries three big-endian ints, 1080, 1920 and 320. The dest 4 type 4
        // frame surfaces as the action.key_home service intent.
        sink.send(false, frame(2, 1, ints(1080, 1920, 320)), frame(4, 4, new byte[0]));
        assertEquals("com.alvifen.action.request_record_permission", nextStarted(false).getAction());
        // The service stores a width of 1072 for the 1080 sent.
        assertEquals(1072, DisplaySourceService.getInstance().width);
        assertEquals("action.key_home", nextStarted(true).getAction());
    }

    @Test
    public void framingCutsSplitAndJoinedFramesAndKeepsOrderBothWays() throws Exception {
        // Uses a bare socket with a SocketStream and one handler for dest 7, without the
        // connection manager.
        Socket socket = new Socket("127.0.0.1", sink.port());
        sink.accept();
        SocketStream stream = new SocketStream(socket);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        MessageHandler handler = new MessageHandler(7) {
            @Override
            public void onMessage(Message msg) {
                byte[] b = new byte[msg.length];
                msg.readHeader();
                msg.readBytes(b, msg.length);
                // The thread name shows that every message is handled on the handler's own thread,
                // named handler-7.
                got.add(msg.dest + "/" + msg.type + "/" + new String(b) + "@" + Thread.currentThread().getName());
            }
        };
        handler.connection = stream;
        handler.start();
        stream.start();
        // Two frames joined into one 19-byte buffer: each frame is an 8-byte header plus its
        // payload, so 8+2 + 8+1 = 19.
        byte[] two = ByteBuffer.allocate(19).put(frame(7, 3, "cd".getBytes())).put(frame(7, 4, "e".getBytes())).array();
        // The dest 9 frame has no handler and is absent from the results, while the empty-payload
        // frame is still delivered.
        sink.send(true, frame(7, 1, "ab".getBytes()), frame(9, 1, "no handler".getBytes()), frame(7, 2, new byte[0]));
        sink.send(false, two);
        waitFor(() -> got.size() == 4);
        assertEquals(List.of("7/1/ab@handler-7", "7/2/@handler-7", "7/3/cd@handler-7", "7/4/e@handler-7"), got);
        for (String s : new String[] {"gh", "", "ijk"}) {
            Message msg = handler.obtainMessage(s.length());
            // 0xFFFD is 65533, and type is set to the payload length, so the empty message goes
            // out as 65533/0/.
            msg.dest = 0xFFFD;
            msg.type = s.length();
            msg.putBytes(s.getBytes());
            handler.sendMessage(msg);
        }
        // The three replies reach the sink in the order they were sent.
        assertEquals("65533/2/gh 65533/0/ 65533/3/ijk", sink.next() + " " + sink.next() + " " + sink.next());
        stream.close();
    }

    @Test
    public void malformedMessageIsDroppedAndOutOfStepStreamEndsConnection() throws Exception {
        connectP2p();
        // A system setting whose key length runs the value length past the payload.
        byte[] setting = ByteBuffer.allocate(11).put((byte) 1).putInt(5).put("abcde".getBytes()).array();
        sink.send(false, frame(4, 3, setting), frame(4, 4, new byte[0]));
        // The frame after the dropped one is still handled, so dropping a message keeps the
        // connection open.
        assertEquals("action.key_home", nextStarted(true).getAction());
        assertTrue(logged("USB-Source-MessageHandler", "Dropped malformed dest=4 type=3 length=11 headerLength=0"));
        // A bare 8-byte header for dest 4 type 1 that claims Integer.MAX_VALUE payload bytes ends
        // the connection and returns the state to 0.
        sink.send(false, ByteBuffer.allocate(8).putShort((short) 4).putShort((short) 1).putInt(Integer.MAX_VALUE).array());
        sink.next(-1, -1);
        waitFor(() -> manager.getState() == 0 && manager.connection == null);
    }

    @Test
    public void syncChannelSendsHelloDeviceInfoTimeAndScreenInfoOnRotation() throws Exception {
        // ServiceFg is created so that a configuration change can be delivered to it later.
        ServiceFg fg = Robolectric.buildService(ServiceFg.class).create().get();
        connectP2p();
        assertEquals("3/1/", sink.next(3, 1).toString());
        JSONObject info = new JSONObject(new String(sink.next(3, 4).payload));
        assertEquals(Build.BRAND + " " + Build.MODEL, info.getString("brand") + " " + info.getString("model"));
        // The time payload is six 4-byte ints (24 bytes). The year comes first, then the month
        // counted from 1, hence the +1 on Calendar.MONTH.
        ByteBuffer time = ByteBuffer.wrap(sink.next(3, 6).payload);
        Calendar now = Calendar.getInstance();
        assertEquals(24, time.limit());
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1), time.getInt() + "-" + time.getInt());
        // The screen info goes out once, after its delay: a second portrait one would come next.
        shadowOf(manager.handler.getLooper()).idleFor(Duration.ofSeconds(1));
        sink.next(3, 3);
        // Switching qualifiers to landscape and passing the new configuration to ServiceFg queues
        // a new screen info whose width is larger than its height.
        RuntimeEnvironment.setQualifiers("+land");
        fg.onConfigurationChanged(app.getResources().getConfiguration());
        shadowOf(manager.handler.getLooper()).idleFor(Duration.ofSeconds(1));
        ByteBuffer screen = ByteBuffer.wrap(sink.next(3, 3).payload);
        int width = screen.getInt(), height = screen.getInt();
        assertTrue(width + "x" + height, width > height);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, screen.getInt());
    }

    @Test
    public void syncRequestsReachServiceAnalyticsLogAndVolumeKeys() throws Exception {
        ServiceController<ServiceFg> fg = Robolectric.buildService(ServiceFg.class).create();
        ShadowSettings.setCanDrawOverlays(true);
        connectP2p();
        // A dest 4 type 2 frame makes the app start a service intent; running it sets the overlay
        // to landscape.
        sink.send(false, frame(4, 2, new byte[0]));
        fg.withIntent(nextStarted(true)).startCommand(0, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, fg.get().overlay.layoutParams.screenOrientation);
        sink.send(false, frame(4, 4, new byte[0]));
        // The type 4 frame's key_home intent removes the overlay view from its parent.
        fg.withIntent(nextStarted(true)).startCommand(0, 2);
        assertNull(fg.get().overlay.view.getParent());
        // Layout: 1 type byte, then length-prefixed key and value: 1 + 4 + 3 + 4 + 3 = 15 bytes.
        byte[] setting = ByteBuffer.allocate(15).put((byte) 1).putInt(3).put("key".getBytes()).putInt(3).put("val".getBytes()).array();
        MobclickAgent.events.clear();
        // The sink info is JSON with single quotes, which org.json accepts. It yields the four
        // analytics events checked below.
        sink.send(false, frame(4, 5, "{'brand':'B','model':'M','custom':'C','serial':'S','platform':'P','patch':'X','version':'V'}"
                .getBytes()), frame(4, 3, setting));
        waitFor(() -> logged("USB-Source-SyncSourceService", "MSG_SET_SYSTEM_SETTINGS set type=1 key=key value=val"));
        assertEquals("[sinkInfo B-M-C, sinkSerial S-B-M-C, sinkVersion P-X-V, sinkSerialv2 P-S]", MobclickAgent.events.toString());
        // Mirroring with the sink's audio (flag 1) and this phone muted: volume keys go to the sink.
        sink.send(false, frame(2, 1, ints(1280, 720, 240, 1)));
        // Consumes the activity intent that the mirroring request started.
        nextStarted(false);
        manager.setState(3);
        SourceActivity activity = Robolectric.buildActivity(SourceActivity.class).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume up goes out as 3/13 and volume down as 3/14.
        assertEquals("3/13/ 3/14/", sink.next(3, 13) + " " + sink.next());
    }

    @Test
    public void bluetoothInfoRequestAsksPermissionEnableDiscoverableThenSendsName() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter bt = shadowOf(adapter);
        bt.setEnabled(false);
        adapter.setName("Phone BT");
        connectP2p();
        // A dest 4 type 1 frame carrying a MAC address starts the Bluetooth request chain.
        sink.send(false, frame(4, 1, "00:11:22:33:44:55".getBytes()));
        SourceActivity activity = launch("com.alvifen.action.request_bt_permission");
        shadowOf(app).grantPermissions(Permissions.btPermissions);
        // All zeros, which is PERMISSION_GRANTED for each Bluetooth permission.
        int[] granted = new int[Permissions.btPermissions.length];
        activity.onRequestPermissionsResult(2, Permissions.btPermissions, granted);
        bt.setEnabled(true);
        answer(launch("com.alvifen.action.request_bt_enable"));
        bt.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        answer(launch("com.alvifen.action.request_bt_discoverable"));
        // The adapter name set above reaches the sink as a 3/2 payload.
        assertEquals("3/2/Phone BT", sink.next(3, 2).toString());
    }

    @Test
    public void securityCheckStaysInForceAndTimesOutToPermissionError() throws Exception {
        // The app is signed with a self-signed test certificate (DER, base64).
        byte[] cert = Base64.getDecoder().decode("MIIBNTCB3KADAgECAgkAihrNLiSNOiUwCgYIKoZIzj0EAwIwDjEMMAoGA1UEAxMDYXBwMCAXDTI2MTIxNzAx"
                + "MTM0MFoYDzIxMjYxMTIzMDExMzQwWjAOMQwwCgYDVQQDEwNhcHAwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC"
                + "AAQxhvzJcbaQJmt+01ob05lJ26PMMKYJdFlh+Y69ZCqm2XCetVkWeKnbOfWCEPPHWDfqvG189SRJfk0jXLd3"
                + "QaXhoyEwHzAdBgNVHQ4EFgQUvmLXU8LMgL3tt8oBtP37sUh0vq0wCgYIKoZIzj0EAwIDSAAwRQIgfGI5NR9w"
                + "TYTexiTUnoTNNueFKQbOtKG04zL8s/3jjxsCIQCzYs6AqYCDNV2ojtkwE9FKMbyjkwcc9iGAL5vg/WxSnQ==");
        // Replaces the package's signatures with the certificate above, so the app digests these
        // bytes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        SourceActivity activity = Robolectric.buildActivity(SourceActivity.class).setup().get();
        connectP2p();
        assertEquals("65533/1/", sink.next().toString());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(cert);
        // Payload: int 0, int 16, then the 16-byte MD5, 24 bytes in total.
        byte[] digest = ByteBuffer.allocate(24).putInt(0).putInt(16).put(md5).array();
        sink.send(false, frame(0xFFFE, 0, new byte[24]), frame(0xFFFE, 1, digest));
        waitFor(() -> !manager.handler.hasMessages(5)); // the signature digest matched
        assertTrue("the device-check response never matches", manager.handler.hasMessages(6));
        // Ten seconds on the manager's looper let the pending device-check timeout fire, which
        // moves the state to 6.
        shadowOf(manager.handler.getLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> manager.getState() == 6);
        sink.next(-1, -1);
        shadowOf(getMainLooper()).idle();
        // The permission-error state shows up on the main screen's tip once the main looper has
        // run.
        assertEquals(app.getString(R.string.tips_permission_error), activity.tipsTextView.getText().toString());
    }

    @Test
    @Config(shadows = Ui.P2p.class)
    public void connectModeChangeInSettingsClosesConnection() throws Exception {
        connectP2p();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment =
                (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Switching to mode "1" drops the current connection and sets up the P2P helper's channel;
        // switching back to "0" clears the channel and leaves state 0.
        assertTrue(fragment.connectModePreference.callChangeListener("1"));
        sink.next(-1, -1);
        waitFor(() -> manager.connection == null);
        assertTrue("P2P helper started", manager.isWifiMode() && WifiP2pHelper.getInstance().channel != null);
        assertTrue(fragment.connectModePreference.callChangeListener("0"));
        assertTrue("P2P helper stopped", !manager.isWifiMode() && WifiP2pHelper.getInstance().channel == null);
        assertEquals(0, manager.getState());
    }

    /**
     * The group owner's address reaches UsbHandler as message 9, as P2pChannelListener sends it
     * (its next step, stopPeerDiscovery, cannot run on Robolectric's P2P channel).
     */
    private void connectP2p() throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // Message 9 carries the formed group's owner address, which here points the phone at the
        // local sink.
        manager.handler.obtainMessage(9, info).sendToTarget();
        // The sink must accept before the wait, since state 2 is only reached once the socket is
        // up.
        sink.accept();
        waitFor(() -> manager.getState() == 2);
    }

    private void p2pBroadcast(boolean connected) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, 13, 0, true, connected);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
        // The broadcast reaches its receiver only when the main looper runs.
        shadowOf(getMainLooper()).idle();
    }

    /** The next service (or activity) the app started, waiting for the handler threads. */
    private Intent nextStarted(boolean service) throws InterruptedException {
        // A one-element array lets the lambda hand its result back out.
        Intent[] next = new Intent[1];
        // Each getNextStarted call removes the intent it returns, so later calls see the next one.
        waitFor(() -> (next[0] = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** SourceActivity as the app starts it with this action. */
    private SourceActivity launch(String action) throws InterruptedException {
        Intent intent = nextStarted(false);
        assertEquals(action, intent.getAction());
        return Robolectric.buildActivity(SourceActivity.class, intent).setup().get();
    }

    /** The user accepts the system screen the activity asked for. */
    private static void answer(SourceActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> msg.equals(item.msg));
    }

    private static byte[] ints(int... values) {
        // ByteBuffer writes big-endian, 4 bytes per value; for example 1080, 1920, 320 gives 12
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        Arrays.stream(values).forEach(b::putInt);
        return b.array();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s measured with nanoTime. Each round runs the main looper first and
        // then sleeps 10 ms, and the assertion fails once the deadline passes with the condition
        // still false.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("condition not met in 10 s", System.nanoTime() < end);
            shadowOf(getMainLooper()).idle();
        }
    }
}
