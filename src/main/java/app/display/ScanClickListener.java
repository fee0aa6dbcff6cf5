package app.display;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.View;

import com.alvifen.source.P2pDeviceAdapter;

import app.p2p.WifiP2pHelper;

public final class ScanClickListener implements View.OnClickListener {
    public final P2pDeviceAdapter adapter;

    public ScanClickListener(P2pDeviceAdapter adapter, WifiP2pDevice device) {
        this.adapter = adapter;
    }

    /**
     * Restarts the helper with the application context and the P2P channel listener. stop comes
     * before start. Nothing happens while the adapter has no click target.
     */
    @Override
    public void onClick(View v) {
        ClickTarget target = adapter.itemClickListener;
        if (target != null) {
            UsbConnectionManager controller = UsbConnectionManager.getInstance();
            WifiP2pHelper helper = WifiP2pHelper.getInstance();
            Context context = controller.application.getApplicationContext();
            helper.stop();
            helper.start(context, controller.p2pChannelListener);
        }
    }
}
