/*
 * Checks that analytics start only once the privacy policy is accepted, and never on an eng build.
 * fresh resets the static state of Analytics and of the SDK classes, so each test starts with
 * nothing reported.
 */
package com.alvifen.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;

import analytics.Analytics;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Before
    public void fresh() {
        Analytics.initialized = false;
        UMCrash.callback = null;
        UMConfigure.initialized = false;
        MobclickAgent.events.clear();
    }

    @Test
    public void agreeingToThePolicyStartsAnalytics() {
        SourceActivity activity = Robolectric.buildActivity(SourceActivity.class).setup().get();
        // Set before agreeing, so the device text built on agreement uses id42.
        Settings.System.putString(activity.getContentResolver(), "android_id", "id42");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The crash callback text is android_id, manufacturer, brand, model and build type, joined
        // by dashes.
        String text = "id42-" + Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL + "-" + Build.TYPE;
        assertEquals(text, UMCrash.callback.onCallback());
        activity.findViewById(R.id.privacy).performClick();
        // Agreeing logs a device event with the same text, and the privacy click follows it.
        assertEquals("[device " + text + ", click_privacy]", MobclickAgent.events.toString());
    }

    @Test
    public void engBuildReportsNothing() {
        ShadowBuild.setType("eng");
        // Called directly with the type set to eng: it is expected to leave the crash callback,
        // the SDK setup and the event list untouched.
        ApplicationSource.instance.initAnalytics();
        assertNull(UMCrash.callback);
        assertFalse(UMConfigure.initialized);
        assertTrue(MobclickAgent.events.isEmpty());
    }
}
