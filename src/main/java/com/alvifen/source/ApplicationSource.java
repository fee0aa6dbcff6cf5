/*
 * Sets up process-wide state when the app starts. It points the shared preference store at the
 * "tc" file, optionally turns on file logging, and hands this context to several singletons. Only
 * after the privacy notice has been shown does it start analytics and the foreground service.
 * initAnalytics builds the Analytics singleton with double-checked locking and registers crash and
 * analytics reporting once per process, skipping engineering builds.
 */
package com.alvifen.source;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.provider.Settings;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;

import analytics.Analytics;

import app.common.ConfigStore;
import app.common.UpgradeDownloadHub;

import app.display.DisplaySourceService;
import app.display.SecurityHandler;
import app.display.SyncMessageHandler;
import app.display.UsbConnectionManager;

import app.logging.FileLogger;

import app.common.AppUtil;

public class ApplicationSource extends Application {
    public static ApplicationSource instance;

    public ApplicationSource() {
        super();
    }

    /**
     * Can be called repeatedly: the null check creates the instance only once, and the initialized
     * flag limits SDK registration to one time per process.
     */
    public final void initAnalytics() {
        if (Analytics.instance == null) {
            synchronized (Analytics.class) {
                if (Analytics.instance == null) {
                    Analytics.instance = new Analytics();
                }
            }
        }
        Analytics analytics = Analytics.instance;
        Analytics.context = this;
        String buildType = Build.TYPE;
        // analytics and crash reporting stay off on engineering builds
        if (!"eng".equals(buildType) && !Analytics.initialized) {
            Analytics.initialized = true;
            // The device ID is read once and reused for two things: the crash callback, and the
            // device event, which joins ID, manufacturer, brand, model and build type with dashes.
            String androidId = Settings.System.getString(getContentResolver(), "android_id");
            UMCrash.registerUMCrashCallback(new UpgradeDownloadHub(analytics, androidId));
            UMConfigure.init(Analytics.context, 1, "");
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            Analytics.reportEventValue("device", androidId + "-" + Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL + "-" + buildType);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;

        // Preferences must be assigned before anything below reads ConfigStore, including the log
        // switch and the privacy flag.
        ConfigStore.getInstance().prefs = getSharedPreferences("tc", MODE_PRIVATE);
        if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("log_switch", false)) {
            Object[] loggerArgs = {AppUtil.getLogDir(this)};
            AppUtil.logTagPrefix = "USB-Source";
            AppUtil.logger = new FileLogger(loggerArgs);
            AppUtil.fileLogging = true;
        }
        AppUtil.logDebug("ApplicationSource", "onCreate");

        DisplaySourceService displaySourceService = DisplaySourceService.getInstance();
        displaySourceService.projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        displaySourceService.audioManager = getSystemService(AudioManager.class);
        displaySourceService.context = this;

        SyncMessageHandler.getInstance().context = this;
        SecurityHandler.getInstance().context = this;
        UsbConnectionManager.getInstance().init(this);

        // Until the privacy notice has been shown, neither analytics nor the foreground service
        // starts; an absent flag reads as false.
        if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("showed_privacy", false)) {
            initAnalytics();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ServiceFg.class);
            ServiceFg.startServiceSafely(getApplicationContext(), intent);
        }
    }
}
