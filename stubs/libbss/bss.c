/*
 * Stand-in for libbss, the native backup server that NativeWrapper loads (the maker's library
 * can't be had). It serves no backups: bss() marks the server started and hands a fresh access
 * code back through NativeWrapper.setBsAccessCode; bssReadyEx() gives 0 until then and afterwards
 * the port that the system property bss.port names; onServiceExit() marks it stopped. The client
 * calls and coreOperation answer {"result":true,"data":{"call":<name>,"args":[...]}} with the
 * arguments that reached them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static volatile int started = 0;

static int setting_port(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
                                                             (*env)->NewStringUTF(env, "bss.port"));
    if (value == NULL) {
        return 0;
    }
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    int port = atoi(text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return port;
}

/* Appends s to the JSON text in out as a string, or null. */
static void put_json_string(char **out, size_t *len, const char *s) {
    size_t need = *len + (s ? strlen(s) * 6 : 0) + 8;
    *out = realloc(*out, need);
    char *p = *out + *len;
    if (s == NULL) {
        p += sprintf(p, "null");
    } else {
        *p++ = '"';
        for (; *s; s++) {
            unsigned char c = (unsigned char) *s;
            if (c == '"' || c == '\\') {
                *p++ = '\\';
                *p++ = c;
            } else if (c < 0x20) {
                p += sprintf(p, "\\u%04x", c);
            } else {
                *p++ = c;
            }
        }
        *p++ = '"';
    }
    *p = 0;
    *len = p - *out;
}

static void put_raw(char **out, size_t *len, const char *s) {
    *out = realloc(*out, *len + strlen(s) + 1);
    strcpy(*out + *len, s);
    *len += strlen(s);
}

static jstring answer(JNIEnv *env, const char *call, int argc, jstring *argv) {
    char *out = NULL;
    size_t len = 0;
    put_raw(&out, &len, "{\"result\":true,\"data\":{\"call\":");
    put_json_string(&out, &len, call);
    put_raw(&out, &len, ",\"args\":[");
    for (int i = 0; i < argc; i++) {
        const char *text = argv[i] ? (*env)->GetStringUTFChars(env, argv[i], NULL) : NULL;
        if (i > 0) {
            put_raw(&out, &len, ",");
        }
        put_json_string(&out, &len, text);
        if (text) {
            (*env)->ReleaseStringUTFChars(env, argv[i], text);
        }
    }
    put_raw(&out, &len, "]}}");
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_telrovo_amberone_NativeWrapper_bss(JNIEnv *env, jclass cls, jstring dataDir) {
    unsigned char bytes[16];
    char code[33];
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL || fread(bytes, 1, sizeof bytes, random) != sizeof bytes) {
        if (random) fclose(random);
        return -1;
    }
    fclose(random);
    for (int i = 0; i < 16; i++) {
        sprintf(code + 2 * i, "%02x", bytes[i]);
    }
    jmethodID set = (*env)->GetStaticMethodID(env, cls, "setBsAccessCode", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, set, (*env)->NewStringUTF(env, code));
    started = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telrovo_amberone_NativeWrapper_bssReadyEx(JNIEnv *env, jclass cls) {
    return started ? setting_port(env) : 0;
}

JNIEXPORT void JNICALL Java_com_telrovo_amberone_NativeWrapper_onServiceExit(JNIEnv *env, jclass cls) {
    started = 0;
}

JNIEXPORT void JNICALL Java_com_telrovo_amberone_NativeWrapper_callBackupStorageNotification(JNIEnv *env, jclass cls) {
}

JNIEXPORT jstring JNICALL Java_com_telrovo_amberone_NativeWrapper_coreOperation(JNIEnv *env, jclass cls, jstring request) {
    return answer(env, "coreOperation", 1, &request);
}

JNIEXPORT jstring JNICALL Java_com_telrovo_amberone_NativeWrapper_clientGetAppId(JNIEnv *env, jclass cls) {
    return answer(env, "clientGetAppId", 0, NULL);
}

JNIEXPORT jstring JNICALL Java_com_telrovo_amberone_NativeWrapper_clientRegisterApp(JNIEnv *env, jclass cls) {
    return answer(env, "clientRegisterApp", 0, NULL);
}

JNIEXPORT jstring JNICALL Java_com_telrovo_amberone_NativeWrapper_clientUpdateApp(JNIEnv *env, jclass cls,
        jstring mainDirectory, jstring info, jstring backupSet) {
    jstring args[] = {mainDirectory, info, backupSet};
    return answer(env, "clientUpdateApp", 3, args);
}

JNIEXPORT jstring JNICALL Java_com_telrovo_amberone_NativeWrapper_clientStoreAppInfo(JNIEnv *env, jclass cls,
        jstring key, jstring value) {
    jstring args[] = {key, value};
    return answer(env, "clientStoreAppInfo", 2, args);
}
