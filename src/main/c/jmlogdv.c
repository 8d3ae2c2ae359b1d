/*
 * libjmlogdv: the log SDK's file store (JMNorredexManger's native methods).
 *
 * Records go to one file a day in the log folder, named by the local date of the record
 * (yyyy-MM-dd), so that the upload can send each file's name as its log date. A day's file that
 * grows past maxFileSize (MB) continues in yyyy-MM-dd.1, .2, ... Uploaded files are renamed
 * NAME.archived and no longer listed. At init, files older than expiryDays are removed, and at
 * most countMax files are kept (the oldest go first).
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define DAY_MS 86400000LL
#define ARCHIVED ".archived"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char root[4096];
static long long max_file_size;
static int count_max;
static int expiry_days;
static int debug_on;
static FILE *current;
static char current_path[4400];

static void log_debug(const char *message, const char *detail) {
    if (debug_on) {
        fprintf(stderr, "jmlogdv: %s %s\n", message, detail ? detail : "");
    }
}

/* yyyy-MM-dd of a time in ms, local time */
static void day_of(long long ms, char *out) {
    time_t seconds = (time_t) (ms / 1000);
    struct tm tm;
    localtime_r(&seconds, &tm);
    strftime(out, 11, "%Y-%m-%d", &tm);
}

/* the first ms of a yyyy-MM-dd file name (with or without a .N suffix); -1 if not a log file */
static long long day_start(const char *name) {
    struct tm tm;
    memset(&tm, 0, sizeof tm);
    if (strlen(name) < 10 || sscanf(name, "%4d-%2d-%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday) != 3
        || strstr(name, ARCHIVED) != NULL) {
        return -1;
    }
    tm.tm_year -= 1900;
    tm.tm_mon -= 1;
    tm.tm_isdst = -1;
    return (long long) mktime(&tm) * 1000;
}

typedef struct {
    char name[256];
    long long start;
} entry;

static int by_name(const void *a, const void *b) {
    return strcmp(((const entry *) a)->name, ((const entry *) b)->name);
}

/* the log files of a folder, oldest first */
static int list_files(const char *dir, entry **out) {
    DIR *d = opendir(dir);
    int count = 0, capacity = 16;
    entry *files = malloc(sizeof(entry) * capacity);
    struct dirent *e;
    while (d != NULL && (e = readdir(d)) != NULL) {
        long long start = day_start(e->d_name);
        if (start < 0) {
            continue;
        }
        if (count == capacity) {
            capacity *= 2;
            files = realloc(files, sizeof(entry) * capacity);
        }
        snprintf(files[count].name, sizeof files[count].name, "%s", e->d_name);
        files[count].start = start;
        count++;
    }
    if (d != NULL) {
        closedir(d);
    }
    qsort(files, count, sizeof(entry), by_name);
    *out = files;
    return count;
}

static void close_current(void) {
    if (current != NULL) {
        fclose(current);
        current = NULL;
        current_path[0] = 0;
    }
}

static void path_of(char *out, size_t size, const char *dir, const char *name) {
    size_t len = strlen(dir);
    snprintf(out, size, "%s%s%s", dir, len > 0 && dir[len - 1] == '/' ? "" : "/", name);
}

/* removes expired files and the oldest beyond count_max */
static void trim(void) {
    entry *files;
    int count = list_files(root, &files);
    long long now = (long long) time(NULL) * 1000;
    char path[4400];
    for (int i = 0; i < count; i++) {
        int expired = expiry_days > 0 && files[i].start + (long long) (expiry_days + 1) * DAY_MS < now;
        if (expired || (count_max > 0 && count - i > count_max)) {
            path_of(path, sizeof path, root, files[i].name);
            log_debug("remove", path);
            remove(path);
        }
    }
    free(files);
}

JNIEXPORT jint JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_init(JNIEnv *env, jobject self, jstring dir, jint maxFileSize,
                                                jint countMax, jint expiryDays) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    pthread_mutex_lock(&lock);
    snprintf(root, sizeof root, "%s", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    max_file_size = (long long) (maxFileSize > 0 ? maxFileSize : 10) * 1024 * 1024;
    count_max = countMax;
    expiry_days = expiryDays;
    close_current();
    mkdir(root, 0700);
    struct stat st;
    int ok = stat(root, &st) == 0 && S_ISDIR(st.st_mode) && access(root, W_OK) == 0;
    if (ok) {
        trim();
    }
    pthread_mutex_unlock(&lock);
    return ok ? 0 : -1;
}

static const char LEVELS[] = "??VDIWEA";

JNIEXPORT jint JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_write(JNIEnv *env, jobject self, jint level, jstring tag, jstring log,
                                                 jlong localTime, jstring processName, jint pid,
                                                 jstring threadName, jlong threadId, jboolean isMain) {
    if (root[0] == 0) {
        return -1;
    }
    const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
    const char *text = (*env)->GetStringUTFChars(env, log, NULL);
    const char *process = (*env)->GetStringUTFChars(env, processName, NULL);
    const char *thread = (*env)->GetStringUTFChars(env, threadName, NULL);
    char day[11], stamp[32], name[32], path[4400];
    day_of(localTime, day);
    time_t seconds = (time_t) (localTime / 1000);
    struct tm tm;
    localtime_r(&seconds, &tm);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);

    pthread_mutex_lock(&lock);
    /* the day's file, or its continuation once it is full */
    snprintf(name, sizeof name, "%s", day);
    path_of(path, sizeof path, root, name);
    struct stat st;
    for (int part = 1; stat(path, &st) == 0 && st.st_size >= max_file_size; part++) {
        snprintf(name, sizeof name, "%s.%d", day, part);
        path_of(path, sizeof path, root, name);
    }
    if (strcmp(path, current_path) != 0) {
        close_current();
        current = fopen(path, "a");
        snprintf(current_path, sizeof current_path, "%s", path);
    }
    int result = -1;
    if (current != NULL) {
        result = fprintf(current, "%s.%03lld %c %d-%lld(%s%s) %s %s: %s\n", stamp, (long long) (localTime % 1000),
                         LEVELS[level & 7], pid, (long long) threadId, thread, isMain ? ",main" : "", process, t,
                         text) < 0 ? -1 : 0;
    }
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseStringUTFChars(env, tag, t);
    (*env)->ReleaseStringUTFChars(env, log, text);
    (*env)->ReleaseStringUTFChars(env, processName, process);
    (*env)->ReleaseStringUTFChars(env, threadName, thread);
    return result;
}

/* visits the log files of dir with records between from and to */
static int in_range(const entry *file, jlong from, jlong to) {
    return file->start <= to && file->start + DAY_MS > from;
}

JNIEXPORT jobjectArray JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_fileList(JNIEnv *env, jobject self, jstring dir, jlong from, jlong to) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    entry *files;
    pthread_mutex_lock(&lock);
    if (current != NULL) {
        fflush(current);
    }
    int count = list_files(path, &files);
    pthread_mutex_unlock(&lock);
    int matching = 0;
    for (int i = 0; i < count; i++) {
        matching += in_range(&files[i], from, to);
    }
    jobjectArray result = (*env)->NewObjectArray(env, matching, (*env)->FindClass(env, "java/lang/String"), NULL);
    char full[4400];
    for (int i = 0, j = 0; i < count; i++) {
        if (in_range(&files[i], from, to)) {
            path_of(full, sizeof full, path, files[i].name);
            (*env)->SetObjectArrayElement(env, result, j++, (*env)->NewStringUTF(env, full));
        }
    }
    free(files);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    return result;
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_fileListClear(JNIEnv *env, jobject self, jstring dir, jlong from,
                                                         jlong to) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    entry *files;
    char full[4400];
    pthread_mutex_lock(&lock);
    close_current();
    int count = list_files(path, &files);
    for (int i = 0; i < count; i++) {
        if (in_range(&files[i], from, to)) {
            path_of(full, sizeof full, path, files[i].name);
            remove(full);
        }
    }
    pthread_mutex_unlock(&lock);
    free(files);
    (*env)->ReleaseStringUTFChars(env, dir, path);
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_archived(JNIEnv *env, jobject self, jstring filePath) {
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    char target[4400];
    snprintf(target, sizeof target, "%s%s", path, ARCHIVED);
    pthread_mutex_lock(&lock);
    if (strcmp(path, current_path) == 0) {
        close_current();
    }
    rename(path, target);
    pthread_mutex_unlock(&lock);
    log_debug("archived", path);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_writeArchived(JNIEnv *env, jobject self) {
    /* everything written so far is in its file before the files are read for upload */
    pthread_mutex_lock(&lock);
    close_current();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_debug(JNIEnv *env, jobject self, jboolean flag) {
    debug_on = flag;
}
