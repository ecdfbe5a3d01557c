/*
 * Stand-in for the native keyboard hook library KBDClaimer2Java / KBDClaimer2Java_x64 (a Windows DLL that is not
 * part of the project), i.e. the natives of com.wn.retail.jpos113base.kbdclaimer.WindowsAdapter used by KBDDevice.
 *
 * read() blocks and returns packed key events (vk<<16 | flags<<8 | scan; flags 0 = key down, 0x0C = key up) that a
 * person feeds, one line each, into the file or FIFO named by the system property "kbdclaimer.input"
 * (standard input if it is not set). A line is either one or more event numbers (e.g. 0x00410C1E) or one of:
 *   key <chars>        press and release the key of each character (letters without Shift)
 *   lock <1..7>        turn the keylock to that position (the sequence a POS keyboard sends: marker, 'K', key)
 *   wkl <0..255>       insert the electronic key with that value (marker, 'W', 3 digits)
 *   swipe <tracks>     swipe a card, e.g. "swipe %B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?"
 *                      ('%' starts track 1, the first ';' track 2, the second ';' track 3; two hex digits right
 *                      after a '?' replace the LRC the card reader would compute, e.g. to send a wrong one)
 * close() wakes a blocked read(), which then returns 0. write() of 0xD4 ("get lock state") answers with the
 * lock and WKL sequences of the current position; control(1) returns the LED bits (0x02 NumLock, 0x04 CapsLock),
 * which follow the NumLock/CapsLock key events read and the LED command 0xED nn.
 */
#include <jni.h>
#include <ctype.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define QSIZE 8192
static int q[QSIZE];
static int qh, qt;
static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
static int in = -1, wake[2] = { -1, -1 };
static volatile int closed = 1;
static char buf[4096];
static int blen;
static int lockPos = 1, wklValue = 0, leds = 0;
static long long answerAt;          /* the keyboard answers a command after a few milliseconds, as a real one does */

static long long now(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec * 1000LL + t.tv_nsec / 1000000; }

/* US keyboard, scan code set 1: the same tables as KBDDevice.chAscNoShift / chAscShift */
static const char *noShift = "  1234567890-=\b\tqwertyuiop[]\r asdfghjkl;'` \\zxcvbnm,./     ";
static const char *shift   = "  !@#$%^&*()_+\b\tQWERTYUIOP{}\r ASDFGHJKL:\"~ |ZXCVBNM<>?     ";

static void push(int ev) { if ((qt + 1) % QSIZE != qh) { q[qt] = ev; qt = (qt + 1) % QSIZE; } }

static int vkOf(int scan)
{
    static const char *oem = ";=,-./`[\\]'";
    static const int oemVk[] = { 0xBA, 0xBB, 0xBC, 0xBD, 0xBE, 0xBF, 0xC0, 0xDB, 0xDC, 0xDD, 0xDE };
    const char *p;
    int c = noShift[scan];
    if (isalnum(c)) return toupper(c);
    if (c == ' ') return scan == 0x39 ? 0x20 : 0;
    if (c == '\r') return 0x0D;
    if (c == '\t') return 0x09;
    if (c == '\b') return 0x08;
    p = strchr(oem, c);
    return p ? oemVk[p - oem] : 0;
}

static void keyScan(int vk, int scan) { push(vk << 16 | scan); push(vk << 16 | 0xC00 | scan); }

/* one character: its key, wrapped in left Shift if only the shifted table has it */
static void keyChar(int c, int letterShift)
{
    int s, isShift = 0;
    if (c == ' ') { keyScan(0x20, 0x39); return; }
    for (s = 2; s < 0x36; s++) if (noShift[s] == c && c != ' ') break;
    if (s == 0x36) {
        for (s = 2; s < 0x36; s++) if (shift[s] == c && c != ' ') break;
        if (s == 0x36) return;
        isShift = !isalpha(c) || letterShift;
    }
    if (isShift) push(0x0010002A);
    keyScan(vkOf(s), s);
    if (isShift) push(0x00100C2A);
}

static void marker(int indicator)
{
    push(0x0011001D); push(0x00110C1D); push(0x0011081D);
    keyChar(indicator, 0);
}

static void lockSeq(int p)
{
    marker('k');
    if (p == 7) keyChar('t', 0); else keyChar('0' + (p - 1), 0);
}

static void wklSeq(int v)
{
    char d[8];
    int i;
    marker('w');
    snprintf(d, sizeof d, "%03d", v & 0xFF);
    for (i = 0; i < 3; i++) keyChar(d[i], 0);
}

static void swipe(const char *s)
{
    int track = 0, lrc = 0, semis = 0, c;
    char h[4];
    marker('c');
    while ((c = (unsigned char)*s++) != 0) {
        if (track == 0) {                /* start sentinel: track number and status '0' (ok); the sentinel is not sent */
            if (c == '%') { track = 1; lrc = 5; }
            else if (c == ';') { track = semis++ ? 3 : 2; lrc = 11; }
            else continue;
            keyChar('0' + track, 0);
            keyChar('0', 0);
            continue;
        }
        keyChar(c, 1);
        lrc = (lrc ^ (track == 1 ? (c > 96 ? c - 32 : c) - 32 : c - 48)) & 0xFF;
        if (c == '?') {                  /* end sentinel, then the LRC as 2 hex characters */
            if (isxdigit((unsigned char)s[0]) && isxdigit((unsigned char)s[1])) { h[0] = s[0]; h[1] = s[1]; s += 2; }
            else snprintf(h, sizeof h, "%02X", lrc);
            keyChar(toupper((unsigned char)h[0]), 1);
            keyChar(toupper((unsigned char)h[1]), 1);
            track = 0;
        }
    }
    keyScan(0x0D, 0x1C);                 /* Enter ends the swipe */
}

static void command(char *line)
{
    char *end, *arg;
    long v;
    while (isspace((unsigned char)*line)) line++;
    if (*line == 0) return;
    v = strtol(line, &end, 0);
    if (end != line) {                    /* event numbers */
        while (end != line) {
            if (v > 0) push((int)v);
            line = end;
            v = strtol(line, &end, 0);
        }
        return;
    }
    arg = strchr(line, ' ');
    arg = arg ? arg + 1 : line + strlen(line);
    if (!strncmp(line, "key ", 4)) {
        for (; *arg; arg++) keyChar((unsigned char)*arg, 0);
    } else if (!strncmp(line, "lock ", 5)) {
        v = atoi(arg);
        if (v >= 1 && v <= 7) { lockPos = (int)v; lockSeq(lockPos); }
    } else if (!strncmp(line, "wkl ", 4)) {
        wklValue = atoi(arg) & 0xFF;
        wklSeq(wklValue);
    } else if (!strncmp(line, "swipe ", 6)) {
        swipe(arg);
    } else {
        fprintf(stderr, "KBDClaimer2Java stand-in: unknown input line '%s'\n", line);
    }
}

/* takes the next complete line out of buf; returns 0 if there is none */
static int nextLine(char *line)
{
    char *nl = memchr(buf, '\n', blen);
    int n;
    if (!nl) {
        if (blen < (int)sizeof buf - 1) return 0;
        nl = buf + blen - 1;             /* overlong line: take it as it is */
    }
    n = (int)(nl - buf);
    memcpy(line, buf, n);
    line[n] = 0;
    if (n > 0 && line[n - 1] == '\r') line[n - 1] = 0;
    memmove(buf, nl + 1, blen - n - 1);
    blen -= n + 1;
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_wn_retail_jpos113base_kbdclaimer_WindowsAdapter_open(JNIEnv *env, jclass cls, jint mode)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "kbdclaimer.input"));
    struct stat st;
    (void)cls; (void)mode;
    pthread_mutex_lock(&mx);
    if (in >= 0 && in != 0) close(in);
    in = 0;
    if (name != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, name, NULL);
        /* a FIFO is opened for reading and writing so that it neither blocks here nor ends when a writer leaves */
        in = (stat(path, &st) == 0 && S_ISFIFO(st.st_mode)) ? open(path, O_RDWR) : open(path, O_RDONLY);
        if (in < 0) fprintf(stderr, "KBDClaimer2Java stand-in: cannot open %s\n", path);
        (*env)->ReleaseStringUTFChars(env, name, path);
    }
    if (wake[0] < 0 && pipe(wake) != 0) in = -1;
    qh = qt = blen = 0;
    closed = in < 0;
    pthread_mutex_unlock(&mx);
    return in >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_wn_retail_jpos113base_kbdclaimer_WindowsAdapter_close(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&mx);
    closed = 1;
    if (wake[1] >= 0 && write(wake[1], "x", 1) < 0) perror("KBDClaimer2Java stand-in");
    pthread_mutex_unlock(&mx);
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_kbdclaimer_WindowsAdapter_read(JNIEnv *env, jclass cls)
{
    char line[sizeof buf];
    (void)env; (void)cls;
    for (;;) {
        struct pollfd p[2];
        int n;
        pthread_mutex_lock(&mx);
        if (closed) { pthread_mutex_unlock(&mx); return 0; }
        if (qh != qt && now() < answerAt) {
            int wait = (int)(answerAt - now());
            struct pollfd w = { wake[0], POLLIN, 0 };
            pthread_mutex_unlock(&mx);
            if (poll(&w, 1, wait) > 0) { char x; if (read(wake[0], &x, 1) < 0) return 0; }
            continue;
        }
        if (qh != qt) {
            int ev = q[qh];
            qh = (qh + 1) % QSIZE;
            if ((ev & 0xC00) == 0 && (ev >> 16 & 0xFF) == 0x90) leds ^= 0x02;   /* NumLock down */
            if ((ev & 0xC00) == 0 && (ev >> 16 & 0xFF) == 0x14) leds ^= 0x04;   /* CapsLock down */
            pthread_mutex_unlock(&mx);
            return ev;
        }
        if (nextLine(line)) { command(line); pthread_mutex_unlock(&mx); continue; }
        pthread_mutex_unlock(&mx);
        p[0].fd = wake[0]; p[0].events = POLLIN;
        p[1].fd = in;      p[1].events = POLLIN;
        poll(p, 2, -1);
        if (p[0].revents & POLLIN) { char x; if (read(wake[0], &x, 1) < 0) return 0; continue; }
        n = read(in, buf + blen, sizeof buf - 1 - blen);
        if (n > 0) { pthread_mutex_lock(&mx); blen += n; pthread_mutex_unlock(&mx); }
        else poll(p, 1, 200);            /* end of a plain file: wait for more lines, or close() */
    }
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_kbdclaimer_WindowsAdapter_write(JNIEnv *env, jclass cls, jbyteArray data, jint off, jint len)
{
    jbyte b[2] = { 0, 0 };
    (void)cls;
    (*env)->GetByteArrayRegion(env, data, off, len < 2 ? len : 2, b);
    pthread_mutex_lock(&mx);
    if (len >= 1 && (b[0] & 0xFF) == 0xD4) { lockSeq(lockPos); wklSeq(wklValue); answerAt = now() + 50; }
    if (len >= 2 && (b[0] & 0xFF) == 0xED) leds = b[1] & 0x07;
    pthread_mutex_unlock(&mx);
    if (len >= 1 && wake[1] >= 0 && write(wake[1], "w", 1) < 0) perror("KBDClaimer2Java stand-in");
    return len;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_kbdclaimer_WindowsAdapter_control(JNIEnv *env, jclass cls, jint code, jbyteArray data)
{
    jbyte b;
    (void)cls;
    if (code == 1) { b = (jbyte)leds; (*env)->SetByteArrayRegion(env, data, 0, 1, &b); return 1; }
    if (code == 2) { (*env)->GetByteArrayRegion(env, data, 0, 1, &b); leds = b & 0x07; return 0; }
    return -1;
}
