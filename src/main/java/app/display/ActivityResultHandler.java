/*
 * Handles the results of activities launched from SourceActivity, and the resultType fixed at
 * construction picks the behaviour. Type 0 takes the screen-capture consent result. If
 * DisplaySourceService is still waiting on it, the code and data are stored there, and then either
 * the start is abandoned or ServiceFg is asked to start projection. After that the USB manager
 * moves to state 6 when no projection exists, and a refusal shows a toast. Type 1 rechecks overlay
 * permission and forwards a pending orientation to ServiceFg. Any other type replaces the
 * activity's tip dialog with a connect-mode chooser and then handles a USB accessory intent.
 */
package app.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.common.ConfigStore;
import com.alvifen.source.R;
import com.alvifen.source.ServiceFg;
import com.alvifen.source.SourceActivity;

/**
 * One class serves several launchers; values other than 0 and 1 all fall to the connect-mode
 * chooser branch.
 */
public final class ActivityResultHandler implements ActivityResultCallback {
    public final SourceActivity activity;
    public final int resultType;

    public ActivityResultHandler(SourceActivity activity, int resultType) {
        this.resultType = resultType;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object output) {
        switch (this.resultType) {
            case 0: {
                // Screen capture permission result
                SourceActivity sourceActivity = this.activity;
                ActivityResult result = (ActivityResult) output;
                // The request flag is cleared on every outcome, including when the service is not
                // waiting for a result.
                sourceActivity.screenCaptureRequested = false;
                UsbConnectionManager usbConnectionManager = UsbConnectionManager.getInstance();
                int resultCode = result.getResultCode();
                Intent data = result.getData();
                DisplaySourceService displaySource = DisplaySourceService.getInstance();
                // Only a start still marked pending takes the result; a late or duplicate result
                // is neither stored nor starts anything.
                if (displaySource.projectionStarting.get()) {
                    displaySource.resultCode = resultCode;
                    displaySource.resultData = data;
                    // RESULT_CANCELED aborts the pending start; any other code asks ServiceFg to
                    // start projection.
                    if (displaySource.resultCode == Activity.RESULT_CANCELED) {
                        displaySource.projectionStarting.set(false);
                        Log.d("DisplaySourceService", "onRecordPermissionGrand ERROR resultCode=" + resultCode);
                    } else {
                        Log.d("DisplaySourceService", "onRecordPermissionGrand data=" + data);
                        Context context = displaySource.context;
                        Intent intent = new Intent();
                        intent.setAction("action.key_start_projection");
                        intent.setClass(context, ServiceFg.class);
                        ServiceFg.startServiceSafely(displaySource.context, intent);
                    }
                }

                // State 6 is STATE_PERMISSION_ERROR in UsbConnectionManager.stateName; this check
                // runs whether or not the result was taken above.
                if (DisplaySourceService.getInstance().hasNoProjection()) {
                    usbConnectionManager.setState(6);
                }

                boolean denied = result.getResultCode() == Activity.RESULT_CANCELED;
                if (!denied) {
                } else {
                    Toast.makeText(this.activity, R.string.record_permission_reason, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case 1: {
                // Overlay permission result
                SourceActivity sourceActivity = this.activity;
                if (!Settings.canDrawOverlays(sourceActivity)) {
                    Toast.makeText(sourceActivity, R.string.toast_overlay_permission_fail, Toast.LENGTH_LONG).show();
                } else {
                    // 0 means nothing is waiting; a non-zero value is sent to ServiceFg once and
                    // then reset to 0, so a later result does not send it again.
                    int pendingOrientation = sourceActivity.pendingOrientation;
                    if (pendingOrientation != 0) {
                        Intent intent = new Intent();
                        intent.setAction("action.set_orientation");
                        intent.setClass(sourceActivity, ServiceFg.class);
                        intent.putExtra("extra_orientation", pendingOrientation);
                        ServiceFg.startServiceSafely(sourceActivity, intent);
                        sourceActivity.pendingOrientation = 0;
                    }
                }
                break;
            }
            default: {
                SourceActivity sourceActivity = this.activity;
                Dialog tipDialog = sourceActivity.tipDialog;
                // The open tip dialog is dismissed before the field is overwritten, so only one
                // tip dialog stays on screen.
                if (sourceActivity.tipDialog != null) {
                    tipDialog.dismiss();
                    sourceActivity.tipDialog = null;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(sourceActivity);
                builder.setTitle(R.string.connect_mode);
                // The saved connect mode preselects an item; a pick runs DialogClickHandler type
                // 0, which stores it and dismisses tipDialog.
                builder.setSingleChoiceItems(R.array.connect_mode_entries, ConfigStore.getInstance().getConnectMode(), new DialogClickHandler(0, sourceActivity));
                // The dialog cannot be cancelled, so it closes only when a mode is picked.
                builder.setCancelable(false);
                sourceActivity.tipDialog = builder.create();
                sourceActivity.tipDialog.show();
                sourceActivity.handleUsbAccessoryIntent();
            }
        }
    }
}
