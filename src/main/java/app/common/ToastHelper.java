/*
 * Shows a long toast from any thread: directly when called on the main thread, otherwise by
 * posting a ToastRunnable to a handler on the main looper.
 */
package app.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastHelper {

    public static ToastHelper instance;

    public Handler handler = null;
    public void showToast(final Context context, final String message) {
        Looper mainLooper = Looper.getMainLooper();
        Looper myLooper = Looper.myLooper();
        if (myLooper == mainLooper) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Handler handler;
            synchronized(this) {
                // The handler is created on the first off-main-thread call and reused after that.
                if (this.handler == null) {
                    synchronized (ToastHelper.class) {
                        if (this.handler == null) {
                            this.handler = new Handler(mainLooper);
                        }
                    }
                }
                handler = this.handler;
            }
            handler.post(new ToastRunnable(context, message));
        }
    }

}
