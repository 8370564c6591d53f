package com.alridex.black;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import releases.ReleasesServer;

/** Does the host's part around BlackActivity: a device's storage, and what native code got. */
final class Host {
    private static String emptyReleases;

    private Host() {
    }

    /**
     * Gives the device its primary shared storage, points update checks at a releases server
     * that has no release unless a test set its own, and empties the native log.
     */
    static void prepare() throws IOException {
        File storage = ShadowEnvironment.addExternalDir("emulated0");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        if (emptyReleases == null) {
            emptyReleases = ReleasesServer.address(ReleasesServer.start(Collections.emptyMap()));
        }
        if (System.getProperty("black.update.api") == null) {
            System.setProperty("black.update.api", emptyReleases);
        }
        Files.write(Paths.get(System.getenv("BLACK_NATIVE_LOG")), new byte[0]);
    }

    /** Created, started, resumed and focused, as the host brings the activity up. */
    static ActivityController<BlackActivity> start() throws IOException {
        prepare();
        ActivityController<BlackActivity> controller =
            Robolectric.buildActivity(BlackActivity.class).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** The app-private folder that askForGame searches first. */
    static File assets() {
        return new File(context().getExternalFilesDir(null), "assets");
    }

    /** Grants or withdraws all-files access. */
    static void storageAccess(boolean granted) {
        Context context = context();
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
            context.getPackageName(),
            granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The lines the native stand-ins printed since prepare. */
    static List<String> natives() throws IOException {
        return Files.readAllLines(Paths.get(System.getenv("BLACK_NATIVE_LOG")));
    }

    /** Those of the lines that are calls of the given native method. */
    static List<String> natives(String method) throws IOException {
        List<String> lines = natives();
        lines.removeIf(line -> !line.startsWith(method + " "));
        return lines;
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The dialog showing now, or null. */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String title(AlertDialog dialog) {
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }
}
