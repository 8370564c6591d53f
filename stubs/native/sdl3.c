/*
 * Stand-in for SDL's native library, libSDL3.so: the one SDL entry point this project calls,
 * onNativeMouse, printed as the call it gets.
 */
#include <jni.h>
#include "say.h"

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeMouse(JNIEnv *env, jclass cls,
        jint button, jint action, jfloat x, jfloat y, jboolean relative) {
    say("onNativeMouse %d %d %g %g %s", button, action, x, y, relative ? "true" : "false");
}
