/* Stand-in for libaudio_effect (see README): natives of util.audio.AudioEffect. Tempo, speed and
 * pitch act together as one rate factor, speed * 2^(pitch/12) * tempo: the samples put in are
 * resampled by linear interpolation at that factor into a FIFO, so a factor above 1 gives less
 * audio out and below 1 more. Speed or tempo <= 0 count as 1. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int channels;
    float speed;
    float tempo;
    float pitch;
    double position;   /* next output frame, in input frames from the current put's first */
    float *last_frame; /* last input frame of the previous put */
    short *fifo;       /* processed interleaved samples */
    int fifo_start;    /* in samples */
    int fifo_size;     /* in samples */
    int fifo_capacity; /* in samples */
} effect_state;

static double effect_factor(effect_state *e) {
    double speed = e->speed > 0 ? e->speed : 1.0;
    double tempo = e->tempo > 0 ? e->tempo : 1.0;
    return speed * pow(2.0, e->pitch / 12.0) * tempo;
}

static int effect_reserve(effect_state *e, int samples) {
    if (e->fifo_start > 0) {
        memmove(e->fifo, e->fifo + e->fifo_start, e->fifo_size * sizeof(short));
        e->fifo_start = 0;
    }
    if (e->fifo_size + samples > e->fifo_capacity) {
        int capacity = (e->fifo_size + samples) * 2;
        short *grown = realloc(e->fifo, capacity * sizeof(short));
        if (grown == NULL) return -1;
        e->fifo = grown;
        e->fifo_capacity = capacity;
    }
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_ralviria_recordlib_service_util_audio_AudioEffect_nativeCreate(JNIEnv *env, jclass cls, jint channels,
                                                                       jint sampleRate) {
    effect_state *e = calloc(1, sizeof(effect_state));
    if (e == NULL) return 0;
    e->channels = channels;
    e->speed = 1.0f;
    e->tempo = 1.0f;
    e->pitch = 0.0f;
    e->last_frame = calloc(e->channels, sizeof(float));
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_AudioEffect_nativeSetPitchSemiTones(JNIEnv *env, jclass cls,
                                                                                  jlong handle, jfloat pitch) {
    effect_state *e = (effect_state *) (intptr_t) handle;
    if (e != NULL) e->pitch = pitch;
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_AudioEffect_nativeSetSpeed(JNIEnv *env, jclass cls, jlong handle,
                                                                         jfloat speed) {
    effect_state *e = (effect_state *) (intptr_t) handle;
    if (e != NULL) e->speed = speed;
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_AudioEffect_nativeSetTempo(JNIEnv *env, jclass cls, jlong handle,
                                                                         jfloat tempo) {
    effect_state *e = (effect_state *) (intptr_t) handle;
    if (e != NULL) e->tempo = tempo;
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_AudioEffect_nativePutData(JNIEnv *env, jclass cls, jlong handle,
                                                                        jshortArray data, jint frames) {
    effect_state *e = (effect_state *) (intptr_t) handle;
    jshort *pcm;
    int ch, out_frames, n, c;
    double step, p;
    if (e == NULL || data == NULL || frames <= 0) return;
    ch = e->channels;
    if (frames > (*env)->GetArrayLength(env, data) / ch) frames = (*env)->GetArrayLength(env, data) / ch;
    if (frames <= 0) return;
    step = effect_factor(e);
    out_frames = 0;
    for (p = e->position; p <= frames - 1; p += step) out_frames++;
    if (effect_reserve(e, out_frames * ch) != 0) return;
    pcm = (*env)->GetShortArrayElements(env, data, NULL);
    if (pcm == NULL) return;
    for (n = 0; n < out_frames; n++) {
        int index = (int) floor(e->position);
        float frac = (float) (e->position - index);
        for (c = 0; c < ch; c++) {
            float a = index < 0 ? e->last_frame[c] : pcm[index * ch + c];
            float b = index + 1 < frames ? pcm[(index + 1) * ch + c] : a;
            float v = a + (b - a) * frac;
            if (v > 32767.0f) v = 32767.0f;
            if (v < -32768.0f) v = -32768.0f;
            e->fifo[e->fifo_size++] = (short) lrintf(v);
        }
        e->position += step;
    }
    e->position -= frames;
    for (c = 0; c < ch; c++) e->last_frame[c] = pcm[(frames - 1) * ch + c];
    (*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
}

JNIEXPORT jint JNICALL
Java_com_ralviria_recordlib_service_util_audio_AudioEffect_nativeGetData(JNIEnv *env, jclass cls, jlong handle,
                                                                        jshortArray data, jint frames) {
    effect_state *e = (effect_state *) (intptr_t) handle;
    int ch, available;
    if (e == NULL || data == NULL || frames <= 0) return 0;
    ch = e->channels;
    if (frames > (*env)->GetArrayLength(env, data) / ch) frames = (*env)->GetArrayLength(env, data) / ch;
    available = e->fifo_size / ch;
    if (frames > available) frames = available;
    if (frames <= 0) return 0;
    (*env)->SetShortArrayRegion(env, data, 0, frames * ch, e->fifo + e->fifo_start);
    e->fifo_start += frames * ch;
    e->fifo_size -= frames * ch;
    return frames;
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_AudioEffect_nativeDestroy(JNIEnv *env, jclass cls, jlong handle) {
    effect_state *e = (effect_state *) (intptr_t) handle;
    if (e == NULL) return;
    free(e->fifo);
    free(e->last_frame);
    free(e);
}
