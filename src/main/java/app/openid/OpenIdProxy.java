package app.openid;

import android.os.IBinder;

/**
 * Holds the binder of the bound OpenID service; WifiP2pHelper transacts on it directly.
 */
public final class OpenIdProxy {
    public final IBinder remote;

    public OpenIdProxy(IBinder remote) {
        this.remote = remote;
    }
}
