/*
 * Feeds a RecyclerView with Wi-Fi Direct devices, one row per entry in devices. Each bind fills a
 * row's name and status text and ticks the auto-connect box when the device name matches the saved
 * autoConnectName. It also attaches listeners that receive this adapter and the device.
 * replaceDevices swaps the whole list and redraws every row.
 */
package com.alvifen.source;

import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ConfigStore;

import app.display.AutoConnectListener;
import app.display.DeviceClickListener;
import app.display.DeviceViewHolder;
import app.display.DisconnectClickListener;
import app.display.ClickTarget;
import app.display.ScanClickListener;

import java.util.ArrayList;
import java.util.List;

public class P2pDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set through setOnItemClickListener; null until then.
     */
    public ClickTarget itemClickListener = null;
    public final ArrayList<WifiP2pDevice> devices = new ArrayList<>();

    public P2pDeviceAdapter() {

    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_p2p_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DeviceViewHolder) {
            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
            // Indexes devices directly, so the list should change only through replaceDevices,
            // which notifies the view.
            WifiP2pDevice device = devices.get(position);
            deviceHolder.deviceNameView.setText(device.deviceName);

            CompoundButton autoConnectBox = deviceHolder.autoConnectBox;
            // The old listener is removed before setChecked. Otherwise, restoring the saved state
            // on a recycled row would fire a change for the previous device.
            autoConnectBox.setOnCheckedChangeListener(null);
            // Requires a non-null deviceName. When no autoConnectName is saved, the comparison
            // with null is false and the box stays unchecked.
            autoConnectBox.setChecked(device.deviceName.equals(((SharedPreferences) ConfigStore.getInstance().prefs).getString("autoConnectName", null)));
            autoConnectBox.setOnCheckedChangeListener(new AutoConnectListener(this, device));

            int deviceStatusRes;
            switch (device.status) {
                case WifiP2pDevice.CONNECTED:
                    deviceStatusRes = R.string.p2p_device_status_connected;
                    break;
                case WifiP2pDevice.INVITED:
                    deviceStatusRes = R.string.p2p_device_status_invite;
                    break;
                case WifiP2pDevice.FAILED:
                    deviceStatusRes = R.string.p2p_device_status_failed;
                    break;
                case WifiP2pDevice.AVAILABLE:
                    deviceStatusRes = R.string.p2p_device_status_available;
                    break;
                default:
                    deviceStatusRes = R.string.p2p_device_status_unknown;
                    break;
            }
            deviceHolder.deviceStatusView.setText(deviceStatusRes);

            // Status codes without an action, such as FAILED and UNAVAILABLE, get -1. The check
            // against zero below then hides the button while keeping its space in the layout.
            int funcBtnText;
            switch (device.status) {
                case WifiP2pDevice.CONNECTED: {
                    funcBtnText = R.string.disconnect;
                    break;
                }
                case WifiP2pDevice.INVITED: {
                    funcBtnText = android.R.string.cancel;
                    break;
                }
                case WifiP2pDevice.AVAILABLE: {
                    funcBtnText = R.string.connect;
                    break;
                }
                default:
                    funcBtnText = -1;
            }
            Button funcBtn = deviceHolder.funcButton;
            if (funcBtnText > 0) {
                funcBtn.setText(funcBtnText);
                funcBtn.setVisibility(View.VISIBLE);
            } else {
                funcBtn.setVisibility(View.INVISIBLE);
            }

            // Only connected and invited rows get a click listener; any other status makes the
            // button non-clickable.
            int status = device.status;
            if (status == WifiP2pDevice.CONNECTED) {
                funcBtn.setOnClickListener(new DisconnectClickListener(this, device));
            } else if (status == WifiP2pDevice.INVITED) {
                funcBtn.setOnClickListener(new ScanClickListener(this, device));
            } else {
                funcBtn.setClickable(false);
            }
            deviceHolder.itemView.setOnClickListener(new DeviceClickListener(this, device));
        }
    }

    @Override
    public final int getItemCount() {
        return devices.size();
    }

    @Override
    public final long getItemId(int position) {
        // Ids are list positions, so they do not stay with a device when the list changes.
        return position;
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to newDevices do not
     * show until the next call. notifyDataSetChanged then redraws all rows.
     */
    public final void replaceDevices(List<WifiP2pDevice> newDevices) {
        devices.clear();
        devices.addAll(newDevices);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ClickTarget listener) {
        this.itemClickListener = listener;
    }
}
