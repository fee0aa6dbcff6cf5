package app.display;

import android.view.View;

import com.alvifen.source.ApplicationSource;

import app.common.AppUtil;

import java.io.File;

public final class UpgradeInstallClickListener implements View.OnClickListener {
    public final UpgradeRunnable upgrade;

    public UpgradeInstallClickListener(UpgradeRunnable upgrade) {
        this.upgrade = upgrade;
    }

    @Override
    public void onClick(View v) {
        // The path is read from the runnable at click time and passed as a File with the
        // application instance to AppUtil.installApk.
        AppUtil.installApk(ApplicationSource.instance, new File(upgrade.apkPath));
    }
}
