/*
 * Opens the app's store listing in a viewing activity when the fragment's upgrade entry is
 * clicked; other preferences are ignored.
 */
package com.alvifen.source;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

public final class StoreRatingClickListener implements Preference.OnPreferenceClickListener {

    public final SettingsActivity.SettingsFragment fragment;


    public StoreRatingClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(fragment.upgradePreference == preference){
            // Holds the monitor of the fragment's latestVersionClickListener while the intent is
            // built and started.
            synchronized (fragment.latestVersionClickListener) {
                Uri storeUri = Uri.parse("https://play.google.com/store/apps/details?id=com.alvifen.source");
                Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
                fragment.startActivity(intent);
            }
        }
        return false;
    }
}
