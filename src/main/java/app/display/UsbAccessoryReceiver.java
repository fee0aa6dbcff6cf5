/*
 * Broadcast receiver tied to a ServiceFg. A close-system-dialogs broadcast hides the service's
 * overlay. The USB accessory permission broadcast hands a granted accessory to the service or logs
 * a denial.
 */
package app.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;

import com.alvifen.source.ServiceFg;

import app.common.AppUtil;

public final class UsbAccessoryReceiver extends BroadcastReceiver {
    public final ServiceFg service;

    public UsbAccessoryReceiver(ServiceFg service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant is compared first, so a null action gives false here.
        boolean isCloseDialogs = "android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action);
        ServiceFg service = this.service;
        if (isCloseDialogs) {
            service.hideOverlay();
        } else if (action.equals("com.tc.source.ACTION_USB_ACCESSORY_PERMISSION")) {
            // Broadcasts without an accessory extra are ignored; the permission extra defaults to
            // false, so a missing flag counts as denied.
            UsbAccessory accessory = intent.getParcelableExtra("accessory");
            if (accessory != null) {
                AppUtil.logDebug("Usb-ServiceFg", "onReceive action=".concat(action));
                if (intent.getBooleanExtra("permission", false)) {
                    AppUtil.logDebug("Usb-ServiceFg", "Accessory permission granted: " + accessory);
                    service.handleAccessory(accessory);
                } else {
                    AppUtil.logError("Usb-ServiceFg", "Accessory permission denied: " + accessory);
                }
            }
        }
    }
}
