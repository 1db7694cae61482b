/*
 * Stand-in for the native library libusbthermapp: the USB thermal camera and its frame filters.
 * The maker's binary and the camera cannot be had here. The camera is replayed from a packet file
 * named by the environment variable USBTHERMAPP_DEVICE: whole packets of 221696 bytes, laid out
 * as the SDK reads them (serial at bytes 10-13, hardware 14-15, firmware 16-17, little endian).
 * The filters are small working replacements written from their callers in SyreLioAPI.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define BULK_SIZE 221696
#define STATE_OFFSET 8 /* byte offset of the state register, short 4 of the header */
#define STREAMING 2
#define FRAME_INTERVAL_NS 40000000LL /* about 25 frames a second */

static pthread_mutex_t camera_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject owner;        /* the DeviceIF that opened the camera last */
static unsigned char *packets;
static long packet_count;
static long next_packet;
static int state;
static jint frame_number = -1;
static long long last_frame_ns;

static long long now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static int is_owner(JNIEnv *env, jobject obj)
{
    return owner != NULL && (*env)->IsSameObject(env, obj, owner);
}

static void release_packets(void)
{
    free(packets);
    packets = NULL;
    packet_count = 0;
}

JNIEXPORT jint JNICALL Java_syrelio_sdk_DeviceIF_initUSB(JNIEnv *env, jobject obj)
{
    const char *path = getenv("USBTHERMAPP_DEVICE");
    FILE *file = path ? fopen(path, "rb") : NULL;
    if (file == NULL)
        return -1;
    fseek(file, 0, SEEK_END);
    long count = ftell(file) / BULK_SIZE;
    fseek(file, 0, SEEK_SET);
    unsigned char *data = malloc(count > 0 ? count * BULK_SIZE : 1);
    if (data == NULL || (long) fread(data, BULK_SIZE, count, file) != count) {
        free(data);
        fclose(file);
        return -1;
    }
    fclose(file);

    pthread_mutex_lock(&camera_lock);
    if (owner != NULL)
        (*env)->DeleteGlobalRef(env, owner);
    owner = (*env)->NewGlobalRef(env, obj);
    release_packets();
    packets = data;
    packet_count = count;
    next_packet = 0;
    state = 0;
    frame_number = -1;
    pthread_mutex_unlock(&camera_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_syrelio_sdk_DeviceIF_SendConfigurationHeader(JNIEnv *env, jobject obj,
        jbyteArray buffer, jint size)
{
    jbyte header[STATE_OFFSET + 2];
    if (size < (jint) sizeof header)
        return -1;
    (*env)->GetByteArrayRegion(env, buffer, 0, sizeof header, header);
    pthread_mutex_lock(&camera_lock);
    if (is_owner(env, obj))
        state = (short) ((header[STATE_OFFSET] & 0xFF) | (header[STATE_OFFSET + 1] & 0xFF) << 8);
    pthread_mutex_unlock(&camera_lock);
    return size;
}

JNIEXPORT jint JNICALL Java_syrelio_sdk_DeviceIF_GetNextFrame(JNIEnv *env, jobject obj, jbyteArray buffer,
        jint size)
{
    jint result = -1;
    pthread_mutex_lock(&camera_lock);
    if (is_owner(env, obj) && state == STREAMING && packet_count > 0 && size >= BULK_SIZE) {
        long long now = now_ns();
        if (frame_number < 0 || now - last_frame_ns >= FRAME_INTERVAL_NS) {
            (*env)->SetByteArrayRegion(env, buffer, 0, BULK_SIZE,
                    (const jbyte *) packets + next_packet * BULK_SIZE);
            next_packet = (next_packet + 1) % packet_count;
            frame_number = frame_number == 0x7fffffff ? 0 : frame_number + 1;
            last_frame_ns = now;
        }
        result = frame_number;
    }
    pthread_mutex_unlock(&camera_lock);
    return result;
}

JNIEXPORT void JNICALL Java_syrelio_sdk_DeviceIF_CloseUSB(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&camera_lock);
    if (is_owner(env, obj)) {
        release_packets();
        (*env)->DeleteGlobalRef(env, owner);
        owner = NULL;
    }
    pthread_mutex_unlock(&camera_lock);
}

/* Gain correction: steps gform by one toward holding the mean raw sample at 8192. */
JNIEXPORT jshort JNICALL Java_syrelio_sdk_SyreLioAPI_Func1(JNIEnv *env, jobject obj, jbyteArray buffer,
        jint len, jint wid, jint hei, jshort gform)
{
    jsize bytes = (*env)->GetArrayLength(env, buffer);
    long pixels = (long) wid * hei;
    if (pixels <= 0 || 2 * (len + pixels) > bytes)
        return gform;
    jbyte *raw = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
    double sum = 0;
    for (long i = 0; i < pixels; ++i) {
        long at = 2 * (len + i);
        sum += (raw[at] & 0xFF) | (raw[at + 1] & 0xFF) << 8;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, buffer, raw, JNI_ABORT);
    double mean = sum / pixels;
    if (mean < 8192)
        return gform + 1;
    if (mean > 8192)
        return gform - 1;
    return gform;
}

/* Sets every pixel listed in the null indices to the centre value; returns how many were set. */
JNIEXPORT jint JNICALL Java_syrelio_sdk_SyreLioAPI_Func2(JNIEnv *env, jobject obj, jintArray frame,
        jintArray indices, jint len, jint wid, jint hei, jint div, jint center)
{
    jsize size = (*env)->GetArrayLength(env, frame);
    if (len > (*env)->GetArrayLength(env, indices))
        len = (*env)->GetArrayLength(env, indices);
    jint *values = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
    jint *null_indices = (*env)->GetPrimitiveArrayCritical(env, indices, NULL);
    jint set = 0;
    for (jint i = 0; i < len; ++i) {
        if (null_indices[i] >= 0 && null_indices[i] < size) {
            values[null_indices[i]] = center;
            ++set;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, indices, null_indices, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, frame, values, 0);
    return set;
}

/*
 * Copies the clamped frame into the output shorts and fills the byte table (index value + 32768):
 * the frame's range, kept within min..max, maps onto 0..255. With scale above 0, that fraction of
 * the pixels at each end is left out when the lowest and highest are taken.
 */
JNIEXPORT jint JNICALL Java_syrelio_sdk_SyreLioAPI_Func3(JNIEnv *env, jobject obj, jshortArray output,
        jshortArray input, jbyteArray table, jint wid, jint hei, jint len, jfloat scale, jint min, jint max)
{
    static long histogram[65536];
    long pixels = (long) wid * hei;
    if (pixels <= 0 || pixels > (*env)->GetArrayLength(env, input)
            || pixels > (*env)->GetArrayLength(env, output) || (*env)->GetArrayLength(env, table) < 65536)
        return -1;
    jshort *frame = (*env)->GetShortArrayElements(env, input, NULL);
    (*env)->SetShortArrayRegion(env, output, 0, pixels, frame);
    memset(histogram, 0, sizeof histogram);
    for (long i = 0; i < pixels; ++i)
        histogram[frame[i] + 32768]++;
    (*env)->ReleaseShortArrayElements(env, input, frame, JNI_ABORT);

    long skip = scale > 0 ? (long) (pixels * scale) : 0;
    if (skip >= pixels)
        skip = pixels - 1;
    int lowest = 0, highest = 65535;
    for (long seen = 0; (seen += histogram[lowest]) <= skip; ++lowest)
        ;
    for (long seen = 0; (seen += histogram[highest]) <= skip; --highest)
        ;
    lowest -= 32768;
    highest -= 32768;
    if (lowest < min)
        lowest = min;
    if (highest > max)
        highest = max;

    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, table, NULL);
    for (int value = -32768; value < 32768; ++value) {
        int level;
        if (value <= lowest)
            level = 0;
        else if (value >= highest)
            level = 255;
        else
            level = (int) ((long) (value - lowest) * 255 / (highest - lowest));
        bytes[value + 32768] = (jbyte) level;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, table, bytes, 0);
    return 0;
}
