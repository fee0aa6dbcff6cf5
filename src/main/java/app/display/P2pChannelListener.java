/*
 * Relays Wi-Fi P2P callbacks to UsbConnectionManager. Connection info is posted as message 9 on
 * the manager's handler, discovery is stopped, and any pending message 14 is dropped. Enable and
 * disable events set discoveryEnabled. When connectMode is 1, they also set state 8 or 7.
 */
package app.display;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import app.common.AppUtil;
import app.p2p.WifiP2pHelper;

public final class P2pChannelListener implements WifiP2pManager.ChannelListener {
    public final UsbConnectionManager manager;

    public P2pChannelListener(UsbConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onChannelDisconnected() {
        AppUtil.logDebug("UManager", "onChannelDisconnected");
    }

    public final void onConnectionInfo(WifiP2pInfo p2pInfo) {
        AppUtil.logDebug("UManager", "onConnectionInfoAvailable " + p2pInfo);

        final Handler handler = UsbConnectionManager.getInstance().handler;
        // A delay of 0 queues the message at once; the info is handled later on the handler's
        // thread, not inside this callback.
        handler.sendMessageDelayed(handler.obtainMessage(9, p2pInfo), 0);

        WifiP2pHelper.getInstance().stopDiscovery();
        this.manager.handler.removeMessages(14);
    }

    public final void onWifiP2pEnabled(boolean enabled) {
        AppUtil.logDebug("UManager", "wifiP2pEnabled enabled=" + enabled);
        UsbConnectionManager controller = this.manager;
        if (!enabled) {
            // On disable the state is set before the flag is cleared. On enable the flag is set
            // first, so discoveryEnabled is already true when setState(8) runs.
            if (controller.connectMode == 1) {
                controller.setState(7);
            }
            controller.discoveryEnabled = false;
        }else{
            controller.discoveryEnabled = true;
            if (controller.connectMode == 1) {
                controller.setState(8);
            }
        }
    }
}
