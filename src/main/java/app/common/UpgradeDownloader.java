package app.common;

/**
 * Marks the upgrade download in flight: FragmentDialogUpgrade starts a download only while it has
 * none.
 */
public final class UpgradeDownloader {
}
