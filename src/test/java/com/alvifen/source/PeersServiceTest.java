/*
 * Checks the Wi-Fi P2P peer list on SourceActivity and ServiceFg's notification, wake lock,
 * orientation and overlay commands. Peer updates are fed by filling P2p.peers and broadcasting the
 * peers-changed action, and the rows are read after laying out the list. States are asserted as
 * numbers from mgr(). Each test resets through tearDown.
 */
package com.alvifen.source;

import static android.net.wifi.p2p.WifiP2pDevice.AVAILABLE;
import static android.net.wifi.p2p.WifiP2pDevice.CONNECTED;
import static android.net.wifi.p2p.WifiP2pDevice.FAILED;
import static android.net.wifi.p2p.WifiP2pDevice.INVITED;
import static com.alvifen.source.Ui.P2p;
import static com.alvifen.source.Ui.boot;
import static com.alvifen.source.Ui.idle;
import static com.alvifen.source.Ui.mgr;
import static com.alvifen.source.Ui.peer;
import static com.alvifen.source.Ui.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.wifi.p2p.*;
import android.view.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import app.display.*;
import app.p2p.*;

import java.time.*;
import java.util.*;

/** Issue 5 jobs 6 and 7: the Wi-Fi P2P peer list on SourceActivity and the foreground service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ui.P2p.class)
public class PeersServiceTest {
    @After
    public void tearDown() {
        Ui.reset();
    }

    static SourceActivity wifiScreen() {
        boot("1", true);
        // Location must be granted before the activity is built, so resuming can start discovery.
        shadowOf(Ui.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        SourceActivity a = Robolectric.buildActivity(SourceActivity.class).setup().get();
        idle();
        return a;
    }

    static void peersChanged(WifiP2pDevice... peers) {
        P2p.peers.clear();
        P2p.peers.addAll(Arrays.asList(peers));
        Ui.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
    }

    static DeviceViewHolder row(SourceActivity a, int i) {
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        a.p2pDeviceList.measure(spec, spec);
        a.p2pDeviceList.layout(0, 0, 1000, 1000);
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at exactly 1000 px before the lookup. Positions outside the laid-out rows give null.
        return (DeviceViewHolder) a.p2pDeviceList.findViewHolderForAdapterPosition(i);
    }

    @Test
    public void peerListDiscoveryRowsAndConnect() {
        SourceActivity a = wifiScreen();
        // resume starts discovery, which stops after 5 s
        assertTrue(P2p.calls.contains("discover"));
        // State 4 while discovering. After the 5 s advance and idle, discovery is stopped and the
        // state is 0.
        assertEquals(4, mgr().getState());
        assertEquals(View.VISIBLE, a.p2pDeviceList.getVisibility());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        idle();
        assertTrue(P2p.calls.contains("stop"));
        assertEquals(0, mgr().getState());

        peersChanged(peer("CARLINK-A", AVAILABLE), peer("Phone", AVAILABLE), peer("CARLINK-B", FAILED));
        // The peer not named with the accepted prefix is left out. The FAILED peer stays listed,
        // but its button is hidden.
        assertEquals(2, a.deviceAdapter.getItemCount());
        DeviceViewHolder r = row(a, 0);
        assertEquals("CARLINK-A", r.deviceNameView.getText().toString());
        assertEquals(a.getString(R.string.p2p_device_status_available), r.deviceStatusView.getText().toString());
        assertEquals(a.getString(R.string.connect), r.funcButton.getText().toString());
        assertEquals(View.INVISIBLE, row(a, 1).funcButton.getVisibility());
        r.itemView.performClick();
        // Clicking an available row starts a connection (state 1) and starts ServiceFg.
        assertEquals(1, mgr().getState());
        ScreensTest.assertStarted(ServiceFg.class, shadowOf(Ui.app).getNextStartedService());

        // connected: listed alone, with a disconnect button that removes the group and restarts P2P
        peersChanged(peer("CARLINK-A", CONNECTED), peer("CARLINK-B", AVAILABLE));
        // A connected peer is listed alone.
        assertEquals(1, a.deviceAdapter.getItemCount());
        r = row(a, 0);
        assertEquals(a.getString(R.string.disconnect), r.funcButton.getText().toString());
        Object channel = WifiP2pHelper.getInstance().channel;
        r.funcButton.performClick();
        assertTrue(P2p.calls.contains("remove"));
        // Disconnecting removes the group and replaces the channel with a new, non-null one.
        assertNotSame(channel, WifiP2pHelper.getInstance().channel);
        assertNotNull(WifiP2pHelper.getInstance().channel);
        assertFalse(a.privacyShown);

        // the link drops: peers cleared, a pending connect is reset and the resumed screen searches again
        mgr().setState(1);
        P2p.calls.clear();
        Ui.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        idle();
        assertTrue(mgr().peers.isEmpty());
        // After the drop the only P2P call is a new discovery, and the state is 4.
        assertEquals(Arrays.asList("discover"), P2p.calls);
        assertEquals(4, mgr().getState());

        // P2P switched off: state 7, the screen asks to turn Wi-Fi on
        Ui.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        idle();
        // P2P disabled gives state 7 and the tip asking to turn Wi-Fi on.
        assertEquals(7, mgr().getState());
        assertEquals(a.getString(R.string.open_wifi_tips), a.tipsTextView.getText().toString());
    }

    @Test
    public void onlyCarlinkPeersAreListed() {
        boot("1", true);
        // Kept as one reference: the assertions below see every later update, so updatePeers is
        // expected to change this list in place.
        List<WifiP2pDevice> peers = mgr().peers;
        mgr().updatePeers(Arrays.asList(peer("CARLINK-1", AVAILABLE), peer("TV", AVAILABLE), peer("", AVAILABLE), peer("CARLINK-2", FAILED)));
        // Prefixed names are kept in order, FAILED included, while the unprefixed and empty names
        // are dropped.
        assertEquals(Arrays.asList("CARLINK-1", "CARLINK-2"), Arrays.asList(peers.get(0).deviceName, peers.get(1).deviceName));
        assertEquals(2, peers.size());
        mgr().updatePeers(Arrays.asList(peer("CARLINK-1", AVAILABLE), peer("TV", CONNECTED), peer("CARLINK-2", INVITED)));
        // With an INVITED peer present, only that peer is kept, and the AVAILABLE one is dropped.
        assertEquals(1, peers.size());
        assertEquals("CARLINK-2", peers.get(0).deviceName);
        // null clears the list.
        mgr().updatePeers(null);
        assertTrue(peers.isEmpty());
    }

    @Test
    public void connectNeedsAvailablePeerChannelAndLocation() {
        boot("1", true);
        SourceActivity a = Robolectric.buildActivity(SourceActivity.class).setup().get();
        mgr().setState(0);
        SourceActivity.connectP2pDevice(a, peer("CARLINK-1", AVAILABLE)); // no location permission
        shadowOf(Ui.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        SourceActivity.connectP2pDevice(a, peer("CARLINK-1", FAILED));
        SourceActivity.connectP2pDevice(a, peer("CARLINK-1", CONNECTED));
        // None of the three calls connects: no location permission, then a FAILED peer, then a
        // CONNECTED one.
        assertEquals(0, mgr().getState());
        // Three services were started: ServiceFg starts on each call, connected or not.
        assertEquals(3, shadowOf(Ui.app).getAllStartedServices().size()); // ServiceFg whatever the result
        SourceActivity.connectP2pDevice(a, peer("CARLINK-1", AVAILABLE));
        assertEquals(1, mgr().getState());
        mgr().setState(0);
        WifiP2pHelper.getInstance().channel = null;
        SourceActivity.connectP2pDevice(a, peer("CARLINK-1", AVAILABLE));
        // Without a channel, even an available peer is not connected.
        assertEquals(0, mgr().getState());
    }

    @Test
    public void autoConnectKeepsOneNameAndConnectsIt() {
        SourceActivity a = wifiScreen();
        // no peers: the saved name stands in the list as connected
        prefs().edit().putString("autoConnectName", "CARLINK-B").commit();
        a.refreshDeviceList();
        assertEquals("CARLINK-B", a.deviceAdapter.devices.get(0).deviceName);
        // With no peers, the saved name is shown as a single connected row.
        assertEquals(CONNECTED, a.deviceAdapter.devices.get(0).status);

        prefs().edit().putString("autoConnectName", "").commit();
        peersChanged(peer("CARLINK-A", AVAILABLE), peer("CARLINK-B", AVAILABLE));
        // Nothing is saved yet, so the arriving peers are not connected.
        assertNotEquals(1, mgr().getState()); // nothing saved: no connect
        row(a, 0).autoConnectBox.performClick();
        assertEquals("CARLINK-A", prefs().getString("autoConnectName", null));
        // Checking a row saves its name and shows the tip.
        assertEquals(a.getString(R.string.auto_connect_tip), ShadowToast.getTextOfLatestToast());
        row(a, 1).autoConnectBox.performClick();
        idle();
        assertEquals("CARLINK-B", prefs().getString("autoConnectName", null));
        // Checking another row replaces the saved name and unchecks the first row.
        assertFalse(row(a, 0).autoConnectBox.isChecked());
        row(a, 1).autoConnectBox.performClick();
        // Unchecking the saved row clears the name to "".
        assertEquals("", prefs().getString("autoConnectName", null));

        // a saved peer is connected when it appears
        prefs().edit().putString("autoConnectName", "CARLINK-B").commit();
        peersChanged(peer("CARLINK-B", AVAILABLE));
        // The saved peer is connected as soon as it appears.
        assertEquals(1, mgr().getState());
    }

    static void cmd(ServiceFg s, Intent i) {
        // Flags 0 and start id 1, as the system would pass them.
        s.onStartCommand(i, 0, 1);
    }

    static CharSequence text(ServiceFg s) {
        // null when the state has no status text. Otherwise this is the text of the last
        // foreground notification.
        return s.getStatusText(mgr().getState()) == null ? null
                : shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void notificationAndWakeLockFollowState() {
        boot("0", true);
        ServiceFg s = Robolectric.buildService(ServiceFg.class).create().get();
        mgr().setState(1);
        assertEquals(s.getString(R.string.connecting), text(s));
        mgr().setState(2);
        assertEquals(s.getString(R.string.connected), text(s));
        // The wake lock is held while connected and released at state 0, when foreground also
        // stops.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        mgr().setState(3);
        assertEquals(s.getString(R.string.mirroring), text(s));
        mgr().setState(0);
        assertTrue(shadowOf(s).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        mgr().setState(5);
        cmd(s, new Intent());
        // At state 5, a start command brings the service back to the foreground with the
        // connecting text.
        assertFalse(shadowOf(s).isForegroundStopped());
        assertEquals(s.getString(R.string.connecting), text(s));
        mgr().setState(6);
        assertTrue(shadowOf(s).isForegroundStopped());
        mgr().setState(4); // no text for this state: stays in the background
        cmd(s, new Intent());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void orientationAndOverlay() {
        boot("0", true);
        ServiceFg s = Robolectric.buildService(ServiceFg.class).create().get();
        // no overlay permission: SourceActivity is asked for it with the wanted orientation
        cmd(s, new Intent("action.set_orientation"));
        Intent ask = shadowOf(Ui.app).getNextStartedActivity();
        assertEquals("com.alvifen.action.request_overlay_permission", ask.getAction());
        // Without overlay permission, SourceActivity is asked for it with orientation 2, and a
        // toast explains why.
        assertEquals(2, ask.getIntExtra("extra_orientation", 0));
        assertEquals(s.getString(R.string.toast_no_overlay_permission), ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        cmd(s, new Intent("action.set_orientation"));
        assertNotNull(s.overlay.view.getParent());
        // With permission, the overlay is added in landscape, and the next command switches it to
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.overlay.layoutParams.screenOrientation);
        cmd(s, new Intent("action.set_orientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, s.overlay.layoutParams.screenOrientation);

        cmd(s, new Intent("action.key_home"));
        assertNull(s.overlay.view.getParent());
        cmd(s, new Intent("action.show_or_hide_overlay").putExtra("extra_show", true));
        assertNotNull(s.overlay.view.getParent());
        // Closing the system dialogs hides the overlay, as key_home does.
        Ui.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertNull(s.overlay.view.getParent());
        cmd(s, new Intent("action.show_or_hide_overlay")); // missing extra: hide
        assertNull(s.overlay.view.getParent());
    }
}
