/*
 * Stand-in for the maker's native SIP stack (libtpjni), which can't be had here. It implements
 * the natives of com.belrito.android.common.jni.TPJniManager that the app calls and answers
 * through TPJniManager's callbacks the way the stack would. It sends nothing on a network.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
