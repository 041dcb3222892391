/*
 * Stand-in for the native engine's map (JNI of com.esri.map.MapCore), compiled into
 * libruntimecore_java.so. A map keeps its view as a center, a resolution (map units per pixel)
 * and a rotation over a size in pixels, and converts between screen and map with them; it keeps
 * its layers' handles, spatial reference, limits, background and grid settings as Java sets them.
 * It draws nothing: the pixel buffer is left as Java gave it, the tiles and images that Java
 * hands in are dropped, no resource is asked for and there is no animation (moves are done at
 * once).
 * Calls back to Java as the engine does: the host map's spatialReferenceInitialized() once the map
 * has a spatial reference (set by Java or taken from the first layer in the list that has one, once
 * that layer and those before it are initialized, or removed or released; groups are looked through),
 * requestRender() after every change of the view, each layer's (group layers' children too)
 * updateSpatialReferenceStatus(1) when it joins the map and (2) once it is initialized on a map
 * with a spatial reference (Android's maps: once, see engine.h); then, after each change of the
 * view, to each visible ready layer:
 * FeatureLayer.fetchFeatures when its callback is on, DynamicLayer.requestImage for the view (also
 * when the dynamic layer is refreshed), and
 * TiledMapServiceLayer.requestTile for the view's tiles at the level nearest the map's resolution
 * that were not asked for last time.
 */
#include <float.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define MAP(name) Java_com_esri_map_MapCore_##name
#define GRID_LEVELS 4
#define INCH 0.0254
#define DEGREE 111319.49079327357 /* meters per degree at the equator */

typedef struct {
	jweak host; /* the JMap or FXMap (weak: the map holds its MapCore) */
	jint width, height, dpi;
	double cx, cy, resolution, rotation; /* resolution 0: no view yet */
	double requested[4];                 /* an extent asked for before the map had a size */
	int hasRequested;
	jint wkid;
	char *wkt;
	int hasSpatialReference;
	double maxExtent[4];
	int hasMaxExtent;
	double minResolution, maxResolution; /* the bounds zooming out and in */
	jboolean wrapAround, interacting, dirty;
	jint background;
	jint gridType;
	jboolean gridVisible, gridLabelsVisible;
	jint gridLineColor[GRID_LEVELS], gridLabelColor[GRID_LEVELS], gridLineWidth[GRID_LEVELS];
	jlong *layers;
	int layerCount, layerCapacity;
	int once, held; /* android.c: one status call a layer, once loaded; no calls back while held */
} map;

static map **maps; /* index = handle; slot 0 unused */
static jlong mapCount, mapCapacity;

static map *find(jlong handle) {
	return handle > 0 && handle <= mapCount ? maps[handle] : NULL;
}

static void call(JNIEnv *env, jobject target, const char *name, const char *signature, ...) {
	if (target == NULL)
		return;
	jclass c = (*env)->GetObjectClass(env, target);
	jmethodID m = (*env)->GetMethodID(env, c, name, signature);
	if (m == NULL) /* a host without it (FXMap has no requestRender) */
		(*env)->ExceptionClear(env);
	else {
		va_list args;
		va_start(args, signature);
		(*env)->CallVoidMethodV(env, target, m, args);
		va_end(args);
	}
	/* a failure in Java is printed, as the Java side does with its own */
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, c);
}

/* screen offset from the center, in map units, to map and back */
static void to_map(map *m, double x, double y, double out[2]) {
	double dx = (x - m->width / 2.0) * m->resolution, dy = (m->height / 2.0 - y) * m->resolution;
	double a = -m->rotation * M_PI / 180;
	out[0] = m->cx + dx * cos(a) - dy * sin(a);
	out[1] = m->cy + dx * sin(a) + dy * cos(a);
}

static void to_screen(map *m, double x, double y, double out[2]) {
	double a = m->rotation * M_PI / 180, dx = x - m->cx, dy = y - m->cy;
	double sx = dx * cos(a) - dy * sin(a), sy = dx * sin(a) + dy * cos(a);
	out[0] = m->width / 2.0 + sx / m->resolution;
	out[1] = m->height / 2.0 - sy / m->resolution;
}

static void fit(map *m, const double e[4]) {
	if (!(e[2] >= e[0] && e[3] >= e[1])) /* NaN: an empty envelope */
		return;
	m->cx = (e[0] + e[2]) / 2;
	m->cy = (e[1] + e[3]) / 2;
	if (m->width > 0 && m->height > 0) {
		double rx = (e[2] - e[0]) / m->width, ry = (e[3] - e[1]) / m->height;
		m->resolution = rx > ry ? rx : ry;
	}
	if (m->resolution <= 0) { /* no size yet, or an empty extent */
		memcpy(m->requested, e, sizeof(m->requested));
		m->hasRequested = 1;
		m->resolution = 0;
	} else
		m->hasRequested = 0;
	m->dirty = JNI_TRUE;
}

/* Changes the resolution keeping the map point (px, py) where it is on the screen. */
static void zoom_about(map *m, double resolution, double px, double py) {
	if (m->resolution > 0 && resolution > 0) {
		double f = resolution / m->resolution;
		m->cx = px + (m->cx - px) * f;
		m->cy = py + (m->cy - py) * f;
	}
	if (resolution > 0)
		m->resolution = resolution;
	m->dirty = JNI_TRUE;
}

static double meters_per_unit(map *m) {
	return engine_geographic(m->wkid) ? DEGREE : 1;
}

int engine_map_box(jlong handle, double x, double y, double pixels, double box[4]) {
	map *m = find(handle);
	if (m == NULL || m->resolution <= 0)
		return 0;
	double p[2];
	to_map(m, x, y, p);
	double r = pixels * m->resolution;
	box[0] = p[0] - r;
	box[1] = p[1] - r;
	box[2] = p[0] + r;
	box[3] = p[1] + r;
	return 1;
}

static int has_spatial_reference(layer *l) {
	return l->wkid > 0 || (l->wkt != NULL && l->wkt[0] != 0);
}

/* Appends the layer and, for a group, its children (depth first) to *all, and puts them on the
 * map. Call with the lock held. */
static void gather(jlong map, jlong handle, jlong **all, int *n, int *capacity) {
	layer *l = engine_layer(handle);
	if (l == NULL)
		return;
	if (*n == *capacity) {
		*capacity = *capacity ? 2 * *capacity : 16;
		*all = realloc(*all, *capacity * sizeof(jlong));
	}
	(*all)[(*n)++] = handle;
	l->map = map;
	for (int i = 0; i < l->childCount; i++)
		gather(map, l->children[i], all, n, capacity);
}

/* What one layer is told after a change of its map. */
typedef struct {
	jobject target;
	int from, to;       /* spatial reference status calls from+1..to */
	int fetch, known;   /* fetchFeatures, with the known ids */
	jlong *ids;
	int image;          /* requestImage for the view */
	int level, tileCount; /* requestTile for the tiles (col, row pairs) */
	int *tiles;
} action;

/* The view's box in map units. */
static void view_box(map *m, double e[4]) {
	double p[2];
	e[0] = e[1] = DBL_MAX;
	e[2] = e[3] = -DBL_MAX;
	for (int i = 0; i < 4; i++) {
		to_map(m, i % 2 ? m->width : 0, i / 2 ? m->height : 0, p);
		if (p[0] < e[0]) e[0] = p[0];
		if (p[1] < e[1]) e[1] = p[1];
		if (p[0] > e[2]) e[2] = p[0];
		if (p[1] > e[3]) e[3] = p[1];
	}
}

/* The tiles of the level nearest the map's resolution that cover the view and were not asked
 * for last time (at most MAX_TILES). Call with the lock held. */
#define MAX_TILES 1024
static void plan_tiles(map *m, layer *l, const double view[4], action *a) {
	int level = 0;
	for (int i = 1; i < l->levels; i++)
		if (fabs(l->resolutions[i] - m->resolution) < fabs(l->resolutions[level] - m->resolution))
			level = i;
	double w = l->tileSize[0] * l->resolutions[level], h = l->tileSize[1] * l->resolutions[level];
	if (w <= 0 || h <= 0)
		return;
	int c0 = (int) fmax(0, floor((view[0] - l->tileOrigin[0]) / w)), c1 = (int) ceil((view[2] - l->tileOrigin[0]) / w) - 1;
	int r0 = (int) fmax(0, floor((l->tileOrigin[1] - view[3]) / h)), r1 = (int) ceil((l->tileOrigin[1] - view[1]) / h) - 1;
	a->level = level;
	a->tiles = malloc(2 * MAX_TILES * sizeof(int));
	for (int r = r0; r <= r1; r++)
		for (int c = c0; c <= c1 && a->tileCount < MAX_TILES; c++)
			if (!(l->asked[0] == level && c >= l->asked[1] && c <= l->asked[2] && r >= l->asked[3] && r <= l->asked[4])) {
				a->tiles[2 * a->tileCount] = c;
				a->tiles[2 * a->tileCount++ + 1] = r;
			}
	int asked[5] = { level, c0, c1, r0, r1 };
	memcpy(l->asked, asked, sizeof(asked));
}

/* The calls back after a change of the map: see the header comment. */
static void settle(JNIEnv *env, jlong handle, int viewChanged) {
	jlong *all = NULL;
	int count = 0, capacity = 0, adopted = 0, n = 0;
	jobject host = NULL;
	action *actions = NULL;
	double view[4] = { 0 }, resolution = 0;
	jint width = 0, height = 0;
	engine_lock();
	map *m = find(handle);
	int once = m != NULL && m->once;
	if (m != NULL && !m->held) {
		host = (*env)->NewLocalRef(env, m->host);
		for (int i = 0; i < m->layerCount; i++)
			gather(handle, m->layers[i], &all, &count, &capacity);
		for (int i = 0; i < count && !m->hasSpatialReference; i++) {
			layer *l = engine_layer(all[i]);
			if (l->kind == LAYER_GROUP) /* its children follow it */
				continue;
			if (!l->initialized) /* a layer before the first with one answers late: wait for it */
				break;
			if (has_spatial_reference(l)) {
				m->wkid = l->wkid;
				engine_set(&m->wkt, l->wkt != NULL ? strdup(l->wkt) : NULL);
				m->hasSpatialReference = adopted = 1;
				double box[4];
				if (m->resolution <= 0 && !m->hasRequested && engine_full_extent(l, box))
					fit(m, box);
			}
		}
		if (m->resolution > 0) {
			view_box(m, view);
			resolution = m->resolution;
			width = m->width;
			height = m->height;
		}
		actions = calloc(count + 1, sizeof(action));
		for (int i = 0; i < count; i++) {
			layer *l = engine_layer(all[i]);
			if (l == NULL || l->self == NULL)
				continue;
			action *a = &actions[n];
			int status = m->hasSpatialReference && (l->initialized || (once && l->kind == LAYER_GROUP)) ? 2 : once ? l->status : 1;
			int ready = status == 2 && resolution > 0 && l->visible && (viewChanged || adopted || l->status < 2);
			a->from = l->status;
			a->to = status > l->status ? status : l->status;
			l->status = a->to;
			a->fetch = l->callback && (ready || (status == 2 && resolution > 0 && l->visible && l->fetchPending));
			if (a->fetch)
				l->fetchPending = 0;
			if (a->fetch)
				a->known = engine_table_ids(l->table, NULL, -1, &a->ids);
			a->image = ready && l->kind == LAYER_DYNAMIC;
			if (ready && l->kind == LAYER_TILED && l->levels > 0)
				plan_tiles(m, l, view, a);
			if (a->to > a->from || a->fetch || a->image || a->tileCount > 0) {
				a->target = (*env)->NewLocalRef(env, l->self);
				n++;
			} else {
				free(a->tiles);
				free(a->ids);
				memset(a, 0, sizeof(action));
			}
		}
	}
	engine_unlock();
	if (adopted)
		call(env, host, "spatialReferenceInitialized", "()V");
	for (int i = 0; i < n; i++) {
		action *a = &actions[i];
		for (int s = once ? a->to : a->from + 1; s > a->from && s <= a->to; s++)
			call(env, a->target, "updateSpatialReferenceStatus", "(I)V", s);
		if (a->fetch) {
			jlongArray held = (*env)->NewLongArray(env, a->known);
			(*env)->SetLongArrayRegion(env, held, 0, a->known, a->ids);
			call(env, a->target, "fetchFeatures", "([J[DD)V", held, engine_doubles(env, view, 4), resolution);
		}
		if (a->image)
			call(env, a->target, "requestImage", "(IIDDDD)V", width, height, view[0], view[1], view[2], view[3]);
		for (int k = 0; k < a->tileCount; k++)
			call(env, a->target, "requestTile", "(III)V", a->level, a->tiles[2 * k], a->tiles[2 * k + 1]);
		(*env)->DeleteLocalRef(env, a->target);
		free(a->ids);
		free(a->tiles);
	}
	if (viewChanged || adopted)
		call(env, host, "requestRender", "()V");
	if (host != NULL)
		(*env)->DeleteLocalRef(env, host);
	free(actions);
	free(all);
}

void engine_request_image(JNIEnv *env, jlong handle) {
	double view[4];
	jint width = 0, height = 0;
	jobject target = NULL;
	engine_lock();
	layer *l = engine_layer(handle);
	map *m = l != NULL ? find(l->map) : NULL;
	if (m != NULL && m->resolution > 0 && l->status == 2 && l->visible && l->self != NULL) {
		view_box(m, view);
		width = m->width;
		height = m->height;
		target = (*env)->NewLocalRef(env, l->self);
	}
	engine_unlock();
	if (target != NULL) {
		call(env, target, "requestImage", "(IIDDDD)V", width, height, view[0], view[1], view[2], view[3]);
		(*env)->DeleteLocalRef(env, target);
	}
}

void engine_map_android(jlong handle) {
	engine_lock();
	find(handle)->once = 1;
	engine_unlock();
}

void engine_map_hold(JNIEnv *env, jlong handle, int hold) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->held += hold;
	engine_unlock();
	if (hold < 0)
		settle(env, handle, 1);
}

void engine_layer_initialized(JNIEnv *env, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jlong m = l != NULL ? l->map : 0;
	engine_unlock();
	engine_map_changed(env, m);
}

void engine_map_changed(JNIEnv *env, jlong map) {
	if (map != 0)
		settle(env, map, 0);
}

/* ---- life and size ---- */

JNIEXPORT jlong JNICALL MAP(nativeCreateMap)(JNIEnv *env, jobject self, jobject host, jint width, jint height,
		jint dpi, jboolean openGL, jboolean pulse) {
	map *m = calloc(1, sizeof(map));
	m->host = host != NULL ? (*env)->NewWeakGlobalRef(env, host) : NULL;
	m->width = width;
	m->height = height;
	m->dpi = dpi > 0 ? dpi : 96;
	m->wkid = -1;
	m->minResolution = DBL_MAX;
	m->gridLabelsVisible = JNI_TRUE;
	for (int i = 0; i < GRID_LEVELS; i++) {
		m->gridLineColor[i] = m->gridLabelColor[i] = 0xFF000000;
		m->gridLineWidth[i] = 1;
	}
	engine_lock();
	if (mapCount + 1 >= mapCapacity) {
		mapCapacity = mapCapacity ? 2 * mapCapacity : 16;
		maps = realloc(maps, mapCapacity * sizeof(map *));
	}
	jlong handle = ++mapCount;
	maps[handle] = m;
	engine_unlock();
	return handle;
}

JNIEXPORT void JNICALL MAP(nativeReleaseMap)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL) {
		maps[handle] = NULL;
		for (int i = 0; i < m->layerCount; i++) {
			layer *l = engine_layer(m->layers[i]);
			if (l != NULL && l->map == handle)
				l->map = 0;
		}
		if (m->host != NULL)
			(*env)->DeleteWeakGlobalRef(env, m->host);
		free(m->wkt);
		free(m->layers);
		free(m);
	}
	engine_unlock();
}

JNIEXPORT void JNICALL MAP(nativeSetSize)(JNIEnv *env, jobject self, jlong handle, jint width, jint height) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL) {
		m->width = width;
		m->height = height;
		if (m->hasRequested)
			fit(m, m->requested);
		m->dirty = JNI_TRUE;
	}
	engine_unlock();
	settle(env, handle, 1);
}

/* Nothing is drawn: the buffer keeps what Java put in it. */
JNIEXPORT void JNICALL MAP(nativeDrawMapDirectToBuffer)(JNIEnv *env, jobject self, jlong handle, jint width,
		jint height, jintArray pixels) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->dirty = JNI_FALSE;
	engine_unlock();
}

/* true when the view changed since it was last drawn */
JNIEXPORT jboolean JNICALL MAP(nativePulse)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jboolean dirty = m != NULL && m->dirty;
	engine_unlock();
	return dirty;
}

JNIEXPORT void JNICALL MAP(nativeForceRedraw)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->dirty = JNI_TRUE;
	engine_unlock();
	settle(env, handle, 0);
	engine_lock();
	m = find(handle);
	jobject host = m != NULL ? (*env)->NewLocalRef(env, m->host) : NULL;
	engine_unlock();
	call(env, host, "requestRender", "()V");
}

/* ---- layers ---- */

JNIEXPORT jint JNICALL MAP(nativeAddLayer)(JNIEnv *env, jobject self, jlong handle, jlong layerHandle,
		jint index) {
	engine_lock();
	map *m = find(handle);
	layer *l = engine_layer(layerHandle);
	if (m == NULL || l == NULL) {
		engine_unlock();
		return -1;
	}
	if (index < 0 || index > m->layerCount)
		index = m->layerCount;
	if (m->layerCount == m->layerCapacity) {
		m->layerCapacity = m->layerCapacity ? 2 * m->layerCapacity : 8;
		m->layers = realloc(m->layers, m->layerCapacity * sizeof(jlong));
	}
	memmove(m->layers + index + 1, m->layers + index, (m->layerCount - index) * sizeof(jlong));
	m->layers[index] = layerHandle;
	m->layerCount++;
	l->map = handle;
	l->status = 0;
	m->dirty = JNI_TRUE;
	engine_unlock();
	settle(env, handle, 0);
	return index;
}

JNIEXPORT void JNICALL MAP(nativeRemoveLayerAtIndex)(JNIEnv *env, jobject self, jlong handle, jint index) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL && index >= 0 && index < m->layerCount) {
		layer *l = engine_layer(m->layers[index]);
		if (l != NULL && l->map == handle)
			l->map = 0;
		memmove(m->layers + index, m->layers + index + 1, (m->layerCount - index - 1) * sizeof(jlong));
		m->layerCount--;
		m->dirty = JNI_TRUE;
	}
	engine_unlock();
	settle(env, handle, 0); /* a layer that failed no longer holds the map's spatial reference back */
}

JNIEXPORT jboolean JNICALL MAP(nativeReorderLayer)(JNIEnv *env, jobject self, jlong handle, jint from, jint to) {
	jboolean done = JNI_FALSE;
	engine_lock();
	map *m = find(handle);
	if (m != NULL && from >= 0 && from < m->layerCount && to >= 0 && to < m->layerCount) {
		jlong moved = m->layers[from];
		if (from < to)
			memmove(m->layers + from, m->layers + from + 1, (to - from) * sizeof(jlong));
		else
			memmove(m->layers + to + 1, m->layers + to, (from - to) * sizeof(jlong));
		m->layers[to] = moved;
		m->dirty = done = JNI_TRUE;
	}
	engine_unlock();
	return done;
}

/* ---- spatial reference and extents ---- */

/* JMap hands the full extent (xmin, ymin, xmax, ymax) in the last four arguments: the
 * map's full extent, which it shows. */
JNIEXPORT jboolean JNICALL MAP(nativeSetSpatialReference)(JNIEnv *env, jobject self, jlong handle, jint wkid,
		jstring wkt, jdouble xmin, jdouble ymin, jdouble xmax, jdouble ymax) {
	char *copy = engine_string(env, wkt);
	engine_lock();
	map *m = find(handle);
	if (m != NULL) {
		m->wkid = wkid;
		engine_set(&m->wkt, copy);
		m->hasSpatialReference = m->hasMaxExtent = 1;
		double e[4] = { xmin, ymin, xmax, ymax };
		memcpy(m->maxExtent, e, sizeof(e));
		fit(m, e);
	} else
		free(copy);
	jobject host = m != NULL ? (*env)->NewLocalRef(env, m->host) : NULL;
	engine_unlock();
	if (m == NULL)
		return JNI_FALSE;
	call(env, host, "spatialReferenceInitialized", "()V");
	settle(env, handle, 1);
	return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL MAP(nativeGetSpatialReference)(JNIEnv *env, jobject self, jlong handle) {
	char id[16];
	engine_lock();
	map *m = find(handle);
	int has = m != NULL && m->hasSpatialReference;
	char *wkt = has && m->wkt != NULL ? strdup(m->wkt) : NULL;
	if (has)
		snprintf(id, sizeof(id), "%d", (int) m->wkid);
	engine_unlock();
	if (!has)
		return NULL;
	jobjectArray a = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, id));
	(*env)->SetObjectArrayElement(env, a, 1, engine_jstring(env, wkt));
	free(wkt);
	return a;
}

JNIEXPORT void JNICALL MAP(nativeSetExtent)(JNIEnv *env, jobject self, jlong handle, jdouble xmin, jdouble ymin,
		jdouble xmax, jdouble ymax) {
	double e[4] = { xmin, ymin, xmax, ymax };
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		fit(m, e);
	engine_unlock();
	settle(env, handle, 1);
}

/* The box of the four screen corners in map units; NULL before the map has a view. */
JNIEXPORT jdoubleArray JNICALL MAP(nativeGetExtent)(JNIEnv *env, jobject self, jlong handle) {
	double e[4];
	int has = 0;
	engine_lock();
	map *m = find(handle);
	if (m != NULL && m->resolution > 0) {
		view_box(m, e);
		has = 1;
	} else if (m != NULL && m->hasRequested) {
		memcpy(e, m->requested, sizeof(e));
		has = 1;
	}
	engine_unlock();
	return has ? engine_doubles(env, e, 4) : NULL;
}

JNIEXPORT void JNICALL MAP(nativeSetMaxExtent)(JNIEnv *env, jobject self, jlong handle, jdouble xmin,
		jdouble ymin, jdouble xmax, jdouble ymax) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL) {
		double e[4] = { xmin, ymin, xmax, ymax };
		memcpy(m->maxExtent, e, sizeof(e));
		m->hasMaxExtent = 1;
	}
	engine_unlock();
}

/* As Java set it, else the box of the full extents of the map's layers in its spatial reference. */
JNIEXPORT jdoubleArray JNICALL MAP(nativeGetMaxExtent)(JNIEnv *env, jobject self, jlong handle) {
	jlong *all = NULL;
	int count = 0, capacity = 0, has = 0;
	double e[4], b[4];
	engine_lock();
	map *m = find(handle);
	if (m != NULL && m->hasMaxExtent) {
		memcpy(e, m->maxExtent, sizeof(e));
		has = 1;
	} else if (m != NULL && m->hasSpatialReference) {
		for (int i = 0; i < m->layerCount; i++)
			gather(handle, m->layers[i], &all, &count, &capacity);
		for (int i = 0; i < count; i++) {
			layer *l = engine_layer(all[i]);
			if (!l->initialized || !(l->wkid > 0 ? l->wkid == m->wkid
					: l->wkt != NULL && m->wkt != NULL && strcmp(l->wkt, m->wkt) == 0) || !engine_full_extent(l, b))
				continue;
			for (int k = 0; k < 4; k++)
				e[k] = !has ? b[k] : k < 2 ? fmin(e[k], b[k]) : fmax(e[k], b[k]);
			has = 1;
		}
	}
	engine_unlock();
	free(all);
	return has ? engine_doubles(env, e, 4) : NULL;
}

JNIEXPORT jdoubleArray JNICALL MAP(nativeDisplayToMap)(JNIEnv *env, jobject self, jlong handle, jfloat x,
		jfloat y) {
	double p[2];
	engine_lock();
	map *m = find(handle);
	int has = m != NULL && m->resolution > 0;
	if (has)
		to_map(m, x, y, p);
	engine_unlock();
	return has ? engine_doubles(env, p, 2) : NULL;
}

JNIEXPORT jfloatArray JNICALL MAP(nativeMapToDisplay)(JNIEnv *env, jobject self, jlong handle, jdouble x,
		jdouble y) {
	double p[2];
	engine_lock();
	map *m = find(handle);
	int has = m != NULL && m->resolution > 0;
	if (has)
		to_screen(m, x, y, p);
	engine_unlock();
	if (!has)
		return NULL;
	jfloat f[2] = { (jfloat) p[0], (jfloat) p[1] };
	jfloatArray a = (*env)->NewFloatArray(env, 2);
	(*env)->SetFloatArrayRegion(env, a, 0, 2, f);
	return a;
}

/* ---- navigation: done at once, without animation ---- */

#define VIEW_CHANGE(...) \
	engine_lock(); \
	map *m = find(handle); \
	if (m != NULL) { \
		__VA_ARGS__; \
		m->dirty = JNI_TRUE; \
	} \
	engine_unlock(); \
	settle(env, handle, 1);

JNIEXPORT void JNICALL MAP(nativeSetScale)(JNIEnv *env, jobject self, jlong handle, jdouble scale) {
	VIEW_CHANGE(if (scale > 0) m->resolution = scale * INCH / (m->dpi * meters_per_unit(m)))
}

JNIEXPORT jdouble JNICALL MAP(nativeGetScale)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jdouble scale = m != NULL ? m->resolution * m->dpi * meters_per_unit(m) / INCH : 0;
	engine_unlock();
	return scale;
}

JNIEXPORT jdouble JNICALL MAP(nativeGetResolution)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jdouble resolution = m != NULL ? m->resolution : 0;
	engine_unlock();
	return resolution;
}

JNIEXPORT void JNICALL MAP(nativeSetResolution)(JNIEnv *env, jobject self, jlong handle, jdouble resolution) {
	VIEW_CHANGE(if (resolution > 0) m->resolution = resolution)
}

JNIEXPORT void JNICALL MAP(nativeSetMinResolution)(JNIEnv *env, jobject self, jlong handle, jdouble resolution) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->minResolution = resolution;
	engine_unlock();
}

JNIEXPORT jdouble JNICALL MAP(nativeGetMinResolution)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jdouble resolution = m != NULL ? m->minResolution : 0;
	engine_unlock();
	return resolution;
}

JNIEXPORT jdouble JNICALL MAP(nativeGetMaxResolution)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jdouble resolution = m != NULL ? m->maxResolution : 0;
	engine_unlock();
	return resolution;
}

/* The anchor is the map point at the center of the view. */
JNIEXPORT void JNICALL MAP(nativeSetAnchor)(JNIEnv *env, jobject self, jlong handle, jdouble x, jdouble y) {
	VIEW_CHANGE(m->cx = x; m->cy = y)
}

JNIEXPORT jdoubleArray JNICALL MAP(nativeGetAnchor)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	double c[2] = { m != NULL ? m->cx : 0, m != NULL ? m->cy : 0 };
	engine_unlock();
	return m != NULL ? engine_doubles(env, c, 2) : NULL;
}

/* The view's center moves to the map point under the screen point (x, y). */
JNIEXPORT void JNICALL MAP(nativeSetDisplayAnchor)(JNIEnv *env, jobject self, jlong handle, jdouble x, jdouble y) {
	double p[2];
	VIEW_CHANGE(if (m->resolution > 0) { to_map(m, x, y, p); m->cx = p[0]; m->cy = p[1]; })
}

/* Moves the content by (x, y) pixels, as a drag does. */
JNIEXPORT void JNICALL MAP(nativePan)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y,
		jboolean animate, jfloat duration) {
	double p[2];
	VIEW_CHANGE(if (m->resolution > 0) { to_map(m, m->width / 2.0 - x, m->height / 2.0 - y, p); m->cx = p[0]; m->cy = p[1]; })
}

JNIEXPORT void JNICALL MAP(nativePanContinuous)(JNIEnv *env, jobject self, jlong handle, jdouble vx, jdouble vy,
		jboolean spin, jfloat duration) {
}

JNIEXPORT void JNICALL MAP(nativePanTo)(JNIEnv *env, jobject self, jlong handle, jdouble x, jdouble y,
		jboolean animate, jfloat duration) {
	VIEW_CHANGE(m->cx = x; m->cy = y)
}

/* Zooms in by the factor about the screen point (x, y): 2 halves the resolution, 0.5 doubles it. */
JNIEXPORT void JNICALL MAP(nativeZoom)(JNIEnv *env, jobject self, jlong handle, jdouble factor, jfloat x,
		jfloat y, jboolean animate, jfloat duration) {
	double p[2];
	VIEW_CHANGE(if (m->resolution > 0 && factor > 0) { to_map(m, x, y, p); zoom_about(m, m->resolution / factor, p[0], p[1]); })
}

/* The map point under the screen point (x, y) stays where it is. */
JNIEXPORT void JNICALL MAP(nativeZoomToResolutionAnchored)(JNIEnv *env, jobject self, jlong handle,
		jdouble resolution, jfloat x, jfloat y, jboolean animate, jfloat duration) {
	double p[2];
	VIEW_CHANGE(if (m->resolution > 0) { to_map(m, x, y, p); zoom_about(m, resolution, p[0], p[1]); })
}

/* The map point under the screen point (x, y) becomes the center. */
JNIEXPORT void JNICALL MAP(nativeZoomToResolutionCentered)(JNIEnv *env, jobject self, jlong handle,
		jdouble resolution, jfloat x, jfloat y, jboolean animate, jfloat duration) {
	double p[2];
	VIEW_CHANGE(if (m->resolution > 0) { to_map(m, x, y, p); m->cx = p[0]; m->cy = p[1]; }
		if (resolution > 0) m->resolution = resolution)
}

/* The map point (x, y) becomes the center. */
JNIEXPORT void JNICALL MAP(nativeZoomToMapPointAtResolution)(JNIEnv *env, jobject self, jlong handle,
		jdouble resolution, jfloat x, jfloat y, jboolean animate, jfloat duration) {
	VIEW_CHANGE(m->cx = x; m->cy = y; if (resolution > 0) m->resolution = resolution)
}

JNIEXPORT void JNICALL MAP(nativeZoomToScale)(JNIEnv *env, jobject self, jlong handle, jdouble scale, jdouble x,
		jdouble y, jboolean animate, jfloat duration) {
	VIEW_CHANGE(m->cx = x; m->cy = y; if (scale > 0) m->resolution = scale * INCH / (m->dpi * meters_per_unit(m)))
}

JNIEXPORT void JNICALL MAP(nativeRotate)(JNIEnv *env, jobject self, jlong handle, jdouble degrees,
		jboolean animate, jfloat duration) {
	VIEW_CHANGE(m->rotation = degrees)
}

/* Rotates to the angle about the screen point (x, y): the map point under it stays there. */
JNIEXPORT void JNICALL MAP(nativeRotateAt)(JNIEnv *env, jobject self, jlong handle, jdouble degrees, jfloat x,
		jfloat y, jboolean animate, jfloat duration) {
	double p[2];
	VIEW_CHANGE(
		if (m->resolution > 0) {
			to_map(m, x, y, p);
			double a = (m->rotation - degrees) * M_PI / 180, dx = m->cx - p[0], dy = m->cy - p[1];
			m->cx = p[0] + dx * cos(a) - dy * sin(a);
			m->cy = p[1] + dx * sin(a) + dy * cos(a);
		}
		m->rotation = degrees)
}

JNIEXPORT jdouble JNICALL MAP(nativeGetOrientation)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jdouble rotation = m != NULL ? m->rotation : 0;
	engine_unlock();
	return rotation;
}

JNIEXPORT jboolean JNICALL MAP(nativeGetIsAnimating)(JNIEnv *env, jobject self, jlong handle) {
	return JNI_FALSE;
}

JNIEXPORT void JNICALL MAP(nativeStopAnimations)(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT void JNICALL MAP(nativeSetInteracting)(JNIEnv *env, jobject self, jlong handle, jboolean interacting) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->interacting = interacting;
	engine_unlock();
}

JNIEXPORT void JNICALL MAP(nativeEnableWrapAround)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->wrapAround = enabled;
	engine_unlock();
}

JNIEXPORT jboolean JNICALL MAP(nativeIsWrapAroundEnabled)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jboolean enabled = m != NULL && m->wrapAround;
	engine_unlock();
	return enabled;
}

JNIEXPORT void JNICALL MAP(nativeSetBackgroundColor)(JNIEnv *env, jobject self, jlong handle, jint color) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->background = color;
	engine_unlock();
}

/* ---- images and resources: the engine would draw with them; the stand-in does not keep them ---- */

JNIEXPORT void JNICALL MAP(nativeCreateGraphicImage)(JNIEnv *env, jobject self, jlong handle, jstring key,
		jint width, jint height, jint format, jintArray pixels, jbyteArray data) {
}

JNIEXPORT void JNICALL MAP(nativeCreateGraphicImages)(JNIEnv *env, jobject self, jlong handle, jint size,
		jobjectArray keys, jobjectArray values, jint width, jint height, jint format, jobjectArray pixels) {
}

JNIEXPORT void JNICALL MAP(nativeResourceError)(JNIEnv *env, jobject self, jlong handle, jstring url) {
}

JNIEXPORT void JNICALL MAP(nativeSetResource)(JNIEnv *env, jobject self, jlong handle, jstring url,
		jbyteArray data) {
}

/* ---- grid: kept as set, GRID_LEVELS levels for any grid type but none ---- */

JNIEXPORT void JNICALL MAP(nativeSetGridType)(JNIEnv *env, jobject self, jlong handle, jint type) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->gridType = type;
	engine_unlock();
}

JNIEXPORT jint JNICALL MAP(nativeGetGridLevelCount)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jint n = m != NULL && m->gridType != 0 ? GRID_LEVELS : 0;
	engine_unlock();
	return n;
}

JNIEXPORT void JNICALL MAP(nativeSetGridVisibility)(JNIEnv *env, jobject self, jlong handle, jboolean visible) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->gridVisible = visible;
	engine_unlock();
}

JNIEXPORT void JNICALL MAP(nativeSetGridLabelVisibility)(JNIEnv *env, jobject self, jlong handle,
		jboolean visible) {
	engine_lock();
	map *m = find(handle);
	if (m != NULL)
		m->gridLabelsVisible = visible;
	engine_unlock();
}

JNIEXPORT jboolean JNICALL MAP(nativeGetGridLabelVisibility)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	map *m = find(handle);
	jboolean visible = m != NULL && m->gridLabelsVisible;
	engine_unlock();
	return visible;
}

#define GRID_LEVEL_PROPERTY(name, field) \
	JNIEXPORT void JNICALL MAP(nativeSetGrid##name)(JNIEnv *env, jobject self, jlong handle, jint level, jint value) { \
		engine_lock(); \
		map *m = find(handle); \
		if (m != NULL && level >= 0 && level < GRID_LEVELS) \
			m->field[level] = value; \
		engine_unlock(); \
	} \
	JNIEXPORT jint JNICALL MAP(nativeGetGrid##name)(JNIEnv *env, jobject self, jlong handle, jint level) { \
		engine_lock(); \
		map *m = find(handle); \
		jint value = m != NULL && level >= 0 && level < GRID_LEVELS ? m->field[level] : 0; \
		engine_unlock(); \
		return value; \
	}

GRID_LEVEL_PROPERTY(LineColor, gridLineColor)
GRID_LEVEL_PROPERTY(LabelColor, gridLabelColor)
GRID_LEVEL_PROPERTY(LineWidth, gridLineWidth)

/* Label styles, offsets and units change only how the grid is drawn. */
JNIEXPORT void JNICALL MAP(nativeSetGridIntProperty)(JNIEnv *env, jobject self, jlong handle, jint type,
		jint value) {
}

JNIEXPORT void JNICALL MAP(nativeSetGridFloatProperty)(JNIEnv *env, jobject self, jlong handle, jint type,
		jfloat value) {
}
