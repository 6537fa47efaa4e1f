/*
 * Stand-in for the native library libkaratube behind vn.bririvex.karatube.JNI.
 * Its answers are this stand-in's own and point at the stand-ins on this machine
 * (stubs/server on localhost:8765); none of them is a value of the real library.
 * Its own rule for f02: a config key (line 5) of "-" gets the activity's "not supported"
 * alert() in place of run().
 */
#include <jni.h>
#include <string.h>

#define SERVER "http://localhost:8765"
#define TEXT(name, value) \
	JNIEXPORT jstring JNICALL Java_vn_bririvex_karatube_JNI_##name(JNIEnv *env, jobject self) \
	{ return (*env)->NewStringUTF(env, value); }
#define NUMBER(name, value) \
	JNIEXPORT jint JNICALL Java_vn_bririvex_karatube_JNI_##name(JNIEnv *env, jobject self) \
	{ return value; }

TEXT(f01, SERVER "/config")                       /* config text */
NUMBER(f03, 6790)                                 /* discovery UDP port */
TEXT(f04, "KARATUBE-STUB-DISCOVER")               /* discovery request prefix */
TEXT(f05, "KARATUBE-STUB-TV")                     /* discovery answer */
NUMBER(f07, 140)                                  /* itag of the downloaded stream */
TEXT(f09, "bytes=%d-%d")                          /* range header value */
TEXT(f10, "Range")                                /* range header name */
NUMBER(f11, 64)                                   /* reads per range */
NUMBER(f12, 8192)                                 /* read buffer size */
NUMBER(f13, 65536)                                /* range size */
TEXT(f14, ".audio")                               /* cached audio file ending */
TEXT(f15, "div.result")                           /* search result selector */
TEXT(f16, SERVER "/results?search_query=")        /* search URL */

/* Takes the config's key and data and hands control back to the activity: alert() for the key "-", else run(). */
JNIEXPORT void JNICALL Java_vn_bririvex_karatube_JNI_f02(JNIEnv *env, jobject self, jobject activity,
		jstring key, jstring data)
{
	const char *chars = key != NULL ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
	int refused = chars != NULL && strcmp(chars, "-") == 0;
	if (chars != NULL)
		(*env)->ReleaseStringUTFChars(env, key, chars);
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), refused ? "alert" : "run", "()V");
	if (method != NULL)
		(*env)->CallVoidMethod(env, activity, method);
}
