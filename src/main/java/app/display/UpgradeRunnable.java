/*
 * Applies one of two updates to the upgrade dialog. Action 0 turns the download button into an
 * install button whose click installs the file at apkPath. Any other action shows apkPath in a
 * long toast.
 */
package app.display;

import android.widget.Toast;

import com.alvifen.source.FragmentDialogUpgrade;
import com.alvifen.source.R;

public final class UpgradeRunnable implements Runnable {
    public final int action;
    public final FragmentDialogUpgrade dialog;
    public final String apkPath;

    public UpgradeRunnable(FragmentDialogUpgrade dialog, String apkPath, int action) {
        this.action = action;
        this.dialog = dialog;
        this.apkPath = apkPath;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                dialog.downloadButton.setText(R.string.upgrade_install);
                // The new listener keeps a reference to this runnable and reads apkPath when
                // clicked.
                dialog.downloadButton.setOnClickListener(new UpgradeInstallClickListener(this));
                return;

            default:
               // Every nonzero action takes this branch.
               Toast.makeText(dialog.getContext(), apkPath, Toast.LENGTH_LONG).show();
               return;
        }
    }
}
