/*
 * Stand-in for the software streamer behind streamer.FFStreamer in libksystreamer (see README).
 * It encodes nothing: it keeps every value it is set, and start() connects over TCP to the host and
 * port of the rtmp:// URL (default port 1935), writes the path line "/path\n" and then one packet
 * per frame: type byte ('V' video, 'A' audio), 8-byte timestamp, 4-byte payload length, payload
 * (raw NV21 bytes, 16-bit little-endian PCM), all big-endian. The getters answer from what was
 * written. Status events reach Java through FFStreamer.postEventFromNative on the calling thread:
 * 0 when start() connected, -1006 when it could not, -1007 once when a write fails.
 */
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#include "stub_jni.h"

#define FFS_FN(name) Java_com_ralviria_recordlib_service_streamer_FFStreamer_##name
#define FFS_CONNECT_TIMEOUT_MS 5000
#define FFS_SEND_TIMEOUT_S 5
#define FFS_BUCKETS 10 /* 100 ms each: the last second */
#define FFS_TEXT 1024

#define FFS_EVENT_CONNECTED 0
#define FFS_EVENT_CONNECT_FAILED (-1006)
#define FFS_EVENT_WRITE_FAILED (-1007)

typedef struct ffs_overlay {
    jint *pixels;
    int count, x, y, width, height, alpha;
} ffs_overlay;

typedef struct ffs_stream {
    struct ffs_stream *next;
    int refs;           /* the list holds one; each native call in progress holds one */
    jobject self;       /* global ref to the FFStreamer */
    jobject weak;       /* global ref to what setWeakReference got, passed back in up-calls */
    pthread_mutex_t lock; /* values and counters */
    pthread_mutex_t io;   /* the socket */

    /* kept from nativeAllocate */
    char url[FFS_TEXT];
    char session_id[FFS_TEXT];
    int video_width, video_height, input_width, input_height;

    /* kept from the setters */
    int orientation, front_camera, beauty, slight_beauty, front_mirror, mute;
    int image_width, image_height, audio_channels, video_codec, audio_codec, audio_bitrate;
    int init_bitrate, max_bitrate, min_bitrate, capture_rate, output_rate;
    int i_frame_interval, scene, mode, auto_adjust, log_interval, log;
    double frame_rate;
    jlong timestamp;
    ffs_overlay logo, time_mark;

    /* connection and counts */
    int fd;
    int error_posted;
    char host_ip[64];
    int dns_ms, connect_ms;
    long long bytes;
    long long video_packets;
    int dropped;
    long long bucket_id[FFS_BUCKETS];
    long long bucket_bytes[FFS_BUCKETS];
    long long bucket_media[FFS_BUCKETS];
} ffs_stream;

static pthread_mutex_t ffs_list_lock = PTHREAD_MUTEX_INITIALIZER;
static ffs_stream *ffs_list;

/* Logs to stderr after setNativeLog(true). */
static void ffs_log(ffs_stream *s, const char *fmt, ...) {
    va_list args;
    if (s->log) {
        va_start(args, fmt);
        fprintf(stderr, "ffstreamer: ");
        vfprintf(stderr, fmt, args);
        fprintf(stderr, "\n");
        va_end(args);
    }
}

/* The state of an FFStreamer, with a reference the caller gives back through ffs_put. */
static ffs_stream *ffs_get(JNIEnv *env, jobject thiz) {
    ffs_stream *s;
    pthread_mutex_lock(&ffs_list_lock);
    for (s = ffs_list; s != NULL; s = s->next) {
        if ((*env)->IsSameObject(env, s->self, thiz)) {
            s->refs++;
            break;
        }
    }
    pthread_mutex_unlock(&ffs_list_lock);
    return s;
}

static void ffs_free_overlay(ffs_overlay *o) {
    free(o->pixels);
    memset(o, 0, sizeof(*o));
}

static void ffs_put(JNIEnv *env, ffs_stream *s) {
    int last;
    pthread_mutex_lock(&ffs_list_lock);
    last = --s->refs == 0;
    pthread_mutex_unlock(&ffs_list_lock);
    if (last) {
        (*env)->DeleteGlobalRef(env, s->self);
        if (s->weak != NULL) {
            (*env)->DeleteGlobalRef(env, s->weak);
        }
        ffs_free_overlay(&s->logo);
        ffs_free_overlay(&s->time_mark);
        pthread_mutex_destroy(&s->lock);
        pthread_mutex_destroy(&s->io);
        free(s);
    }
}

/* Calls FFStreamer.postEventFromNative(weak, event, 0, 0, null) on the calling thread. */
static void ffs_post(JNIEnv *env, jobject thiz, ffs_stream *s, int event) {
    jobject weak;
    jclass clazz;
    jmethodID method;
    pthread_mutex_lock(&s->lock);
    weak = s->weak != NULL ? (*env)->NewLocalRef(env, s->weak) : NULL;
    pthread_mutex_unlock(&s->lock);
    clazz = (*env)->GetObjectClass(env, thiz);
    method = (*env)->GetMethodID(env, clazz, "postEventFromNative",
                                 "(Ljava/lang/Object;IIILjava/lang/String;)V");
    if (method != NULL) {
        (*env)->CallVoidMethod(env, thiz, method, weak, (jint) event, (jint) 0, (jint) 0, NULL);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, clazz);
    if (weak != NULL) {
        (*env)->DeleteLocalRef(env, weak);
    }
}

/* Counts bytes written; media bytes are payload bytes (frames and samples). Caller holds s->lock. */
static void ffs_count(ffs_stream *s, long long bytes, long long media) {
    long long id = stub_now_ns() / 1000000 / 100;
    int i = (int) (id % FFS_BUCKETS);
    if (s->bucket_id[i] != id) {
        s->bucket_id[i] = id;
        s->bucket_bytes[i] = 0;
        s->bucket_media[i] = 0;
    }
    s->bucket_bytes[i] += bytes;
    s->bucket_media[i] += media;
    s->bytes += bytes;
}

/* Bytes of the last second (media bytes when media is set). Caller holds s->lock. */
static long long ffs_last_second(ffs_stream *s, int media) {
    long long id = stub_now_ns() / 1000000 / 100, sum = 0;
    int i;
    for (i = 0; i < FFS_BUCKETS; i++) {
        if (s->bucket_id[i] > id - FFS_BUCKETS) {
            sum += media ? s->bucket_media[i] : s->bucket_bytes[i];
        }
    }
    return sum;
}

/* Writes all of buf; returns the bytes written, fewer on failure. */
static long long ffs_send_all(int fd, const unsigned char *buf, long long len) {
    long long done = 0;
    while (done < len) {
        ssize_t n = send(fd, buf + done, (size_t) (len - done), MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) {
            continue;
        }
        if (n <= 0) {
            break;
        }
        done += n;
    }
    return done;
}

static void ffs_close(ffs_stream *s) {
    if (s->fd >= 0) {
        shutdown(s->fd, SHUT_RDWR);
        close(s->fd);
        s->fd = -1;
    }
}

/*
 * Writes one packet. Returns 0 when written, -1 when not connected, -2 when the write failed (the
 * connection is then closed); *post_error is set on the first failure of a connection.
 */
static int ffs_write_packet(ffs_stream *s, char type, jlong ts, const unsigned char *payload,
                            int len, int *post_error) {
    unsigned char header[13];
    long long written = 0;
    int i, result;
    *post_error = 0;
    header[0] = (unsigned char) type;
    for (i = 0; i < 8; i++) {
        header[1 + i] = (unsigned char) (((uint64_t) ts) >> (56 - 8 * i));
    }
    for (i = 0; i < 4; i++) {
        header[9 + i] = (unsigned char) (((uint32_t) len) >> (24 - 8 * i));
    }
    pthread_mutex_lock(&s->io);
    if (s->fd < 0) {
        result = -1;
    } else {
        written = ffs_send_all(s->fd, header, sizeof(header));
        if (written == sizeof(header)) {
            written += ffs_send_all(s->fd, payload, len);
        }
        result = written == (long long) sizeof(header) + len ? 0 : -2;
        if (result != 0) {
            ffs_close(s);
        }
    }
    pthread_mutex_unlock(&s->io);

    pthread_mutex_lock(&s->lock);
    ffs_count(s, written, written > (long long) sizeof(header) ? written - (long long) sizeof(header) : 0);
    if (result == -2 && !s->error_posted) {
        s->error_posted = 1;
        *post_error = 1;
    }
    pthread_mutex_unlock(&s->lock);
    if (result == -2) {
        ffs_log(s, "writing a '%c' packet failed, connection closed", type);
    }
    return result;
}

/* Splits rtmp://host[:port]/path; returns 0 on success. */
static int ffs_parse_url(const char *url, char *host, size_t host_len, char *port, size_t port_len,
                         char *path, size_t path_len) {
    const char *p, *host_end, *path_start;
    size_t n;
    if (strncmp(url, "rtmp://", 7) != 0) {
        return -1;
    }
    p = url + 7;
    path_start = strchr(p, '/');
    if (path_start == NULL) {
        path_start = p + strlen(p);
    }
    host_end = memchr(p, ':', (size_t) (path_start - p));
    if (host_end == NULL) {
        host_end = path_start;
        snprintf(port, port_len, "1935");
    } else {
        n = (size_t) (path_start - host_end - 1);
        if (n == 0 || n >= port_len) {
            return -1;
        }
        memcpy(port, host_end + 1, n);
        port[n] = '\0';
    }
    n = (size_t) (host_end - p);
    if (n == 0 || n >= host_len) {
        return -1;
    }
    memcpy(host, p, n);
    host[n] = '\0';
    snprintf(path, path_len, "%s", *path_start != '\0' ? path_start : "/");
    return 0;
}

/* Connects a socket to addr within the timeout; returns the socket or -1. */
static int ffs_connect_addr(const struct addrinfo *ai) {
    struct pollfd pfd;
    struct timeval tv;
    int fd, flags, err = 0;
    socklen_t err_len = sizeof(err);
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd < 0) {
        return -1;
    }
    flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        if (errno != EINPROGRESS) {
            close(fd);
            return -1;
        }
        pfd.fd = fd;
        pfd.events = POLLOUT;
        if (poll(&pfd, 1, FFS_CONNECT_TIMEOUT_MS) != 1
            || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &err_len) != 0 || err != 0) {
            close(fd);
            return -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    tv.tv_sec = FFS_SEND_TIMEOUT_S;
    tv.tv_usec = 0;
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    return fd;
}

/* Resolves and connects, then writes the path line; returns 0 when connected. */
static int ffs_connect(ffs_stream *s) {
    char host[FFS_TEXT], port[16], path[FFS_TEXT + 1], ip[64] = "";
    struct addrinfo hints, *res = NULL, *ai;
    long long t0, t1, t2, written;
    int fd = -1, path_len;

    if (ffs_parse_url(s->url, host, sizeof(host), port, sizeof(port), path, sizeof(path) - 1) != 0) {
        ffs_log(s, "not an rtmp://host[:port]/path URL: %s", s->url);
        return -1;
    }
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    t0 = stub_now_ns() / 1000000;
    if (getaddrinfo(host, port, &hints, &res) != 0 || res == NULL) {
        ffs_log(s, "cannot resolve %s", host);
        return -1;
    }
    t1 = stub_now_ns() / 1000000;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = ffs_connect_addr(ai);
        if (fd >= 0) {
            getnameinfo(ai->ai_addr, ai->ai_addrlen, ip, sizeof(ip), NULL, 0, NI_NUMERICHOST);
        }
    }
    t2 = stub_now_ns() / 1000000;
    freeaddrinfo(res);

    pthread_mutex_lock(&s->lock);
    s->dns_ms = (int) (t1 - t0);
    s->connect_ms = (int) (t2 - t1);
    snprintf(s->host_ip, sizeof(s->host_ip), "%s", ip);
    pthread_mutex_unlock(&s->lock);
    if (fd < 0) {
        ffs_log(s, "cannot connect to %s port %s", host, port);
        return -1;
    }

    path_len = (int) strlen(path);
    path[path_len++] = '\n';
    written = ffs_send_all(fd, (const unsigned char *) path, path_len);
    pthread_mutex_lock(&s->lock);
    ffs_count(s, written, 0);
    pthread_mutex_unlock(&s->lock);
    if (written != path_len) {
        close(fd);
        return -1;
    }

    pthread_mutex_lock(&s->io);
    ffs_close(s);
    s->fd = fd;
    pthread_mutex_unlock(&s->io);
    pthread_mutex_lock(&s->lock);
    s->error_posted = 0;
    pthread_mutex_unlock(&s->lock);
    ffs_log(s, "connected to %s port %s, stream %s", ip, port, s->url);
    return 0;
}

static void ffs_keep_string(JNIEnv *env, jstring value, char *dst, size_t len) {
    const char *chars;
    dst[0] = '\0';
    if (value == NULL) {
        return;
    }
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars != NULL) {
        snprintf(dst, len, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

/* ---- allocation ---- */

/* Called as (url, videoWidth, videoHeight, inputWidth, inputHeight, channels, sessionId). */
JNIEXPORT jboolean JNICALL
FFS_FN(nativeAllocate)(JNIEnv *env, jobject thiz, jstring url, jint video_width, jint video_height,
                       jint input_width, jint input_height, jint channels, jstring session_id) {
    ffs_stream *s = calloc(1, sizeof(ffs_stream));
    if (s == NULL) {
        return JNI_FALSE;
    }
    s->refs = 1;
    s->self = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_init(&s->lock, NULL);
    pthread_mutex_init(&s->io, NULL);
    s->fd = -1;
    ffs_keep_string(env, url, s->url, sizeof(s->url));
    ffs_keep_string(env, session_id, s->session_id, sizeof(s->session_id));
    s->video_width = video_width;
    s->video_height = video_height;
    s->input_width = input_width;
    s->input_height = input_height;
    s->audio_channels = channels;
    pthread_mutex_lock(&ffs_list_lock);
    s->next = ffs_list;
    ffs_list = s;
    pthread_mutex_unlock(&ffs_list_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
FFS_FN(nativeDeallocate)(JNIEnv *env, jobject thiz) {
    ffs_stream *s, **link;
    pthread_mutex_lock(&ffs_list_lock);
    for (link = &ffs_list; *link != NULL; link = &(*link)->next) {
        if ((*env)->IsSameObject(env, (*link)->self, thiz)) {
            break;
        }
    }
    s = *link;
    if (s != NULL) {
        *link = s->next;
    }
    pthread_mutex_unlock(&ffs_list_lock);
    if (s == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&s->io);
    ffs_close(s);
    pthread_mutex_unlock(&s->io);
    ffs_put(env, s);
    return JNI_TRUE;
}

/* ---- setters that keep a value, getters that return it ---- */

#define FFS_SET(name, jtype, field)                                        \
    JNIEXPORT void JNICALL FFS_FN(name)(JNIEnv *env, jobject thiz, jtype value) { \
        ffs_stream *s = ffs_get(env, thiz);                                \
        if (s != NULL) {                                                   \
            pthread_mutex_lock(&s->lock);                                  \
            s->field = value;                                              \
            pthread_mutex_unlock(&s->lock);                                \
            ffs_put(env, s);                                               \
        }                                                                  \
    }

#define FFS_GET(name, jtype, expr)                                         \
    JNIEXPORT jtype JNICALL FFS_FN(name)(JNIEnv *env, jobject thiz) {      \
        jtype value = 0;                                                   \
        ffs_stream *s = ffs_get(env, thiz);                                \
        if (s != NULL) {                                                   \
            pthread_mutex_lock(&s->lock);                                  \
            value = (jtype) (expr);                                        \
            pthread_mutex_unlock(&s->lock);                                \
            ffs_put(env, s);                                               \
        }                                                                  \
        return value;                                                      \
    }

FFS_SET(setOrientation, jint, orientation)
FFS_SET(setIsFrontCamera, jboolean, front_camera)
FFS_SET(setIsBeauty, jboolean, beauty)
FFS_SET(setIsSlightBeauty, jboolean, slight_beauty)
FFS_SET(setFrontCameraMirror, jboolean, front_mirror)
FFS_SET(setMuteAudio, jboolean, mute)
FFS_SET(setImageWidth, jint, image_width)
FFS_SET(setImageHeight, jint, image_height)
FFS_SET(setAudioChannels, jint, audio_channels)
FFS_SET(setVideoCodec, jint, video_codec)
FFS_SET(setInitVideoBitrate, jint, init_bitrate)
FFS_SET(setMaxVideoBitrate, jint, max_bitrate)
FFS_SET(setMinVideoBitrate, jint, min_bitrate)
FFS_SET(setFrameRate, jdouble, frame_rate)
FFS_SET(setAudioCodec, jint, audio_codec)
FFS_SET(setAudioBitrate, jint, audio_bitrate)
FFS_SET(setTimestamp, jlong, timestamp)
FFS_SET(setIFrameInterval, jint, i_frame_interval)
FFS_SET(setAutoAdjustBitrate, jboolean, auto_adjust)
FFS_SET(setLogInterval, jint, log_interval)
FFS_SET(setNativeLog, jboolean, log)

FFS_GET(getFrameRate, jdouble, s->frame_rate)
FFS_GET(getFrameNumber, jint, s->video_packets)
FFS_GET(getActualWidth, jint, s->video_width)
FFS_GET(getActualHeight, jint, s->video_height)

/* ---- counts ---- */

FFS_GET(getUploadedKBytes, jint, s->bytes / 1024)
FFS_GET(getEncodedFrames, jlong, s->video_packets)
FFS_GET(getDroppedFrameCount, jint, s->dropped)
FFS_GET(getDnsParseTime, jint, s->dns_ms)
FFS_GET(getConnectTime, jint, s->connect_ms)
/* kbps of the last second: payload bytes for the bitrate, all bytes for the bandwidth */
FFS_GET(getCurrentBitrate, jfloat, ffs_last_second(s, 1) * 8 / 1000.0f)
FFS_GET(getEstimateBandWidth, jint, ffs_last_second(s, 0) * 8 / 1000)

/* Called as (captureRate, outputRate). */
JNIEXPORT void JNICALL
FFS_FN(setSampleRate)(JNIEnv *env, jobject thiz, jint capture_rate, jint output_rate) {
    ffs_stream *s = ffs_get(env, thiz);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->capture_rate = capture_rate;
        s->output_rate = output_rate;
        pthread_mutex_unlock(&s->lock);
        ffs_put(env, s);
    }
}

JNIEXPORT void JNICALL
FFS_FN(setSoftEncodeSceneAndMode)(JNIEnv *env, jobject thiz, jint scene, jint mode) {
    ffs_stream *s = ffs_get(env, thiz);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->scene = scene;
        s->mode = mode;
        pthread_mutex_unlock(&s->lock);
        ffs_put(env, s);
    }
}

/* Keeps a copy of the ARGB pixels and where they go; null pixels clear the overlay. */
static void ffs_keep_overlay(JNIEnv *env, jobject thiz, int time_mark, jintArray pixels, jint x,
                             jint y, jint width, jint height, jint alpha) {
    ffs_stream *s = ffs_get(env, thiz);
    ffs_overlay *o;
    jint *copy = NULL;
    int count = 0;
    if (s == NULL) {
        return;
    }
    if (pixels != NULL) {
        count = (*env)->GetArrayLength(env, pixels);
        copy = malloc(sizeof(jint) * (count > 0 ? count : 1));
        if (copy != NULL) {
            (*env)->GetIntArrayRegion(env, pixels, 0, count, copy);
        }
    }
    pthread_mutex_lock(&s->lock);
    o = time_mark ? &s->time_mark : &s->logo;
    ffs_free_overlay(o);
    if (copy != NULL) {
        o->pixels = copy;
        o->count = count;
        o->x = x;
        o->y = y;
        o->width = width;
        o->height = height;
        o->alpha = alpha;
    }
    pthread_mutex_unlock(&s->lock);
    ffs_put(env, s);
}

/* Called as (pixels, x, y, width, height, alpha). */
JNIEXPORT void JNICALL
FFS_FN(setWmiLogo)(JNIEnv *env, jobject thiz, jintArray pixels, jint x, jint y, jint width,
                   jint height, jint alpha) {
    ffs_keep_overlay(env, thiz, 0, pixels, x, y, width, height, alpha);
}

JNIEXPORT void JNICALL
FFS_FN(setWmiTime)(JNIEnv *env, jobject thiz, jintArray pixels, jint x, jint y, jint width,
                   jint height, jint alpha) {
    ffs_keep_overlay(env, thiz, 1, pixels, x, y, width, height, alpha);
}

JNIEXPORT void JNICALL
FFS_FN(setWeakReference)(JNIEnv *env, jobject thiz, jobject weak_this) {
    ffs_stream *s = ffs_get(env, thiz);
    jobject old;
    if (s == NULL) {
        return;
    }
    pthread_mutex_lock(&s->lock);
    old = s->weak;
    s->weak = weak_this != NULL ? (*env)->NewGlobalRef(env, weak_this) : NULL;
    pthread_mutex_unlock(&s->lock);
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
    ffs_put(env, s);
}

JNIEXPORT jstring JNICALL
FFS_FN(getRtmpHostIP)(JNIEnv *env, jobject thiz) {
    char ip[64] = "";
    ffs_stream *s = ffs_get(env, thiz);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        snprintf(ip, sizeof(ip), "%s", s->host_ip);
        pthread_mutex_unlock(&s->lock);
        ffs_put(env, s);
    }
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT jlong JNICALL
FFS_FN(getCurrentUnixTime)(JNIEnv *env, jobject thiz) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* ---- stream ---- */

/* Connects on the caller's thread and posts 0, or -1006 when it cannot connect. */
JNIEXPORT void JNICALL
FFS_FN(start)(JNIEnv *env, jobject thiz) {
    ffs_stream *s = ffs_get(env, thiz);
    if (s == NULL) {
        return;
    }
    ffs_post(env, thiz, s, ffs_connect(s) == 0 ? FFS_EVENT_CONNECTED : FFS_EVENT_CONNECT_FAILED);
    ffs_put(env, s);
}

JNIEXPORT void JNICALL
FFS_FN(stop)(JNIEnv *env, jobject thiz) {
    ffs_stream *s = ffs_get(env, thiz);
    if (s == NULL) {
        return;
    }
    pthread_mutex_lock(&s->io);
    ffs_close(s);
    pthread_mutex_unlock(&s->io);
    ffs_log(s, "stopped");
    ffs_put(env, s);
}

/* java.nio.Buffer's array, arrayOffset and position, looked up by the first sendAudio */
static jmethodID ffs_buffer_array, ffs_buffer_offset, ffs_buffer_position;

/*
 * Writes an 'A' packet of byteCount bytes of the heap ShortBuffer's samples from its position,
 * unless muted. Called as (buffer, 1, byteCount, timestamp). Returns false when nothing could be
 * written (not started, closed, or the write failed).
 */
JNIEXPORT jboolean JNICALL
FFS_FN(sendAudio)(JNIEnv *env, jobject thiz, jobject data, jint size, jint byte_count, jlong ts) {
    ffs_stream *s = ffs_get(env, thiz);
    jobject array;
    jint offset, position, count, i;
    jshort *samples, sample;
    unsigned char *payload;
    int muted, result, post_error = 0;
    if (s == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&s->lock);
    muted = s->mute;
    pthread_mutex_unlock(&s->lock);
    if (muted) {
        ffs_put(env, s);
        return JNI_TRUE;
    }
    if (ffs_buffer_array == NULL) {
        jclass buffer_class = (*env)->FindClass(env, "java/nio/Buffer");
        ffs_buffer_offset = (*env)->GetMethodID(env, buffer_class, "arrayOffset", "()I");
        ffs_buffer_position = (*env)->GetMethodID(env, buffer_class, "position", "()I");
        ffs_buffer_array = (*env)->GetMethodID(env, buffer_class, "array", "()Ljava/lang/Object;");
        (*env)->DeleteLocalRef(env, buffer_class);
    }
    array = (*env)->CallObjectMethod(env, data, ffs_buffer_array);
    offset = (*env)->CallIntMethod(env, data, ffs_buffer_offset);
    position = (*env)->CallIntMethod(env, data, ffs_buffer_position);
    count = byte_count / 2;
    samples = malloc(sizeof(jshort) * count + 1);
    (*env)->GetShortArrayRegion(env, (jshortArray) array, offset + position, count, samples);
    (*env)->DeleteLocalRef(env, array);
    /* in place: sample i becomes its two little-endian bytes */
    payload = (unsigned char *) samples;
    for (i = 0; i < count; i++) {
        sample = samples[i];
        payload[2 * i] = (unsigned char) (sample & 0xff);
        payload[2 * i + 1] = (unsigned char) ((sample >> 8) & 0xff);
    }
    result = ffs_write_packet(s, 'A', ts, payload, count * 2, &post_error);
    free(samples);
    if (post_error) {
        ffs_post(env, thiz, s, FFS_EVENT_WRITE_FAILED);
    }
    ffs_put(env, s);
    return result == 0 ? JNI_TRUE : JNI_FALSE;
}

/*
 * Writes a 'V' packet of the whole frame array. Called as (timestamp, width, height, degree, type,
 * orientation, data). Not started or closed: the frame counts as dropped and StreamerException is
 * thrown. A failed write counts a drop and posts -1007 once.
 */
JNIEXPORT void JNICALL
FFS_FN(sendVideo)(JNIEnv *env, jobject thiz, jlong ts, jint width, jint height, jint degree,
                  jint type, jint orientation, jbyteArray frame) {
    ffs_stream *s = ffs_get(env, thiz);
    jbyte *bytes;
    jclass exception;
    int result = -1, post_error = 0;
    if (s != NULL) {
        bytes = (*env)->GetByteArrayElements(env, frame, NULL);
        result = ffs_write_packet(s, 'V', ts, (const unsigned char *) bytes,
                                  (*env)->GetArrayLength(env, frame), &post_error);
        (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
        pthread_mutex_lock(&s->lock);
        if (result == 0) {
            s->video_packets++;
        } else {
            s->dropped++;
        }
        pthread_mutex_unlock(&s->lock);
        if (post_error) {
            ffs_post(env, thiz, s, FFS_EVENT_WRITE_FAILED);
        }
        ffs_put(env, s);
    }
    if (result == -1) {
        exception = (*env)->FindClass(env, "com/ralviria/recordlib/service/streamer/StreamerException");
        if (exception != NULL) {
            (*env)->ThrowNew(env, exception, "stream not connected");
        }
    }
}
