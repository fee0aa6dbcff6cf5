/*
 * Passes connection information from WifiP2pManager on to the helper's listener when it is usable.
 */
package app.p2p;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import app.display.P2pChannelListener;

import app.common.AppUtil;

/**
 * 连接信息监听
 */
public final class P2pConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener {

    public final WifiP2pHelper helper;

    public P2pConnectionInfoListener(WifiP2pHelper helper) {
        this.helper = helper;
    }

    /**
     * 得到连接信息
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info == null) {
            AppUtil.logError("WifiP2pHelper", "onConnectionInfoAvailable info is null2");
            return;
        }
        // Forwarded when this device owns the group, or when as a client it knows the owner's
        // address. Null info, or a client without that address, is logged and dropped.
        if (info.isGroupOwner) {

        } else if (info.groupOwnerAddress != null) {

        } else {
            AppUtil.logError("WifiP2pHelper", "info.groupOwnerAddress null2");
            return;
        }

        ((P2pChannelListener) helper.listener).onConnectionInfo(info);
    }
}
