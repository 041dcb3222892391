/*
 * Stand-in for the native engine's GPS drivers (JNI of com.esri.core.internal.gps.GPSWatcher),
 * compiled into libruntimecore_java.so. There is no serial GPS device: no port is found and a COM
 * driver cannot be opened (GPSException). The file driver plays an NMEA file back: once started,
 * a thread reports RUNNING (status 0) to the watcher, hands each line to updateSentence, waiting
 * the playback interval between lines, starts over at the end when asked to repeat, and else
 * reports STOPPED (1). It reads the GGA, RMC and GSA sentences into a position and GSV groups
 * into the satellites in view, and hands them to updateLocation in the strings that
 * GpsDataParser reads (speed in knots as the sentence gives it; no checksum test, no magnetic
 * course; other sentences only pass through). The timeout interval is kept as Java sets it.
 */
#define _GNU_SOURCE
#include <locale.h>
#include <math.h>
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

/* What the sentences told so far; NaN or 0 while unknown. */
typedef struct {
	double lat, lon, alt, geoid, course, speed, pdop, hdop, vdop;
	int fix, count;
	char ids[128];        /* satellites used in the fix, comma separated */
	int day, month, year; /* from RMC */
	double seconds;       /* time of day of the fix */
	char satellites[1024], group[1024]; /* in view: the last whole GSV group, the one being read */
} fix_state;

typedef struct {
	jobject watcher;
	char *path;
	jint interval;
	jboolean repeat;
	int generation;
	fix_state state;
} playback;

/* the bits of com.esri.core.gps.PositionChangeType and the update types of GpsEventFactory */
enum { POSITION = 1, ALTITUDE = 2, COURSE_OR_SPEED = 4, SATELLITES = 8, QUALITY = 16, FIX_STATUS = 32 };
enum { POSITION_UPDATE = 1, SATELLITES_UPDATE = 2 };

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

static void update_location(JNIEnv *env, jobject watcher, int type, const char *satellites, const char *position) {
	jvalue args[3] = { { .i = type }, { .l = engine_jstring(env, satellites) }, { .l = engine_jstring(env, position) } };
	call(env, watcher, "updateLocation", "(ILjava/lang/String;Ljava/lang/String;)V", args);
	(*env)->DeleteLocalRef(env, args[1].l);
	(*env)->DeleteLocalRef(env, args[2].l);
}

/* Splits a sentence at its commas, blanks kept, the checksum cut off; returns the field count. */
static int split(char *sentence, char **fields, int max) {
	char *star = strchr(sentence, '*');
	if (star != NULL)
		*star = 0;
	int n = 0;
	for (char *s = sentence; n < max; s++) {
		fields[n++] = s;
		s = strchr(s, ',');
		if (s == NULL)
			break;
		*s = 0;
	}
	return n;
}

static double number(const char *field) {
	return *field ? strtod(field, NULL) : NAN;
}

/* ddmm.mmmm and a hemisphere to degrees */
static double degrees(const char *field, const char *hemisphere) {
	double v = number(field);
	double d = floor(v / 100) + fmod(v, 100) / 60;
	return *hemisphere == 'S' || *hemisphere == 'W' ? -d : d;
}

static int change(double *field, double value, int bit) {
	if (*field == value || (isnan(*field) && isnan(value)))
		return 0;
	*field = value;
	return bit;
}

static void time_of_day(fix_state *s, const char *field) {
	double t = number(field);
	if (!isnan(t))
		s->seconds = floor(t / 10000) * 3600 + fmod(floor(t / 100), 100) * 60 + fmod(t, 100);
}

static void append(char *text, size_t size, const char *format, double value) {
	size_t n = strlen(text);
	if (isnan(value))
		snprintf(text + n, size - n, format[0] == ',' ? "," : "");
	else
		snprintf(text + n, size - n, format, value);
}

/* The position string of GpsDataParser: 13 fields; seconds of the fix; the satellites in the fix */
static void position_text(fix_state *s, int changes, char *text, size_t size) {
	snprintf(text, size, "%d", changes);
	append(text, size, ",%.9f", s->lat);
	append(text, size, ",%.9f", s->lon);
	append(text, size, ",%.3f", s->alt);
	append(text, size, ",%.3f", s->geoid);
	append(text, size, ",%.3f", s->course);
	append(text, size, ",%.3f", NAN);
	append(text, size, ",%.3f", s->speed);
	size_t n = strlen(text);
	snprintf(text + n, size - n, ",%d,%d", s->fix, s->count);
	append(text, size, ",%.2f", s->pdop);
	append(text, size, ",%.2f", s->hdop);
	append(text, size, ",%.2f", s->vdop);
	long long seconds = 0;
	if (s->year > 0) {
		struct tm day = { .tm_mday = s->day, .tm_mon = s->month - 1, .tm_year = s->year - 1900 };
		seconds = (long long) timegm(&day) + (long long) s->seconds;
	}
	n = strlen(text);
	snprintf(text + n, size - n, ";%lld;%s", seconds, s->ids);
}

/* Reads one sentence into the state; reports a changed position or a whole GSV group. */
static void parse(JNIEnv *env, jobject watcher, fix_state *s, const char *line) {
	char copy[1024], *f[40];
	if (line[0] != '$' || strlen(line) < 6)
		return;
	snprintf(copy, sizeof(copy), "%s", line);
	int n = split(copy, f, 40);
	const char *type = f[0] + 3;
	int changes = 0;
	if (strcmp(type, "GGA") == 0 && n >= 12) {
		time_of_day(s, f[1]);
		changes |= change(&s->lat, degrees(f[2], f[3]), POSITION) | change(&s->lon, degrees(f[4], f[5]), POSITION);
		changes |= change(&s->alt, number(f[9]), ALTITUDE) | change(&s->geoid, number(f[11]), ALTITUDE);
		changes |= change(&s->hdop, number(f[8]), QUALITY);
		int fix = atoi(f[6]), count = atoi(f[7]);
		if (fix != s->fix || count != s->count)
			changes |= FIX_STATUS;
		s->fix = fix;
		s->count = count;
	} else if (strcmp(type, "RMC") == 0 && n >= 10) {
		time_of_day(s, f[1]);
		if (strlen(f[9]) == 6)
			sscanf(f[9], "%2d%2d%2d", &s->day, &s->month, &s->year), s->year += 2000;
		if (*f[2] != 'A')
			return;
		changes |= change(&s->lat, degrees(f[3], f[4]), POSITION) | change(&s->lon, degrees(f[5], f[6]), POSITION);
		changes |= change(&s->speed, number(f[7]), COURSE_OR_SPEED) | change(&s->course, number(f[8]), COURSE_OR_SPEED);
	} else if (strcmp(type, "GSA") == 0 && n >= 18) {
		char ids[128] = "";
		for (int i = 3; i < 15; i++)
			if (*f[i])
				snprintf(ids + strlen(ids), sizeof(ids) - strlen(ids), "%s%d", *ids ? "," : "", atoi(f[i]));
		if (strcmp(ids, s->ids) != 0)
			changes |= SATELLITES;
		strcpy(s->ids, ids);
		changes |= change(&s->pdop, number(f[15]), QUALITY) | change(&s->hdop, number(f[16]), QUALITY)
				| change(&s->vdop, number(f[17]), QUALITY);
	} else if (strcmp(type, "GSV") == 0 && n >= 4) {
		if (atoi(f[2]) == 1)
			s->group[0] = 0;
		for (int i = 4; i + 3 < n; i += 4) {
			int id = atoi(f[i]);
			if (!*f[i])
				continue;
			size_t m = strlen(s->group);
			snprintf(s->group + m, sizeof(s->group) - m, "%s%d,%d,%d,%d,%d", m ? ";" : "", id, atoi(f[i + 1]),
					atoi(f[i + 2]), atoi(f[i + 3]), id > 64 ? 2 : id > 32 ? 1 : 0);
		}
		if (atoi(f[1]) == atoi(f[2]) && strcmp(s->group, s->satellites) != 0) {
			strcpy(s->satellites, s->group);
			update_location(env, watcher, SATELLITES_UPDATE, s->satellites, NULL);
		}
		return;
	}
	if (changes != 0) {
		char text[512];
		position_text(s, changes, text, sizeof(text));
		update_location(env, watcher, POSITION_UPDATE, NULL, text);
	}
}

static void *play(void *arg) {
	playback *p = arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	locale_t numbers = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0);
	uselocale(numbers); /* decimal points in what is read and written */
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
		parse(env, p->watcher, &p->state, line);
		pause_ms(p->interval);
	}
	if (f != NULL)
		fclose(f);
	status.i = 1;
	if (current(p->generation))
		call(env, p->watcher, "updateStatus", "(I)V", &status);
	(*env)->DeleteGlobalRef(env, p->watcher);
	uselocale(LC_GLOBAL_LOCALE);
	freelocale(numbers);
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
		p = calloc(1, sizeof(playback));
		p->path = path;
		p->interval = interval;
		p->repeat = repeat;
		p->generation = ++generation;
		fix_state *s = &p->state;
		s->lat = s->lon = s->alt = s->geoid = s->course = s->speed = s->pdop = s->hdop = s->vdop = NAN;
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
