/*
 * Runnable that shows an upgrade dialog's progress bar and sets it to progress as a percentage of
 * total.
 */
package app.display;

import android.view.View;

import com.alvifen.source.FragmentDialogUpgrade;

public final class UpgradeProgressTask implements Runnable {
    public final FragmentDialogUpgrade upgrade;
    public final long progress;
    public final long total;

    @Override
    public final void run() {
        FragmentDialogUpgrade fragmentDialogUpgrade = this.upgrade;
        fragmentDialogUpgrade.progressBar.setVisibility(View.VISIBLE);
        // Float arithmetic keeps the fraction before scaling: 512 of 2048 gives 25.
        fragmentDialogUpgrade.progressBar.setProgress((int) (this.progress * 100.0f / this.total));
    }

    public UpgradeProgressTask(FragmentDialogUpgrade upgrade, long progress, long total) {
        this.upgrade = upgrade;
        this.progress = progress;
        this.total = total;
    }
}
