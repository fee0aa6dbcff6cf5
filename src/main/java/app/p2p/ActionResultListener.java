/*
 * Logs the outcome of one Wi-Fi P2P request, identified by an action code fixed at construction.
 * Code 0 is group removal, 1 is connect and 2 is peer discovery; any other value means stopping
 * discovery (WifiP2pHelper passes 3).
 */
package app.p2p;

import android.net.wifi.p2p.WifiP2pManager;

import app.display.P2pChannelListener;

import app.common.AppUtil;

/**
 * 行为的结果回调
 */
public final class ActionResultListener implements WifiP2pManager.ActionListener {

    public final int action;
    public final WifiP2pHelper helper;

    public ActionResultListener(WifiP2pHelper helper, int action) {
        this.action = action;
        this.helper = helper;
    }

    @Override
    public void onSuccess() {
        switch (action) {
            case 0:
                // 移除P2P组
                AppUtil.logError("WifiP2pHelper", "removeGroup onSuccess");
                // On a successful group removal, a debug line is added only when the helper has a
                // listener, which must be a P2pChannelListener for the cast to pass.
                P2pChannelListener listener = (P2pChannelListener) helper.listener;
                if (listener != null) {
                    AppUtil.logDebug("UManager", "onGroupRemove");
                }
                break;
            case 1:
                AppUtil.logError("WifiP2pHelper", "connect onSuccess");
                break;
            case 2:
                AppUtil.logDebug("WifiP2pHelper", "discoverPeers Success");
                break;
            default:
                AppUtil.logDebug("WifiP2pHelper", "stopPeerDiscovery onSuccess");
                break;
        }
    }

    @Override
    public void onFailure(int reasonCode) {
        // reasonCode is the platform's failure reason and is only logged; nothing is retried.
        switch (action) {
            case 0:
                // 移除P2P组
                AppUtil.logError("WifiP2pHelper", "removeGroup onFailure reason="+reasonCode);
                break;
            case 1:
                AppUtil.logError("WifiP2pHelper", "connect Failed reason="+reasonCode);
                break;
            case 2:
                AppUtil.logDebug("WifiP2pHelper", "discoverPeers Failure reasonCode="+reasonCode);
                break;
            default:
                AppUtil.logDebug("WifiP2pHelper", "stopPeerDiscovery Failure reason="+reasonCode);
                break;
        }
    }
}
