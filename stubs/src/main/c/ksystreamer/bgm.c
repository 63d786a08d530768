/* Stand-in for libksystreamer (see README): natives of util.audio.FFBgmDecode. Instead of a
 * decoder it reads a local 16-bit PCM WAV file, mixes it down to mono, resamples it to 44100 Hz (the rate FFBgmDecode plays at) and hands
 * 1024-sample blocks to onDecoded from its own thread, paced in real time. Without looping the
 * stream ends with an empty block; a read error calls onError. */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#include "stub_jni.h"

#define BGM_OUT_RATE 44100
#define BGM_BLOCK 1024
#define BGM_READ_FRAMES 4096
#define BGM_ERROR_READ (-1)

typedef struct bgm_state {
    jweak obj;                /* the FFBgmDecode */
    pthread_t thread;
    int thread_running;       /* started and not joined yet */
    volatile int stop;
    FILE *fp;
    long data_start;          /* byte offset of the samples */
    long data_bytes;          /* byte count of the samples */
    int channels;
    int rate;
    int loop;
    /* reading */
    unsigned char raw[BGM_READ_FRAMES * 2 * 8];
    int raw_frames, raw_index;
    long bytes_read;
    struct bgm_state *next;
} bgm_state;

static pthread_mutex_t bgm_lock = PTHREAD_MUTEX_INITIALIZER;
static bgm_state *bgm_states;
static jclass bgm_class;
static jmethodID bgm_on_decoded;
static jmethodID bgm_on_error;

static bgm_state *bgm_find(JNIEnv *env, jobject obj) {
    bgm_state *s;
    pthread_mutex_lock(&bgm_lock);
    for (s = bgm_states; s != NULL; s = s->next) {
        if ((*env)->IsSameObject(env, s->obj, obj)) break;
    }
    pthread_mutex_unlock(&bgm_lock);
    return s;
}

static int bgm_le16(const unsigned char *b) {
    return b[0] | (b[1] << 8);
}

/* Opens the file and finds its samples: 0, or -1 when it cannot be used. */
static int bgm_open(bgm_state *s, const char *path) {
    unsigned char fmt[16];
    int have_fmt = 0;
    long size;
    s->fp = fopen(path, "rb");
    if (s->fp == NULL) return -1;
    size = stub_wav_data(s->fp, fmt, &have_fmt);
    if (size < 0 || !have_fmt) goto fail;
    if (bgm_le16(fmt) != 1 || bgm_le16(fmt + 14) != 16) goto fail; /* 16-bit PCM only */
    s->channels = bgm_le16(fmt + 2);
    s->rate = (int) stub_le32(fmt + 4);
    if (s->channels <= 0 || s->channels > 8 || s->rate <= 0) goto fail;
    s->data_start = ftell(s->fp);
    s->data_bytes = size;
    s->raw_frames = s->raw_index = 0;
    s->bytes_read = 0;
    return 0;
fail:
    fclose(s->fp);
    s->fp = NULL;
    return -1;
}

/* Next mono sample: 1, or 0 at the end (rewinding first when looping), -1 on a read error. */
static int bgm_next(bgm_state *s, float *out) {
    int frame_bytes = s->channels * 2, c, sum = 0;
    const unsigned char *p;
    if (s->raw_index >= s->raw_frames) {
        size_t want = BGM_READ_FRAMES, got;
        if ((long) (want * frame_bytes) > s->data_bytes - s->bytes_read) {
            want = (s->data_bytes - s->bytes_read) / frame_bytes;
        }
        got = want > 0 ? fread(s->raw, frame_bytes, want, s->fp) : 0;
        if (got == 0) {
            if (want > 0 && ferror(s->fp)) return -1;
            if (!s->loop || s->bytes_read == 0) return 0;
            if (fseek(s->fp, s->data_start, SEEK_SET) != 0) return -1;
            s->bytes_read = 0;
            return bgm_next(s, out);
        }
        s->bytes_read += (long) got * frame_bytes;
        s->raw_frames = (int) got;
        s->raw_index = 0;
    }
    p = s->raw + (size_t) s->raw_index * frame_bytes;
    for (c = 0; c < s->channels; c++) sum += (short) bgm_le16(p + 2 * c);
    *out = (float) sum / s->channels;
    s->raw_index++;
    return 1;
}

static void bgm_up_decoded(JNIEnv *env, bgm_state *s, const jshort *pcm, int count, long pts_ms, long dur_ms) {
    jobject obj = (*env)->NewLocalRef(env, s->obj);
    jshortArray array;
    if (obj == NULL) return;
    array = (*env)->NewShortArray(env, count);
    if (array != NULL) {
        if (count > 0) (*env)->SetShortArrayRegion(env, array, 0, count, pcm);
        (*env)->CallVoidMethod(env, obj, bgm_on_decoded, array, (jlong) pts_ms, (jlong) dur_ms);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, array);
    } else if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, obj);
}

static void bgm_up_error(JNIEnv *env, bgm_state *s, int code) {
    jobject obj = (*env)->NewLocalRef(env, s->obj);
    if (obj == NULL) return;
    (*env)->CallVoidMethod(env, obj, bgm_on_error, (jint) code);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, obj);
}

static void *bgm_run(void *arg) {
    bgm_state *s = arg;
    int attached;
    JNIEnv *env = stub_attach(&attached);
    jshort block[BGM_BLOCK];
    int filled = 0;
    int r;                  /* last bgm_next result for b: 1 more input, 0 b is the last sample, -1 error */
    int done = 0;
    long long produced = 0; /* samples handed on */
    double step, frac = 0.0;
    float a = 0.0f, b = 0.0f;
    long long start;
    if (env == NULL) return NULL;
    start = stub_now_ns();
    step = (double) s->rate / BGM_OUT_RATE;
    r = bgm_next(s, &a);
    if (r > 0) {
        r = bgm_next(s, &b);
        if (r == 0) b = a;
    } else {
        done = 1;
    }
    while (!s->stop && (!done || filled > 0)) {
        if (!done) {
            /* linear interpolation between input samples a and b at frac */
            block[filled++] = (jshort) (a + (b - a) * frac);
            frac += step;
            while (frac >= 1.0 && !done) {
                if (r <= 0) {
                    done = 1;
                    break;
                }
                a = b;
                r = bgm_next(s, &b);
                if (r == 0) b = a;
                if (r < 0) done = 1;
                frac -= 1.0;
            }
        }
        if (filled == BGM_BLOCK || (done && filled > 0)) {
            stub_sleep_until_ns(start + produced * 1000000000LL / BGM_OUT_RATE);
            if (s->stop) break;
            bgm_up_decoded(env, s, block, filled, (long) (produced * 1000 / BGM_OUT_RATE),
                           (long) (filled * 1000L / BGM_OUT_RATE));
            produced += filled;
            filled = 0;
        }
    }
    if (!s->stop) {
        if (r < 0) {
            bgm_up_error(env, s, BGM_ERROR_READ);
        } else {
            /* end of stream */
            stub_sleep_until_ns(start + produced * 1000000000LL / BGM_OUT_RATE);
            if (!s->stop) bgm_up_decoded(env, s, NULL, 0, (long) (produced * 1000 / BGM_OUT_RATE), 0);
        }
    }
    stub_detach(attached);
    return NULL;
}

/* Ends the decoding thread, if any, and closes the file. */
static void bgm_halt(bgm_state *s) {
    if (s->thread_running) {
        s->stop = 1;
        pthread_join(s->thread, NULL);
        s->thread_running = 0;
    }
    if (s->fp != NULL) {
        fclose(s->fp);
        s->fp = NULL;
    }
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_FFBgmDecode__1init(JNIEnv *env, jobject thiz) {
    bgm_state *s;
    if (bgm_class == NULL) {
        jclass cls = (*env)->FindClass(env, "com/ralviria/recordlib/service/util/audio/FFBgmDecode");
        if (cls == NULL) return;
        bgm_on_decoded = (*env)->GetMethodID(env, cls, "onDecoded", "([SJJ)V");
        bgm_on_error = (*env)->GetMethodID(env, cls, "onError", "(I)V");
        if (bgm_on_decoded == NULL || bgm_on_error == NULL) return;
        bgm_class = (*env)->NewGlobalRef(env, cls);
    }
    if (bgm_find(env, thiz) != NULL) return;
    s = calloc(1, sizeof(bgm_state));
    if (s == NULL) return;
    s->obj = (*env)->NewWeakGlobalRef(env, thiz);
    pthread_mutex_lock(&bgm_lock);
    s->next = bgm_states;
    bgm_states = s;
    pthread_mutex_unlock(&bgm_lock);
}

JNIEXPORT jint JNICALL
Java_com_ralviria_recordlib_service_util_audio_FFBgmDecode__1start(JNIEnv *env, jobject thiz, jstring inputFile,
                                                                   jboolean lp) {
    bgm_state *s = bgm_find(env, thiz);
    const char *path;
    int ret;
    if (s == NULL || inputFile == NULL) return -1;
    bgm_halt(s);
    path = (*env)->GetStringUTFChars(env, inputFile, NULL);
    if (path == NULL) return -1;
    ret = bgm_open(s, path);
    (*env)->ReleaseStringUTFChars(env, inputFile, path);
    if (ret != 0) return -1;
    s->loop = lp ? 1 : 0;
    s->stop = 0;
    if (pthread_create(&s->thread, NULL, bgm_run, s) != 0) {
        fclose(s->fp);
        s->fp = NULL;
        return -1;
    }
    s->thread_running = 1;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_FFBgmDecode__1stop(JNIEnv *env, jobject thiz) {
    bgm_state *s = bgm_find(env, thiz);
    if (s != NULL) bgm_halt(s);
}

JNIEXPORT void JNICALL
Java_com_ralviria_recordlib_service_util_audio_FFBgmDecode__1release(JNIEnv *env, jobject thiz) {
    bgm_state *s = bgm_find(env, thiz), **link;
    if (s == NULL) return;
    bgm_halt(s);
    pthread_mutex_lock(&bgm_lock);
    for (link = &bgm_states; *link != NULL; link = &(*link)->next) {
        if (*link == s) {
            *link = s->next;
            break;
        }
    }
    pthread_mutex_unlock(&bgm_lock);
    (*env)->DeleteWeakGlobalRef(env, s->obj);
    free(s);
}
