/*
 * libjmlogdv: the log SDK's file store (JMNorredexManger's native methods).
 *
 * Records go to one file a day, named by the local date of the record (yyyy-MM-dd), so that the
 * upload can send each file's name as its log date. The day's first file is in the log folder; a day
 * that continues past a file that is full (maxFileSize MB) or being uploaded (after writeArchived)
 * does so in the next numbered sub-folder: 1/yyyy-MM-dd, 2/yyyy-MM-dd, ... Each record is flushed as
 * it is written, as real UTF-8. Uploaded files are renamed NAME.archived and no longer listed. At
 * init, files older than expiryDays are removed, and at most countMax files are kept (the oldest go
 * first); clean and these limits take archived files too, and a sub-folder goes with its last file.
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
static char current_day[11];
/* set by writeArchived: the files there are now are being uploaded, and take no more records */
static int sealed;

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

/* the first ms of a yyyy-MM-dd file name (with or without the .archived suffix); -1 if not a log file */
static long long day_start(const char *name) {
    struct tm tm;
    memset(&tm, 0, sizeof tm);
    if (strlen(name) < 10 || sscanf(name, "%4d-%2d-%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday) != 3) {
        return -1;
    }
    tm.tm_year -= 1900;
    tm.tm_mon -= 1;
    tm.tm_isdst = -1;
    return (long long) mktime(&tm) * 1000;
}

typedef struct {
    char name[256]; /* in the log folder: yyyy-MM-dd[.archived] or PART/yyyy-MM-dd[.archived] */
    long long start;
    int part;
} entry;

static int by_age(const void *a, const void *b) {
    const entry *x = a, *y = b;
    return x->start != y->start ? (x->start < y->start ? -1 : 1) : x->part - y->part;
}

static void path_of(char *out, size_t size, const char *dir, const char *name) {
    size_t len = strlen(dir);
    snprintf(out, size, "%s%s%s", dir, len > 0 && dir[len - 1] == '/' ? "" : "/", name);
}

/* adds the log files of dir, and of its part sub-folders when part is 0 */
static void add_files(const char *dir, int part, entry **files, int *count, int *capacity) {
    DIR *d = opendir(dir);
    struct dirent *e;
    char sub[4400];
    while (d != NULL && (e = readdir(d)) != NULL) {
        if (part == 0 && strspn(e->d_name, "0123456789") == strlen(e->d_name) && atoi(e->d_name) > 0) {
            path_of(sub, sizeof sub, dir, e->d_name);
            add_files(sub, atoi(e->d_name), files, count, capacity);
            continue;
        }
        long long start = day_start(e->d_name);
        if (start < 0) {
            continue;
        }
        if (*count == *capacity) {
            *capacity *= 2;
            *files = realloc(*files, sizeof(entry) * *capacity);
        }
        entry *file = &(*files)[(*count)++];
        if (part == 0) {
            snprintf(file->name, sizeof file->name, "%s", e->d_name);
        } else {
            snprintf(file->name, sizeof file->name, "%d/%s", part, e->d_name);
        }
        file->start = start;
        file->part = part;
    }
    if (d != NULL) {
        closedir(d);
    }
}

/* the log files of a folder, oldest first */
static int list_files(const char *dir, entry **out) {
    int count = 0, capacity = 16;
    *out = malloc(sizeof(entry) * capacity);
    add_files(dir, 0, out, &count, &capacity);
    qsort(*out, count, sizeof(entry), by_age);
    return count;
}

static void close_current(void) {
    if (current != NULL) {
        fclose(current);
        current = NULL;
        current_path[0] = 0;
    }
}

/* removes a log file of dir, and its part sub-folder once empty */
static void remove_file(const char *dir, const entry *file) {
    char path[4400];
    path_of(path, sizeof path, dir, file->name);
    log_debug("remove", path);
    remove(path);
    if (file->part > 0) {
        *strrchr(path, '/') = 0;
        rmdir(path);
    }
}

/* removes expired files and the oldest beyond count_max */
static void trim(void) {
    entry *files;
    int count = list_files(root, &files);
    long long now = (long long) time(NULL) * 1000;
    for (int i = 0; i < count; i++) {
        int expired = expiry_days > 0 && files[i].start + (long long) (expiry_days + 1) * DAY_MS < now;
        if (expired || (count_max > 0 && count - i > count_max)) {
            remove_file(root, &files[i]);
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

/* a Java string as UTF-8 (GetStringUTFChars gives modified UTF-8); the caller frees it */
static char *utf8(JNIEnv *env, jstring text) {
    jmethodID getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, text), "getBytes",
                                             "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *out = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) out);
    out[length] = 0;
    return out;
}

JNIEXPORT jint JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_write(JNIEnv *env, jobject self, jint level, jstring tag, jstring log,
                                                 jlong localTime, jstring processName, jint pid,
                                                 jstring threadName, jlong threadId, jboolean isMain) {
    if (root[0] == 0) {
        return -1;
    }
    char *t = utf8(env, tag), *text = utf8(env, log), *process = utf8(env, processName),
            *thread = utf8(env, threadName);
    char day[11], stamp[32], name[32], path[4400], archived[4500], dir[4200];
    day_of(localTime, day);
    time_t seconds = (time_t) (localTime / 1000);
    struct tm tm;
    localtime_r(&seconds, &tm);
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &tm);

    pthread_mutex_lock(&lock);
    /* the open file while it is the day's and not full; else the day's first part (the log folder,
       then its sub-folders 1, 2, ...) that is not archived, full or being uploaded */
    struct stat st;
    if (current == NULL || strcmp(day, current_day) != 0
        || (fstat(fileno(current), &st) == 0 && st.st_size >= max_file_size)) {
        close_current();
        for (int part = 0;; part++) {
            snprintf(name, sizeof name, "%d", part);
            path_of(dir, sizeof dir, root, part == 0 ? "" : name);
            path_of(path, sizeof path, dir, day);
            snprintf(archived, sizeof archived, "%s%s", path, ARCHIVED);
            if (stat(archived, &st) != 0 && (stat(path, &st) != 0 || (st.st_size < max_file_size && !sealed))) {
                break;
            }
        }
        sealed = 0;
        mkdir(dir, 0700);
        current = fopen(path, "a");
        snprintf(current_path, sizeof current_path, "%s", path);
        snprintf(current_day, sizeof current_day, "%s", day);
    }
    int result = -1;
    if (current != NULL) {
        result = fprintf(current, "%s.%03lld %c %d-%lld(%s%s) %s %s: %s\n", stamp, (long long) (localTime % 1000),
                         LEVELS[level & 7], pid, (long long) threadId, thread, isMain ? ",main" : "", process, t,
                         text) < 0 || fflush(current) != 0 ? -1 : 0;
    }
    pthread_mutex_unlock(&lock);

    free(t);
    free(text);
    free(process);
    free(thread);
    return result;
}

/* visits the log files of dir with records between from and to */
static int in_range(const entry *file, jlong from, jlong to) {
    return file->start <= to && file->start + DAY_MS > from;
}

/* the files of the range that are not uploaded yet */
static int to_send(const entry *file, jlong from, jlong to) {
    return in_range(file, from, to) && strstr(file->name, ARCHIVED) == NULL;
}

JNIEXPORT jobjectArray JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_fileList(JNIEnv *env, jobject self, jstring dir, jlong from, jlong to) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    entry *files;
    pthread_mutex_lock(&lock);
    int count = list_files(path, &files);
    pthread_mutex_unlock(&lock);
    int matching = 0;
    for (int i = 0; i < count; i++) {
        matching += to_send(&files[i], from, to);
    }
    jobjectArray result = (*env)->NewObjectArray(env, matching, (*env)->FindClass(env, "java/lang/String"), NULL);
    char full[4400];
    for (int i = 0, j = 0; i < count; i++) {
        if (to_send(&files[i], from, to)) {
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
    pthread_mutex_lock(&lock);
    close_current();
    int count = list_files(path, &files);
    for (int i = 0; i < count; i++) {
        if (in_range(&files[i], from, to)) {
            remove_file(path, &files[i]);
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
    /* the files listed for upload are complete: new records go to a new part */
    pthread_mutex_lock(&lock);
    close_current();
    sealed = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_dalvatra_jmlogdv_JMNorredexManger_debug(JNIEnv *env, jobject self, jboolean flag) {
    debug_on = flag;
}
