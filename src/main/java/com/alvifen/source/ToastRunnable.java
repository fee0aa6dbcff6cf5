package com.alvifen.source;

import android.widget.Toast;

/**
 * Holds a fragment and a message so the toast can be posted as a Runnable.
 */
public final class ToastRunnable implements Runnable {
    public final SettingsActivity.SettingsFragment fragment;
    public final String message;

    public ToastRunnable(SettingsActivity.SettingsFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(fragment.getContext(), message, Toast.LENGTH_LONG).show();
    }
}
