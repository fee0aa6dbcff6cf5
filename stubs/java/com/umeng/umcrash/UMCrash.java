// Stand-in for the Umeng crash SDK (com.umeng.umcrash.UMCrash), which is not served by any public
// registry. It reports nothing: it only keeps the callback it is given.
package com.umeng.umcrash;

public class UMCrash {

    public static UMCrashCallback callback;

    public static void registerUMCrashCallback(UMCrashCallback crashCallback) {
        callback = crashCallback;
    }
}
