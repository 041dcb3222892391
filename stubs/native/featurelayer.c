/*
 * Stand-in for the native engine's feature layers over local tables (JNI of
 * com.esri.map.FeatureLayer), compiled into libruntimecore_java.so. The engine would read the
 * features of a geodatabase, GeoPackage or shapefile table and draw them; the stand-in binds the
 * layer to the table (geodatabase.c), takes its spatial reference, extent and geometry type,
 * finds its features under a point by their boxes, and keeps the selected feature ids, the
 * renderer JSON, the selection color and the label and callback switches as Java sets them. With
 * the callback on, map.c asks the layer for the features of the view (fetchFeatures) when it is
 * turned on and after each change of the view.
 */
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define FEATURES(name) Java_com_esri_map_FeatureLayer_##name

/* graphics.c: the selection color is kept as for a graphics layer */
JNIEXPORT jint JNICALL Java_com_esri_map_GraphicsLayer_nativeGetSelectionColor(JNIEnv *env, jobject self, jlong handle);
JNIEXPORT void JNICALL Java_com_esri_map_GraphicsLayer_nativeSetSelectionColor(JNIEnv *env, jobject self, jlong handle,
		jint color);

JNIEXPORT jlong JNICALL FEATURES(nativeCreateLayer)(JNIEnv *env, jobject self) {
	return engine_new_layer(env, self);
}

/* The layer shows the table's features, in the table's spatial reference and extent. */
static jboolean bind(JNIEnv *env, jlong handle, jlong table) {
	double box[4];
	jint wkid;
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL && table != 0) {
		l->table = table;
		if (engine_table_extent(table, &wkid, box))
			engine_set_extent(l, wkid, NULL, box[0], box[1], box[2], box[3]);
		l->initialized = 1;
	}
	engine_unlock();
	engine_layer_initialized(env, handle);
	return l != NULL && table != 0;
}

JNIEXPORT jboolean JNICALL FEATURES(nativeInitializeFromGDB)(JNIEnv *env, jobject self, jlong handle,
		jlong geodatabase, jint layerId) {
	engine_lock();
	jlong table = engine_geodatabase_table(geodatabase, layerId);
	engine_unlock();
	return bind(env, handle, table);
}

JNIEXPORT jboolean JNICALL FEATURES(nativeInitializeFromShapefileGDB)(JNIEnv *env, jobject self, jlong handle,
		jlong table) {
	return bind(env, handle, table);
}

/* No GeoPackage is opened (geodatabase.c), so there is no table to show. */
JNIEXPORT jboolean JNICALL FEATURES(nativeInitializeFromGpkg)(JNIEnv *env, jobject self, jlong handle,
		jlong geopackage, jstring tableName) {
	return bind(env, handle, 0);
}

JNIEXPORT void JNICALL FEATURES(nativeEnableLabels)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->labels = enabled;
	engine_unlock();
}

/* Turned on, the layer is asked to fetch for the current view at once. */
JNIEXPORT void JNICALL FEATURES(nativeEnableCallback)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->callback = l->fetchPending = enabled;
	engine_unlock();
	engine_layer_initialized(env, handle);
}

/* The features whose box meets the point's box on the layer's map. */
JNIEXPORT jlongArray JNICALL FEATURES(nativeGetFeaturesAt)(JNIEnv *env, jobject self, jlong handle, jlong map,
		jdouble x, jdouble y, jint tolerance, jint maxCount) {
	double box[4];
	jlong *ids = NULL;
	int n = 0;
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL && l->visible && engine_map_box(l->map, x, y, tolerance, box))
		n = engine_table_ids(l->table, box, maxCount, &ids);
	engine_unlock();
	jlongArray a = (*env)->NewLongArray(env, n);
	if (n > 0)
		(*env)->SetLongArrayRegion(env, a, 0, n, ids);
	free(ids);
	return a;
}

JNIEXPORT jint JNICALL FEATURES(nativeGetGeometryType)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jint type = l != NULL ? engine_table_geometry_type(l->table) : 0;
	engine_unlock();
	return type;
}

/* ---- selection: a set of feature ids ---- */

static int selected_at(layer *l, jlong id) {
	for (int i = 0; i < l->selectionCount; i++)
		if (l->selection[i] == id)
			return i;
	return -1;
}

JNIEXPORT jboolean JNICALL FEATURES(nativeSetSelectionIDs)(JNIEnv *env, jobject self, jlong handle,
		jlongArray ids, jboolean append) {
	jsize n = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids);
	jlong *add = malloc((n + 1) * sizeof(jlong));
	if (n > 0)
		(*env)->GetLongArrayRegion(env, ids, 0, n, add);
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL) {
		if (!append)
			l->selectionCount = 0;
		l->selection = realloc(l->selection, (l->selectionCount + n + 1) * sizeof(jlong));
		for (jsize i = 0; i < n; i++)
			if (selected_at(l, add[i]) < 0)
				l->selection[l->selectionCount++] = add[i];
	}
	engine_unlock();
	free(add);
	return l != NULL ? JNI_TRUE : JNI_FALSE;
}

static jboolean unselect(jlong handle, const jlong *ids, jsize n) {
	engine_lock();
	layer *l = engine_layer(handle);
	for (jsize i = 0; l != NULL && i < n; i++) {
		int at = selected_at(l, ids[i]);
		if (at >= 0)
			l->selection[at] = l->selection[--l->selectionCount];
	}
	engine_unlock();
	return l != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FEATURES(nativeUnselectFeature)(JNIEnv *env, jobject self, jlong handle, jlong id) {
	return unselect(handle, &id, 1);
}

JNIEXPORT jboolean JNICALL FEATURES(nativeUnselectFeatures)(JNIEnv *env, jobject self, jlong handle,
		jlongArray ids) {
	jsize n = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids);
	jlong *remove = malloc((n + 1) * sizeof(jlong));
	if (n > 0)
		(*env)->GetLongArrayRegion(env, ids, 0, n, remove);
	jboolean done = unselect(handle, remove, n);
	free(remove);
	return done;
}

JNIEXPORT jboolean JNICALL FEATURES(nativeRemoveAllSelection)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->selectionCount = 0;
	engine_unlock();
	return l != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FEATURES(nativeIsFeatureSelected)(JNIEnv *env, jobject self, jlong handle, jlong id) {
	engine_lock();
	layer *l = engine_layer(handle);
	jboolean selected = l != NULL && selected_at(l, id) >= 0;
	engine_unlock();
	return selected;
}

JNIEXPORT jlongArray JNICALL FEATURES(nativeGetSelectionIDs)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	layer *l = engine_layer(handle);
	jsize n = l != NULL ? l->selectionCount : 0;
	jlongArray a = (*env)->NewLongArray(env, n);
	if (n > 0)
		(*env)->SetLongArrayRegion(env, a, 0, n, l->selection);
	engine_unlock();
	return a;
}

/* ---- renderer and selection color ---- */

JNIEXPORT jboolean JNICALL FEATURES(nativeSetRenderer)(JNIEnv *env, jobject self, jlong handle, jstring json) {
	return engine_set_layer_text(env, handle, json, offsetof(layer, renderer));
}

JNIEXPORT jbyteArray JNICALL FEATURES(nativeGetRenderer)(JNIEnv *env, jobject self, jlong handle) {
	return engine_layer_bytes(env, handle, offsetof(layer, renderer));
}

JNIEXPORT jint JNICALL FEATURES(nativeGetSelectionColor)(JNIEnv *env, jobject self, jlong handle) {
	return Java_com_esri_map_GraphicsLayer_nativeGetSelectionColor(env, self, handle);
}

JNIEXPORT void JNICALL FEATURES(nativeSetSelectionColor)(JNIEnv *env, jobject self, jlong handle, jint color) {
	Java_com_esri_map_GraphicsLayer_nativeSetSelectionColor(env, self, handle, color);
}
