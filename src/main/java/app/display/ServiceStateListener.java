/*
 * Keeps ServiceFg's foreground state in step with UsbConnectionManager state changes. States 0 and
 * 6 release resources and leave the foreground. States 1, 2 and 3 post a notification with the
 * state's status text, and 2 and 3 also take a wake lock and orientation through ServiceFg. On
 * reaching state 3 it also notifies the sync channel and, unless product mode is on, brings a
 * configured app forward or sends this app to the back.
 */
package app.display;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.common.ConfigStore;
import app.channel.MessageHandler;
import com.alvifen.source.ServiceFg;
import com.alvifen.source.SourceActivity;
import app.common.AppUtil;

public final class ServiceStateListener implements P2pEventListener {
    public final ServiceFg service;

    public ServiceStateListener(ServiceFg service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(int preState, int state) {
        AppUtil.logDebug("Usb-ServiceFg", "onStateChange preState=" + preState + " state=" + state);
        ServiceFg service = this.service;
        String status;
        Notification notification;
        switch(state) {
            case 0:
                service.releaseResources();
                service.stopForeground(true);
                break;
            case 1:
                status = service.getStatusText(state);
                notification = service.buildNotification(status);
                service.startForegroundCompat(notification);
                break;
            case 2:
                // Dropping from 3 (mirroring) back to 2 (connected) also posts TaskRunnable 1 on
                // the service's handler.
                if (preState == 3) {
                    service.handler.post(new TaskRunnable(1, this));
                }

                ServiceFg.acquireWakeLockAndOrientation(service);
                status = service.getStatusText(state);
                notification = service.buildNotification(status);
                service.startForegroundCompat(notification);
                break;
            case 3:
                ServiceFg.acquireWakeLockAndOrientation(service);
                status = service.getStatusText(state);
                notification = service.buildNotification(status);
                service.startForegroundCompat(notification);
                // Tells the sink's sync service (3) that mirroring started, only while the sync
                // handler is open.
                MessageHandler handler = SyncMessageHandler.getInstance();
                if (!handler.isClosed()) {
                    handler.sendCommand(3, 10);
                }

                // In product mode the method returns here, after the notification and the sync
                // command.
                if (((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("productMode", false)) {
                    return;
                }

                // Bring the configured app to the front once mirroring starts
                String startApp = ((SharedPreferences) ConfigStore.getInstance().prefs).getString("startApp", "com.baidu.carlife");
                if (TextUtils.isEmpty(startApp)) {
                    SourceActivity.startWithAction(service.getApplicationContext(), "com.alvifen.action.move_task_bg");
                } else if (startApp.startsWith("com.")) {
                    try {
                        PackageManager pm = service.getPackageManager();
                        // getLaunchIntentForPackage returns null for a package that is not
                        // installed or has no launcher entry; the exception that follows is caught
                        // and nothing starts.
                        Intent intent = pm.getLaunchIntentForPackage(startApp);

                        // NEW_TASK is required when starting from a service.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        service.startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    if (startApp.equals("keep")) {
                        return;
                    }

                }
            // State 3 falls through to here and ends at break; states 4, 5 and any unlisted state
            // change nothing.
            case 4:
            case 5:
            default:
                break;
            case 6:
                service.releaseResources();
                service.stopForeground(true);
        }
    }
}
