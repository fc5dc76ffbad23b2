/*
 * Stand-in for the camera SDK's native library libAdpcmCodec, which cannot be had here.
 * It implements alranix.ufo.sdk.codec.AdpcmCodec.decode: IMA ADPCM, 4 bits a sample, 8 kHz mono,
 * decoded to 16-bit little-endian PCM. Each call (one chunk from the camera) stands on its own:
 * it starts from predictor 0 and step index 0, so a lost chunk or a new link changes nothing after
 * it. Nibble order: the high nibble of each byte is the earlier sample (the camera stand-in codes
 * each chunk from that same state, in that order).
 */
#include <jni.h>

static const int step_table[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
    50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
    337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
    2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
    15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
};
static const int index_table[8] = {-1, -1, -1, -1, 2, 4, 6, 8};

static int predictor;
static int step_index;

static int expand(int nibble) {
    int step = step_table[step_index];
    int diff = step >> 3;
    if (nibble & 4) diff += step;
    if (nibble & 2) diff += step >> 1;
    if (nibble & 1) diff += step >> 2;
    predictor += (nibble & 8) ? -diff : diff;
    if (predictor > 32767) predictor = 32767;
    if (predictor < -32768) predictor = -32768;
    step_index += index_table[nibble & 7];
    if (step_index < 0) step_index = 0;
    if (step_index > 88) step_index = 88;
    return predictor;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_AdpcmCodec_decode(JNIEnv *env, jclass cls, jbyteArray src, jint len, jbyteArray dst) {
    if (!src || !dst || len <= 0) return 0;
    jsize room = (*env)->GetArrayLength(env, dst) / 4;
    if (len > room) len = room;
    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dst, NULL);
    predictor = 0;
    step_index = 0;
    for (int i = 0; i < len; i++) {
        int b = in[i] & 0xff;
        int s1 = expand(b >> 4);
        int s2 = expand(b & 0x0f);
        out[4 * i] = (jbyte)(s1 & 0xff);
        out[4 * i + 1] = (jbyte)((s1 >> 8) & 0xff);
        out[4 * i + 2] = (jbyte)(s2 & 0xff);
        out[4 * i + 3] = (jbyte)((s2 >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, out, 0);
    return len * 4;
}
