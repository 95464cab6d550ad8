/*
 * Native side of com.util.JniCurl (libjni_curl.so): GET and POST over libcurl. The response body
 * comes back as a Java String (read as UTF-8), or null when the request fails. crt is the CA
 * bundle to verify with; null or empty keeps libcurl's default. Redirects are followed.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>

struct body {
	char *data;
	size_t size;
};

static size_t collect(char *data, size_t size, size_t count, void *userdata)
{
	struct body *b = userdata;
	char *p = realloc(b->data, b->size + size * count);
	if (!p)
		return 0;
	memcpy(p + b->size, data, size * count);
	b->data = p;
	b->size += size * count;
	return size * count;
}

/* The string's UTF-8 bytes with a closing NUL, to be freed; NULL for null. */
static char *utf8(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	jbyteArray a = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env,
			(*env)->FindClass(env, "java/lang/String"), "getBytes", "(Ljava/lang/String;)[B"),
			(*env)->NewStringUTF(env, "UTF-8"));
	jsize n = (*env)->GetArrayLength(env, a);
	char *r = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) r);
	r[n] = 0;
	return r;
}

/* A POST of data when data is not null, else a GET. */
static jstring request(JNIEnv *env, jstring url, jstring data, jstring crt)
{
	char *u = utf8(env, url), *d = utf8(env, data), *c = utf8(env, crt);
	struct body b = { NULL, 0 };
	jstring result = NULL;
	CURL *curl = curl_easy_init();
	curl_easy_setopt(curl, CURLOPT_URL, u);
	curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
	curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, &b);
	if (d)
		curl_easy_setopt(curl, CURLOPT_POSTFIELDS, d);
	if (c && *c)
		curl_easy_setopt(curl, CURLOPT_CAINFO, c);
	if (curl_easy_perform(curl) == CURLE_OK) {
		jbyteArray bytes = (*env)->NewByteArray(env, b.size);
		(*env)->SetByteArrayRegion(env, bytes, 0, b.size, (const jbyte *) b.data);
		jclass string = (*env)->FindClass(env, "java/lang/String");
		result = (*env)->NewObject(env, string, (*env)->GetMethodID(env, string, "<init>",
				"([BLjava/lang/String;)V"), bytes, (*env)->NewStringUTF(env, "UTF-8"));
	}
	curl_easy_cleanup(curl);
	free(b.data);
	free(u);
	free(d);
	free(c);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_util_JniCurl_curlget(JNIEnv *env, jobject thiz, jstring url, jstring crt)
{
	return request(env, url, NULL, crt);
}

JNIEXPORT jstring JNICALL Java_com_util_JniCurl_curlpost(JNIEnv *env, jobject thiz, jstring url, jstring data, jstring crt)
{
	return request(env, url, data, crt);
}
