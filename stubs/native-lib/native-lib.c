/*
 * Stand-in for the app's own native library "native-lib", whose source is not part of this
 * project. It is built for the host and loaded through java.library.path under Robolectric.
 * - Variables.functionB holds no key and decodes nothing: it writes the given bytes back as
 *   their decimal values separated by spaces, so callers get text of the form they parse.
 * - The renderer and text natives of WPRenderer and NativeGlText draw nothing: no GL runs here.
 * - The bitmap cache natives of NativeBitmapCache keep and hand back the bitmaps for real.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

JNIEXPORT jbyteArray JNICALL Java_com_zalrevio_Variables_functionB(JNIEnv *env, jclass cls,
        jbyteArray data, jobject context) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    char *out = malloc((size_t) n * 4 + 1);
    size_t len = 0;
    for (jsize i = 0; i < n; i++) {
        len += (size_t) sprintf(out + len, i ? " %d" : "%d", (unsigned char) in[i]);
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) len, (const jbyte *) out);
    free(out);
    return result;
}

/* NativeBitmapCache: a list of key and global reference pairs. */
struct entry { char *key; jobject bitmap; struct entry *next; };
static struct entry *cache;

static struct entry **find(JNIEnv *env, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    struct entry **e = &cache;
    while (*e && strcmp((*e)->key, k) != 0) e = &(*e)->next;
    (*env)->ReleaseStringUTFChars(env, key, k);
    return e;
}

static void drop(JNIEnv *env, struct entry **e) {
    struct entry *gone = *e;
    *e = gone->next;
    (*env)->DeleteGlobalRef(env, gone->bitmap);
    free(gone->key);
    free(gone);
}

JNIEXPORT jobject JNICALL Java_com_zalrevio_NativeBitmapCache_getBitmap(JNIEnv *env, jclass cls, jstring key) {
    struct entry **e = find(env, key);
    return *e ? (*env)->NewLocalRef(env, (*e)->bitmap) : NULL;
}

JNIEXPORT void JNICALL Java_com_zalrevio_NativeBitmapCache_putBitmap(JNIEnv *env, jclass cls, jstring key, jobject bitmap) {
    struct entry **e = find(env, key);
    if (*e) drop(env, e);
    if (bitmap == NULL) return;
    struct entry *added = malloc(sizeof *added);
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    added->key = strdup(k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    added->bitmap = (*env)->NewGlobalRef(env, bitmap);
    added->next = cache;
    cache = added;
}

JNIEXPORT void JNICALL Java_com_zalrevio_NativeBitmapCache_removeBitmap(JNIEnv *env, jclass cls, jstring key) {
    struct entry **e = find(env, key);
    if (*e) drop(env, e);
}

JNIEXPORT void JNICALL Java_com_zalrevio_NativeBitmapCache_purgeCache(JNIEnv *env, jclass cls) {
    while (cache) drop(env, &cache);
}

/* NativeGlText: no text is drawn here. */
JNIEXPORT jlong JNICALL Java_com_zalrevio_NativeGlText_glTextRendererInit(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_com_zalrevio_NativeGlText_setTextShadowShiftAndRatio(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_zalrevio_NativeGlText_setTextVpMatrixRenderer(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_zalrevio_NativeGlText_setTextColorRenderer(JNIEnv *env, jclass cls) {}

/* WPRenderer: the scene is not drawn here; every call returns at once. */
#define RENDERER_NOOP(name) \
    JNIEXPORT void JNICALL Java_com_zalrevio_WPRenderer_##name(JNIEnv *env, jclass cls) {}
RENDERER_NOOP(drawFrameNative)
RENDERER_NOOP(initNativeRenderer)
RENDERER_NOOP(onButtonPressedNative)
RENDERER_NOOP(setAlarmVisibleNative)
RENDERER_NOOP(setBackgroundNative)
RENDERER_NOOP(setBackgroundXOffsetNative)
RENDERER_NOOP(setButtonTitleNative)
RENDERER_NOOP(setButtonsAndTextFlaresNative)
RENDERER_NOOP(setButtonsPositionNative)
RENDERER_NOOP(setButtonsVisibleNative)
RENDERER_NOOP(setClockAdjustmentNative)
RENDERER_NOOP(setClockVisibleNative)
RENDERER_NOOP(setColorAndFontsNative)
RENDERER_NOOP(setDateVisibleNative)
RENDERER_NOOP(setDayNative)
RENDERER_NOOP(setDimCloudsNative)
RENDERER_NOOP(setIsTimeFormat24hNative)
RENDERER_NOOP(setNextAlarmNative)
RENDERER_NOOP(setSecondsVisibleNative)
RENDERER_NOOP(setShadowsNative)
RENDERER_NOOP(setShowOpenEffectNative)
RENDERER_NOOP(setStarsVisibleNative)
RENDERER_NOOP(setTimeVariablesNative)
RENDERER_NOOP(setWeatherAnimationVisibleNative)
RENDERER_NOOP(setWeatherConditionsVisibleNative)
RENDERER_NOOP(setWeatherNative)
RENDERER_NOOP(stopButtonAnimationNative)
RENDERER_NOOP(surfaceChangedNative)
