/*
 * Clickable text span for the privacy notice. A click records showed_privacy in preferences, moves
 * the activity to page 2 and dismisses any open privacy dialog. It then starts analytics through
 * the application instance.
 */
package app.display;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import app.common.ConfigStore;

import com.alvifen.source.ApplicationSource;
import com.alvifen.source.SourceActivity;

public final class PrivacySpan extends ClickableSpan {

    public final SourceActivity activity;

    public PrivacySpan(SourceActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View widget) {
        ((SharedPreferences) ConfigStore.getInstance().prefs).edit().putBoolean("showed_privacy", true).apply();
        SourceActivity act = activity;
        act.showPage(2);
        Dialog old = act.privacyDialog;
        if (old != null) {
            old.dismiss();
        }
        // Analytics starts only after the acceptance has been saved.
        ApplicationSource.instance.initAnalytics();
    }
}
