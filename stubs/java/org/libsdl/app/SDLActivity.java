/*
 * Stand-in for SDL's Java layer (the activity that hosts an SDL game), written from what this
 * project calls: it loads the native libraries getLibraries() names, records in mBrokenLibraries
 * when one fails to load, and otherwise shows a surface view inside a RelativeLayout as content.
 * onNativeMouse is implemented by the native SDL stand-in, libSDL3.so.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    /** True when a library of getLibraries() failed to load; no native method may be called. */
    protected static boolean mBrokenLibraries;
    /** The game's drawing surface, and the layout that holds it and any overlays. */
    protected SurfaceView mSurface;
    protected RelativeLayout mLayout;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() { return new String[] {"SDL3"}; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mBrokenLibraries = false;
        try {
            for (String library : getLibraries()) System.loadLibrary(library);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            mBrokenLibraries = true;
            return;
        }
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    /** Mouse input for SDL: a button state or 0, a MotionEvent action, and a position or wheel. */
    public static native void onNativeMouse(int button, int action, float x, float y,
        boolean relative);
}
