package app.display;

import android.net.wifi.p2p.WifiP2pDevice;

import com.alvifen.source.SourceActivity;

import java.util.ArrayList;

public final class ActivityDeviceListener implements P2pEventListener {

    public final SourceActivity activity;

    public ActivityDeviceListener(SourceActivity act) {
        activity = act;
    }

    @Override
    public final void onDevicesChanged(WifiP2pDevice device, ArrayList peerList) {
        // Posted with runOnUiThread so the adapter update and any connect attempt run on the UI
        // thread.
        PeerTask task = new PeerTask(this, peerList, device);
        activity.runOnUiThread(task);
    }

    @Override
    public final void onStatusChanged(int prev, int curr) {
        // The prev and curr values are ignored; the text is rebuilt from current state.
        activity.updateStatusText();
    }
}
