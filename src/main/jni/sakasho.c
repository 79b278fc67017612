/*
 * The native library "sakasho": the SDK's settings, request signing, body encoding and the
 * delivery of results to the game.
 *
 * Settings are Java system properties (none has a built-in value):
 *   sakasho.api.url.<serverMode>, sakasho.sss.url.<serverMode>  base URLs, no trailing slash
 *   sakasho.emoji.map.<serverMode>                              the region's map (text), empty when unset
 *   sakasho.build.id, sakasho.debug, sakasho.unity, sakasho.mobage  build id and flags ("true")
 *   sakasho.unity.object                                         the game object taking results
 *
 * Signature: HMAC-SHA256 with the common key over "METHOD\nPATH\nBODY".
 * Cooked body: 0x02, then the 32-byte HMAC-SHA256 tag of the plain bytes, then the plain bytes
 * XORed with the blocks SHA256(key | tag | counter). Cooked bytes never begin with '{', and bytes
 * whose tag does not match are refused.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- HMAC-SHA256 (the machine's OpenSSL) ---- */

/* HMAC-SHA256 over up to three parts, joined by '\n' when sep is set. */
static void hmac(const uint8_t *key, size_t keylen, const uint8_t *parts[], const size_t lens[], int count,
                 int sep, uint8_t out[32]) {
    size_t total = 1, n = 0;
    uint8_t *joined;
    int i;
    for (i = 0; i < count; i++) total += lens[i] + 1;
    joined = malloc(total);
    for (i = 0; i < count; i++) {
        if (sep && i > 0) joined[n++] = '\n';
        memcpy(joined + n, parts[i], lens[i]);
        n += lens[i];
    }
    HMAC(EVP_sha256(), key, (int)keylen, joined, n, out, NULL);
    free(joined);
}

/* ---- common key and session ---- */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static uint8_t *common_key;
static size_t common_key_len;
static char *session_id;

static void set_string(JNIEnv *env, jstring value, uint8_t **dst, size_t *len) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    size_t n = chars ? strlen(chars) : 0;
    uint8_t *copy = malloc(n + 1);
    if (chars) memcpy(copy, chars, n);
    copy[n] = 0;
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    pthread_mutex_lock(&lock);
    free(*dst);
    *dst = copy;
    if (len) *len = n;
    pthread_mutex_unlock(&lock);
}

/* Copies the key so that a concurrent setCommonKey can't change it under a caller. */
static uint8_t *key_copy(size_t *len) {
    uint8_t *copy;
    pthread_mutex_lock(&lock);
    *len = common_key_len;
    copy = malloc(common_key_len + 1);
    if (common_key_len) memcpy(copy, common_key, common_key_len);
    pthread_mutex_unlock(&lock);
    return copy;
}

/* ---- settings ---- */

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, key);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    return value;
}

static jstring mode_property(JNIEnv *env, const char *prefix, jint mode) {
    char name[64];
    snprintf(name, sizeof name, "%s.%d", prefix, (int)mode);
    return property(env, name);
}

static jboolean flag(JNIEnv *env, const char *name) {
    jstring value = property(env, name);
    jboolean on = JNI_FALSE;
    if (value) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        on = strcmp(chars, "true") == 0;
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return on;
}

static jbyteArray to_array(JNIEnv *env, const uint8_t *data, size_t len) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (const jbyte *)data);
    return out;
}

static uint8_t *from_array(JNIEnv *env, jbyteArray array, size_t *len) {
    *len = array ? (size_t)(*env)->GetArrayLength(env, array) : 0;
    uint8_t *data = malloc(*len + 1);
    if (*len) (*env)->GetByteArrayRegion(env, array, 0, (jsize)*len, (jbyte *)data);
    return data;
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_getApiBaseURL(JNIEnv *env, jclass cls, jint mode) {
    return mode_property(env, "sakasho.api.url", mode);
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_getSSSBaseURL(JNIEnv *env, jclass cls, jint mode) {
    return mode_property(env, "sakasho.sss.url", mode);
}

JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_getEmojiMap(JNIEnv *env, jclass cls, jint mode) {
    jstring value = mode_property(env, "sakasho.emoji.map", mode);
    jbyteArray out;
    if (!value) {
        return (*env)->NewByteArray(env, 0);
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    out = to_array(env, (const uint8_t *)chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return out;
}

JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_setCommonKey(JNIEnv *env, jclass cls, jstring key) {
    set_string(env, key, &common_key, &common_key_len);
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_getBuildId(JNIEnv *env, jclass cls) {
    return property(env, "sakasho.build.id");
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_isDebugBuild(JNIEnv *env, jclass cls) {
    return flag(env, "sakasho.debug");
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_isOnUnity(JNIEnv *env, jclass cls) {
    return flag(env, "sakasho.unity");
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_SakashoSystem_dependsOnMobage(JNIEnv *env, jclass cls) {
    return flag(env, "sakasho.mobage");
}

JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_aoitsuru_SakashoLogin_updateSessionId(JNIEnv *env, jclass cls, jstring id) {
    set_string(env, id, (uint8_t **)&session_id, NULL);
}

/* ---- signing and cooking ---- */

JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_network_SakashoRequest_generateRequestSignature(
        JNIEnv *env, jobject self, jstring method, jstring path, jbyteArray body) {
    size_t keylen, bodylen;
    uint8_t *key = key_copy(&keylen), *raw = from_array(env, body, &bodylen), sig[32];
    const char *m = (*env)->GetStringUTFChars(env, method, NULL);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const uint8_t *parts[3] = {(const uint8_t *)m, (const uint8_t *)p, raw};
    size_t lens[3] = {strlen(m), strlen(p), bodylen};
    hmac(key, keylen, parts, lens, 3, 1, sig);
    (*env)->ReleaseStringUTFChars(env, method, m);
    (*env)->ReleaseStringUTFChars(env, path, p);
    free(key);
    free(raw);
    return to_array(env, sig, 32);
}

/* XORs data with the key stream of this key and tag. */
static void apply_stream(const uint8_t *key, size_t keylen, const uint8_t tag[32], uint8_t *data, size_t len) {
    uint8_t block[32], counter[4];
    uint32_t n = 0;
    size_t i;
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    for (i = 0; i < len; i++) {
        if (i % 32 == 0) {
            counter[0] = (uint8_t)(n >> 24); counter[1] = (uint8_t)(n >> 16);
            counter[2] = (uint8_t)(n >> 8); counter[3] = (uint8_t)n;
            n++;
            EVP_DigestInit_ex(c, EVP_sha256(), NULL);
            EVP_DigestUpdate(c, key, keylen);
            EVP_DigestUpdate(c, tag, 32);
            EVP_DigestUpdate(c, counter, 4);
            EVP_DigestFinal_ex(c, block, NULL);
        }
        data[i] ^= block[i % 32];
    }
    EVP_MD_CTX_free(c);
}

static void tag_of(const uint8_t *key, size_t keylen, const uint8_t *data, size_t len, uint8_t tag[32]) {
    const uint8_t *parts[1] = {data};
    size_t lens[1] = {len};
    hmac(key, keylen, parts, lens, 1, 0, tag);
}

JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_http_CookedRequestBody_cookRequest(JNIEnv *env, jobject self, jbyteArray body) {
    size_t keylen, len;
    uint8_t *key = key_copy(&keylen), *raw = from_array(env, body, &len);
    uint8_t *out = malloc(len + 33);
    jbyteArray result;
    out[0] = 0x02;
    tag_of(key, keylen, raw, len, out + 1);
    memcpy(out + 33, raw, len);
    apply_stream(key, keylen, out + 1, out + 33, len);
    result = to_array(env, out, len + 33);
    free(key);
    free(raw);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_jp_obtarel_sakasho_core_delegate_CookedResponseDelegate_cookResponse(JNIEnv *env, jobject self, jbyteArray body) {
    size_t keylen, len;
    uint8_t *key = key_copy(&keylen), *raw = from_array(env, body, &len), tag[32];
    jbyteArray result = NULL;
    if (len < 33 || raw[0] != 0x02) {
        jclass ex = (*env)->FindClass(env, "jp/obtarel/sakasho/core/network/InvalidResponseException");
        (*env)->ThrowNew(env, ex, "Response body is not encoded");
    } else {
        apply_stream(key, keylen, raw + 1, raw + 33, len - 33);
        tag_of(key, keylen, raw + 33, len - 33, tag);
        if (memcmp(tag, raw + 1, 32) != 0) {
            jclass ex = (*env)->FindClass(env, "jp/obtarel/sakasho/core/network/InvalidResponseException");
            (*env)->ThrowNew(env, ex, "Response body does not match its tag");
        } else {
            result = to_array(env, raw + 33, len - 33);
        }
    }
    free(key);
    free(raw);
    return result;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_delegate_CookedResponseDelegate_initializeNative(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

/* ---- results to the game ---- */

/* The engine takes results through UnityPlayer.UnitySendMessage(gameObject, method, message). */
static void send_message(JNIEnv *env, const char *method, const char *prefix, jstring json) {
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    jmethodID send;
    jstring object = property(env, "sakasho.unity.object"), message, name;
    const char *chars = json ? (*env)->GetStringUTFChars(env, json, NULL) : "";
    size_t n = strlen(prefix) + strlen(chars) + 1;
    char *text = malloc(n);
    if (!player) {
        free(text);
        if (json) (*env)->ReleaseStringUTFChars(env, json, chars);
        return;
    }
    snprintf(text, n, "%s%s", prefix, chars);
    if (json) (*env)->ReleaseStringUTFChars(env, json, chars);
    send = (*env)->GetStaticMethodID(env, player, "UnitySendMessage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    message = (*env)->NewStringUTF(env, text);
    name = (*env)->NewStringUTF(env, method);
    if (!object) object = (*env)->NewStringUTF(env, "Sakasho");
    (*env)->CallStaticVoidMethod(env, player, send, object, name, message);
    free(text);
}

/* Success: "<callbackId>:<json>" to OnSuccess. */
JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_delegate_PlatformDelegate_sendToPlatform__ILjava_lang_String_2(
        JNIEnv *env, jclass cls, jint callbackId, jstring json) {
    char prefix[24];
    snprintf(prefix, sizeof prefix, "%d:", (int)callbackId);
    send_message(env, "OnSuccess", prefix, json);
}

/* Failure: "<callbackId>:<status>:<json>" to OnFailure. */
JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_delegate_PlatformDelegate_sendToPlatform__IILjava_lang_String_2(
        JNIEnv *env, jclass cls, jint callbackId, jint status, jstring json) {
    char prefix[40];
    snprintf(prefix, sizeof prefix, "%d:%d:", (int)callbackId, (int)status);
    send_message(env, "OnFailure", prefix, json);
}
