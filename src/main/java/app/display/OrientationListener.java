/*
 * Reacts to device rotation by asking UsbConnectionManager to resend screen information with
 * delayed set to false. Readings with an unknown angle, such as a device lying flat, are ignored.
 */
package app.display;

import android.content.Context;
import android.view.OrientationEventListener;

public final class OrientationListener extends OrientationEventListener {
    @Override
    public final void onOrientationChanged(int angle) {
        // Frequent callbacks collapse into one pending screen-info message (7).
        if (angle != OrientationEventListener.ORIENTATION_UNKNOWN) {
            UsbConnectionManager.getInstance().scheduleScreenInfo(false);
        }
    }
    public OrientationListener(Context context) {
        super(context);
    }

}
