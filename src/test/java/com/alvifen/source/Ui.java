package com.alvifen.source;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import analytics.Analytics;
import app.common.ConfigStore;
import app.display.SyncMessageHandler;
import app.display.UsbConnectionManager;
import app.p2p.WifiP2pHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Shared by the issue-5 tests: a fresh app start on stored prefs, waits, peers. */
final class Ui {
    static ApplicationSource app;

    /** Fresh singletons, then the app starts again as a new process would on these stored prefs. */
    static ApplicationSource boot(String mode, boolean agreed) {
        reset();
        app = (ApplicationSource) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("tc", 0).edit().putString("connectMode", mode)
                .putBoolean("showed_privacy", agreed).commit();
        app.onCreate();
        shadowOf(app).clearStartedServices();
        return app;
    }

    static void reset() {
        UsbConnectionManager m = UsbConnectionManager.instance;
        if (m != null) m.handler.getLooper().quit();
        UsbConnectionManager.instance = null;
        WifiP2pHelper.instance = null;
        SyncMessageHandler.instance = null;
        Analytics.initialized = false;
        P2p.calls.clear();
        P2p.peers.clear();
    }

    static SharedPreferences prefs() {
        return (SharedPreferences) ConfigStore.getInstance().prefs;
    }

    static UsbConnectionManager mgr() {
        return UsbConnectionManager.getInstance();
    }

    /** Runs what is due on the manager's thread, then on the main thread. */
    static void idle() {
        shadowOf(mgr().handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WifiP2pDevice peer(String name, int status) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = name;
        d.status = status;
        return d;
    }

    /**
     * Stands in for the system's Wi-Fi P2P service where Robolectric's shadow stops (its Channel has
     * no listener map, so the real calls fail): records the calls, answers requestPeers with peers.
     */
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            calls.add("discover");
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            calls.add("stop");
        }

        @Implementation
        protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            calls.add("remove");
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
            l.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(peers)));
        }
    }
}
