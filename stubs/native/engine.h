/*
 * Stand-in for the native engine's layer and graphic store, shared by the stand-in's files
 * (layer.c, graphics.c, featurelayer.c, map.c, geodatabase.c and the others, all compiled into
 * libruntimecore_java.so). Layer handles are indexes into one table, given out by a counter from
 * 1; 0 stays "no layer". A layer keeps only what Java sets and reads back; nothing is drawn. One
 * lock guards every table.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>

typedef struct {
	jint id;
	char *symbol, *attributes, *infoTemplate; /* JSON as Java gave it, or NULL */
	jbyte *shape;                             /* shape buffer (shapefile record layout), or NULL */
	jsize shapeLength;
	jint drawOrder;
	jboolean visible, selected;
} graphic;

enum { LAYER_OTHER, LAYER_DYNAMIC, LAYER_TILED, LAYER_GROUP };

typedef struct {
	int kind;
	jboolean visible;
	float opacity;
	char *name;
	double minScale, maxScale;
	double initialExtent[4], extent[4]; /* xmin, ymin, xmax, ymax */
	int hasInitialExtent, hasExtent;
	jint wkid;
	char *wkt;
	float brightness, contrast, gamma, bufferFactor;
	double tileOrigin[2], *resolutions; /* tiled layers: top left corner, one resolution a level */
	int levels, tileSize[2];
	int asked[5];                       /* the tiles asked for last: level, columns, rows */
	jboolean bufferEnabled, labels, callback;
	int fetchPending;                   /* the callback was turned on: fetch for the view */
	jint selectionColor;
	char *renderer;
	graphic *graphics; /* graphics layers */
	int graphicCount, graphicCapacity;
	jint nextGraphicId;
	jlong *children;   /* group layers: child handles in drawing order */
	int childCount, childCapacity;
	jlong table;       /* feature layers: the table they show (geodatabase.c) */
	jlong *selection;  /* feature layers: selected feature ids */
	int selectionCount;
	jlong map;         /* the map the layer was added to, 0 if none */
	jweak self;        /* the Java layer, for the engine's calls back */
	int initialized;   /* the layer was given its spatial reference and extent */
	int status;        /* spatial reference status calls made to the Java layer (map.c) */
} layer;

void engine_lock(void);
void engine_unlock(void);
/* A new layer of the Java object self (may be NULL) with defaults (visible, opaque, no scale
 * limits); returns its handle. */
jlong engine_new_layer(JNIEnv *env, jobject self);
/* The layer of a handle, or NULL for 0, an unknown or a released handle. */
layer *engine_layer(jlong handle);
void engine_release_layer(JNIEnv *env, jlong handle);
/* map.c: after a layer got its spatial reference and extent, or joined a map: the map takes the
 * first spatial reference of its layers and the engine's calls back to Java are made. Call
 * without the lock. */
void engine_layer_initialized(JNIEnv *env, jlong handle);
/* map.c: after a layer left a map (0: none) or was released: the calls back of engine_layer_initialized */
void engine_map_changed(JNIEnv *env, jlong map);
/* map.c, for android.c: the map's layers get one status call each, once loaded on a map with a
 * spatial reference (groups once it has one); the map makes no calls back while held (hold 1),
 * until each hold is released (-1), which makes them. Call without the lock. */
void engine_map_android(jlong map);
void engine_map_hold(JNIEnv *env, jlong map, int hold);
/* map.c: a visible ready dynamic layer on a map with a view is asked for a new image of the view,
 * as after a change of the view. Call without the lock. */
void engine_request_image(JNIEnv *env, jlong layer);
/* map.c: the box in map units around a screen point of the map, 0 without a map or view */
int engine_map_box(jlong map, double x, double y, double pixels, double box[4]);
/* geodatabase.c, with the lock held: the table of a geodatabase for a layer id (0 if none); the
 * ids of a table's features whose box meets box (all for NULL), at most max (< 0: all), into a new
 * array; the table's geometry type code; its spatial reference and extent (0 if none). */
jlong engine_geodatabase_table(jlong geodatabase, jint layerId);
int engine_table_ids(jlong table, const double *box, int max, jlong **ids);
jint engine_table_geometry_type(jlong table);
int engine_table_extent(jlong table, jint *wkid, double box[4]);
/* graphics.c, with the lock held: a new empty, visible graphic of the layer under the layer's next id. */
graphic *engine_add_graphic(layer *l);
/* The WKIDs counted as geographic (runtimecore_java.c). */
int engine_geographic(jint wkid);

/* The extent given at initialization if it is not empty, else the box of the graphics or of a
 * group's children; 0 when there is none. Call with the lock held. */
int engine_full_extent(layer *l, double box[4]);
/* Sets the spatial reference (wkt taken over) and extent given at a layer's initialization. */
void engine_set_extent(layer *l, jint wkid, char *wkt, double xmin, double ymin, double xmax, double ymax);
/* layer.c: sets a layer's spatial reference and extent as engine_set_extent does, then calls it back as initialized */
jboolean engine_initialize(JNIEnv *env, jlong handle, jint wkid, jstring wkt, double xmin, double ymin,
		double xmax, double ymax);

/* Copies of Java values (NULL for null) and back. */
char *engine_string(JNIEnv *env, jstring s);
jstring engine_jstring(JNIEnv *env, const char *s);
void engine_set(char **field, char *value);
/* Sets or gives back (as bytes, NULL when unset) the text field of a layer at the offset; false
 * when there is no such layer. */
jboolean engine_set_layer_text(JNIEnv *env, jlong handle, jstring value, size_t offset);
jbyteArray engine_layer_bytes(JNIEnv *env, jlong handle, size_t offset);
jdoubleArray engine_doubles(JNIEnv *env, const double *values, int n);
/* A float field of a layer behind a JNI setter and getter (0 without the layer). */
#define ENGINE_FLOAT_PROPERTY(setter, getter, field) \
	JNIEXPORT void JNICALL setter(JNIEnv *env, jobject self, jlong handle, jfloat value) { \
		engine_lock(); \
		layer *l = engine_layer(handle); \
		if (l != NULL) \
			l->field = value; \
		engine_unlock(); \
	} \
	JNIEXPORT jfloat JNICALL getter(JNIEnv *env, jobject self, jlong handle) { \
		engine_lock(); \
		layer *l = engine_layer(handle); \
		jfloat value = l != NULL ? l->field : 0; \
		engine_unlock(); \
		return value; \
	}
/* Bounding box of a shape buffer into box[4]; 0 when the shape is empty or unknown. */
int engine_shape_box(const jbyte *shape, jsize length, double box[4]);

#endif
