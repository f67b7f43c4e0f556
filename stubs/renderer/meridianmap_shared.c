/*
 * Stand-in for the native map renderer `meridianmap-shared` that MapJNILib loads. The real
 * renderer draws the map's SVG, its markers, the location dot and the directions path with
 * OpenGL ES; this stand-in draws nothing. It keeps what it is given (the map file and its size,
 * the transform, each committed marker's id and map position, the location dot, the directions
 * path), returns each transaction's id, and hit-tests markers at screen points through the
 * transform. Built by the Maven build with gcc for this machine into libmeridianmap-shared.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_MARKERS 4096
#define HIT_RADIUS 24.0f

static char map_path[4096];
static float map_width, map_height;
static float transform[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
static jlong marker_ids[MAX_MARKERS];
static float marker_x[MAX_MARKERS], marker_y[MAX_MARKERS];
static int marker_count;
static int has_dot;
static float dot[5];
static float *path_points;
static int path_count;
static int path_step = -1;
static float map_scale = 1.0f;
static int background_color;

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_valrorio_meridian_maprender_MapJNILib_##name

JNI(void, onSurfaceCreated)(JNIEnv *env, jclass cls) {}

JNI(void, onSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height) {}

/* Reads a number from attribute `name="..."` of the <svg> element, or from its viewBox. */
static float svg_size(const char *svg, const char *name, int viewbox_index) {
    char key[32];
    snprintf(key, sizeof key, " %s=\"", name);
    const char *p = strstr(svg, key);
    if (p) return strtof(p + strlen(key), NULL);
    p = strstr(svg, "viewBox=\"");
    if (!p) return 0;
    p += 9;
    float v[4] = {0};
    for (int i = 0; i < 4; i++) {
        char *end;
        v[i] = strtof(p, &end);
        p = end;
        while (*p == ' ' || *p == ',') p++;
    }
    return v[viewbox_index];
}

JNI(jboolean, onMapChanged)(JNIEnv *env, jclass cls, jstring jpath) {
    map_width = map_height = 0;
    map_path[0] = 0;
    if (!jpath) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    FILE *f = fopen(path, "rb");
    static char buf[65536];
    size_t n = 0;
    if (f) {
        n = fread(buf, 1, sizeof buf - 1, f);
        fclose(f);
    }
    buf[n] = 0;
    char *svg = f ? strstr(buf, "<svg") : NULL;
    if (svg) {
        char *close = strchr(svg, '>');
        if (close) *close = 0;
        map_width = svg_size(svg, "width", 2);
        map_height = svg_size(svg, "height", 3);
        snprintf(map_path, sizeof map_path, "%s", path);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return svg && map_width > 0 && map_height > 0 ? JNI_TRUE : JNI_FALSE;
}

JNI(void, onResume)(JNIEnv *env, jclass cls, jstring path) {}

JNI(void, onPause)(JNIEnv *env, jclass cls) {}

JNI(void, setTransform)(JNIEnv *env, jclass cls, jfloatArray values) {
    if (values && (*env)->GetArrayLength(env, values) >= 9)
        (*env)->GetFloatArrayRegion(env, values, 0, 9, transform);
}

JNI(void, clearMarkers)(JNIEnv *env, jclass cls) { marker_count = 0; }

JNI(void, setMapScale)(JNIEnv *env, jclass cls, jfloat ratio) { map_scale = ratio; }

JNI(jfloatArray, getMapRect)(JNIEnv *env, jclass cls) {
    float rect[4] = {0, 0, map_width, map_height};
    jfloatArray result = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, result, 0, 4, rect);
    return result;
}

JNI(void, setLocationDot)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat r, jfloat g, jfloat b) {
    float d[5] = {x, y, r, g, b};
    memcpy(dot, d, sizeof dot);
    has_dot = 1;
}

JNI(void, clearLocationDot)(JNIEnv *env, jclass cls) { has_dot = 0; }

static int find_marker(jlong id) {
    for (int i = 0; i < marker_count; i++)
        if (marker_ids[i] == id) return i;
    return -1;
}

JNI(jlong, commitTransaction)(JNIEnv *env, jclass cls, jobject tx) {
    jclass tx_class = (*env)->GetObjectClass(env, tx);
    jobject type = (*env)->CallObjectMethod(env, tx, (*env)->GetMethodID(env, tx_class, "getType", "()Lcom/valrorio/meridian/maps/Transaction$Type;"));
    jint ordinal = (*env)->CallIntMethod(env, type, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, type), "ordinal", "()I"));
    int remove = ordinal == 1; /* Transaction.Type.REMOVE */
    jobjectArray markers = (*env)->CallObjectMethod(env, tx, (*env)->GetMethodID(env, tx_class, "getMarkers", "()[Lcom/valrorio/meridian/maps/Marker;"));
    jsize count = markers ? (*env)->GetArrayLength(env, markers) : 0;
    for (jsize i = 0; i < count; i++) {
        jobject marker = (*env)->GetObjectArrayElement(env, markers, i);
        jclass marker_class = (*env)->GetObjectClass(env, marker);
        jlong id = (*env)->CallLongMethod(env, marker, (*env)->GetMethodID(env, marker_class, "getId", "()J"));
        int at = find_marker(id);
        if (remove) {
            if (at >= 0) {
                marker_count--;
                marker_ids[at] = marker_ids[marker_count];
                marker_x[at] = marker_x[marker_count];
                marker_y[at] = marker_y[marker_count];
            }
        } else {
            if (at < 0 && marker_count < MAX_MARKERS) at = marker_count++;
            if (at >= 0) {
                marker_ids[at] = id;
                marker_x[at] = (*env)->CallFloatMethod(env, marker, (*env)->GetMethodID(env, marker_class, "getX", "()F"));
                marker_y[at] = (*env)->CallFloatMethod(env, marker, (*env)->GetMethodID(env, marker_class, "getY", "()F"));
            }
        }
        (*env)->DeleteLocalRef(env, marker_class);
        (*env)->DeleteLocalRef(env, marker);
    }
    return (*env)->CallLongMethod(env, tx, (*env)->GetMethodID(env, tx_class, "getId", "()J"));
}

JNI(jboolean, onDrawFrame)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

JNI(void, setBackgroundColor)(JNIEnv *env, jclass cls, jint color) { background_color = color; }

static jlong texture_id(JNIEnv *env, jobject texture) {
    if (!texture) return -1;
    return (*env)->CallLongMethod(env, texture, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, texture), "getId", "()J"));
}

JNI(jlong, setLocationTexture)(JNIEnv *env, jclass cls, jobject texture) { return texture_id(env, texture); }

JNI(jlong, setAccuracyTexture)(JNIEnv *env, jclass cls, jobject texture) { return texture_id(env, texture); }

JNI(jboolean, setDirectionPath)(JNIEnv *env, jclass cls, jfloatArray points) {
    jsize n = points ? (*env)->GetArrayLength(env, points) : 0;
    free(path_points);
    path_points = NULL;
    path_count = 0;
    path_step = -1;
    if (n < 4 || n % 2) return JNI_FALSE;
    path_points = malloc(n * sizeof(float));
    (*env)->GetFloatArrayRegion(env, points, 0, n, path_points);
    path_count = n / 2;
    return JNI_TRUE;
}

JNI(jboolean, setDirectionStep)(JNIEnv *env, jclass cls, jint request_id, jint index) {
    if (!path_points || index < 0) return JNI_FALSE;
    path_step = index;
    return JNI_TRUE;
}

JNI(void, clearDirectionPath)(JNIEnv *env, jclass cls) {
    free(path_points);
    path_points = NULL;
    path_count = 0;
    path_step = -1;
}

/* The id of the committed marker nearest the screen point within HIT_RADIUS, else -1. */
JNI(jlong, hitTest)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    jlong best = -1;
    float best_d2 = HIT_RADIUS * HIT_RADIUS;
    for (int i = 0; i < marker_count; i++) {
        float sx = transform[0] * marker_x[i] + transform[1] * marker_y[i] + transform[2];
        float sy = transform[3] * marker_x[i] + transform[4] * marker_y[i] + transform[5];
        float d2 = (sx - x) * (sx - x) + (sy - y) * (sy - y);
        if (d2 <= best_d2) {
            best_d2 = d2;
            best = marker_ids[i];
        }
    }
    return best;
}
