/*
 * Stand-in for the filter shader part of libksystreamer (see README): the natives of
 * hardware.ksyfilter.KSYFilterShaderWrapper. The hidden filter shaders are not part of this
 * project, so the list of shader models is empty and no 2D shader model is handed back; the
 * filters then draw as pass-through.
 */
#include "stub_jni.h"

JNIEXPORT jobject JNICALL
Java_com_ralviria_recordlib_service_hardware_ksyfilter_KSYFilterShaderWrapper_getBeautyFilterShaderList(
        JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    return list;
}

JNIEXPORT jobject JNICALL
Java_com_ralviria_recordlib_service_hardware_ksyfilter_KSYFilterShaderWrapper_getBeauty2DFilterShader(
        JNIEnv *env, jobject thiz) {
    return NULL;
}
