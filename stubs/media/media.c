/*
 * Stand-in for the native library "media" (libmedia.so) that com.alvifen.libmedia.JniMedia loads.
 * The real library computes the 8-byte device-check response that SecurityHandler compares with
 * the sink's; that algorithm is not known. This stand-in never computes a response: getBuf fills
 * the output buffer with random bytes (so no fixed answer, zeros included, matches it) and
 * returns -1, so the check is never passed by it and SecurityHandler's timeout (state 6) stays
 * in force.
 */
#include <jni.h>
#include <stdio.h>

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
    (void) thiz;
    (void) instance;
    (void) w;
    (void) h;
    (void) in;
    jsize n = (*env)->GetArrayLength(env, out);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    FILE *random = fopen("/dev/urandom", "rb");
    if (buf != NULL && random != NULL) {
        size_t got = fread(buf, 1, (size_t) n, random);
        (void) got;
    }
    if (random != NULL) {
        fclose(random);
    }
    if (buf != NULL) {
        (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    }
    return -1;
}
