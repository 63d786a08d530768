/* Stand-in for libksystreamer (see README): shared helpers of its parts. */
#ifndef STUB_JNI_H
#define STUB_JNI_H

#include <jni.h>
#include <stdio.h>

/* The VM, kept by JNI_OnLoad. */
extern JavaVM *stub_vm;

/* Attaches the calling native thread when needed; *attached tells stub_detach to detach it. */
JNIEnv *stub_attach(int *attached);
void stub_detach(int attached);

/* The value of System.getProperty(key), copied with malloc, or NULL. */
char *stub_property(JNIEnv *env, const char *key);

/* The monotonic clock in nanoseconds. */
long long stub_now_ns(void);

/* Sleeps until the monotonic clock reaches due_ns (at once when it has). */
void stub_sleep_until_ns(long long due_ns);

/* A little-endian 32-bit value. */
unsigned int stub_le32(const unsigned char *b);

/*
 * Reads a RIFF/WAVE header at the file's position and walks its chunks to the data chunk, leaving
 * the file at its first byte. When fmt is not NULL, a "fmt " chunk on the way gives its first 16
 * bytes to fmt and sets *have_fmt. Returns the data chunk's size, or -1 when there is none.
 */
long stub_wav_data(FILE *fp, unsigned char *fmt, int *have_fmt);

#endif
