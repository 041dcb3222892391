/*
 * Stand-in for the native engine's raster files (JNI of com.esri.core.raster.FileRasterSource),
 * compiled into libruntimecore_java.so. It reads no raster: opening one gives 0 (no native
 * source), and the calls on it give nothing (null, 0, false).
 */
#include <jni.h>

#define RASTER(name) Java_com_esri_core_raster_FileRasterSource_##name

JNIEXPORT jlong JNICALL RASTER(nativeCreate)(JNIEnv *env, jobject self, jstring path, jboolean isGdb) {
	return 0;
}

JNIEXPORT jstring JNICALL RASTER(nativeGetPath)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
}

JNIEXPORT jstring JNICALL RASTER(nativeGetName)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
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
	return 0;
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
}

JNIEXPORT void JNICALL RASTER(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
}
