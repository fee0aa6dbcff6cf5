package com.alvifen.source;

import android.content.Context;

/**
 * Registered as "jsi" on the help page's WebView.
 */
public final class JSInterface {
    public JSInterface(Context context) {
    }
}
