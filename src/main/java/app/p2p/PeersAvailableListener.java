/*
 * Forwards each peer list the platform reports to the update method of the manager held by the
 * helper's listener.
 */
package app.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import app.display.P2pChannelListener;

import java.util.Collection;

/**
 * Peer列表监听
 */
public final class PeersAvailableListener implements WifiP2pManager.PeerListListener {

    public final WifiP2pHelper helper;

    public PeersAvailableListener(WifiP2pHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerList) {
        // start sets the helper's listener before it requests peers, so the listener is non-null
        // on that path.
        P2pChannelListener listener = (P2pChannelListener) helper.listener;
        Collection<WifiP2pDevice> deviceList = peerList.getDeviceList();
        listener.manager.updatePeers(deviceList);
    }
}
