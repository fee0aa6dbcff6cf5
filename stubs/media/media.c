/*
 * Stand-in for the native library "media" (libmedia.so) that com.alvifen.libmedia.JniMedia loads.
 * The real library computes the 8-byte device-check response that SecurityHandler compares with
 * the sink's; that algorithm is not known. This stand-in never computes a response: getBuf leaves
 * the output buffer as it is and returns -1, so the check is never passed by it and
 * SecurityHandler's timeout (state 6) stays in force.
 */
#include <jni.h>

/* private native long nativeCreate(); any non-zero handle, so fillBuffer does call getBuf. */
JNIEXPORT jlong JNICALL
Java_com_alvifen_libmedia_JniMedia_nativeCreate(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return 1;
}

/* private native int getBuf(long instance, int w, int h, byte[] rgb, byte[] yuv); */
JNIEXPORT jint JNICALL
Java_com_alvifen_libmedia_JniMedia_getBuf(JNIEnv *env, jobject thiz, jlong instance, jint w,
                                          jint h, jbyteArray in, jbyteArray out)
{
    (void) env;
    (void) thiz;
    (void) instance;
    (void) w;
    (void) h;
    (void) in;
    (void) out;
    return -1;
}
