/*
 * Single shared manager for the source side's link to a sink, over a USB accessory or Wi-Fi
 * Direct. It holds the connection state under stateLock and tells every registered
 * P2pEventListener of each state change and each new peer list. Work runs on a UsbHandler bound to
 * its own HandlerThread and is driven by numbered messages. init must run first to read the
 * connect mode and start or stop Wi-Fi Direct. reset tears down the accessory, its streams and the
 * channel handlers, returns to state 0, and in Wi-Fi mode restarts peer search or queues message
 * 12.
 */
package app.display;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.common.ConfigStore;
import app.p2p.ActionResultListener;
import app.p2p.WifiP2pHelper;
import app.channel.ConnectionHolder;
import app.transport.UsbHandler;
import app.common.AppUtil;

import java.util.ArrayList;
import java.util.Collection;

public final class UsbConnectionManager {
    /**
     * Volatile for the double-checked creation in getInstance.
     */
    public static volatile UsbConnectionManager instance;
    public final Object stateLock = new Object();
    /**
     * Values follow stateName, from 0 (not connected) to 7 (P2P open required); here it is read
     * through getState and changed only by setState.
     */
    public int state = 0;
    /**
     * Holds P2pEventListener objects; it is iterated under its own lock for state and peer
     * notifications.
     */
    public final ArrayList stateListeners = new ArrayList();
    public final UsbHandler handler;
    public String deviceId;
    public Application application;
    public UsbManager usbManager;
    /**
     * Last filtered peer list, rebuilt by updatePeers under this list's own lock.
     */
    public final ArrayList peers = new ArrayList();
    public volatile boolean discoverOnStart = false;
    /**
     * 1 means Wi-Fi Direct (see isWifiMode); it is loaded from ConfigStore in init.
     */
    public int connectMode = 0;
    /**
     * startDiscovery does nothing unless this is true.
     */
    public boolean discoveryEnabled = false;
    public final SourceHandle configHandle = new SourceHandle(this);
    public final SourceHandle sourceHandle = new SourceHandle(this);
    public final P2pChannelListener p2pChannelListener = new P2pChannelListener(this);
    public int retryCount = 0;
    public int lastEvent = 0;
    public int lastState = -1;
    public int pendingState = -1;
    public UsbAccessory accessory;
    public ParcelStream accessoryStream;
    public SocketStream p2pStream;
    // The current stream connection (accessoryStream or p2pStream), null when none.
    public volatile ConnectionHolder connection;
    // True while message 9 connects the P2P socket on its background thread.
    public volatile boolean connectingNetwork = false;
    
    public final void startDiscovery() {
        if (discoveryEnabled) {
            int currentState = getState();
            // No search while connected (2) or mirroring (3); every other state moves to 4,
            // searching, even if the search then fails to start.
            if (currentState != 2 && currentState != 3) {
                setState(4);
                WifiP2pHelper wifiP2pHelper = WifiP2pHelper.getInstance();
                WifiP2pManager wifiP2pManager = (WifiP2pManager) wifiP2pHelper.wifiP2pManager;
                boolean started = false;
                // Each failure only logs; started stays false, so no stop message is queued.
                if (wifiP2pManager == null || (WifiP2pManager.Channel) wifiP2pHelper.channel == null) {
                    AppUtil.logError("WifiP2pHelper", "wifiP2pManager is null or channel is null");
                }
                else if (ContextCompat.checkSelfPermission((Context) wifiP2pHelper.context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    AppUtil.logError("WifiP2pHelper", "startDiscover permission miss");
                } else {
                    ((WifiP2pManager) wifiP2pHelper.wifiP2pManager).discoverPeers((WifiP2pManager.Channel) wifiP2pHelper.channel, new ActionResultListener(wifiP2pHelper, 2));
                    started = true;
                }
                if (started) {
                    // Stop the search again after five seconds
                    Handler handler = this.handler;
                    handler.removeMessages(14);
                    handler.sendEmptyMessageDelayed(14, 5000L);
                }
            }
        }
    }

    public UsbConnectionManager() {
        // Each manager owns a dedicated thread, so handler messages are processed off the main
        // thread in queue order.
        HandlerThread thread = new HandlerThread("usbManager-thread");
        thread.start();
        this.handler = new UsbHandler(this, thread.getLooper(), 1);
    }

    /**
     * Gives names for log lines; values outside 0 to 7 give UNKNOWN.
     */
    public static String stateName(int s) {
        switch(s) {
            case 0:
                return "STATE_NOT_CONNECT";
            case 1:
                return "STATE_CONNECTING";
            case 2:
                return "STATE_CONNECTED";
            case 3:
                return "STATE_MIRRORING";
            case 4:
                return "STATE_P2P_SEARCHING";
            case 5:
                return "STATE_PERMISSION_REQUIRED";
            case 6:
                return "STATE_PERMISSION_ERROR";
            case 7:
                return "STATE_P2P_OPEN_REQUIRED";
            default:
                return "UNKNOWN";
        }
    }

    public static UsbConnectionManager getInstance() {
        if (instance == null) {
            synchronized(UsbConnectionManager.class) {
                if (instance == null) {
                    instance = new UsbConnectionManager();
                }
            }
        }

        return instance;
    }

    /**
     * Pending messages 4, 6 and 5 are removed first; 6 and 5 are the ones SecurityHandler removes
     * after a passed check.
     */
    public final void disconnectAccessory() {
        AppUtil.logDebug("UManager", "Disconnecting from accessory: " + this.accessory);
        Handler handler = this.handler;
        handler.removeMessages(4);
        handler.removeMessages(6);
        handler.removeMessages(5);
        DisplaySourceService.getInstance().stop();
        SyncMessageHandler.getInstance().stop();
        SecurityHandler.getInstance().stop();
        this.accessory = null;
        // Each stream's listener is set to null before it closes, unlike closeConnection, which
        // closes with the listener still attached.
        this.connection = null;
        ConnectionHolder holder = this.accessoryStream;
        if (holder != null) {
            holder.setListener(null);
            this.accessoryStream.close();
            this.accessoryStream = null;
        }

        holder = this.p2pStream;
        if (holder != null) {
            holder.setListener(null);
            this.p2pStream.close();
            this.p2pStream = null;
        }

    }

    public final int getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    public final void init(Application application) {
        this.application = application;
        this.usbManager = (UsbManager)application.getSystemService("usb");
        ContentResolver cr = application.getContentResolver();
        // deviceId joins the Android ID with manufacturer, brand, model and build type, separated
        // by hyphens.
        this.deviceId = Settings.System.getString(cr, "android_id")+"-"+ Build.MANUFACTURER+"-"+Build.BRAND+"-"+Build.MODEL+"-"+Build.TYPE;
        this.connectMode = ConfigStore.getInstance().getConnectMode();
        ConfigStore.getInstance().victims = this.configHandle;
        // The helper is started with p2pChannelListener in Wi-Fi mode and stopped in any other
        // mode.
        if (this.isWifiMode()) {
            WifiP2pHelper.getInstance().start(application.getApplicationContext(), this.p2pChannelListener);
        } else {
            WifiP2pHelper.getInstance().stop();
        }
    }

    /**
     * Closes the stream but keeps its listener, so the reader's failure resets the manager.
     */
    public final void closeConnection(ConnectionHolder holder) {
        if (holder != null) {
            holder.close();
        }
    }

    public final boolean isConnectingNetwork() {
        return this.connectingNetwork;
    }

    public final boolean isWifiMode() {
        return this.connectMode == 1;
    }

    /**
     * newPeers may be null, which empties the list and reports a null best device, as reset does.
     */
    public final void updatePeers(Collection newPeers) {
        WifiP2pDevice best;
        synchronized (this.peers) {
            this.peers.clear();
            best = null;
            // Among CONNECTED and INVITED devices, the first match wins.
            if (newPeers != null) {
                // Prefer a CARLINK device that is connected or invited; otherwise list every CARLINK device
                for (WifiP2pDevice device : (Collection<WifiP2pDevice>) newPeers) {
                    int status = device.status;
                    if ((status == WifiP2pDevice.INVITED || status == WifiP2pDevice.CONNECTED) && device.deviceName.contains("CARLINK-")) {
                        best = device;
                        break;
                    }
                }

                // Without a connected or invited match, every device whose non-empty name contains
                // the prefix is kept, in the order given.
                if (best == null) {
                    for (WifiP2pDevice device : (Collection<WifiP2pDevice>) newPeers) {
                        if (!TextUtils.isEmpty(device.deviceName) && device.deviceName.contains("CARLINK-")) {
                            this.peers.add(device);
                        }
                    }
                } else {
                    this.peers.add(best);
                }
            }
        }

        // Listeners receive the shared peers list itself after its lock is released, so a later
        // rebuild changes what they hold unless they copy it.
        synchronized (this.stateListeners) {
            for (Object stateListener : this.stateListeners) {
                ((P2pEventListener) stateListener).onDevicesChanged(best, this.peers);
            }
        }
    }

    public final void scheduleScreenInfo(boolean delayed) {
        Handler handler = this.handler;
        // A pending message 7 is removed before a new one is sent, so repeated calls leave one
        // queued, carrying the latest delayed flag as its object.
        if (handler.hasMessages(7)) {
            handler.removeMessages(7);
        }

        handler.sendMessage(handler.obtainMessage(7, delayed));
    }

    public final void setState(int newState) {
        AppUtil.logDebug("UManager", "setState new State=" + stateName(newState) + " old=" + stateName(this.state));
        synchronized (this.stateLock) {
            int oldState = this.state;
            // Setting the same state again notifies no one; listeners run in list order on the
            // caller's thread while stateLock is held.
            if (oldState != newState) {
                this.state = newState;

                synchronized (this.stateListeners) {
                    for (Object stateListener : this.stateListeners) {
                        ((P2pEventListener) stateListener).onStatusChanged(oldState, newState);
                    }
                }
            }
        }
    }

    /**
     * The order is: disconnect, drop pending messages 8 and 7, move to state 0 (where
     * ServiceStateListener releases resources), and only then refresh Wi-Fi Direct peers.
     */
    public final void reset() {
        this.disconnectAccessory();
        this.handler.removeMessages(8);
        this.handler.removeMessages(7);
        this.setState(0);
        if (this.isWifiMode()) {
            this.updatePeers(null);
            // discoverOnStart chooses an immediate search; otherwise any queued 11 and 12 are
            // replaced by one 12 sent at once.
            if (this.discoverOnStart) {
                this.startDiscovery();
            } else {
                Handler handler = this.handler;
                handler.removeMessages(11);
                handler.removeMessages(12);
                handler.sendEmptyMessage(12);
            }
        }
    }
}
