/*
 * Stands in for the native game engine (libcocos2dcpp.so): it defines QsmyHelper's native
 * callbacks and prints what each receives to Java's System.out, one line each, the text as
 * UTF-8, e.g. "nativeSetEditTextDialogResult: hello".
 */
#include <jni.h>
#include <string.h>

static void print(JNIEnv *env, const char *name, jbyteArray text)
{
	jsize n = strlen(name), m = text ? (*env)->GetArrayLength(env, text) : 0;
	jbyteArray line = (*env)->NewByteArray(env, text ? n + 2 + m : n);
	(*env)->SetByteArrayRegion(env, line, 0, n, (const jbyte *) name);
	if (text) {
		jbyte *bytes = (*env)->GetByteArrayElements(env, text, NULL);
		(*env)->SetByteArrayRegion(env, line, n, 2, (const jbyte *) ": ");
		(*env)->SetByteArrayRegion(env, line, n + 2, m, bytes);
		(*env)->ReleaseByteArrayElements(env, text, bytes, JNI_ABORT);
	}
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jobject s = (*env)->NewObject(env, string, (*env)->GetMethodID(env, string, "<init>",
			"([BLjava/lang/String;)V"), line, (*env)->NewStringUTF(env, "UTF-8"));
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system,
			"out", "Ljava/io/PrintStream;"));
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
			"println", "(Ljava/lang/String;)V"), s);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_QsmyHelper_nativeSetEditTextDialogResult(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	print(env, "nativeSetEditTextDialogResult", bytes);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_QsmyHelper_nativeHideEditText(JNIEnv *env, jclass cls)
{
	print(env, "nativeHideEditText", NULL);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_QsmyHelper_nativeSetMultiEditTextDialogResult(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	print(env, "nativeSetMultiEditTextDialogResult", bytes);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_QsmyHelper_nativeHideEditMultiText(JNIEnv *env, jclass cls)
{
	print(env, "nativeHideEditMultiText", NULL);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_QsmyHelper_nativeOnVideoPlayedFinished(JNIEnv *env, jclass cls)
{
	print(env, "nativeOnVideoPlayedFinished", NULL);
}
