/*
 * Checks BlackActivity's start and its input routing against the lines that Host.natives reads
 * back from native calls. Key and motion events are built by hand on device id 7, which no test
 * registers, so that they count as loose input. A pad with a joystick axis range is added on id 9
 * to show which input is left to SDL. The pointer tests grant capture in the view root and send
 * events to SDL's surface, and a subclass naming a missing library shows that losing focus then
 * reaches no native code.
 */
package com.alridex.black;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 5: the start, loose gamepad keys and axes, focus, and the captured pointer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The surface inside SDL's layout, the content that the stand-in SDL activity sets. */
    private static SurfaceView surface(BlackActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
        // The window grants pointer capture, as the device does when SDL asks for it.
        ReflectionHelpers.setField(layout.getViewRootImpl(), "mPointerCapture", true);
        // SDL's layout puts its surface first.
        return (SurfaceView) layout.getChildAt(0);
    }

    private static MotionEvent pointer(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // The relative mouse source marks the event as a captured pointer's.
        event.setSource(InputDevice.SOURCE_MOUSE_RELATIVE);
        return event;
    }

    private static KeyEvent key(int action, int code, int repeat, int device, int source) {
        long now = SystemClock.uptimeMillis();
        // repeat is the key's repeat count; the once-per-press test sets it to 1 for an automatic
        // repeat.
        return new KeyEvent(now, now, action, code, repeat, 0, device, 0, 0, source);
    }

    @Test
    public void startLoadsBothLibrariesAndMakesTheAssetsFolder() throws Exception {
        // Deleting the assets folder first means that its presence after start proves start made
        // it.
        Host.assets().delete();
        BlackActivity activity = Host.start().get();
        SurfaceView surface = surface(activity);
        // Both views hold the listener: captured events go to whichever has the focus.
        for (View view : new View[] {surface, (View) surface.getParent()}) {
            view.setFocusable(true);
            view.requestFocus();
            assertTrue(view.dispatchCapturedPointerEvent(pointer(MotionEvent.ACTION_MOVE, 3, 4)));
        }
        // Start logs no other native call, and nCopies(2, ...) stands for one identical move line
        // per focused view.
        assertEquals(Collections.nCopies(2, "onNativeMouse 0 2 3 4 true"), Host.natives());
        assertTrue(Host.assets().isDirectory());
    }

    /**
     * A down with repeat 1 is still consumed but not sent again, so A (code 96) gives one down and
     * one up. The D-pad left (code 21) of a joystick-source event from device 7 is sent, while the
     * keyboard Q and the A from device 9 are not.
     */
    @Test
    public void gamepadKeysFromLooseDevicesGoToNativeCodeOncePerPress() throws Exception {
        BlackActivity activity = Host.start().get();
        int a = KeyEvent.KEYCODE_BUTTON_A;
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, a, 0, 7, InputDevice.SOURCE_GAMEPAD));
        assertTrue(activity.dispatchKeyEvent(
            key(KeyEvent.ACTION_DOWN, a, 1, 7, InputDevice.SOURCE_GAMEPAD)));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, a, 0, 7, InputDevice.SOURCE_GAMEPAD));
        // A D-pad key of a loose joystick counts too; a keyboard key goes to SDL.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 7,
            InputDevice.SOURCE_JOYSTICK));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 0, 7,
            InputDevice.SOURCE_KEYBOARD));

        // A gamepad that SDL takes as a joystick is left to SDL.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(9).setName("pad")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .build();
        // Registering device 9 with an X axis range is what makes its keys count as the keys of a
        // joystick SDL handles.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, a, 0, 9, InputDevice.SOURCE_GAMEPAD));

        assertEquals(Arrays.asList("nativeLooseKey 96 down", "nativeLooseKey 96 up",
            "nativeLooseKey 21 down"), Host.natives());
    }

    /**
     * One move gives a single nativeLooseAxes line. X, Y, Z and RZ pass as given, and each trigger
     * takes the larger of its pair: left max(0.25, 0.75) = 0.75, right max(1, 0.5) = 1. The two
     * hat values follow.
     */
    @Test
    public void joystickMovesGoToNativeCodeWithTheLargerTriggers() throws Exception {
        BlackActivity activity = Host.start().get();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        float[][] axes = {{MotionEvent.AXIS_X, 0.5f}, {MotionEvent.AXIS_Y, -0.25f},
            {MotionEvent.AXIS_Z, 0.125f}, {MotionEvent.AXIS_RZ, -1},
            {MotionEvent.AXIS_LTRIGGER, 0.25f}, {MotionEvent.AXIS_BRAKE, 0.75f},
            {MotionEvent.AXIS_RTRIGGER, 1}, {MotionEvent.AXIS_GAS, 0.5f},
            {MotionEvent.AXIS_HAT_X, -1}, {MotionEvent.AXIS_HAT_Y, 1}};
        for (float[] axis : axes) coords.setAxisValue((int) axis[0], axis[1]);
        // One pointer, device id 5 and the joystick source.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties,
            new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 5, 0,
            InputDevice.SOURCE_JOYSTICK, 0);

        assertTrue(activity.dispatchGenericMotionEvent(move));
        assertEquals(Arrays.asList("nativeLooseAxes 0.5 -0.25 0.125 -1 0.75 1 -1 1"),
            Host.natives());
    }

    /** Stands in for a build whose game library is missing. */
    public static class WithoutGame extends BlackActivity {
        @Override
        protected String[] getLibraries() { return new String[] {"SDL3", "missing"}; }
    }

    /**
     * A normal start sends nativeLooseRelease when the window loses focus. After prepare empties
     * the log, the same focus loss on WithoutGame, whose library load fails, logs nothing.
     */
    @Test
    public void losingFocusReleasesLooseInputUnlessTheLibrariesBroke() throws Exception {
        Host.start().windowFocusChanged(false);
        assertEquals(Arrays.asList("nativeLooseRelease"), Host.natives());

        Host.prepare();
        Robolectric.buildActivity(WithoutGame.class).setup().windowFocusChanged(false);
        assertEquals(Collections.emptyList(), Host.natives());
    }

    /**
     * The batched move gives two lines, the older (1, 2) first and then (5, 6). The button press
     * arrives with action 0 (DOWN) and button 1. The scroll arrives with action 8 (SCROLL),
     * carrying HSCROLL -1 and VSCROLL 2 in place of x and y.
     */
    @Test
    public void capturedPointerMovesButtonsAndScrollGoToSdl() throws Exception {
        SurfaceView surface = surface(Host.start().get());
        MotionEvent move = pointer(MotionEvent.ACTION_MOVE, 1, 2);
        // addBatch appends the newer position, which turns (1, 2) into the event's history.
        move.addBatch(1, 5, 6, 1, 1, 0);
        surface.dispatchCapturedPointerEvent(move);
        MotionEvent press = pointer(MotionEvent.ACTION_BUTTON_PRESS, 0, 0);
        press.setButtonState(MotionEvent.BUTTON_PRIMARY);
        surface.dispatchCapturedPointerEvent(press);
        MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
        wheel.setAxisValue(MotionEvent.AXIS_HSCROLL, -1);
        wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, 2);
        surface.dispatchCapturedPointerEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL,
            1, new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
            new MotionEvent.PointerCoords[] {wheel}, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_MOUSE_RELATIVE, 0));

        assertEquals(Arrays.asList("onNativeMouse 0 2 1 2 true", "onNativeMouse 0 2 5 6 true",
            "onNativeMouse 1 0 0 0 true", "onNativeMouse 0 8 -1 2 false"), Host.natives());
    }
}
