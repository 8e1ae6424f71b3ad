/*
 * Stand-in for the native library bigpipe_jni_api (the pipe system's own C client), which can't be
 * had here. It keeps each pipelet in a file instead of talking to brokers, so that one process can
 * publish and another subscribe:
 *   <data dir>/<service>/<topic>/<pipelet id>
 * holds the messages of a pipelet, each as a 4-byte little-endian length and its bytes; messages
 * are numbered from 1. The data dir is the confPath given to BigpipeInitEnv.init, or the current
 * directory. Authentication arguments are taken and not checked.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define EXCEPTION_PKG "com/baidu/bigpipe/api/exception/"

static char data_dir[4096] = ".";

typedef struct {
    char dir[4096];
    int pipelet_num;
} publisher_t;

typedef struct {
    char path[4096];
    int pipelet_num;
    jlong next;      /* number of the next message to receive */
    off_t pos;       /* its offset in the file, once connected */
    int fd;          /* -1 when not connected */
} subscriber_t;

static void throw_named(JNIEnv *env, const char *name, const char *msg)
{
    char cls[256];
    snprintf(cls, sizeof(cls), EXCEPTION_PKG "%s", name);
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static void throw_bp(JNIEnv *env, const char *msg)
{
    throw_named(env, "BigpipeException", msg);
}

/* <data dir>/<service>/<topic>, or 0 with an exception raised when it is not a directory */
static int topic_dir(JNIEnv *env, jstring service, jstring topic, char *out, size_t size)
{
    struct stat st;
    const char *s, *t;
    if (service == NULL || topic == NULL) {
        throw_named(env, "BigpipeInitFailException", "service and topic are needed");
        return 0;
    }
    s = (*env)->GetStringUTFChars(env, service, NULL);
    t = (*env)->GetStringUTFChars(env, topic, NULL);
    snprintf(out, size, "%s/%s/%s", data_dir, s, t);
    (*env)->ReleaseStringUTFChars(env, service, s);
    (*env)->ReleaseStringUTFChars(env, topic, t);
    if (stat(out, &st) != 0 || !S_ISDIR(st.st_mode)) {
        char msg[4200];
        snprintf(msg, sizeof(msg), "topic %s not found", out);
        throw_named(env, "BigpipeInitFailException", msg);
        return 0;
    }
    return 1;
}

/* pipelets are the files 0, 1, ... of the topic directory, up to the first one missing */
static int count_pipelets(const char *dir)
{
    char path[4200];
    struct stat st;
    int n = 0;
    for (;;) {
        snprintf(path, sizeof(path), "%s/%d", dir, n);
        if (stat(path, &st) != 0) {
            return n;
        }
        n++;
    }
}

static void call_setter(JNIEnv *env, jobject obj, const char *name, const char *sig, jlong v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (sig[1] == 'J') {
        (*env)->CallVoidMethod(env, obj, m, v);
    } else {
        (*env)->CallVoidMethod(env, obj, m, (jint) v);
    }
}

static void *get_point(JNIEnv *env, jobject obj, const char *field)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jlong p = (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, field, "J"));
    return p == -1 || p == 0 ? NULL : (void *) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipeInitEnv__1init
  (JNIEnv *env, jclass cls, jstring path, jstring conf)
{
    const char *p;
    if (path == NULL) {
        return;
    }
    p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(data_dir, sizeof(data_dir), "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

/* ---- publisher ---- */

static void publisher_init(JNIEnv *env, jobject obj, jstring service, jstring topic)
{
    publisher_t *p = calloc(1, sizeof(publisher_t));
    if (!topic_dir(env, service, topic, p->dir, sizeof(p->dir))) {
        free(p);
        return;
    }
    p->pipelet_num = count_pipelets(p->dir);
    call_setter(env, obj, "setPublisherPoint", "(J)V", (jlong) (intptr_t) p);
    call_setter(env, obj, "setPipeletNum", "(I)V", p->pipelet_num);
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipePublisher__1init__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I
  (JNIEnv *env, jobject obj, jstring service, jstring topic, jstring role, jstring keytab,
   jstring user, jstring group, jint api_role)
{
    publisher_init(env, obj, service, topic);
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipePublisher__1init__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I
  (JNIEnv *env, jobject obj, jstring service, jstring topic, jstring user, jstring group,
   jint api_role)
{
    publisher_init(env, obj, service, topic);
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipePublisher__1init__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I
  (JNIEnv *env, jobject obj, jstring service, jstring topic, jstring role, jstring krb5,
   jstring token, jstring user, jstring group, jint api_role)
{
    publisher_init(env, obj, service, topic);
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipePublisher__1uninit
  (JNIEnv *env, jobject obj)
{
    free(get_point(env, obj, "_jni_publisher_point"));
    call_setter(env, obj, "setPublisherPoint", "(J)V", -1);
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipePublisher__1send
  (JNIEnv *env, jobject obj, jint pipelet_id, jbyteArray msg, jint len, jlong timeo_us,
   jlong msg_id)
{
    publisher_t *p = get_point(env, obj, "_jni_publisher_point");
    char path[4200];
    unsigned char head[4];
    jbyte *bytes;
    int fd, ok;
    if (p == NULL) {
        throw_named(env, "BigpipeNotInitException", "publisher not init");
        return;
    }
    if (pipelet_id >= p->pipelet_num) {
        throw_bp(env, "pipelet id past the pipelet count");
        return;
    }
    snprintf(path, sizeof(path), "%s/%d", p->dir, pipelet_id);
    fd = open(path, O_WRONLY | O_APPEND);
    if (fd < 0) {
        throw_bp(env, strerror(errno));
        return;
    }
    head[0] = len & 0xff;
    head[1] = (len >> 8) & 0xff;
    head[2] = (len >> 16) & 0xff;
    head[3] = (len >> 24) & 0xff;
    bytes = malloc(4 + (size_t) len);
    memcpy(bytes, head, 4);
    (*env)->GetByteArrayRegion(env, msg, 0, len, bytes + 4);
    /* one write, so a reader never sees a record without its length */
    ok = write(fd, bytes, 4 + (size_t) len) == 4 + len;
    free(bytes);
    close(fd);
    if (!ok) {
        throw_bp(env, "write failed");
    }
}

/* ---- subscriber ---- */

static void subscriber_init(JNIEnv *env, jobject obj, jstring service, jstring topic,
                            jint pipelet_id, jlong offset)
{
    subscriber_t *s = calloc(1, sizeof(subscriber_t));
    char dir[4096];
    if (!topic_dir(env, service, topic, dir, sizeof(dir))) {
        free(s);
        return;
    }
    s->pipelet_num = count_pipelets(dir);
    if (pipelet_id >= s->pipelet_num) {
        free(s);
        throw_named(env, "BigpipeInitFailException", "pipelet not found");
        return;
    }
    snprintf(s->path, sizeof(s->path), "%s/%d", dir, pipelet_id);
    s->next = offset < 1 ? 1 : offset;
    s->fd = -1;
    call_setter(env, obj, "setSubscriberPoint", "(J)V", (jlong) (intptr_t) s);
    call_setter(env, obj, "setPipeletNum", "(I)V", s->pipelet_num);
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipeSubscriber__1init__Ljava_lang_String_2Ljava_lang_String_2IJJLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I
  (JNIEnv *env, jobject obj, jstring service, jstring topic, jint pipelet_id, jlong offset,
   jlong seq_id, jstring user, jstring group, jstring krb5, jstring token, jint api_role)
{
    subscriber_init(env, obj, service, topic, pipelet_id, offset);
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipeSubscriber__1init__Ljava_lang_String_2Ljava_lang_String_2IJJLjava_lang_String_2Ljava_lang_String_2I
  (JNIEnv *env, jobject obj, jstring service, jstring topic, jint pipelet_id, jlong offset,
   jlong seq_id, jstring user, jstring group, jint api_role)
{
    subscriber_init(env, obj, service, topic, pipelet_id, offset);
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipeSubscriber__1init__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IJJLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I
  (JNIEnv *env, jobject obj, jstring service, jstring topic, jstring role, jint pipelet_id,
   jlong offset, jlong seq_id, jstring user, jstring group, jstring krb5, jstring token,
   jint api_role)
{
    subscriber_init(env, obj, service, topic, pipelet_id, offset);
}

static subscriber_t *subscriber(JNIEnv *env, jobject obj)
{
    subscriber_t *s = get_point(env, obj, "_jni_subscriber_point");
    if (s == NULL) {
        throw_named(env, "BigpipeNotInitException", "subscriber not init");
    }
    return s;
}

/* length of the record at pos, or -1 while it is not wholly written */
static jint record_at(subscriber_t *s)
{
    unsigned char head[4];
    struct stat st;
    jint len;
    if (fstat(s->fd, &st) != 0 || st.st_size < s->pos + 4
            || pread(s->fd, head, 4, s->pos) != 4) {
        return -1;
    }
    len = head[0] | (head[1] << 8) | (head[2] << 16) | (head[3] << 24);
    return st.st_size < s->pos + 4 + len ? -1 : len;
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipeSubscriber__1connect
  (JNIEnv *env, jobject obj)
{
    subscriber_t *s = subscriber(env, obj);
    jlong n;
    jint len;
    if (s == NULL) {
        return;
    }
    if (s->fd >= 0) {
        close(s->fd);
    }
    s->fd = open(s->path, O_RDONLY);
    if (s->fd < 0) {
        throw_bp(env, strerror(errno));
        return;
    }
    /* skip to message next; if it isn't written yet, stop at the end and wait there */
    s->pos = 0;
    for (n = 1; n < s->next && (len = record_at(s)) >= 0; n++) {
        s->pos += 4 + len;
    }
    s->next = n;
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipeSubscriber__1disconnect
  (JNIEnv *env, jobject obj)
{
    subscriber_t *s = subscriber(env, obj);
    if (s != NULL && s->fd >= 0) {
        close(s->fd);
        s->fd = -1;
    }
}

JNIEXPORT jboolean JNICALL Java_com_baidu_bigpipe_api_BigpipeSubscriber__1peek
  (JNIEnv *env, jobject obj, jlong timeo_ms)
{
    subscriber_t *s = subscriber(env, obj);
    struct timespec pause = { 0, 10 * 1000 * 1000 };
    jlong waited = 0;
    if (s == NULL) {
        return JNI_FALSE;
    }
    if (s->fd < 0) {
        throw_bp(env, "subscriber not connected");
        return JNI_FALSE;
    }
    while (record_at(s) < 0) {
        if (waited >= timeo_ms) {
            return JNI_FALSE;
        }
        nanosleep(&pause, NULL);
        waited += 10;
    }
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_com_baidu_bigpipe_api_BigpipeSubscriber__1receive
  (JNIEnv *env, jobject obj)
{
    subscriber_t *s = subscriber(env, obj);
    jint len;
    jbyte *bytes;
    jbyteArray msg;
    jclass cls;
    jobject node;
    if (s == NULL) {
        return NULL;
    }
    if (s->fd < 0 || (len = record_at(s)) < 0) {
        throw_bp(env, "no message to receive");
        return NULL;
    }
    bytes = malloc(len > 0 ? len : 1);
    if (pread(s->fd, bytes, len, s->pos + 4) != len) {
        free(bytes);
        throw_bp(env, "read failed");
        return NULL;
    }
    msg = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, msg, 0, len, bytes);
    free(bytes);
    cls = (*env)->FindClass(env, "com/baidu/bigpipe/api/BigpipeRecvNode");
    node = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BIJJZ)V"),
                             msg, len, s->next, (jlong) 1, JNI_TRUE);
    s->pos += 4 + len;
    s->next++;
    return node;
}

JNIEXPORT void JNICALL Java_com_baidu_bigpipe_api_BigpipeSubscriber__1uninit
  (JNIEnv *env, jobject obj)
{
    subscriber_t *s = get_point(env, obj, "_jni_subscriber_point");
    if (s != NULL) {
        if (s->fd >= 0) {
            close(s->fd);
        }
        free(s);
    }
    call_setter(env, obj, "setSubscriberPoint", "(J)V", -1);
}
