/*
 * Shows the state of each runtime permission group and of the overlay permission as button labels,
 * and requests them. On resume, while is_first_request_permission is still true (the default), it
 * asks for every permission at once with request code 200. Whatever the user answers to that
 * request or its rationale, requestOverlayOnFirstLaunch then clears the flag and either opens the
 * overlay settings screen or closes the activity. Each button requests one group, and every result
 * path refreshes the labels through refreshButtonStates.
 */
package com.alvifen.source;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import analytics.Analytics;

import app.common.ConfigStore;

import app.display.PermissionResultCallback;

import java.util.List;

import app.common.AppUtil;

import permission.Permissions;

import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings("deprecation")
public class PermissionActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    public Button overlayButton;
    public Button nearbyButton, notificationButton, btButton, audioRecordButton;
    /**
     * Both launchers open the same overlay settings screen and are told apart by the index given
     * to PermissionResultCallback: 0 for a button press, 1 for the first-run request.
     */
    public ActivityResultLauncher overlayLauncher, firstRunLauncher;

    @Override
    public final void onRationaleDenied(int requestCode) {
        AppUtil.logDebug("USB-Permission", "onRationaleDenied requestCode=" + requestCode);
        // Only code 200, the combined first-run request, continues to the overlay step; the
        // single-group codes used in onClick stop here.
        if (requestCode == 200) {
            requestOverlayOnFirstLaunch();
        }
    }

    @Override
    public final void onRationaleAccepted(int requestCode) {
        AppUtil.logDebug("USB-Permission", "onRationaleAccepted requestCode=" + requestCode);
        if (requestCode == 200) {
            requestOverlayOnFirstLaunch();
        }
    }

    @Override
    public final void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        AppUtil.logDebug("USB-Permission", "onPermissionsGranted requestCode=" + requestCode);
        refreshButtonStates();
        if (requestCode == 200) {
            requestOverlayOnFirstLaunch();
        }
    }

    @Override
    public final void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        AppUtil.logDebug("USB-Permission", "onPermissionsDenied requestCode=" + requestCode);
        refreshButtonStates();
        if (requestCode == 200) {
            requestOverlayOnFirstLaunch();
        }
    }

    /**
     * The body runs only while the flag is true, and it writes false before any launch, so later
     * callbacks with code 200 fall through. If the overlay permission is already held, the
     * activity finishes at once instead of opening settings.
     */
    public final void requestOverlayOnFirstLaunch() {
        if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("is_first_request_permission", true)) {
            ((SharedPreferences) ConfigStore.getInstance().prefs).edit().putBoolean("is_first_request_permission", false).apply();
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                firstRunLauncher.launch(intent);
            } else {
                finish();
            }
        }
    }

    /**
     * Each label shows the btn_requested string when the whole group is held and the
     * btn_go_setting string otherwise. It is called on resume and after every permission and
     * activity result, so the labels follow changes the user makes in system settings.
     */
    public final void refreshButtonStates() {
        String success = getString(R.string.btn_requested);
        String failed = getString(R.string.btn_go_setting);
        overlayButton.setText(Settings.canDrawOverlays(this) ? success : failed);

        nearbyButton.setText(AppUtil.hasPermissions(this, Permissions.nearbyPermissions) ? success : failed);
        notificationButton.setText(AppUtil.hasPermissions(this, Permissions.notificationPermissions) ? success : failed);
        btButton.setText(AppUtil.hasPermissions(this, Permissions.btPermissions) ? success : failed);
        audioRecordButton.setText(AppUtil.hasPermissions(this, Permissions.audioPermissions) ? success : failed);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs and refreshes the labels; permission state is read again from the system
        // rather than from resultCode.
        AppUtil.logDebug("USB-Permission", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        refreshButtonStates();
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.logDebug("USB-Permission", "onCreate");
        setContentView(R.layout.activity_permission);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        overlayButton = findViewById(R.id.setBtnOverlay);
        audioRecordButton = findViewById(R.id.setBtnAudioRecord);
        btButton = findViewById(R.id.setBtnBt);
        nearbyButton = findViewById(R.id.setBtnNearbyDevice);
        notificationButton = findViewById(R.id.setBtnNotification);

        // Launchers are registered in onCreate, before the activity starts, as the Activity Result
        // API requires.
        overlayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PermissionResultCallback(this, 0));
        firstRunLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PermissionResultCallback(this, 1));
    }

    /**
     * Each branch acts only when its permission is missing, so pressing an item that is already
     * granted does nothing and logs no event.
     */
    public void onClick(View v) {
        if (v == overlayButton) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));

                overlayLauncher.launch(intent);
                Analytics.logEvent("click_permission_overlay");
            }
        } else if (v == nearbyButton) {
            String[] permissions = Permissions.nearbyPermissions;
            if (!AppUtil.hasPermissions(this, permissions)) {
                AppUtil.requestPermissions(this, getString(R.string.permission_nearby_summary), 104, permissions);
                Analytics.logEvent("click_permission_storage");
            }
        } else if (v == notificationButton) {
            String[] permissions = Permissions.notificationPermissions;
            if (!AppUtil.hasPermissions(this, permissions)) {
                AppUtil.requestPermissions(this, getString(R.string.permission_notification_summary), 106, permissions);
                Analytics.logEvent("click_permission_notification");
            }
        } else if (v == btButton) {
            String[] permissions = Permissions.btPermissions;
            if (!AppUtil.hasPermissions(this, permissions)) {
                AppUtil.requestPermissions(this, getString(R.string.permission_bt_summary), 101, permissions);
                Analytics.logEvent("click_permission_bt");
            }
        } else if (v == audioRecordButton) {
            String[] permissions = Permissions.audioPermissions;
            if (!AppUtil.hasPermissions(this, permissions)) {
                AppUtil.requestPermissions(this, getString(R.string.permission_audio_record_summary), 103, permissions);
                Analytics.logEvent("click_permission_audio_record");
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.refreshButtonStates();
        // The same flag gates this combined request and requestOverlayOnFirstLaunch, so once that
        // method has run, later resumes stop asking. If every permission is already held, nothing
        // is requested and the flag stays true, so the overlay step is not reached from here.
        if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("is_first_request_permission", true)) {
            String[] permissions = Permissions.allPermissions;
            if (!AppUtil.hasPermissions(this, permissions)) {
                AppUtil.requestPermissions(this, getString(R.string.permission_request_all), 200, permissions);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation is handled the same way as the system back button.
            this.onBackPressed();
            Analytics.logEvent("click_back_permission");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are handed to AppUtil together with this activity, which implements the
        // EasyPermissions callbacks above.
        AppUtil.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
