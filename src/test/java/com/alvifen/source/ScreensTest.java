/*
 * Drives SourceActivity, PermissionActivity and SettingsActivity under Robolectric and checks what
 * each screen leaves behind: dialogs, activities and services it started, stored preferences and
 * view visibility. Each test begins with boot and reads preferences through prefs(), while the
 * After hook calls reset. The small helpers wrap the Robolectric shadows: click presses a dialog
 * button and then runs idle, forResult takes the next activity started for a result, and
 * assertStarted compares only the component class. The tests that change Build.VERSION.SDK_INT put
 * the real value back in a finally block, so a failing assertion cannot leak the lower level into
 * later tests.
 */
package com.alvifen.source;

import static com.alvifen.source.Ui.boot;
import static com.alvifen.source.Ui.idle;
import static com.alvifen.source.Ui.mgr;
import static com.alvifen.source.Ui.prefs;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.hardware.usb.*;
import android.os.*;
import android.provider.*;
import android.text.*;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import analytics.*;
import app.channel.*;
import app.channel.Message;
import app.common.AppUtil;
import app.display.*;
import permission.*;
import pub.devrel.easypermissions.*;

import java.io.*;
import java.util.*;

/** Issue 5 jobs 1-5: SourceActivity, its intents, PermissionActivity and SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        Ui.reset();
    }

    /**
     * which is one of the DialogInterface.BUTTON_* constants; getButton returns null for a button
     * the dialog lacks, and this then throws. The idle call lets the assertions that follow see
     * what the button's handler started.
     */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /**
     * Each call takes one entry off the shadow's queue of activities started for a result, so two
     * calls in a row see two different launches. If nothing was started, the shadow returns null
     * and reading .intent throws.
     */
    static Intent forResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * Only the class name is compared, so an intent that carries an action but no component makes
     * getComponent() return null and the check throws.
     */
    static void assertStarted(Class<?> k, Intent i) {
        assertEquals(k.getName(), i.getComponent().getClassName());
    }

    static String tip(SourceActivity a) {
        return a.tipsTextView.getText().toString();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so any dialog or launch made
     * while the intent is handled already exists when this returns.
     */
    static SourceActivity source(Intent i) {
        return Robolectric.buildActivity(SourceActivity.class, i).setup().get();
    }

    @Test
    public void firstRunPolicyPermissionsThenModeChooser() {
        boot("0", false);
        SourceActivity a = source(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that cannot be cancelled can only be left through its buttons, which is what
        // the rest of the test relies on.
        assertFalse(shadowOf(policy).isCancelable());
        assertNull(shadowOf(a).getNextStartedService()); // the attach intent waits for agreement

        // Agreeing does three things in order: it stores showed_privacy, it starts Analytics, and
        // it opens PermissionActivity for a result.
        click(policy, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("showed_privacy", false));
        assertTrue(Analytics.initialized);
        ShadowActivity.IntentForResult perm = shadowOf(a).getNextStartedActivityForResult();
        assertStarted(PermissionActivity.class, perm.intent);

        // An OK answer from the permission screen lets the held attach intent go on: ServiceFg is
        // started and the mode chooser appears, again not cancellable.
        shadowOf(a).receiveResult(perm.intent, RESULT_OK, null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(chooser).isCancelable());
        assertStarted(ServiceFg.class, shadowOf(a).getNextStartedService());
        // Item index 1 stores connectMode "1", and the title takes the Wi-Fi P2P suffix checked on
        // the next lines.
        shadowOf(chooser).clickOnItem(1);
        assertEquals("1", prefs().getString("connectMode", null));
        assertEquals("Srtc Source(Wi-Fi P2P)", a.getTitle().toString());
        assertFalse(chooser.isShowing());

        // the 《…》 link opens the privacy page; disagree finishes
        prefs().edit().putBoolean("showed_privacy", false).commit();
        // Clearing showed_privacy makes the next create show the policy dialog again, this time
        // with no attach intent.
        a = source(new Intent());
        TextView text = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Spanned s = (Spanned) text.getText();
        // Takes the first ClickableSpan in the dialog text; the assertion that follows shows it
        // covers exactly the bracketed title.
        ClickableSpan span = s.getSpans(0, s.length(), ClickableSpan.class)[0];
        assertEquals("《Privacy Policy》", s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
        // Following the link loads the policy into infoWebView and also counts as agreement, since
        // showed_privacy ends up true.
        span.onClick(text);
        assertEquals(View.VISIBLE, a.infoWebView.getVisibility());
        assertTrue(shadowOf(a.infoWebView).getLastLoadData().data.contains("Privacy"));
        assertTrue(prefs().getBoolean("showed_privacy", false));

        prefs().edit().putBoolean("showed_privacy", false).commit();
        a = source(new Intent());
        // The negative button finishes the activity instead of going on.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void mainScreenTipsPagesAndMenu() {
        boot("0", true);
        // A stored verCode of "9" counts as a newer version, so the upgrade tip stays visible and
        // clickable; the value "1" below does not.
        prefs().edit().putString("verCode", "9").commit();
        ActivityController<SourceActivity> c = Robolectric.buildActivity(SourceActivity.class).setup();
        SourceActivity a = c.get();
        assertEquals("1.0-1", ((TextView) a.findViewById(R.id.versionText)).getText().toString());

        View permTip = a.findViewById(R.id.permissionTip);
        // With permissions still missing, the permission tip opens PermissionActivity with a plain
        // start, not a start for a result.
        permTip.performClick();
        assertStarted(PermissionActivity.class, shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.upgradeTip).performClick();
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("upgrade"));

        a.findViewById(R.id.helpText).performClick();
        // The help page hides statusLayout and fills infoWebView.
        assertEquals(View.GONE, a.statusLayout.getVisibility());
        assertTrue(shadowOf(a.infoWebView).getLastLoadData().data.contains("<h2>Help</h2>"));
        // The first back press only closes the info page. The second, made from the main view,
        // moves the task to the back rather than finishing, so the activity survives.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.statusLayout.getVisibility());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());

        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertStarted(SettingsActivity.class, shadowOf(a).getNextStartedActivity());

        // every group and the overlay granted, no newer version stored: both tips hide
        shadowOf(Ui.app).grantPermissions(Permissions.allPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putString("verCode", "1").commit();
        // Pausing and resuming makes the activity check both tips again against the newly granted
        // permissions and the lower stored version.
        c.pause().resume();
        assertEquals(View.GONE, permTip.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.upgradeTip).getVisibility());
    }

    @Test
    public void tipTextFollowsEveryState() {
        boot("0", true);
        SourceActivity a = source(new Intent());
        // Index s of this array holds the expected tip for state s, e.g. state 2 expects
        // tips_connected and state 6 expects tips_permission_error.
        int[] text = {R.string.tips_not_connect, R.string.p2p_connecting, R.string.tips_connected,
                R.string.tips_mirroring, R.string.p2p_searching, R.string.tips_permission_required,
                R.string.tips_permission_error, R.string.open_wifi_tips};
        // State 0 comes last, so the loop ends on tips_not_connect, which is the text the
        // unknown-state check below expects.
        for (int s : new int[]{1, 2, 3, 4, 5, 6, 7, 0}) {
            mgr().setState(s);
            assertEquals(a.getString(text[s]), tip(a));
        }
        mgr().setState(8); // starts discovery only
        mgr().setState(99); // unknown
        // Neither 8 nor 99 changes the tip: it still shows the text state 0 set at the end of the
        // loop.
        assertEquals(a.getString(R.string.tips_not_connect), tip(a));
        prefs().edit().putString("connectMode", "1").commit();
        // In connectMode "1", state 6 switches to the Wi-Fi P2P wording of the permission error.
        mgr().setState(6);
        assertEquals(a.getString(R.string.tips_permission_error_p2p), tip(a));
    }

    @Test
    public void actionIntents() {
        boot("0", true);
        // overlay request: dialog -> overlay settings -> set_orientation with the pending value
        SourceActivity a = source(new Intent("com.alvifen.action.request_overlay_permission").putExtra("extra_orientation", 2));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = forResult(a);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Coming back from the overlay settings with overlays now allowed sends the pending
        // orientation 2 to a service as action.set_orientation.
        shadowOf(a).receiveResult(settings, RESULT_OK, null);
        Intent set = shadowOf(a).getNextStartedService();
        assertEquals("action.set_orientation", set.getAction());
        assertEquals(2, set.getIntExtra("extra_orientation", 0));
        // without the extra nothing is pending, so nothing is sent on return
        a = source(new Intent("com.alvifen.action.request_overlay_permission"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(a).receiveResult(forResult(a), RESULT_OK, null);
        assertNull(shadowOf(a).getNextStartedService());

        // show_dialog takes its title and message from the extra_title and extra_msg extras.
        a = source(new Intent("com.alvifen.action.show_dialog").putExtra("extra_title", "T").putExtra("extra_msg", "M"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(d).getTitle().toString());
        assertEquals("M", shadowOf(d).getMessage().toString());

        a = source(new Intent("com.alvifen.action.move_task_bg"));
        assertTrue(shadowOf(a).isTaskMovedToBack());
        // Once handled, the intent's action is replaced by an empty string.
        assertEquals("", a.getIntent().getAction());

        prefs().edit().putString("connectMode", "1").commit();
        // In connectMode "1", a USB attach does not start the service. It shows the loading dialog
        // with the tips_set_usb_mode message instead.
        a = source(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
        assertTrue(a.loadingDialog.isShowing());
        assertEquals(a.getString(R.string.tips_set_usb_mode), shadowOf(a.loadingDialog).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedService());
    }

    @Test
    public void bluetoothRequestsContinueTheSyncFlow() {
        boot("0", true);
        // Gives the sync handler a connection to send through, marks it started and sets a sink
        // MAC, so the Bluetooth flow has somewhere to send its result.
        SyncMessageHandler sync = SyncMessageHandler.getInstance();
        ConnectionHolder conn = new HeldConnection();
        sync.connection = conn;
        sync.started = true;
        sync.sinkMac = "00:11:22:33:44:55";
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts disabled, so the flow has to pass through the enable request.
        shadowOf(bt).setEnabled(false);

        // permission asked with code 2; a permanent denial opens the app-settings dialog
        SourceActivity a = source(new Intent("com.alvifen.action.request_bt_permission"));
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(2, req.requestCode);
        assertArrayEquals(Permissions.btPermissions, req.requestedPermissions);
        // Every entry is -1 (PERMISSION_DENIED) and nothing was granted, which easypermissions
        // treats as a permanent denial and answers by opening its app-settings holder activity.
        a.onRequestPermissionsResult(2, req.requestedPermissions, new int[]{-1, -1});
        assertStarted(AppSettingsDialogHolderActivity.class, shadowOf(a).getNextStartedActivity());
        // granted: the flow goes on to the enable request, whose OK result (b(9)) goes on to discoverable
        shadowOf(Ui.app).grantPermissions(Permissions.btPermissions);
        // 0 is PERMISSION_GRANTED; the next step is read from Ui.app's queue of started
        // activities, not the activity's own queue.
        a.onRequestPermissionsResult(2, req.requestedPermissions, new int[]{0, 0});
        Intent next = shadowOf(Ui.app).getNextStartedActivity();
        assertEquals("com.alvifen.action.request_bt_enable", next.getAction());
        a = source(next);
        Intent enable = forResult(a);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Clearing the queue first makes the null check below reflect only what the cancelled
        // result started.
        shadowOf(Ui.app).clearNextStartedActivities();
        shadowOf(a).receiveResult(enable, RESULT_CANCELED, null);
        assertNull(shadowOf(Ui.app).getNextStartedActivity());
        // A second activity built from the same intent asks again; the adapter is enabled before
        // the OK result arrives.
        a = source(next);
        enable = forResult(a);
        shadowOf(Ui.app).clearNextStartedActivities();
        shadowOf(bt).setEnabled(true);
        shadowOf(a).receiveResult(enable, RESULT_OK, null);
        next = shadowOf(Ui.app).getNextStartedActivity();
        assertEquals("com.alvifen.action.request_bt_discoverable", next.getAction());
        // discoverable for 300 s; OK (b(8)) sends the adapter name to the sink as type 2
        a = source(next);
        Intent disc = forResult(a);
        assertEquals(300, disc.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        shadowOf(bt).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(a).receiveResult(disc, RESULT_OK, null);
        // The first message queued on the connection goes to dest 3 with type 2.
        Message sent = (Message) ((List<?>) conn.sendQueue.prefs).get(0);
        assertEquals(3, sent.dest);
        assertEquals(2, sent.type);
    }

    @Test
    public void permissionScreen() {
        boot("0", true);
        ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity a = c.get();
        // first visit: all groups at once (200), then the overlay page once, then it closes
        ShadowActivity.PermissionsRequest all = shadowOf(a).getLastRequestedPermission();
        assertEquals(200, all.requestCode);
        assertArrayEquals(Permissions.allPermissions, all.requestedPermissions);
        // new int[n] is all zeros, which is PERMISSION_GRANTED for every entry, so the screen goes
        // on to the overlay page.
        a.onRequestPermissionsResult(200, all.requestedPermissions, new int[all.requestedPermissions.length]);
        Intent overlay = forResult(a);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // A cancelled overlay page shows the failure toast, yet the activity still finishes with
        // RESULT_OK.
        shadowOf(a).receiveResult(overlay, RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.toast_overlay_permission_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());

        // later visits: each button tells its group's state and asks for it on click
        shadowOf(Ui.app).denyPermissions(Permissions.allPermissions);
        shadowOf(Ui.app).grantPermissions(Permissions.nearbyPermissions);
        a = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertNull(shadowOf(a).getLastRequestedPermission());
        // A granted group's button reads btn_requested, and a denied one reads btn_go_setting.
        assertEquals(a.getString(R.string.btn_requested), a.nearbyButton.getText().toString());
        assertEquals(a.getString(R.string.btn_go_setting), a.btButton.getText().toString());
        // Each row pairs a button with the request code its click must use: Bluetooth 101, audio
        // 103, notifications 106.
        Object[][] cases = {{a.btButton, 101}, {a.audioRecordButton, 103}, {a.notificationButton, 106}};
        for (Object[] k : cases) {
            ((View) k[0]).performClick();
            assertEquals(k[1], shadowOf(a).getLastRequestedPermission().requestCode);
        }
        a.nearbyButton.performClick(); // granted: no new request
        // The code is still 106 from the notification click, which proves the granted nearby
        // button sent no request.
        assertEquals(106, shadowOf(a).getLastRequestedPermission().requestCode);
        a.overlayButton.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, forResult(a).getAction());
    }

    @Test
    public void permissionGroupsByApiLevel() throws Exception {
        String p = "android.permission.";
        // At the test's SDK level all six permissions appear, in this order.
        assertArrayEquals(new String[]{p + "BLUETOOTH_CONNECT", p + "BLUETOOTH_SCAN", p + "ACCESS_FINE_LOCATION",
                p + "NEARBY_WIFI_DEVICES", p + "POST_NOTIFICATIONS", p + "RECORD_AUDIO"}, Permissions.allPermissions);
        // the groups are fixed when the class loads: load a fresh copy under an older SDK_INT
        int sdk = Build.VERSION.SDK_INT;
        ClassLoader parent = Permissions.class.getClassLoader();
        // Reads the compiled class bytes from the classpath so a second, separate copy of the
        // class can be defined.
        byte[] b = parent.getResourceAsStream("permission/Permissions.class").readAllBytes();
        try {
            // SDK_INT must be lowered before the copy is defined and first read, because its
            // static groups are computed once, when it initializes.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
            var l = new ClassLoader(parent) {
                // defineClass runs in the field initializer, so the copy exists as soon as the
                // anonymous loader is built. Reading a static field then initializes it under SDK
                // 30, where only two permissions are left.
                final Class<?> k = defineClass("permission.Permissions", b, 0, b.length);
            };
            String[] at30 = ReflectionHelpers.getStaticField(l.k, "allPermissions");
            assertArrayEquals(new String[]{p + "ACCESS_FINE_LOCATION", p + "RECORD_AUDIO"}, at30);
        } finally {
            // Restored in finally so later tests see the real level even if the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void settingsStoreAndNotify() throws Exception {
        boot("0", true);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        SettingsActivity.SettingsFragment f = (SettingsActivity.SettingsFragment)
                a.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The version summary shows the same "1.0-1" text as the main screen's version label.
        assertEquals("1.0-1", f.versionPreference.getSummary().toString());
        // Entry index 2 in the start-app list shows its name followed by the app_not_installed
        // text.
        assertEquals("CarLife" + a.getString(R.string.app_not_installed), f.startAppPreference.getEntries()[2].toString());
        assertFalse(f.castAudioPreference.isVisible()); // API 29+: only the switches
        assertTrue(f.castAudioEnablePreference.isVisible());

        mgr().setState(1); // a mode change drops the connection attempt; Wi-Fi P2P is then ready to search (8)
        // callChangeListener returns the listener's verdict; true here, and the new mode is
        // stored.
        assertTrue(f.connectModePreference.callChangeListener("1"));
        assertEquals("1", prefs().getString("connectMode", null));
        assertEquals(8, mgr().getState());
        // Each listener stores its value under its own key, checked on the next lines.
        f.startAppPreference.callChangeListener("keep");
        f.muteSoundPreference.callChangeListener(false);
        f.castAudioEnablePreference.callChangeListener(false);
        assertEquals("keep", prefs().getString("startApp", null));
        assertFalse(prefs().getBoolean("muteSound", true));
        assertFalse(prefs().getBoolean("castAudioEnable", true));

        // no newer version: "latest", click opens the store page
        assertEquals(a.getString(R.string.software_latest_summary), f.upgradePreference.getSummary().toString());
        f.upgradePreference.performClick();
        // The store page is opened through a URI that carries the package id.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("id=com.alvifen.source"));

        // five taps on the version toggle product mode and clear the log folder
        File log = new File(AppUtil.getLogDir(a), "old.log");
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile());
        // It takes exactly five clicks to turn on product mode and show the product-mode
        // preference.
        for (int i = 0; i < 5; i++) f.versionPreference.performClick();
        assertTrue(prefs().getBoolean("productMode", false));
        assertTrue(f.productModePreference.isVisible());
        assertEquals("生产模式已经开启", ShadowToast.getTextOfLatestToast());
        // Polls up to 100 times at 20 ms, about 2 s, because the folder need not be cleared yet
        // when the fifth click returns.
        for (int i = 0; i < 100 && log.exists(); i++) Thread.sleep(20);
        assertFalse(log.exists());

        prefs().edit().putString("verCode", "9").putString("verName", "2.0").commit();
        // Resuming reads verCode and verName again, so the summary now names version 2.0 (9) and a
        // click opens the upgrade fragment.
        c.pause().resume();
        assertEquals(a.getString(R.string.summary_new_version, "2.0", "9"), f.upgradePreference.getSummary().toString());
        f.upgradePreference.performClick();
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("upgrade"));

        // below API 29 the cast entry shows, disabled, instead of the two switches
        int sdk = Build.VERSION.SDK_INT;
        // Set before a fresh activity is built, so its fragment decides which preferences to show
        // against level 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            f = (SettingsActivity.SettingsFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                    .getSupportFragmentManager().findFragmentById(R.id.settings);
            assertTrue(f.castAudioPreference.isVisible() && !f.castAudioPreference.isEnabled());
            assertFalse(f.castAudioEnablePreference.isVisible() || f.muteSoundPreference.isVisible());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
