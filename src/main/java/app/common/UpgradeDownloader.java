package app.common;

import okhttp3.Call;

/**
 * Marks the upgrade download in flight: FragmentDialogUpgrade starts a download only while it has
 * none. DownloadCallback keeps the call here.
 */
public final class UpgradeDownloader {
    public volatile Call call;
}
