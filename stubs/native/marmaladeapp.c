/*
 * Stand-in for a Marmalade app's native side, which can't be had here: the library that
 * Marmalade's loader (LoaderActivity) loads and that BluetoothExt calls back into. Each callback
 * prints one line to stdout, through System.out so that it lands in order with the JVM's output;
 * the message callback copies its bytes before it returns, since BluetoothExt reuses the buffer.
 */
#include <jni.h>

#include <stdio.h>
#include <stdlib.h>

static void print_line(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, s);
    (*env)->DeleteLocalRef(env, s);
}

/* Prints the format with one string argument, the Java string's characters or "null". */
static void print_with_name(JNIEnv *env, const char *format, jstring name) {
    char line[512];
    const char *chars = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(line, sizeof line, format, chars == NULL ? "null" : chars);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
    print_line(env, line);
}

JNIEXPORT void JNICALL Java_BluetoothExt_native_1scanCallback(JNIEnv *env, jclass cls, jint index, jstring name) {
    char format[64];
    snprintf(format, sizeof format, "native: device %d found: %%s", index);
    print_with_name(env, format, name);
}

JNIEXPORT void JNICALL Java_BluetoothExt_native_1joinedToCallback(JNIEnv *env, jclass cls, jstring name) {
    print_with_name(env, "native: joined to %s", name);
}

JNIEXPORT void JNICALL Java_BluetoothExt_native_1clientJoinedCallback(JNIEnv *env, jclass cls, jstring name) {
    print_with_name(env, "native: client joined: %s", name);
}

/* Prints the bytes as text, with \xNN for those that are not printable ASCII. */
JNIEXPORT void JNICALL Java_BluetoothExt_native_1messageRecieved(JNIEnv *env, jclass cls, jbyteArray data,
                                                                 jint offset, jint count) {
    unsigned char *bytes = malloc(count > 0 ? count : 1);
    (*env)->GetByteArrayRegion(env, data, offset, count, (jbyte *) bytes);
    char *line = malloc(64 + 4 * (size_t) (count > 0 ? count : 0));
    int n = sprintf(line, "native: received %d bytes: ", count);
    for (jint i = 0; i < count; i++) {
        n += sprintf(line + n, bytes[i] >= 32 && bytes[i] < 127 && bytes[i] != '\\' ? "%c" : "\\x%02x", bytes[i]);
    }
    print_line(env, line);
    free(line);
    free(bytes);
}
