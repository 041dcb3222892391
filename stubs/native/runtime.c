/*
 * Stand-in for the native engine library's start-up calls of com.esri.runtime.ArcGISRuntime
 * (compiled into the same libruntimecore_java.so as runtimecore_java.c). The install path that
 * the runtime hands over is not needed by the stand-in.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_esri_runtime_ArcGISRuntime_nativeSetInstallPath(JNIEnv *env, jclass cls,
		jstring path) {
}
