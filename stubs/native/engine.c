/*
 * Stand-in for the game engine's native side (not the real engine): one source, built by the build
 * with gcc into the four libraries LanvotecAdapter loads (libElmeTia, libKTAccountmanager,
 * libKTFriendship, libKTLeaderboard; -DLIB_<name> picks the entry point; libElmeTia also answers
 * Tools.getGLScreenshot). Each entry point prints the event it receives and appends it, one line
 * each, to the system property "elmetia.native.events", so that a test on the Java side can read
 * what reached the engine.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void record(JNIEnv *env, const char *lib, jint what, jboolean ok, jobject object, jlong score, jobject error)
{
	char line[1024];
	const char *text = "null";
	jstring str = NULL;
	if (object != NULL) {
		jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
		jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
		str = (jstring) (*env)->CallObjectMethod(env, object, toString);
		if (str != NULL) {
			text = (*env)->GetStringUTFChars(env, str, NULL);
		}
	}
	/* The error as "code:description" (KTError's public fields), or "no". */
	char errorText[300] = "no";
	if (error != NULL) {
		jclass errorClass = (*env)->GetObjectClass(env, error);
		jint code = (*env)->GetIntField(env, error, (*env)->GetFieldID(env, errorClass, "code", "I"));
		jstring description = (jstring) (*env)->GetObjectField(env, error,
				(*env)->GetFieldID(env, errorClass, "description", "Ljava/lang/String;"));
		const char *chars = description != NULL ? (*env)->GetStringUTFChars(env, description, NULL) : "null";
		snprintf(errorText, sizeof(errorText), "%d:%s", (int) code, chars);
		if (description != NULL) {
			(*env)->ReleaseStringUTFChars(env, description, chars);
		}
	}
	snprintf(line, sizeof(line), "%s what=%d success=%d score=%lld error=%s object=%s", lib, (int) what,
		 ok ? 1 : 0, (long long) score, errorText, text);
	if (str != NULL) {
		(*env)->ReleaseStringUTFChars(env, str, text);
	}
	jclass system = (*env)->FindClass(env, "java/lang/System");
	/* Printed through System.out, so a test runner that captures Java's output sees it in order. */
	char printed[1100];
	snprintf(printed, sizeof(printed), "[native] %s", line);
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass printStream = (*env)->GetObjectClass(env, out);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, printed));
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "elmetia.native.events");
	jstring empty = (*env)->NewStringUTF(env, "");
	jstring before = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key, empty);
	const char *old = (*env)->GetStringUTFChars(env, before, NULL);
	char all[8192];
	snprintf(all, sizeof(all), "%s%s\n", old, line);
	(*env)->ReleaseStringUTFChars(env, before, old);
	(*env)->CallStaticObjectMethod(env, system, setProperty, key, (*env)->NewStringUTF(env, all));
}

#ifdef LIB_ElmeTia
JNIEXPORT jobject JNICALL Java_com_elmetia_open_LanvotecAdapter_dispatchEvent2C4ElmeTia(JNIEnv *env, jclass cls, jint what, jboolean ok, jobject object)
{
	record(env, "ElmeTia", what, ok, object, 0, NULL);
	return NULL;
}

/* Tools.getGLScreenshot: the engine reads its GL frame here; the stand-in has none, so it returns null
   and Tools falls back to the window's drawing cache. */
JNIEXPORT jbyteArray JNICALL Java_com_elmetia_tools_Tools_getGLScreenshot(JNIEnv *env, jclass cls, jint width, jint height)
{
	return NULL;
}
#endif

#ifdef LIB_KTLeaderboard
JNIEXPORT jobject JNICALL Java_com_elmetia_open_LanvotecAdapter_dispatchEvent2C4KTLeaderboard(JNIEnv *env, jclass cls, jint what, jboolean ok, jobject object, jlong score, jobject error)
{
	record(env, "KTLeaderboard", what, ok, object, score, error);
	return NULL;
}
#endif

#ifdef LIB_KTFriendship
JNIEXPORT jobject JNICALL Java_com_elmetia_open_LanvotecAdapter_dispatchEvent2C4KTFriendship(JNIEnv *env, jclass cls, jint what, jboolean ok, jobject object, jobject error)
{
	record(env, "KTFriendship", what, ok, object, 0, error);
	return NULL;
}
#endif

#ifdef LIB_KTAccountmanager
JNIEXPORT jobject JNICALL Java_com_elmetia_open_LanvotecAdapter_dispatchEvent2C4KTAccountmanager(JNIEnv *env, jclass cls, jint what, jboolean ok, jobject object, jobject error)
{
	record(env, "KTAccountmanager", what, ok, object, 0, error);
	return NULL;
}
#endif
