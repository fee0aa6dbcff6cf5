/*
 * A Binder subclass that adds nothing to Binder's own members.
 */
package app.display;

import android.os.Binder;

public final class LocalBinder extends Binder {

    public LocalBinder() {
    }
}
