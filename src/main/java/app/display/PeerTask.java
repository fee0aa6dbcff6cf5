/*
 * Runnable whose job is chosen by the constructor used. Kind 0 shows a long toast with a title and
 * detail on two lines. Kind 1 replaces the activity's device list with new peers and may
 * auto-connect to a remembered device. Both kinds reuse the three Object fields with different
 * types, so run casts them according to kind.
 */
package app.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.text.TextUtils;
import android.widget.Toast;

import app.common.ConfigStore;

import com.alvifen.source.P2pDeviceAdapter;
import com.alvifen.source.SourceActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PeerTask implements Runnable {

    public final int kind;
    public final Object payload;
    public final Object extra;
    public final Object source;

    public PeerTask(Context ctx, String title, String detail) {
        kind = 0;
        payload = ctx;
        extra = title;
        source = detail;
    }

    public PeerTask(ActivityDeviceListener listener, ArrayList peerList, WifiP2pDevice connected) {
        kind = 1;
        source = listener;
        payload = peerList;
        extra = connected;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Toast.makeText((Context) payload, (String) extra + '\n' + (String) source, Toast.LENGTH_LONG).show();
                break;
            // Only the two constructors set kind, to 0 or 1, so this branch always handles kind 1.
            default: {
                ActivityDeviceListener listener = (ActivityDeviceListener) source;
                List peerList = (List) payload;
                WifiP2pDevice connected = (WifiP2pDevice) extra;
                SourceActivity activity = listener.activity;
                P2pDeviceAdapter adapter = activity.deviceAdapter;
                adapter.replaceDevices(peerList);

                String savedName = ((SharedPreferences) ConfigStore.getInstance().prefs).getString("autoConnectName", null);
                // Auto-connect to the remembered device when it shows up and nothing is connected yet
                if (!activity.privacyShown || connected != null || TextUtils.isEmpty(savedName)) {
                    return;
                }
                // Connects only the first peer whose deviceName equals the saved name exactly,
                // case-sensitive; a peer with a null name never matches.
                Iterator iter = peerList.iterator();
                while (true) {
                    if (!iter.hasNext()) {
                        return;
                    }
                    WifiP2pDevice device = (WifiP2pDevice) iter.next();
                    if (savedName.equals(device.deviceName)) {
                        SourceActivity.connectP2pDevice(activity, device);
                        return;
                    }
                }
            }
        }
    }
}
