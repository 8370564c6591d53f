package org.lorvolin.port135072;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

/**
 * Entry point for the update check.
 */
public final class Entry {
    /**
     * Triggers the update check flow. A {@link RuntimeException} raised by
     * the check is logged and not rethrown.
     *
     * @param activity current foreground activity
     */
    public static void show(Activity activity) {
        // Only RuntimeException is caught, so an Error thrown by this call still reaches the
        // caller.
        try {
            s.g(activity);
        } catch (RuntimeException exception) {
            Log.w("AV-PORT-135072", "Update check unavailable", exception);
        }
    }
}
