/*
 * Stand-in for SDL's controller manager, written from what this project calls: whether SDL takes
 * a device as a joystick, decided from the device's sources.
 */
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {
    /**
     * True for a device of the joystick class, or a gamepad, that has joystick axes; an unknown
     * device is not a joystick.
     */
    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) return false;
        int sources = device.getSources();
        if ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) == 0
                && (sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) {
            return false;
        }
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) return true;
        }
        return false;
    }
}
