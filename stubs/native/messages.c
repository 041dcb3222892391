/*
 * Stand-in for the native engine's military message processor (JNI of
 * com.esri.core.internal.symbol.advanced.MessageProcessorInternal and the callback handle of
 * com.esri.map.MessageGroupLayer), compiled into libruntimecore_java.so. It has no symbol
 * dictionary: it knows no message type and gives graphics no symbol. It reads a message's
 * properties (the name/value JSON of JsonHelper.toJson) by its "_action": "update" (or none)
 * makes a graphic of the "_control_points" (one point, else a line through them) in the group's
 * graphics layer named by "_type", which it asks the group layer for
 * (graphicsLayerAddRequest) when there is none, or moves the graphic of a known message id;
 * "remove" removes it, "select" and "un-select" set its selection. The points stay in the
 * message's "_wkid" or the processor's default spatial reference (WGS 84 until Java sets
 * another); they are not projected. A message made from a graphic or an id is the properties
 * last processed for it.
 */
#define _GNU_SOURCE
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "engine.h"

#define PROCESSOR(name) Java_com_esri_core_internal_symbol_advanced_MessageProcessorInternal_##name
#define MESSAGE_LAYER(name) Java_com_esri_map_MessageGroupLayer_##name

typedef struct {
	char *id, *json; /* the message id and its properties as last processed */
	jlong layer;     /* the graphics layer of its type */
	jint graphic;    /* its graphic there */
	jint wkid;
	double *points;  /* x, y pairs */
	int count;
} message;

typedef struct {
	jlong group;
	jint wkid;
	char *wkt;
	message *messages;
	int count;
} processor;

static processor *processors; /* index = handle - 1 */
static jlong processorCount;

/* ---- MessageGroupLayer: the graphics layers are asked for through the group layer itself, so
 * the callback is only a handle ---- */

JNIEXPORT jlong JNICALL MESSAGE_LAYER(nativeCreateAddGraphicLayerRequestCallback)(JNIEnv *env, jobject self) {
	return engine_new_layer(env, NULL);
}

JNIEXPORT void JNICALL MESSAGE_LAYER(nativeReleaseAddGraphicLayerRequestCallback)(JNIEnv *env, jobject self,
		jlong handle) {
	engine_release_layer(env, handle);
}

/* ---- the processor ---- */

/* with the lock held */
static processor *find_processor(jlong handle) {
	return handle > 0 && handle <= processorCount ? &processors[handle - 1] : NULL;
}

static message *find_message(processor *p, const char *id) {
	for (int i = 0; p != NULL && id != NULL && i < p->count; i++)
		if (strcmp(p->messages[i].id, id) == 0)
			return &p->messages[i];
	return NULL;
}

static graphic *find_graphic(jlong handle, jint id) {
	layer *l = engine_layer(handle);
	for (int i = 0; l != NULL && i < l->graphicCount; i++)
		if (l->graphics[i].id == id)
			return &l->graphics[i];
	return NULL;
}

/* A JSON string at s (after its opening quote) into a new string; end is set past it. */
static char *json_string(const char *s, const char **end) {
	char *out = malloc(strlen(s) + 1), *o = out;
	while (*s && *s != '"') {
		if (*s == '\\' && s[1])
			s++;
		*o++ = *s++;
	}
	*o = 0;
	*end = *s ? s + 1 : s;
	return out;
}

/* The value (a new string, NULL if none or null) of the property name in the name/value JSON. */
static char *property(const char *json, const char *name) {
	const char *s = json;
	while (s != NULL && (s = strstr(s, "\"n\":\"")) != NULL) {
		char *n = json_string(s + 5, &s);
		int match = strcasecmp(n, name) == 0;
		free(n);
		const char *v = strstr(s, "\"v\":");
		if (v == NULL)
			return NULL;
		s = v + 4;
		if (match)
			return *s == '"' ? json_string(s + 1, &s) : NULL;
	}
	return NULL;
}

/* The shape buffer of the points: a point, else a polyline of one path. */
static jbyte *shape(const double *points, int count, jsize *length) {
	int type = count == 1 ? 1 : 3;
	*length = count == 1 ? 20 : 44 + 4 + 16 * count;
	jbyte *b = calloc(1, *length);
	memcpy(b, &type, 4);
	if (count == 1) {
		memcpy(b + 4, points, 16);
		return b;
	}
	double box[4] = { points[0], points[1], points[0], points[1] };
	for (int i = 1; i < count; i++) {
		double x = points[2 * i], y = points[2 * i + 1];
		if (x < box[0]) box[0] = x;
		if (y < box[1]) box[1] = y;
		if (x > box[2]) box[2] = x;
		if (y > box[3]) box[3] = y;
	}
	int parts = 1, start = 0;
	memcpy(b + 4, box, 32);
	memcpy(b + 36, &parts, 4);
	memcpy(b + 40, &count, 4);
	memcpy(b + 44, &start, 4);
	memcpy(b + 48, points, 16 * count);
	return b;
}

/* "x,y;x,y" into pairs; the count of points */
static int control_points(const char *text, double **points) {
	int count = 0;
	*points = NULL;
	for (const char *s = text; s != NULL && *s; count++) {
		char *end;
		double x = strtod(s, &end);
		if (end == s || *end != ',')
			break;
		s = end + 1;
		double y = strtod(s, &end);
		if (end == s)
			break;
		*points = realloc(*points, 2 * (count + 1) * sizeof(double));
		(*points)[2 * count] = x;
		(*points)[2 * count + 1] = y;
		s = *end == ';' ? end + 1 : end;
	}
	return count;
}

/* The child layer of the group named name, 0 if none. With the lock held. */
static jlong named_child(jlong group, const char *name) {
	layer *g = engine_layer(group);
	for (int i = 0; g != NULL && i < g->childCount; i++) {
		layer *child = engine_layer(g->children[i]);
		if (child != NULL && child->name != NULL && strcasecmp(child->name, name) == 0)
			return g->children[i];
	}
	return 0;
}

/* The graphics layer of a type in the group, asked for from the group layer when missing. */
static jlong type_layer(JNIEnv *env, jlong group, const char *type) {
	engine_lock();
	jlong found = named_child(group, type);
	layer *g = engine_layer(group);
	jobject self = found == 0 && g != NULL && g->self != NULL ? (*env)->NewLocalRef(env, g->self) : NULL;
	jint position = g != NULL ? g->childCount : 0;
	engine_unlock();
	if (self == NULL)
		return found;
	jclass c = (*env)->GetObjectClass(env, self);
	jmethodID m = (*env)->GetMethodID(env, c, "graphicsLayerAddRequest", "(Ljava/lang/String;I)V");
	jstring name = (*env)->NewStringUTF(env, type);
	(*env)->CallVoidMethod(env, self, m, name, position);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	engine_lock();
	found = named_child(group, type);
	engine_unlock();
	return found;
}

static jboolean process(JNIEnv *env, jlong handle, char *json) {
	char *id = property(json, "_id"), *action = property(json, "_action");
	char *type = property(json, "_type"), *points_text = property(json, "_control_points");
	char *wkid_text = property(json, "_wkid");
	double *points;
	int count = control_points(points_text, &points);
	int update = action == NULL || strcasecmp(action, "update") == 0;
	jboolean done = JNI_FALSE;
	engine_lock();
	processor *p = find_processor(handle);
	message *m = find_message(p, id);
	jlong group = p != NULL ? p->group : 0;
	jint wkid = wkid_text != NULL ? atoi(wkid_text) : p != NULL ? p->wkid : 0;
	engine_unlock();
	jlong target = update && m == NULL && id != NULL && count > 0 ? type_layer(env, group, type != NULL ? type : "") : 0;
	engine_lock();
	p = find_processor(handle);
	m = find_message(p, id);
	if (m != NULL && !update) {
		graphic *g = find_graphic(m->layer, m->graphic);
		layer *l = engine_layer(m->layer);
		if (strcasecmp(action, "remove") == 0) {
			if (g != NULL) {
				free(g->attributes);
				free(g->shape);
				*g = l->graphics[--l->graphicCount];
			}
			free(m->id);
			free(m->json);
			free(m->points);
			*m = p->messages[--p->count];
			done = JNI_TRUE;
		} else if (strcasecmp(action, "select") == 0 || strcasecmp(action, "un-select") == 0) {
			if (g != NULL)
				g->selected = strcasecmp(action, "select") == 0;
			done = JNI_TRUE;
		}
	} else if (update && (m != NULL || (target != 0 && count > 0))) {
		if (m == NULL) {
			graphic *g = engine_add_graphic(engine_layer(target));
			p->messages = realloc(p->messages, (p->count + 1) * sizeof(message));
			m = &p->messages[p->count++];
			*m = (message) { strdup(id), NULL, target, g->id, 0, NULL, 0 };
		}
		graphic *g = find_graphic(m->layer, m->graphic);
		if (g != NULL)
			engine_set(&g->attributes, strdup(json));
		engine_set(&m->json, strdup(json));
		if (count > 0) {
			if (g != NULL) {
				free(g->shape);
				g->shape = shape(points, count, &g->shapeLength);
			}
			free(m->points);
			m->points = points;
			m->count = count;
			m->wkid = wkid;
			points = NULL;
		}
		done = JNI_TRUE;
	}
	engine_unlock();
	free(id), free(action), free(type), free(points_text), free(wkid_text), free(points);
	return done;
}

JNIEXPORT jlong JNICALL PROCESSOR(nativeCreateMessageProcessor)(JNIEnv *env, jclass cls, jstring type,
		jlong groupLayer, jlong callback, jstring dictionary, jdouble symbolScale) {
	engine_lock();
	processors = realloc(processors, (processorCount + 1) * sizeof(processor));
	processors[processorCount] = (processor) { groupLayer, 4326, NULL, NULL, 0 };
	jlong handle = ++processorCount;
	engine_unlock();
	return handle;
}

JNIEXPORT jboolean JNICALL PROCESSOR(nativeProcessMessage)(JNIEnv *env, jclass cls, jlong handle, jstring type,
		jstring json) {
	char *text = engine_string(env, json);
	if (text == NULL)
		return JNI_FALSE;
	locale_t numbers = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0), old = uselocale(numbers);
	jboolean done = process(env, handle, text);
	uselocale(old);
	freelocale(numbers);
	free(text);
	return done;
}

/* The properties last processed for the message, or an empty list. */
static jstring message_json(JNIEnv *env, message *m) {
	return (*env)->NewStringUTF(env, m != NULL ? m->json : "[]");
}

JNIEXPORT jstring JNICALL PROCESSOR(nativeCreateMessageFrom)(JNIEnv *env, jclass cls, jlong handle,
		jstring id) {
	char *text = engine_string(env, id);
	engine_lock();
	jstring json = message_json(env, find_message(find_processor(handle), text));
	engine_unlock();
	free(text);
	return json;
}

JNIEXPORT jstring JNICALL PROCESSOR(nativeCreateMessageFromGraphicID)(JNIEnv *env, jclass cls, jlong handle,
		jint graphicId) {
	engine_lock();
	processor *p = find_processor(handle);
	message *m = NULL;
	for (int i = 0; p != NULL && m == NULL && i < p->count; i++)
		if (p->messages[i].graphic == graphicId)
			m = &p->messages[i];
	jstring json = message_json(env, m);
	engine_unlock();
	return json;
}

JNIEXPORT jobjectArray JNICALL PROCESSOR(nativeGetMessageTypes)(JNIEnv *env, jclass cls, jlong handle) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jobjectArray JNICALL PROCESSOR(nativeGetDefaultSpatialReference)(JNIEnv *env, jclass cls,
		jlong handle) {
	char id[16];
	engine_lock();
	processor *p = find_processor(handle);
	jobjectArray a = NULL;
	if (p != NULL) {
		snprintf(id, sizeof(id), "%d", (int) p->wkid);
		a = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
		(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, id));
		(*env)->SetObjectArrayElement(env, a, 1, engine_jstring(env, p->wkt));
	}
	engine_unlock();
	return a;
}

JNIEXPORT void JNICALL PROCESSOR(nativeSetDefaultSpatialReference)(JNIEnv *env, jclass cls, jlong handle,
		jint wkid, jstring wkt) {
	char *copy = engine_string(env, wkt);
	engine_lock();
	processor *p = find_processor(handle);
	if (p != NULL) {
		p->wkid = wkid;
		engine_set(&p->wkt, copy);
	} else
		free(copy);
	engine_unlock();
}

/* geometry JSON, symbol JSON (none), attributes JSON, -, the id of the graphic's layer */
JNIEXPORT jobjectArray JNICALL PROCESSOR(nativeGetGraphic)(JNIEnv *env, jclass cls, jlong handle, jstring id) {
	char *text = engine_string(env, id);
	locale_t numbers = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0), old = uselocale(numbers);
	engine_lock();
	message *m = find_message(find_processor(handle), text);
	jobjectArray a = (*env)->NewObjectArray(env, m != NULL ? 5 : 0, (*env)->FindClass(env, "java/lang/String"), NULL);
	if (m != NULL) {
		size_t size = 64 + 64 * m->count;
		char *geometry = malloc(size), layerId[24];
		size_t n = 0;
		if (m->count == 1)
			n = snprintf(geometry, size, "{\"x\":%.17g,\"y\":%.17g", m->points[0], m->points[1]);
		else {
			n = snprintf(geometry, size, "{\"paths\":[[");
			for (int i = 0; i < m->count; i++)
				n += snprintf(geometry + n, size - n, "%s[%.17g,%.17g]", i > 0 ? "," : "", m->points[2 * i],
						m->points[2 * i + 1]);
			n += snprintf(geometry + n, size - n, "]]");
		}
		snprintf(geometry + n, size - n, ",\"spatialReference\":{\"wkid\":%d}}", (int) m->wkid);
		snprintf(layerId, sizeof(layerId), "%lld", (long long) m->layer);
		(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, geometry));
		(*env)->SetObjectArrayElement(env, a, 2, (*env)->NewStringUTF(env, m->json));
		(*env)->SetObjectArrayElement(env, a, 4, (*env)->NewStringUTF(env, layerId));
		free(geometry);
	}
	engine_unlock();
	uselocale(old);
	freelocale(numbers);
	free(text);
	return a;
}

JNIEXPORT jint JNICALL PROCESSOR(nativeGetGraphicID)(JNIEnv *env, jclass cls, jlong handle, jstring id) {
	char *text = engine_string(env, id);
	engine_lock();
	message *m = find_message(find_processor(handle), text);
	jint graphicId = m != NULL ? m->graphic : 0;
	engine_unlock();
	free(text);
	return graphicId;
}
