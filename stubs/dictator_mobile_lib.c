/*
 * Stand-in for the native core, the JNI library dictator_mobile_lib, which is not in this repo.
 * It holds only what the Java side calls: Ipc.ipc(url, message), the page's messages to native
 * code. It prints both through System.out and does nothing else.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_melririo_dictator_mobile_Ipc_ipc(JNIEnv *env, jobject ipc, jstring url,
                                                                 jstring message) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
                                            "(Ljava/lang/String;)V");
    jstring none = (*env)->NewStringUTF(env, "null");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring line = (*env)->NewStringUTF(env, "ipc ");
    line = (*env)->CallObjectMethod(env, line, concat, url != NULL ? url : none);
    line = (*env)->CallObjectMethod(env, line, concat, (*env)->NewStringUTF(env, " "));
    line = (*env)->CallObjectMethod(env, line, concat, message);
    (*env)->CallVoidMethod(env, out, println, line);
}
