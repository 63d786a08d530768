/*
 * Stand-in for the RTC engine behind rtc.NativeRTC in libksystreamer (see README).
 * It keeps init's size, fps and audio rate and answers register, unregister, calls and stop with
 * NativeRTC's up-calls (status 200, 404 for a call without a domain) from its own threads. During a
 * call a stand-in remote party sends every 20 ms the audio it was given back (silence if none) and
 * every 1/fps s one solid-colour RGBA frame of init's size. When the Java system property
 * standin.rtc.caller is set at register, that caller rings once after onRegister: answerCall starts
 * the call as makeCall does, rejectCall ends the ringing with onStopCall(200). uninit returns once
 * every up-call queued before it has been delivered.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "stub_jni.h"

#define RTC_EVENTS 64

enum { RTC_ON_REGISTER, RTC_ON_UNREGISTER, RTC_ON_START_CALL, RTC_ON_STOP_CALL, RTC_UPCALLS };

/* queued as an up-call; delivered as onIncommingCall(rtc_caller) while that still rings */
#define RTC_RING RTC_UPCALLS

static const char *const rtc_upcall_names[RTC_UPCALLS] = {
    "onRegister", "onUnregister", "onStartCall", "onStopCall"
};

static pthread_mutex_t rtc_lock = PTHREAD_MUTEX_INITIALIZER;

/* NativeRTC and its up-calls, cached during a Java-initiated call */
static jclass rtc_class;
static jmethodID rtc_upcalls[RTC_UPCALLS];
static jmethodID rtc_on_video;
static jmethodID rtc_on_audio;
static jmethodID rtc_on_incoming;

/* what init keeps, and the registration */
static int rtc_inited;
static int rtc_width, rtc_height, rtc_fps, rtc_audio_rate;
static int rtc_registered;
static char *rtc_caller; /* the ringing caller, or NULL */

/* event queue, delivered in order by one thread */
static struct { int upcall; int code; } rtc_events[RTC_EVENTS];
static int rtc_event_head, rtc_event_count;
static pthread_cond_t rtc_event_cond = PTHREAD_COND_INITIALIZER;
static int rtc_event_thread_started;
static int rtc_event_busy; /* an up-call is being delivered */
static pthread_cond_t rtc_idle_cond = PTHREAD_COND_INITIALIZER; /* the queue emptied and delivered */

/* the call and its remote party */
static int rtc_in_call;
static pthread_t rtc_call_thread;
static pthread_cond_t rtc_call_cond;
static pthread_once_t rtc_call_cond_once = PTHREAD_ONCE_INIT;

/* echo queue: 16-bit PCM bytes given by processAudio during a call */
static unsigned char *rtc_echo;
static int rtc_echo_size, rtc_echo_start, rtc_echo_len;

static void rtc_cache(JNIEnv *env, jclass clazz) {
    int i;
    if (rtc_class != NULL) {
        return;
    }
    for (i = 0; i < RTC_UPCALLS; i++) {
        rtc_upcalls[i] = (*env)->GetStaticMethodID(env, clazz, rtc_upcall_names[i], "(I)V");
    }
    rtc_on_video = (*env)->GetStaticMethodID(env, clazz, "onVideoRawData", "([BIII)V");
    rtc_on_audio = (*env)->GetStaticMethodID(env, clazz, "onAudioRawData", "([BIJ)V");
    rtc_on_incoming = (*env)->GetStaticMethodID(env, clazz, "onIncommingCall", "(Ljava/lang/String;)V");
    rtc_class = (*env)->NewGlobalRef(env, clazz);
}

static void rtc_check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *rtc_event_loop(void *arg) {
    for (;;) {
        int upcall, code, attached;
        char *caller;
        JNIEnv *env;
        pthread_mutex_lock(&rtc_lock);
        rtc_event_busy = 0;
        pthread_cond_broadcast(&rtc_idle_cond);
        while (rtc_event_count == 0) {
            pthread_cond_wait(&rtc_event_cond, &rtc_lock);
        }
        upcall = rtc_events[rtc_event_head].upcall;
        code = rtc_events[rtc_event_head].code;
        rtc_event_head = (rtc_event_head + 1) % RTC_EVENTS;
        rtc_event_count--;
        rtc_event_busy = 1;
        caller = upcall == RTC_RING && rtc_caller != NULL ? strdup(rtc_caller) : NULL;
        pthread_mutex_unlock(&rtc_lock);
        if (upcall == RTC_RING && caller == NULL) {
            continue;
        }

        /* attached only while calling up, so an idle queue keeps no Java thread */
        env = stub_attach(&attached);
        if (env != NULL) {
            if (caller != NULL) {
                jstring from = (*env)->NewStringUTF(env, caller);
                (*env)->CallStaticVoidMethod(env, rtc_class, rtc_on_incoming, from);
                (*env)->DeleteLocalRef(env, from);
            } else {
                (*env)->CallStaticVoidMethod(env, rtc_class, rtc_upcalls[upcall], (jint) code);
            }
            rtc_check(env);
            stub_detach(attached);
        }
        free(caller);
    }
    return NULL;
}

/* Queues an up-call; rtc_lock held. */
static void rtc_post(int upcall, int code) {
    if (!rtc_event_thread_started) {
        pthread_t thread;
        if (pthread_create(&thread, NULL, rtc_event_loop, NULL) != 0) {
            return;
        }
        pthread_detach(thread);
        rtc_event_thread_started = 1;
    }
    if (rtc_event_count == RTC_EVENTS) {
        return;
    }
    rtc_events[(rtc_event_head + rtc_event_count) % RTC_EVENTS].upcall = upcall;
    rtc_events[(rtc_event_head + rtc_event_count) % RTC_EVENTS].code = code;
    rtc_event_count++;
    pthread_cond_signal(&rtc_event_cond);
}

/* Appends PCM bytes to the echo queue, dropping the oldest when full; rtc_lock held. */
static void rtc_echo_put(const unsigned char *data, int len) {
    int i;
    if (rtc_echo == NULL) {
        return;
    }
    for (i = 0; i < len; i++) {
        if (rtc_echo_len == rtc_echo_size) {
            rtc_echo_start = (rtc_echo_start + 1) % rtc_echo_size;
            rtc_echo_len--;
        }
        rtc_echo[(rtc_echo_start + rtc_echo_len) % rtc_echo_size] = data[i];
        rtc_echo_len++;
    }
}

/* Takes len bytes from the echo queue, silence where it runs short; rtc_lock held. */
static void rtc_echo_take(unsigned char *out, int len) {
    int i;
    for (i = 0; i < len; i++) {
        if (rtc_echo_len > 0) {
            out[i] = rtc_echo[rtc_echo_start];
            rtc_echo_start = (rtc_echo_start + 1) % rtc_echo_size;
            rtc_echo_len--;
        } else {
            out[i] = 0;
        }
    }
}

static void rtc_call_cond_init(void) {
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&rtc_call_cond, &attr);
    pthread_condattr_destroy(&attr);
}

/* The remote party: reports the call started, then sends audio and video until the call ends. */
static void *rtc_call_loop(void *arg) {
    int attached, width, height, fps, audio_bytes;
    long long audio_period, video_period, next_audio, next_video, samples = 0;
    jbyteArray frame = NULL, audio = NULL;
    unsigned char *pcm = NULL;
    JNIEnv *env = stub_attach(&attached);
    if (env == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&rtc_lock);
    width = rtc_width;
    height = rtc_height;
    fps = rtc_fps;
    audio_bytes = rtc_audio_rate / 50 * 2;
    pthread_mutex_unlock(&rtc_lock);

    (*env)->CallStaticVoidMethod(env, rtc_class, rtc_upcalls[RTC_ON_START_CALL], (jint) 200);
    rtc_check(env);

    if (width > 0 && height > 0 && fps > 0) {
        jbyte *pixels;
        int i;
        jbyteArray local = (*env)->NewByteArray(env, width * height * 4);
        if (local != NULL) {
            pixels = (*env)->GetByteArrayElements(env, local, NULL);
            for (i = 0; i < width * height; i++) {
                pixels[i * 4] = (jbyte) 0x30;
                pixels[i * 4 + 1] = (jbyte) 0x60;
                pixels[i * 4 + 2] = (jbyte) 0xC0;
                pixels[i * 4 + 3] = (jbyte) 0xFF;
            }
            (*env)->ReleaseByteArrayElements(env, local, pixels, 0);
            frame = (*env)->NewGlobalRef(env, local);
            (*env)->DeleteLocalRef(env, local);
        }
        rtc_check(env);
    }
    if (audio_bytes > 0) {
        pcm = malloc(audio_bytes);
    }
    audio_period = 20000000LL;
    video_period = fps > 0 ? 1000000000LL / fps : 0;
    next_audio = next_video = stub_now_ns();

    pthread_mutex_lock(&rtc_lock);
    while (rtc_in_call) {
        long long now = stub_now_ns(), next;
        if (pcm != NULL && now >= next_audio) {
            rtc_echo_take(pcm, audio_bytes);
            pthread_mutex_unlock(&rtc_lock);
            audio = (*env)->NewByteArray(env, audio_bytes);
            if (audio != NULL) {
                (*env)->SetByteArrayRegion(env, audio, 0, audio_bytes, (const jbyte *) pcm);
                (*env)->CallStaticVoidMethod(env, rtc_class, rtc_on_audio, audio, (jint) audio_bytes,
                                             (jlong) samples);
                (*env)->DeleteLocalRef(env, audio);
            }
            rtc_check(env);
            samples += audio_bytes / 2;
            next_audio += audio_period;
            if (next_audio < now - audio_period) {
                next_audio = now;
            }
            pthread_mutex_lock(&rtc_lock);
            continue;
        }
        if (frame != NULL && now >= next_video) {
            pthread_mutex_unlock(&rtc_lock);
            (*env)->CallStaticVoidMethod(env, rtc_class, rtc_on_video, frame, (jint) width, (jint) height,
                                         (jint) 0);
            rtc_check(env);
            next_video += video_period;
            if (next_video < now - video_period) {
                next_video = now;
            }
            pthread_mutex_lock(&rtc_lock);
            continue;
        }
        next = -1;
        if (pcm != NULL) {
            next = next_audio;
        }
        if (frame != NULL && (next < 0 || next_video < next)) {
            next = next_video;
        }
        if (next < 0) {
            pthread_cond_wait(&rtc_call_cond, &rtc_lock);
        } else {
            struct timespec until;
            until.tv_sec = next / 1000000000LL;
            until.tv_nsec = next % 1000000000LL;
            pthread_cond_timedwait(&rtc_call_cond, &rtc_lock, &until);
        }
    }
    pthread_mutex_unlock(&rtc_lock);

    if (frame != NULL) {
        (*env)->DeleteGlobalRef(env, frame);
    }
    free(pcm);
    stub_detach(attached);
    return NULL;
}

/* Starts the call and its remote party; returns 0, or -1 when it cannot; rtc_lock held. */
static int rtc_start_call(void) {
    pthread_once(&rtc_call_cond_once, rtc_call_cond_init);
    rtc_echo_size = rtc_audio_rate > 0 ? rtc_audio_rate * 2 : 1;
    rtc_echo = malloc(rtc_echo_size);
    rtc_echo_start = rtc_echo_len = 0;
    rtc_in_call = 1;
    if (pthread_create(&rtc_call_thread, NULL, rtc_call_loop, NULL) != 0) {
        rtc_in_call = 0;
        free(rtc_echo);
        rtc_echo = NULL;
        return -1;
    }
    return 0;
}

/* Ends the call and waits for the remote party; rtc_lock held and released meanwhile. */
static int rtc_end_call(void) {
    pthread_t thread;
    if (!rtc_in_call) {
        return 0;
    }
    rtc_in_call = 0;
    free(rtc_echo);
    rtc_echo = NULL;
    thread = rtc_call_thread;
    pthread_cond_broadcast(&rtc_call_cond);
    pthread_mutex_unlock(&rtc_lock);
    pthread_join(thread, NULL);
    pthread_mutex_lock(&rtc_lock);
    return 1;
}

/* Ends the ringing; returns whether a call was ringing; rtc_lock held. */
static int rtc_end_ringing(void) {
    int rang = rtc_caller != NULL;
    free(rtc_caller);
    rtc_caller = NULL;
    return rang;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_init(
        JNIEnv *env, jclass clazz, jstring roomId, jboolean useAudio, jboolean useVideo, jint width, jint height,
        jint fps, jint videoBps, jint audioRate, jstring url, jstring userId, jstring certificate) {
    rtc_cache(env, clazz);
    pthread_mutex_lock(&rtc_lock);
    rtc_width = width;
    rtc_height = height;
    rtc_fps = fps;
    rtc_audio_rate = audioRate;
    rtc_inited = 1;
    pthread_mutex_unlock(&rtc_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_uninit(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&rtc_lock);
    rtc_end_call();
    rtc_end_ringing();
    rtc_registered = 0;
    rtc_inited = 0;
    while (rtc_event_count > 0 || rtc_event_busy) {
        pthread_cond_wait(&rtc_idle_cond, &rtc_lock);
    }
    pthread_mutex_unlock(&rtc_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_register(
        JNIEnv *env, jclass clazz, jstring user, jstring password, jstring certificate) {
    jint ret = 0;
    char *caller = stub_property(env, "standin.rtc.caller");
    rtc_cache(env, clazz);
    pthread_mutex_lock(&rtc_lock);
    if (!rtc_inited) {
        free(caller);
        ret = -1;
    } else {
        rtc_registered = 1;
        rtc_post(RTC_ON_REGISTER, 200);
        rtc_end_ringing();
        rtc_caller = caller;
        if (caller != NULL) {
            rtc_post(RTC_RING, 0);
        }
    }
    pthread_mutex_unlock(&rtc_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_unregister(JNIEnv *env, jclass clazz) {
    jint ret = 0;
    rtc_cache(env, clazz);
    pthread_mutex_lock(&rtc_lock);
    if (!rtc_registered) {
        ret = -1;
    } else {
        if (rtc_end_call()) {
            rtc_post(RTC_ON_STOP_CALL, 200);
        }
        rtc_end_ringing();
        rtc_registered = 0;
        rtc_post(RTC_ON_UNREGISTER, 200);
    }
    pthread_mutex_unlock(&rtc_lock);
    return ret;
}

/* Starts a call with the stand-in remote party, or answers 404 without registration or domain. */
JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_makeCall(
        JNIEnv *env, jclass clazz, jstring remoteSipUid, jstring domain, jstring localName, jint bandwidthUp,
        jint bandwidthDown) {
    jint ret = 0;
    int reachable = domain != NULL && (*env)->GetStringUTFLength(env, domain) > 0;
    rtc_cache(env, clazz);
    pthread_mutex_lock(&rtc_lock);
    if (rtc_in_call) {
        ret = -1;
    } else if (!rtc_registered || !reachable) {
        rtc_post(RTC_ON_START_CALL, 404);
    } else {
        ret = rtc_start_call();
    }
    pthread_mutex_unlock(&rtc_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_stopCall(JNIEnv *env, jclass clazz) {
    jint ret = 0;
    rtc_cache(env, clazz);
    pthread_mutex_lock(&rtc_lock);
    if (rtc_end_call()) {
        rtc_post(RTC_ON_STOP_CALL, 200);
    } else {
        ret = -1;
    }
    pthread_mutex_unlock(&rtc_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_answerCall(JNIEnv *env, jclass clazz) {
    jint ret = -1;
    pthread_mutex_lock(&rtc_lock);
    if (!rtc_in_call && rtc_end_ringing()) {
        ret = rtc_start_call();
    }
    pthread_mutex_unlock(&rtc_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_rejectCall(JNIEnv *env, jclass clazz) {
    jint ret = -1;
    pthread_mutex_lock(&rtc_lock);
    if (rtc_end_ringing()) {
        rtc_post(RTC_ON_STOP_CALL, 200);
        ret = 0;
    }
    pthread_mutex_unlock(&rtc_lock);
    return ret;
}

JNIEXPORT void JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_processAudio(
        JNIEnv *env, jclass clazz, jshortArray buffer, jint sizeInShorts) {
    jshort *samples;
    unsigned char *bytes;
    int i;
    if (buffer == NULL || sizeInShorts <= 0 || sizeInShorts > (*env)->GetArrayLength(env, buffer)) {
        return;
    }
    samples = (*env)->GetShortArrayElements(env, buffer, NULL);
    if (samples == NULL) {
        return;
    }
    bytes = malloc(sizeInShorts * 2);
    if (bytes != NULL) {
        for (i = 0; i < sizeInShorts; i++) {
            bytes[i * 2] = (unsigned char) (samples[i] & 0xff);
            bytes[i * 2 + 1] = (unsigned char) ((samples[i] >> 8) & 0xff);
        }
        pthread_mutex_lock(&rtc_lock);
        rtc_echo_put(bytes, sizeInShorts * 2);
        pthread_mutex_unlock(&rtc_lock);
        free(bytes);
    }
    (*env)->ReleaseShortArrayElements(env, buffer, samples, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_ralviria_recordlib_service_rtc_NativeRTC_initializeAndroidGlobals(
        JNIEnv *env, jclass clazz, jobject context, jboolean hwVideoCodecs, jboolean hwDecoderFactory,
        jboolean openslInput) {
    rtc_cache(env, clazz);
    return 0;
}
