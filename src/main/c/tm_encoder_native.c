/*
 * tm-encoder-native: the native side of com.beldenex.timemachine.encoder.VideoCreator.
 *
 * createVideo builds the MP4 that a VideoDescription describes by running the ffmpeg program
 * found on the PATH: each chunk's picture or clip is shown, scaled into the output size, from the
 * previous chunk's displayTill to its own; the audio file is the sound track; the overlay picture
 * covers the video from overlayTimestamp on; everything ends at maxTime (or, when maxTime is not
 * above 0, at the last chunk's displayTill). Progress 0..1 goes to the ProgressListener. Bad input
 * throws LogicException, a missing file FileAccessException, through the throw* methods.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <libgen.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define FRAME_RATE "25"

/* State kept in VideoCreator.nativePrivates: the message (and file) of the pending error. */
typedef struct {
    char message[512];
    char filename[4096];
} Privates;

static Privates *get_privates(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativePrivates", "Ljava/nio/ByteBuffer;");
    jobject buffer = (*env)->GetObjectField(env, self, fid);
    if (buffer == NULL) {
        return NULL;
    }
    return (Privates *) (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT void JNICALL
Java_com_beldenex_timemachine_encoder_VideoCreator_initializeNatives(JNIEnv *env, jobject self) {
    Privates *p = calloc(1, sizeof(Privates));
    if (p == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "tm-encoder-native");
        return;
    }
    jobject buffer = (*env)->NewDirectByteBuffer(env, p, sizeof(Privates));
    if (buffer == NULL) {
        free(p);
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativePrivates", "Ljava/nio/ByteBuffer;");
    (*env)->SetObjectField(env, self, fid, buffer);
}

JNIEXPORT void JNICALL
Java_com_beldenex_timemachine_encoder_VideoCreator_finalizeNatives(JNIEnv *env, jobject self) {
    Privates *p = get_privates(env, self);
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativePrivates", "Ljava/nio/ByteBuffer;");
    (*env)->SetObjectField(env, self, fid, NULL);
    free(p);
}

static const char *pending_message(Privates *p, const char *fallback) {
    return (p != NULL && p->message[0] != '\0') ? p->message : fallback;
}

JNIEXPORT void JNICALL
Java_com_beldenex_timemachine_encoder_VideoCreator_throwLogicException(JNIEnv *env, jobject self) {
    Privates *p = get_privates(env, self);
    jclass cls = (*env)->FindClass(env, "com/beldenex/timemachine/encoder/LogicException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, pending_message(p, "video creation failed"));
    }
}

JNIEXPORT void JNICALL
Java_com_beldenex_timemachine_encoder_VideoCreator_throwFileAccessException(JNIEnv *env, jobject self) {
    Privates *p = get_privates(env, self);
    jclass cls = (*env)->FindClass(env, "com/beldenex/timemachine/encoder/FileAccessException");
    if (cls == NULL) {
        return;
    }
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring what = (*env)->NewStringUTF(env, pending_message(p, "file access failed"));
    jstring name = (p != NULL && p->filename[0] != '\0') ? (*env)->NewStringUTF(env, p->filename) : NULL;
    jobject exception = (*env)->NewObject(env, cls, ctor, what, name);
    if (exception != NULL) {
        (*env)->Throw(env, (jthrowable) exception);
    }
}

JNIEXPORT void JNICALL
Java_com_beldenex_timemachine_encoder_VideoCreator_throwOutOfMemoryError(JNIEnv *env, jobject self) {
    Privates *p = get_privates(env, self);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"),
                     pending_message(p, "out of memory"));
}

/* ---- error reporting through the Java throw* methods ---- */

static void set_message(Privates *p, const char *filename, const char *format, ...) {
    if (p == NULL) {
        return;
    }
    va_list args;
    va_start(args, format);
    vsnprintf(p->message, sizeof(p->message), format, args);
    va_end(args);
    snprintf(p->filename, sizeof(p->filename), "%s", filename != NULL ? filename : "");
}

static void call_throw(JNIEnv *env, jobject self, const char *method) {
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "()V");
    if (mid != NULL) {
        (*env)->CallVoidMethod(env, self, mid);
    }
}

/* ---- a growing argument list ---- */

typedef struct {
    char **items;
    int count;
    int capacity;
    int failed;
} Args;

static void args_add(Args *a, const char *format, ...) {
    if (a->failed) {
        return;
    }
    if (a->count + 2 > a->capacity) {
        int capacity = a->capacity == 0 ? 64 : a->capacity * 2;
        char **items = realloc(a->items, capacity * sizeof(char *));
        if (items == NULL) {
            a->failed = 1;
            return;
        }
        a->items = items;
        a->capacity = capacity;
    }
    va_list args;
    va_start(args, format);
    int length = vsnprintf(NULL, 0, format, args);
    va_end(args);
    char *item = malloc(length + 1);
    if (item == NULL) {
        a->failed = 1;
        return;
    }
    va_start(args, format);
    vsnprintf(item, length + 1, format, args);
    va_end(args);
    a->items[a->count++] = item;
    a->items[a->count] = NULL;
}

static void args_free(Args *a) {
    for (int i = 0; i < a->count; i++) {
        free(a->items[i]);
    }
    free(a->items);
}

/* Seconds as text without the C locale's say over the decimal mark: 2.5 -> "2.500000". */
static const char *seconds(char *buffer, size_t size, double value) {
    long long micros = (long long) (value * 1000000.0 + (value < 0 ? -0.5 : 0.5));
    const char *sign = micros < 0 ? "-" : "";
    if (micros < 0) {
        micros = -micros;
    }
    snprintf(buffer, size, "%s%lld.%06lld", sign, micros / 1000000, micros % 1000000);
    return buffer;
}

/* ---- reading the VideoDescription ---- */

static char *get_string(JNIEnv *env, jobject object, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID mid = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    jstring value = (jstring) (*env)->CallObjectMethod(env, object, mid);
    if ((*env)->ExceptionCheck(env) || value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = chars != NULL ? strdup(chars) : NULL;
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    (*env)->DeleteLocalRef(env, value);
    return copy;
}

static double get_double(JNIEnv *env, jobject object, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID mid = (*env)->GetMethodID(env, cls, getter, "()D");
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->CallDoubleMethod(env, object, mid);
}

static int get_int(JNIEnv *env, jobject object, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID mid = (*env)->GetMethodID(env, cls, getter, "()I");
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->CallIntMethod(env, object, mid);
}

typedef struct {
    char *picture;
    char *video;
    double start;
    double end;
} Chunk;

static void report_progress(JNIEnv *env, jobject listener, jmethodID on_progress, double progress) {
    if (listener == NULL || (*env)->ExceptionCheck(env)) {
        return;
    }
    if (progress < 0) {
        progress = 0;
    } else if (progress > 1) {
        progress = 1;
    }
    (*env)->CallVoidMethod(env, listener, on_progress, (jdouble) progress);
}

/* Checks that the file can be read; otherwise records a FileAccessException. */
static int readable(Privates *p, const char *path) {
    if (access(path, R_OK) != 0) {
        set_message(p, path, "cannot read file %s: %s", path, strerror(errno));
        return 0;
    }
    return 1;
}

/*
 * Runs the command with stdout and stderr on one pipe; ffmpeg's "-progress pipe:1" lines
 * "out_time_us=N" become progress. Returns the exit status, or -1 when the program could not run;
 * the last other line is kept in the pending message.
 */
static int run_ffmpeg(JNIEnv *env, Privates *p, char **argv, double total,
                      jobject listener, jmethodID on_progress) {
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) != 0) {
        set_message(p, NULL, "pipe failed: %s", strerror(errno));
        return -1;
    }
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, STDIN_FILENO, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&actions, fds[1], STDOUT_FILENO);
    posix_spawn_file_actions_adddup2(&actions, fds[1], STDERR_FILENO);
    pid_t pid;
    int spawned = posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    if (spawned != 0) {
        set_message(p, NULL, "cannot run %s: %s", argv[0], strerror(spawned));
        close(fds[0]);
        close(fds[1]);
        return -1;
    }
    close(fds[1]);
    FILE *out = fdopen(fds[0], "r");
    char line[1024];
    p->message[0] = '\0';
    while (out != NULL && fgets(line, sizeof(line), out) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (strncmp(line, "out_time_us=", 12) == 0 || strncmp(line, "out_time_ms=", 12) == 0) {
            long long micros = atoll(line + 12);
            if (micros > 0 && total > 0) {
                /* stays below 1 until ffmpeg has finished the file */
                double progress = (micros / 1000000.0) / total;
                report_progress(env, listener, on_progress, progress < 0.99 ? progress : 0.99);
            }
        } else if (strchr(line, '=') == NULL && line[0] != '\0') {
            snprintf(p->message, sizeof(p->message), "ffmpeg: %.500s", line);
        }
    }
    if (out != NULL) {
        fclose(out);
    } else {
        close(fds[0]);
    }
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    if (WIFEXITED(status)) {
        return WEXITSTATUS(status);
    }
    return 128 + (WIFSIGNALED(status) ? WTERMSIG(status) : 0);
}

JNIEXPORT void JNICALL
Java_com_beldenex_timemachine_encoder_VideoCreator_createVideo(JNIEnv *env, jobject self, jobject description) {
    Privates *p = get_privates(env, self);
    if (p == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "natives not initialized");
        return;
    }
    p->message[0] = '\0';
    p->filename[0] = '\0';
    if (description == NULL) {
        set_message(p, NULL, "no video description");
        call_throw(env, self, "throwLogicException");
        return;
    }

    char *audio = get_string(env, description, "getAudioFilename");
    char *output = get_string(env, description, "getOutputFilename");
    char *overlay = get_string(env, description, "getOverlayFilename");
    int width = get_int(env, description, "getOutputWidth");
    int height = get_int(env, description, "getOutputHeight");
    double overlay_time = get_double(env, description, "getOverlayTimestamp");
    double max_time = get_double(env, description, "getMaxTime");
    jclass desc_cls = (*env)->GetObjectClass(env, description);
    jobject listener = (*env)->CallObjectMethod(env, description,
            (*env)->GetMethodID(env, desc_cls, "getProgressListener",
                                "()Lcom/beldenex/timemachine/encoder/ProgressListener;"));
    jobjectArray chunk_array = (jobjectArray) (*env)->CallObjectMethod(env, description,
            (*env)->GetMethodID(env, desc_cls, "getVideoChunks",
                                "()[Lcom/beldenex/timemachine/encoder/VideoChunk;"));
    jmethodID on_progress = NULL;
    if (listener != NULL) {
        on_progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onProgress", "(D)V");
    }

    const char *error = NULL; /* name of the throw* method to call at the end */
    int chunk_count = chunk_array != NULL ? (*env)->GetArrayLength(env, chunk_array) : 0;
    Chunk *chunks = calloc(chunk_count > 0 ? chunk_count : 1, sizeof(Chunk));
    Args args = {0};
    int used = 0;
    double total = 0;

    if ((*env)->ExceptionCheck(env)) {
        goto done;
    }
    if (chunks == NULL) {
        set_message(p, NULL, "out of memory");
        error = "throwOutOfMemoryError";
        goto done;
    }
    if (output == NULL || output[0] == '\0') {
        set_message(p, NULL, "no output file");
        error = "throwLogicException";
        goto done;
    }
    if (audio == NULL || audio[0] == '\0') {
        set_message(p, NULL, "no audio file");
        error = "throwLogicException";
        goto done;
    }
    if (width <= 0 || height <= 0) {
        set_message(p, NULL, "bad output size %dx%d", width, height);
        error = "throwLogicException";
        goto done;
    }
    if (chunk_count == 0) {
        set_message(p, NULL, "no video chunks");
        error = "throwLogicException";
        goto done;
    }

    /* chunks: each from the previous displayTill to its own */
    double previous = 0;
    for (int i = 0; i < chunk_count; i++) {
        jobject chunk = (*env)->GetObjectArrayElement(env, chunk_array, i);
        if (chunk == NULL) {
            set_message(p, NULL, "video chunk %d is null", i);
            error = "throwLogicException";
            goto done;
        }
        chunks[i].picture = get_string(env, chunk, "getPictureFilename");
        chunks[i].video = get_string(env, chunk, "getVideoFilename");
        chunks[i].start = previous;
        chunks[i].end = get_double(env, chunk, "getDisplayTill");
        (*env)->DeleteLocalRef(env, chunk);
        if (chunks[i].picture == NULL && chunks[i].video == NULL) {
            set_message(p, NULL, "video chunk %d has neither picture nor video", i);
            error = "throwLogicException";
            goto done;
        }
        if (chunks[i].end < previous) {
            set_message(p, NULL, "video chunk %d ends before the one before it", i);
            error = "throwLogicException";
            goto done;
        }
        previous = chunks[i].end;
    }
    total = max_time > 0 ? max_time : previous;
    if (total <= 0) {
        set_message(p, NULL, "the video has no length");
        error = "throwLogicException";
        goto done;
    }
    /* the last chunk shown lasts to the end; chunks starting after the end drop out */
    for (int i = 0; i < chunk_count && chunks[i].start < total; i++) {
        if (chunks[i].end > chunks[i].start) {
            used = i + 1;
        }
    }
    if (used == 0) {
        set_message(p, NULL, "no video chunk has a length");
        error = "throwLogicException";
        goto done;
    }
    chunks[used - 1].end = total;

    /* files */
    if (!readable(p, audio)) {
        error = "throwFileAccessException";
        goto done;
    }
    for (int i = 0; i < used; i++) {
        const char *file = chunks[i].video != NULL ? chunks[i].video : chunks[i].picture;
        if (chunks[i].end > chunks[i].start && !readable(p, file)) {
            error = "throwFileAccessException";
            goto done;
        }
    }
    int with_overlay = overlay != NULL && overlay[0] != '\0' && overlay_time < total;
    if (with_overlay && !readable(p, overlay)) {
        error = "throwFileAccessException";
        goto done;
    }
    {
        char *copy = strdup(output);
        int writable = copy != NULL && access(dirname(copy), W_OK) == 0;
        free(copy);
        if (!writable) {
            set_message(p, output, "cannot write file %s", output);
            error = "throwFileAccessException";
            goto done;
        }
    }

    /* the ffmpeg command */
    char t1[64], t2[64];
    args_add(&args, "ffmpeg");
    args_add(&args, "-y");
    args_add(&args, "-nostdin");
    args_add(&args, "-v");
    args_add(&args, "error");
    args_add(&args, "-nostats");
    args_add(&args, "-progress");
    args_add(&args, "pipe:1");
    int inputs = 0;
    Args filter = {0};
    for (int i = 0; i < used; i++) {
        double length = chunks[i].end - chunks[i].start;
        if (length <= 0) {
            continue;
        }
        seconds(t1, sizeof(t1), length);
        if (chunks[i].video != NULL) {
            args_add(&args, "-t");
            args_add(&args, "%s", t1);
            args_add(&args, "-i");
            args_add(&args, "%s", chunks[i].video);
            /* a clip shorter than its time holds its last frame */
            args_add(&filter, "[%d:v]tpad=stop_mode=clone:stop_duration=%s,", inputs, t1);
        } else {
            args_add(&args, "-loop");
            args_add(&args, "1");
            args_add(&args, "-framerate");
            args_add(&args, FRAME_RATE);
            args_add(&args, "-t");
            args_add(&args, "%s", t1);
            args_add(&args, "-i");
            args_add(&args, "%s", chunks[i].picture);
            args_add(&filter, "[%d:v]", inputs);
        }
        args_add(&filter, "scale=%d:%d:force_original_aspect_ratio=decrease,"
                          "pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=" FRAME_RATE ",format=yuv420p,"
                          "trim=duration=%s,setpts=PTS-STARTPTS[c%d];",
                 width, height, width, height, t1, inputs);
        inputs++;
    }
    int audio_input = inputs++;
    args_add(&args, "-i");
    args_add(&args, "%s", audio);
    int overlay_input = -1;
    if (with_overlay) {
        overlay_input = inputs++;
        args_add(&args, "-loop");
        args_add(&args, "1");
        args_add(&args, "-framerate");
        args_add(&args, FRAME_RATE);
        args_add(&args, "-t");
        args_add(&args, "%s", seconds(t1, sizeof(t1), total));
        args_add(&args, "-i");
        args_add(&args, "%s", overlay);
    }
    for (int i = 0; i < audio_input; i++) {
        args_add(&filter, "[c%d]", i);
    }
    args_add(&filter, "concat=n=%d:v=1:a=0[base];", audio_input);
    if (with_overlay) {
        args_add(&filter, "[%d:v]scale=%d:%d,format=rgba[ov];"
                          "[base][ov]overlay=0:0:eof_action=pass:enable='gte(t,%s)',format=yuv420p[vout];",
                 overlay_input, width, height, seconds(t2, sizeof(t2), overlay_time));
    } else {
        args_add(&filter, "[base]null[vout];");
    }
    args_add(&filter, "[%d:a]apad[aout]", audio_input);

    /* join the filter parts */
    size_t filter_length = 1;
    for (int i = 0; i < filter.count; i++) {
        filter_length += strlen(filter.items[i]);
    }
    char *filter_text = malloc(filter_length);
    if (filter_text == NULL || filter.failed) {
        free(filter_text);
        args_free(&filter);
        set_message(p, NULL, "out of memory");
        error = "throwOutOfMemoryError";
        goto done;
    }
    filter_text[0] = '\0';
    for (int i = 0; i < filter.count; i++) {
        strcat(filter_text, filter.items[i]);
    }
    args_free(&filter);
    args_add(&args, "-filter_complex");
    args_add(&args, "%s", filter_text);
    free(filter_text);
    args_add(&args, "-map");
    args_add(&args, "[vout]");
    args_add(&args, "-map");
    args_add(&args, "[aout]");
    args_add(&args, "-t");
    args_add(&args, "%s", seconds(t1, sizeof(t1), total));
    args_add(&args, "-c:v");
    args_add(&args, "libx264");
    args_add(&args, "-preset");
    args_add(&args, "veryfast");
    args_add(&args, "-pix_fmt");
    args_add(&args, "yuv420p");
    args_add(&args, "-r");
    args_add(&args, FRAME_RATE);
    args_add(&args, "-c:a");
    args_add(&args, "aac");
    args_add(&args, "-b:a");
    args_add(&args, "128k");
    args_add(&args, "-movflags");
    args_add(&args, "+faststart");
    args_add(&args, "-f");
    args_add(&args, "mp4");
    args_add(&args, "%s", output);
    if (args.failed) {
        set_message(p, NULL, "out of memory");
        error = "throwOutOfMemoryError";
        goto done;
    }

    report_progress(env, listener, on_progress, 0);
    int status = run_ffmpeg(env, p, args.items, total, listener, on_progress);
    if ((*env)->ExceptionCheck(env)) {
        goto done;
    }
    if (status != 0) {
        if (p->message[0] == '\0') {
            set_message(p, NULL, "ffmpeg failed with status %d", status);
        }
        unlink(output);
        error = "throwLogicException";
        goto done;
    }
    report_progress(env, listener, on_progress, 1);

done:
    for (int i = 0; i < chunk_count && chunks != NULL; i++) {
        free(chunks[i].picture);
        free(chunks[i].video);
    }
    free(chunks);
    free(audio);
    free(output);
    free(overlay);
    args_free(&args);
    if (error != NULL) {
        call_throw(env, self, error);
    }
}
