package app.display;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Result of the Bluetooth discoverable (8) and enable (9) requests. Anything but a cancel lets
 * SyncMessageHandler re-check the Bluetooth state.
 */
public final class BluetoothResultCallback implements ActivityResultCallback<ActivityResult> {
    public BluetoothResultCallback(int kind) {
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_CANCELED) {
            SyncMessageHandler.getInstance().onBtStateChanged(true);
        }
    }
}
