/*
 * Receives Wi-Fi P2P connection info and passes it to the receiver's listener, logging and
 * dropping a null result instead of forwarding it.
 */
package app.display;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.alvifen.source.BReceiverWifiP2P;

import app.common.AppUtil;

public final class ConnectionInfoCallback implements WifiP2pManager.ConnectionInfoListener {

    public final BReceiverWifiP2P receiver;

    public ConnectionInfoCallback(BReceiverWifiP2P receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onConnectionInfoAvailable(WifiP2pInfo info) {
        // A null info stops here, so onConnectionInfo is never called with null.
        if (info == null) {
            AppUtil.logError("BReceiverWifiP2P", "onConnectionInfoAvailable info is null");
            return;
        }
        receiver.listener.onConnectionInfo(info);
    }
}
