/*
 * Stand-in for the native engine's local locator (JNI of com.esri.core.tasks.geocode.LocalLocator),
 * compiled into libruntimecore_java.so. It reads no locator file: a locator is a handle from a
 * counter with no fields, no spatial reference and an empty description; a search finds no
 * candidate and a reverse geocode no address (null, which Java reports as an error).
 */
#include <jni.h>

#define LOCATOR(name) Java_com_esri_core_tasks_geocode_LocalLocator_##name

static jlong locators;

static jobjectArray no_strings(JNIEnv *env) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jlong JNICALL LOCATOR(createNativeLocator)(JNIEnv *env, jobject self, jstring file, jboolean hasSettings,
		jboolean cacheRelations, jboolean excludeRedundantRelations, jboolean preloadDictionaries, jlong memoryLimit) {
	return __atomic_add_fetch(&locators, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL LOCATOR(dispose)(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT jobjectArray JNICALL LOCATOR(getAddressFields)(JNIEnv *env, jobject self, jlong handle) {
	return no_strings(env);
}

JNIEXPORT jobjectArray JNICALL LOCATOR(getCandidateFields)(JNIEnv *env, jobject self, jlong handle) {
	return no_strings(env);
}

JNIEXPORT jobjectArray JNICALL LOCATOR(getIntersectionCanditateFields)(JNIEnv *env, jobject self, jlong handle) {
	return no_strings(env);
}

/* no single-line field: null */
JNIEXPORT jobjectArray JNICALL LOCATOR(getSingleLineAddressField)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
}

JNIEXPORT jstring JNICALL LOCATOR(getSpatialReference)(JNIEnv *env, jobject self, jlong handle) {
	return NULL;
}

JNIEXPORT jstring JNICALL LOCATOR(getServiceDescription)(JNIEnv *env, jobject self, jlong handle) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobject JNICALL LOCATOR(reverseGeocode)(JNIEnv *env, jobject self, jlong handle, jdouble x, jdouble y,
		jdouble distance, jstring outWkid) {
	return NULL;
}

JNIEXPORT jobjectArray JNICALL LOCATOR(geocode)(JNIEnv *env, jobject self, jlong handle, jboolean singleField,
		jobjectArray address, jboolean includeScore, jboolean exactHouseOnly, jobjectArray outFields,
		jbyteArray searchExtent, jstring outWkid, jint maxMatches) {
	jclass result = (*env)->FindClass(env, "com/esri/core/tasks/geocode/LocatorGeocodeResult");
	return result == NULL ? NULL : (*env)->NewObjectArray(env, 0, result, NULL);
}
