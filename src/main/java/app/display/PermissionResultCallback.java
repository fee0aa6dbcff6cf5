/*
 * Handles activity results inside PermissionActivity, and the resultType fixed at construction
 * picks the behaviour. Both types recheck overlay permission and show a failure toast when it is
 * missing. Type 0 then leaves the activity open, while any other type also sets a result and
 * finishes PermissionActivity.
 */
package app.display;

import android.app.Activity;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.alvifen.source.PermissionActivity;
import com.alvifen.source.R;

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
                // Type 0 only warns on failure and does nothing on success.
                Activity activity = this.activity;
                if (!Settings.canDrawOverlays(activity)) {
                    Toast.makeText(activity, R.string.toast_overlay_permission_fail, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            }
            default:
                Activity activity = this.activity;
                if (!Settings.canDrawOverlays(activity)) {
                    Toast.makeText(activity, R.string.toast_overlay_permission_fail, Toast.LENGTH_LONG).show();
                }
                // RESULT_OK is returned even when overlay permission was refused.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
        }
    }

}
