/*
 * Stand-in for the native engine's feature layers over local tables (JNI of
 * com.esri.map.FeatureLayer), compiled into libruntimecore_java.so. The engine would read the
 * features of a geodatabase, GeoPackage or shapefile table and draw them; the stand-in binds the
 * layer to the table's handle, keeps the selected feature ids, the renderer JSON, the selection
 * color and the label and callback switches as Java sets them, knows no geometry type (0) and
 * finds no feature under a point. With the callback on, map.c asks the layer for features
 * (fetchFeatures) after each change of the view.
 */
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define FEATURES(name) Java_com_esri_map_FeatureLayer_##name

/* graphics.c */
jboolean engine_set_layer_text(JNIEnv *env, jlong handle, jstring value, size_t offset);
jbyteArray engine_layer_bytes(JNIEnv *env, jlong handle, size_t offset);

JNIEXPORT jlong JNICALL FEATURES(nativeCreateLayer)(JNIEnv *env, jobject self) {
	return engine_new_layer(env, self);
}

/* The layer takes the table's rows as they are: it counts as initialized, without a spatial
 * reference of its own. */
static jboolean bind(JNIEnv *env, jlong handle, jlong table) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL && table != 0)
		l->initialized = 1;
	engine_unlock();
	engine_layer_initialized(env, handle);
	return l != NULL && table != 0;
}

JNIEXPORT jboolean JNICALL FEATURES(nativeInitializeFromGDB)(JNIEnv *env, jobject self, jlong handle,
		jlong geodatabase, jint layerId) {
	return bind(env, handle, geodatabase);
}

JNIEXPORT jboolean JNICALL FEATURES(nativeInitializeFromShapefileGDB)(JNIEnv *env, jobject self, jlong handle,
		jlong table) {
	return bind(env, handle, table);
}

JNIEXPORT jboolean JNICALL FEATURES(nativeInitializeFromGpkg)(JNIEnv *env, jobject self, jlong handle,
		jlong geopackage, jstring tableName) {
	return bind(env, handle, geopackage);
}

JNIEXPORT void JNICALL FEATURES(nativeEnableLabels)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->labels = enabled;
	engine_unlock();
}

JNIEXPORT void JNICALL FEATURES(nativeEnableCallback)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->callback = enabled;
	engine_unlock();
}

JNIEXPORT jlongArray JNICALL FEATURES(nativeGetFeaturesAt)(JNIEnv *env, jobject self, jlong handle, jlong map,
		jdouble x, jdouble y, jint tolerance, jint maxCount) {
	return (*env)->NewLongArray(env, 0);
}

JNIEXPORT jint JNICALL FEATURES(nativeGetGeometryType)(JNIEnv *env, jobject self, jlong handle) {
	return 0;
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
	engine_lock();
	layer *l = engine_layer(handle);
	jint color = l != NULL ? l->selectionColor : 0;
	engine_unlock();
	return color;
}

JNIEXPORT void JNICALL FEATURES(nativeSetSelectionColor)(JNIEnv *env, jobject self, jlong handle, jint color) {
	engine_lock();
	layer *l = engine_layer(handle);
	if (l != NULL)
		l->selectionColor = color;
	engine_unlock();
}
