/*
 * Click listener for one Wi-Fi Direct device row: when the adapter has an item click listener, it
 * asks SourceActivity to connect to this row's device.
 */
package app.display;

import android.net.wifi.p2p.WifiP2pDevice;
import android.view.View;

import com.alvifen.source.P2pDeviceAdapter;
import com.alvifen.source.SourceActivity;

public final class DeviceClickListener implements View.OnClickListener {
    public final P2pDeviceAdapter adapter;

    public final WifiP2pDevice device;

    public DeviceClickListener(P2pDeviceAdapter adapter, WifiP2pDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public void onClick(View view) {
        // The listener is read at click time, so one set after binding still applies; it must be a
        // SourceHandle whose target is the activity.
        ClickTarget clickTarget = adapter.itemClickListener;
        if (clickTarget != null) {
            SourceActivity.connectP2pDevice((SourceActivity) ((SourceHandle) clickTarget).target, this.device);
        }
    }

}
