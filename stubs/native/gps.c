/*
 * Stand-in for the native engine's GPS drivers (JNI of com.esri.core.internal.gps.GPSWatcher),
 * compiled into libruntimecore_java.so. There is no serial GPS device: no port is found and a COM
 * driver cannot be opened (GPSException). The file driver plays an NMEA file back: once started,
 * a thread reports RUNNING (status 0) to the watcher, hands each line to updateSentence, waiting
 * the playback interval between lines, starts over at the end when asked to repeat, and else
 * reports STOPPED (1). It parses no sentence, so no location update is made. The timeout interval
 * is kept as Java sets it.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "engine.h"

#define GPS(name) Java_com_esri_core_internal_gps_GPSWatcher_##name

static char *filePath;
static jint interval, timeout;
static jboolean repeat;
static int generation; /* a playback thread runs while the generation it started with is current */
static JavaVM *vm;

typedef struct {
	jobject watcher;
	char *path;
	jint interval;
	jboolean repeat;
	int generation;
} playback;

static int current(int g) {
	engine_lock();
	int same = g == generation;
	engine_unlock();
	return same;
}

static void pause_ms(long ms) {
	struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
	nanosleep(&t, NULL);
}

static void call(JNIEnv *env, jobject watcher, const char *name, const char *signature, jvalue *args) {
	jclass c = (*env)->GetObjectClass(env, watcher);
	jmethodID m = (*env)->GetMethodID(env, c, name, signature);
	if (m != NULL)
		(*env)->CallVoidMethodA(env, watcher, m, args);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, c);
}

static void *play(void *arg) {
	playback *p = arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	pause_ms(100); /* GPSWatcher.start waits for the status after startGps returns */
	jvalue status = { .i = 0 };
	if (current(p->generation))
		call(env, p->watcher, "updateStatus", "(I)V", &status);
	FILE *f = fopen(p->path, "r");
	char line[4096];
	while (f != NULL && current(p->generation)) {
		if (fgets(line, sizeof(line), f) == NULL) {
			if (!p->repeat)
				break;
			rewind(f);
			continue;
		}
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == 0)
			continue;
		jvalue sentence = { .l = (*env)->NewStringUTF(env, line) };
		call(env, p->watcher, "updateSentence", "(Ljava/lang/String;)V", &sentence);
		(*env)->DeleteLocalRef(env, sentence.l);
		pause_ms(p->interval);
	}
	if (f != NULL)
		fclose(f);
	status.i = 1;
	if (current(p->generation))
		call(env, p->watcher, "updateStatus", "(I)V", &status);
	(*env)->DeleteGlobalRef(env, p->watcher);
	free(p->path);
	free(p);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void no_device(JNIEnv *env) {
	jclass c = (*env)->FindClass(env, "com/esri/core/gps/GPSException");
	if (c != NULL) /* else NoClassDefFoundError is pending */
		(*env)->ThrowNew(env, c, "No GPS device is connected.");
}

JNIEXPORT void JNICALL GPS(createFileGPSDriver)(JNIEnv *env, jobject self, jstring path, jint msec,
		jboolean loop) {
	char *copy = engine_string(env, path);
	engine_lock();
	engine_set(&filePath, copy);
	interval = msec;
	repeat = loop;
	engine_unlock();
}

JNIEXPORT jstring JNICALL GPS(createCOMGPSDriver__)(JNIEnv *env, jobject self) {
	no_device(env);
	return NULL;
}

JNIEXPORT void JNICALL GPS(createCOMGPSDriver__Ljava_lang_String_2IIII)(JNIEnv *env, jobject self, jstring port,
		jint baudRate, jint dataBits, jint parity, jint stopBits) {
	no_device(env);
}

JNIEXPORT jstring JNICALL GPS(scanGpsPorts)(JNIEnv *env, jclass cls) {
	return NULL;
}

JNIEXPORT void JNICALL GPS(startGps)(JNIEnv *env, jobject self) {
	engine_lock();
	char *path = filePath != NULL ? strdup(filePath) : NULL;
	playback *p = NULL;
	if (path != NULL) {
		p = malloc(sizeof(playback));
		p->path = path;
		p->interval = interval;
		p->repeat = repeat;
		p->generation = ++generation;
	}
	engine_unlock();
	if (p == NULL) {
		no_device(env);
		return;
	}
	(*env)->GetJavaVM(env, &vm);
	p->watcher = (*env)->NewGlobalRef(env, self);
	pthread_t thread;
	pthread_create(&thread, NULL, play, p);
	pthread_detach(thread);
}

/* The playback thread ends at its next line; it is not waited for, as it may be waiting for the
 * watcher that is stopping it. */
JNIEXPORT void JNICALL GPS(stopGps)(JNIEnv *env, jobject self) {
	engine_lock();
	generation++;
	engine_unlock();
}

JNIEXPORT void JNICALL GPS(releaseDriver)(JNIEnv *env, jobject self) {
	engine_lock();
	generation++;
	engine_set(&filePath, NULL);
	engine_unlock();
}

JNIEXPORT void JNICALL GPS(setTimeoutInterval)(JNIEnv *env, jobject self, jint value) {
	engine_lock();
	timeout = value;
	engine_unlock();
}

JNIEXPORT jint JNICALL GPS(getTimeoutInterval)(JNIEnv *env, jobject self) {
	engine_lock();
	jint value = timeout;
	engine_unlock();
	return value;
}
