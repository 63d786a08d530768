/* Stand-in for libksystreamer (see README): the library's load hook, thread attach helpers, system properties, clock, sleep and WAV reading. */
#include <errno.h>
#include <stdlib.h>
#include <string.h>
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

char *stub_property(JNIEnv *env, const char *key) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property;
    jstring name, value;
    const char *chars;
    char *copy = NULL;
    get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
                                             "(Ljava/lang/String;)Ljava/lang/String;");
    name = (*env)->NewStringUTF(env, key);
    value = (jstring) (*env)->CallStaticObjectMethod(env, system, get_property, name);
    if (value != NULL) {
        chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars != NULL) {
            copy = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, value, chars);
        }
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, system);
    return copy;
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

unsigned int stub_le32(const unsigned char *b) {
    return b[0] | (b[1] << 8) | (b[2] << 16) | ((unsigned int) b[3] << 24);
}

long stub_wav_data(FILE *fp, unsigned char *fmt, int *have_fmt) {
    unsigned char header[12], chunk[8];
    if (fread(header, 1, 12, fp) != 12 || memcmp(header, "RIFF", 4) != 0 || memcmp(header + 8, "WAVE", 4) != 0) {
        return -1;
    }
    while (fread(chunk, 1, 8, fp) == 8) {
        unsigned int size = stub_le32(chunk + 4);
        long skip = (long) (size + (size & 1));
        if (memcmp(chunk, "data", 4) == 0) {
            return (long) size;
        }
        if (fmt != NULL && memcmp(chunk, "fmt ", 4) == 0 && size >= 16) {
            if (fread(fmt, 1, 16, fp) != 16) {
                return -1;
            }
            *have_fmt = 1;
            skip -= 16;
        }
        if (fseek(fp, skip, SEEK_CUR) != 0) {
            return -1;
        }
    }
    return -1;
}
