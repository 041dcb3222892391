/*
 * Stand-in for the native engine of the Android map control (JNI of com.esri.android.map's
 * MapSurface, Grid, Layer, GraphicsLayer, GroupLayer, DynamicLayer, TiledLayer,
 * TiledServiceLayer, ags.ArcGISLocalTiledLayer and ags.ArcGISFeatureLayer), compiled into
 * libruntimecore_java.so. The engine is the desktop map's stand-in (map.c, layer.c, graphics.c):
 * these functions hand the Android calls on to it, so a map keeps its view (center, resolution,
 * rotation, size), converts between screen and map, keeps its layers and their graphics, and calls
 * back to Java as the engine does, from its own thread once MapSurface.addLayer has connected a
 * new layer: the MapSurface's spatialReferenceInitialized() and requestRender(), each layer's
 * updateSpatialReferenceStatus(int) once it is loaded, DynamicLayer.requestImage and
 * TiledServiceLayer.requestTile for the view. Android's zoom factors scale the view (2 zooms in)
 * and its pans move the view, the other way round from the desktop's; the map's maximum
 * resolution, the feature layers' selection symbols and the graphics' info templates are kept
 * here. Nothing is drawn: bitmaps stay as Java gave them, tiles and images are dropped.
 */
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "engine.h"

#define A(cls, name) Java_com_esri_android_map_##cls##_##name
#define D(cls, name) Java_com_esri_map_##cls##_##name
#define SELF JNIEnv *env, jobject self
#define DECLARE(ret, cls, name, ...) JNIEXPORT ret JNICALL D(cls, name)(JNIEnv *, jobject, ##__VA_ARGS__);

/* the desktop engine's functions that these hand on to */
DECLARE(jlong, MapCore, nativeCreateMap, jobject, jint, jint, jint, jboolean, jboolean)
DECLARE(void, MapCore, nativeReleaseMap, jlong)
DECLARE(void, MapCore, nativeSetSize, jlong, jint, jint)
DECLARE(void, MapCore, nativeForceRedraw, jlong)
DECLARE(jint, MapCore, nativeAddLayer, jlong, jlong, jint)
DECLARE(void, MapCore, nativeRemoveLayerAtIndex, jlong, jint)
DECLARE(jboolean, MapCore, nativeSetSpatialReference, jlong, jint, jstring, jdouble, jdouble, jdouble, jdouble)
DECLARE(jobjectArray, MapCore, nativeGetSpatialReference, jlong)
DECLARE(void, MapCore, nativeSetExtent, jlong, jdouble, jdouble, jdouble, jdouble)
DECLARE(jdoubleArray, MapCore, nativeGetExtent, jlong)
DECLARE(jdoubleArray, MapCore, nativeGetMaxExtent, jlong)
DECLARE(jdoubleArray, MapCore, nativeDisplayToMap, jlong, jfloat, jfloat)
DECLARE(jfloatArray, MapCore, nativeMapToDisplay, jlong, jdouble, jdouble)
DECLARE(void, MapCore, nativeSetScale, jlong, jdouble)
DECLARE(jdouble, MapCore, nativeGetScale, jlong)
DECLARE(jdouble, MapCore, nativeGetResolution, jlong)
DECLARE(void, MapCore, nativeSetResolution, jlong, jdouble)
DECLARE(void, MapCore, nativeSetMinResolution, jlong, jdouble)
DECLARE(jdouble, MapCore, nativeGetMinResolution, jlong)
DECLARE(void, MapCore, nativeSetAnchor, jlong, jdouble, jdouble)
DECLARE(jdoubleArray, MapCore, nativeGetAnchor, jlong)
DECLARE(void, MapCore, nativePan, jlong, jfloat, jfloat, jboolean, jfloat)
DECLARE(void, MapCore, nativeZoom, jlong, jdouble, jfloat, jfloat, jboolean, jfloat)
DECLARE(void, MapCore, nativeRotate, jlong, jdouble, jboolean, jfloat)
DECLARE(void, MapCore, nativeRotateAt, jlong, jdouble, jfloat, jfloat, jboolean, jfloat)
DECLARE(jdouble, MapCore, nativeGetOrientation, jlong)
DECLARE(void, MapCore, nativeEnableWrapAround, jlong, jboolean)
DECLARE(jboolean, MapCore, nativeIsWrapAroundEnabled, jlong)
DECLARE(void, MapCore, nativeSetBackgroundColor, jlong, jint)
DECLARE(void, MapCore, nativeSetGridType, jlong, jint)
DECLARE(void, MapCore, nativeSetGridVisibility, jlong, jboolean)
DECLARE(void, Layer, nativeSetInitialExtent, jlong, jdouble, jdouble, jdouble, jdouble)
DECLARE(jdoubleArray, Layer, navtiveGetInitialExtent, jlong)
DECLARE(jdoubleArray, Layer, nativeGetFullExtent, jlong)
DECLARE(void, Layer, nativeSetVisible, jlong, jboolean)
DECLARE(void, Layer, nativeSetName, jlong, jstring)
DECLARE(void, Layer, nativeSetOpacity, jlong, jfloat)
DECLARE(jdouble, Layer, nativeGetMaxScale, jlong)
DECLARE(jdouble, Layer, nativeGetMinScale, jlong)
DECLARE(void, Layer, nativeSetMaxScale, jlong, jdouble)
DECLARE(void, Layer, nativeSetMinScale, jlong, jdouble)
DECLARE(void, Layer, nativeRelease, jlong)
DECLARE(jlong, GroupLayerBase, nativeCreateLayer)
DECLARE(jint, GroupLayerBase, nativeAddLayer, jlong, jlong)
DECLARE(jlong, DynamicLayer, nativeCreateLayer)
DECLARE(jboolean, DynamicLayer, nativeInitialize, jlong, jint, jstring, jdouble, jdouble, jdouble, jdouble, jintArray,
		jobjectArray, jboolean)
DECLARE(jlong, TiledMapServiceLayer, nativeCreateLayer)
DECLARE(jboolean, TiledMapServiceLayer, nativeInitialize, jlong, jint, jstring, jdouble, jdouble, jdouble, jdouble,
		jdouble, jdouble, jdoubleArray, jdoubleArray, jint, jint, jint, jint)
DECLARE(void, TiledMapServiceLayer, clearTiles, jlong)
DECLARE(void, TiledMapServiceLayer, nativeSetBrightness, jlong, jfloat)
DECLARE(jfloat, TiledMapServiceLayer, nativeGetBrightness, jlong)
DECLARE(void, TiledMapServiceLayer, nativeSetContrast, jlong, jfloat)
DECLARE(jfloat, TiledMapServiceLayer, nativeGetContrast, jlong)
DECLARE(void, TiledMapServiceLayer, nativeSetGamma, jlong, jfloat)
DECLARE(jfloat, TiledMapServiceLayer, nativeGetGamma, jlong)
JNIEXPORT jlong JNICALL Java_com_esri_client_local_ArcGISLocalTiledLayer_nativeCreateLayer(JNIEnv *, jobject);
JNIEXPORT jboolean JNICALL Java_com_esri_client_local_ArcGISLocalTiledLayer_nativeInitialize(JNIEnv *, jobject, jlong,
		jstring);
JNIEXPORT jint JNICALL Java_com_esri_client_local_ArcGISLocalTiledLayer_nativeGetSpatialReference(JNIEnv *, jobject,
		jlong);
JNIEXPORT jstring JNICALL Java_com_esri_client_local_ArcGISLocalTiledLayer_nativeGetLegendJson(JNIEnv *, jobject, jlong);
DECLARE(jlong, GraphicsLayer, nativeCreateLayer, jint, jint)
DECLARE(jboolean, GraphicsLayer, nativeInitialize, jlong, jstring, jint, jdouble, jdouble, jdouble, jdouble)
DECLARE(void, GraphicsLayer, nativeRemoveAll, jlong)
DECLARE(jint, GraphicsLayer, nativeGetDrawOrder, jlong, jint)
DECLARE(jint, GraphicsLayer, nativeAddGraphic, jlong, jstring, jbyteArray, jstring, jstring, jint)
DECLARE(jintArray, GraphicsLayer, nativeAddGraphics, jlong, jobjectArray, jobjectArray, jobjectArray, jobjectArray,
		jintArray)
DECLARE(jintArray, GraphicsLayer, nativeGetGraphicsAt, jlong, jdouble, jdouble, jint, jint)
DECLARE(jintArray, GraphicsLayer, nativeGetGraphics, jlong)
DECLARE(jint, GraphicsLayer, nativeGetNumberOfGraphics, jlong)
DECLARE(void, GraphicsLayer, nativeMoveGraphic, jlong, jint, jdouble, jdouble)
DECLARE(void, GraphicsLayer, nativeRemoveGraphicById, jlong, jint)
DECLARE(void, GraphicsLayer, nativeUpdateGraphic, jlong, jint, jstring, jbyteArray, jstring, jstring, jint)
DECLARE(void, GraphicsLayer, nativeUpdateGraphicDrawOrder2, jlong, jintArray, jintArray)
DECLARE(void, GraphicsLayer, nativeUpdateGraphicGeometry, jlong, jint, jbyteArray)
DECLARE(void, GraphicsLayer, nativeUpdateGraphicAttributes, jlong, jint, jstring)
DECLARE(void, GraphicsLayer, nativeUpdateGraphicSymbol, jlong, jint, jstring)
DECLARE(void, GraphicsLayer, nativeSetGraphicVisible, jlong, jint, jboolean)
DECLARE(jstring, GraphicsLayer, nativeGetSymbol, jlong, jint)
DECLARE(jstring, GraphicsLayer, nativeGetAttributes, jlong, jint)
DECLARE(jstring, GraphicsLayer, nativeGetInfoTemplate, jlong, jint)
DECLARE(jbyteArray, GraphicsLayer, nativeGetGeometry, jlong, jint)
DECLARE(jboolean, GraphicsLayer, nativeSetRenderer, jlong, jstring)
DECLARE(jbyteArray, GraphicsLayer, nativeGetRenderer, jlong)
DECLARE(jintArray, GraphicsLayer, nativeGetSelectionIDs, jlong)
DECLARE(jboolean, GraphicsLayer, nativeSetSelectionIDs, jlong, jintArray, jboolean)
DECLARE(jboolean, GraphicsLayer, nativeRemoveAllSelection, jlong)
DECLARE(jboolean, GraphicsLayer, nativeUnselectGraphic, jlong, jint)
DECLARE(jint, GraphicsLayer, nativeGetSelectionColor, jlong)
DECLARE(void, GraphicsLayer, nativeSetSelectionColor, jlong, jint)
DECLARE(jboolean, GraphicsLayer, nativeIsGraphicSelected, jlong, jint)
DECLARE(jint, GraphicsLayer, nativeAddSelectedGraphic, jlong, jbyteArray, jstring)
DECLARE(jintArray, ArcGISFeatureLayer, nativeQueryOIDs, jlong, jintArray, jbyteArray, jstring)
DECLARE(jintArray, ArcGISFeatureLayer, nativeQueryFeaturesGID, jlong, jintArray, jbyteArray, jstring)

/* ---- what the desktop engine does not keep: values by map or layer handle (both small counters) ---- */

typedef struct {
	jlong handle;
	double number;
	char *text;
} kept;

static kept *keptValues;
static int keptCount;

/* The value kept for a handle under a key (handles and keys apart by sign); with the lock held. */
static kept *keep(jlong handle) {
	for (int i = 0; i < keptCount; i++)
		if (keptValues[i].handle == handle)
			return &keptValues[i];
	keptValues = realloc(keptValues, (keptCount + 1) * sizeof(kept));
	memset(&keptValues[keptCount], 0, sizeof(kept));
	keptValues[keptCount].handle = handle;
	return &keptValues[keptCount++];
}

#define MAX_RESOLUTION(map) (-(map)) /* a map's maximum resolution, under the negated map handle */

/* ---- MapSurface ---- */

JNIEXPORT jlong JNICALL A(MapSurface, nativeMapCreate)(SELF, jstring cacheDir, jint width, jint height, jfloat dpi,
		jboolean qualifiedTexture) {
	/* no size yet: the engine holds its fit until nativeMapSetup gives the surface's size */
	jlong map = D(MapCore, nativeCreateMap)(env, self, self, 0, 0, (jint) dpi, JNI_TRUE, JNI_FALSE);
	engine_map_android(map);
	return map;
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapRelease)(SELF, jlong handle) {
	D(MapCore, nativeReleaseMap)(env, self, handle);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapSetup)(SELF, jlong handle, jint width, jint height) {
	D(MapCore, nativeSetSize)(env, self, handle, width, height);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapRender)(SELF, jlong handle) {
}

JNIEXPORT jboolean JNICALL A(MapSurface, nativeMapRenderToFile)(SELF, jlong handle, jfloat x, jfloat y, jobject bitmap) {
	return JNI_TRUE;
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapPan)(SELF, jlong handle, jfloat dx, jfloat dy) {
	D(MapCore, nativePan)(env, self, handle, -dx, -dy, JNI_FALSE, 0);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapSetScale)(SELF, jlong handle, jdouble scale) {
	D(MapCore, nativeSetScale)(env, self, handle, scale);
}

JNIEXPORT jdouble JNICALL A(MapSurface, nativeMapGetScale)(SELF, jlong handle) {
	return D(MapCore, nativeGetScale)(env, self, handle);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapSetResolution)(SELF, jlong handle, jdouble resolution) {
	D(MapCore, nativeSetResolution)(env, self, handle, resolution);
}

/* A factor above 1 zooms in: the resolution is divided by it. */
JNIEXPORT void JNICALL A(MapSurface, nativeMapZoom)(SELF, jlong handle, jdouble factor) {
	if (factor > 0)
		D(MapCore, nativeSetResolution)(env, self, handle, D(MapCore, nativeGetResolution)(env, self, handle) / factor);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapZoomAt)(SELF, jlong handle, jdouble factor, jfloat x, jfloat y) {
	if (factor > 0)
		D(MapCore, nativeZoom)(env, self, handle, factor, x, y, JNI_FALSE, 0);
}

JNIEXPORT jdouble JNICALL A(MapSurface, nativeMapGetResolution)(SELF, jlong handle) {
	return D(MapCore, nativeGetResolution)(env, self, handle);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapPause)(SELF, jlong handle, jboolean pause) {
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapUnPause)(SELF, jlong handle) {
}

typedef struct {
	JavaVM *vm;
	jlong map;
	jobject surface, layer;
} joining;

/* Releases the map's calls back once MapSurface.addLayer has put the layer in its list (at most 5 s). */
static void *call_back_when_connected(void *arg) {
	joining *j = arg;
	JNIEnv *env;
	(*j->vm)->AttachCurrentThreadAsDaemon(j->vm, (void **) &env, NULL);
	jclass c = (*env)->GetObjectClass(env, j->surface);
	jobject list = (*env)->GetObjectField(env, j->surface, (*env)->GetFieldID(env, c, "layers", "Ljava/util/List;"));
	jmethodID contains = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "contains",
			"(Ljava/lang/Object;)Z");
	for (int i = 0; i < 5000 && !(*env)->CallBooleanMethod(env, list, contains, j->layer); i++)
		usleep(1000);
	engine_map_hold(env, j->map, -1);
	(*env)->DeleteGlobalRef(env, j->surface);
	(*env)->DeleteGlobalRef(env, j->layer);
	JavaVM *vm = j->vm;
	free(j);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* As an engine's own thread would, the map calls the layer back after Java has connected it. */
JNIEXPORT jint JNICALL A(MapSurface, nativeMapAddLayer)(SELF, jlong handle, jlong layerHandle, jint index) {
	joining *j = calloc(1, sizeof(joining));
	(*env)->GetJavaVM(env, &j->vm);
	j->map = handle;
	j->surface = (*env)->NewGlobalRef(env, self);
	engine_lock();
	layer *l = engine_layer(layerHandle);
	j->layer = l != NULL ? (*env)->NewGlobalRef(env, l->self) : NULL;
	engine_unlock();
	engine_map_hold(env, handle, 1);
	jint added = D(MapCore, nativeAddLayer)(env, self, handle, layerHandle, index);
	pthread_t thread;
	if (added < 0 || pthread_create(&thread, NULL, call_back_when_connected, j) != 0) {
		(*env)->DeleteGlobalRef(env, j->surface);
		(*env)->DeleteGlobalRef(env, j->layer);
		free(j);
		engine_map_hold(env, handle, -1);
	} else
		pthread_detach(thread);
	return added;
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapRemoveLayerAtIndex)(SELF, jlong handle, jlong layer, jint index) {
	D(MapCore, nativeRemoveLayerAtIndex)(env, self, handle, index);
}

JNIEXPORT jdoubleArray JNICALL A(MapSurface, nativeMapGetMapAnchor)(SELF, jlong handle) {
	return D(MapCore, nativeGetAnchor)(env, self, handle);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapSetMapAnchor)(SELF, jlong handle, jdouble x, jdouble y) {
	D(MapCore, nativeSetAnchor)(env, self, handle, x, y);
}

JNIEXPORT jfloatArray JNICALL A(MapSurface, nativeMapToScreenPoint)(SELF, jlong handle, jdouble x, jdouble y) {
	return D(MapCore, nativeMapToDisplay)(env, self, handle, x, y);
}

JNIEXPORT jdoubleArray JNICALL A(MapSurface, nativeMapToMapPoint)(SELF, jlong handle, jfloat x, jfloat y) {
	return D(MapCore, nativeDisplayToMap)(env, self, handle, x, y);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapSetOrientation)(SELF, jlong handle, jdouble degrees) {
	D(MapCore, nativeRotate)(env, self, handle, degrees, JNI_FALSE, 0);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapSetOrientationAt)(SELF, jlong handle, jdouble degrees, jfloat x,
		jfloat y) {
	D(MapCore, nativeRotateAt)(env, self, handle, degrees, x, y, JNI_FALSE, 0);
}

JNIEXPORT jdouble JNICALL A(MapSurface, nativeMapGetOrientation)(SELF, jlong handle) {
	return D(MapCore, nativeGetOrientation)(env, self, handle);
}

JNIEXPORT jobjectArray JNICALL A(MapSurface, nativeMapGetSpatialReference)(SELF, jlong handle) {
	return D(MapCore, nativeGetSpatialReference)(env, self, handle);
}

JNIEXPORT jdoubleArray JNICALL A(MapSurface, nativeMapGetMaxExtent)(SELF, jlong handle) {
	return D(MapCore, nativeGetMaxExtent)(env, self, handle);
}

JNIEXPORT void JNICALL A(MapSurface, nativeMapSetExtent)(SELF, jlong handle, jdouble xmin, jdouble ymin, jdouble xmax,
		jdouble ymax) {
	D(MapCore, nativeSetExtent)(env, self, handle, xmin, ymin, xmax, ymax);
}

/* The background colour as red, green, blue, alpha; the grid colour and offsets are not kept. */
JNIEXPORT void JNICALL A(MapSurface, nativeSetBackground)(SELF, jlong handle, jintArray color, jintArray gridColor,
		jfloat x, jfloat y) {
	jint c[4];
	(*env)->GetIntArrayRegion(env, color, 0, 4, c);
	D(MapCore, nativeSetBackgroundColor)(env, self, handle, c[3] << 24 | c[0] << 16 | c[1] << 8 | c[2]);
}

JNIEXPORT jboolean JNICALL A(MapSurface, nativeSetSpatialReference)(SELF, jlong handle, jint wkid, jstring wkt,
		jdouble xmin, jdouble ymin, jdouble xmax, jdouble ymax) {
	return D(MapCore, nativeSetSpatialReference)(env, self, handle, wkid, wkt, xmin, ymin, xmax, ymax);
}

JNIEXPORT jdouble JNICALL A(MapSurface, nativeGetMinResolution)(SELF, jlong handle) {
	return D(MapCore, nativeGetMinResolution)(env, self, handle);
}

JNIEXPORT void JNICALL A(MapSurface, nativeSetMinResolution)(SELF, jlong handle, jdouble resolution) {
	D(MapCore, nativeSetMinResolution)(env, self, handle, resolution);
}

JNIEXPORT jdouble JNICALL A(MapSurface, nativeGetMaxResolution)(SELF, jlong handle) {
	engine_lock();
	jdouble resolution = keep(MAX_RESOLUTION(handle))->number;
	engine_unlock();
	return resolution;
}

JNIEXPORT void JNICALL A(MapSurface, nativeSetMaxResolution)(SELF, jlong handle, jdouble resolution) {
	engine_lock();
	keep(MAX_RESOLUTION(handle))->number = resolution;
	engine_unlock();
}

JNIEXPORT void JNICALL A(MapSurface, nativeForceRedraw)(SELF, jlong handle) {
	D(MapCore, nativeForceRedraw)(env, self, handle);
}

JNIEXPORT void JNICALL A(MapSurface, nativeCreateGraphicImage)(SELF, jlong handle, jstring symbol, jint color,
		jobject bitmap, jbyteArray shape) {
}

JNIEXPORT void JNICALL A(MapSurface, nativeCreateGraphicImages)(SELF, jlong handle, jint count, jobjectArray symbols,
		jobjectArray attributes, jint width, jint height, jint color, jobjectArray bitmaps) {
}

JNIEXPORT jdoubleArray JNICALL A(MapSurface, nativeQueryExtent)(SELF, jlong handle) {
	return D(MapCore, nativeGetExtent)(env, self, handle);
}

JNIEXPORT jlong JNICALL A(MapSurface, nativeGetGPSLayer)(SELF, jlong handle) {
	return 0;
}

JNIEXPORT jlong JNICALL A(MapSurface, nativeLock)(SELF, jlong handle) {
	return handle;
}

JNIEXPORT jlong JNICALL A(MapSurface, nativeUnlock)(SELF, jlong handle) {
	return handle;
}

JNIEXPORT void JNICALL A(MapSurface, nativeSetAnimating)(SELF, jlong handle, jboolean on) {
}

JNIEXPORT void JNICALL A(MapSurface, nativeEnableWrapAround)(SELF, jlong handle) {
	D(MapCore, nativeEnableWrapAround)(env, self, handle, JNI_TRUE);
}

JNIEXPORT void JNICALL A(MapSurface, nativeDisableWrapAround)(SELF, jlong handle) {
	D(MapCore, nativeEnableWrapAround)(env, self, handle, JNI_FALSE);
}

JNIEXPORT jboolean JNICALL A(MapSurface, nativeIsWrapAroundEnabled)(SELF, jlong handle) {
	return D(MapCore, nativeIsWrapAroundEnabled)(env, self, handle);
}

JNIEXPORT void JNICALL A(Grid, nativeSetGridType)(JNIEnv *env, jclass c, jlong map, jint type) {
	D(MapCore, nativeSetGridType)(env, NULL, map, type);
}

JNIEXPORT void JNICALL A(Grid, nativeSetGridVisibility)(JNIEnv *env, jclass c, jlong map, jboolean visible) {
	D(MapCore, nativeSetGridVisibility)(env, NULL, map, visible);
}

/* ---- Layer and its kinds ---- */

JNIEXPORT void JNICALL A(Layer, nativeSetInitialExtent)(SELF, jlong h, jdouble xmin, jdouble ymin, jdouble xmax,
		jdouble ymax) {
	D(Layer, nativeSetInitialExtent)(env, self, h, xmin, ymin, xmax, ymax);
}

JNIEXPORT jdoubleArray JNICALL A(Layer, navtiveGetInitialExtent)(SELF, jlong h) {
	return D(Layer, navtiveGetInitialExtent)(env, self, h);
}

JNIEXPORT jdoubleArray JNICALL A(Layer, nativeGetFullExtent)(SELF, jlong h) {
	return D(Layer, nativeGetFullExtent)(env, self, h);
}

JNIEXPORT void JNICALL A(Layer, nativeSetVisible)(SELF, jlong h, jboolean visible) {
	D(Layer, nativeSetVisible)(env, self, h, visible);
}

JNIEXPORT void JNICALL A(Layer, nativeSetName)(SELF, jlong h, jstring name) {
	D(Layer, nativeSetName)(env, self, h, name);
}

JNIEXPORT void JNICALL A(Layer, nativeSetOpacity)(SELF, jlong h, jfloat opacity) {
	D(Layer, nativeSetOpacity)(env, self, h, opacity);
}

JNIEXPORT jdouble JNICALL A(Layer, nativeGetMaxScale)(SELF, jlong h) {
	return D(Layer, nativeGetMaxScale)(env, self, h);
}

JNIEXPORT jdouble JNICALL A(Layer, nativeGetMinScale)(SELF, jlong h) {
	return D(Layer, nativeGetMinScale)(env, self, h);
}

JNIEXPORT void JNICALL A(Layer, nativeSetMaxScale)(SELF, jlong h, jdouble scale) {
	D(Layer, nativeSetMaxScale)(env, self, h, scale);
}

JNIEXPORT void JNICALL A(Layer, nativeSetMinScale)(SELF, jlong h, jdouble scale) {
	D(Layer, nativeSetMinScale)(env, self, h, scale);
}

JNIEXPORT void JNICALL A(Layer, nativeRelease)(SELF, jlong h) {
	D(Layer, nativeRelease)(env, self, h);
}

JNIEXPORT jlong JNICALL A(Layer, nativeLock)(SELF, jlong h) {
	return h;
}

JNIEXPORT jlong JNICALL A(Layer, nativeUnlock)(SELF, jlong h) {
	return h;
}

JNIEXPORT jlong JNICALL A(GroupLayer, nativeCreateLayer)(SELF) {
	return D(GroupLayerBase, nativeCreateLayer)(env, self);
}

JNIEXPORT void JNICALL A(GroupLayer, nativeAddLayer)(SELF, jlong h, jlong child) {
	D(GroupLayerBase, nativeAddLayer)(env, self, h, child);
}

JNIEXPORT jlong JNICALL A(DynamicLayer, nativeCreateLayer)(SELF) {
	return D(DynamicLayer, nativeCreateLayer)(env, self);
}

JNIEXPORT jboolean JNICALL A(DynamicLayer, nativeInitialize)(SELF, jlong h, jint wkid, jstring wkt, jdouble xmin,
		jdouble ymin, jdouble xmax, jdouble ymax) {
	return D(DynamicLayer, nativeInitialize)(env, self, h, wkid, wkt, xmin, ymin, xmax, ymax, NULL, NULL, JNI_FALSE);
}

JNIEXPORT void JNICALL A(DynamicLayer, nativeSetImage)(SELF, jlong h, jdouble xmin, jdouble ymin, jdouble xmax,
		jdouble ymax, jbyteArray image, jint length) {
}

/* A new image is asked for at the next change of the view. */
JNIEXPORT void JNICALL A(DynamicLayer, nativeRefresh)(SELF, jlong h) {
	engine_lock();
	layer *l = engine_layer(h);
	jlong map = l != NULL ? l->map : 0;
	engine_unlock();
	if (map != 0)
		D(MapCore, nativeForceRedraw)(env, self, map);
}

JNIEXPORT void JNICALL A(TiledLayer, nativeSetDisplayDPI)(SELF, jlong h, jfloat dpi) {
}

JNIEXPORT void JNICALL A(TiledLayer, clearTiles)(SELF, jlong h) {
	D(TiledMapServiceLayer, clearTiles)(env, self, h);
}

#define FLOAT_PROPERTY(name) \
	JNIEXPORT void JNICALL A(TiledLayer, nativeSet##name)(SELF, jlong h, jfloat value) { \
		D(TiledMapServiceLayer, nativeSet##name)(env, self, h, value); \
	} \
	JNIEXPORT jfloat JNICALL A(TiledLayer, nativeGet##name)(SELF, jlong h) { \
		return D(TiledMapServiceLayer, nativeGet##name)(env, self, h); \
	}

FLOAT_PROPERTY(Brightness)
FLOAT_PROPERTY(Contrast)
FLOAT_PROPERTY(Gamma)

/* The level whose resolution is nearest the given one; -1 without levels. */
JNIEXPORT jint JNICALL A(TiledLayer, nativeComputeLOD)(SELF, jlong h, jdouble resolution) {
	int level = -1;
	engine_lock();
	layer *l = engine_layer(h);
	for (int i = 0; l != NULL && i < l->levels; i++)
		if (level < 0 || fabs(l->resolutions[i] - resolution) < fabs(l->resolutions[level] - resolution))
			level = i;
	engine_unlock();
	return level;
}

JNIEXPORT jlong JNICALL A(TiledServiceLayer, nativeCreateLayer)(SELF) {
	return D(TiledMapServiceLayer, nativeCreateLayer)(env, self);
}

JNIEXPORT void JNICALL A(TiledServiceLayer, nativeSetCachePath)(SELF, jlong h, jstring path) {
}

JNIEXPORT jboolean JNICALL A(TiledServiceLayer, nativeInitialize)(SELF, jlong h, jint wkid, jstring wkt, jdouble ox,
		jdouble oy, jdouble xmin, jdouble ymin, jdouble xmax, jdouble ymax, jdoubleArray scales,
		jdoubleArray resolutions, jint levels, jint dpi, jint tileWidth, jint tileHeight) {
	return D(TiledMapServiceLayer, nativeInitialize)(env, self, h, wkid, wkt, ox, oy, xmin, ymin, xmax, ymax, scales,
			resolutions, levels, dpi, tileWidth, tileHeight);
}

JNIEXPORT void JNICALL A(TiledServiceLayer, nativeSetTile)(SELF, jlong h, jint level, jint col, jint row,
		jbyteArray data, jint length) {
}

#define LOCAL(name) Java_com_esri_client_local_ArcGISLocalTiledLayer_##name

JNIEXPORT jlong JNICALL A(ags_ArcGISLocalTiledLayer, nativeCreateLayer)(SELF) {
	return LOCAL(nativeCreateLayer)(env, self);
}

JNIEXPORT jboolean JNICALL A(ags_ArcGISLocalTiledLayer, nativeInitialize)(SELF, jlong h, jstring path) {
	return LOCAL(nativeInitialize)(env, self, h, path);
}

JNIEXPORT jint JNICALL A(ags_ArcGISLocalTiledLayer, nativeGetSpatialReference)(SELF, jlong h) {
	return LOCAL(nativeGetSpatialReference)(env, self, h);
}

JNIEXPORT jstring JNICALL A(ags_ArcGISLocalTiledLayer, nativeGetLegendJson)(SELF, jlong h) {
	return LOCAL(nativeGetLegendJson)(env, self, h);
}

/* ---- GraphicsLayer and ArcGISFeatureLayer ---- */

#define G(name) A(GraphicsLayer, name)
#define DG(name) D(GraphicsLayer, name)

JNIEXPORT jlong JNICALL G(nativeCreateLayer)(SELF) {
	return DG(nativeCreateLayer)(env, self, 0, 0);
}

JNIEXPORT void JNICALL G(nativeInitialize)(SELF, jlong h, jstring wkt, jint wkid, jdouble xmin, jdouble ymin,
		jdouble xmax, jdouble ymax) {
	DG(nativeInitialize)(env, self, h, wkt, wkid, xmin, ymin, xmax, ymax);
}

JNIEXPORT void JNICALL G(nativeRemoveAll)(SELF, jlong h) {
	DG(nativeRemoveAll)(env, self, h);
}

JNIEXPORT jint JNICALL G(nativeGetDrawOrder)(SELF, jlong h, jint id) {
	return DG(nativeGetDrawOrder)(env, self, h, id);
}

JNIEXPORT jint JNICALL G(nativeAddGraphic)(SELF, jlong h, jstring symbol, jbyteArray shape, jstring infoTemplate,
		jstring attributes, jint drawOrder) {
	return DG(nativeAddGraphic)(env, self, h, symbol, shape, infoTemplate, attributes, drawOrder);
}

JNIEXPORT jintArray JNICALL G(nativeAddGraphics)(SELF, jlong h, jobjectArray symbols, jobjectArray shapes,
		jobjectArray infoTemplates, jobjectArray attributes, jintArray drawOrders) {
	return DG(nativeAddGraphics)(env, self, h, symbols, shapes, infoTemplates, attributes, drawOrders);
}

JNIEXPORT jintArray JNICALL G(nativeGetGraphicsAt)(SELF, jlong h, jdouble x, jdouble y, jint tolerance, jint max) {
	return DG(nativeGetGraphicsAt)(env, self, h, x, y, tolerance, max);
}

JNIEXPORT jintArray JNICALL G(nativeGetGraphics)(SELF, jlong h) {
	return DG(nativeGetGraphics)(env, self, h);
}

JNIEXPORT jint JNICALL G(nativeGetNumberOfGraphics)(SELF, jlong h) {
	return DG(nativeGetNumberOfGraphics)(env, self, h);
}

JNIEXPORT void JNICALL G(nativeMoveGraphic)(SELF, jlong h, jint id, jdouble x, jdouble y) {
	DG(nativeMoveGraphic)(env, self, h, id, x, y);
}

JNIEXPORT void JNICALL G(nativeRemoveGraphicById)(SELF, jlong h, jint id) {
	DG(nativeRemoveGraphicById)(env, self, h, id);
}

JNIEXPORT void JNICALL G(nativeUpdateGraphic)(SELF, jlong h, jint id, jstring symbol, jbyteArray shape,
		jstring infoTemplate, jstring attributes, jint drawOrder) {
	DG(nativeUpdateGraphic)(env, self, h, id, symbol, shape, infoTemplate, attributes, drawOrder);
}

JNIEXPORT void JNICALL G(nativeUpdateGraphicsDrawOrder)(SELF, jlong h, jintArray ids, jintArray drawOrders) {
	DG(nativeUpdateGraphicDrawOrder2)(env, self, h, ids, drawOrders);
}

JNIEXPORT void JNICALL G(nativeUpdateGraphicGeometry)(SELF, jlong h, jint id, jbyteArray shape) {
	DG(nativeUpdateGraphicGeometry)(env, self, h, id, shape);
}

JNIEXPORT void JNICALL G(nativeUpdateGraphicAttributes)(SELF, jlong h, jint id, jstring attributes) {
	DG(nativeUpdateGraphicAttributes)(env, self, h, id, attributes);
}

JNIEXPORT void JNICALL G(nativeUpdateGraphicInfoTemplate)(SELF, jlong h, jint id, jstring infoTemplate) {
	char *copy = engine_string(env, infoTemplate);
	engine_lock();
	layer *l = engine_layer(h);
	for (int i = 0; l != NULL && i < l->graphicCount; i++)
		if (l->graphics[i].id == id) {
			engine_set(&l->graphics[i].infoTemplate, copy);
			copy = NULL;
		}
	engine_unlock();
	free(copy);
}

JNIEXPORT void JNICALL G(nativeUpdateGraphicSymbol)(SELF, jlong h, jint id, jstring symbol) {
	DG(nativeUpdateGraphicSymbol)(env, self, h, id, symbol);
}

JNIEXPORT void JNICALL G(nativeSetGraphicVisible)(SELF, jlong h, jint id, jboolean visible) {
	DG(nativeSetGraphicVisible)(env, self, h, id, visible);
}

JNIEXPORT jstring JNICALL G(nativeGetSymbol)(SELF, jlong h, jint id) {
	return DG(nativeGetSymbol)(env, self, h, id);
}

JNIEXPORT jstring JNICALL G(nativeGetAttributes)(SELF, jlong h, jint id) {
	return DG(nativeGetAttributes)(env, self, h, id);
}

JNIEXPORT jstring JNICALL G(nativeGetInfoTemplate)(SELF, jlong h, jint id) {
	return DG(nativeGetInfoTemplate)(env, self, h, id);
}

JNIEXPORT jbyteArray JNICALL G(nativeGetGeometry)(SELF, jlong h, jint id) {
	return DG(nativeGetGeometry)(env, self, h, id);
}

JNIEXPORT jboolean JNICALL G(nativeSetRenderer)(SELF, jlong h, jstring json) {
	return DG(nativeSetRenderer)(env, self, h, json);
}

JNIEXPORT jbyteArray JNICALL G(nativeGetRenderer)(SELF, jlong h) {
	return DG(nativeGetRenderer)(env, self, h);
}

JNIEXPORT jintArray JNICALL G(nativeGetSelectionIDs)(SELF, jlong h) {
	return DG(nativeGetSelectionIDs)(env, self, h);
}

JNIEXPORT jboolean JNICALL G(nativeSetSelectionIDs)(SELF, jlong h, jintArray ids, jboolean add) {
	return DG(nativeSetSelectionIDs)(env, self, h, ids, add);
}

JNIEXPORT jboolean JNICALL G(nativeRemoveAllSelection)(SELF, jlong h) {
	return DG(nativeRemoveAllSelection)(env, self, h);
}

JNIEXPORT jboolean JNICALL G(nativeUnselectGraphic)(SELF, jlong h, jint id) {
	return DG(nativeUnselectGraphic)(env, self, h, id);
}

JNIEXPORT jint JNICALL G(nativeGetSelectionColor)(SELF, jlong h) {
	return DG(nativeGetSelectionColor)(env, self, h);
}

JNIEXPORT void JNICALL G(nativeSetSelectionColor)(SELF, jlong h, jint color) {
	DG(nativeSetSelectionColor)(env, self, h, color);
}

JNIEXPORT jboolean JNICALL G(nativeIsGraphicSelected)(SELF, jlong h, jint id) {
	return DG(nativeIsGraphicSelected)(env, self, h, id);
}

#define F(name) A(ags_ArcGISFeatureLayer, name)

JNIEXPORT void JNICALL F(nativeSetSelectionSymbol)(SELF, jlong h, jstring symbol) {
	char *copy = engine_string(env, symbol);
	engine_lock();
	engine_set(&keep(h)->text, copy);
	engine_unlock();
}

JNIEXPORT jstring JNICALL F(nativeGetSelectionSymbol)(SELF, jlong h) {
	engine_lock();
	char *text = keep(h)->text != NULL ? strdup(keep(h)->text) : NULL;
	engine_unlock();
	jstring s = engine_jstring(env, text);
	free(text);
	return s;
}

JNIEXPORT jintArray JNICALL F(nativeQueryFeaturesGID)(SELF, jlong h, jintArray ids, jbyteArray shape, jstring field) {
	return D(ArcGISFeatureLayer, nativeQueryFeaturesGID)(env, self, h, ids, shape, field);
}

JNIEXPORT jintArray JNICALL F(nativeQueryOIDs)(SELF, jlong h, jintArray ids, jbyteArray shape, jstring field) {
	return D(ArcGISFeatureLayer, nativeQueryOIDs)(env, self, h, ids, shape, field);
}

JNIEXPORT jint JNICALL F(nativeAddSelectedGraphic)(SELF, jlong h, jbyteArray shape, jstring key) {
	return DG(nativeAddSelectedGraphic)(env, self, h, shape, key);
}
