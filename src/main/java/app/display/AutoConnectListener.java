/*
 * Keeps the "autoConnectName" preference in step with one device row's auto-connect toggle. When a
 * device that is not the saved one is checked, its name is stored, a tip toast is shown and the
 * adapter is refreshed. When the saved device is unchecked, the name is cleared. Nothing happens
 * while the adapter has no click target. That target is cast to SourceHandle, and its target
 * serves as the SourceActivity context for the toast.
 */
package app.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.widget.CompoundButton;

import com.alvifen.source.P2pDeviceAdapter;
import com.alvifen.source.R;
import com.alvifen.source.SourceActivity;

import app.common.ConfigStore;
import app.common.ToastHelper;

public final class AutoConnectListener implements CompoundButton.OnCheckedChangeListener {
    public final P2pDeviceAdapter adapter;
    public final WifiP2pDevice device;

    public AutoConnectListener(P2pDeviceAdapter adapter, WifiP2pDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        P2pDeviceAdapter adapter = this.adapter;
        ClickTarget target = adapter.itemClickListener;
        if (target != null) {
            SourceHandle handle = (SourceHandle) target;
            String savedName = ((SharedPreferences) ConfigStore.getInstance().prefs).getString("autoConnectName", null);
            WifiP2pDevice device = this.device;
            boolean updated = false;
            // A null savedName never equals a device name, so that case falls to the else branch.
            // Unchecking a device other than the saved one changes nothing.
            if (device.deviceName.equals(savedName)) {
                if (!isChecked) {
                    SharedPreferences.Editor editor = ((SharedPreferences) ConfigStore.getInstance().prefs).edit();
                    // Clearing stores an empty string rather than removing the key.
                    editor.putString("autoConnectName", "");
                    editor.apply();
                }
            } else if (isChecked) {
                SharedPreferences.Editor editor = ((SharedPreferences) ConfigStore.getInstance().prefs).edit();
                editor.putString("autoConnectName", device.deviceName);
                editor.apply();
                // Lazily creates the shared ToastHelper with double-checked locking, so concurrent
                // callers end up with one instance.
                if (ToastHelper.instance == null) {
                    synchronized (ToastHelper.class) {
                        if (ToastHelper.instance == null) {
                            ToastHelper.instance = new ToastHelper();
                        }
                    }
                }
                ToastHelper toastHelper = ToastHelper.instance;
                Context context = (SourceActivity) handle.target;
                toastHelper.showToast(context, context.getString(R.string.auto_connect_tip));
                updated = true;
            }
            // Only a newly saved device triggers a refresh, so the other rows' toggles can be
            // redrawn; clearing does not refresh.
            if (updated) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
