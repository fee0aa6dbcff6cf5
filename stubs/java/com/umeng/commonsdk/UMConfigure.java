// Stand-in for the Umeng common SDK (com.umeng.commonsdk.UMConfigure), which is not served by any
// public registry. It sends nothing: it only keeps what it is given in static fields.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static Context context;
    public static int deviceType;
    public static String pushSecret;
    public static boolean initialized;

    public static void init(Context context, int deviceType, String pushSecret) {
        UMConfigure.context = context;
        UMConfigure.deviceType = deviceType;
        UMConfigure.pushSecret = pushSecret;
        initialized = true;
    }
}
