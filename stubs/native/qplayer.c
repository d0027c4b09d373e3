/*
 * Stand-in for the native media engine behind MediaPlayer (libQPlayer): not the engine itself.
 * It implements MediaPlayer's native methods on Debian's FFmpeg libraries: a source is opened and
 * played on the engine's own thread, its packets presented at their timestamps against the wall
 * clock, raw frames decoded on request, and MediaPlayer is called back with the engine's codes.
 * Nothing is drawn: the surface is only kept.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/bprint.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>

#define JNI(name) Java_com_qiniu_qplayer_mediaEngine_MediaPlayer_##name
#define MAX_PARAMS 64
enum { VIDEO, AUDIO };

/* event codes MediaPlayer.postEventFromNative knows */
#define EV_CONNECTED 285278211
#define EV_IO_ERROR 285278210
#define EV_METADATA 285278214
#define EV_VIDEO_SIZE 354418691
#define EV_AUDIO_FORMAT 353370115
#define EV_PREPARED 369098753
#define EV_OPEN_FAILED 369098754
#define EV_COMPLETED 369098759
#define EV_SEEK_DONE 369098757
#define EV_SEEK_FAILED 369098758
#define EV_VIDEO_RENDER_START 354418689
#define EV_AUDIO_RENDER_START 353370113
#define EV_VIDEO_FPS 402653188
#define EV_AUDIO_FPS 402653189
#define EV_VIDEO_BITRATE 402653190
#define EV_AUDIO_BITRATE 402653191
#define EV_BUFFERED 402653185
/* params it acts on */
#define PARAM_VIDEO_OFF 285212675
#define PARAM_RAW_VIDEO 285213488
#define PARAM_RAW_AUDIO 285213489

typedef struct {
    jobject weak;            /* the player's WeakReference */
    jobject surface;
    int released;            /* the handle stays valid after nativeUninit, holding nothing */
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int ids[MAX_PARAMS], values[MAX_PARAMS], params;
    pthread_t thread;
    int running, stop, playing, seeking;
    char *path;
    int64_t seek_ms, pos_ms, duration_ms;
    /* the source, owned by the engine's thread */
    AVFormatContext *fmt;
    int stream[2];
    AVCodecContext *dec[2];
    struct SwsContext *sws;
    SwrContext *swr;
} Player;

static JavaVM *vm;
static jclass player_class;
static jmethodID post_event, video_data, audio_data;

static int64_t now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (int64_t) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* a callback's exception is described and cleared: the engine goes on */
static void clear(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void post(JNIEnv *env, Player *p, int what, int arg1, int arg2, const char *text) {
    jstring data = text ? (*env)->NewStringUTF(env, text) : NULL;
    (*env)->CallStaticVoidMethod(env, player_class, post_event, p->weak, what, arg1, arg2, data);
    clear(env);
    if (data) {
        (*env)->DeleteLocalRef(env, data);
    }
}

/* index of a kept param, or -1; called under the lock */
static int find_param(Player *p, int id) {
    for (int i = 0; i < p->params; i++) {
        if (p->ids[i] == id) {
            return i;
        }
    }
    return -1;
}

/* the int kept for a param, or unset when it was never set; called under the lock */
static int param(Player *p, int id, int unset) {
    int i = find_param(p, id);
    return i >= 0 ? p->values[i] : unset;
}

/* a stream's timestamp in ms from the source's start */
static int64_t to_ms(Player *p, int stream, int64_t ts) {
    int64_t start = p->fmt->start_time != AV_NOPTS_VALUE ? p->fmt->start_time / 1000 : 0;
    ts = ts != AV_NOPTS_VALUE ? ts : 0;
    return av_rescale_q(ts, p->fmt->streams[stream]->time_base, (AVRational) {1, 1000}) - start;
}

/* the container's tags as a JSON object */
static char *metadata_json(AVDictionary *tags) {
    AVBPrint b;
    const AVDictionaryEntry *e = NULL;
    char *json;
    av_bprint_init(&b, 0, AV_BPRINT_SIZE_UNLIMITED);
    av_bprint_chars(&b, '{', 1);
    while ((e = av_dict_get(tags, "", e, AV_DICT_IGNORE_SUFFIX))) {
        const char *parts[2] = {e->key, e->value};
        if (b.len > 1) {
            av_bprint_chars(&b, ',', 1);
        }
        for (int k = 0; k < 2; k++) {
            av_bprint_chars(&b, '"', 1);
            for (const unsigned char *c = (const unsigned char *) parts[k]; *c; c++) {
                if (*c == '"' || *c == '\\') {
                    av_bprintf(&b, "\\%c", *c);
                } else if (*c < 0x20) {
                    av_bprintf(&b, "\\u%04x", *c);
                } else {
                    av_bprint_chars(&b, *c, 1);
                }
            }
            av_bprintf(&b, k ? "\"" : "\":");
        }
    }
    av_bprint_chars(&b, '}', 1);
    av_bprint_finalize(&b, &json);
    return json;
}

/* opens the path; 0 on success, the elapsed open time kept in *open_ms */
static int open_source(Player *p, int64_t *open_ms) {
    int64_t t0 = now_ms();
    if (avformat_open_input(&p->fmt, p->path, NULL, NULL) < 0 || avformat_find_stream_info(p->fmt, NULL) < 0) {
        return -1;
    }
    *open_ms = now_ms() - t0;
    for (int k = VIDEO; k <= AUDIO; k++) {
        p->stream[k] = av_find_best_stream(p->fmt, k == VIDEO ? AVMEDIA_TYPE_VIDEO : AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
        if (p->stream[k] >= 0) {
            AVCodecParameters *par = p->fmt->streams[p->stream[k]]->codecpar;
            const AVCodec *codec = avcodec_find_decoder(par->codec_id);
            p->dec[k] = avcodec_alloc_context3(codec);
            if (!codec || avcodec_parameters_to_context(p->dec[k], par) < 0 || avcodec_open2(p->dec[k], codec, NULL) < 0) {
                avcodec_free_context(&p->dec[k]);
            }
        }
    }
    if (p->dec[AUDIO]) {
        AVCodecContext *a = p->dec[AUDIO];
        if (swr_alloc_set_opts2(&p->swr, &a->ch_layout, AV_SAMPLE_FMT_S16, a->sample_rate,
                                &a->ch_layout, a->sample_fmt, a->sample_rate, 0, NULL) < 0 || swr_init(p->swr) < 0) {
            swr_free(&p->swr);
        }
    }
    pthread_mutex_lock(&p->lock);
    p->duration_ms = p->fmt->duration != AV_NOPTS_VALUE ? p->fmt->duration / 1000 : 0;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

static void close_source(Player *p) {
    for (int k = VIDEO; k <= AUDIO; k++) {
        avcodec_free_context(&p->dec[k]);
    }
    sws_freeContext(p->sws);
    p->sws = NULL;
    swr_free(&p->swr);
    avformat_close_input(&p->fmt);
    pthread_mutex_lock(&p->lock);
    p->duration_ms = 0;
    pthread_mutex_unlock(&p->lock);
}

/* hands one decoded frame's bytes to videoDataFromNative or audioDataFromNative */
static void hand(JNIEnv *env, Player *p, int k, uint8_t *buf, int size, int64_t ts) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, array, 0, size, (jbyte *) buf);
    if (k == VIDEO) {
        (*env)->CallStaticVoidMethod(env, player_class, video_data, p->weak, array, size, (jlong) ts, 0);
    } else {
        (*env)->CallStaticVoidMethod(env, player_class, audio_data, p->weak, array, size, (jlong) ts);
    }
    clear(env);
    (*env)->DeleteLocalRef(env, array);
}

/* decodes a presented packet and hands its frames to MediaPlayer */
static void decode(JNIEnv *env, Player *p, int k, AVPacket *pkt) {
    AVFrame *f = av_frame_alloc();
    if (p->dec[k] && (k == VIDEO || p->swr) && avcodec_send_packet(p->dec[k], pkt) >= 0) {
        while (avcodec_receive_frame(p->dec[k], f) >= 0) {
            int64_t ts = to_ms(p, p->stream[k], f->best_effort_timestamp);
            int channels = p->dec[AUDIO] ? p->dec[AUDIO]->ch_layout.nb_channels : 0;
            int size = k == VIDEO ? av_image_get_buffer_size(AV_PIX_FMT_YUV420P, f->width, f->height, 1)
                                  : swr_get_out_samples(p->swr, f->nb_samples) * channels * 2;
            uint8_t *buf = av_malloc(size);
            if (k == VIDEO) {
                /* YUV420P, the planes one after another */
                uint8_t *planes[4];
                int linesize[4];
                av_image_fill_arrays(planes, linesize, buf, AV_PIX_FMT_YUV420P, f->width, f->height, 1);
                p->sws = sws_getCachedContext(p->sws, f->width, f->height, f->format, f->width, f->height,
                                              AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
                sws_scale(p->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, planes, linesize);
            } else {
                /* interleaved signed 16-bit PCM at the stream's rate and channels */
                size = swr_convert(p->swr, &buf, size / channels / 2, (const uint8_t **) f->extended_data, f->nb_samples) * channels * 2;
            }
            if (size > 0) {
                hand(env, p, k, buf, size, ts);
            }
            av_free(buf);
            av_frame_unref(f);
        }
    }
    av_frame_free(&f);
}

/*
 * Waits on the condition, under the lock: until due (ms) while playing, else until woken.
 * Time spent paused moves the clock's base, so that playing resumes where it stopped.
 */
static void hold(Player *p, int64_t *base, int64_t due) {
    int paused = !p->playing;
    int64_t t = now_ms();
    if (paused || !due) {
        pthread_cond_wait(&p->cond, &p->lock);
    } else {
        struct timespec ts = {due / 1000, due % 1000 * 1000000};
        pthread_cond_timedwait(&p->cond, &p->lock, &ts);
    }
    if (paused) {
        *base += now_ms() - t;
    }
}

/* reads and presents packets until stopped; the lock is held but while reading and calling Java */
static void play(JNIEnv *env, Player *p) {
    AVPacket *pkt = av_packet_alloc();
    int first[2] = {1, 1}, ended = 0;
    int64_t base = now_ms(), window = 0, read_ms = 0, count[2] = {0, 0}, bytes[2] = {0, 0};
    pthread_mutex_lock(&p->lock);
    while (!p->stop) {
        if (p->seeking) {
            int64_t ms = p->seek_ms;
            int64_t ts = ms * 1000 + (p->fmt->start_time != AV_NOPTS_VALUE ? p->fmt->start_time : 0);
            p->seeking = 0;
            pthread_mutex_unlock(&p->lock);
            int failed = avformat_seek_file(p->fmt, -1, INT64_MIN, ts, ts, 0) < 0;
            for (int k = VIDEO; k <= AUDIO; k++) {
                if (p->dec[k]) {
                    avcodec_flush_buffers(p->dec[k]);
                }
            }
            pthread_mutex_lock(&p->lock);
            if (!failed) {
                p->pos_ms = read_ms = window = ms;
                base = now_ms() - ms;
                first[VIDEO] = first[AUDIO] = 1;
                count[VIDEO] = count[AUDIO] = bytes[VIDEO] = bytes[AUDIO] = 0;
                ended = 0;
            }
            pthread_mutex_unlock(&p->lock);
            post(env, p, failed ? EV_SEEK_FAILED : EV_SEEK_DONE, 0, 0, NULL);
            pthread_mutex_lock(&p->lock);
            continue;
        }
        if (!p->playing || ended) {
            hold(p, &base, 0);
            continue;
        }
        pthread_mutex_unlock(&p->lock);
        int r = av_read_frame(p->fmt, pkt);
        pthread_mutex_lock(&p->lock);
        if (r < 0) {
            int raw[2] = {param(p, PARAM_RAW_VIDEO, -1) >= 0, param(p, PARAM_RAW_AUDIO, -1) >= 0};
            ended = 1;
            pthread_mutex_unlock(&p->lock);
            for (int k = VIDEO; k <= AUDIO && r == AVERROR_EOF; k++) {
                if (raw[k]) {
                    decode(env, p, k, NULL); /* the frames the decoder still holds */
                }
            }
            post(env, p, r == AVERROR_EOF ? EV_COMPLETED : EV_IO_ERROR, 0, 0, NULL);
            pthread_mutex_lock(&p->lock);
            continue;
        }
        int k = pkt->stream_index == p->stream[AUDIO] ? AUDIO : pkt->stream_index == p->stream[VIDEO] ? VIDEO : -1;
        if (k < 0 || (k == VIDEO && param(p, PARAM_VIDEO_OFF, 0) == 1)) {
            av_packet_unref(pkt);
            continue;
        }
        int64_t ms = to_ms(p, pkt->stream_index, pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts);
        read_ms = ms > read_ms ? ms : read_ms;
        while (!p->stop && !p->seeking && (!p->playing || now_ms() < base + ms)) {
            hold(p, &base, base + ms);
        }
        if (p->stop || p->seeking) {
            av_packet_unref(pkt);
            continue;
        }
        p->pos_ms = ms;
        int started = first[k], raw = param(p, k == VIDEO ? PARAM_RAW_VIDEO : PARAM_RAW_AUDIO, -1) >= 0;
        first[k] = 0;
        count[k]++;
        bytes[k] += pkt->size;
        pthread_mutex_unlock(&p->lock);
        if (started) {
            post(env, p, k == VIDEO ? EV_VIDEO_RENDER_START : EV_AUDIO_RENDER_START, 0, 0, NULL);
        }
        if (raw) {
            decode(env, p, k, pkt);
        }
        av_packet_unref(pkt);
        if (ms - window >= 1000) {
            int64_t span = ms - window;
            post(env, p, EV_VIDEO_FPS, (int) (count[VIDEO] * 1000 / span), 0, NULL);
            post(env, p, EV_VIDEO_BITRATE, (int) (bytes[VIDEO] * 8000 / span), 0, NULL);
            post(env, p, EV_AUDIO_FPS, (int) (count[AUDIO] * 1000 / span), 0, NULL);
            post(env, p, EV_AUDIO_BITRATE, (int) (bytes[AUDIO] * 8000 / span), 0, NULL);
            post(env, p, EV_BUFFERED, (int) (read_ms - ms), 0, NULL);
            window = ms;
            count[VIDEO] = count[AUDIO] = bytes[VIDEO] = bytes[AUDIO] = 0;
        }
        pthread_mutex_lock(&p->lock);
    }
    pthread_mutex_unlock(&p->lock);
    av_packet_free(&pkt);
}

/* the engine's thread: opens the source, reports it, then plays it until stopped */
static void *run(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    int64_t open_ms = 0;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    if (open_source(p, &open_ms) < 0) {
        post(env, p, EV_OPEN_FAILED, 0, 0, NULL);
    } else {
        char *json = metadata_json(p->fmt->metadata);
        post(env, p, EV_CONNECTED, (int) open_ms, 0, NULL);
        if (p->stream[VIDEO] >= 0) {
            AVCodecParameters *v = p->fmt->streams[p->stream[VIDEO]]->codecpar;
            post(env, p, EV_VIDEO_SIZE, v->width, v->height, NULL);
        }
        if (p->stream[AUDIO] >= 0) {
            AVCodecParameters *a = p->fmt->streams[p->stream[AUDIO]]->codecpar;
            post(env, p, EV_AUDIO_FORMAT, a->sample_rate, a->ch_layout.nb_channels, NULL);
        }
        post(env, p, EV_METADATA, 0, 0, json);
        av_free(json);
        post(env, p, EV_PREPARED, 0, 0, NULL);
        play(env, p);
    }
    close_source(p);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* stops the engine's thread, which closes the source */
static void stop_thread(Player *p) {
    pthread_mutex_lock(&p->lock);
    int running = p->running;
    p->stop = 1;
    p->running = 0;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
    if (running) {
        pthread_join(p->thread, NULL);
    }
    pthread_mutex_lock(&p->lock);
    p->stop = p->playing = p->seeking = 0;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jlong JNICALL JNI(nativeInit)(JNIEnv *env, jobject thiz, jobject weak_this, jstring lib_path, jint flag) {
    fprintf(stderr, "QPlayer init flag %d\n", flag);
    if (!player_class) {
        /* cached here: a native thread's FindClass would not see the class loader MediaPlayer came from */
        (*env)->GetJavaVM(env, &vm);
        player_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
        post_event = (*env)->GetStaticMethodID(env, player_class, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
        video_data = (*env)->GetStaticMethodID(env, player_class, "videoDataFromNative", "(Ljava/lang/Object;[BIJI)V");
        audio_data = (*env)->GetStaticMethodID(env, player_class, "audioDataFromNative", "(Ljava/lang/Object;[BIJ)V");
    }
    Player *p = calloc(1, sizeof(Player));
    p->weak = (*env)->NewGlobalRef(env, weak_this);
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->cond, NULL);
    return (jlong) (intptr_t) p;
}

JNIEXPORT jint JNICALL JNI(nativeUninit)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = (Player *) (intptr_t) handle;
    if (p->released) {
        return 0;
    }
    stop_thread(p);
    p->released = 1;
    (*env)->DeleteGlobalRef(env, p->weak);
    if (p->surface) {
        (*env)->DeleteGlobalRef(env, p->surface);
    }
    p->weak = p->surface = NULL;
    free(p->path);
    p->path = NULL;
    return 0;
}

JNIEXPORT jint JNICALL JNI(nativeSetView)(JNIEnv *env, jobject thiz, jlong handle, jobject surface) {
    Player *p = (Player *) (intptr_t) handle;
    if (p->surface) {
        (*env)->DeleteGlobalRef(env, p->surface);
    }
    p->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    return 0;
}

JNIEXPORT jint JNICALL JNI(nativeOpen)(JNIEnv *env, jobject thiz, jlong handle, jstring path, jint flag) {
    Player *p = (Player *) (intptr_t) handle;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    stop_thread(p);
    free(p->path);
    p->path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    p->pos_ms = 0;
    p->running = 1;
    pthread_create(&p->thread, NULL, run, p);
    return 0;
}

static jint set_playing(jlong handle, int playing) {
    Player *p = (Player *) (intptr_t) handle;
    pthread_mutex_lock(&p->lock);
    p->playing = playing;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI(nativePlay)(JNIEnv *env, jobject thiz, jlong handle) {
    return set_playing(handle, 1);
}

JNIEXPORT jint JNICALL JNI(nativePause)(JNIEnv *env, jobject thiz, jlong handle) {
    return set_playing(handle, 0);
}

JNIEXPORT jint JNICALL JNI(nativeStop)(JNIEnv *env, jobject thiz, jlong handle) {
    stop_thread((Player *) (intptr_t) handle);
    return 0;
}

JNIEXPORT jlong JNICALL JNI(nativeGetPos)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = (Player *) (intptr_t) handle;
    pthread_mutex_lock(&p->lock);
    jlong pos = p->pos_ms;
    pthread_mutex_unlock(&p->lock);
    return pos;
}

JNIEXPORT jint JNICALL JNI(nativeSetPos)(JNIEnv *env, jobject thiz, jlong handle, jlong pos) {
    Player *p = (Player *) (intptr_t) handle;
    pthread_mutex_lock(&p->lock);
    p->seek_ms = pos;
    p->seeking = 1;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jlong JNICALL JNI(nativeGetDuration)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = (Player *) (intptr_t) handle;
    pthread_mutex_lock(&p->lock);
    jlong duration = p->duration_ms;
    pthread_mutex_unlock(&p->lock);
    return duration;
}

JNIEXPORT jint JNICALL JNI(nativeGetParam)(JNIEnv *env, jobject thiz, jlong handle, jint id, jint method, jobject data) {
    Player *p = (Player *) (intptr_t) handle;
    pthread_mutex_lock(&p->lock);
    int value = param(p, id, 0);
    pthread_mutex_unlock(&p->lock);
    return value;
}

JNIEXPORT jint JNICALL JNI(nativeSetParam)(JNIEnv *env, jobject thiz, jlong handle, jint id, jint method, jobject data) {
    Player *p = (Player *) (intptr_t) handle;
    if (data && (*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "java/lang/String"))) {
        const char *s = (*env)->GetStringUTFChars(env, data, NULL);
        fprintf(stderr, "QPlayer setParam %d method %d data \"%s\"\n", id, method, s);
        (*env)->ReleaseStringUTFChars(env, data, s);
    } else if (data) {
        fprintf(stderr, "QPlayer setParam %d method %d data byte[%d]\n", id, method, (*env)->GetArrayLength(env, data));
    } else {
        fprintf(stderr, "QPlayer setParam %d method %d\n", id, method);
    }
    pthread_mutex_lock(&p->lock);
    int i = find_param(p, id);
    if (i < 0 && p->params < MAX_PARAMS) {
        i = p->params++;
        p->ids[i] = id;
    }
    if (i >= 0) {
        p->values[i] = method;
    }
    pthread_mutex_unlock(&p->lock);
    return 0;
}
