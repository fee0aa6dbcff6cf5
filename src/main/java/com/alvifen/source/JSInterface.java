package com.alvifen.source;

import android.content.Context;

/**
 * Registered as "jsi" on the help page's WebView.
 */
public final class JSInterface {
    public final Context context;

    public JSInterface(Context context) {
        this.context = context;
    }
}
