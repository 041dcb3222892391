/*
 * Stand-in for the native engine's military message processor (JNI of
 * com.esri.core.internal.symbol.advanced.MessageProcessorInternal), compiled into
 * libruntimecore_java.so. It has no symbol dictionary, so it processes no message and makes no
 * graphic: a processor is a handle from a counter that keeps only its default spatial reference
 * (WGS 84 until Java sets another); it knows no message type, no graphic (id 0) and turns a
 * graphic or a stream into an empty message.
 */
#include <stdio.h>
#include <stdlib.h>
#include "engine.h"

#define PROCESSOR(name) Java_com_esri_core_internal_symbol_advanced_MessageProcessorInternal_##name

typedef struct {
	jint wkid;
	char *wkt;
} processor;

static processor *processors; /* index = handle - 1 */
static jlong processorCount;

JNIEXPORT jlong JNICALL PROCESSOR(nativeCreateMessageProcessor)(JNIEnv *env, jclass cls, jstring type,
		jlong groupLayer, jlong callback, jstring dictionary, jdouble symbolScale) {
	engine_lock();
	processors = realloc(processors, (processorCount + 1) * sizeof(processor));
	processors[processorCount].wkid = 4326;
	processors[processorCount].wkt = NULL;
	jlong handle = ++processorCount;
	engine_unlock();
	return handle;
}

JNIEXPORT jboolean JNICALL PROCESSOR(nativeProcessMessage)(JNIEnv *env, jclass cls, jlong handle, jstring type,
		jstring message) {
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL PROCESSOR(nativeCreateMessageFrom)(JNIEnv *env, jclass cls, jlong handle,
		jstring stream) {
	return (*env)->NewStringUTF(env, "{}");
}

JNIEXPORT jstring JNICALL PROCESSOR(nativeCreateMessageFromGraphicID)(JNIEnv *env, jclass cls, jlong handle,
		jint graphicId) {
	return (*env)->NewStringUTF(env, "{}");
}

JNIEXPORT jobjectArray JNICALL PROCESSOR(nativeGetMessageTypes)(JNIEnv *env, jclass cls, jlong handle) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jobjectArray JNICALL PROCESSOR(nativeGetDefaultSpatialReference)(JNIEnv *env, jclass cls,
		jlong handle) {
	char id[16];
	char *wkt = NULL;
	engine_lock();
	int has = handle > 0 && handle <= processorCount;
	if (has) {
		snprintf(id, sizeof(id), "%d", (int) processors[handle - 1].wkid);
		wkt = processors[handle - 1].wkt;
	}
	jobjectArray a = NULL;
	if (has) {
		a = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
		(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, id));
		(*env)->SetObjectArrayElement(env, a, 1, engine_jstring(env, wkt));
	}
	engine_unlock();
	return a;
}

JNIEXPORT void JNICALL PROCESSOR(nativeSetDefaultSpatialReference)(JNIEnv *env, jclass cls, jlong handle,
		jint wkid, jstring wkt) {
	char *copy = engine_string(env, wkt);
	engine_lock();
	if (handle > 0 && handle <= processorCount) {
		processors[handle - 1].wkid = wkid;
		engine_set(&processors[handle - 1].wkt, copy);
	} else
		free(copy);
	engine_unlock();
}

JNIEXPORT jobjectArray JNICALL PROCESSOR(nativeGetGraphic)(JNIEnv *env, jclass cls, jlong handle, jstring id) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jint JNICALL PROCESSOR(nativeGetGraphicID)(JNIEnv *env, jclass cls, jlong handle, jstring id) {
	return 0;
}
