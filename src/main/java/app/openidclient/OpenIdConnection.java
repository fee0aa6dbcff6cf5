package app.openidclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.openid.OpenIdProxy;
import app.p2p.WifiP2pHelper;

/**
 * Stores the bound OpenID service in the helper's wifiP2pManager field (its OpenId role).
 */
public final class OpenIdConnection implements ServiceConnection {
    public final WifiP2pHelper helper;

    public OpenIdConnection(WifiP2pHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        helper.wifiP2pManager = new OpenIdProxy(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.wifiP2pManager = null;
    }
}
