package app.display;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.ArrayList;

public interface P2pEventListener {
    /**
     * Arguments come in the order previous status, then new status.
     */
    void onStatusChanged(final int from, final int to);

    /**
     * Does nothing by default, so implementers override it only if they need peer updates.
     */
    default void onDevicesChanged(WifiP2pDevice thisDevice, ArrayList<WifiP2pDevice> peers) {
        // no action
    }
}
