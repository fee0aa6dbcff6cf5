/*
 * Holds the views of one device list row, found by id once in the constructor so binding code can
 * fill the name, status, action button and auto-connect box without searching again.
 */
package app.display;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvifen.source.R;

public final class DeviceViewHolder extends RecyclerView.ViewHolder {
    public final TextView deviceNameView;
    public final TextView deviceStatusView;
    public final Button funcButton;
    public final CheckBox autoConnectBox;
    /**
     * Kept as a field of its own next to the inherited one; both refer to the same row view.
     */
    public final View itemView;

    public DeviceViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.deviceNameView = itemView.findViewById(R.id.deviceName);
        this.deviceStatusView = itemView.findViewById(R.id.deviceStatus);
        this.funcButton = itemView.findViewById(R.id.funcButton);
        this.autoConnectBox = itemView.findViewById(R.id.autoConnect);
    }

}
