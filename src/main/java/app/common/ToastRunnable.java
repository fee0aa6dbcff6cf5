/*
 * Carries a context and a message to the main thread and shows them there as a long toast when
 * run; ToastHelper posts it when called off the main thread.
 */
package app.common;

import android.content.Context;
import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public ToastRunnable(Context context, String message) {
        this.context = context;
        duration = Toast.LENGTH_LONG;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, duration).show();
    }

    public final Context context;
    public final String message;
    public final int duration;
}
