/* Stand-in for the game's native library (libcocos2dcpp.so, the cocos2d-x game code): implements the
 * native methods of com.zalvidor.shentu.PlatformSDK by printing what they receive to stderr. */
#include <jni.h>
#include <stdio.h>

static int len(JNIEnv *env, jbyteArray a) {
    return a == NULL ? -1 : (int) (*env)->GetArrayLength(env, a);
}

static void print_string(JNIEnv *env, const char *name, int n, jstring s) {
    const char *c = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    fprintf(stderr, "%s %d %s\n", name, n, c == NULL ? "(null)" : c);
    fflush(stderr);
    if (c != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT void JNICALL Java_com_zalvidor_shentu_PlatformSDK_onHTPHeartBeat(JNIEnv *env, jclass cls,
        jint samplerEventCount, jbyteArray samplerEventData, jint pickerEventCount, jbyteArray pickerEventData) {
    fprintf(stderr, "onHTPHeartBeat %d %d %d %d\n", (int) samplerEventCount, len(env, samplerEventData),
            (int) pickerEventCount, len(env, pickerEventData));
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_zalvidor_shentu_PlatformSDK_onBancleHeartBeat(JNIEnv *env, jclass cls,
        jint seed, jint bufSize, jbyteArray buf) {
    fprintf(stderr, "onBancleHeartBeat %d %d %d\n", (int) seed, (int) bufSize, len(env, buf));
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_zalvidor_shentu_PlatformSDK_onPayResult(JNIEnv *env, jclass cls,
        jint platformVendor, jstring paramsJson) {
    print_string(env, "onPayResult", (int) platformVendor, paramsJson);
}

JNIEXPORT void JNICALL Java_com_zalvidor_shentu_PlatformSDK_onWeChatShare(JNIEnv *env, jclass cls, jboolean isSuccess) {
    fprintf(stderr, "onWeChatShare %s\n", isSuccess ? "true" : "false");
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_zalvidor_shentu_PlatformSDK_onPaySuccess(JNIEnv *env, jclass cls) {
    fprintf(stderr, "onPaySuccess\n");
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_zalvidor_shentu_PlatformSDK_onWechatAuthResult(JNIEnv *env, jclass cls,
        jint result, jstring errorCode) {
    print_string(env, "onWechatAuthResult", (int) result, errorCode);
}
