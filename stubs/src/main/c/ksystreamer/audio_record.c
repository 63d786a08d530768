/*
 * Stand-in for the microphone behind proxy.KSYAudioRecordES in libksystreamer (see README).
 * When the device opens it reads the Java system property standin.mic.file: a 16-bit
 * little-endian PCM WAV file (its data chunk) or a raw PCM file, played from the start and looped.
 * Without the property the microphone yields silence. read() is paced to real time from the rate
 * and channels the device was opened with; the file's bytes are passed as they are.
 * States as android.media.AudioRecord: getState 1 (initialized) or 0; getRecordingState 3
 * (recording) or 1 (stopped).
 */
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "stub_jni.h"

#define MIC_FN(name) Java_com_ralviria_recordlib_service_proxy_KSYAudioRecordES_##name
#define MIC_STATE_UNINITIALIZED 0
#define MIC_STATE_INITIALIZED 1
#define MIC_RECORDSTATE_STOPPED 1
#define MIC_RECORDSTATE_RECORDING 3

typedef struct mic_device {
    struct mic_device *next;
    int refs;             /* the list holds one; each native call in progress holds one */
    int rate, channels;
    FILE *file;           /* NULL: silence */
    long data_start;      /* the PCM bytes of the file */
    long data_size;
    long data_pos;
    int recording;
    long long started_ns; /* when recording started */
    long long delivered;  /* bytes handed out since then */
} mic_device;

static pthread_mutex_t mic_lock = PTHREAD_MUTEX_INITIALIZER;
static mic_device *mic_list;

/* The device of a handle with a reference, or NULL when the handle is not (or no longer) open. */
static mic_device *mic_get(jlong handle) {
    mic_device *d;
    pthread_mutex_lock(&mic_lock);
    for (d = mic_list; d != NULL; d = d->next) {
        if ((jlong) (intptr_t) d == handle) {
            d->refs++;
            break;
        }
    }
    pthread_mutex_unlock(&mic_lock);
    return d;
}

static void mic_put(mic_device *d) {
    int last;
    pthread_mutex_lock(&mic_lock);
    last = --d->refs == 0;
    pthread_mutex_unlock(&mic_lock);
    if (last) {
        if (d->file != NULL) {
            fclose(d->file);
        }
        free(d);
    }
}

/* Finds the PCM bytes: a WAV file's data chunk, else the whole file. */
static void mic_find_data(mic_device *d) {
    long size, len;
    fseek(d->file, 0, SEEK_END);
    size = ftell(d->file);
    d->data_start = 0;
    d->data_size = size;
    fseek(d->file, 0, SEEK_SET);
    len = stub_wav_data(d->file, NULL, NULL);
    if (len >= 0) {
        d->data_start = ftell(d->file);
        d->data_size = len < size - d->data_start ? len : size - d->data_start;
    }
    d->data_pos = 0;
}

/*
 * Opens the device; returns its handle, or 0 (state uninitialized) when the file the property
 * names cannot be read.
 */
JNIEXPORT jlong JNICALL
MIC_FN(openAudioDevice)(JNIEnv *env, jobject thiz, jint frequency, jint channels, jint encoding,
                        jint buffer_bytes) {
    char *path = stub_property(env, "standin.mic.file");
    mic_device *d = calloc(1, sizeof(mic_device));
    if (d == NULL) {
        free(path);
        return 0;
    }
    d->refs = 1;
    d->rate = frequency;
    d->channels = channels;
    if (path != NULL) {
        d->file = fopen(path, "rb");
        if (d->file == NULL) {
            fprintf(stderr, "audio_record: cannot open standin.mic.file %s: %s\n", path, strerror(errno));
            free(path);
            free(d);
            return 0;
        }
        free(path);
        mic_find_data(d);
    }
    pthread_mutex_lock(&mic_lock);
    d->next = mic_list;
    mic_list = d;
    pthread_mutex_unlock(&mic_lock);
    return (jlong) (intptr_t) d;
}

JNIEXPORT jint JNICALL
MIC_FN(getState)(JNIEnv *env, jobject thiz, jlong handle) {
    mic_device *d = mic_get(handle);
    if (d == NULL) {
        return MIC_STATE_UNINITIALIZED;
    }
    mic_put(d);
    return MIC_STATE_INITIALIZED;
}

/* 0, or -1 when the device is not open. */
JNIEXPORT jint JNICALL
MIC_FN(startRecording)(JNIEnv *env, jobject thiz, jlong handle) {
    mic_device *d = mic_get(handle);
    if (d == NULL) {
        return -1;
    }
    pthread_mutex_lock(&mic_lock);
    d->recording = 1;
    d->started_ns = stub_now_ns();
    d->delivered = 0;
    pthread_mutex_unlock(&mic_lock);
    mic_put(d);
    return 0;
}

/* 0, or -1 when the device is not open. */
JNIEXPORT jint JNICALL
MIC_FN(stopRecording)(JNIEnv *env, jobject thiz, jlong handle) {
    mic_device *d = mic_get(handle);
    if (d == NULL) {
        return -1;
    }
    pthread_mutex_lock(&mic_lock);
    d->recording = 0;
    pthread_mutex_unlock(&mic_lock);
    mic_put(d);
    return 0;
}

JNIEXPORT jint JNICALL
MIC_FN(getRecordingState)(JNIEnv *env, jobject thiz, jlong handle) {
    mic_device *d = mic_get(handle);
    int state = MIC_RECORDSTATE_STOPPED;
    if (d != NULL) {
        pthread_mutex_lock(&mic_lock);
        state = d->recording ? MIC_RECORDSTATE_RECORDING : MIC_RECORDSTATE_STOPPED;
        pthread_mutex_unlock(&mic_lock);
        mic_put(d);
    }
    return state;
}

/* Closes the device; a read still running on it finishes first. */
JNIEXPORT jint JNICALL
MIC_FN(release)(JNIEnv *env, jobject thiz, jlong handle) {
    mic_device *d, **link;
    pthread_mutex_lock(&mic_lock);
    for (link = &mic_list; *link != NULL; link = &(*link)->next) {
        if ((jlong) (intptr_t) *link == handle) {
            break;
        }
    }
    d = *link;
    if (d != NULL) {
        *link = d->next;
        d->recording = 0;
    }
    pthread_mutex_unlock(&mic_lock);
    if (d == NULL) {
        return -1;
    }
    mic_put(d);
    return 0;
}

/*
 * Fills size bytes of the direct buffer with the next PCM bytes, once real time has caught up
 * with them; returns the count, or -1 when not recording.
 */
JNIEXPORT jint JNICALL
MIC_FN(read)(JNIEnv *env, jobject thiz, jlong handle, jobject buffer, jint size) {
    mic_device *d = mic_get(handle);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
    long long due_ns, bytes_per_second;
    int done = 0, recording;
    size_t n;
    if (d == NULL) {
        return -1;
    }

    pthread_mutex_lock(&mic_lock);
    recording = d->recording;
    bytes_per_second = (long long) d->rate * d->channels * 2;
    due_ns = d->started_ns + (bytes_per_second > 0
                              ? (d->delivered + size) * 1000000000LL / bytes_per_second : 0);
    pthread_mutex_unlock(&mic_lock);
    if (!recording) {
        mic_put(d);
        return -1;
    }
    stub_sleep_until_ns(due_ns);

    pthread_mutex_lock(&mic_lock);
    if (!d->recording) {
        pthread_mutex_unlock(&mic_lock);
        mic_put(d);
        return -1;
    }
    if (d->file == NULL || d->data_size <= 0) {
        memset(out, 0, (size_t) size);
    } else {
        while (done < size) {
            if (d->data_pos >= d->data_size) {
                d->data_pos = 0;
            }
            n = (size_t) (size - done);
            if ((long) n > d->data_size - d->data_pos) {
                n = (size_t) (d->data_size - d->data_pos);
            }
            fseek(d->file, d->data_start + d->data_pos, SEEK_SET);
            n = fread(out + done, 1, n, d->file);
            if (n == 0) {
                memset(out + done, 0, (size_t) (size - done));
                break;
            }
            done += (int) n;
            d->data_pos += (long) n;
        }
    }
    d->delivered += size;
    pthread_mutex_unlock(&mic_lock);
    mic_put(d);
    return size;
}
