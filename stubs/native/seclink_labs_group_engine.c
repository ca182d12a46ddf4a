/*
 * Stand-in for the native MLS group engine (seclink_labs_group_engine): it answers each request
 * with the request's own bytes.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_calretix_seclinkpeers_labsgroups_LabsMlsNative_call(JNIEnv *env, jclass type, jbyteArray input) {
  jsize length = (*env)->GetArrayLength(env, input);
  jbyteArray output = (*env)->NewByteArray(env, length);
  jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
  (*env)->SetByteArrayRegion(env, output, 0, length, bytes);
  (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
  return output;
}
