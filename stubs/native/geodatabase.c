/*
 * Stand-in for the native engine's local tables (JNI of com.esri.core.geodatabase: Geodatabase,
 * Geopackage, NativeFeatureTable, GeodatabaseFeatureTable, GeopackageFeatureTable,
 * ShapefileFeatureTable, GeodatabaseFeatureServiceTable), compiled into libruntimecore_java.so.
 * It reads no geodatabase, GeoPackage or shapefile (opening one gives 0: the engine cannot open
 * it). The cache of a feature service table is kept: created from the layer's JSON definition,
 * it holds one table (the definition's "id") whose features are stored as the feature JSON Java
 * hands in, under their object ids, with the box of their geometry. A query keeps the features
 * among its "objectIds" whose box meets the box of its "geometry"; its where clause is not
 * evaluated. The cache holds no attachments.
 */
#include <stdlib.h>
#include <string.h>
#include "engine.h"

#define GDB(name) Java_com_esri_core_geodatabase_Geodatabase_##name
#define GPKG(name) Java_com_esri_core_geodatabase_Geopackage_##name
#define TABLE(name) Java_com_esri_core_geodatabase_NativeFeatureTable_##name
#define GDB_TABLE(name) Java_com_esri_core_geodatabase_GeodatabaseFeatureTable_##name
#define GPKG_TABLE(name) Java_com_esri_core_geodatabase_GeopackageFeatureTable_##name
#define SHAPEFILE(name) Java_com_esri_core_geodatabase_ShapefileFeatureTable_##name
#define SERVICE(name) Java_com_esri_core_geodatabase_GeodatabaseFeatureServiceTable_##name

typedef struct {
	jlong id;
	char *json;
	double box[4];
	int hasBox;
} feature;

/* a geodatabase (table != 0: its one table) or a table */
typedef struct {
	jint layerId;
	jlong table;
	char *definition, *objectIdField;
	jint geometryType;
	feature *features;
	int count, capacity;
} store;

static store **stores; /* index = handle; slot 0 unused */
static jlong storeCount, storeCapacity;

static store *find(jlong handle) {
	return handle > 0 && handle <= storeCount ? stores[handle] : NULL;
}

static jlong add_store(store *s) {
	if (storeCount + 1 >= storeCapacity) {
		storeCapacity = storeCapacity ? 2 * storeCapacity : 16;
		stores = realloc(stores, storeCapacity * sizeof(store *));
	}
	stores[++storeCount] = s;
	return storeCount;
}

/* ---- a small JSON scanner ---- */

static const char *skip_space(const char *p) {
	while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')
		p++;
	return p;
}

/* past the string starting at p (on its quote) */
static const char *skip_string(const char *p) {
	for (p++; *p && *p != '"'; p++)
		if (*p == '\\' && p[1])
			p++;
	return *p ? p + 1 : p;
}

/* past the value starting at p */
static const char *skip_value(const char *p) {
	p = skip_space(p);
	if (*p == '"')
		return skip_string(p);
	if (*p != '{' && *p != '[') {
		while (*p && *p != ',' && *p != '}' && *p != ']')
			p++;
		return p;
	}
	int depth = 0;
	for (; *p; p++) {
		if (*p == '"')
			p = skip_string(p) - 1;
		else if (*p == '{' || *p == '[')
			depth++;
		else if ((*p == '}' || *p == ']') && --depth == 0)
			return p + 1;
	}
	return p;
}

/* The value of a key of the object at p (on its '{'), or NULL. */
static const char *member(const char *p, const char *key) {
	size_t n = strlen(key);
	p = skip_space(p);
	if (p == NULL || *p != '{')
		return NULL;
	p = skip_space(p + 1);
	while (*p == '"') {
		const char *name = p + 1, *end = skip_string(p);
		int match = (size_t) (end - 1 - name) == n && strncmp(name, key, n) == 0;
		p = skip_space(end);
		if (*p != ':')
			return NULL;
		p = skip_space(p + 1);
		if (match)
			return p;
		p = skip_space(skip_value(p));
		if (*p != ',')
			return NULL;
		p = skip_space(p + 1);
	}
	return NULL;
}

/* A copy of the string value at p without its quotes and escapes, or NULL. */
static char *string_value(const char *p) {
	if (p == NULL || *p != '"')
		return NULL;
	const char *end = skip_string(p);
	char *s = malloc(end - p), *o = s;
	for (p++; p < end - 1; p++) {
		if (*p == '\\' && p + 1 < end - 1)
			p++;
		*o++ = *p;
	}
	*o = 0;
	return s;
}

static void widen(double box[4], int *has, double x, double y) {
	if (!*has || x < box[0]) box[0] = x;
	if (!*has || y < box[1]) box[1] = y;
	if (!*has || x > box[2]) box[2] = x;
	if (!*has || y > box[3]) box[3] = y;
	*has = 1;
}

/* The box of a geometry's JSON (x/y, xmin..ymax, or arrays of [x, y, ...]); 0 for none. */
static int geometry_box(const char *p, const char *end, double box[4]) {
	int has = 0, pending = 0;
	double x = 0;
	while (p < end && *p) {
		if (*p == '"') {
			const char *name = p + 1, *after = skip_string(p);
			const char *v = skip_space(after);
			if (*v == ':') {
				v = skip_space(v + 1);
				size_t n = after - 1 - name;
				int isX = (n == 1 && *name == 'x') || (n == 4 && (!strncmp(name, "xmin", 4) || !strncmp(name, "xmax", 4)));
				int isY = (n == 1 && *name == 'y') || (n == 4 && (!strncmp(name, "ymin", 4) || !strncmp(name, "ymax", 4)));
				if ((isX || isY) && (*v == '-' || (*v >= '0' && *v <= '9'))) {
					double value = strtod(v, NULL);
					if (isX) {
						x = value;
						pending = 1;
					} else if (pending) { /* x comes before y (xmin before ymin, xmax before ymax) */
						widen(box, &has, x, value);
						pending = 0;
					}
				}
			}
			p = after;
		} else if (*p == '[') {
			const char *q = skip_space(p + 1);
			if (*q == '-' || (*q >= '0' && *q <= '9')) {
				char *next;
				double px = strtod(q, &next);
				q = skip_space(next);
				if (*q == ',')
					widen(box, &has, px, strtod(skip_space(q + 1), NULL));
			}
			p++;
		} else
			p++;
	}
	return has;
}

static int feature_box(const char *json, double box[4]) {
	const char *g = member(json, "geometry");
	return g != NULL && *g == '{' && geometry_box(g, skip_value(g), box);
}

static int object_id(const char *json, const char *field, jlong *id) {
	const char *a = member(json, "attributes");
	const char *v = a != NULL && field != NULL ? member(a, field) : NULL;
	if (v == NULL || !(*v == '-' || (*v >= '0' && *v <= '9')))
		return 0;
	*id = strtoll(v, NULL, 10);
	return 1;
}

/* ---- files: not read ---- */

JNIEXPORT jlong JNICALL GDB(nativeOpen)(JNIEnv *env, jobject self, jstring path) {
	return 0;
}

JNIEXPORT jlong JNICALL GPKG(nativeOpen)(JNIEnv *env, jobject self, jstring path) {
	return 0;
}

JNIEXPORT jlong JNICALL SHAPEFILE(nativeOpen)(JNIEnv *env, jobject self, jstring path) {
	return 0;
}

JNIEXPORT jlong JNICALL GPKG_TABLE(nativeOpenTable)(JNIEnv *env, jobject self, jlong geopackage, jstring name) {
	return 0;
}

/* ---- the feature service cache ---- */

static const struct {
	const char *name;
	jint code; /* as FeatureLayer reads them */
} geometryTypes[] = { { "esriGeometryPoint", 513 }, { "esriGeometryEnvelope", 3077 },
		{ "esriGeometryPolyline", 25607 }, { "esriGeometryPolygon", 27656 }, { "esriGeometryMultipoint", 8710 } };

JNIEXPORT jlong JNICALL SERVICE(nativeCreateCache)(JNIEnv *env, jobject self, jstring definition) {
	char *json = engine_string(env, definition);
	const char *id = json != NULL ? member(json, "id") : NULL;
	if (id == NULL) {
		free(json);
		return 0;
	}
	store *t = calloc(1, sizeof(store)), *g = calloc(1, sizeof(store));
	t->layerId = g->layerId = (jint) strtol(id, NULL, 10);
	t->definition = json;
	t->objectIdField = string_value(member(json, "objectIdField"));
	char *type = string_value(member(json, "geometryType"));
	for (size_t i = 0; type != NULL && i < sizeof(geometryTypes) / sizeof(geometryTypes[0]); i++)
		if (strcmp(type, geometryTypes[i].name) == 0)
			t->geometryType = geometryTypes[i].code;
	free(type);
	engine_lock();
	g->table = add_store(t);
	jlong handle = add_store(g);
	engine_unlock();
	return handle;
}

jlong engine_geodatabase_table(jlong geodatabase, jint layerId) {
	store *g = find(geodatabase);
	return g != NULL && g->table != 0 && g->layerId == layerId ? g->table : 0;
}

int engine_table_extent(jlong table, jint *wkid, double box[4]) {
	store *t = find(table);
	const char *e = t != NULL ? member(t->definition, "extent") : NULL;
	const char *sr = e != NULL ? member(e, "spatialReference") : NULL;
	const char *id = sr != NULL ? member(sr, "wkid") : NULL;
	if (e == NULL || !geometry_box(e, skip_value(e), box))
		return 0;
	*wkid = id != NULL ? (jint) strtol(id, NULL, 10) : -1;
	return 1;
}

JNIEXPORT jlong JNICALL GDB_TABLE(nativeOpenTable)(JNIEnv *env, jobject self, jlong geodatabase, jint layerId) {
	engine_lock();
	jlong table = engine_geodatabase_table(geodatabase, layerId);
	engine_unlock();
	return table;
}

JNIEXPORT jstring JNICALL TABLE(nativeGetDefinition)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	store *t = find(handle);
	jstring s = t != NULL ? engine_jstring(env, t->definition) : NULL;
	engine_unlock();
	return s;
}

static feature *find_feature(store *t, jlong id) {
	for (int i = 0; t != NULL && i < t->count; i++)
		if (t->features[i].id == id)
			return &t->features[i];
	return NULL;
}

/* Stores the feature JSON (taken over) under id, replacing one stored before. */
static void put(store *t, jlong id, char *json) {
	feature *f = find_feature(t, id);
	if (f == NULL) {
		if (t->count == t->capacity) {
			t->capacity = t->capacity ? 2 * t->capacity : 64;
			t->features = realloc(t->features, t->capacity * sizeof(feature));
		}
		f = &t->features[t->count++];
		f->id = id;
	} else
		free(f->json);
	f->json = json;
	f->hasBox = feature_box(json, f->box);
}

JNIEXPORT jboolean JNICALL SERVICE(nativeAddFeatures)(JNIEnv *env, jobject self, jlong handle, jstring features) {
	char *json = engine_string(env, features);
	const char *p = json != NULL ? skip_space(json) : "";
	jboolean done = JNI_FALSE;
	engine_lock();
	store *t = find(handle);
	if (t != NULL && *p == '[') {
		done = JNI_TRUE;
		for (p = skip_space(p + 1); *p == '{'; p = skip_space(p)) {
			const char *end = skip_value(p);
			char *one = strndup(p, end - p);
			jlong id;
			if (object_id(one, t->objectIdField, &id))
				put(t, id, one);
			else
				free(one);
			p = skip_space(end);
			if (*p == ',')
				p++;
		}
	}
	engine_unlock();
	free(json);
	return done;
}

JNIEXPORT jstring JNICALL TABLE(nativeGetFeature)(JNIEnv *env, jobject self, jlong handle, jlong id) {
	engine_lock();
	feature *f = find_feature(find(handle), id);
	jstring s = f != NULL ? engine_jstring(env, f->json) : NULL;
	engine_unlock();
	return s;
}

JNIEXPORT jboolean JNICALL GDB_TABLE(nativeUpdateFeature)(JNIEnv *env, jobject self, jlong handle, jlong id,
		jstring json) {
	char *copy = engine_string(env, json);
	engine_lock();
	store *t = find(handle);
	int found = copy != NULL && find_feature(t, id) != NULL;
	if (found)
		put(t, id, copy);
	else
		free(copy);
	engine_unlock();
	return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL GDB_TABLE(nativeQueryAttachmentInfos)(JNIEnv *env, jobject self, jlong handle, jlong id) {
	return (*env)->NewStringUTF(env, "[]");
}

static int meets(const double a[4], const double b[4]) {
	return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
}

/* The ids of the table's features whose box meets box (all when box is NULL), at most max
 * (max < 0: all), into a new array *ids; returns their number. Call with the lock held. */
int engine_table_ids(jlong table, const double *box, int max, jlong **ids) {
	store *t = find(table);
	int n = 0;
	*ids = malloc(((t != NULL ? t->count : 0) + 1) * sizeof(jlong));
	for (int i = 0; t != NULL && i < t->count && (max < 0 || n < max); i++)
		if (box == NULL || (t->features[i].hasBox && meets(t->features[i].box, box)))
			(*ids)[n++] = t->features[i].id;
	return n;
}

jint engine_table_geometry_type(jlong table) {
	store *t = find(table);
	return t != NULL ? t->geometryType : 0;
}

JNIEXPORT jlongArray JNICALL TABLE(nativeQueryIds)(JNIEnv *env, jobject self, jlong handle, jstring query) {
	char *json = engine_string(env, query);
	char *geometry = json != NULL ? string_value(member(json, "geometry")) : NULL;
	char *wanted = json != NULL ? string_value(member(json, "objectIds")) : NULL;
	double box[4];
	int byBox = geometry != NULL && geometry_box(geometry, geometry + strlen(geometry), box);
	jlong *ids;
	engine_lock();
	int n = engine_table_ids(handle, byBox ? box : NULL, -1, &ids), kept = 0;
	engine_unlock();
	for (int i = 0; i < n; i++) {
		int keep = wanted == NULL;
		for (char *p = wanted; p != NULL && *p && !keep; p += strcspn(p, ","), p += *p == ',')
			keep = strtoll(p, NULL, 10) == ids[i];
		if (keep)
			ids[kept++] = ids[i];
	}
	jlongArray a = (*env)->NewLongArray(env, kept);
	(*env)->SetLongArrayRegion(env, a, 0, kept, ids);
	free(ids);
	free(json);
	free(geometry);
	free(wanted);
	return a;
}
