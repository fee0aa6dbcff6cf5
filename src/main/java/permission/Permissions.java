package permission;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The permission groups the app asks for. A permission that is new in some SDK level is only
 * listed from that level on, so older systems are never asked for a permission they don't know.
 */
public final class Permissions {

    // Bluetooth runtime permissions exist from Android 12 (31); before that nothing is asked.
    public static final String[] btPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
            : new String[0];

    // Wi-Fi P2P needs fine location, and NEARBY_WIFI_DEVICES from Android 13 (33).
    public static final String[] nearbyPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    // POST_NOTIFICATIONS is a runtime permission from Android 13 (33).
    public static final String[] notificationPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.POST_NOTIFICATIONS}
            : new String[0];

    public static final String[] audioPermissions = {Manifest.permission.RECORD_AUDIO};

    public static final String[] allPermissions = union(btPermissions, nearbyPermissions,
            notificationPermissions, audioPermissions);

    private static String[] union(String[]... groups) {
        List<String> all = new ArrayList<>();
        for (String[] group : groups) {
            all.addAll(Arrays.asList(group));
        }
        return all.toArray(new String[0]);
    }

    private Permissions() {
    }
}
