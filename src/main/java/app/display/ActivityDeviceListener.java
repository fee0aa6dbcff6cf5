/*
 * Bridges Wi-Fi P2P listener events to the source activity. onDevicesChanged passes the connected
 * device and peer list to a PeerTask that runs on the UI thread. onStatusChanged ignores both
 * status values and only refreshes the status text.
 */
package app.display;

import android.net.wifi.p2p.WifiP2pDevice;

import com.alvifen.source.SourceActivity;

import java.util.ArrayList;

public final class ActivityDeviceListener implements P2pEventListener {

    public final SourceActivity activity;

    public ActivityDeviceListener(SourceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDevicesChanged(WifiP2pDevice device, ArrayList peerList) {
        activity.runOnUiThread(new PeerTask(this, peerList, device));
    }

    @Override
    public final void onStatusChanged(int prev, int curr) {
        activity.updateStatusText();
    }
}
