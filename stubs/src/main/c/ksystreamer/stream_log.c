/* Stand-in for libksystreamer's StreamLogWrapper natives (see README): each getter returns a fixed,
 * non-empty string that names the key it stands for. They are no real keys; records are signed with
 * them only so that the HMAC has a key. */
#include "stub_jni.h"

JNIEXPORT jstring JNICALL
Java_com_ralviria_recordlib_service_stats_StreamLogWrapper_getLogAccessKeyNative(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "standin-log-access-key");
}

JNIEXPORT jstring JNICALL
Java_com_ralviria_recordlib_service_stats_StreamLogWrapper_getLogSecretKeyNative(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "standin-log-secret-key");
}

JNIEXPORT jstring JNICALL
Java_com_ralviria_recordlib_service_stats_StreamLogWrapper_getCountAccessKeyNative(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "standin-count-access-key");
}

JNIEXPORT jstring JNICALL
Java_com_ralviria_recordlib_service_stats_StreamLogWrapper_getCountSecretKeyNative(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "standin-count-secret-key");
}
