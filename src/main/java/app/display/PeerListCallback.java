/*
 * Hands each peer list that the Wi-Fi P2P framework delivers directly to the manager reached
 * through the receiver's listener, as the raw device collection.
 */
package app.display;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.alvifen.source.BReceiverWifiP2P;

public final class PeerListCallback implements WifiP2pManager.PeerListListener {

    public final BReceiverWifiP2P receiver;

    public PeerListCallback(BReceiverWifiP2P receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onPeersAvailable(WifiP2pDeviceList peerList) {
        receiver.listener.manager.updatePeers(peerList.getDeviceList());
    }
}
