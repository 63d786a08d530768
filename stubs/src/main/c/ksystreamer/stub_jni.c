/* Stand-in for libksystreamer (see README): the library's load hook and thread attach helpers. */
#include "stub_jni.h"

JavaVM *stub_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    stub_vm = vm;
    return JNI_VERSION_1_6;
}

JNIEnv *stub_attach(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*stub_vm)->GetEnv(stub_vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*stub_vm)->AttachCurrentThread(stub_vm, (void **) &env, NULL) != JNI_OK) {
            return NULL;
        }
        *attached = 1;
    }
    return env;
}

void stub_detach(int attached) {
    if (attached) {
        (*stub_vm)->DetachCurrentThread(stub_vm);
    }
}
