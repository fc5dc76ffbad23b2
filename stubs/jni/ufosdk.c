/*
 * Stand-in for the camera SDK's native library libUFOSDK, which cannot be had here.
 * It implements only the native methods of alranix.ufo.sdk.codec.VideoDecRec and hands the work
 * to FFmpeg's libraries (libavcodec decodes H.264 or MJPEG and writes PNG, libswscale scales,
 * libavformat muxes the camera's frames into .mp4 without re-encoding, each frame stamped with the
 * milliseconds since the recording's first frame, so the .mp4 lasts as long as what it recorded).
 */
#include <jni.h>
#include <stdio.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>

/* decoder state: used from the decode thread only */
static AVCodecContext *dec;
static AVFrame *last;      /* the last decoded picture, for saveToPicture */
static AVPacket *dec_pkt;

/* recorder state: used from the record thread only */
static AVFormatContext *rec;
static int rec_codec;
static int64_t rec_start, rec_last;  /* microseconds of the first frame; pts (ms) of the last one */

/* The H.264 decoder answers type 1, MJPEG anything else. */
static enum AVCodecID codec_of(int type) {
    return type == 1 ? AV_CODEC_ID_H264 : AV_CODEC_ID_MJPEG;
}

static void close_decoder(void) {
    avcodec_free_context(&dec);
    av_frame_free(&last);
    av_packet_free(&dec_pkt);
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_VideoDecRec_openDecoder(JNIEnv *env, jclass cls, jint type, jint mode, jint width, jint height) {
    close_decoder();
    const AVCodec *codec = avcodec_find_decoder(codec_of(type));
    if (!codec) return -1;
    dec = avcodec_alloc_context3(codec);
    dec->thread_count = 1;  /* one picture out for each frame in, no frame-thread delay */
    dec->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(dec, codec, NULL) < 0) {
        close_decoder();
        return -1;
    }
    last = av_frame_alloc();
    dec_pkt = av_packet_alloc();
    return 0;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_VideoDecRec_closeDecoder(JNIEnv *env, jclass cls) {
    close_decoder();
}

/* Scales the frame to w x h in a packed pixel format into dst, stride bytes a row. */
static int scale_to(const AVFrame *f, enum AVPixelFormat fmt, int w, int h, uint8_t *dst, int stride) {
    struct SwsContext *sws = sws_getContext(f->width, f->height, f->format, w, h, fmt, SWS_BILINEAR, NULL, NULL, NULL);
    if (!sws) return -1;
    sws_scale(sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, &dst, &stride);
    sws_freeContext(sws);
    return 0;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_VideoDecRec_decodeToBitmap(JNIEnv *env, jclass cls, jbyteArray src, jint len, jobject bitmap) {
    if (!dec || !src || len <= 0) return -1;
    if (av_new_packet(dec_pkt, len) < 0) return -1;
    (*env)->GetByteArrayRegion(env, src, 0, len, (jbyte *)dec_pkt->data);
    int ret = avcodec_send_packet(dec, dec_pkt);
    av_packet_unref(dec_pkt);
    if (ret < 0) return -1;
    AVFrame *f = av_frame_alloc();
    int got = 0;
    while (avcodec_receive_frame(dec, f) == 0) {
        av_frame_unref(last);
        av_frame_move_ref(last, f);
        got = 1;
    }
    av_frame_free(&f);
    if (!got) return 0;
    if (!bitmap) return 1;

    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (!pixels) return -1;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    /* BGRA bytes on a little-endian machine read as Android's ARGB ints */
    ret = scale_to(last, AV_PIX_FMT_BGRA, w, h, (uint8_t *)px, w * 4);
    (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    if (ret < 0) return -1;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? -1 : 1;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_VideoDecRec_saveToPicture(JNIEnv *env, jclass cls, jstring path) {
    if (!last || !last->data[0]) return -1;
    const AVCodec *png = avcodec_find_encoder(AV_CODEC_ID_PNG);
    AVCodecContext *enc = png ? avcodec_alloc_context3(png) : NULL;
    if (!enc) return -2;
    enc->width = last->width;
    enc->height = last->height;
    enc->pix_fmt = AV_PIX_FMT_RGB24;
    enc->time_base = (AVRational){1, 25};
    AVFrame *rgb = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    int ret = -3;
    rgb->width = enc->width;
    rgb->height = enc->height;
    rgb->format = enc->pix_fmt;
    if (avcodec_open2(enc, png, NULL) == 0 && av_frame_get_buffer(rgb, 1) == 0) {
        scale_to(last, AV_PIX_FMT_RGB24, rgb->width, rgb->height, rgb->data[0], rgb->linesize[0]);
        if (avcodec_send_frame(enc, rgb) == 0 && avcodec_receive_packet(enc, pkt) == 0) {
            const char *p = (*env)->GetStringUTFChars(env, path, NULL);
            FILE *out = fopen(p, "wb");
            (*env)->ReleaseStringUTFChars(env, path, p);
            if (out) {
                ret = fwrite(pkt->data, 1, pkt->size, out) == (size_t)pkt->size ? 0 : -4;
                fclose(out);
            }
        }
    }
    av_packet_free(&pkt);
    av_frame_free(&rgb);
    avcodec_free_context(&enc);
    return ret;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_VideoDecRec_openRecord(JNIEnv *env, jclass cls, jstring name, jint type, jint width, jint height) {
    if (rec) return -1;
    const char *p = (*env)->GetStringUTFChars(env, name, NULL);
    int ret = avformat_alloc_output_context2(&rec, NULL, "mp4", p);
    if (ret >= 0) {
        AVStream *st = avformat_new_stream(rec, NULL);
        rec_codec = codec_of(type);
        st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
        st->codecpar->codec_id = rec_codec;
        st->codecpar->width = width;
        st->codecpar->height = height;
        st->time_base = (AVRational){1, 1000};
        ret = avio_open(&rec->pb, p, AVIO_FLAG_WRITE);
        /* the header waits for the first frame, which carries the H.264 parameter sets */
    }
    (*env)->ReleaseStringUTFChars(env, name, p);
    if (ret < 0) {
        avformat_free_context(rec);
        rec = NULL;
        return -1;
    }
    rec_start = -1;
    return 0;
}

/* An H.264 frame is a key frame when it holds an IDR slice (NAL type 5). */
static int is_key(const uint8_t *d, int len) {
    if (rec_codec != AV_CODEC_ID_H264) return 1;
    for (int i = 0; i + 4 < len; i++)
        if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0x1f) == 5) return 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_VideoDecRec_record(JNIEnv *env, jclass cls, jbyteArray data, jint len) {
    if (!rec || len <= 0) return -1;
    AVPacket *pkt = av_packet_alloc();
    if (av_new_packet(pkt, len) < 0) {
        av_packet_free(&pkt);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)pkt->data);
    if (rec_start < 0) {
        if (avformat_write_header(rec, NULL) < 0) {
            av_packet_free(&pkt);
            return -1;
        }
        rec_start = av_gettime_relative();
        rec_last = -1;
    }
    int64_t ms = (av_gettime_relative() - rec_start) / 1000;
    if (ms <= rec_last) ms = rec_last + 1;  /* the .mp4 needs rising timestamps */
    AVRational tb = rec->streams[0]->time_base;
    /* the last frame keeps the gap before it as its duration; with none it would not be played */
    pkt->duration = av_rescale_q(ms - rec_last, (AVRational){1, 1000}, tb);
    rec_last = ms;
    pkt->pts = pkt->dts = av_rescale_q(ms, (AVRational){1, 1000}, tb);
    if (is_key(pkt->data, len)) pkt->flags |= AV_PKT_FLAG_KEY;
    int ret = av_write_frame(rec, pkt);
    av_packet_free(&pkt);
    return ret < 0 ? -1 : len;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_VideoDecRec_closeRecord(JNIEnv *env, jclass cls) {
    if (!rec) return;
    if (rec_start >= 0) av_write_trailer(rec);
    avio_closep(&rec->pb);
    avformat_free_context(rec);
    rec = NULL;
}
