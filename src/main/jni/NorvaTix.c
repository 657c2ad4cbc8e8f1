/*
 * NorvaTix: the native image routines behind GraffitiView.nativeBlur and
 * GraffitiView.nativeToneCurve.
 *
 * Pixels are read and written through the Java android.graphics.Bitmap methods
 * getWidth, getHeight, getPixels and setPixels, called over JNI, rather than
 * through the NDK bitmap API. The same code therefore runs on a device and on
 * the host under Robolectric. The values exchanged are unpremultiplied ARGB
 * ints, as getPixels and setPixels use them.
 *
 * Plain C, no library beyond libc. Built with:
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       src/main/jni/NorvaTix.c -o target/native/libNorvaTix.so
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* A bitmap's pixels copied into a Java int array. */
typedef struct {
    jint width;
    jint height;
    jintArray array;
} Pixels;

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
        (*env)->DeleteLocalRef(env, c);
    }
}

/* Reads the size of a bitmap. Returns 0 with a Java exception pending on failure. */
static int bitmapSize(JNIEnv *env, jobject bitmap, jint *width, jint *height)
{
    jclass cls;
    jmethodID getWidth, getHeight;

    if (bitmap == NULL) {
        throwNew(env, "java/lang/NullPointerException", "bitmap is null");
        return 0;
    }
    cls = (*env)->GetObjectClass(env, bitmap);
    getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    getHeight = getWidth != NULL ? (*env)->GetMethodID(env, cls, "getHeight", "()I") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (getHeight == NULL) {
        return 0;
    }
    *width = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    *height = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    return 1;
}

/*
 * Calls bitmap.getPixels or bitmap.setPixels (both take int[] pixels, int offset,
 * int stride, int x, int y, int width, int height) for a width x height area at 0,0.
 */
static int transferPixels(JNIEnv *env, jobject bitmap, const char *method,
                          jintArray array, jint width, jint height)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, bitmap, mid, array, 0, width, 0, 0, width, height);
    return !(*env)->ExceptionCheck(env);
}

/* Copies all pixels of a bitmap into a new Java int array. */
static int readPixels(JNIEnv *env, jobject bitmap, Pixels *out)
{
    out->array = NULL;
    if (!bitmapSize(env, bitmap, &out->width, &out->height)) {
        return 0;
    }
    if (out->width <= 0 || out->height <= 0) {
        return 1;
    }
    if ((int64_t) out->width * out->height > INT32_MAX) {
        throwNew(env, "java/lang/OutOfMemoryError", "bitmap too large");
        return 0;
    }
    out->array = (*env)->NewIntArray(env, out->width * out->height);
    if (out->array == NULL) {
        return 0;
    }
    return transferPixels(env, bitmap, "getPixels", out->array, out->width, out->height);
}

#define A(p) (((uint32_t) (p) >> 24) & 0xff)
#define R(p) (((uint32_t) (p) >> 16) & 0xff)
#define G(p) (((uint32_t) (p) >> 8) & 0xff)
#define B(p) ((uint32_t) (p) & 0xff)

#define MAX_RADIUS 16000

static inline int clampIndex(int i, int n)
{
    return i < 0 ? 0 : (i >= n ? n - 1 : i);
}

/*
 * Box blur of radius r over a w x h image, in place: every pixel becomes the mean of
 * the (2r+1) x (2r+1) square around it, with coordinates outside the image clamped
 * to the nearest edge pixel. Colour is averaged weighted by alpha (that is, in
 * premultiplied form) so transparent pixels lend no colour to their neighbours; a
 * flat area comes out exactly as it went in. Done as a horizontal pass into
 * per-channel sums and a vertical pass over those sums, each with a sliding window.
 */
static int boxBlur(jint *px, int w, int h, int r)
{
    size_t n = (size_t) w * h;
    /* Horizontal sums: alpha and alpha-weighted colour. Each fits in 32 bits, since
     * the caller caps r at MAX_RADIUS: 255 * 255 * (2 * r + 1) < 2^32. */
    uint32_t *hs = malloc(n * 4 * sizeof(uint32_t));
    uint64_t *vs = malloc((size_t) w * 4 * sizeof(uint64_t));
    uint64_t count = (uint64_t) (2 * r + 1) * (uint64_t) (2 * r + 1);
    int x, y, c;

    if (hs == NULL || vs == NULL) {
        free(hs);
        free(vs);
        return 0;
    }

    for (y = 0; y < h; y++) {
        const jint *row = px + (size_t) y * w;
        uint32_t *out = hs + (size_t) y * w * 4;
        uint32_t sa = 0, sr = 0, sg = 0, sb = 0;
        for (x = -r; x <= r; x++) {
            uint32_t p = (uint32_t) row[clampIndex(x, w)], a = A(p);
            sa += a;
            sr += R(p) * a;
            sg += G(p) * a;
            sb += B(p) * a;
        }
        for (x = 0; x < w; x++) {
            uint32_t pOut, pIn, a;
            out[x * 4] = sa;
            out[x * 4 + 1] = sr;
            out[x * 4 + 2] = sg;
            out[x * 4 + 3] = sb;
            pOut = (uint32_t) row[clampIndex(x - r, w)];
            pIn = (uint32_t) row[clampIndex(x + r + 1, w)];
            a = A(pOut);
            sa -= a; sr -= R(pOut) * a; sg -= G(pOut) * a; sb -= B(pOut) * a;
            a = A(pIn);
            sa += a; sr += R(pIn) * a; sg += G(pIn) * a; sb += B(pIn) * a;
        }
    }

    memset(vs, 0, (size_t) w * 4 * sizeof(uint64_t));
    for (y = -r; y <= r; y++) {
        const uint32_t *row = hs + (size_t) clampIndex(y, h) * w * 4;
        for (x = 0; x < w * 4; x++) {
            vs[x] += row[x];
        }
    }
    for (y = 0; y < h; y++) {
        const uint32_t *rowOut = hs + (size_t) clampIndex(y - r, h) * w * 4;
        const uint32_t *rowIn = hs + (size_t) clampIndex(y + r + 1, h) * w * 4;
        jint *dst = px + (size_t) y * w;
        for (x = 0; x < w; x++) {
            const uint64_t *s = vs + x * 4;
            uint32_t a = 0, rgb[3] = {0, 0, 0};
            if (s[0] > 0) {
                a = (uint32_t) ((s[0] + count / 2) / count);
                for (c = 0; c < 3; c++) {
                    rgb[c] = (uint32_t) ((s[c + 1] + s[0] / 2) / s[0]);
                }
            }
            dst[x] = (jint) ((a << 24) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2]);
        }
        for (x = 0; x < w * 4; x++) {
            vs[x] += (uint64_t) rowIn[x] - rowOut[x];
        }
    }

    free(hs);
    free(vs);
    return 1;
}

/* Contrast S curve for one 0..255 channel: 0 and 255 stay, quarter tones move apart. */
static void buildSCurve(jint lut[256])
{
    /* Blend of the identity with smoothstep (3t^2 - 2t^3), strength 0.75: slope 0.25
     * at black and white, 1.75 at mid grey. 64 -> 46, 128 -> 128, 192 -> 209. It is
     * symmetric, f(255 - v) = 255 - f(v), and monotonic. */
    const double strength = 0.75;
    int i;
    for (i = 0; i < 256; i++) {
        double t = i / 255.0;
        double s = t * t * (3.0 - 2.0 * t);
        double v = (t + strength * (s - t)) * 255.0 + 0.5;
        lut[i] = v < 0 ? 0 : (v > 255 ? 255 : (jint) v);
    }
}

/*
 * Reads the pixels of from into src and returns them, packed into rows of the area
 * that from and to share (*w x *h); release them with ReleaseIntArrayElements. Returns
 * NULL when there is nothing to write or a Java exception is pending.
 */
static jint *readSharedArea(JNIEnv *env, jobject from, jobject to, Pixels *src, jint *w, jint *h)
{
    jint dw, dh, y;
    jint *px;

    if (!readPixels(env, from, src)) {
        return NULL;
    }
    if (!bitmapSize(env, to, &dw, &dh)) {
        return NULL;
    }
    *w = src->width < dw ? src->width : dw;
    *h = src->height < dh ? src->height : dh;
    if (*w <= 0 || *h <= 0) {
        return NULL;
    }
    px = (*env)->GetIntArrayElements(env, src->array, NULL);
    if (px != NULL && *w != src->width) {
        /* Repack rows to the shared width; the stride is then w. */
        for (y = 1; y < *h; y++) {
            memmove(px + (size_t) y * *w, px + (size_t) y * src->width, (size_t) *w * sizeof(jint));
        }
    }
    return px;
}

/*
 * Writes into dest a blur of source with a radius of radius pixels. The bitmaps should
 * have one size; with different sizes the area they share is written. A radius of 0 or
 * less copies source. print is a diagnostic flag of the callers and changes nothing.
 */
JNIEXPORT void JNICALL
Java_norvatix_photo_android_app_addquick_GraffitiView_nativeBlur(JNIEnv *env, jobject thiz,
        jobject source, jobject dest, jint radius, jint print)
{
    Pixels src;
    jint w, h;
    jint *px;
    int ok;

    (void) thiz;
    (void) print;
    px = readSharedArea(env, source, dest, &src, &w, &h);
    if (px == NULL) {
        return;
    }
    ok = 1;
    if (radius > 0) {
        /* At the longer side every window already spans the whole picture. */
        jint r = w > h ? w : h;
        r = radius < r ? radius : r;
        ok = boxBlur(px, w, h, r < MAX_RADIUS ? r : MAX_RADIUS);
    }
    (*env)->ReleaseIntArrayElements(env, src.array, px, 0);
    if (!ok) {
        throwNew(env, "java/lang/OutOfMemoryError", "nativeBlur: no memory for the blur");
        return;
    }
    transferPixels(env, dest, "setPixels", src.array, w, h);
    (*env)->DeleteLocalRef(env, src.array);
}

/*
 * Writes into dest the picture of source through a tone curve. Filter 1 is a contrast
 * S curve on red, green and blue; alpha is kept. Any other filter copies source as it
 * is. log is a diagnostic flag of the callers and changes nothing.
 */
JNIEXPORT void JNICALL
Java_norvatix_photo_android_app_addquick_GraffitiView_nativeToneCurve(JNIEnv *env, jobject thiz,
        jobject dest, jobject source, jint filter, jint log)
{
    Pixels src;
    jint w, h;
    size_t i;
    jint *px;
    jint lut[256];

    (void) thiz;
    (void) log;
    px = readSharedArea(env, source, dest, &src, &w, &h);
    if (px == NULL) {
        return;
    }
    if (filter == 1) {
        buildSCurve(lut);
        for (i = 0; i < (size_t) w * h; i++) {
            uint32_t p = (uint32_t) px[i];
            px[i] = (jint) ((A(p) << 24) | ((uint32_t) lut[R(p)] << 16)
                    | ((uint32_t) lut[G(p)] << 8) | (uint32_t) lut[B(p)]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, src.array, px, 0);
    transferPixels(env, dest, "setPixels", src.array, w, h);
    (*env)->DeleteLocalRef(env, src.array);
}
