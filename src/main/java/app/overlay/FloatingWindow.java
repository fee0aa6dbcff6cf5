/*
 * Groups a view with its window manager and layout parameters; it has no behaviour of its own.
 */
package app.overlay;

import android.view.View;
import android.view.WindowManager;

public final class FloatingWindow {

    public View view;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
}
