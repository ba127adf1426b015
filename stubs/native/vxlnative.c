/*
 * Stand-in for libvxlnative, the SDK's native streaming engine (a video decoder and GL renderer),
 * which can't be had here. It implements every native method of ConnectionMonitor and PlayerEngine
 * over plain TCP:
 * - a latency test times a TCP connect to the test machine;
 * - a player connects to the VM, sends the connection message as one line, hands the line of
 *   stream info it gets back to PlayerEngine, reports the first frame at once, then reads until
 *   the VM closes; JSON messages and touch events go to the VM as one JSON line each;
 * - the GL calls draw nothing, since there is no GL context here.
 */
#include <jni.h>

#include <arpa/inet.h>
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
#include <time.h>
#include <unistd.h>

#define LATENCY_TIMEOUT_MS 5000
#define CONNECT_TIMEOUT_MS 10000
/* PlayerEngine.ErrorCode.RTP_CONNECT.ordinal() */
#define RTP_CONNECT 3

/* A TCP connection to host:port, or -1 when it fails or takes longer than timeout_ms. */
static int connect_to(const char *host, int port, int timeout_ms) {
    struct addrinfo hints = {0}, *addr;
    char service[16];
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &addr) != 0) {
        return -1;
    }
    int fd = socket(addr->ai_family, SOCK_STREAM, 0);
    if (fd >= 0) {
        int flags = fcntl(fd, F_GETFL);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
        int rc = connect(fd, addr->ai_addr, addr->ai_addrlen);
        if (rc < 0 && errno == EINPROGRESS) {
            struct pollfd p = {fd, POLLOUT, 0};
            int err = 0;
            socklen_t len = sizeof err;
            rc = poll(&p, 1, timeout_ms) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0 ? 0 : -1;
        }
        fcntl(fd, F_SETFL, flags);
        if (rc < 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(addr);
    return fd;
}

static void check_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static char *copy_string(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* ---- ConnectionMonitor: latency tests ---------------------------------------------------- */

/* A tester is freed by whichever comes last: its thread's end or native_cm_latency_destroy. */
struct tester {
    JavaVM *vm;
    jobject monitor;
    jmethodID on_complete;
    char *dc;
    char *host;
    int port;
    int finished;
    int destroyed;
};

#define MAX_TESTERS 256
static struct tester *testers[MAX_TESTERS];
static pthread_mutex_t testers_lock = PTHREAD_MUTEX_INITIALIZER;

static void free_tester(JNIEnv *env, struct tester *t) {
    (*env)->DeleteGlobalRef(env, t->monitor);
    free(t->dc);
    free(t->host);
    free(t);
}

static void *latency_test(void *arg) {
    struct tester *t = arg;
    JNIEnv *env;
    struct timespec start, end;
    int latency = 0;
    JavaVM *vm = t->vm;

    clock_gettime(CLOCK_MONOTONIC, &start);
    int fd = connect_to(t->host, t->port, LATENCY_TIMEOUT_MS);
    clock_gettime(CLOCK_MONOTONIC, &end);
    if (fd >= 0) {
        long long ns = (end.tv_sec - start.tv_sec) * 1000000000LL + (end.tv_nsec - start.tv_nsec);
        /* Rounded up: a loopback connect counts 1 ms, since 0 means "not measured". */
        latency = (int) ((ns + 999999) / 1000000);
        close(fd);
    }

    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jstring dc = (*env)->NewStringUTF(env, t->dc);
    jstring host = (*env)->NewStringUTF(env, t->host);
    (*env)->CallVoidMethod(env, t->monitor, t->on_complete, dc, host, latency);
    check_exception(env);
    (*env)->DeleteLocalRef(env, dc);
    (*env)->DeleteLocalRef(env, host);

    pthread_mutex_lock(&testers_lock);
    t->finished = 1;
    int destroyed = t->destroyed;
    pthread_mutex_unlock(&testers_lock);
    if (destroyed) {
        free_tester(env, t);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1test(
        JNIEnv *env, jobject thiz, jstring dc, jstring host, jint port) {
    struct tester *t = calloc(1, sizeof *t);
    (*env)->GetJavaVM(env, &t->vm);
    t->monitor = (*env)->NewGlobalRef(env, thiz);
    t->on_complete = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onLatencyTestComplete",
                                         "(Ljava/lang/String;Ljava/lang/String;I)V");
    t->dc = copy_string(env, dc);
    t->host = copy_string(env, host);
    t->port = port;

    int handle = 0;
    pthread_mutex_lock(&testers_lock);
    for (int i = 0; i < MAX_TESTERS && handle == 0; i++) {
        if (testers[i] == NULL) {
            testers[i] = t;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&testers_lock);
    if (handle == 0) {
        free_tester(env, t);
        return 0;
    }

    pthread_t thread;
    pthread_create(&thread, NULL, latency_test, t);
    pthread_detach(thread);
    return handle;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1destroy(
        JNIEnv *env, jobject thiz, jint handle) {
    if (handle < 1 || handle > MAX_TESTERS) {
        return;
    }
    pthread_mutex_lock(&testers_lock);
    struct tester *t = testers[handle - 1];
    testers[handle - 1] = NULL;
    int finished = t != NULL && t->finished;
    if (t != NULL) {
        t->destroyed = 1;
    }
    pthread_mutex_unlock(&testers_lock);
    if (finished) {
        free_tester(env, t);
    }
}

/* ---- PlayerEngine: one player per handle --------------------------------------------------- */

struct player {
    JavaVM *vm;
    pthread_mutex_t lock;
    char *message;
    int fd;
    int closed;
    /* Held while a connection runs, so the engine outlives its reader thread. */
    jobject engine;
    char *host;
    int port;
};

static void player_callback(JNIEnv *env, struct player *p, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->engine), name, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, p->engine, method, args);
    va_end(args);
    check_exception(env);
}

static void write_line(struct player *p, const char *line) {
    pthread_mutex_lock(&p->lock);
    if (p->fd >= 0) {
        size_t len = strlen(line);
        char *buf = malloc(len + 1);
        memcpy(buf, line, len);
        buf[len] = '\n';
        send(p->fd, buf, len + 1, MSG_NOSIGNAL);
        free(buf);
    }
    pthread_mutex_unlock(&p->lock);
}

/* Reads one line (without its newline) into buf; 0 at the end of the stream. */
static int read_line(int fd, char *buf, size_t size) {
    size_t n = 0;
    char c;
    while (recv(fd, &c, 1, 0) == 1) {
        if (c == '\n') {
            buf[n] = 0;
            return 1;
        }
        if (n + 1 < size) {
            buf[n++] = c;
        }
    }
    return 0;
}

static void *player_run(void *arg) {
    struct player *p = arg;
    JNIEnv *env;
    char line[4096];

    (*p->vm)->AttachCurrentThread(p->vm, (void **) &env, NULL);
    int fd = connect_to(p->host, p->port, CONNECT_TIMEOUT_MS);
    pthread_mutex_lock(&p->lock);
    if (fd >= 0 && p->closed) {
        close(fd);
        fd = -1;
    }
    p->fd = fd;
    pthread_mutex_unlock(&p->lock);

    if (fd < 0) {
        jstring msg = (*env)->NewStringUTF(env, "Could not connect to VM");
        player_callback(env, p, "onSessionFailed", "(ILjava/lang/String;)V", RTP_CONNECT, msg);
    } else {
        write_line(p, p->message ? p->message : "{}");
        if (read_line(fd, line, sizeof line)) {
            jstring info = (*env)->NewStringUTF(env, line);
            player_callback(env, p, "onStreamInfoReceived", "(Ljava/lang/String;)V", info);
            player_callback(env, p, "onRenderReady", "()V");
            while (recv(fd, line, sizeof line, 0) > 0) {
            }
        }
        pthread_mutex_lock(&p->lock);
        p->fd = -1;
        close(fd);
        pthread_mutex_unlock(&p->lock);
        player_callback(env, p, "onStreamDisconnected", "()V");
    }

    /* Once the engine is let go, its finalizer may free the player: touch it no more. */
    jobject engine = p->engine;
    JavaVM *vm = p->vm;
    p->engine = NULL;
    (*env)->DeleteGlobalRef(env, engine);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1init(
        JNIEnv *env, jobject thiz, jstring tempDirectory) {
    struct player *p = calloc(1, sizeof *p);
    (*env)->GetJavaVM(env, &p->vm);
    pthread_mutex_init(&p->lock, NULL);
    p->fd = -1;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1destroy(
        JNIEnv *env, jobject thiz, jlong pointer) {
    struct player *p = (struct player *) (intptr_t) pointer;
    free(p->message);
    free(p->host);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1set_1connection_1message(
        JNIEnv *env, jobject thiz, jlong pointer, jstring message) {
    struct player *p = (struct player *) (intptr_t) pointer;
    pthread_mutex_lock(&p->lock);
    free(p->message);
    p->message = copy_string(env, message);
    pthread_mutex_unlock(&p->lock);
}

/* Returns at once; the connection runs on its own thread. */
JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1connect(
        JNIEnv *env, jobject thiz, jlong pointer, jstring host, jint port, jstring sessionToken) {
    struct player *p = (struct player *) (intptr_t) pointer;
    p->engine = (*env)->NewGlobalRef(env, thiz);
    free(p->host);
    p->host = copy_string(env, host);
    p->port = port;
    p->closed = 0;

    pthread_t thread;
    pthread_create(&thread, NULL, player_run, p);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1player_1disconnect(
        JNIEnv *env, jobject thiz, jlong pointer) {
    struct player *p = (struct player *) (intptr_t) pointer;
    pthread_mutex_lock(&p->lock);
    p->closed = 1;
    if (p->fd >= 0) {
        shutdown(p->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1send_1json(
        JNIEnv *env, jobject thiz, jlong pointer, jstring json) {
    char *line = copy_string(env, json);
    write_line((struct player *) (intptr_t) pointer, line);
    free(line);
}

static jobject object_field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

static jint int_field(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static jfloat float_field(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetFloatField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "F"));
}

/* One JSON line: the event's type and sequence, the reliable flag and each touch. */
JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1send_1event(
        JNIEnv *env, jobject thiz, jlong pointer, jobject event, jboolean reliable) {
    char line[4096];
    int n = snprintf(line, sizeof line, "{\"type\":%d,\"sequence\":%d,\"reliable\":%s,\"touches\":[",
                     int_field(env, event, "type"), int_field(env, event, "sequence"), reliable ? "true" : "false");
    jobject touchEvent = object_field(env, event, "touchEvent", "Lcom/belriza/api/model/CVMTouchEvent;");
    if (touchEvent != NULL) {
        jobject list = object_field(env, touchEvent, "touches", "Ljava/util/List;");
        jmethodID toArray = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "toArray", "()[Ljava/lang/Object;");
        jobjectArray touches = (*env)->CallObjectMethod(env, list, toArray);
        jsize count = (*env)->GetArrayLength(env, touches);
        for (jsize i = 0; i < count && n < (int) sizeof line - 100; i++) {
            jobject touch = (*env)->GetObjectArrayElement(env, touches, i);
            n += snprintf(line + n, sizeof line - n, "%s{\"index\":%d,\"type\":%d,\"x\":%g,\"y\":%g}", i ? "," : "",
                          int_field(env, touch, "index"), int_field(env, touch, "type"),
                          float_field(env, touch, "x"), float_field(env, touch, "y"));
            (*env)->DeleteLocalRef(env, touch);
        }
    }
    snprintf(line + n, sizeof line - n, "]}");
    write_line((struct player *) (intptr_t) pointer, line);
}

/* ---- GL: nothing to draw without a GL context ---------------------------------------------- */

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1set_1blur_1enabled(
        JNIEnv *env, jobject thiz, jlong pointer, jboolean enabled) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1resize(
        JNIEnv *env, jobject thiz, jlong pointer, jint renderWidth, jint renderHeight,
        jint marginX, jint marginY, jint rotation) {
}

JNIEXPORT void JNICALL Java_com_belriza_sdk_PlayerEngine_native_1gl_1render(
        JNIEnv *env, jobject thiz, jlong pointer) {
}
