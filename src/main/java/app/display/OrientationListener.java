package app.display;

import android.content.Context;
import android.view.OrientationEventListener;

public final class OrientationListener extends OrientationEventListener {
    @Override
    public final void onOrientationChanged(int angle) {
        // -1 is ORIENTATION_UNKNOWN. Frequent callbacks collapse into one pending discovery
        // message.
        if (angle != -1) {
            UsbConnectionManager.getInstance().scheduleDiscovery(false);
        }
    }
    public OrientationListener(Context context) {
        super(context);
    }

}
