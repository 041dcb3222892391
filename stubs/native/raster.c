/*
 * Stand-in for the native engine's rasters (JNI of com.esri.core.raster.FileRasterSource and
 * com.esri.core.internal.map.RasterLayerInternal), compiled into libruntimecore_java.so. It reads
 * no raster file: a source is a handle from a counter that keeps its path (its name is the file's
 * name) and the spatial reference that Java projects it to (none, 0, before); it has no extent,
 * size, bands, format or statistics and builds no pyramid. A raster layer is a layer of engine.h
 * that takes its source's spatial reference and keeps its renderer's JSON and image adjustments;
 * nothing is drawn.
 */
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define RASTER(name) Java_com_esri_core_raster_FileRasterSource_##name
#define RASTER_LAYER(name) Java_com_esri_core_internal_map_RasterLayerInternal_##name

typedef struct {
	char *path; /* NULL once closed */
	jint wkid;
	char *wkt;
} source;

static source *sources; /* index = handle - 1 */
static jlong sourceCount;

/* with the lock held */
static source *find(jlong handle) {
	return handle > 0 && handle <= sourceCount && sources[handle - 1].path != NULL ? &sources[handle - 1] : NULL;
}

JNIEXPORT jlong JNICALL RASTER(nativeCreate)(JNIEnv *env, jobject self, jstring path, jboolean isGdb) {
	char *copy = engine_string(env, path);
	engine_lock();
	sources = realloc(sources, (sourceCount + 1) * sizeof(source));
	sources[sourceCount] = (source) { copy, 0, NULL };
	jlong handle = ++sourceCount;
	engine_unlock();
	return handle;
}

JNIEXPORT jstring JNICALL RASTER(nativeGetPath)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	source *s = find(handle);
	jstring path = engine_jstring(env, s != NULL ? s->path : NULL);
	engine_unlock();
	return path;
}

JNIEXPORT jstring JNICALL RASTER(nativeGetName)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	source *s = find(handle);
	const char *slash = s != NULL ? strrchr(s->path, '/') : NULL;
	jstring name = engine_jstring(env, slash != NULL ? slash + 1 : s != NULL ? s->path : NULL);
	engine_unlock();
	return name;
}

JNIEXPORT jdoubleArray JNICALL RASTER(nativeGetExtent)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
}

JNIEXPORT jint JNICALL RASTER(nativeGetHeight)(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

JNIEXPORT jint JNICALL RASTER(nativeGetWidth)(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

JNIEXPORT jint JNICALL RASTER(nativeGetBandCount)(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

JNIEXPORT jobjectArray JNICALL RASTER(nativeGetBandNames)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
}

JNIEXPORT jstring JNICALL RASTER(nativeGetFormat)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
}

JNIEXPORT jstring JNICALL RASTER(nativeGetCompressionType)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
}

JNIEXPORT jint JNICALL RASTER(nativeGetPixelType)(JNIEnv *env, jobject self, jlong handle) {
	return -1; /* PixelType.UNKNOWN */
}

JNIEXPORT void JNICALL RASTER(nativeBuildPyramid)(JNIEnv *env, jobject self, jlong handle, jint levels,
		jboolean skipFirstLevel, jint resampling, jstring compression) {
}

JNIEXPORT jboolean JNICALL RASTER(nativeComputeStatistics)(JNIEnv *env, jobject self, jlong handle, jint skipX,
		jint skipY, jdoubleArray ignore) {
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RASTER(nativeDeleteStatistics)(JNIEnv *env, jobject self, jlong handle) {
	return JNI_FALSE;
}

JNIEXPORT void JNICALL RASTER(nativeProjectSR)(JNIEnv *env, jobject self, jlong handle, jint wkid, jstring wkt) {
	char *copy = engine_string(env, wkt);
	engine_lock();
	source *s = find(handle);
	if (s != NULL) {
		s->wkid = wkid;
		engine_set(&s->wkt, copy);
	} else
		free(copy);
	engine_unlock();
}

JNIEXPORT void JNICALL RASTER(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	source *s = find(handle);
	if (s != NULL) {
		engine_set(&s->path, NULL);
		engine_set(&s->wkt, NULL);
	}
	engine_unlock();
}

/* ---- RasterLayerInternal ---- */

JNIEXPORT jlong JNICALL RASTER_LAYER(createLayer)(JNIEnv *env, jclass cls, jobject rasterLayer) {
	return engine_new_layer(env, rasterLayer);
}

JNIEXPORT void JNICALL RASTER_LAYER(setRasterSource)(JNIEnv *env, jclass cls, jlong handle, jlong sourceId) {
	engine_lock();
	layer *l = engine_layer(handle);
	source *s = find(sourceId);
	if (l != NULL && s != NULL) {
		l->wkid = s->wkid;
		engine_set(&l->wkt, s->wkt != NULL ? strdup(s->wkt) : NULL);
	}
	engine_unlock();
}

JNIEXPORT void JNICALL RASTER_LAYER(nativeSetRenderer)(JNIEnv *env, jclass cls, jlong handle, jstring json) {
	engine_set_layer_text(env, handle, json, offsetof(layer, renderer));
}

JNIEXPORT jint JNICALL RASTER_LAYER(getSpatialReferenceId)(JNIEnv *env, jclass cls, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jint wkid = l != NULL ? l->wkid : 0;
	engine_unlock();
	return wkid;
}

#define FLOAT_PROPERTY(name, field) ENGINE_FLOAT_PROPERTY(RASTER_LAYER(set##name), RASTER_LAYER(get##name), field)

FLOAT_PROPERTY(Brightness, brightness)
FLOAT_PROPERTY(Contrast, contrast)
FLOAT_PROPERTY(Gamma, gamma)
