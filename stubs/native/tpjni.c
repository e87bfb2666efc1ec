/*
 * Stand-in for the maker's native SIP stack (libtpjni), which can't be had here. It implements
 * the natives of com.belrito.android.common.jni.TPJniManager that the app calls and answers
 * through TPJniManager's callbacks the way the stack would. It sends nothing on a network.
 *
 * What it does:
 * - Registration: init(cfg) takes the account as "key=value" lines; connectSip() needs a "user"
 *   and a "domain" line and a network (TPJniManager.getNetworkType() >= 0), then raises
 *   onConnected, else onConnectionFailed. disconnectSip raises onDisconnected.
 * - Calls: it keeps call ids (unique, never -1) and each call's state. An outgoing call rings
 *   back (startRingBack) and the remote party answers after RING_MS (stopRing,
 *   onOutgoingCallAnswered). Hang-up, transfer and merging into a conference (once it is set up,
 *   after CONFERENCE_MS) end calls with onCallTerminated. Hold with a listener answers
 *   operationSuccessed, or operationFailed for a call that still rings out; a call never answered
 *   is not resumed. Ids it has not made (incoming calls, which the host raises by calling
 *   TPJniManager.onIncomingCall and startRing) are taken on at their first use.
 * - Video is added and removed at once; recording answers onRecordingStarted/Stopped/Paused on
 *   the caller's thread before the request returns, as the stack does.
 * - The speaker goes back to TPJniManager's JNISetSpeakerOn/JNIGetSpeakerOn, as the real stack
 *   does.
 * - It has no media engine: WebRTCisEnabled() is false, WebRTC settings read as 0/false, codec
 *   queries answer null.
 * Other callbacks are raised in order from one JVM-attached worker thread. init on a new TPJniManager
 * object (a new application) starts a fresh stack: calls, registration and pending callbacks of the old
 * one are dropped. Any other request from an object that has not started the stack (a signed-out
 * application's, or the thread of an old one still ending its calls) has no effect.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "com_belrito_android_common_jni_TPJniManager.h"

/* How long the remote party of an outgoing call rings before it answers. */
#define RING_MS 300
/* How long a conference takes to set up: it then succeeds and the calls merged into it end. */
#define CONFERENCE_MS 300
#define MAX_CALLS 64

enum call_state { CALL_FREE, CALL_NEW, CALL_RINGING_OUT, CALL_ACTIVE, CALL_HELD };

struct call {
    int id;
    int state;
    int video;
    int muted;
};

enum event_kind {
    EV_VOID,     /* method()V on TPJniManager */
    EV_INT,      /* method(int)V with the call id */
    EV_ANSWER,   /* the remote party answers: stopRing, onOutgoingCallAnswered */
    EV_LISTENER, /* method()V on an OperationListener */
    EV_LEVEL     /* onInCallSecurityClassificationChanged(level, id) */
};

struct event {
    struct event *next;
    long long due;
    int kind;
    const char *method;
    int id;
    int video;
    jobject ref;
    char *text;
};

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queue_cond;
static pthread_once_t worker_once = PTHREAD_ONCE_INIT;

static jobject tpj;
static struct event *queue;
static struct call calls[MAX_CALLS];
static int next_id = 1;
static int current_id = -1;
static int configured;
static int connected;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Queues a callback due in delay ms, after every callback due no later. Holds the lock. */
static void post(long long delay, int kind, const char *method, int id, jobject ref, const char *text)
{
    struct event *e = calloc(1, sizeof *e);
    struct event **p = &queue;
    if (e == NULL) {
        return;
    }
    e->due = now_ms() + delay;
    e->kind = kind;
    e->method = method;
    e->id = id;
    e->ref = ref;
    e->text = text != NULL ? strdup(text) : NULL;
    while (*p != NULL && (*p)->due <= e->due) {
        p = &(*p)->next;
    }
    e->next = *p;
    *p = e;
    pthread_cond_signal(&queue_cond);
}

static void free_event(JNIEnv *env, struct event *e)
{
    if (e->ref != NULL) {
        (*env)->DeleteGlobalRef(env, e->ref);
    }
    free(e->text);
    free(e);
}

static struct call *find_call(int id)
{
    int i;
    for (i = 0; i < MAX_CALLS; i++) {
        if (calls[i].state != CALL_FREE && calls[i].id == id) {
            return &calls[i];
        }
    }
    return NULL;
}

/* The call with this id, taken on as a new call when the stack doesn't know it yet. */
static struct call *use_call(int id)
{
    int i;
    struct call *c = find_call(id);
    if (c != NULL || id < 0) {
        return c;
    }
    for (i = 0; i < MAX_CALLS; i++) {
        if (calls[i].state == CALL_FREE) {
            memset(&calls[i], 0, sizeof calls[i]);
            calls[i].id = id;
            calls[i].state = CALL_NEW;
            if (id >= next_id) {
                next_id = id + 1;
            }
            return &calls[i];
        }
    }
    return NULL;
}

/* Ends the call; its id is never given out again. */
static void end_call(int id)
{
    struct call *c = find_call(id);
    if (c != NULL) {
        c->state = CALL_FREE;
    }
    if (id >= next_id) {
        next_id = id + 1;
    }
    if (current_id == id) {
        current_id = -1;
    }
}

static void activate(struct call *c)
{
    c->state = CALL_ACTIVE;
    current_id = c->id;
}

/* Calls a void Java method; an exception it throws is printed and cleared. */
static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid != NULL) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, obj, mid, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* Calls an int Java method on the caller's thread; an exception stays pending for the caller. */
static jint call_int(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "()I");
    jint result = -1;
    if (mid != NULL) {
        result = (*env)->CallIntMethod(env, obj, mid);
    }
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static void dispatch(JNIEnv *env, jobject target, struct event *e)
{
    jstring level;
    switch (e->kind) {
    case EV_VOID:
        call_void(env, target, e->method, "()V");
        break;
    case EV_INT:
        call_void(env, target, e->method, "(I)V", (jint) e->id);
        break;
    case EV_ANSWER:
        call_void(env, target, "stopRing", "()V");
        call_void(env, target, "onOutgoingCallAnswered", "(IZLjava/lang/String;Ljava/lang/String;)V",
                  (jint) e->id, (jboolean) e->video, (jstring) NULL, (jstring) NULL);
        break;
    case EV_LISTENER:
        call_void(env, e->ref, e->method, "()V");
        break;
    case EV_LEVEL:
        level = (*env)->NewStringUTF(env, e->text);
        call_void(env, target, "onInCallSecurityClassificationChanged", "(Ljava/lang/String;I)V", level, (jint) e->id);
        (*env)->DeleteLocalRef(env, level);
        break;
    }
}

/* Raises the queued callbacks when they fall due, one after the other. */
static void *worker(void *unused)
{
    JNIEnv *env;
    struct timespec until;
    (void) unused;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    for (;;) {
        struct event *e;
        struct call *c;
        jobject target;
        long long now = now_ms();
        if (queue == NULL) {
            pthread_cond_wait(&queue_cond, &lock);
            continue;
        }
        if (queue->due > now) {
            clock_gettime(CLOCK_MONOTONIC, &until);
            until.tv_sec += (queue->due - now) / 1000;
            until.tv_nsec += ((queue->due - now) % 1000) * 1000000;
            if (until.tv_nsec >= 1000000000) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000;
            }
            pthread_cond_timedwait(&queue_cond, &lock, &until);
            continue;
        }
        e = queue;
        queue = e->next;
        if (e->kind == EV_ANSWER) {
            /* Answers only a call that still rings: it may have been hung up meanwhile. */
            c = find_call(e->id);
            if (c == NULL || c->state != CALL_RINGING_OUT) {
                free_event(env, e);
                continue;
            }
            activate(c);
            e->video = c->video;
        }
        target = tpj != NULL ? (*env)->NewLocalRef(env, tpj) : NULL;
        pthread_mutex_unlock(&lock);
        if (target != NULL) {
            dispatch(env, target, e);
            (*env)->DeleteLocalRef(env, target);
        }
        pthread_mutex_lock(&lock);
        free_event(env, e);
    }
    return NULL;
}

static void start_worker(void)
{
    pthread_t thread;
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&queue_cond, &attr);
    pthread_condattr_destroy(&attr);
    pthread_create(&thread, NULL, worker, NULL);
    pthread_detach(thread);
}

/*
 * Binds the stack to the TPJniManager it is called on and takes the lock. A new object starts a
 * fresh stack.
 */
static void start(JNIEnv *env, jobject thiz)
{
    pthread_once(&worker_once, start_worker);
    pthread_mutex_lock(&lock);
    if (tpj == NULL || !(*env)->IsSameObject(env, tpj, thiz)) {
        while (queue != NULL) {
            struct event *e = queue;
            queue = e->next;
            free_event(env, e);
        }
        if (tpj != NULL) {
            (*env)->DeleteGlobalRef(env, tpj);
        }
        tpj = (*env)->NewGlobalRef(env, thiz);
        memset(calls, 0, sizeof calls);
        current_id = -1;
        configured = 0;
        connected = 0;
    }
}

/*
 * Takes the lock for a request of the TPJniManager that started the stack and answers 1; for any
 * other object it answers 0 without the lock.
 */
static int enter(JNIEnv *env, jobject thiz)
{
    pthread_once(&worker_once, start_worker);
    pthread_mutex_lock(&lock);
    if (tpj != NULL && (*env)->IsSameObject(env, tpj, thiz)) {
        return 1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

static void leave(void)
{
    pthread_mutex_unlock(&lock);
}

/* True when cfg has a line "key=value" with a value. */
static int has_value(const char *cfg, const char *key)
{
    size_t n = strlen(key);
    const char *line = cfg;
    while (line != NULL && *line != '\0') {
        if (strncmp(line, key, n) == 0 && line[n] == '=' && line[n + 1] != '\0' && line[n + 1] != '\n') {
            return 1;
        }
        line = strchr(line, '\n');
        if (line != NULL) {
            line++;
        }
    }
    return 0;
}

/* Natives that the stand-in answers with nothing: the stack's work they stand for has no effect here. */
#define NO_OP(name) \
    JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_##name(JNIEnv *env, jobject thiz) \
    { (void) env; (void) thiz; }
#define NO_CODEC(name) \
    JNIEXPORT jstring JNICALL Java_com_belrito_android_common_jni_TPJniManager_##name(JNIEnv *env, jobject thiz, jint id) \
    { (void) env; (void) thiz; (void) id; return NULL; }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

/* ---- registration ---- */

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_init(JNIEnv *env, jobject thiz, jstring cfg)
{
    const char *text = cfg != NULL ? (*env)->GetStringUTFChars(env, cfg, NULL) : NULL;
    start(env, thiz);
    configured = text != NULL && has_value(text, "user") && has_value(text, "domain");
    leave();
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, cfg, text);
    }
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_connectSip(JNIEnv *env, jobject thiz)
{
    jint network;
    int ok;
    network = call_int(env, thiz, "getNetworkType");
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }
    if (!enter(env, thiz)) {
        return JNI_FALSE;
    }
    ok = configured && network >= 0;
    connected = ok;
    post(0, EV_VOID, ok ? "onConnected" : "onConnectionFailed", 0, NULL, NULL);
    leave();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_disconnectSip(JNIEnv *env, jobject thiz)
{
    if (!enter(env, thiz)) {
        return;
    }
    connected = 0;
    post(0, EV_VOID, "onDisconnected", 0, NULL, NULL);
    leave();
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_isSipConnected(JNIEnv *env, jobject thiz)
{
    jboolean result;
    if (!enter(env, thiz)) {
        return JNI_FALSE;
    }
    result = connected ? JNI_TRUE : JNI_FALSE;
    leave();
    return result;
}

/* The stack's own thread: the stand-in's work runs on its worker thread, so it returns at once. */
NO_OP(runJNITPThread)

NO_OP(doFailback)

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_setPaniHeaderInfo(JNIEnv *env, jobject thiz, jint cell, jdouble lat, jdouble lon)
{
    (void) cell;
    (void) lat;
    (void) lon;
    (void) env;
    (void) thiz;
}

NO_OP(clearPaniHeaderInfo)

/* ---- calls ---- */

JNIEXPORT jint JNICALL Java_com_belrito_android_common_jni_TPJniManager_createOutgoingCall(JNIEnv *env, jobject thiz)
{
    jint id;
    if (!enter(env, thiz)) {
        return -1;
    }
    id = next_id;
    use_call(id);
    if (next_id <= id) {
        next_id = id + 1;
    }
    leave();
    return id;
}

static jboolean start_outgoing(JNIEnv *env, jobject thiz, jint id, jstring dst, int video)
{
    struct call *c;
    jboolean started = JNI_FALSE;
    jsize length = dst != NULL ? (*env)->GetStringLength(env, dst) : 0;
    if (!enter(env, thiz)) {
        return JNI_FALSE;
    }
    c = connected && length > 0 ? use_call(id) : NULL;
    if (c != NULL) {
        c->state = CALL_RINGING_OUT;
        c->video = video;
        post(0, EV_VOID, "startRingBack", 0, NULL, NULL);
        post(RING_MS, EV_ANSWER, NULL, id, NULL, NULL);
        started = JNI_TRUE;
    }
    leave();
    return started;
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_startOutgoingAudioCall(JNIEnv *env, jobject thiz, jint id, jstring dst)
{
    return start_outgoing(env, thiz, id, dst, 0);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_startOutgoingVideoCall(JNIEnv *env, jobject thiz, jint id, jstring dst)
{
    return start_outgoing(env, thiz, id, dst, 1);
}

static void hangup(JNIEnv *env, jobject thiz, jint id)
{
    struct call *c;
    if (!enter(env, thiz)) {
        return;
    }
    c = use_call(id);
    if (c != NULL) {
        if (c->state == CALL_RINGING_OUT) {
            post(0, EV_VOID, "stopRing", 0, NULL, NULL);
        }
        end_call(id);
        post(0, EV_INT, "onCallTerminated", id, NULL, NULL);
    }
    leave();
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_hangupCall(JNIEnv *env, jobject thiz, jint id)
{
    hangup(env, thiz, id);
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_stopCall(JNIEnv *env, jobject thiz, jint id)
{
    hangup(env, thiz, id);
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_rejectCall(JNIEnv *env, jobject thiz, jint id)
{
    if (!enter(env, thiz)) {
        return;
    }
    end_call(id);
    post(0, EV_VOID, "stopRing", 0, NULL, NULL);
    leave();
}

static jboolean accept_incoming(JNIEnv *env, jobject thiz, jint id, int video)
{
    struct call *c;
    if (!enter(env, thiz)) {
        return JNI_FALSE;
    }
    c = use_call(id);
    if (c != NULL) {
        activate(c);
        c->video = video;
        post(0, EV_VOID, "stopRing", 0, NULL, NULL);
        post(0, EV_INT, "onIncomingCallAcceptedSuccess", id, NULL, NULL);
    }
    leave();
    return c != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_acceptIncomingAudioCall(JNIEnv *env, jobject thiz, jint id)
{
    return accept_incoming(env, thiz, id, 0);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_acceptIncomingVideoCall(JNIEnv *env, jobject thiz, jint id)
{
    return accept_incoming(env, thiz, id, 1);
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_holdCallWithListener(JNIEnv *env, jobject thiz, jint id, jobject listener)
{
    struct call *c;
    if (listener == NULL) {
        return;
    }
    if (!enter(env, thiz)) {
        return;
    }
    c = use_call(id);
    if (c != NULL && c->state != CALL_RINGING_OUT) {
        c->state = CALL_HELD;
        post(0, EV_LISTENER, "operationSuccessed", id, (*env)->NewGlobalRef(env, listener), NULL);
    } else {
        post(0, EV_LISTENER, "operationFailed", id, (*env)->NewGlobalRef(env, listener), NULL);
    }
    leave();
}

static jboolean set_held(JNIEnv *env, jobject thiz, jint id, int held)
{
    struct call *c;
    jboolean done = JNI_FALSE;
    if (!enter(env, thiz)) {
        return JNI_FALSE;
    }
    c = use_call(id);
    /* A call that rings out can't be held or resumed, nor one never answered resumed. */
    if (c != NULL && c->state != CALL_RINGING_OUT && (held || c->state != CALL_NEW)) {
        if (held) {
            c->state = CALL_HELD;
        } else {
            activate(c);
        }
        post(0, EV_INT, "onCallUpdated", id, NULL, NULL);
        done = JNI_TRUE;
    }
    leave();
    return done;
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_holdCall(JNIEnv *env, jobject thiz, jint id)
{
    return set_held(env, thiz, id, 1);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_resumeCall(JNIEnv *env, jobject thiz, jint id)
{
    return set_held(env, thiz, id, 0);
}

/* Blind transfer to dst, or attended transfer to the call newId: both calls end here. */
JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_transferCall(JNIEnv *env, jobject thiz, jint id, jint newId, jstring dst)
{
    jsize length = dst != NULL ? (*env)->GetStringLength(env, dst) : 0;
    if (!enter(env, thiz)) {
        return;
    }
    if (use_call(id) == NULL || (length == 0 && newId < 0)) {
        post(0, EV_VOID, "onTransferFailed", 0, NULL, NULL);
    } else {
        end_call(id);
        post(0, EV_INT, "onCallTerminated", id, NULL, NULL);
        if (newId >= 0) {
            end_call(newId);
            post(0, EV_INT, "onCallTerminated", newId, NULL, NULL);
        }
    }
    leave();
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_sendDTMF(JNIEnv *env, jobject thiz, jint id, jint digit, jboolean tone)
{
    (void) id;
    (void) digit;
    (void) tone;
    (void) env;
    (void) thiz;
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_muteCall(JNIEnv *env, jobject thiz, jint id, jboolean mute)
{
    struct call *c;
    if (!enter(env, thiz)) {
        return;
    }
    c = use_call(id);
    if (c != NULL) {
        c->muted = mute;
    }
    leave();
}

/* ---- conferences ---- */

/* Answers a conference request: its success callback, or failure without participants. */
static void conference(JNIEnv *env, jobject thiz, jint id, jsize participants, const char *success, const char *failure)
{
    if (!enter(env, thiz)) {
        return;
    }
    if (use_call(id) != NULL && participants > 0) {
        post(0, EV_VOID, success, 0, NULL, NULL);
    } else {
        post(0, EV_VOID, failure, 0, NULL, NULL);
    }
    leave();
}

/* Merges the calls ids into the conference id: once set up, the success callback, then each merged call ends. */
static void merge(JNIEnv *env, jobject thiz, jint id, jintArray ids, const char *success, const char *failure)
{
    jsize i, count = ids != NULL ? (*env)->GetArrayLength(env, ids) : 0;
    jint *merged;
    if (!enter(env, thiz)) {
        return;
    }
    merged = count > 0 ? (*env)->GetIntArrayElements(env, ids, NULL) : NULL;
    if (use_call(id) != NULL && count > 0) {
        post(CONFERENCE_MS, EV_VOID, success, 0, NULL, NULL);
        for (i = 0; i < count; i++) {
            if (merged[i] != id && merged[i] >= 0) {
                end_call(merged[i]);
                post(CONFERENCE_MS, EV_INT, "onCallTerminated", merged[i], NULL, NULL);
            }
        }
    } else {
        post(0, EV_VOID, failure, 0, NULL, NULL);
    }
    leave();
    if (merged != NULL) {
        (*env)->ReleaseIntArrayElements(env, ids, merged, JNI_ABORT);
    }
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_createConferenceWithURI(JNIEnv *env, jobject thiz, jint id, jobjectArray uris)
{
    conference(env, thiz, id, uris != NULL ? (*env)->GetArrayLength(env, uris) : 0,
               "onConferenceCreateSuccess", "onConferenceCreateFailed");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_createConferenceWithID(JNIEnv *env, jobject thiz, jint id, jintArray ids)
{
    merge(env, thiz, id, ids, "onConferenceCreateSuccess", "onConferenceCreateFailed");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_addParticipantToConferenceWithURI(JNIEnv *env, jobject thiz, jint id, jobjectArray uris)
{
    conference(env, thiz, id, uris != NULL ? (*env)->GetArrayLength(env, uris) : 0,
               "onConferenceParticipantAddSuccess", "onConferenceParticipantAddFailed");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_addParticipantToConferenceWithID(JNIEnv *env, jobject thiz, jint id, jintArray ids)
{
    merge(env, thiz, id, ids, "onConferenceParticipantAddSuccess", "onConferenceParticipantAddFailed");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_initializeUVSConference(JNIEnv *env, jobject thiz, jstring tag, jstring url)
{
    (void) tag;
    (void) url;
    (void) env;
    (void) thiz;
}

/* ---- video ---- */

static void set_video(JNIEnv *env, jobject thiz, jint id, int video, const char *callback)
{
    struct call *c;
    if (!enter(env, thiz)) {
        return;
    }
    c = use_call(id);
    if (c != NULL) {
        c->video = video;
        post(0, EV_INT, callback, id, NULL, NULL);
    }
    leave();
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_addVideo(JNIEnv *env, jobject thiz, jint id)
{
    set_video(env, thiz, id, 1, "onUpgradeToVideoAccepted");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_removeVideo(JNIEnv *env, jobject thiz, jint id)
{
    set_video(env, thiz, id, 0, "onDowngradeToAudio");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_acceptVideoInvite(JNIEnv *env, jobject thiz, jint id)
{
    set_video(env, thiz, id, 1, "onUpgradeToVideoAccepted");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_rejectVideoInvite(JNIEnv *env, jobject thiz, jint id)
{
    (void) id;
    (void) env;
    (void) thiz;
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_swapCamera(JNIEnv *env, jobject thiz, jint id)
{
    (void) env;
    (void) thiz;
    (void) id;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_rotateCamera(JNIEnv *env, jobject thiz, jint degree, jint id, jboolean resize)
{
    (void) env;
    (void) thiz;
    (void) degree;
    (void) id;
    (void) resize;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_setReceivingArea(JNIEnv *env, jobject thiz, jint x, jint y, jint width, jint height, jint viewWidth)
{
    (void) env;
    (void) thiz;
    (void) x;
    (void) y;
    (void) width;
    (void) height;
    (void) viewWidth;
    return JNI_TRUE;
}

/* No media engine: no codec to report. */
NO_CODEC(getCallAudioCodec)
NO_CODEC(getCallVideoCodec)
NO_CODEC(getCallVideoFPS)
NO_CODEC(getCallVideoResolution)

/* ---- audio ---- */

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_setSpeakerOn(JNIEnv *env, jobject thiz, jboolean on)
{
    call_void(env, thiz, "JNISetSpeakerOn", "(Z)V", on);
}

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_getSpeakerOn(JNIEnv *env, jobject thiz)
{
    return call_int(env, thiz, "JNIGetSpeakerOn") == 1 ? JNI_TRUE : JNI_FALSE;
}

/* ---- recording and security classification ---- */

/* Raised within the request, on the caller's thread, as the stack does. */
static void recording(JNIEnv *env, jobject thiz, const char *callback)
{
    call_void(env, thiz, callback, "()V");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_StartCallRecording(JNIEnv *env, jobject thiz, jint id)
{
    (void) id;
    recording(env, thiz, "onRecordingStarted");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_StopCallRecording(JNIEnv *env, jobject thiz, jint id)
{
    (void) id;
    recording(env, thiz, "onRecordingStopped");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_PauseCallRecording(JNIEnv *env, jobject thiz, jint id)
{
    (void) id;
    recording(env, thiz, "onRecordingPaused");
}

JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_ResumeCallRecording(JNIEnv *env, jobject thiz, jint id)
{
    (void) id;
    recording(env, thiz, "onRecordingStarted");
}

/* The call in progress moves to the level; without one the change fails. */
JNIEXPORT void JNICALL Java_com_belrito_android_common_jni_TPJniManager_sendSecurityClassificationLevel(JNIEnv *env, jobject thiz, jstring level)
{
    const char *text;
    if (!enter(env, thiz)) {
        return;
    }
    text = level != NULL ? (*env)->GetStringUTFChars(env, level, NULL) : NULL;
    if (text != NULL && current_id >= 0) {
        post(0, EV_LEVEL, NULL, current_id, NULL, text);
    } else {
        post(0, EV_VOID, "onSecurityClassificationLevelModifyFailed", 0, NULL, NULL);
    }
    leave();
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, level, text);
    }
}

/* ---- WebRTC audio processing: not part of this stand-in ---- */

JNIEXPORT jboolean JNICALL Java_com_belrito_android_common_jni_TPJniManager_WebRTCisEnabled(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return JNI_FALSE;
}

#define WEBRTC_GET0(type, name) \
    JNIEXPORT type JNICALL Java_com_belrito_android_common_jni_TPJniManager_##name(JNIEnv *env, jobject thiz) \
    { (void) env; (void) thiz; return 0; }
#define WEBRTC_GET1(type, name) \
    JNIEXPORT type JNICALL Java_com_belrito_android_common_jni_TPJniManager_##name(JNIEnv *env, jobject thiz, jint a) \
    { (void) env; (void) thiz; (void) a; return 0; }

WEBRTC_GET0(jint, WebRTCgetNoiseSuppression)
WEBRTC_GET0(jint, WebRTCgetEchoControl)
WEBRTC_GET0(jint, WebRTCgetAcousticEchoControlforMobilesMode)
WEBRTC_GET0(jboolean, WebRTCgetAcousticEchoControlforMobilesComfortNoise)
WEBRTC_GET0(jint, WebRTCgetAutomaticGainControlConfigDigitalCompressionGain)
WEBRTC_GET0(jboolean, WebRTCgetAutomaticGainControlConfigLimiterEnable)
WEBRTC_GET0(jint, WebRTCgetAutomaticGainControlConfigTargetLevel)
WEBRTC_GET0(jint, WebRTCgetAutomaticGainControlMode)
WEBRTC_GET1(jint, WebRTCgetNoiseSuppressionRX)
WEBRTC_GET1(jint, WebRTCgetAutomaticGainControlModeRX)
WEBRTC_GET1(jint, WebRTCgetAutomaticGainControlConfigDigitalCompressionGainRX)
WEBRTC_GET1(jboolean, WebRTCgetAutomaticGainControlConfigLimiterEnableRX)
WEBRTC_GET1(jint, WebRTCgetAutomaticGainControlConfigTargetLevelRX)

