/*
 * Turns Wi-Fi Direct system broadcasts into calls on the peer listener and the USB connection
 * manager. State changes report whether Wi-Fi Direct is on. Peer changes query the peer list when
 * fine location is granted. Connection changes either ask for connection info or tear down the
 * session, and device changes are only logged. Peer and connection results come back
 * asynchronously through callbacks that hold this receiver.
 */
package com.alvifen.source;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import app.display.ConnectionInfoCallback;
import app.display.P2pChannelListener;
import app.display.PeerListCallback;
import app.display.UsbConnectionManager;

import app.p2p.WifiP2pHelper;

import java.util.ArrayList;

import app.common.AppUtil;

public class BReceiverWifiP2P extends BroadcastReceiver {
    public final WifiP2pManager manager;
    public final WifiP2pManager.Channel channel;
    public final P2pChannelListener listener;

    public BReceiverWifiP2P(WifiP2pManager manager, WifiP2pManager.Channel channel, P2pChannelListener listener) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                // -100 is only a fallback for a missing extra. Any value other than ENABLED,
                // including that fallback, is handled as disabled and clears the peer list.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -100);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    listener.onWifiP2pEnabled(true);
                } else {
                    listener.onWifiP2pEnabled(false);
                    listener.manager.updatePeers(new ArrayList<>());
                }

                break;
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                // Without fine location permission the peer request is skipped entirely, so the
                // displayed list stays as it was.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                manager.requestPeers(channel, new PeerListCallback(this));
                break;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION: {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                // A null network info, as well as one that is present but not connected, takes the
                // disconnect path.
                if (networkInfo != null && networkInfo.isConnected()) {
                    manager.requestConnectionInfo(channel, new ConnectionInfoCallback(this));
                    AppUtil.logDebug("BReceiverWifiP2P", "p2p connect");
                } else {
                    AppUtil.logDebug("UManager", "onDisconnection " + info);
                    WifiP2pHelper.getInstance();
                    Handler handler = UsbConnectionManager.getInstance().handler;
                    // Pending message 9 is dropped before message 10 is sent, so a queued 9 cannot
                    // run after the disconnect is signalled.
                    handler.removeMessages(9);
                    handler.sendEmptyMessage(10);
                    UsbConnectionManager connectionManager = listener.manager;
                    connectionManager.updatePeers(null);
                    // Only a manager in state 1 is reset; in any other state it keeps its values
                    // after the peers are cleared.
                    if (connectionManager.state == 1) {
                        connectionManager.reset();
                    }
                    AppUtil.logError("BReceiverWifiP2P", "p2p disconnect");
                }
                break;
            }
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                AppUtil.logDebug("UManager", "onSelfDeviceAvailable " + device);
                break;
        }
    }
}
