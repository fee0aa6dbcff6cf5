package androidx.constraintlayout.core.state;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.display.SyncMessageHandler;

/**
 * Result of the Bluetooth discoverable (8) and enable (9) requests. Anything but a cancel lets
 * SyncMessageHandler re-check the Bluetooth state.
 */
public final class b implements ActivityResultCallback<ActivityResult> {
    public b(int kind) {
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_CANCELED) {
            SyncMessageHandler.getInstance().onBtStateChanged(true);
        }
    }
}
