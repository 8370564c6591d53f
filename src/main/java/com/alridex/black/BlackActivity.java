/*
 * Runs an SDL game activity and adds the Android-side pieces around it. It feeds gamepad keys and
 * axes from devices SDL does not treat as joysticks to native code, and passes captured pointer
 * motion to SDL as relative mouse input. On each resume it looks for the game files in app
 * storage, the shared Black folder and removable drives, asking for storage access or showing
 * where to copy the game when none are found, and can import a disc image through the game
 * importer. It also creates the mod menu and layout editor overlays on demand and shows update
 * dialogs, with a single dialog field and several flags deciding which prompt may appear.
 */
package com.alridex.black;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

/** Native gamepad loose-fallback and the first-launch game picker. */
public class BlackActivity extends SDLActivity {
    /**
     * SDLActivity loads these native libraries by name, SDL first, then the game's own library.
     */
    @Override
    protected String[] getLibraries() { return new String[] {"SDL3", "main"}; }

    static final String SHARED = "Black";
    /**
     * Request code for the runtime storage permission request below Android 11.
     */
    private static final int STORAGE_REQUEST = 17004;
    /**
     * Android 11 (API 30) and up use the all-files-access grant; older releases use the read and
     * write storage permissions.
     */
    private static final boolean ALL_FILES_ACCESS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;


    private final GameImporter importer = new GameImporter(this);
    /**
     * The one dialog this activity shows at a time; prompts check it so a new dialog never opens
     * over a showing one.
     */
    private AlertDialog dialog;
    private ModMenu menu;
    private LayoutBar layoutBar;
    /**
     * importing holds off prompts during an import, storageAsked records that the runtime request
     * has been made once, and notNow stops the storage prompt for the rest of this activity's
     * life.
     */
    private boolean importing, storageAsked, notNow;
    /**
     * True only between onResume and onPause, so the update dialog waits until the activity is in
     * the foreground.
     */
    private boolean resumed;
    /**
     * A release waiting to be announced; tellOfUpdate shows it once and clears it.
     */
    private UpdateChecker.Release update;
    /**
     * Keeps a second manual update check from starting while one is running.
     */
    private boolean checking;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Either view may hold pointer capture, so both get the listener; null ones are skipped.
        for (View v : new View[] {mSurface, mLayout}) {
            if (v != null) v.setOnCapturedPointerListener(BlackActivity::onCapturedPointer);
        }
        File external = getExternalFilesDir(null);
        // Makes the app-private assets folder so askForGame and an import without storage access
        // have a place to look and copy into.
        if (external != null) new File(external, "assets").mkdirs();

        // The background check only stores a found release and tries to show it; a failure or no
        // release stays silent here.
        if (UpdateChecker.startupCheck(this)) {
            UpdateChecker.check(this, false, (release, failed) -> {
                if (release == null) return;
                update = release;
                tellOfUpdate();
            });
        }
    }

    /** Whether to look for updates in the background each launch. */
    public boolean isStartupCheckEnabled() { return UpdateChecker.startupCheck(this); }

    /** Turn the background update check on or off; you can always check by hand. */
    public void setStartupCheckEnabled(boolean on) { UpdateChecker.setStartupCheck(this, on); }

    /**
     * True when the event comes from one of the given sources, its device is not an SDL joystick,
     * and the SDL libraries loaded.
     */
    private static boolean loose(InputEvent event, int sources) {
        return !mBrokenLibraries
            && (sources & event.getSource() & ~InputDevice.SOURCE_CLASS_MASK) != 0
            && !SDLControllerManager.isDeviceSDLJoystick(event.getDeviceId());
    }

    /** Show or hide the in app mod menu overlay. */
    public void showMenu(final boolean open) {
        // Views must be created and changed on the UI thread, and callers may not be on it.
        runOnUiThread(() -> {
            if (open) {
                if (menu == null) {
                    // Without SDL's layout there is nothing to attach the overlay to, so the
                    // request is dropped.
                    if (mLayout == null) return;
                    menu = new ModMenu(this);
                    mLayout.addView(menu, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                menu.open();
            } else if (menu != null) {
                menu.close();
            }
        });
    }

    /** Show or hide the control layout editor's bar. */
    public void showLayoutBar(final boolean on) {
        runOnUiThread(() -> {
            if (on) {
                if (layoutBar == null) {
                    // Like the menu, the bar is built once on first show and reused; later calls
                    // only show or hide it.
                    if (mLayout == null) return;
                    layoutBar = new LayoutBar(this);
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // Top, 12% of the screen height down.
                    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // For example a 2400 pixel tall screen puts the bar 288 pixels from the top.
                    p.topMargin = (int) (getResources().getDisplayMetrics().heightPixels * 0.12f);
                    mLayout.addView(layoutBar, p);
                }
                layoutBar.show();
            } else if (layoutBar != null) {
                layoutBar.hide();
            }
        });
    }

    // Gamepad input from devices SDL doesn't handle as joysticks goes to the native side.

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An open mod menu gets each key first and consumes the ones it handles.
        if (menu != null && menu.isOpen() && menu.onKey(event)) return true;
        // Gamepad buttons and the four D-pad keys from loose devices go to native code instead of
        // SDL.
        if ((KeyEvent.isGamepadButton(event.getKeyCode())
                || (event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP
                    && event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT))
            && loose(event, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) {
            // Auto-repeat downs are dropped so native code sees one down and one up per press, yet
            // they are still consumed.
            if (event.getRepeatCount() == 0) {
                nativeLooseKey(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only move events carry axis values; other joystick actions fall through to SDL.
        if (loose(event, InputDevice.SOURCE_JOYSTICK)
                && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            nativeLooseAxes(event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y),
                event.getAxisValue(MotionEvent.AXIS_Z),
                event.getAxisValue(MotionEvent.AXIS_RZ),
                Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_BRAKE)),
                Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    event.getAxisValue(MotionEvent.AXIS_GAS)),
                event.getAxisValue(MotionEvent.AXIS_HAT_X),
                event.getAxisValue(MotionEvent.AXIS_HAT_Y));
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    // Captured pointer events, passed to SDL as relative mouse input.
    private static boolean onCapturedPointer(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:
                // A move event can batch older samples; they are sent first, in order, so no
                // motion between frames is lost.
                for (int i = 0; i < event.getHistorySize(); ++i) {
                    onNativeMouse(0, MotionEvent.ACTION_MOVE,
                        event.getHistoricalX(i), event.getHistoricalY(i), true);
                }
                onNativeMouse(0, MotionEvent.ACTION_MOVE,
                    event.getX(), event.getY(), true);
                return true;
            case MotionEvent.ACTION_BUTTON_PRESS:
                // Button events carry no position; the button state goes in the first argument.
                onNativeMouse(event.getButtonState(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, true);
                return true;
            case MotionEvent.ACTION_BUTTON_RELEASE:
                onNativeMouse(event.getButtonState(), MotionEvent.ACTION_UP, 0.0f, 0.0f, true);
                return true;
            case MotionEvent.ACTION_SCROLL:
                // Scroll passes the two wheel axes in the coordinate slots and is not marked
                // relative.
                onNativeMouse(0, MotionEvent.ACTION_SCROLL,
                    event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                    event.getAxisValue(MotionEvent.AXIS_VSCROLL), false);
                return true;
            default:
                // Every other captured event is consumed too, so none reaches the normal pointer
                // path.
                return true;
        }
    }

    /** Look for a new release on GitHub and say so, whether there is one at all. */
    public void checkForUpdates() {
        runOnUiThread(() -> {
            if (checking) return;
            checking = true;
            Toast.makeText(this, "Checking for updates…", Toast.LENGTH_SHORT).show();
            // A manual check, unlike the startup one, reports failure or no update in a dialog.
            UpdateChecker.check(this, true, (release, failed) -> {
                checking = false;
                if (release != null) {
                    update = release;
                    tellOfUpdate();
                    return;
                }
                // No dialog for a finishing activity, nor over one already showing.
                if (isFinishing()) return;
                if (dialog != null && dialog.isShowing()) return;
                String title, body;
                if (failed) {
                    title = "Update check failed";
                    body = "Couldn't reach GitHub. Check your internet connection and try again.";
                } else {
                    title = "No update";
                    body = "You have the latest version (" + UpdateChecker.installedVersion(this) + ").";
                }
                dialog = new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(body).setPositiveButton("OK", null).show();
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Each resume re-checks for game files, which is how the game is found after the user
        // copies it and comes back, then shows any pending update.
        askForGame();
        tellOfUpdate();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            hideSystemBars();
        } else if (!mBrokenLibraries) {
            // Losing focus tells native code to release loose-gamepad input, skipped when the SDL
            // libraries failed to load since the native methods would be missing.
            nativeLooseRelease();
        }
    }

    private void hideSystemBars() {
        // Before Android 11 the older system UI visibility flags on the decor view are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            return;
        }
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null) return;
        controller.hide(WindowInsets.Type.systemBars());
        // Bars come back briefly on a swipe from the edge and hide again.
        controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private boolean hasStorageAccess() {
        if (ALL_FILES_ACCESS) return android.os.Environment.isExternalStorageManager();
        // Both permissions must be granted before the shared folder counts as reachable.
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void askForGame() {
        // Nothing is asked during an import or while another dialog shows.
        if (importing || dialog != null && dialog.isShowing()) return;
        File store = getExternalFilesDir(null);
        // App-private storage needs no permission, so it is checked before asking for access.
        if (store != null && hasGame(new File(store, "assets"))) return;
        if (!hasStorageAccess()) {
            // Without access the shared folders cannot be searched, so the access prompt comes
            // first unless the user chose Not now.
            if (!notNow) askAllFilesAccess();
            return;
        }
        File shared = new File(android.os.Environment.getExternalStorageDirectory(), SHARED);
        shared.mkdirs();
        // The game may sit directly in the Black folder or in its assets subfolder.
        if (hasGame(shared) || hasGame(new File(shared, "assets"))) return;
        // A USB card or a second drive: the same folder, if there is any.
        for (File card : cardFolders()) {
            if (hasGame(card) || hasGame(new File(card, "assets"))) return;
        }
        // Reached only when every place checked lacks a game.
        tellWhereTheGameGoes();
    }

    /** The Black folder on every card or drive mounted besides the phone's own. */
    private java.util.List<File> cardFolders() {
        java.util.List<File> folders = new java.util.ArrayList<>();
        // Below Android 11 the volumes are found from the app's own folders on each storage, index
        // 0 being primary storage.
        if (!ALL_FILES_ACCESS) {
            File[] private_ = getExternalFilesDirs(null);
            for (int i = 1; i < private_.length; ++i) {
                File root = private_[i];
                // Four parents up from <volume>/Android/data/<package>/files gives <volume>:
                // files, package, data, Android.
                for (int up = 0; root != null && up < 4; ++up) root = root.getParentFile();
                if (root != null) folders.add(new File(root, SHARED));
            }
            return folders;
        }
        android.os.storage.StorageManager storage = getSystemService(android.os.storage.StorageManager.class);
        if (storage == null) return folders;
        for (android.os.storage.StorageVolume volume : storage.getStorageVolumes()) {
            File directory = volume.getDirectory();
            // Only mounted, non-primary volumes with a readable directory count.
            if (!volume.isPrimary() && directory != null
                && android.os.Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                folders.add(new File(directory, SHARED));
            }
        }
        return folders;
    }

    /** The paths of the Black folders on cards and other drives. */
    public String[] cardFolderPaths() {
        java.util.List<File> folders = cardFolders();
        String[] paths = new String[folders.size()];
        for (int i = 0; i < paths.length; ++i) paths[i] = folders.get(i).getPath();
        return paths;
    }

    private void tellOfUpdate() {
        // An update waits while importing, when not in the foreground, or when finishing; it stays
        // in update and a later resume or dialog dismissal retries.
        if (update == null || importing || !resumed || isFinishing()) return;
        if (dialog != null && dialog.isShowing()) return;
        final UpdateChecker.Release release = update;
        // Cleared before showing so the same release is announced only once.
        update = null;
        String current = "";
        try {
            // If the version name cannot be read, current stays empty and the "you have" part is
            // left out.
            current = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}

        StringBuilder message = new StringBuilder(release.name + " is available");
        if (!current.isEmpty()) message.append(" (you have ").append(current).append(")");
        message.append('.');
        if (!release.changes.isEmpty()) message.append("\n\nWhat's new:\n").append(release.changes);
        message.append("\n\nInstall it over this one: your settings and saves stay.");

        dialog = new AlertDialog.Builder(this).setTitle("Update available")
            .setMessage(message)
            .setPositiveButton("Download", (d, which) ->
                open(release.apk != null ? release.apk : release.page))
            .setNeutralButton("Skip this version", (d, which) ->
                UpdateChecker.skip(this, release.tag))
            .setNegativeButton("Later", null).show();
    }

    private void open(String url) {
        try {
            // With no app to open the link the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // No browser installed; not much to do about it.
        }
    }

    private static boolean hasGame(File folder) {
        // A folder counts as holding a game if it has default.xbe or any file ending in .iso in
        // any letter case, such as GAME.ISO.
        if (new File(folder, "default.xbe").exists()) return true;
        File[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, which counts as no game.
        if (files == null) return false;
        for (File entry : files) {
            String name = entry.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".iso")) return true;
        }
        return false;
    }

    private void askAllFilesAccess() {
        // Not cancelable, so the user must pick one of the three buttons; dismissing it shows any
        // update held back meanwhile.
        dialog = new AlertDialog.Builder(this).setTitle("Storage access")
            .setMessage("Black Android reads the game from the Black folder on your phone's "
                + "storage:\n\n/storage/emulated/0/Black\n\n"
                + (ALL_FILES_ACCESS
                    ? "On the next screen turn on \"Allow access to manage all files\" for "
                        + "Black Android, then come back."
                    : "Allow Black Android to access your storage on the next screen."))
            .setCancelable(false)
            .setPositiveButton("Allow access", (d, w) -> openAccessSettings())
            .setNegativeButton("Not now", (d, w) -> notNow = true)
            .setNeutralButton("Import game", (d, w) -> startImport())
            .setOnDismissListener(d -> tellOfUpdate())
            .show();
    }

    private void tellWhereTheGameGoes() {
        dialog = new AlertDialog.Builder(this).setTitle("Game files")
            .setMessage("Copy the game into the Black folder on your phone's storage:\n\n"
                + "/storage/emulated/0/Black\n\n"
                + "or into a Black folder at the top of your SD card.\n\n"
                + "Its disc image (.iso), or default.xbe with its folders. The game starts as "
                + "soon as they are there.\n\nOr import the disc image from your Downloads, a "
                + "cloud drive or a USB stick.")
            .setPositiveButton("OK", null)
            .setNeutralButton("Import game", (d, w) -> startImport())
            .setOnDismissListener(d -> tellOfUpdate())
            .show();
    }

    private void startImport() {
        // importing takes whatever pick returns, holding off the game prompt and update dialog
        // until the result arrives.
        importing = importer.pick();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Settings backup and restore results are handled first and end here.
        if (SettingsBackup.handles(request)) {
            SettingsBackup.result(this, request, result, data);
            return;
        }
        // The game importer's pick request.
        if (request != GameImporter.REQUEST) {
            super.onActivityResult(request, result, data);
            return;
        }
        // A cancelled pick or one with no data ends the import with nothing copied.
        Uri chosen = result == RESULT_OK && data != null ? data.getData() : null;
        if (chosen == null) {
            importing = false;
            return;
        }
        // With storage access the game goes to the shared Black folder, otherwise to the
        // app-private assets folder that askForGame checks first.
        File target = hasStorageAccess()
            ? new File(android.os.Environment.getExternalStorageDirectory(), SHARED)
            : new File(getExternalFilesDir(null), "assets");
        importer.copy(chosen, target, copied -> {
            importing = false;
            // If the copy did not succeed the game prompt returns; either way a held-back update
            // may show.
            if (!copied) askForGame();
            tellOfUpdate();
        });
    }

    private void openAccessSettings() {
        if (!ALL_FILES_ACCESS) {
            // Below Android 11: a plain runtime request, unless the user has already
            // said no, which is only readable once asked.
            if (storageAsked && !shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
                return;
            }
            storageAsked = true;
            requestPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            return;
        }
        // Three settings screens are tried in turn: this app's all-files page, the general
        // all-files list, then the app details page.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException exc) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (ActivityNotFoundException ignored) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            }
        }
    }

    /**
     * Native receivers for loose gamepad input.
     */
    private static native void nativeLooseKey(int keyCode, boolean down);
    private static native void nativeLooseAxes(float lx, float ly, float rx, float ry,
        float lt, float rt, float hx, float hy);
    private static native void nativeLooseRelease();
}
