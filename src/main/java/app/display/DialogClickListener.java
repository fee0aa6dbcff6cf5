/*
 * Button listener for SourceActivity dialogs, with the which value fixed at construction picking
 * the action. Types 0 and 2 finish the activity. Type 1 opens the system overlay permission screen
 * for this package through settingsLauncher. Any other type records that the privacy notice was
 * shown, opens PermissionActivity through permissionLauncher and starts analytics.
 */
package app.display;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.common.ConfigStore;
import com.alvifen.source.ApplicationSource;
import com.alvifen.source.PermissionActivity;
import com.alvifen.source.SourceActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final SourceActivity activity;
    public final int which;

    public DialogClickListener(SourceActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SourceActivity activity = this.activity;
        switch (this.which) {
            case 0:
                activity.finish();
                break;
            case 1:
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                // The package URI limits the settings screen to this app.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.settingsLauncher.launch(intent);
                break;
            case 2:
                activity.finish();
                break;
            default:
                ((SharedPreferences) ConfigStore.getInstance().prefs).edit().putBoolean("showed_privacy", true).apply();
                Intent permissionIntent = new Intent();
                permissionIntent.setClass(activity, PermissionActivity.class);
                activity.permissionLauncher.launch(permissionIntent);
                ApplicationSource.instance.initAnalytics();
        }
    }
}
