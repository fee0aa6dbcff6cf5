/*
 * Handles clicks on two settings entries of a SettingsFragment. The upgrade entry opens an upgrade
 * dialog. The version entry starts a background log cleanup and counts down taps toward flipping
 * the stored productMode flag. The flag lives in ConfigStore's shared preferences; after each
 * write, ConfigStore is told the key changed, and the fragment's production-mode entry is shown or
 * hidden to match.
 */
package com.alvifen.source;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.Preference;

import java.io.File;

import app.common.ConfigStore;

import app.common.AppUtil;

public final class DebugClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment fragment;

    public DebugClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (fragment.upgradePreference == preference) {
            new FragmentDialogUpgrade().show(fragment.getParentFragmentManager(), "upgrade");
        } else if (fragment.versionPreference == preference) {
            // This runs on every version tap, so while the log directory exists, each tap launches
            // another LogDeleteThread, independent of the countdown below.
            File logDir = new File(AppUtil.getLogDir(fragment.getContext()));
            if (logDir.isDirectory()) {
                SettingsActivity.SettingsFragment.showToast(fragment, "开始删除log");
                new LogDeleteThread(this, logDir).start();
            }

            // Counts down taps; reaching zero toggles production mode
            if (fragment.productModeTapsLeft > 0) {
                fragment.productModeTapsLeft--;
                if (fragment.productModeTapsLeft == 0) {
                    boolean productMode = false;
                    // Reset to 5 so the next toggle needs a fresh run of five taps. A count of 0
                    // or below never toggles.
                    fragment.productModeTapsLeft = 5;
                    String text;
                    // The flag is read with false as the default, so a missing key counts as off
                    // and the first completed countdown turns production mode on.
                    if(((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("productMode", false))
                    {
                        ConfigStore configStore = ConfigStore.getInstance();
                        SharedPreferences.Editor editor = ((SharedPreferences) configStore.prefs).edit();
                        editor.putBoolean("productMode", productMode);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so a read of these preferences during the notification
                        // already sees the new value.
                        editor.apply();
                        configStore.onPreferenceChanged("productMode");
                        fragment.productModePreference.setVisible(productMode);
                        text="生产模式已经关闭";
                    }else {
                        productMode = true;
                        ConfigStore configStore = ConfigStore.getInstance();
                        SharedPreferences.Editor editor = ((SharedPreferences) configStore.prefs).edit();
                        editor.putBoolean("productMode", productMode);
                        editor.apply();
                        configStore.onPreferenceChanged("productMode");
                        fragment.productModePreference.setVisible(productMode);
                        text="生产模式已经开启";
                    }


                    Toast.makeText(fragment.getActivity(), text, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Returning false leaves the click unhandled, so the Preference's default click behaviour
        // still runs.
        return false;
    }

}
