/*
 * Stand-in for the native engine's local tables (JNI of com.esri.core.geodatabase: Geodatabase,
 * Geopackage, NativeFeatureTable, GeodatabaseFeatureTable, GeopackageFeatureTable,
 * ShapefileFeatureTable, GeodatabaseFeatureServiceTable; com.esri.core.gdb: Geodatabase,
 * GdbFeatureTable; com.esri.core.internal.util.LocalGDBUtil), compiled into libruntimecore_java.so.
 * It reads no real geodatabase, GeoPackage or shapefile (opening one gives 0: the engine cannot
 * open it). The cache of a feature service table is kept: created from the layer's JSON definition,
 * it holds one table (the definition's "id") whose features are stored as the feature JSON Java
 * hands in, under their object ids, with the box of their geometry. A query keeps the features
 * among its "objectIds" whose box meets the box of its "geometry"; its where clause is not
 * evaluated here (the local queries below evaluate it). The cache holds no attachments.
 *
 * A geodatabase file here is the stand-in's own plain format: the JSON replica that the REST
 * replacement's createReplica writes ({"replicaID", "syncModel", "layerServerGens": [{"id",
 * "serverGen"}], "edits": [{"id", "definition": layer JSON, "features": [feature JSON]}]}). It is
 * opened (com.esri.core.gdb and com.esri.core.geodatabase) into one table per entry, kept in
 * memory by path for the process (later opens share it, the file is not written back). Edits are
 * marked until an upload is acknowledged; a client delta file holds them as {"replicaID",
 * "edits": [{"id", "features": {"updates": [...]}}]}, and a server delta (synchronizeReplica's
 * result) is applied: adds, updates, deleteIds and layerServerGens. Local queries (LocalGDBUtil)
 * open a cursor over a table's features that pass the "where" clause (comparisons of a field with
 * a number or a quoted string, =, <>, <, <=, >, >=, joined by AND and OR), the box of "geometry"
 * and "objectIds".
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
	int edited; /* changed here since the last upload */
} feature;

/* a geodatabase (table != 0: its one table; path != NULL: a file and its tables) or a table */
typedef struct {
	jint layerId;
	jlong table;
	char *definition, *objectIdField;
	jint geometryType;
	feature *features;
	int count, capacity;
	char *path, *replicaId, *syncModel; /* a geodatabase file */
	jlong *tables;
	int tableCount;
	jlong serverGen; /* a file's replica server generation, or its table's */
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

/* ---- files: GeoPackages and shapefiles are not read (geodatabase files: below) ---- */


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
	for (int i = 0; g != NULL && i < g->tableCount; i++)
		if (find(g->tables[i])->layerId == layerId)
			return g->tables[i];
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
	f->edited = 0;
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
	if (found) {
		put(t, id, copy);
		find_feature(t, id)->edited = 1;
	} else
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

/* ---- geodatabase files (the REST replacement's replica JSON) ---- */

#include <stdio.h>
#include <strings.h>

#define LOCAL_GDB(name) Java_com_esri_core_gdb_Geodatabase_##name
#define GDB_FEATURE_TABLE(name) Java_com_esri_core_gdb_GdbFeatureTable_##name
#define LOCAL_UTIL(name) Java_com_esri_core_internal_util_LocalGDBUtil_##name

/* a growing text */
typedef struct {
	char *s;
	size_t n, cap;
} text;

static void add(text *t, const char *s, size_t n) {
	if (t->n + n + 1 > t->cap) {
		t->cap = 2 * (t->n + n + 1);
		t->s = realloc(t->s, t->cap);
	}
	memcpy(t->s + t->n, s, n);
	t->n += n;
	t->s[t->n] = 0;
}

static void adds(text *t, const char *s) {
	add(t, s, strlen(s));
}

static void addf(text *t, const char *format, long long value) {
	char buffer[256];
	snprintf(buffer, sizeof buffer, format, value);
	adds(t, buffer);
}

/* the JSON value at p as it stands */
static void add_value(text *t, const char *p) {
	add(t, p, skip_value(p) - p);
}

/* the elements of the array at p: first (NULL if none), then next */
static const char *first(const char *p) {
	p = p != NULL ? skip_space(p) : NULL;
	if (p == NULL || *p != '[')
		return NULL;
	p = skip_space(p + 1);
	return *p == ']' || !*p ? NULL : p;
}

static const char *next(const char *p) {
	p = skip_space(skip_value(p));
	if (*p != ',')
		return NULL;
	return skip_space(p + 1);
}

static jlong number(const char *p, jlong otherwise) {
	return p != NULL && (*p == '-' || (*p >= '0' && *p <= '9')) ? strtoll(p, NULL, 10) : otherwise;
}

static char *read_file(const char *path) {
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	text t = { 0 };
	char buffer[8192];
	size_t n;
	while ((n = fread(buffer, 1, sizeof buffer, f)) > 0)
		add(&t, buffer, n);
	fclose(f);
	return t.s;
}

static store *table_at(store *g, jint i) {
	return g != NULL && i >= 0 && i < g->tableCount ? find(g->tables[i]) : NULL;
}

static void remove_feature(store *t, jlong id) {
	feature *f = find_feature(t, id);
	if (f != NULL) {
		free(f->json);
		*f = t->features[--t->count];
	}
}

/* puts the features of the array at p into the table */
static void put_all(store *t, const char *p) {
	for (p = first(p); p != NULL; p = next(p)) {
		jlong id;
		char *one = strndup(p, skip_value(p) - p);
		if (object_id(one, t->objectIdField, &id))
			put(t, id, one);
		else
			free(one);
	}
}

/* the server generations of the layerServerGens array at p into the tables */
static void take_generations(store *g, const char *p) {
	for (p = first(p); p != NULL; p = next(p)) {
		jint id = (jint) number(member(p, "id"), -1);
		for (int i = 0; i < g->tableCount; i++)
			if (find(g->tables[i])->layerId == id)
				find(g->tables[i])->serverGen = number(member(p, "serverGen"), 0);
		if (number(member(p, "serverGen"), 0) > g->serverGen)
			g->serverGen = number(member(p, "serverGen"), 0);
	}
}

/* The geodatabase of the file at path, opened once for the process; 0 if it is not a replica. */
static jlong open_file(JNIEnv *env, jstring jpath) {
	char *path = engine_string(env, jpath);
	if (path == NULL)
		return 0;
	engine_lock();
	for (jlong h = 1; h <= storeCount; h++)
		if (stores[h]->path != NULL && strcmp(stores[h]->path, path) == 0) {
			engine_unlock();
			free(path);
			return h;
		}
	engine_unlock();
	char *json = read_file(path);
	const char *edits = json != NULL ? member(json, "edits") : NULL;
	if (edits == NULL || *edits != '[') {
		free(json);
		free(path);
		return 0;
	}
	store *g = calloc(1, sizeof(store));
	g->path = path;
	g->replicaId = string_value(member(json, "replicaID"));
	g->syncModel = string_value(member(json, "syncModel"));
	engine_lock();
	for (const char *e = first(edits); e != NULL; e = next(e)) {
		const char *definition = member(e, "definition");
		if (definition == NULL)
			continue;
		store *t = calloc(1, sizeof(store));
		t->layerId = (jint) number(member(e, "id"), -1);
		t->definition = strndup(definition, skip_value(definition) - definition);
		t->objectIdField = string_value(member(definition, "objectIdField"));
		char *type = string_value(member(definition, "geometryType"));
		for (size_t i = 0; type != NULL && i < sizeof(geometryTypes) / sizeof(geometryTypes[0]); i++)
			if (strcmp(type, geometryTypes[i].name) == 0)
				t->geometryType = geometryTypes[i].code;
		free(type);
		put_all(t, member(e, "features"));
		g->tables = realloc(g->tables, (g->tableCount + 1) * sizeof(jlong));
		g->tables[g->tableCount++] = add_store(t);
	}
	take_generations(g, member(json, "layerServerGens"));
	jlong handle = add_store(g);
	engine_unlock();
	free(json);
	return handle;
}

JNIEXPORT jlong JNICALL GDB(nativeOpen)(JNIEnv *env, jobject self, jstring path) {
	return open_file(env, path);
}

JNIEXPORT jlong JNICALL LOCAL_GDB(nativeOpen)(JNIEnv *env, jobject self, jstring path) {
	return open_file(env, path);
}

JNIEXPORT jboolean JNICALL LOCAL_GDB(nativeCheckTableValid)(JNIEnv *env, jobject self, jlong handle, jint id) {
	engine_lock();
	jboolean valid = table_at(find(handle), id) != NULL;
	engine_unlock();
	return valid;
}

/* files stay open for the process: later opens of the path share them */
JNIEXPORT void JNICALL LOCAL_GDB(nativeRelease)(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT void JNICALL LOCAL_GDB(nativeSetTempDir)(JNIEnv *env, jclass type, jstring folder) {
}

JNIEXPORT jobjectArray JNICALL LOCAL_GDB(nativeGetLayerNames)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	store *g = find(handle);
	int n = g != NULL ? g->tableCount : 0;
	jobjectArray names = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++) {
		char *name = string_value(member(table_at(g, i)->definition, "name"));
		(*env)->SetObjectArrayElement(env, names, i, engine_jstring(env, name != NULL ? name : ""));
		free(name);
	}
	engine_unlock();
	return names;
}

JNIEXPORT jint JNICALL GDB_FEATURE_TABLE(nativeGetLayerId)(JNIEnv *env, jclass type, jlong handle, jint id) {
	engine_lock();
	store *t = table_at(find(handle), id);
	jint layerId = t != NULL ? t->layerId : -1;
	engine_unlock();
	return layerId;
}

JNIEXPORT jlong JNICALL GDB_FEATURE_TABLE(nativeOpenTableAt)(JNIEnv *env, jclass type, jlong handle, jint id) {
	engine_lock();
	store *g = find(handle);
	jlong table = table_at(g, id) != NULL ? g->tables[id] : 0;
	engine_unlock();
	return table;
}

/* The sync info: replica id, generations, model, direction and the layers'. */
JNIEXPORT jstring JNICALL LOCAL_GDB(nativeGetSyncParameters)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	store *g = find(handle);
	if (g == NULL || g->path == NULL) {
		engine_unlock();
		return NULL;
	}
	text t = { 0 };
	adds(&t, "{\"replicaID\":\"");
	adds(&t, g->replicaId != NULL ? g->replicaId : "");
	addf(&t, "\",\"replicaServerGen\":%lld,\"replicaClientGen\":0,\"syncDirection\":\"bidirectional\",\"syncModel\":\"",
			g->serverGen);
	adds(&t, g->syncModel != NULL ? g->syncModel : "perLayer");
	adds(&t, "\",\"syncLayers\":[");
	for (int i = 0; i < g->tableCount; i++) {
		addf(&t, i > 0 ? ",{\"id\":%lld" : "{\"id\":%lld", table_at(g, i)->layerId);
		addf(&t, ",\"serverGen\":%lld,\"clientGen\":0,\"syncDirection\":\"bidirectional\"}", table_at(g, i)->serverGen);
	}
	adds(&t, "]}");
	engine_unlock();
	jstring s = engine_jstring(env, t.s);
	free(t.s);
	return s;
}

JNIEXPORT void JNICALL LOCAL_GDB(nativeSetSyncParameters)(JNIEnv *env, jobject self, jlong handle, jstring json) {
	char *info = engine_string(env, json);
	engine_lock();
	store *g = find(handle);
	if (g != NULL && info != NULL) {
		g->serverGen = number(member(info, "replicaServerGen"), g->serverGen);
		take_generations(g, member(info, "syncLayers"));
	}
	engine_unlock();
	free(info);
}

/* Writes the features edited since the last upload. */
JNIEXPORT void JNICALL LOCAL_GDB(nativeCreateDeltaDatabase)(JNIEnv *env, jobject self, jlong handle, jstring jpath) {
	char *path = engine_string(env, jpath);
	text t = { 0 };
	engine_lock();
	store *g = find(handle);
	adds(&t, "{\"replicaID\":\"");
	adds(&t, g != NULL && g->replicaId != NULL ? g->replicaId : "");
	adds(&t, "\",\"edits\":[");
	for (int i = 0; g != NULL && i < g->tableCount; i++) {
		store *table = table_at(g, i);
		addf(&t, i > 0 ? ",{\"id\":%lld,\"features\":{\"updates\":[" : "{\"id\":%lld,\"features\":{\"updates\":[", table->layerId);
		for (int j = 0, n = 0; j < table->count; j++)
			if (table->features[j].edited) {
				adds(&t, n++ > 0 ? "," : "");
				adds(&t, table->features[j].json);
			}
		adds(&t, "]}}");
	}
	adds(&t, "]}");
	engine_unlock();
	FILE *f = path != NULL ? fopen(path, "wb") : NULL;
	if (f != NULL) {
		fwrite(t.s, 1, t.n, f);
		fclose(f);
	}
	free(t.s);
	free(path);
}

JNIEXPORT void JNICALL LOCAL_GDB(nativeAcknowledgeUpload)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	store *g = find(handle);
	for (int i = 0; g != NULL && i < g->tableCount; i++)
		for (int j = 0; j < table_at(g, i)->count; j++)
			table_at(g, i)->features[j].edited = 0;
	engine_unlock();
}

/* Whether a feature is edited since the last upload. */
JNIEXPORT jboolean JNICALL LOCAL_GDB(nativeHasLocalEdits)(JNIEnv *env, jobject self, jlong handle) {
	engine_lock();
	store *g = find(handle);
	jboolean edited = JNI_FALSE;
	for (int i = 0; g != NULL && i < g->tableCount; i++)
		for (int j = 0; j < table_at(g, i)->count; j++)
			edited |= table_at(g, i)->features[j].edited;
	engine_unlock();
	return edited;
}

/* Applies a server delta: adds, updates and deleteIds of each layer, and its generations. */
JNIEXPORT void JNICALL LOCAL_GDB(nativeSyncServerDeltaDatabase)(JNIEnv *env, jobject self, jlong handle, jstring jpath) {
	char *path = engine_string(env, jpath);
	char *json = path != NULL ? read_file(path) : NULL;
	engine_lock();
	store *g = find(handle);
	for (const char *e = json != NULL && g != NULL ? first(member(json, "edits")) : NULL; e != NULL; e = next(e)) {
		store *t = find(engine_geodatabase_table(handle, (jint) number(member(e, "id"), -1)));
		const char *features = member(e, "features");
		if (t == NULL || features == NULL || *features != '{')
			continue;
		put_all(t, member(features, "adds"));
		put_all(t, member(features, "updates"));
		for (const char *d = first(member(features, "deleteIds")); d != NULL; d = next(d))
			remove_feature(t, number(*d == '"' ? d + 1 : d, -1));
	}
	if (json != NULL && g != NULL)
		take_generations(g, member(json, "layerServerGens"));
	engine_unlock();
	free(json);
	free(path);
}

/* ---- local queries ---- */

/* One operand of a comparison at *p: a field's value in the attributes, a number or a string. */
static int operand(const char **p, const char *end, const char *attributes, double *value, char **string) {
	const char *s = skip_space(*p);
	*string = NULL;
	if (*s == '\'') {
		const char *q = s + 1;
		while (q < end && *q != '\'')
			q++;
		*string = strndup(s + 1, q - s - 1);
		*p = q < end ? q + 1 : q;
		return 1;
	}
	if (*s == '-' || (*s >= '0' && *s <= '9')) {
		char *after;
		*value = strtod(s, &after);
		*p = after;
		return 1;
	}
	const char *q = s;
	while (q < end && (*q == '_' || (*q >= 'a' && *q <= 'z') || (*q >= 'A' && *q <= 'Z') || (*q >= '0' && *q <= '9')))
		q++;
	if (q == s)
		return 0;
	char *name = strndup(s, q - s);
	const char *v = member(attributes, name);
	free(name);
	*p = q;
	if (v == NULL || strncmp(v, "null", 4) == 0)
		return 0;
	if (*v == '"')
		*string = string_value(v);
	else
		*value = strtod(v, NULL);
	return 1;
}

/* one comparison: a op b */
static int comparison(const char *p, const char *end, const char *attributes) {
	double a = 0, b = 0;
	char *sa, *sb;
	int okA = operand(&p, end, attributes, &a, &sa);
	p = skip_space(p);
	const char *op = p;
	while (p < end && (*p == '=' || *p == '<' || *p == '>' || *p == '!'))
		p++;
	size_t n = p - op;
	int okB = operand(&p, end, attributes, &b, &sb);
	int c = 0, result = 0;
	if (okA && okB && (sa == NULL) == (sb == NULL)) {
		c = sa != NULL ? strcmp(sa, sb) : (a > b) - (a < b);
		if (n == 1 && *op == '=')
			result = c == 0;
		else if (n == 2 && (!strncmp(op, "<>", 2) || !strncmp(op, "!=", 2)))
			result = c != 0;
		else if (n == 2 && !strncmp(op, "<=", 2))
			result = c <= 0;
		else if (n == 2 && !strncmp(op, ">=", 2))
			result = c >= 0;
		else if (n == 1)
			result = *op == '<' ? c < 0 : *op == '>' ? c > 0 : 0;
	}
	free(sa);
	free(sb);
	return result;
}

/* the first " and " or " or " (word) in [p, end) outside quotes, or NULL */
static const char *keyword(const char *p, const char *end, const char *word) {
	size_t n = strlen(word);
	for (int quoted = 0; p + n + 2 <= end; p++) {
		if (*p == '\'')
			quoted = !quoted;
		else if (!quoted && *p == ' ' && strncasecmp(p + 1, word, n) == 0 && p[n + 1] == ' ')
			return p;
	}
	return NULL;
}

static int where_or(const char *p, const char *end, const char *attributes) {
	const char *k = keyword(p, end, "or");
	if (k != NULL)
		return where_or(p, k, attributes) || where_or(k + 4, end, attributes);
	k = keyword(p, end, "and");
	if (k != NULL)
		return where_or(p, k, attributes) && where_or(k + 5, end, attributes);
	return comparison(p, end, attributes);
}

static int passes(const char *where, const char *json) {
	const char *attributes = member(json, "attributes");
	return where == NULL || !*where || (attributes != NULL && where_or(where, where + strlen(where), attributes));
}

typedef struct {
	jlong table;
	jlong *ids;
	int count, next;
} cursor;

static cursor **cursors; /* index = handle; slot 0 unused */
static jlong cursorCount;

static jlong add_cursor(jlong table, jlong *ids, int count) {
	cursor *c = malloc(sizeof(cursor));
	c->table = table;
	c->ids = ids;
	c->count = count;
	c->next = 0;
	cursors = realloc(cursors, (cursorCount + 2) * sizeof(cursor *));
	cursors[++cursorCount] = c;
	return cursorCount;
}

static cursor *find_cursor(jlong handle) {
	return handle > 0 && handle <= cursorCount ? cursors[handle] : NULL;
}

JNIEXPORT jlong JNICALL LOCAL_UTIL(nativeQuery)(JNIEnv *env, jclass type, jstring path, jint layerId, jstring query) {
	jlong g = open_file(env, path);
	char *json = engine_string(env, query);
	char *where = json != NULL ? string_value(member(json, "where")) : NULL;
	char *geometry = json != NULL ? string_value(member(json, "geometry")) : NULL;
	char *wanted = json != NULL ? string_value(member(json, "objectIds")) : NULL;
	double box[4];
	int byBox = geometry != NULL && geometry_box(geometry, geometry + strlen(geometry), box);
	jlong *ids, handle = 0;
	engine_lock();
	jlong table = engine_geodatabase_table(g, layerId);
	if (table != 0) {
		int n = engine_table_ids(table, byBox ? box : NULL, -1, &ids), kept = 0;
		for (int i = 0; i < n; i++) {
			int keep = wanted == NULL;
			for (char *p = wanted; p != NULL && *p && !keep; p += strcspn(p, ","), p += *p == ',')
				keep = strtoll(p, NULL, 10) == ids[i];
			if (keep && passes(where, find_feature(find(table), ids[i])->json))
				ids[kept++] = ids[i];
		}
		handle = add_cursor(table, ids, kept);
	}
	engine_unlock();
	free(json);
	free(where);
	free(geometry);
	free(wanted);
	return handle;
}

JNIEXPORT jint JNICALL LOCAL_UTIL(nativeCursorSize)(JNIEnv *env, jclass type, jlong handle) {
	engine_lock();
	cursor *c = find_cursor(handle);
	jint n = c != NULL ? c->count : 0;
	engine_unlock();
	return n;
}

/* a feature's JSON, without its geometry unless asked for */
static void add_feature(text *t, const char *json, int geometry) {
	const char *attributes = member(json, "attributes");
	if (geometry || attributes == NULL) {
		adds(t, json);
		return;
	}
	adds(t, "{\"attributes\":");
	add_value(t, attributes);
	adds(t, "}");
}

/* a feature set's JSON of the table's features with the given ids */
static char *feature_set(store *t, const jlong *ids, int n, int geometry, const char *geometryType) {
	text s = { 0 };
	char *type = geometryType != NULL ? strdup(geometryType) : string_value(member(t->definition, "geometryType"));
	const char *extent = member(t->definition, "extent");
	const char *sr = extent != NULL ? member(extent, "spatialReference") : NULL;
	adds(&s, "{");
	if (type != NULL) {
		adds(&s, "\"geometryType\":\"");
		adds(&s, type);
		adds(&s, "\",");
	}
	if (sr != NULL) {
		adds(&s, "\"spatialReference\":");
		add_value(&s, sr);
		adds(&s, ",");
	}
	adds(&s, "\"features\":[");
	for (int i = 0, k = 0; i < n; i++) {
		feature *f = find_feature(t, ids[i]);
		if (f != NULL) {
			adds(&s, k++ > 0 ? "," : "");
			add_feature(&s, f->json, geometry);
		}
	}
	adds(&s, "]}");
	free(type);
	return s.s;
}

JNIEXPORT jstring JNICALL LOCAL_UTIL(nativeNextFeaturesFromCursor)(JNIEnv *env, jclass type, jlong handle, jint count,
		jboolean returnGeometry, jstring shapeField, jstring geometryType) {
	char *gt = engine_string(env, geometryType);
	engine_lock();
	cursor *c = find_cursor(handle);
	char *json = NULL;
	if (c != NULL) {
		int n = c->count - c->next < count ? c->count - c->next : count;
		json = feature_set(find(c->table), c->ids + c->next, n, returnGeometry, gt);
		c->next += n;
	}
	engine_unlock();
	jstring s = json != NULL ? engine_jstring(env, json) : NULL;
	free(json);
	free(gt);
	return s;
}

JNIEXPORT jstring JNICALL LOCAL_UTIL(nativeQueryNextFeature)(JNIEnv *env, jclass type, jlong handle) {
	engine_lock();
	cursor *c = find_cursor(handle);
	feature *f = c != NULL && c->next < c->count ? find_feature(find(c->table), c->ids[c->next++]) : NULL;
	jstring s = f != NULL ? engine_jstring(env, f->json) : NULL;
	engine_unlock();
	return s;
}

JNIEXPORT void JNICALL LOCAL_UTIL(nativeReleaseCursor)(JNIEnv *env, jclass type, jlong handle) {
	engine_lock();
	cursor *c = find_cursor(handle);
	if (c != NULL) {
		free(c->ids);
		free(c);
		cursors[handle] = NULL;
	}
	engine_unlock();
}

/* The relationship of the table with that id: the key field and the related table's key field. */
static store *related(jlong g, store *t, jint relationshipId, char **key, char **otherKey) {
	store *other = NULL;
	for (const char *r = first(member(t->definition, "relationships")); r != NULL && other == NULL; r = next(r))
		if (number(member(r, "id"), -1) == relationshipId) {
			other = find(engine_geodatabase_table(g, (jint) number(member(r, "relatedTableId"), -1)));
			*key = string_value(member(r, "keyField"));
		}
	for (const char *r = other != NULL ? first(member(other->definition, "relationships")) : NULL; r != NULL; r = next(r))
		if (number(member(r, "id"), -1) == relationshipId)
			*otherKey = string_value(member(r, "keyField"));
	return other;
}

JNIEXPORT jstring JNICALL LOCAL_UTIL(nativeQueryRelated)(JNIEnv *env, jclass type, jstring path, jint layerId,
		jint relationshipId, jlong objectId, jstring definitionExpression, jboolean returnGeometry) {
	jlong g = open_file(env, path);
	char *where = engine_string(env, definitionExpression), *key = NULL, *otherKey = NULL, *json = NULL;
	engine_lock();
	store *t = find(engine_geodatabase_table(g, layerId));
	store *other = t != NULL ? related(g, t, relationshipId, &key, &otherKey) : NULL;
	feature *origin = other != NULL && key != NULL && otherKey != NULL ? find_feature(t, objectId) : NULL;
	if (other != NULL) {
		const char *attributes = origin != NULL ? member(origin->json, "attributes") : NULL;
		const char *value = attributes != NULL ? member(attributes, key) : NULL;
		jlong *ids = malloc((other->count + 1) * sizeof(jlong));
		int n = 0;
		for (int i = 0; value != NULL && i < other->count; i++) {
			const char *a = member(other->features[i].json, "attributes");
			const char *v = a != NULL ? member(a, otherKey) : NULL;
			if (v != NULL && skip_value(v) - v == skip_value(value) - value && strncmp(v, value, skip_value(v) - v) == 0
					&& passes(where, other->features[i].json))
				ids[n++] = other->features[i].id;
		}
		json = feature_set(other, ids, n, returnGeometry, NULL);
		free(ids);
	}
	engine_unlock();
	jstring s = json != NULL ? engine_jstring(env, json) : NULL;
	free(json);
	free(where);
	free(key);
	free(otherKey);
	return s;
}
