/*
 * Main screen of the source side. It shows connection status tips, a Wi-Fi P2P device list, the
 * app version, and help or privacy pages in a WebView. It also receives the action intents built
 * by startWithAction and showDialogActivity, and handleIntent turns each one into a permission
 * request, screen-capture prompt, Bluetooth dialog or message dialog. onCreate wires up views and
 * result launchers, then either shows the privacy consent dialog or handles the intent. onResume
 * and onPause add and remove p2pStateListener on the UsbConnectionManager singleton and queue
 * message 11 or 12 on its handler. The saved "showed_privacy" preference gates both the intent
 * handling and those resume messages.
 */
package com.alvifen.source;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ConfigStore;
import app.common.UpgradeDownloadHub;
import app.display.ActivityDeviceListener;
import app.display.ActivityResultHandler;
import app.display.BluetoothResultCallback;
import app.display.DialogClickHandler;
import app.display.DialogClickListener;
import app.display.StatusOrUsbTipsTask;
import app.display.DisplaySourceService;
import app.display.LongClickHandler;
import app.display.PeerTask;
import app.display.PrivacySpan;
import app.display.SourceHandle;
import app.display.SyncMessageHandler;
import app.display.UsbConnectionManager;
import app.display.ViewClickListener;
import app.p2p.ActionResultListener;
import app.p2p.WifiP2pHelper;
import analytics.Analytics;
import permission.PermissionRequest;
import permission.Permissions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import app.common.AppUtil;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * onRequestPermissionsResult hands this activity to AppUtil.onRequestPermissionsResult.
 * onPermissionsGranted and onPermissionsDenied branch on request code 2, the code handleIntent
 * uses for the Bluetooth request, and on code 6 for the log switch.
 */
public class SourceActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {
    private static final String TAG = "SourceActivity";

    /**
     * All five launchers are registered in onCreate before handleIntent can run, so handleIntent
     * can launch them without a null check.
     */
    public ActivityResultLauncher screenCaptureLauncher;
    public ActivityResultLauncher settingsLauncher;
    public ActivityResultLauncher permissionLauncher;
    public ActivityResultLauncher discoverableLauncher;
    public ActivityResultLauncher enableBluetoothLauncher;

    /**
     * handleIntent sets this from the overlay request's "extra_orientation" extra and uses 0 when
     * the extra is absent.
     */
    public int pendingOrientation = 0;
    public View statusLayout;
    public WebView infoWebView;
    public TextView tipsTextView;

    public RecyclerView p2pDeviceList;
    public P2pDeviceAdapter deviceAdapter = null;

    /**
     * The listener is final, so onPause removes the same instance that onResume added.
     */
    public final ActivityDeviceListener p2pStateListener = new ActivityDeviceListener(this);
    /**
     * Becomes true in onResume once the privacy consent has been saved.
     */
    public boolean privacyShown = false;

    /**
     * Used by onKeyDown to mute the local music stream while audio is being cast.
     */
    public AudioManager audioManager = null;

    /**
     * Set just before the screen-capture prompt is launched and never cleared in this class, so
     * each activity instance launches that prompt at most once.
     */
    public boolean screenCaptureRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.logDebug(TAG, "onCreate " + this);
        setContentView(R.layout.activity_source);

        audioManager = getSystemService(AudioManager.class);
        // Hardware volume keys on this screen adjust the music stream, the same stream onKeyDown
        // mutes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 设置支持ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // 左上角显示返回箭头
        }

        deviceAdapter = new P2pDeviceAdapter();
        // Item taps in the P2P list go to a SourceHandle built around this activity.
        deviceAdapter.setOnItemClickListener(new SourceHandle(this));
        p2pDeviceList = findViewById(R.id.p2pDeviceList);
        p2pDeviceList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        p2pDeviceList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        p2pDeviceList.setAdapter(deviceAdapter);

        // 设置点击事件
        findViewById(R.id.permissionTip).setOnClickListener(new ViewClickListener(this, 0));
        // Each shared listener class takes this activity and an integer that picks its case;
        // helpText and privacy below use 3 and 4 of the same listener class.
        findViewById(R.id.upgradeTip).setOnClickListener(new ViewClickListener(this, 1));
        findViewById(R.id.copyright).setOnLongClickListener(new LongClickHandler(this, 0));
        findViewById(R.id.logo).setOnLongClickListener(new LongClickHandler(this, 1));
        findViewById(R.id.debugVersion).setOnClickListener(new ViewClickListener(this, 2));

        tipsTextView = findViewById(R.id.tipsTextView);
        statusLayout = findViewById(R.id.statusLayout);
        infoWebView = findViewById(R.id.infoText);

        TextView versionText = findViewById(R.id.versionText);
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // Shown as versionName and versionCode joined by a dash, for example "1.2.0-15"; if
            // the package lookup fails, the text is left as it was.
            versionText.setText(info.versionName + "-" + info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.helpText).setOnClickListener(new ViewClickListener(this, 3));
        findViewById(R.id.privacy).setOnClickListener(new ViewClickListener(this, 4));

        /*
         * registerForActivityResult 使用另外一种方法替代 startActivityForResult 的调用。 registerForActivityResult
         * 函数被执行，返回合约处理程序的 ActivityResultLauncher 对象。由于系统会在 Activity 执行到 onCreate 时创建处理程序， 因此，请勿在
         * Activity 初始化后进行调用。registerForActivityResult 可多次调用。系统会分别调用每一个处理程序 中返回的启动器。
         * 系统还会针对单个调用，将请求与结果相匹配，因此您无需因请求多个不同含义的启动器而不知道回调会归属于哪个启动器。
         */
        screenCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
        // The Bluetooth launchers get their own callback class with indexes 8 and 9, while the
        // other three share ActivityResultHandler with indexes 0 to 2.
        discoverableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new BluetoothResultCallback(8));
        enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new BluetoothResultCallback(9));
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 2));

        if (AppUtil.hasNewVersion(this)) {
            Toast.makeText(this, R.string.tips_new_version, Toast.LENGTH_LONG).show();
        }

        // On first run the consent dialog is shown and the launch intent is not handled;
        // handleIntent runs here only after consent was saved earlier.
        if (!((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("showed_privacy", false)) { // 未显示过
            if (privacyDialog != null) {
                privacyDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Srtc_usb_Dialog);

            String content = getString(R.string.policy_text);
            // If the policy text is empty, the span bounds stay 0..0 and no text becomes
            // clickable.
            int privacyStart = 0;
            int privacyEnd = 0;
            if (!TextUtils.isEmpty(content)) {
                // The span runs from the first 《 to just past the last 》. For "请阅读《隐私政策》", 《 is at
                // index 3 and 》 at 8, so the span covers 3..9, the whole bracketed title.
                privacyStart = content.indexOf("\u300a");
                privacyEnd = content.lastIndexOf("\u300b") + 1;
            }
            TextView policyTextView = new TextView(this);
            SpannableStringBuilder policyText = new SpannableStringBuilder(content);
            policyText.setSpan(new PrivacySpan(this), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A TextView passes taps to clickable spans only when a movement method such as
            // LinkMovementMethod is set.
            policyTextView.setMovementMethod(LinkMovementMethod.getInstance()); // 设置点击事件监听器
            policyTextView.setText(policyText);
            policyTextView.setPadding(40, 40, 40, 40);
            // The dialog cannot be cancelled, so the user must choose disagree or agree; both
            // buttons use DialogClickListener, with indexes 2 and 3.
            builder.setTitle(R.string.policy_title).setCancelable(false)
                    .setView(policyTextView)
                    .setNegativeButton(R.string.rule_disagree, new DialogClickListener(this, 2))
                    .setPositiveButton(R.string.rule_agree, new DialogClickListener(this, 3));
            privacyDialog = builder.create();
            privacyDialog.show();
        } else {
            handleIntent();
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only passes the change to super; the activity does no extra work on configuration
        // changes.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtil.logDebug(TAG, "onResume " + this);

        /** 根据版本更新以及权限申请等 做不同的显示 UI **/
        findViewById(R.id.upgradeTip).setVisibility(AppUtil.hasNewVersion(this) ? View.VISIBLE : View.GONE);

        // 判断是否有权限
        boolean hasPermission = true;
        // The audio permissions count only on Android 10 (Q) and later; before that the check
        // starts as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermission = AppUtil.hasPermissions(this, Permissions.audioPermissions);
        }
        // Each later check runs only while every earlier one has passed. One missing permission,
        // or a missing overlay grant, is enough to show the permission tip.
        hasPermission = hasPermission && Settings.canDrawOverlays(this);
        hasPermission = hasPermission && AppUtil.hasPermissions(this, Permissions.nearbyPermissions);
        hasPermission = hasPermission && AppUtil.hasPermissions(this, Permissions.notificationPermissions);
        hasPermission = hasPermission && AppUtil.hasPermissions(this, Permissions.btPermissions);
        findViewById(R.id.permissionTip).setVisibility(hasPermission ? View.GONE : View.VISIBLE);

        // The debug version entry is hidden again on every resume.
        findViewById(R.id.debugVersion).setVisibility(View.GONE);

        UsbConnectionManager controller = UsbConnectionManager.getInstance();
        if (p2pStateListener != null) {
            // Locks on the list itself, the same monitor onPause uses to remove the listener. The
            // contains check keeps repeated resumes from adding the same listener twice.
            synchronized (controller.stateListeners) {
                if (!controller.stateListeners.contains(p2pStateListener)) {
                    controller.stateListeners.add(p2pStateListener);
                }
            }
        }
        updateStatusText();

        // The title and the visibility of the P2P list follow the connect mode stored in
        // ConfigStore.
        updateTitle(ConfigStore.getInstance().getConnectMode());

        // onPause does the mirror image with message 12. Clearing both codes before sending means
        // only the message for the latest lifecycle call stays queued; after a quick pause and
        // resume, only 11 is left.
        if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("showed_privacy", false)) {
            Handler handler = UsbConnectionManager.getInstance().handler;
            handler.removeMessages(12);
            handler.removeMessages(11);
            handler.sendEmptyMessage(11);
            privacyShown = true;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtil.logDebug(TAG, "onNewIntent " + intent + " " + this);
        // handleIntent reads getIntent(), so the new intent must be stored first or the previous
        // action would be handled again.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs; the launchers registered in onCreate deliver their results to their own
        // callbacks.
        AppUtil.logDebug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + "  " + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtil.logDebug(TAG, "onPause " + this);

        UsbConnectionManager controller = UsbConnectionManager.getInstance();
        synchronized (controller.stateListeners) {
            // Removal under the same lock used in onResume, so the shared list is never changed by
            // both at once.
            controller.stateListeners.remove(p2pStateListener);
        }

        Handler handler = UsbConnectionManager.getInstance().handler;
        handler.removeMessages(11);
        handler.removeMessages(12);
        // Any pending 11 from onResume is removed first, so a pause right after a resume leaves
        // only 12 queued.
        handler.sendEmptyMessage(12);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtil.logDebug(TAG, "onDestroy " + this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        AppUtil.logDebug(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
        // Code 2 reports Bluetooth as allowed to SyncMessageHandler; code 6 turns the log switch
        // on and shows a toast.
        if (2 == requestCode) {
            SyncMessageHandler.getInstance().onBtStateChanged(true);
        } else if (6 == requestCode) {
            setLogEnabled(true);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (2 == requestCode) {
            // A denied Bluetooth request is reported as false before the rationale check below.
            SyncMessageHandler.getInstance().onBtStateChanged(false);
        }

        // The loop stops at the first permission whose rationale can no longer be shown. For perms
        // [A, B] with A still showable and B not, the result is false and the settings dialog
        // opens. An empty list keeps true, so no dialog appears.
        boolean shouldShowRationale = true;
        PermissionRequest request = PermissionRequest.forActivity(this);
        for (String perm : perms) {
            shouldShowRationale = request.shouldShowRationale(perm);
            if (!shouldShowRationale) {
                break;
            }
        }
        if (!shouldShowRationale) {
            AppSettingsDialog dialog = new AppSettingsDialog.Builder(this).build();
            // show() hands the dialog to AppSettingsDialogHolderActivity.
            dialog.show();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        AppUtil.logDebug(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        AppUtil.logDebug(TAG, "onRationaleDenied:" + requestCode);
    }

    /**
     * Picks one branch by the intent's action. Any action not listed here, including none, falls
     * to the USB accessory path, but only after privacy consent.
     */
    public final void handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        AppUtil.logDebug(TAG, "handleIntent " + action);
        if ("com.alvifen.action.request_overlay_permission".equals(action)) {
            // Both dialog buttons go to DialogClickListener, with indexes 0 and 1, and the stored
            // orientation stays available to them.
            pendingOrientation = intent.getIntExtra("extra_orientation", 0);
            new AlertDialog.Builder(this).setTitle(R.string.permission_title).setCancelable(false)
                    .setMessage(R.string.required_permissions_overlay)
                    .setNegativeButton(android.R.string.cancel, new DialogClickListener(this, 0))
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this, 1))
                    .show();
        } else if ("com.alvifen.action.request_bt_permission".equals(action)) {
            // Asks for the Bluetooth permissions only when they are missing, with request code 2,
            // which the EasyPermissions callbacks above check for.
            if (!AppUtil.hasPermissions(this, Permissions.btPermissions)) {
                AppUtil.requestPermissions(this, getString(R.string.bt_permission_reason), 2, Permissions.btPermissions);
            }
        } else if ("com.alvifen.action.request_record_permission".equals(action)) {
            DisplaySourceService service = DisplaySourceService.getInstance();
            // The prompt opens only when the service has no projection and no request was made by
            // this instance. Setting state 5 first makes updateStatusText show the
            // permission-required tip.
            if (service.hasNoProjection() && !screenCaptureRequested) {
                screenCaptureRequested = true;
                UsbConnectionManager.getInstance().setState(5);
                Intent captureIntent = DisplaySourceService.getInstance().projectionManager.createScreenCaptureIntent();
                captureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                screenCaptureLauncher.launch(captureIntent);
            }
        } else if ("com.alvifen.action.request_bt_discoverable".equals(action)) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Requests 300 seconds of Bluetooth discoverability; the result goes to the callback
            // registered with index 8.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            discoverableLauncher.launch(discoverableIntent);
        } else if ("com.alvifen.action.request_bt_enable".equals(action)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            enableBluetoothLauncher.launch(enableBtIntent);
        } else if ("com.alvifen.action.move_task_bg".equals(action)) {
            // On the main page onBackPressed moves the task to the back. Clearing the action
            // afterwards means a later handleIntent on the same stored intent finds no action to
            // repeat.
            onBackPressed();
            intent.setAction("");
            setIntent(intent);
        } else if ("com.alvifen.action.show_dialog".equals(action)) {
            // Title and message come from the extras set by showDialogActivity. The dialog can
            // only be closed with OK, which goes to DialogClickHandler with index 1.
            String title = intent.getStringExtra("extra_title");
            String msg = intent.getStringExtra("extra_msg");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogClickHandler(1, this));
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Without saved consent, an accessory intent is ignored here; after consent, the next
            // onNewIntent can handle it.
            if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("showed_privacy", false)) {
                handleUsbAccessoryIntent();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_source, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The ActionBar back arrow enabled in onCreate behaves like the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            Analytics.logEvent("click_home");
            return true;
        }
        if (itemId == R.id.action_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            Analytics.logEvent("click_action_settings");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every condition must hold: API 29 or later, muteSound on, state 3, bit 0 of audioFlags
        // set, and castAudioEnable on. Both preferences default to true when unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("muteSound", true)
                && UsbConnectionManager.getInstance().getState() == 3
                && (DisplaySourceService.getInstance().audioFlags & 1) > 0
                && ((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("castAudioEnable", true)) {
            // 投屏音频时本机静音，音量键交给投屏处理
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            // The mute above is applied for any key while the conditions hold. Volume up and down
            // are sent as command 3 with 13 or 14, and returning true keeps the local volume
            // unchanged.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                SyncMessageHandler.getInstance().sendCommand(3, 13);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                SyncMessageHandler.getInstance().sendCommand(3, 14);
                return true;
            }
        }
        // Keys outside the casting-audio case keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The help and privacy pages return to the main page. On the main page the task goes to
        // the background and the activity is not finished.
        if (pageMode != PAGE_MODE_MAIN) {
            showPage(PAGE_MODE_MAIN);
        } else {
            moveTaskToBack(true);
        }
    }

    public final void handleUsbAccessoryIntent() {
        Intent intent = getIntent();
        // Acts only on a USB accessory attach intent; every other intent returns at once.
        if (intent == null || !UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
            return;
        }
        // Connect mode 0 is USB. In any other mode, a StatusOrUsbTipsTask with index 1 is posted
        // to the UI thread and no service starts.
        if (ConfigStore.getInstance().getConnectMode() != 0) { // 不是usb模式
            runOnUiThread(new StatusOrUsbTipsTask(this, 1));
            return;
        }
        // The copy keeps the attach action and extras, and is retargeted to ServiceFg so the
        // service receives the accessory intent.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(getApplicationContext(), ServiceFg.class);
        ServiceFg.startServiceSafely(getApplicationContext(), serviceIntent); // 开启服务
    }

    public final void updateStatusText() {
        // Off the main thread, the work is posted through runOnUiThread as a StatusOrUsbTipsTask
        // with index 0 and this call returns, so tipsTextView is only touched on the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) { // 不在主线程
            runOnUiThread(new StatusOrUsbTipsTask(this, 0));
            return;
        }

        // Maps the UsbConnectionManager state to a tip. States 2 and 3 also refresh the device
        // list in Wi-Fi mode. State 8 starts discovery without changing the text. Any value not
        // listed leaves the text as it was.
        switch (UsbConnectionManager.getInstance().getState()) {
            case 6 -> {
                // State 6 picks the USB or the P2P permission error text by connect mode.
                if (ConfigStore.getInstance().getConnectMode() == 0) {
                    tipsTextView.setText(R.string.tips_permission_error);
                } else {
                    tipsTextView.setText(R.string.tips_permission_error_p2p);
                }
            }
            case 0 -> tipsTextView.setText(R.string.tips_not_connect);
            case 2 -> {
                tipsTextView.setText(R.string.tips_connected);
                if (UsbConnectionManager.getInstance().isWifiMode()) refreshDeviceList();
            }
            case 3 -> {
                tipsTextView.setText(R.string.tips_mirroring);
                if (UsbConnectionManager.getInstance().isWifiMode()) refreshDeviceList();
            }
            case 5 -> tipsTextView.setText(R.string.tips_permission_required);
            case 1 -> tipsTextView.setText(R.string.p2p_connecting);
            case 4 -> tipsTextView.setText(R.string.p2p_searching);
            case 8 -> UsbConnectionManager.getInstance().startDiscovery();
            case 7 -> tipsTextView.setText(R.string.open_wifi_tips);
        }
    }

    public final void updateTitle(int connectMode) {
        String title;
        String appName = getString(R.string.app_name);
        // Mode 0 gives the app name plus the USB label in brackets and hides the P2P list; any
        // other value uses the Wi-Fi P2P label and shows the list.
        if (connectMode == 0) {
            title = appName + "(" + getString(R.string.mode_usb) + ")";
            p2pDeviceList.setVisibility(View.GONE);
        } else {
            title = appName + "(" + getString(R.string.mode_wifi_p2p) + ")";
            p2pDeviceList.setVisibility(View.VISIBLE);
        }

        setTitle(title);
    }

    public final void refreshDeviceList() {
        UsbConnectionManager controller = UsbConnectionManager.getInstance();
        ArrayList availablePeers;
        // The lock is held only while reading the reference; the size check and the adapter call
        // use the same list after the lock is released.
        synchronized (controller.peers) {
            availablePeers = controller.peers;
        }
        // With no peers and no saved "autoConnectName", the adapter is not touched and keeps its
        // previous rows.
        if (availablePeers.size() > 0) {
            deviceAdapter.replaceDevices(availablePeers);
        } else {
            String autoConnectName = ((SharedPreferences) ConfigStore.getInstance().prefs).getString("autoConnectName", null);
            if (!TextUtils.isEmpty(autoConnectName)) { // 显示上次自动连接的对端设备
                // Stands in for the last auto-connected peer. It has only a name and CONNECTED
                // status, no address.
                WifiP2pDevice device = new WifiP2pDevice();
                device.deviceName = autoConnectName;
                // The placeholder is listed as connected.
                device.status = WifiP2pDevice.CONNECTED;
                ArrayList<WifiP2pDevice> list = new ArrayList<>();
                list.add(device);
                deviceAdapter.replaceDevices(list);
            }
        }
    }

    public final void showPage(int mode) {
        // Asking for the current page is a no-op, so the raw resource is not reloaded.
        if (this.pageMode == mode) {
            return;
        }
        pageMode = mode;
        switch (mode) {
            case PAGE_MODE_MAIN -> {
                statusLayout.setVisibility(View.VISIBLE);
                infoWebView.setVisibility(View.GONE);
                break;
            }
            case PAGE_MODE_PRIVACY -> {
                statusLayout.setVisibility(View.GONE);
                infoWebView.setVisibility(View.VISIBLE);
                String data = readRawResource(R.raw.privacy);
                infoWebView.loadData(data, "text/html", "UTF-8");
                break;
            }
            case PAGE_MODE_HELP -> {
                statusLayout.setVisibility(View.GONE);
                infoWebView.setVisibility(View.VISIBLE);
                // JavaScript is enabled and the "jsi" interface is added only for the help page.
                // The privacy page loads in the same WebView without either call here.
                infoWebView.getSettings().setJavaScriptEnabled(true);
                String data = readRawResource(R.raw.help);
                infoWebView.loadData(data, "text/html", "UTF-8");
                infoWebView.addJavascriptInterface(new JSInterface(getApplicationContext()), "jsi"); // 添加 JavaScript 接口
                break;
            }
        }
    }

    /**
     * Reads the raw resource line by line with the platform default charset and drops the line
     * breaks, so "<p>a</p>" and "<p>b</p>" on two lines become "<p>a</p><p>b</p>". Any exception
     * returns null, and the reader is closed in every case.
     */
    public final String readRawResource(int resId) {
        StringBuffer stringBuffer = null;
        BufferedReader br = null;
        try {
            stringBuffer = new StringBuffer();
            br = new BufferedReader(new InputStreamReader(getResources().openRawResource(resId)));
            String line = null;
            while ((line = br.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (Exception e) {
            AppUtil.logError(TAG, "HtmlLoader", e);
            stringBuffer = null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuffer != null ? stringBuffer.toString() : null;
    }

    public final void setLogEnabled(boolean enable) {
        ((SharedPreferences) ConfigStore.getInstance().prefs).edit().putBoolean("log_switch", enable).apply();
        Toast.makeText(this, enable ? "Log on" : "Log off", Toast.LENGTH_LONG).show();
    }

    // 静态 dispatchClick 方法，直接调用私有方法 onClick
    public static void dispatchClick(SourceActivity activity, View view) {
        // A static entry point from which other classes can reach the private onClick handler of a
        // given activity.
        activity.onClick(view);
    }

    /**
     * Works out a local result: -1 if the P2P manager or channel is missing, 1 if the peer is
     * already connected, -2 for any other status than AVAILABLE, -3 without fine location
     * permission, and 0 once connect is sent.
     */
    public static void connectP2pDevice(SourceActivity activity, WifiP2pDevice peer) {
        UsbConnectionManager controller = UsbConnectionManager.getInstance();
        WifiP2pHelper helper = WifiP2pHelper.getInstance();
        int result;
        if (helper.wifiP2pManager != null && helper.channel != null) {
            int status = peer.status;
            if (status == WifiP2pDevice.CONNECTED) {
                AppUtil.logError("WifiP2pHelper", "already connected");
                result = 1;
            } else if (status != WifiP2pDevice.AVAILABLE) {
                AppUtil.logError("WifiP2pHelper", "connect fail status = " + peer.status);
                result = -2;
            } else {
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = peer.deviceAddress;
                // Push-button WPS setup; no PIN is needed.
                config.wps.setup = WpsInfo.PBC;
                if (ContextCompat.checkSelfPermission((Context) helper.context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    AppUtil.logError("WifiP2pHelper", "connect no permission " + peer);
                    result = -3;
                } else {
                    AppUtil.logDebug("WifiP2pHelper", "connect " + peer);
                    ((WifiP2pManager) helper.wifiP2pManager).connect((WifiP2pManager.Channel) helper.channel, config,
                            new ActionResultListener(helper, 1));
                    result = 0;
                }
            }
        } else {
            AppUtil.logError("WifiP2pHelper", "wifiP2pManager is null or channel is null");
            result = -1;
        }
        // Only a sent connect request moves the state to 1, which updateStatusText shows as
        // connecting. The other results leave the state unchanged.
        if (result == 0) {
            controller.setState(1);
        }
        // The foreground service is started whatever the result was, including failures.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(activity.getApplicationContext(), ServiceFg.class);
        ServiceFg.startServiceSafely(activity.getApplicationContext(), serviceIntent);
    }

    // 私有方法 onClick
    private void onClick(View v) {
        int id = v.getId();
        // Help and privacy switch pages within this activity. The permission tip opens
        // PermissionActivity, and the upgrade tip shows FragmentDialogUpgrade under the tag
        // "upgrade".
        if (R.id.helpText == id) {
            showPage(PAGE_MODE_HELP);
            Analytics.logEvent("click_helpText");
        } else if (R.id.privacy == id) {
            showPage(PAGE_MODE_PRIVACY);
            Analytics.logEvent("click_privacy");
        } else if (R.id.permissionTip == id) {
            Intent intent = new Intent();
            intent.setClass(this, PermissionActivity.class);
            startActivity(intent);
            Analytics.logEvent("click_permissionTip");
        } else if (R.id.upgradeTip == id) {
            new FragmentDialogUpgrade().show(this.getSupportFragmentManager(), "upgrade");
            Analytics.logEvent("click_upgradeTip");
        }
    }

    /**
     * 以指定的 action 启动 SourceActivity
     */
    public static void startWithAction(Context context, String action) {
        Intent intent = new Intent();
        intent.setClass(context, SourceActivity.class);
        // NEW_TASK lets callers outside an activity, such as services, start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        context.startActivity(intent);
    }

    // 显示对话框供显示顶层Activity
    public static void showDialogActivity(Context context, String title, String msg) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, SourceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.alvifen.action.show_dialog");
            intent.putExtra("extra_title", title);
            intent.putExtra("extra_msg", msg);
            context.startActivity(intent);
        } catch (Exception e) {
            ((Executor) UpgradeDownloadHub.getInstance().listener).execute(new PeerTask(context, title, msg));
        }
    }

    /**
     * Values for pageMode; showPage and onBackPressed compare against them, and the activity
     * starts on the main page.
     */
    public static final int PAGE_MODE_MAIN = 0;
    public static final int PAGE_MODE_HELP = 1;
    public static final int PAGE_MODE_PRIVACY = 2;
    public int pageMode = PAGE_MODE_MAIN;

    public AlertDialog loadingDialog = null;
    /**
     * Holds the consent dialog built in onCreate so an earlier one can be dismissed before it is
     * replaced.
     */
    public AlertDialog privacyDialog = null;
    public AlertDialog tipDialog = null;
}
