/*
 * Stand-in for the native engine library "runtimecore_java" (JNI), which is not in the tree.
 * It lets the project's code run: neutral results, no drawing, no projection engine. Built by the
 * Maven build with gcc into target/native/libruntimecore_java.so; GeometryEngine.initialize()
 * loads it (System.loadLibrary), the tests find it through java.library.path.
 *
 * com.esri.core.geometry.SpatialReference: the WKID is read from the last EPSG AUTHORITY of a
 * WKT; WKIDs 4000-4999 and 104000-104999 count as geographic (degree unit, tolerance of 1 mm in
 * degrees), others as projected (meter, 1 mm); MGRS conversion is not done (empty strings, NaN).
 * com.esri.core.geometry.AreaUnit: no names (null), the ID is the code, equality compares codes.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define SR(name) Java_com_esri_core_geometry_SpatialReference_##name
#define AU(name) Java_com_esri_core_geometry_AreaUnit_##name

int engine_geographic(jint wkid) {
	return (wkid >= 4000 && wkid < 5000) || (wkid >= 104000 && wkid < 105000);
}

JNIEXPORT jint JNICALL SR(nativeGetWKID)(JNIEnv *env, jclass cls, jstring wkt) {
	if (wkt == NULL)
		return -1;
	const char *s = (*env)->GetStringUTFChars(env, wkt, NULL);
	const char *key = "AUTHORITY[\"EPSG\",", *last = NULL, *p = s;
	while ((p = strstr(p, key)) != NULL)
		last = p++;
	jint id = -1;
	if (last != NULL) {
		last += strlen(key);
		if (*last == '"')
			last++;
		id = (jint) strtol(last, NULL, 10);
	}
	(*env)->ReleaseStringUTFChars(env, wkt, s);
	return id > 0 ? id : -1;
}

JNIEXPORT jstring JNICALL SR(nativeGetWKT)(JNIEnv *env, jclass cls, jint wkid) {
	return NULL;
}

JNIEXPORT jint JNICALL SR(nativeGetUnit)(JNIEnv *env, jclass cls, jint wkid) {
	return engine_geographic(wkid) ? 9102 : 9001;
}

JNIEXPORT jint JNICALL SR(nativeGetCoordinateSystemType)(JNIEnv *env, jclass cls, jint wkid) {
	return wkid <= 0 ? 0 : engine_geographic(wkid) ? 1 : 2;
}

JNIEXPORT jint JNICALL SR(nativeGetOldID)(JNIEnv *env, jclass cls, jint wkid) {
	return wkid == 3857 ? 102100 : wkid;
}

JNIEXPORT jint JNICALL SR(nativeGetLatestID)(JNIEnv *env, jclass cls, jint wkid) {
	return wkid == 102100 ? 3857 : wkid;
}

JNIEXPORT jobjectArray JNICALL SR(nativeToMilitaryGrid)(JNIEnv *env, jclass cls, jint mode, jint digits,
		jboolean rounding, jboolean spaces, jobjectArray xy, jint wkid) {
	jsize n = (*env)->GetArrayLength(env, xy);
	return (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"),
			(*env)->NewStringUTF(env, ""));
}

JNIEXPORT jobjectArray JNICALL SR(nativeFromMilitaryGrid)(JNIEnv *env, jclass cls, jobjectArray grids,
		jint mode, jint wkid) {
	jsize n = (*env)->GetArrayLength(env, grids);
	jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[D"), NULL);
	jdouble nan[2] = { NAN, NAN };
	for (jsize i = 0; i < n; i++) {
		jdoubleArray row = (*env)->NewDoubleArray(env, 2);
		(*env)->SetDoubleArrayRegion(env, row, 0, 2, nan);
		(*env)->SetObjectArrayElement(env, out, i, row);
		(*env)->DeleteLocalRef(env, row);
	}
	return out;
}

JNIEXPORT jdouble JNICALL SR(nativeGetTolerance)(JNIEnv *env, jclass cls, jint wkid, jint level) {
	return engine_geographic(wkid) ? 0.001 / 111319.49079327357 : 0.001;
}

JNIEXPORT jint JNICALL SR(nativeGetGCS)(JNIEnv *env, jclass cls, jint wkid) {
	return wkid <= 0 ? -1 : engine_geographic(wkid) ? wkid : 4326;
}

JNIEXPORT jdoubleArray JNICALL SR(nativeGetPannableExtent)(JNIEnv *env, jclass cls, jint wkid) {
	return NULL;
}

JNIEXPORT jstring JNICALL AU(nativeGetName)(JNIEnv *env, jclass cls, jint wkid) {
	return NULL;
}

JNIEXPORT jstring JNICALL AU(nativeGetDisplayName)(JNIEnv *env, jclass cls, jint wkid) {
	return NULL;
}

JNIEXPORT jstring JNICALL AU(nativeGetPluralDisplayName)(JNIEnv *env, jclass cls, jint wkid) {
	return NULL;
}

JNIEXPORT jstring JNICALL AU(nativeGetAbbreviation)(JNIEnv *env, jclass cls, jint wkid) {
	return NULL;
}

JNIEXPORT jint JNICALL AU(nativeGetID)(JNIEnv *env, jclass cls, jint wkid) {
	return wkid;
}

JNIEXPORT jboolean JNICALL AU(nativeEquals)(JNIEnv *env, jclass cls, jint a, jint b) {
	return a == b;
}
