/*
 * Stand-in for the game engine's library, libmain.so, which is not rebuilt here: the native
 * methods this project declares, each printing the call it gets. The layout editor keeps a plain
 * state: a few named controls with a size and a hidden flag, and the picked one. Its ops change
 * that state; CANCEL and DONE end the edit, which nativeState reports once as null, and the next
 * state query begins a new edit.
 */
#include <ctype.h>
#include <string.h>
#include <jni.h>
#include "say.h"

/* Loose gamepad input (BlackActivity). */

JNIEXPORT void JNICALL Java_com_alridex_black_BlackActivity_nativeLooseKey(JNIEnv *env,
        jclass cls, jint keyCode, jboolean down) {
    say("nativeLooseKey %d %s", keyCode, down ? "down" : "up");
}

JNIEXPORT void JNICALL Java_com_alridex_black_BlackActivity_nativeLooseAxes(JNIEnv *env,
        jclass cls, jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt, jfloat hx,
        jfloat hy) {
    say("nativeLooseAxes %g %g %g %g %g %g %g %g", lx, ly, rx, ry, lt, rt, hx, hy);
}

JNIEXPORT void JNICALL Java_com_alridex_black_BlackActivity_nativeLooseRelease(JNIEnv *env,
        jclass cls) {
    say("nativeLooseRelease");
}

/* Interface text (ModMenu): the key itself, upper-cased when asked. */

JNIEXPORT jstring JNICALL Java_com_alridex_black_ModMenu_nativeUi(JNIEnv *env, jclass cls,
        jstring key, jboolean upper) {
    const char *text = (*env)->GetStringUTFChars(env, key, NULL);
    char label[256];
    snprintf(label, sizeof label, "%s", text);
    (*env)->ReleaseStringUTFChars(env, key, text);
    say("nativeUi %s %s", label, upper ? "true" : "false");
    for (char *c = label; upper && *c; ++c) *c = (char) toupper((unsigned char) *c);
    return (*env)->NewStringUTF(env, label);
}

/* The layout editor (LayoutBar). */

enum { RESET, SMALLER, BIGGER, HIDE, CANCEL, DONE };
enum { CONTROLS = 3 };

struct control { const char *name; int size, hidden; };

static const struct control initial[CONTROLS] = {
    {"LEFT STICK", 100, 0}, {"A BUTTON", 100, 0}, {"START", 100, 0}};
static struct control controls[CONTROLS], saved[CONTROLS];
static int started, editing, ended, picked;

JNIEXPORT jobjectArray JNICALL Java_com_alridex_black_LayoutBar_nativeState(JNIEnv *env,
        jclass cls) {
    if (ended) {
        ended = 0;
        say("nativeState null");
        return NULL;
    }
    if (!editing) {
        if (!started) memcpy(controls, initial, sizeof controls);
        memcpy(saved, controls, sizeof saved);
        started = editing = 1;
        picked = 0;
    }
    const struct control *pick = &controls[picked];
    const char *values[3] = {pick->name, "1", pick->hidden ? "1" : "0"};
    say("nativeState %s %s %s", values[0], values[1], values[2]);
    jobjectArray state = (*env)->NewObjectArray(env, 3,
        (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 3; ++i) {
        (*env)->SetObjectArrayElement(env, state, i, (*env)->NewStringUTF(env, values[i]));
    }
    return state;
}

JNIEXPORT void JNICALL Java_com_alridex_black_LayoutBar_nativeAction(JNIEnv *env, jclass cls,
        jint op) {
    struct control *pick = &controls[picked];
    switch (op) {
    case RESET: memcpy(controls, initial, sizeof controls); break;
    case SMALLER: if (pick->size > 50) pick->size -= 10; break;
    case BIGGER: if (pick->size < 200) pick->size += 10; break;
    case HIDE: pick->hidden = !pick->hidden; break;
    case CANCEL: memcpy(controls, saved, sizeof controls); /* fall through */
    case DONE: editing = 0; ended = 1; break;
    }
    say("nativeAction %d %s size %d hidden %d%s", op, pick->name, pick->size, pick->hidden,
        editing ? "" : " ended");
}
