/*
 * Replacement for the native library gr4coms, which can't be had here: the GR4 client that
 * galdeto.asign.gr4coms.GR4JNIWrapper loads through ReLinker (which tries System.loadLibrary
 * first). It implements the wrapper's 13 native methods over plain TCP (no TLS) to the host and
 * port that initialiseJNI is given; its server side is stubs/java/stubserver/Gr4Server.java.
 * Maven builds it with gcc into target/native/libgr4coms.so, the folder surefire puts on
 * java.library.path.
 *
 * Protocol: one line per message ending in '\n', fields separated by a tab, text fields
 * percent-encoded (%XX; a '+' decodes to a space); a file's bytes follow their DATA line.
 *   client -> server                          server -> client
 *   LOGIN user password deviceid capability   LOGIN status            (GR4JNIWrapper.CapAuth codes)
 *   META <sendVideoMeta's 27 values>          META code md5Original md5Storyboard idOriginal idStoryboard
 *   CLIPMETA clipId md5 size                  CLIPMETA code clipId    (CapVid codes)
 *   FILE serverId size name                   FILE code serverId offset (2 accepted: send from offset, 1 rejected)
 *   DATA serverId n, then n bytes
 *   END serverId                              STORED serverId ok      (1: the whole file is held)
 *   CLIPREPLY clipId response                 CLIP clipId originalServerId startMs endMs (a clip request)
 *
 * What the wrapper gets, from one thread per connection attached to the JVM:
 *   callback_EventSlot: 0 connecting, 1 connected, then 2 disconnected when the connection ends
 *     (3 timed out when the connect itself timed out); none when a new login is already waiting.
 *   callback_ReceivedSlot(cap, type, code, json): LOGIN -> (2, 1, status, "");
 *     META -> (8, 1, code, {"md5Original","md5Storyboard","serverIdOriginal","serverIdStoryboard"});
 *     CLIPMETA -> (8, 4, code, {"applicationNotificationId"}); FILE -> (8, 3, code, {"byteOffset","serverId"});
 *     CLIP -> (8, 2, 0, {"applicationNotificationId","originalServerID","timeStartMs","timeEndMs"}).
 *   callback_TransferSlot(event, serverId, value): after an accepted FILE, 7 start (9 resume from an
 *     offset), 15 progress (bytes sent since the offset) after each DATA, 13 rate (bytes/s) each
 *     second and at the end, then 11 finished or 12 finished error from STORED; 8 when the file
 *     can't be read from the offset, 19 when disconnect() cut the send, 10 for any other loss.
 *   The certificate callbacks are never called: usesTLS() is false.
 * The send calls return false unless logged in. The answer to META, CLIPMETA or FILE is handed on
 * once the Java thread that sent it waits (at most 2 s), see awaitCaller.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <fcntl.h>
#include <time.h>
#include <sys/types.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>

enum { EventConnecting, EventConnected, EventDisconnected, EventTimedOut };
enum { SendStart = 7, SendStartError, SendResume, SendError, SendFinished, SendFinishedError,
       SendRate, SendProgress = 15, SendInterrupt = 19 };
enum { IDLE, CONNECTING, UP, CLOSING };
#define CHUNK 32768

static JavaVM *jvm;
static jobject wrapper;
static jmethodID onEvent, onReceived, onTransfer;
static jclass threadClass;
static jmethodID currentThread, getState, ordinal;

/* wlock is held while writing to the socket and while closing it; taken before lock */
static pthread_mutex_t wlock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *host;
static int port;
static char *loginLine;
static int state = IDLE, fd = -1, authenticated, relogin, hangup;

/* files asked for with FILE and not yet answered */
struct pending { long long id; int file; struct pending *next; };
static struct pending *pendings;

/* the Java threads that sent META, CLIPMETA and FILE, in the order the server answers them */
struct caller { jobject thread; struct caller *next; };
static struct caller *callers;

struct buf { char *p; size_t len, cap; };

static void add(struct buf *b, const char *fmt, ...)
{
    va_list ap;
    for (;;) {
        size_t room = b->cap - b->len;
        va_start(ap, fmt);
        int n = vsnprintf(b->p ? b->p + b->len : NULL, room, fmt, ap);
        va_end(ap);
        if (n >= 0 && (size_t)n < room) { b->len += n; return; }
        b->cap = b->cap * 2 + n + 64;
        b->p = realloc(b->p, b->cap);
    }
}

static void addText(struct buf *b, const char *s)
{
    for (; s && *s; s++) {
        unsigned char c = *s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-._", c))
            add(b, "%c", c);
        else
            add(b, "%%%02X", c);
    }
}

static void addJString(JNIEnv *env, struct buf *b, jstring s)
{
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    addText(b, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void addJson(struct buf *b, const char *s)
{
    add(b, "\"");
    for (; *s; s++) {
        unsigned char c = *s;
        if (c == '"' || c == '\\') add(b, "\\%c", c);
        else if (c < 0x20) add(b, "\\u%04x", c);
        else add(b, "%c", c);
    }
    add(b, "\"");
}

/* decodes a percent-encoded field in place */
static char *decode(char *s)
{
    char *out = s, *in = s;
    while (*in) {
        if (*in == '%' && in[1] && in[2]) {
            char hex[3] = { in[1], in[2], 0 };
            *out++ = (char) strtol(hex, NULL, 16);
            in += 3;
        } else {
            *out++ = *in == '+' ? ' ' : *in;
            in++;
        }
    }
    *out = 0;
    return s;
}

/* ---- callbacks into the wrapper */

static jobject target(JNIEnv *env)
{
    pthread_mutex_lock(&lock);
    jobject o = wrapper ? (*env)->NewLocalRef(env, wrapper) : NULL;
    pthread_mutex_unlock(&lock);
    return o;
}

static void clear(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void done(JNIEnv *env, jobject o)
{
    clear(env);
    (*env)->DeleteLocalRef(env, o);
}

static void event(JNIEnv *env, int e)
{
    jobject o = target(env);
    if (!o) return;
    (*env)->CallVoidMethod(env, o, onEvent, e);
    done(env, o);
}

static void received(JNIEnv *env, int cap, int type, int code, const char *json)
{
    jobject o = target(env);
    if (!o) return;
    jstring s = (*env)->NewStringUTF(env, json);
    (*env)->CallVoidMethod(env, o, onReceived, cap, type, code, s);
    (*env)->DeleteLocalRef(env, s);
    done(env, o);
}

static void transfer(JNIEnv *env, int e, long long id, int value)
{
    jobject o = target(env);
    if (!o) return;
    (*env)->CallVoidMethod(env, o, onTransfer, e, (jlong) id, value);
    done(env, o);
}

/* ---- the socket */

static int sendAll(int s, const char *p, size_t n)
{
    while (n > 0) {
        ssize_t k = send(s, p, n, MSG_NOSIGNAL);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return -1;
        p += k;
        n -= k;
    }
    return 0;
}

/* writes a line and the bytes after it as one message; 0 when written */
static int writeMessage(const char *line, const char *data, size_t n)
{
    int result = -1;
    pthread_mutex_lock(&wlock);
    pthread_mutex_lock(&lock);
    int s = state == UP ? fd : -1;
    pthread_mutex_unlock(&lock);
    if (s >= 0 && sendAll(s, line, strlen(line)) == 0 && sendAll(s, data, n) == 0)
        result = 0;
    pthread_mutex_unlock(&wlock);
    return result;
}

/* writes a request that the server answers, noting the calling thread for the answer */
static int sendRequest(JNIEnv *env, struct buf *b)
{
    jobject t = (*env)->CallStaticObjectMethod(env, threadClass, currentThread);
    clear(env);
    struct caller *c = malloc(sizeof *c), **end = &callers;
    int result = -1;
    c->thread = (*env)->NewGlobalRef(env, t);
    c->next = NULL;
    (*env)->DeleteLocalRef(env, t);
    add(b, "\n");
    pthread_mutex_lock(&wlock);
    pthread_mutex_lock(&lock);
    int s = state == UP ? fd : -1;
    if (s >= 0) {
        while (*end) end = &(*end)->next;
        *end = c;
    }
    pthread_mutex_unlock(&lock);
    if (s >= 0 && sendAll(s, b->p, b->len) == 0)
        result = 0;
    pthread_mutex_unlock(&wlock);
    if (s < 0) {
        (*env)->DeleteGlobalRef(env, c->thread);
        free(c);
    }
    free(b->p);
    return result;
}

static int sendBuf(struct buf *b)
{
    add(b, "\n");
    int result = writeMessage(b->p, NULL, 0);
    free(b->p);
    return result;
}

/* An answer is handed on once the thread that asked waits for it (at most 2 s): the managers
   start waiting only after the send call returns, which a real link's latency leaves time for. */
static void awaitCaller(JNIEnv *env)
{
    pthread_mutex_lock(&lock);
    struct caller *c = callers;
    if (c) callers = c->next;
    pthread_mutex_unlock(&lock);
    if (!c) return;
    for (int i = 0; i < 2000; i++) {
        jobject st = (*env)->CallObjectMethod(env, c->thread, getState);
        clear(env);
        int waiting = (*env)->CallIntMethod(env, st, ordinal) >= 3; /* WAITING, TIMED_WAITING, TERMINATED */
        done(env, st);
        if (waiting) break;
        usleep(1000);
    }
    (*env)->DeleteGlobalRef(env, c->thread);
    free(c);
}

static int loggedIn(void)
{
    pthread_mutex_lock(&lock);
    int result = state == UP && authenticated;
    pthread_mutex_unlock(&lock);
    return result;
}

static int hungUp(void)
{
    pthread_mutex_lock(&lock);
    int result = hangup;
    pthread_mutex_unlock(&lock);
    return result;
}

static int dial(const char *h, int p, int *timedOut)
{
    struct addrinfo hints = { 0 }, *list, *a;
    char service[16];
    int s = -1;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", p);
    *timedOut = 0;
    if (getaddrinfo(h, service, &hints, &list) != 0) return -1;
    for (a = list; a && s < 0; a = a->ai_next) {
        s = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (s < 0) continue;
        struct sockaddr_storage self, peer;
        socklen_t n = sizeof self, m = sizeof peer;
        int ok = connect(s, a->ai_addr, a->ai_addrlen) == 0;
        *timedOut = !ok && errno == ETIMEDOUT;
        /* with no listener on a loopback port, the socket can get that port and connect to itself */
        if (ok && getsockname(s, (struct sockaddr *) &self, &n) == 0 && getpeername(s, (struct sockaddr *) &peer, &m) == 0)
            ok = n != m || memcmp(&self, &peer, n) != 0;
        if (!ok) {
            close(s);
            s = -1;
        }
    }
    freeaddrinfo(list);
    if (s >= 0) {
        int one = 1;
        setsockopt(s, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    }
    return s;
}

struct reader { int s; size_t len; char buf[8192]; char line[8192]; };

static char *readLine(struct reader *r)
{
    for (;;) {
        char *end = memchr(r->buf, '\n', r->len);
        if (end) {
            size_t n = end - r->buf;
            memcpy(r->line, r->buf, n);
            r->line[n] = 0;
            r->len -= n + 1;
            memmove(r->buf, end + 1, r->len);
            return r->line;
        }
        if (r->len == sizeof r->buf) return NULL;
        ssize_t k = recv(r->s, r->buf + r->len, sizeof r->buf - r->len, 0);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return NULL;
        r->len += k;
    }
}

static struct pending *takePending(long long id)
{
    pthread_mutex_lock(&lock);
    struct pending **pp = &pendings, *p = NULL;
    for (; *pp; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            p = *pp;
            *pp = p->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return p;
}

static double now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void sendFile(JNIEnv *env, long long id, int file, long long offset)
{
    if (lseek(file, offset, SEEK_SET) < 0) {
        transfer(env, SendStartError, id, 0);
        return;
    }
    transfer(env, offset > 0 ? SendResume : SendStart, id, 0);
    char *data = malloc(CHUNK);
    char line[64];
    long long sent = 0;
    double start = now(), last = start;
    for (;;) {
        ssize_t n = read(file, data, CHUNK);
        if (n <= 0) break; /* at the end, or unreadable: END then tells the server how much came */
        snprintf(line, sizeof line, "DATA\t%lld\t%zd\n", id, n);
        if (writeMessage(line, data, n) != 0) {
            free(data);
            transfer(env, hungUp() ? SendInterrupt : SendError, id, (int) sent);
            return;
        }
        sent += n;
        transfer(env, SendProgress, id, (int) sent);
        if (now() - last >= 1) {
            last = now();
            transfer(env, SendRate, id, (int) (sent / (last - start)));
        }
    }
    free(data);
    double took = now() - start;
    transfer(env, SendRate, id, (int) (took > 0 ? sent / took : sent));
    snprintf(line, sizeof line, "END\t%lld\n", id);
    if (writeMessage(line, NULL, 0) != 0)
        transfer(env, hungUp() ? SendInterrupt : SendError, id, (int) sent);
}

/* reads and hands on the server's messages until the connection ends */
static void serve(JNIEnv *env, int s)
{
    struct reader *r = calloc(1, sizeof *r);
    char *line, *f[8];
    r->s = s;
    while ((line = readLine(r))) {
        int n = 0;
        for (char *t = line; n < 8; n++) {
            f[n] = t;
            t = strchr(t, '\t');
            if (!t) { n++; break; }
            *t++ = 0;
        }
        struct buf json = { 0 };
        if (!strcmp(f[0], "LOGIN") && n >= 2) {
            int status = atoi(f[1]);
            pthread_mutex_lock(&lock);
            authenticated = status == 7;
            pthread_mutex_unlock(&lock);
            received(env, 2, 1, status, "");
        } else if (!strcmp(f[0], "META") && n >= 6) {
            add(&json, "{\"md5Original\":");
            addJson(&json, decode(f[2]));
            add(&json, ",\"md5Storyboard\":");
            addJson(&json, decode(f[3]));
            add(&json, ",\"serverIdOriginal\":%lld,\"serverIdStoryboard\":%lld}", atoll(f[4]), atoll(f[5]));
            awaitCaller(env);
            received(env, 8, 1, atoi(f[1]), json.p);
        } else if (!strcmp(f[0], "CLIPMETA") && n >= 3) {
            add(&json, "{\"applicationNotificationId\":%lld}", atoll(f[2]));
            awaitCaller(env);
            received(env, 8, 4, atoi(f[1]), json.p);
        } else if (!strcmp(f[0], "FILE") && n >= 4) {
            int code = atoi(f[1]);
            long long id = atoll(f[2]), offset = atoll(f[3]);
            struct pending *p = takePending(id);
            add(&json, "{\"byteOffset\":%lld,\"serverId\":%lld}", offset, id);
            awaitCaller(env);
            received(env, 8, 3, code, json.p);
            if (p) {
                if (code == 2) sendFile(env, id, p->file, offset);
                close(p->file);
                free(p);
            }
        } else if (!strcmp(f[0], "STORED") && n >= 3) {
            transfer(env, atoi(f[2]) == 1 ? SendFinished : SendFinishedError, atoll(f[1]), 0);
        } else if (!strcmp(f[0], "CLIP") && n >= 5) {
            add(&json, "{\"applicationNotificationId\":%lld,\"originalServerID\":%lld,"
                    "\"timeStartMs\":%lld,\"timeEndMs\":%lld}", atoll(f[1]), atoll(f[2]), atoll(f[3]), atoll(f[4]));
            received(env, 8, 2, 0, json.p);
        }
        free(json.p);
    }
    free(r);
}

static void *run(void *unused)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "gr4coms", NULL };
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args) != JNI_OK) {
        pthread_mutex_lock(&lock);
        state = IDLE;
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    for (;;) {
        event(env, EventConnecting);
        pthread_mutex_lock(&lock);
        char *h = strdup(host ? host : ""), *line = NULL;
        int p = port, timedOut;
        pthread_mutex_unlock(&lock);
        int s = dial(h, p, &timedOut);
        free(h);

        pthread_mutex_lock(&lock);
        if (s >= 0 && state == CONNECTING) {
            fd = s;
            state = UP;
            line = strdup(loginLine);
        } else if (s >= 0) {
            close(s);
            s = -1;
        }
        pthread_mutex_unlock(&lock);
        if (s >= 0) {
            event(env, EventConnected);
            writeMessage(line, NULL, 0);
            free(line);
            serve(env, s);
        }

        pthread_mutex_lock(&wlock);
        pthread_mutex_lock(&lock);
        if (fd >= 0) close(fd);
        fd = -1;
        state = CLOSING;
        authenticated = 0;
        struct pending *lost = pendings;
        struct caller *gone = callers;
        pendings = NULL;
        callers = NULL;
        int cut = hangup;
        pthread_mutex_unlock(&lock);
        pthread_mutex_unlock(&wlock);
        while (gone) {
            struct caller *next = gone->next;
            (*env)->DeleteGlobalRef(env, gone->thread);
            free(gone);
            gone = next;
        }
        while (lost) {
            struct pending *next = lost->next;
            transfer(env, cut ? SendInterrupt : SendError, lost->id, 0);
            close(lost->file);
            free(lost);
            lost = next;
        }

        pthread_mutex_lock(&lock);
        int again = relogin;
        pthread_mutex_unlock(&lock);
        if (!again) event(env, timedOut ? EventTimedOut : EventDisconnected);

        pthread_mutex_lock(&lock);
        again = relogin;
        relogin = 0;
        hangup = 0;
        state = again ? CONNECTING : IDLE;
        pthread_mutex_unlock(&lock);
        if (!again) break;
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* ---- the natives */

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_initialiseJNI(JNIEnv *env, jobject self, jstring h, jint p)
{
    const char *c = h ? (*env)->GetStringUTFChars(env, h, NULL) : NULL;
    jclass type = (*env)->GetObjectClass(env, self);
    pthread_mutex_lock(&lock);
    free(host);
    host = strdup(c ? c : "");
    port = p;
    if (!wrapper || !(*env)->IsSameObject(env, wrapper, self)) {
        if (wrapper) (*env)->DeleteGlobalRef(env, wrapper);
        wrapper = (*env)->NewGlobalRef(env, self);
    }
    onEvent = (*env)->GetMethodID(env, type, "callback_EventSlot", "(I)V");
    onReceived = (*env)->GetMethodID(env, type, "callback_ReceivedSlot", "(IIILjava/lang/String;)V");
    onTransfer = (*env)->GetMethodID(env, type, "callback_TransferSlot", "(IJI)V");
    if (!threadClass) {
        jclass t = (*env)->FindClass(env, "java/lang/Thread"), e = (*env)->FindClass(env, "java/lang/Enum");
        threadClass = (*env)->NewGlobalRef(env, t);
        currentThread = (*env)->GetStaticMethodID(env, t, "currentThread", "()Ljava/lang/Thread;");
        getState = (*env)->GetMethodID(env, t, "getState", "()Ljava/lang/Thread$State;");
        ordinal = (*env)->GetMethodID(env, e, "ordinal", "()I");
        (*env)->DeleteLocalRef(env, t);
        (*env)->DeleteLocalRef(env, e);
    }
    pthread_mutex_unlock(&lock);
    if (c) (*env)->ReleaseStringUTFChars(env, h, c);
    (*env)->DeleteLocalRef(env, type);
    return 0;
}

JNIEXPORT jstring JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_getHost(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    char *h = strdup(host ? host : "");
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, h);
    free(h);
    return result;
}

JNIEXPORT jint JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_getPort(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    int p = port;
    pthread_mutex_unlock(&lock);
    return p;
}

/* connects and logs in; the answer comes as ReceivedSlot(2, 1, status) or a connection event */
JNIEXPORT void JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_login(JNIEnv *env, jobject self,
        jstring username, jstring password, jstring deviceId, jint capability)
{
    struct buf b = { 0 };
    add(&b, "LOGIN\t");
    addJString(env, &b, username);
    add(&b, "\t");
    addJString(env, &b, password);
    add(&b, "\t");
    addJString(env, &b, deviceId);
    add(&b, "\t%d\n", capability);

    char *line = NULL;
    pthread_mutex_lock(&lock);
    free(loginLine);
    loginLine = b.p;
    if (state == IDLE) {
        pthread_t thread;
        state = CONNECTING;
        hangup = 0;
        if (pthread_create(&thread, NULL, run, NULL) == 0)
            pthread_detach(thread);
        else
            state = IDLE;
    } else if (state == UP) {
        line = strdup(loginLine);
    } else if (state == CLOSING) {
        relogin = 1;
    }
    pthread_mutex_unlock(&lock);
    if (line) {
        writeMessage(line, NULL, 0);
        free(line);
    }
}

JNIEXPORT jboolean JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_isConnected(JNIEnv *env, jobject self)
{
    return loggedIn() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_disconnect(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    relogin = 0;
    if (state == UP || state == CONNECTING) {
        if (state == UP) shutdown(fd, SHUT_RDWR);
        hangup = 1;
        state = CLOSING;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_gr4LocalAddressToString(JNIEnv *env, jobject self)
{
    char text[INET6_ADDRSTRLEN + 8] = "";
    struct sockaddr_storage a;
    socklen_t n = sizeof a;
    pthread_mutex_lock(&lock);
    if (state == UP && getsockname(fd, (struct sockaddr *) &a, &n) == 0) {
        char ip[INET6_ADDRSTRLEN];
        int p;
        if (a.ss_family == AF_INET6) {
            inet_ntop(AF_INET6, &((struct sockaddr_in6 *) &a)->sin6_addr, ip, sizeof ip);
            p = ntohs(((struct sockaddr_in6 *) &a)->sin6_port);
        } else {
            inet_ntop(AF_INET, &((struct sockaddr_in *) &a)->sin_addr, ip, sizeof ip);
            p = ntohs(((struct sockaddr_in *) &a)->sin_port);
        }
        snprintf(text, sizeof text, "%s:%d", ip, p);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_usesTLS(JNIEnv *env, jclass type)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_eventToString(JNIEnv *env, jobject self, jint e)
{
    static const char *names[] = { "EventConnecting", "EventConnected", "EventDisconnected", "EventTimedOut",
            "EventAuthenticationError", "EventCertificateFile", "EventCertificateFileAcknowledge" };
    return (*env)->NewStringUTF(env, e >= 0 && e < 7 ? names[e] : "EventUnknown");
}

/* asks to send a file; the server answers FILE with the offset to send from */
JNIEXPORT jboolean JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_sendVideoFile(JNIEnv *env, jobject self,
        jstring path, jlong serverId)
{
    struct stat st;
    if (!path || !loggedIn()) return JNI_FALSE;
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    int file = open(c, O_RDONLY);
    const char *name = strrchr(c, '/');
    struct buf b = { 0 };
    add(&b, "FILE\t%lld\t%lld\t", (long long) serverId, file >= 0 && fstat(file, &st) == 0 ? (long long) st.st_size : -1LL);
    addText(&b, name ? name + 1 : c);
    (*env)->ReleaseStringUTFChars(env, path, c);
    if (file < 0) {
        free(b.p);
        return JNI_FALSE;
    }

    struct pending *p = malloc(sizeof *p);
    p->id = serverId;
    p->file = file;
    pthread_mutex_lock(&lock);
    p->next = pendings;
    pendings = p;
    pthread_mutex_unlock(&lock);
    if (sendRequest(env, &b) != 0) {
        if ((p = takePending(serverId))) {
            close(p->file);
            free(p);
        }
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_respondToVideoROIRequest(JNIEnv *env, jobject self,
        jlong clipId, jint response)
{
    struct buf b = { 0 };
    if (!loggedIn()) return JNI_FALSE;
    add(&b, "CLIPREPLY\t%lld\t%d", (long long) clipId, response);
    return sendBuf(&b) == 0;
}

/* GR4VideoManager passes (serverROIID, hashMD5, fileSize) in the declared (duration, coverImageHash, serverId) */
JNIEXPORT jboolean JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_sendVideoClipMeta(JNIEnv *env, jobject self,
        jlong clipId, jstring md5, jlong size)
{
    struct buf b = { 0 };
    if (!loggedIn()) return JNI_FALSE;
    add(&b, "CLIPMETA\t%lld\t", (long long) clipId);
    addJString(env, &b, md5);
    add(&b, "\t%lld", (long long) size);
    return sendRequest(env, &b) == 0;
}

/* the parameters are named as GR4VideoManager fills them, not as the Java declaration names them */
JNIEXPORT jboolean JNICALL Java_galdeto_asign_gr4coms_GR4JNIWrapper_sendVideoMeta(JNIEnv *env, jobject self,
        jstring signature, jchar zero, jlong fileSize, jint frameCount, jfloat fps, jint width, jint height,
        jlong addedTime, jint zero2, jint priority, jstring storyboardHash, jint storyboardType,
        jlong storyboardSize, jint storyboardWidth, jint storyboardHeight, jint rows, jint columns, jint padding,
        jboolean hasLocation, jfloat latitude, jfloat longitude, jint accuracy, jfloat altitude, jfloat speed,
        jfloat direction, jlong locationTime, jstring fileName)
{
    struct buf b = { 0 };
    if (!loggedIn()) return JNI_FALSE;
    add(&b, "META\t");
    addJString(env, &b, signature);
    add(&b, "\t%d\t%lld\t%d\t%.7g\t%d\t%d\t%lld\t%d\t%d\t", zero, (long long) fileSize, frameCount, fps,
            width, height, (long long) addedTime, zero2, priority);
    addJString(env, &b, storyboardHash);
    add(&b, "\t%d\t%lld\t%d\t%d\t%d\t%d\t%d\t%d\t%.9g\t%.9g\t%d\t%.7g\t%.7g\t%.7g\t%lld\t", storyboardType,
            (long long) storyboardSize, storyboardWidth, storyboardHeight, rows, columns, padding,
            hasLocation ? 1 : 0, latitude, longitude, accuracy, altitude, speed, direction, (long long) locationTime);
    addJString(env, &b, fileName);
    return sendRequest(env, &b) == 0;
}
