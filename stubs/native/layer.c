/*
 * Stand-in for the native engine's layers (JNI of com.esri.map.Layer, GroupLayerBase,
 * DynamicLayer, TiledMapServiceLayer, WmsDynamicMapServiceLayer,
 * com.esri.client.local.ArcGISLocalTiledLayer), compiled into
 * libruntimecore_java.so. It holds the layer table of engine.h: handles from a counter, the state
 * that Java sets and reads back (visibility, opacity, name, scales, extents, image adjustments,
 * group children, tiling scheme). Tiles and images handed in are dropped: nothing is drawn; map.c
 * asks for them. A local tile cache is read only for what Java asks of it, and only as an exploded
 * cache folder: the WKID and resolutions of its conf.xml, the extent of its conf.cdi (a packed
 * .tpk file gives no spatial reference (-1), no levels and no extent).
 */
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define LAYER(name) Java_com_esri_map_Layer_##name
#define GROUP(name) Java_com_esri_map_GroupLayerBase_##name
#define DYNAMIC(name) Java_com_esri_map_DynamicLayer_##name
#define TILED(name) Java_com_esri_map_TiledMapServiceLayer_##name
#define WMS(name) Java_com_esri_map_WmsDynamicMapServiceLayer_##name
#define LOCAL_TILED(name) Java_com_esri_client_local_ArcGISLocalTiledLayer_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static layer **layers; /* index = handle; slot 0 unused */
static jlong layerCount, layerCapacity;

void engine_lock(void) {
	pthread_mutex_lock(&lock);
}

void engine_unlock(void) {
	pthread_mutex_unlock(&lock);
}

jlong engine_new_layer(JNIEnv *env, jobject self) {
	layer *l = calloc(1, sizeof(layer));
	l->self = self != NULL ? (*env)->NewWeakGlobalRef(env, self) : NULL;
	l->visible = JNI_TRUE;
	l->opacity = 1;
	l->gamma = 1;
	l->bufferFactor = 1;
	l->wkid = -1;
	l->nextGraphicId = 1;
	engine_lock();
	if (layerCount + 1 >= layerCapacity) {
		layerCapacity = layerCapacity ? 2 * layerCapacity : 64;
		layers = realloc(layers, layerCapacity * sizeof(layer *));
	}
	jlong handle = ++layerCount;
	layers[handle] = l;
	engine_unlock();
	return handle;
}

layer *engine_layer(jlong handle) {
	return handle > 0 && handle <= layerCount ? layers[handle] : NULL;
}

void engine_release_layer(JNIEnv *env, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL) {
		layers[handle] = NULL;
		for (int i = 0; i < l->graphicCount; i++) {
			graphic *g = &l->graphics[i];
			free(g->symbol);
			free(g->attributes);
			free(g->infoTemplate);
			free(g->shape);
		}
		free(l->graphics);
		free(l->children);
		free(l->selection);
		free(l->resolutions);
		free(l->name);
		free(l->wkt);
		free(l->renderer);
		if (l->self != NULL)
			(*env)->DeleteWeakGlobalRef(env, l->self);
		free(l);
	}
	engine_unlock();
}

char *engine_string(JNIEnv *env, jstring s) {
	if (s == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

jstring engine_jstring(JNIEnv *env, const char *s) {
	return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

void engine_set(char **field, char *value) {
	free(*field);
	*field = value;
}

jboolean engine_set_layer_text(JNIEnv *env, jlong handle, jstring value, size_t offset) {
	char *copy = engine_string(env, value);
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		engine_set((char **) ((char *) l + offset), copy);
	else
		free(copy);
	engine_unlock();
	return l != NULL ? JNI_TRUE : JNI_FALSE;
}

jbyteArray engine_layer_bytes(JNIEnv *env, jlong handle, size_t offset) {
	engine_lock();
	layer *l = engine_layer(handle);
	char *text = l != NULL ? *(char **) ((char *) l + offset) : NULL;
	jbyteArray a = NULL;
	if (text != NULL) {
		a = (*env)->NewByteArray(env, strlen(text));
		(*env)->SetByteArrayRegion(env, a, 0, strlen(text), (jbyte *) text);
	}
	engine_unlock();
	return a;
}

jdoubleArray engine_doubles(JNIEnv *env, const double *values, int n) {
	jdoubleArray a = (*env)->NewDoubleArray(env, n);
	(*env)->SetDoubleArrayRegion(env, a, 0, n, values);
	return a;
}

int engine_shape_box(const jbyte *shape, jsize length, double box[4]) {
	if (shape == NULL || length < 4)
		return 0;
	int type;
	memcpy(&type, shape, 4); /* the stand-in targets little-endian x86-64 and aarch64 */
	if (type == 1 && length >= 20) {
		memcpy(box, shape + 4, 16);
		box[2] = box[0];
		box[3] = box[1];
		return 1;
	}
	if ((type == 3 || type == 5 || type == 8) && length >= 36) {
		memcpy(box, shape + 4, 32);
		return 1;
	}
	return 0;
}

static void grow(double box[4], const double add[4], int *has) {
	if (!*has) {
		memcpy(box, add, 4 * sizeof(double));
		*has = 1;
		return;
	}
	if (add[0] < box[0]) box[0] = add[0];
	if (add[1] < box[1]) box[1] = add[1];
	if (add[2] > box[2]) box[2] = add[2];
	if (add[3] > box[3]) box[3] = add[3];
}

int engine_full_extent(layer *l, double box[4]) {
	int has = 0;
	if (l->hasExtent && (l->extent[0] < l->extent[2] || l->extent[1] < l->extent[3])) {
		memcpy(box, l->extent, sizeof(l->extent));
		return 1;
	}
	double b[4];
	for (int i = 0; i < l->graphicCount; i++)
		if (engine_shape_box(l->graphics[i].shape, l->graphics[i].shapeLength, b))
			grow(box, b, &has);
	for (int i = 0; i < l->childCount; i++) {
		layer *child = engine_layer(l->children[i]);
		if (child != NULL && engine_full_extent(child, b))
			grow(box, b, &has);
	}
	return has;
}

void engine_set_extent(layer *l, jint wkid, char *wkt, double xmin, double ymin, double xmax, double ymax) {
	l->wkid = wkid;
	engine_set(&l->wkt, wkt);
	l->extent[0] = xmin;
	l->extent[1] = ymin;
	l->extent[2] = xmax;
	l->extent[3] = ymax;
	l->hasExtent = 1;
	l->initialized = 1;
}

/* A layer's spatial reference and full extent as its Java side hands them in when it initializes. */
jboolean engine_initialize(JNIEnv *env, jlong handle, jint wkid, jstring wkt, double xmin, double ymin,
		double xmax, double ymax) {
	char *copy = engine_string(env, wkt);
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		engine_set_extent(l, wkid, copy, xmin, ymin, xmax, ymax);
	else
		free(copy);
	engine_unlock();
	engine_layer_initialized(env, handle);
	return l != NULL ? JNI_TRUE : JNI_FALSE;
}

/* ---- Layer ---- */

JNIEXPORT void JNICALL LAYER(nativeSetInitialExtent)(JNIEnv *env, jobject self, jlong handle, jdouble xmin,
		jdouble ymin, jdouble xmax, jdouble ymax) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL) {
		double e[4] = { xmin, ymin, xmax, ymax };
		memcpy(l->initialExtent, e, sizeof(e));
		l->hasInitialExtent = 1;
	}
	engine_unlock();
}

JNIEXPORT jdoubleArray JNICALL LAYER(navtiveGetInitialExtent)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jdoubleArray a = l != NULL && l->hasInitialExtent ? engine_doubles(env, l->initialExtent, 4) : NULL;
	engine_unlock();
	return a;
}

JNIEXPORT jdoubleArray JNICALL LAYER(nativeGetFullExtent)(JNIEnv *env, jobject self, jlong handle) {
	double box[4];
	engine_lock();
	layer *l = engine_layer(handle);
	jdoubleArray a = l != NULL && engine_full_extent(l, box) ? engine_doubles(env, box, 4) : NULL;
	engine_unlock();
	return a;
}

JNIEXPORT void JNICALL LAYER(nativeSetVisible)(JNIEnv *env, jobject self, jlong handle, jboolean visible) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->visible = visible;
	engine_unlock();
}

JNIEXPORT void JNICALL LAYER(nativeSetOpacity)(JNIEnv *env, jobject self, jlong handle, jfloat opacity) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->opacity = opacity;
	engine_unlock();
}

/* A layer that Java releases (one that failed, say) no longer holds its map's spatial reference back. */
JNIEXPORT void JNICALL LAYER(nativeRelease)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	jlong map = engine_layer(handle) != NULL ? engine_layer(handle)->map : 0;
	engine_unlock();
	engine_release_layer(env, handle);
	engine_map_changed(env, map);
}

/* Locking a layer guards its native data against the render thread, which the stand-in lacks. */
JNIEXPORT jlong JNICALL LAYER(nativeLock)(JNIEnv *env, jobject self, jlong handle) {
	return handle;
}

JNIEXPORT jlong JNICALL LAYER(nativeUnlock)(JNIEnv *env, jobject self, jlong handle) {
	return handle;
}

JNIEXPORT void JNICALL LAYER(nativeSetName)(JNIEnv *env, jobject self, jlong handle, jstring name) {
	engine_set_layer_text(env, handle, name, offsetof(layer, name));
}

JNIEXPORT void JNICALL LAYER(nativeSetMinScale)(JNIEnv *env, jobject self, jlong handle, jdouble scale) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->minScale = scale;
	engine_unlock();
}

JNIEXPORT jdouble JNICALL LAYER(nativeGetMinScale)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jdouble scale = l != NULL ? l->minScale : 0;
	engine_unlock();
	return scale;
}

JNIEXPORT void JNICALL LAYER(nativeSetMaxScale)(JNIEnv *env, jobject self, jlong handle, jdouble scale) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->maxScale = scale;
	engine_unlock();
}

JNIEXPORT jdouble JNICALL LAYER(nativeGetMaxScale)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jdouble scale = l != NULL ? l->maxScale : 0;
	engine_unlock();
	return scale;
}

/* ---- GroupLayerBase: the children's handles in order ---- */

JNIEXPORT jlong JNICALL GROUP(nativeCreateLayer)(JNIEnv *env, jobject self) {
	jlong handle = engine_new_layer(env, self);
	engine_lock();
	engine_layer(handle)->kind = LAYER_GROUP;
	engine_unlock();
	return handle;
}

JNIEXPORT jint JNICALL GROUP(nativeLayerCount)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jint n = l != NULL ? l->childCount : 0;
	engine_unlock();
	return n;
}

/* Inserts the child at position (0..count), on the group's map; returns 0 for a bad group or
 * position. */
static int insert_child(jlong handle, jlong child, jint position) {
	int done = 0;
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL && position >= 0 && position <= l->childCount) {
		if (l->childCount == l->childCapacity) {
			l->childCapacity = l->childCapacity ? 2 * l->childCapacity : 8;
			l->children = realloc(l->children, l->childCapacity * sizeof(jlong));
		}
		memmove(l->children + position + 1, l->children + position,
				(l->childCount - position) * sizeof(jlong));
		l->children[position] = child;
		l->childCount++;
		layer *c = engine_layer(child);
		if (c != NULL)
			c->map = l->map;
		done = 1;
	}
	engine_unlock();
	return done;
}

JNIEXPORT jint JNICALL GROUP(nativeAddLayer)(JNIEnv *env, jobject self, jlong handle, jlong child) {
	engine_lock();
	layer *l = engine_layer(handle);
	jint position = l != NULL ? l->childCount : -1;
	engine_unlock();
	position = position >= 0 && insert_child(handle, child, position) ? position : -1;
	engine_layer_initialized(env, child);
	return position;
}

JNIEXPORT jboolean JNICALL GROUP(nativeInsertLayer)(JNIEnv *env, jobject self, jlong handle, jlong child,
		jint position) {
	int done = insert_child(handle, child, position);
	engine_layer_initialized(env, child);
	return done ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL GROUP(nativeRemoveLayer)(JNIEnv *env, jobject self, jlong handle, jint position) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL && position >= 0 && position < l->childCount) {
		layer *c = engine_layer(l->children[position]);
		if (c != NULL)
			c->map = 0;
		memmove(l->children + position, l->children + position + 1,
				(l->childCount - position - 1) * sizeof(jlong));
		l->childCount--;
	}
	engine_unlock();
}

JNIEXPORT void JNICALL GROUP(nativeClear)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->childCount = 0;
	engine_unlock();
}

JNIEXPORT jdoubleArray JNICALL GROUP(nativeGetGroupLayerFullExtent)(JNIEnv *env, jobject self, jlong handle) {
	return LAYER(nativeGetFullExtent)(env, self, handle);
}

JNIEXPORT jboolean JNICALL GROUP(nativeCheckSpatialReference)(JNIEnv *env, jobject self, jlong handle,
		jint wkid, jstring wkt) {
	char *copy = engine_string(env, wkt);
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL) {
		l->wkid = wkid;
		engine_set(&l->wkt, copy);
	} else
		free(copy);
	engine_unlock();
	return l != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL GROUP(nativeReorderLayer)(JNIEnv *env, jobject self, jlong handle, jint from,
		jint to) {
	jboolean done = JNI_FALSE;
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL && from >= 0 && from < l->childCount && to >= 0 && to < l->childCount) {
		jlong child = l->children[from];
		if (from < to)
			memmove(l->children + from, l->children + from + 1, (to - from) * sizeof(jlong));
		else
			memmove(l->children + to + 1, l->children + to, (from - to) * sizeof(jlong));
		l->children[to] = child;
		done = JNI_TRUE;
	}
	engine_unlock();
	return done;
}

/* ---- image adjustments of dynamic and tiled layers ---- */

#define FLOAT_PROPERTY(prefix, name, field) ENGINE_FLOAT_PROPERTY(prefix(nativeSet##name), prefix(nativeGet##name), field)

FLOAT_PROPERTY(DYNAMIC, Brightness, brightness)
FLOAT_PROPERTY(DYNAMIC, Contrast, contrast)
FLOAT_PROPERTY(DYNAMIC, Gamma, gamma)
FLOAT_PROPERTY(TILED, Brightness, brightness)
FLOAT_PROPERTY(TILED, Contrast, contrast)
FLOAT_PROPERTY(TILED, Gamma, gamma)
FLOAT_PROPERTY(TILED, BufferExpansionFactor, bufferFactor)

/* ---- DynamicLayer ---- */

static jlong create(JNIEnv *env, jobject self, int kind) {
	jlong handle = engine_new_layer(env, self);
	engine_lock();
	engine_layer(handle)->kind = kind;
	engine_layer(handle)->asked[0] = -1;
	engine_unlock();
	return handle;
}

JNIEXPORT jlong JNICALL DYNAMIC(nativeCreateLayer)(JNIEnv *env, jobject self) {
	return create(env, self, LAYER_DYNAMIC);
}

JNIEXPORT jboolean JNICALL DYNAMIC(nativeInitialize)(JNIEnv *env, jobject self, jlong handle, jint wkid,
		jstring wkt, jdouble xmin, jdouble ymin, jdouble xmax, jdouble ymax, jintArray scales, jobjectArray formats,
		jboolean wgs84OrWebMercator) {
	return engine_initialize(env, handle, wkid, wkt, xmin, ymin, xmax, ymax);
}

JNIEXPORT void JNICALL DYNAMIC(nativeSetImage)(JNIEnv *env, jobject self, jlong handle, jdouble xmin,
		jdouble ymin, jdouble xmax, jdouble ymax, jbyteArray image, jint length) {
}

JNIEXPORT void JNICALL DYNAMIC(nativeRefresh)(JNIEnv *env, jobject self, jlong handle) {
	engine_request_image(env, handle);
}

/* ---- TiledMapServiceLayer ---- */

JNIEXPORT jlong JNICALL TILED(nativeCreateLayer)(JNIEnv *env, jobject self) {
	return create(env, self, LAYER_TILED);
}

JNIEXPORT jboolean JNICALL TILED(nativeInitialize)(JNIEnv *env, jobject self, jlong handle, jint wkid,
		jstring wkt, jdouble originX, jdouble originY, jdouble xmin, jdouble ymin, jdouble xmax, jdouble ymax,
		jdoubleArray scales, jdoubleArray resolutions, jint levels, jint dpi, jint tileWidth, jint tileHeight) {
	jsize n = resolutions == NULL ? 0 : (*env)->GetArrayLength(env, resolutions);
	double *r = malloc((n + 1) * sizeof(double));
	if (n > 0)
		(*env)->GetDoubleArrayRegion(env, resolutions, 0, n, r);
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL) {
		free(l->resolutions);
		l->resolutions = r;
		l->levels = n < levels ? n : levels;
		l->tileOrigin[0] = originX;
		l->tileOrigin[1] = originY;
		l->tileSize[0] = tileWidth;
		l->tileSize[1] = tileHeight;
		l->asked[0] = -1;
	} else
		free(r);
	engine_unlock();
	return DYNAMIC(nativeInitialize)(env, self, handle, wkid, wkt, xmin, ymin, xmax, ymax, NULL, NULL, JNI_FALSE);
}

JNIEXPORT void JNICALL TILED(nativeSetTile)(JNIEnv *env, jobject self, jlong handle, jint level, jint col,
		jint row, jbyteArray data, jint length) {
}

JNIEXPORT void JNICALL TILED(nativeSetCachePath)(JNIEnv *env, jobject self, jlong handle, jstring path) {
}

/* The tiles are asked for again at the next change of the view. */
JNIEXPORT void JNICALL TILED(clearTiles)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->asked[0] = -1;
	engine_unlock();
}

JNIEXPORT jboolean JNICALL TILED(nativeGetBufferEnabled)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jboolean value = l != NULL ? l->bufferEnabled : JNI_FALSE;
	engine_unlock();
	return value;
}

JNIEXPORT void JNICALL TILED(nativeSetBufferEnabled)(JNIEnv *env, jobject self, jlong handle, jboolean value) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->bufferEnabled = value;
	engine_unlock();
}

/* ---- WmsDynamicMapServiceLayer ---- */

JNIEXPORT jlong JNICALL WMS(nativeCreateLayer)(JNIEnv *env, jobject self) {
	return create(env, self, LAYER_DYNAMIC);
}

JNIEXPORT jboolean JNICALL WMS(nativeInitialize)(JNIEnv *env, jobject self, jlong handle, jint wkid,
		jstring wkt, jdouble xmin, jdouble ymin, jdouble xmax, jdouble ymax) {
	return DYNAMIC(nativeInitialize)(env, self, handle, wkid, wkt, xmin, ymin, xmax, ymax, NULL, NULL, JNI_FALSE);
}

JNIEXPORT void JNICALL WMS(nativeSetImage)(JNIEnv *env, jobject self, jlong handle, jdouble xmin, jdouble ymin,
		jdouble xmax, jdouble ymax, jbyteArray image, jint length) {
}

JNIEXPORT void JNICALL WMS(nativeRefresh)(JNIEnv *env, jobject self, jlong handle) {
}

/* ---- ArcGISLocalTiledLayer ---- */

JNIEXPORT jlong JNICALL LOCAL_TILED(nativeCreateLayer)(JNIEnv *env, jobject self) {
	return engine_new_layer(env, self);
}

static char *read_file(const char *folder, const char *name) {
	char path[4096];
	snprintf(path, sizeof(path), "%s/%s", folder, name);
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	size_t n = 0, capacity = 4096;
	char *text = malloc(capacity + 1);
	for (size_t r; (r = fread(text + n, 1, capacity - n, f)) > 0;)
		if ((n += r) == capacity)
			text = realloc(text, (capacity *= 2) + 1);
	fclose(f);
	text[n] = 0;
	return text;
}

/* The number in <tag>...</tag> after *from, moving *from past it; 0 when there is none. */
static int tag_value(const char **from, const char *tag, double *value) {
	char open[64];
	snprintf(open, sizeof(open), "<%s>", tag);
	const char *p = *from != NULL ? strstr(*from, open) : NULL;
	if (p == NULL)
		return 0;
	*value = strtod(p + strlen(open), NULL);
	*from = p + strlen(open);
	return 1;
}

JNIEXPORT jboolean JNICALL LOCAL_TILED(nativeInitialize)(JNIEnv *env, jobject self, jlong handle, jstring path) {
	char *folder = engine_string(env, path);
	char *conf = folder != NULL ? read_file(folder, "conf.xml") : NULL, *cdi = folder != NULL ? read_file(folder, "conf.cdi") : NULL;
	double wkid = -1, value, e[4] = { 0 };
	const char *p = conf;
	tag_value(&p, "WKID", &wkid);
	int n = 0;
	double *resolutions = malloc(sizeof(double));
	while (tag_value(&p, "Resolution", &value)) {
		resolutions = realloc(resolutions, (n + 1) * sizeof(double));
		resolutions[n++] = value;
	}
	p = cdi;
	int hasExtent = tag_value(&p, "XMin", &e[0]) && tag_value(&p, "YMin", &e[1]) && tag_value(&p, "XMax", &e[2])
			&& tag_value(&p, "YMax", &e[3]);
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL) {
		free(l->resolutions);
		l->resolutions = resolutions;
		l->levels = n;
		if (hasExtent)
			engine_set_extent(l, (jint) wkid, NULL, e[0], e[1], e[2], e[3]);
		else
			l->wkid = (jint) wkid;
		l->initialized = 1;
	} else
		free(resolutions);
	engine_unlock();
	jboolean read = l != NULL && conf != NULL;
	free(folder);
	free(conf);
	free(cdi);
	engine_layer_initialized(env, handle);
	return read;
}

/* the cache's resolutions, from the smallest scale down */
JNIEXPORT jdoubleArray JNICALL LOCAL_TILED(nativeGetLODScales)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jdoubleArray a = engine_doubles(env, l != NULL ? l->resolutions : NULL, l != NULL ? l->levels : 0);
	engine_unlock();
	return a;
}

JNIEXPORT jint JNICALL LOCAL_TILED(nativeGetSpatialReference)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jint wkid = l != NULL ? l->wkid : -1;
	engine_unlock();
	return wkid;
}

/* The engine reads no legend from a cache: Java then builds an empty one. */
JNIEXPORT jstring JNICALL LOCAL_TILED(nativeGetLegendJson)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
}

FLOAT_PROPERTY(LOCAL_TILED, Brightness, brightness)
FLOAT_PROPERTY(LOCAL_TILED, Contrast, contrast)
FLOAT_PROPERTY(LOCAL_TILED, Gamma, gamma)
