/*
 * Stand-in for the native library "sogouupdcore" that codec.EncryptTool loads, which can't be had here.
 * It gives EncryptTool's two native methods real AES (AES/CBC/PKCS5 through the project's own
 * codec.Algorithm, called back through JNI) with a stand-in key and IV, so decrypt(encrypt(x)) == x.
 * The build compiles it with gcc against the JDK's JNI headers into target/native.
 */
#include <jni.h>
#include <string.h>

static const char KEY[] = "standin-key-0001"; /* 16 bytes: AES-128 */
static const char IV[] = "standin-iv-00001";  /* 16 bytes */

static jbyteArray bytes(JNIEnv *env, const char *s) {
    jsize n = (jsize) strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
    return a;
}

static jbyteArray run(JNIEnv *env, jbyteArray contents, const char *method) {
    if (contents == NULL) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/evrovan/passportsdk/codec/Algorithm");
    if (cls == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([B[B[B)[B");
    jobject algorithm = (*env)->NewObject(env, cls, init);
    return (jbyteArray) (*env)->CallObjectMethod(env, algorithm, m, contents, bytes(env, KEY), bytes(env, IV));
}

JNIEXPORT jbyteArray JNICALL Java_com_evrovan_passportsdk_codec_EncryptTool_encryptAES(JNIEnv *env, jclass c, jbyteArray contents) {
    return run(env, contents, "encryptAES");
}

JNIEXPORT jbyteArray JNICALL Java_com_evrovan_passportsdk_codec_EncryptTool_decryptAES(JNIEnv *env, jclass c, jbyteArray contents) {
    return run(env, contents, "decryptAES");
}
