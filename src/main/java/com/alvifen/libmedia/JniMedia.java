/*
 * Loads the native "media" library on class load, creates one native object per instance, and
 * forwards buffer fills to it only while that handle is nonzero.
 */
package com.alvifen.libmedia;

public class JniMedia {

    public static volatile JniMedia instance;

    static {
        System.loadLibrary("media");
    }

    public final long nativeHandle = nativeCreate();

    private native long nativeCreate();

    private native int getBuf(long instance, int w, int h, byte[] rgb, byte[] yuv);

    public final void fillBuffer(int w, int h, byte[] data, byte[] buffer) {
        if (0 != nativeHandle) {
            getBuf(nativeHandle, w, h, data, buffer);
        }
    }
}
