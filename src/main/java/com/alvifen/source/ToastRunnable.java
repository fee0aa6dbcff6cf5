package com.alvifen.source;

import android.content.Context;
import android.widget.Toast;

/**
 * Holds a fragment and a message so the toast can be posted as a Runnable. Duration 1 equals
 * Toast.LENGTH_LONG.
 */
public final class ToastRunnable implements Runnable {
    public final SettingsActivity.SettingsFragment fragment;
    public final String message;

    public ToastRunnable(SettingsActivity.SettingsFragment settingsFragment, String str) {
        this.fragment = settingsFragment;
        this.message = str;
    }

    @Override
    public final void run() {
        SettingsActivity.SettingsFragment settingsFragment = this.fragment;
        String str = this.message;
        Context context = settingsFragment.getContext();
        Toast.makeText(context, str, 1).show();
    }
}
