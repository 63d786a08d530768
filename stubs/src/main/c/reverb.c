/* Stand-in for libreverb (see README): natives of util.audio.ReverbUtils. A plain feedback-delay
 * reverb: four parallel feedback comb filters on 16-bit mono PCM, wet signal mixed into the dry
 * one by level (0 dry .. 6 strongest: longer decay and more wet signal). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define REVERB_COMBS 4

/* Comb delays in ms (mutually prime lengths at common rates). */
static const float reverb_delay_ms[REVERB_COMBS] = {29.7f, 37.1f, 41.1f, 43.7f};

typedef struct {
    int level;
    float feedback;
    float wet;
    float *line[REVERB_COMBS];
    int length[REVERB_COMBS];
    int pos[REVERB_COMBS];
} reverb_state;

static void reverb_apply_level(reverb_state *r, int level) {
    if (level < 0) level = 0;
    if (level > 6) level = 6;
    r->level = level;
    r->feedback = level == 0 ? 0.0f : 0.5f + 0.07f * level;
    r->wet = 0.1f * level;
}

JNIEXPORT jlong JNICALL
Java_com_ralviria_recordlib_service_util_audio_ReverbUtils_create(JNIEnv *env, jclass cls, jint sampleRate) {
    reverb_state *r = calloc(1, sizeof(reverb_state));
    int i;
    if (r == NULL) return 0;
    for (i = 0; i < REVERB_COMBS; i++) {
        r->length[i] = (int) (reverb_delay_ms[i] * sampleRate / 1000.0f);
        r->line[i] = calloc(r->length[i], sizeof(float));
    }
    reverb_apply_level(r, 0);
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_ReverbUtils_setLevel(JNIEnv *env, jclass cls, jlong handle,
                                                                     jint level) {
    reverb_state *r = (reverb_state *) (intptr_t) handle;
    if (r != NULL) reverb_apply_level(r, level);
}

JNIEXPORT jshortArray JNICALL
Java_com_ralviria_recordlib_service_util_audio_ReverbUtils_process(JNIEnv *env, jclass cls, jlong handle,
                                                                    jshortArray data, jint count) {
    reverb_state *r = (reverb_state *) (intptr_t) handle;
    jshort *pcm;
    jsize len;
    int n, i;
    if (r == NULL || data == NULL || r->level == 0) return data;
    len = (*env)->GetArrayLength(env, data);
    if (count > len) count = len;
    pcm = (*env)->GetShortArrayElements(env, data, NULL);
    if (pcm == NULL) return data;
    for (n = 0; n < count; n++) {
        float dry = pcm[n];
        float wet = 0.0f;
        float out;
        for (i = 0; i < REVERB_COMBS; i++) {
            float delayed = r->line[i][r->pos[i]];
            r->line[i][r->pos[i]] = dry + delayed * r->feedback;
            r->pos[i] = (r->pos[i] + 1) % r->length[i];
            wet += delayed;
        }
        wet /= REVERB_COMBS;
        out = dry * (1.0f - r->wet * 0.5f) + wet * r->wet;
        if (out > 32767.0f) out = 32767.0f;
        if (out < -32768.0f) out = -32768.0f;
        pcm[n] = (jshort) out;
    }
    (*env)->ReleaseShortArrayElements(env, data, pcm, 0);
    return data;
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_ReverbUtils_delete(JNIEnv *env, jclass cls, jlong handle) {
    reverb_state *r = (reverb_state *) (intptr_t) handle;
    int i;
    if (r == NULL) return;
    for (i = 0; i < REVERB_COMBS; i++) free(r->line[i]);
    free(r);
}
