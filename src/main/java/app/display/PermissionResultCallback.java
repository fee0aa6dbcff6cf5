package app.display;

import android.app.Activity;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.alvifen.source.PermissionActivity;
import com.alvifen.source.R;

/**
 * resultType 0 only warns when overlay permission is still missing. Any other value also warns,
 * then always finishes.
 */
public final class PermissionResultCallback implements ActivityResultCallback {
    public final PermissionActivity activity;
    public final int resultType;

    public PermissionResultCallback(PermissionActivity activity, int resultType) {
        this.resultType = resultType;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object output) {
        switch (this.resultType) {
            case 0: {
                ActivityResult result = (ActivityResult) output;
                Activity activity = this.activity;
                int initialValue = PermissionActivity.initialValue;
                if (!Settings.canDrawOverlays(activity)) {
                    Toast.makeText(activity, R.string.toast_overlay_permission_fail, 1).show();
                    break;
                }
                break;
            }
            default:
                ActivityResult result = (ActivityResult) output;
                Activity activity = this.activity;
                int initialValue = PermissionActivity.initialValue;
                if (!Settings.canDrawOverlays(activity)) {
                    Toast.makeText(activity, R.string.toast_overlay_permission_fail, 1).show();
                }
                // -1 is Activity.RESULT_OK; it is returned even when overlay permission was
                // refused.
                activity.setResult(-1);
                activity.finish();
                break;
        }
    }

}
