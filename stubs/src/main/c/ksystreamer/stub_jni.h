/* Stand-in for libksystreamer (see README): shared JNI helpers of its parts. */
#ifndef STUB_JNI_H
#define STUB_JNI_H

#include <jni.h>

/* The VM, kept by JNI_OnLoad. */
extern JavaVM *stub_vm;

/* Attaches the calling native thread when needed; *attached tells stub_detach to detach it. */
JNIEnv *stub_attach(int *attached);
void stub_detach(int attached);

/* The monotonic clock in nanoseconds. */
long long stub_now_ns(void);

/* Sleeps until the monotonic clock reaches due_ns (at once when it has). */
void stub_sleep_until_ns(long long due_ns);

#endif
