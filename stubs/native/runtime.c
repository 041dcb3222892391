/*
 * Stand-in for the native engine library's start-up calls of com.esri.runtime.ArcGISRuntime
 * (compiled into the same libruntimecore_java.so as runtimecore_java.c). The install and
 * projection-data paths that the runtime hands over are not needed by the stand-in, and it hands
 * out no local-server handshake token (the launcher then reads an empty line).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_esri_runtime_ArcGISRuntime_nativeSetInstallPath(JNIEnv *env, jclass cls,
		jstring path) {
}

JNIEXPORT void JNICALL Java_com_esri_runtime_ArcGISRuntime_nativetSetPEDataPath(JNIEnv *env, jclass cls,
		jstring path) {
}

JNIEXPORT jstring JNICALL Java_com_esri_runtime_ArcGISRuntime_nativeGetLocalServerHandshakeToken(JNIEnv *env,
		jclass cls) {
	return NULL;
}
