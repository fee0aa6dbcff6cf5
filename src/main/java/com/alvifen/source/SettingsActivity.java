/*
 * Settings screen for the app. The activity inflates its layout, adds a SettingsFragment only on
 * first creation, and turns the action-bar up arrow into a back press that also logs an analytics
 * event. The fragment finds its preferences in onCreatePreferences and registers one shared change
 * listener on the connect mode, start app, mute and cast audio switch items. Each onResume then
 * reloads shown values from ConfigStore's SharedPreferences, marks start-app choices that are not
 * installed, and picks the upgrade item's click listener by comparing a stored upgrade version
 * code with the installed one.
 */
package com.alvifen.source;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import analytics.Analytics;
import app.common.ConfigStore;
import com.alvifen.source.net.UpgradeInfo;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so a second one is not added.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                  .beginTransaction()
                  .replace(R.id.settings, new SettingsFragment())
                  .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow's click arrives in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            // Up behaves like back, then the event is logged; returning true keeps the superclass
            // from handling the item again.
            onBackPressed();
            Analytics.logEvent("click_settings_home");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Assigned in onCreatePreferences and read in onResume, so they are null until the
         * fragment has created its preferences.
         */
        public ListPreference startAppPreference;
        public ListPreference connectModePreference;
        public Preference upgradePreference; // 在线升级
        public Preference versionPreference;
        public Preference productModePreference;
        public SwitchPreference muteSoundPreference; // 是否静音
        public Preference castAudioPreference; // 车机音频投射
        public SwitchPreference castAudioEnablePreference; // 是否投射音频
        /**
         * Reset to 5 on each onResume.
         */
        public int productModeTapsLeft = 0;

        /**
         * Same instance is set on the version item and, when a newer version is stored, on the
         * upgrade item.
         */
        public final DebugClickListener updateClickListener = new DebugClickListener(this); // 更新
        public final StoreRatingClickListener latestVersionClickListener = new StoreRatingClickListener(this);

        /**
         * One instance handles changes from four preferences: connect mode, start app, mute and
         * cast audio switch.
         */
        public final SettingsChangeListener preferenceChangeListener = new SettingsChangeListener(this); // Preferences监听器类

        /**
         * 显示Toast, 不在主线程时切换到UI线程显示
         * */
        public static void showToast(SettingsFragment fragment, String msg) {
            //添加Toast显示
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the main thread the toast is shown at once.
                Toast.makeText(fragment.getContext(), msg, Toast.LENGTH_LONG).show();
            } else {
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    // If the fragment has no activity, the toast is dropped.
                    activity.runOnUiThread(new ToastRunnable(fragment, msg));
                }
            }
        }

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run before the findPreference calls below, whose keys must exist in this XML.
            setPreferencesFromResource(R.xml.settings_preferences, rootKey);
            //服务连接方式
            connectModePreference = findPreference("connect_mode");
            //设置监听
            connectModePreference.setOnPreferenceChangeListener(preferenceChangeListener);

            //连接手机之后 手机上应用自动启动
            startAppPreference = findPreference("start_app");
            startAppPreference.setOnPreferenceChangeListener(preferenceChangeListener);

            //版本号 更新
            versionPreference = findPreference("version");
            versionPreference.setOnPreferenceClickListener(updateClickListener);

            //最新版本
            upgradePreference = findPreference("upgrade");

            productModePreference = findPreference("productMode"); // 调试模式

            muteSoundPreference = findPreference("mute_sound"); // 静音
            muteSoundPreference.setOnPreferenceChangeListener(preferenceChangeListener);

            castAudioPreference = findPreference("cast_audio"); // 车机音频投射
            castAudioEnablePreference = findPreference("cast_audio_enable"); // 投射音频开关
            castAudioEnablePreference.setOnPreferenceChangeListener(preferenceChangeListener);

            // Below Android 10 the cast audio item is shown but disabled, and both switches are
            // hidden; from Android 10 on, only that item is hidden.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                castAudioPreference.setVisible(true);
                castAudioPreference.setEnabled(false);
                muteSoundPreference.setVisible(false);
                castAudioEnablePreference.setVisible(false);
            }
            else {
                castAudioPreference.setVisible(false);
            }
        }


        @Override
        public final void onResume() {
            super.onResume();

            //可选的启动应用
            String[] appNames = getResources().getStringArray(R.array.start_app_entries);
            String[] appValues = getResources().getStringArray(R.array.start_app_values);

            String notInstalledSuffix = getString(R.string.app_not_installed);
            // Assumes the values array is at least as long as the names array.
            for (int i = 0; i < appNames.length; i++) {
                String appPackage = appValues[i];
                // Only values starting with "com." are checked as package names; other values keep
                // their labels unmarked.
                if (!TextUtils.isEmpty(appPackage) && appPackage.startsWith("com.")) { //当前选项可以直接指定包名,而不是输入的action
                    Context context = getContext();
                    PackageInfo pi = null;
                    try {
                        // A missing package throws, leaving pi null, so the entry counts as not
                        // installed and gets the suffix.
                        pi = context.getPackageManager().getPackageInfo(appPackage, 0);
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                    boolean isInstalled = pi != null;
                    if (!isInstalled) { //没有安装的应用

                        appNames[i] = appNames[i] + notInstalledSuffix;
                    }
                }
            }

            //连接后自动启动的应用
            startAppPreference.setEntries(appNames);
            startAppPreference.setEntryValues(appValues);
            // Value to store in the preference
            startAppPreference.setValue(((SharedPreferences) ConfigStore.getInstance().prefs).getString("startApp", "com.baidu.carlife"));

            // Connect mode falls back to "0" when unset.
            connectModePreference.setValue(((SharedPreferences) ConfigStore.getInstance().prefs).getString("connectMode", "0"));

            // Both switches default to on when their keys are absent.
            muteSoundPreference.setChecked(((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("muteSound", true));
            castAudioEnablePreference.setChecked(((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("castAudioEnable", true));

            //当前应用的包信息
            Context context = getContext();
            PackageInfo packageInfo = null;
            try {
                String packageName = context.getPackageName();
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            //应用版本号
            findPreference("version").setSummary(packageInfo.versionName + "-" + packageInfo.versionCode);

            // The debug item shows only while the stored productMode flag is true.
            if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("productMode", false)) {
                productModePreference.setVisible(true);

            }
            else
            {
                productModePreference.setVisible(false);
            }

            //新的升级信息
            UpgradeInfo info = new UpgradeInfo();
            // Fills a fresh object from ConfigStore on each resume.
            ConfigStore.getInstance().loadUpgradeInfo(info);

            long verCode = 0;
            try {
                // A non-numeric or null verCode throws here, leaving verCode at 0.
                verCode = Long.parseLong(info.verCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Starts at -1, so if the lookup fails any verCode of 0 or more, including the
            // fallback 0, counts as newer.
            long currCode = -1;
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                currCode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Stored 15 against installed 12 gives the new-version summary with name and code and
            // the upgrade listener; 12 against 12 gives the latest-version summary and the other
            // listener.
            if (verCode > currCode) {
                //需要升级,
                upgradePreference.setOnPreferenceClickListener(updateClickListener); //设置升级监听
                upgradePreference.setSummary(getResources().getString(R.string.summary_new_version, info.verName, info.verCode));
            } else {
                upgradePreference.setSummary(getResources().getString(R.string.software_latest_summary));
                upgradePreference.setOnPreferenceClickListener(latestVersionClickListener);
            }
            // Reset on each resume.
            productModeTapsLeft = 5;
        }
    }
}
