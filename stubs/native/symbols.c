/*
 * Stand-in for the native engine's military symbol dictionary (JNI of
 * com.esri.core.symbol.advanced.SymbolDictionaryImpl), compiled into libruntimecore_java.so. It
 * reads no dictionary: a dictionary is a handle from a counter, with no keywords and no filters;
 * a search finds no symbol, a symbol has no properties and its image is left as Java gave it.
 */
#include <jni.h>

#define DICTIONARY(name) Java_com_esri_core_symbol_advanced_SymbolDictionaryImpl_##name

static jlong dictionaries;

JNIEXPORT jlong JNICALL DICTIONARY(nativeCreateDictionary)(JNIEnv *env, jclass cls, jstring type, jstring path) {
	return __atomic_add_fetch(&dictionaries, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL DICTIONARY(nativeReleaseDictionary)(JNIEnv *env, jclass cls, jlong handle) {
}

JNIEXPORT jstring JNICALL DICTIONARY(nativeGetMetadata)(JNIEnv *env, jobject self, jlong handle) {
	return (*env)->NewStringUTF(env, "{\"filters\":[],\"keywords\":[]}");
}

JNIEXPORT jobjectArray JNICALL DICTIONARY(nativeFindSymbols)(JNIEnv *env, jobject self, jlong handle,
		jstring query) {
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jstring JNICALL DICTIONARY(nativeGetSymbolProperties)(JNIEnv *env, jobject self, jstring type,
		jstring symbolId) {
	return NULL;
}

JNIEXPORT void JNICALL DICTIONARY(nativeGetSymbolImage)(JNIEnv *env, jclass cls, jstring type, jstring symbolId,
		jint width, jint height, jbyteArray pixels) {
}
