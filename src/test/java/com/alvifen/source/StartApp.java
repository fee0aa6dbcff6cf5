package com.alvifen.source;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on its host: Robolectric creates the real ApplicationSource (from the manifest)
 * and launches SourceActivity, then this prints what the screen shows. Run by the README's start
 * command: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ActivityController<SourceActivity> controller = Robolectric.buildActivity(SourceActivity.class).setup();
        SourceActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Tip: " + ((TextView) activity.findViewById(R.id.tipsTextView)).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + Shadows.shadowOf((AlertDialog) dialog).getTitle());
        } else if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            System.out.println("Dialog: " + (title == null ? "" : title.getText()));
        }
    }
}
