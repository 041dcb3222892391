/*
 * Stand-in for the native engine's graphics layers (JNI of com.esri.map.GraphicsLayer and
 * ArcGISFeatureLayer), compiled into libruntimecore_java.so. Each layer of engine.h keeps its
 * graphics as Java handed them in (symbol, attribute and info-template JSON, shape buffer, draw
 * order, visibility, selection) under ids from a per-layer counter from 1, and gives them back
 * unchanged. The renderer is kept as JSON. Nothing is drawn; a hit test
 * compares the graphics' bounding boxes with the point's box on the layer's map (map.c), the top
 * graphic (highest draw order, then the last added) first.
 */
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define GRAPHICS(name) Java_com_esri_map_GraphicsLayer_##name
#define FEATURES(name) Java_com_esri_map_ArcGISFeatureLayer_##name

static graphic *find(layer *l, jint id) {
	if (l != NULL)
		for (int i = 0; i < l->graphicCount; i++)
			if (l->graphics[i].id == id)
				return &l->graphics[i];
	return NULL;
}

static void free_graphic(graphic *g) {
	free(g->symbol);
	free(g->attributes);
	free(g->infoTemplate);
	free(g->shape);
}

graphic *engine_add_graphic(layer *l) {
	if (l->graphicCount == l->graphicCapacity) {
		l->graphicCapacity = l->graphicCapacity ? 2 * l->graphicCapacity : 16;
		l->graphics = realloc(l->graphics, l->graphicCapacity * sizeof(graphic));
	}
	graphic *g = &l->graphics[l->graphicCount++];
	memset(g, 0, sizeof(graphic));
	g->id = l->nextGraphicId++;
	g->visible = JNI_TRUE;
	return g;
}

/* A copy of a Java byte array (NULL for null). */
static jbyte *bytes(JNIEnv *env, jbyteArray a, jsize *length) {
	*length = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
	if (a == NULL)
		return NULL;
	jbyte *copy = malloc(*length > 0 ? *length : 1);
	(*env)->GetByteArrayRegion(env, a, 0, *length, copy);
	return copy;
}

/* The 0-terminated text of a direct buffer (NULL for null). */
static char *buffer_text(JNIEnv *env, jobjectArray buffers, jsize i) {
	jobject b = buffers == NULL ? NULL : (*env)->GetObjectArrayElement(env, buffers, i);
	char *text = b == NULL ? NULL : (*env)->GetDirectBufferAddress(env, b);
	return text == NULL ? NULL : strdup(text);
}

static jintArray ints(JNIEnv *env, const jint *values, int n) {
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, values);
	return a;
}

JNIEXPORT jlong JNICALL GRAPHICS(nativeCreateLayer)(JNIEnv *env, jobject self, jint renderingMode,
		jint rotationMode) {
	return engine_new_layer(env, self);
}

JNIEXPORT jboolean JNICALL GRAPHICS(nativeInitialize)(JNIEnv *env, jobject self, jlong handle, jstring wkt,
		jint wkid, jdouble xmin, jdouble ymin, jdouble xmax, jdouble ymax) {
	return engine_initialize(env, handle, wkid, wkt, xmin, ymin, xmax, ymax);
}

JNIEXPORT void JNICALL GRAPHICS(nativeRemoveAll)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL) {
		for (int i = 0; i < l->graphicCount; i++)
			free_graphic(&l->graphics[i]);
		l->graphicCount = 0;
	}
	engine_unlock();
}

JNIEXPORT jint JNICALL GRAPHICS(nativeAddGraphic)(JNIEnv *env, jobject self, jlong handle, jstring symbol,
		jbyteArray shape, jstring infoTemplate, jstring attributes, jint drawOrder) {
	jsize length;
	char *s = engine_string(env, symbol), *t = engine_string(env, infoTemplate),
			*a = engine_string(env, attributes);
	jbyte *b = bytes(env, shape, &length);
	jint id = -1;
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL) {
		graphic *g = engine_add_graphic(l);
		g->symbol = s;
		g->infoTemplate = t;
		g->attributes = a;
		g->shape = b;
		g->shapeLength = length;
		g->drawOrder = drawOrder;
		id = g->id;
	}
	engine_unlock();
	if (l == NULL) {
		free(s);
		free(t);
		free(a);
		free(b);
	}
	return id;
}

JNIEXPORT jintArray JNICALL GRAPHICS(nativeAddGraphics)(JNIEnv *env, jobject self, jlong handle,
		jobjectArray symbols, jobjectArray shapes, jobjectArray infoTemplates, jobjectArray attributes,
		jintArray drawOrders) {
	jsize n = symbols == NULL ? 0 : (*env)->GetArrayLength(env, symbols);
	jint *ids = malloc((n > 0 ? n : 1) * sizeof(jint)), *orders = malloc((n > 0 ? n : 1) * sizeof(jint));
	(*env)->GetIntArrayRegion(env, drawOrders, 0, n, orders);
	for (jsize i = 0; i < n; i++) {
		jsize length;
		jbyteArray shape = (*env)->GetObjectArrayElement(env, shapes, i);
		char *s = buffer_text(env, symbols, i), *t = buffer_text(env, infoTemplates, i),
				*a = buffer_text(env, attributes, i);
		jbyte *b = bytes(env, shape, &length);
		engine_lock();
		layer *l = engine_layer(handle);
		graphic *g = l != NULL ? engine_add_graphic(l) : NULL;
		if (g != NULL) {
			g->symbol = s;
			g->infoTemplate = t;
			g->attributes = a;
			g->shape = b;
			g->shapeLength = length;
			g->drawOrder = orders[i];
		}
		ids[i] = g != NULL ? g->id : -1;
		engine_unlock();
		if (g == NULL) {
			free(s);
			free(t);
			free(a);
			free(b);
		}
	}
	jintArray a = ints(env, ids, n);
	free(ids);
	free(orders);
	return a;
}

/* hits, the top first: the higher draw order, then the later added */
typedef struct {
	jint id, drawOrder, index;
} hit;

static int top_first(const void *a, const void *b) {
	const hit *x = a, *y = b;
	return x->drawOrder != y->drawOrder ? (y->drawOrder > x->drawOrder) - (y->drawOrder < x->drawOrder)
			: y->index - x->index;
}

JNIEXPORT jintArray JNICALL GRAPHICS(nativeGetGraphicsAt)(JNIEnv *env, jobject self, jlong handle, jdouble x,
		jdouble y, jint tolerance, jint maxCount) {
	double area[4], box[4];
	int n = 0;
	engine_lock();
	layer *l = engine_layer(handle);
	hit *hits = malloc(((l != NULL ? l->graphicCount : 0) + 1) * sizeof(hit));
	if (l != NULL && l->visible && engine_map_box(l->map, x, y, tolerance, area))
		for (int i = 0; i < l->graphicCount; i++) {
			graphic *g = &l->graphics[i];
			if (g->visible && engine_shape_box(g->shape, g->shapeLength, box) && box[0] <= area[2]
					&& area[0] <= box[2] && box[1] <= area[3] && area[1] <= box[3])
				hits[n++] = (hit) { g->id, g->drawOrder, i };
		}
	engine_unlock();
	qsort(hits, n, sizeof(hit), top_first);
	if (maxCount >= 0 && n > maxCount)
		n = maxCount;
	jint *ids = malloc((n + 1) * sizeof(jint));
	for (int i = 0; i < n; i++)
		ids[i] = hits[i].id;
	jintArray a = ints(env, ids, n);
	free(hits);
	free(ids);
	return a;
}

JNIEXPORT jintArray JNICALL GRAPHICS(nativeGetGraphics)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	int n = l != NULL ? l->graphicCount : 0;
	jint *ids = malloc((n + 1) * sizeof(jint));
	for (int i = 0; i < n; i++)
		ids[i] = l->graphics[i].id;
	engine_unlock();
	jintArray a = ints(env, ids, n);
	free(ids);
	return a;
}

JNIEXPORT jint JNICALL GRAPHICS(nativeGetNumberOfGraphics)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jint n = l != NULL ? l->graphicCount : 0;
	engine_unlock();
	return n;
}

/* GraphicsLayer declares its own scale natives; they share the layer's values with Layer's. */
JNIEXPORT jdouble JNICALL Java_com_esri_map_Layer_nativeGetMaxScale(JNIEnv *, jobject, jlong);
JNIEXPORT jdouble JNICALL Java_com_esri_map_Layer_nativeGetMinScale(JNIEnv *, jobject, jlong);
JNIEXPORT void JNICALL Java_com_esri_map_Layer_nativeSetMaxScale(JNIEnv *, jobject, jlong, jdouble);
JNIEXPORT void JNICALL Java_com_esri_map_Layer_nativeSetMinScale(JNIEnv *, jobject, jlong, jdouble);

JNIEXPORT jdouble JNICALL GRAPHICS(nativeGetMaxScale)(JNIEnv *env, jobject self, jlong handle) {
	return Java_com_esri_map_Layer_nativeGetMaxScale(env, self, handle);
}

JNIEXPORT jdouble JNICALL GRAPHICS(nativeGetMinScale)(JNIEnv *env, jobject self, jlong handle) {
	return Java_com_esri_map_Layer_nativeGetMinScale(env, self, handle);
}

JNIEXPORT void JNICALL GRAPHICS(nativeSetMaxScale)(JNIEnv *env, jobject self, jlong handle, jdouble scale) {
	Java_com_esri_map_Layer_nativeSetMaxScale(env, self, handle, scale);
}

JNIEXPORT void JNICALL GRAPHICS(nativeSetMinScale)(JNIEnv *env, jobject self, jlong handle, jdouble scale) {
	Java_com_esri_map_Layer_nativeSetMinScale(env, self, handle, scale);
}

static void shift(jbyte *at, double dx, double dy) {
	double xy[2];
	memcpy(xy, at, 16);
	xy[0] += dx;
	xy[1] += dy;
	memcpy(at, xy, 16);
}

/* Adds (dx, dy) to every coordinate of a shape buffer, its box included. */
static void translate(jbyte *shape, jsize length, double dx, double dy) {
	int type;
	jint parts = 0, points = 0;
	if (shape == NULL || length < 20)
		return;
	memcpy(&type, shape, 4);
	if (type == 1) {
		shift(shape + 4, dx, dy);
		return;
	}
	if ((type != 3 && type != 5 && type != 8) || length < 40)
		return;
	shift(shape + 4, dx, dy);
	shift(shape + 20, dx, dy);
	if (type != 8)
		memcpy(&parts, shape + 36, 4);
	memcpy(&points, shape + (type == 8 ? 36 : 40), 4);
	jsize first = type == 8 ? 40 : 44 + 4 * parts;
	for (jint i = 0; i < points && first + 16 * (i + 1) <= length; i++)
		shift(shape + first + 16 * i, dx, dy);
}

JNIEXPORT void JNICALL GRAPHICS(nativeMoveGraphic)(JNIEnv *env, jobject self, jlong handle, jint id,
		jdouble x, jdouble y) {
	double box[4];
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	if (g != NULL && engine_shape_box(g->shape, g->shapeLength, box))
		translate(g->shape, g->shapeLength, x - (box[0] + box[2]) / 2, y - (box[1] + box[3]) / 2);
	engine_unlock();
}

JNIEXPORT void JNICALL GRAPHICS(nativeRemoveGraphicById)(JNIEnv *env, jobject self, jlong handle, jint id) {
	engine_lock();
	layer *l = engine_layer(handle);
	graphic *g = find(l, id);
	if (g != NULL) {
		free_graphic(g);
		memmove(g, g + 1, (l->graphics + l->graphicCount - g - 1) * sizeof(graphic));
		l->graphicCount--;
	}
	engine_unlock();
}

JNIEXPORT void JNICALL GRAPHICS(nativeUpdateGraphic)(JNIEnv *env, jobject self, jlong handle, jint id,
		jstring symbol, jbyteArray shape, jstring infoTemplate, jstring attributes, jint drawOrder) {
	jsize length;
	char *s = engine_string(env, symbol), *t = engine_string(env, infoTemplate),
			*a = engine_string(env, attributes);
	jbyte *b = bytes(env, shape, &length);
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	if (g != NULL) {
		free_graphic(g);
		g->symbol = s;
		g->infoTemplate = t;
		g->attributes = a;
		g->shape = b;
		g->shapeLength = length;
		g->drawOrder = drawOrder;
	}
	engine_unlock();
	if (g == NULL) {
		free(s);
		free(t);
		free(a);
		free(b);
	}
}

JNIEXPORT void JNICALL GRAPHICS(nativeUpdateGraphicGeometry)(JNIEnv *env, jobject self, jlong handle, jint id,
		jbyteArray shape) {
	jsize length;
	jbyte *b = bytes(env, shape, &length);
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	if (g != NULL) {
		free(g->shape);
		g->shape = b;
		g->shapeLength = length;
	} else
		free(b);
	engine_unlock();
}

/* Replaces one JSON text of a graphic. */
static void update_text(JNIEnv *env, jlong handle, jint id, jstring value, size_t offset) {
	char *copy = engine_string(env, value);
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	if (g != NULL)
		engine_set((char **) ((char *) g + offset), copy);
	else
		free(copy);
	engine_unlock();
}

static jstring get_text(JNIEnv *env, jlong handle, jint id, size_t offset) {
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	jstring s = g != NULL ? engine_jstring(env, *(char **) ((char *) g + offset)) : NULL;
	engine_unlock();
	return s;
}

JNIEXPORT void JNICALL GRAPHICS(nativeUpdateGraphicAttributes)(JNIEnv *env, jobject self, jlong handle,
		jint id, jstring attributes) {
	update_text(env, handle, id, attributes, offsetof(graphic, attributes));
}

JNIEXPORT void JNICALL GRAPHICS(nativeUpdateGraphicSymbol)(JNIEnv *env, jobject self, jlong handle, jint id,
		jstring symbol) {
	update_text(env, handle, id, symbol, offsetof(graphic, symbol));
}

JNIEXPORT jstring JNICALL GRAPHICS(nativeGetSymbol)(JNIEnv *env, jobject self, jlong handle, jint id) {
	return get_text(env, handle, id, offsetof(graphic, symbol));
}

JNIEXPORT jstring JNICALL GRAPHICS(nativeGetAttributes)(JNIEnv *env, jobject self, jlong handle, jint id) {
	return get_text(env, handle, id, offsetof(graphic, attributes));
}

JNIEXPORT jstring JNICALL GRAPHICS(nativeGetInfoTemplate)(JNIEnv *env, jobject self, jlong handle, jint id) {
	return get_text(env, handle, id, offsetof(graphic, infoTemplate));
}

JNIEXPORT jbyteArray JNICALL GRAPHICS(nativeGetGeometry)(JNIEnv *env, jobject self, jlong handle, jint id) {
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	jbyteArray a = NULL;
	if (g != NULL && g->shape != NULL) {
		a = (*env)->NewByteArray(env, g->shapeLength);
		(*env)->SetByteArrayRegion(env, a, 0, g->shapeLength, g->shape);
	}
	engine_unlock();
	return a;
}

JNIEXPORT jint JNICALL GRAPHICS(nativeGetDrawOrder)(JNIEnv *env, jobject self, jlong handle, jint id) {
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	jint order = g != NULL ? g->drawOrder : 0;
	engine_unlock();
	return order;
}

JNIEXPORT void JNICALL GRAPHICS(nativeUpdateGraphicDrawOrder2)(JNIEnv *env, jobject self, jlong handle,
		jintArray ids, jintArray drawOrders) {
	jsize n = (*env)->GetArrayLength(env, ids), m = (*env)->GetArrayLength(env, drawOrders);
	jint *id = (*env)->GetIntArrayElements(env, ids, NULL), *order = (*env)->GetIntArrayElements(env, drawOrders, NULL);
	engine_lock();
	layer *l = engine_layer(handle);
	for (jsize i = 0; i < n && i < m; i++) {
		graphic *g = find(l, id[i]);
		if (g != NULL)
			g->drawOrder = order[i];
	}
	engine_unlock();
	(*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, drawOrders, order, JNI_ABORT);
}

JNIEXPORT void JNICALL GRAPHICS(nativeUpdateGraphicDrawOrder)(JNIEnv *env, jobject self, jlong handle,
		jintArray ids, jint drawOrder) {
	jsize n = (*env)->GetArrayLength(env, ids);
	jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
	engine_lock();
	layer *l = engine_layer(handle);
	for (jsize i = 0; i < n; i++) {
		graphic *g = find(l, id[i]);
		if (g != NULL)
			g->drawOrder = drawOrder;
	}
	engine_unlock();
	(*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
}

JNIEXPORT void JNICALL GRAPHICS(nativeSetGraphicVisible)(JNIEnv *env, jobject self, jlong handle, jint id,
		jboolean visible) {
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	if (g != NULL)
		g->visible = visible;
	engine_unlock();
}

/* ---- renderer and selection color (the selection color also for featurelayer.c) ---- */

JNIEXPORT jboolean JNICALL GRAPHICS(nativeSetRenderer)(JNIEnv *env, jobject self, jlong handle, jstring json) {
	return engine_set_layer_text(env, handle, json, offsetof(layer, renderer));
}

JNIEXPORT jbyteArray JNICALL GRAPHICS(nativeGetRenderer)(JNIEnv *env, jobject self, jlong handle) {
	return engine_layer_bytes(env, handle, offsetof(layer, renderer));
}

JNIEXPORT void JNICALL GRAPHICS(nativeSetSelectionColor)(JNIEnv *env, jobject self, jlong handle, jint color) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->selectionColor = color;
	engine_unlock();
}

JNIEXPORT jint JNICALL GRAPHICS(nativeGetSelectionColor)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jint color = l != NULL ? l->selectionColor : 0;
	engine_unlock();
	return color;
}

/* ---- selection ---- */

JNIEXPORT jintArray JNICALL GRAPHICS(nativeGetSelectionIDs)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	int n = 0;
	jint *ids = malloc(((l != NULL ? l->graphicCount : 0) + 1) * sizeof(jint));
	for (int i = 0; l != NULL && i < l->graphicCount; i++)
		if (l->graphics[i].selected)
			ids[n++] = l->graphics[i].id;
	engine_unlock();
	jintArray a = ints(env, ids, n);
	free(ids);
	return a;
}

JNIEXPORT jboolean JNICALL GRAPHICS(nativeSetSelectionIDs)(JNIEnv *env, jobject self, jlong handle,
		jintArray ids, jboolean append) {
	jsize n = (*env)->GetArrayLength(env, ids);
	jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
	engine_lock();
	layer *l = engine_layer(handle);
	for (int i = 0; l != NULL && !append && i < l->graphicCount; i++)
		l->graphics[i].selected = JNI_FALSE;
	for (jsize i = 0; i < n; i++) {
		graphic *g = find(l, id[i]);
		if (g != NULL)
			g->selected = JNI_TRUE;
	}
	engine_unlock();
	(*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
	return l != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL GRAPHICS(nativeRemoveAllSelection)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	for (int i = 0; l != NULL && i < l->graphicCount; i++)
		l->graphics[i].selected = JNI_FALSE;
	engine_unlock();
	return l != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL GRAPHICS(nativeUnselectGraphic)(JNIEnv *env, jobject self, jlong handle, jint id) {
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	if (g != NULL)
		g->selected = JNI_FALSE;
	engine_unlock();
	return g != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL GRAPHICS(nativeIsGraphicSelected)(JNIEnv *env, jobject self, jlong handle, jint id) {
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	jboolean selected = g != NULL && g->selected;
	engine_unlock();
	return selected;
}

/* A selected graphic without a symbol, as a feature layer in selection mode adds them. */
JNIEXPORT jint JNICALL GRAPHICS(nativeAddSelectedGraphic)(JNIEnv *env, jobject self, jlong handle,
		jbyteArray shape, jstring attributes) {
	jint id = GRAPHICS(nativeAddGraphic)(env, self, handle, NULL, shape, NULL, attributes, 0);
	engine_lock();
	graphic *g = find(engine_layer(handle), id);
	if (g != NULL)
		g->selected = JNI_TRUE;
	engine_unlock();
	return id;
}

/* ---- ArcGISFeatureLayer: queries over the graphics held ---- */

/* The object id in a graphic's attributes as JsonHelper.attributesToJson writes them
 * ([{"n":name,"v":"text","t":type},...]); 0 when missing. */
static long object_id(const char *attributes, const char *field) {
	if (attributes == NULL || field == NULL)
		return 0;
	size_t n = strlen(field) + 16;
	char *key = malloc(n);
	int k = snprintf(key, n, "{\"n\":\"%s\",\"v\":\"", field);
	const char *p = strstr(attributes, key);
	free(key);
	return p == NULL ? 0 : strtol(p + k, NULL, 10);
}

/* The graphics whose object id is among oids (all when oids is null) and whose box meets the box
 * of the query shape (all when there is none): their object ids, or their graphic ids. */
static jintArray query(JNIEnv *env, jlong handle, jintArray oids, jbyteArray shape, jstring field,
		int graphicIds) {
	jsize length, n = oids == NULL ? 0 : (*env)->GetArrayLength(env, oids);
	jint *wanted = oids == NULL ? NULL : (*env)->GetIntArrayElements(env, oids, NULL);
	jbyte *b = bytes(env, shape, &length);
	char *name = engine_string(env, field);
	double area[4], box[4];
	int byArea = engine_shape_box(b, length, area), count = 0;
	engine_lock();
	layer *l = engine_layer(handle);
	jint *found = malloc(((l != NULL ? l->graphicCount : 0) + 1) * sizeof(jint));
	for (int i = 0; l != NULL && i < l->graphicCount; i++) {
		graphic *g = &l->graphics[i];
		long oid = object_id(g->attributes, name);
		int match = wanted == NULL;
		for (jsize k = 0; k < n && !match; k++)
			match = wanted[k] == oid;
		if (match && byArea)
			match = engine_shape_box(g->shape, g->shapeLength, box) && box[0] <= area[2] && area[0] <= box[2]
					&& box[1] <= area[3] && area[1] <= box[3];
		if (match)
			found[count++] = graphicIds ? g->id : (jint) oid;
	}
	engine_unlock();
	if (wanted != NULL)
		(*env)->ReleaseIntArrayElements(env, oids, wanted, JNI_ABORT);
	free(b);
	free(name);
	jintArray a = ints(env, found, count);
	free(found);
	return a;
}

JNIEXPORT jintArray JNICALL FEATURES(nativeQueryOIDs)(JNIEnv *env, jobject self, jlong handle, jintArray oids,
		jbyteArray shape, jstring field) {
	return query(env, handle, oids, shape, field, 0);
}

JNIEXPORT jintArray JNICALL FEATURES(nativeQueryFeaturesGID)(JNIEnv *env, jobject self, jlong handle,
		jintArray oids, jbyteArray shape, jstring field) {
	return query(env, handle, oids, shape, field, 1);
}
