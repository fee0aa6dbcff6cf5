/*
 * Stores value changes from four settings entries of a SettingsFragment in ConfigStore's shared
 * preferences, each under its own key, then tells ConfigStore which key changed. Entries are
 * matched by identity against the fragment's fields, and any other preference is rejected.
 */
package com.alvifen.source;

import android.content.SharedPreferences;

import androidx.preference.Preference;

import app.common.ConfigStore;

public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingsActivity.SettingsFragment fragment;


    public SettingsChangeListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(fragment.startAppPreference == preference){
            ConfigStore configStore = ConfigStore.getInstance();
            // The casts require startApp and connectMode values to arrive as String, and muteSound
            // and castAudioEnable values as Boolean; any other type throws ClassCastException.
            String value = (String) newValue;
            SharedPreferences.Editor editor = ((SharedPreferences) configStore.prefs).edit();
            editor.putString("startApp", value);
            editor.apply();
            configStore.onPreferenceChanged("startApp");
            // Returning true lets the Preference accept and display the new value.
            return true;
        }else if(fragment.muteSoundPreference == preference){
            ConfigStore configStore = ConfigStore.getInstance();
            // A null newValue throws NullPointerException when unboxed to boolean.
            boolean value = (Boolean) newValue;
            SharedPreferences.Editor editor = ((SharedPreferences) configStore.prefs).edit();
            editor.putBoolean("muteSound", value);
            editor.apply();
            configStore.onPreferenceChanged("muteSound");
            return true;
        } else if (fragment.connectModePreference == preference) {
            ConfigStore configStore = ConfigStore.getInstance();
            String value = (String) newValue;
            SharedPreferences.Editor editor = ((SharedPreferences) configStore.prefs).edit();
            editor.putString("connectMode", value);
            editor.apply();
            configStore.onPreferenceChanged("connectMode");
            return true;
        } else if (fragment.castAudioEnablePreference == preference) {
            ConfigStore configStore = ConfigStore.getInstance();
            boolean value = (Boolean) newValue;
            SharedPreferences.Editor editor = ((SharedPreferences) configStore.prefs).edit();
            editor.putBoolean("castAudioEnable", value);
            editor.apply();
            configStore.onPreferenceChanged("castAudioEnable");
            return true;
        }

        // Returning false rejects the change, so an unmatched preference keeps its old value.
        return false;
    }

}
