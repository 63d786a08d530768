/* Stand-in for libksystreamer (see README): the library's load hook, thread attach helpers, clock and sleep. */
#include <errno.h>
#include <time.h>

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

long long stub_now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

void stub_sleep_until_ns(long long due_ns) {
    struct timespec due;
    due.tv_sec = (time_t) (due_ns / 1000000000LL);
    due.tv_nsec = (long) (due_ns % 1000000000LL);
    while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL) == EINTR) {
    }
}
