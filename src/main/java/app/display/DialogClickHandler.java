/*
 * Dialog item listener whose behaviour comes from the which value given at construction, not from
 * the clicked item. Type 0 saves the clicked position as the connect mode and updates the
 * activity, type 1 only closes the dialog, and other types close a task's loading dialog.
 */
package app.display;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.common.ConfigStore;
import com.alvifen.source.SourceActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final Object target;
    public final int which;

    public DialogClickHandler(int which, Object target) {

        this.which = which;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (this.which) {
            case 0:
                // Store the chosen connect mode and close the chooser
                ConfigStore configStore = ConfigStore.getInstance();
                // The position is stored as a string, so item 1 becomes "1", and the same number
                // is passed to updateTitle.
                String mode = String.valueOf(which);
                SharedPreferences.Editor editor = ((SharedPreferences) configStore.prefs).edit();
                editor.putString("connectMode", mode);
                editor.apply();
                // Change handlers run after apply(), which updates the in-memory preferences at
                // once, so they read the new value.
                configStore.onPreferenceChanged("connectMode");
                SourceActivity activity = (SourceActivity) this.target;
                activity.updateTitle(which);
                // The activity's tipDialog must be set, as ActivityResultHandler does before
                // showing this chooser.
                activity.tipDialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            // Requires target to be a StatusOrUsbTipsTask.
            default:
                ((StatusOrUsbTipsTask) this.target).activity.loadingDialog.dismiss();
        }
    }
}
