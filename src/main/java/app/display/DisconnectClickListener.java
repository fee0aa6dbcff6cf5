/*
 * On click, removes the current Wi-Fi P2P group, then stops and restarts the helper with the
 * application and the manager's channel listener. It also resets the activity's privacyShown flag.
 * Nothing happens while the adapter has no click target.
 */
package app.display;

import android.app.Application;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.View;

import com.alvifen.source.P2pDeviceAdapter;
import com.alvifen.source.SourceActivity;

import app.p2p.WifiP2pHelper;

public final class DisconnectClickListener implements View.OnClickListener {
    public final P2pDeviceAdapter adapter;

    public DisconnectClickListener(P2pDeviceAdapter adapter, WifiP2pDevice device) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        ClickTarget target = adapter.itemClickListener;
        if (target != null) {
            SourceHandle handle = (SourceHandle) target;

            UsbConnectionManager controller = UsbConnectionManager.getInstance();
            // removeGroup is issued on the helper before it is stopped and started again.
            WifiP2pHelper.getInstance().removeGroup();
            WifiP2pHelper helper = WifiP2pHelper.getInstance();
            Application application = controller.application;
            helper.stop();
            helper.start(application, controller.p2pChannelListener);
            ((SourceActivity) handle.target).privacyShown = false;
        }
    }
}
