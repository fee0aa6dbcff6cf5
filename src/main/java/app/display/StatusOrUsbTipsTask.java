/*
 * Mode 0 refreshes the activity's status text. Any other mode shows the USB mode tips dialog,
 * which is built once and cached in the activity's loadingDialog so later runs reuse it.
 */
package app.display;

import android.app.AlertDialog;

import com.alvifen.source.R;
import com.alvifen.source.SourceActivity;

/**
 * Runnable that either refreshes the status text or shows the USB mode tips dialog.
 */
public final class StatusOrUsbTipsTask implements Runnable {

    public final int mode;
    public final SourceActivity activity;

    public StatusOrUsbTipsTask(SourceActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                activity.updateStatusText();
                break;
            }
            default: {
                // If any dialog is already stored in loadingDialog, that one is shown instead of
                // the tips. The OK button's handler receives code 2 and this task.
                if (activity.loadingDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.dialog_title_tips);
                    builder.setMessage(R.string.tips_set_usb_mode);
                    builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(2, this));
                    activity.loadingDialog = builder.create();
                }
                activity.loadingDialog.show();
                break;
            }
        }
    }
}
