/*
 * Exercises the mod menu and the layout editor bar inside a started BlackActivity. Both overlays
 * are found as children of SDL's RelativeLayout under android.R.id.content. The menu is opened
 * with showMenu(true), and its entries are chosen by key presses from a gamepad on device 7. Entry
 * indexes follow the build order in ModMenu: 0 backs up, 1 restores, 2 checks for updates, 3 is
 * the startup switch and 4 closes. Native calls are checked through the lines Host.natives reads
 * back, and each picker is answered with a file: URI to a zip made in a temporary folder.
 */
package com.alridex.black;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 8, 9, 10, 12 and the menu's part in 13 and 14: the mod menu and the layout bar. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Holds the backup zip and the zips offered to restore.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The first child of SDL's layout of the given type. */
    private static <T extends View> T overlay(BlackActivity activity, Class<T> type) {
        // Idling first lets any work posted to the main looper run before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); ++i) {
            if (type.isInstance(layout.getChildAt(i))) return type.cast(layout.getChildAt(i));
        }
        // Null when no child of that type was ever added, which the layout bar test uses to show
        // that the menu was never built.
        return null;
    }

    private static ModMenu openMenu(BlackActivity activity) {
        activity.showMenu(true);
        return overlay(activity, ModMenu.class);
    }

    /** Presses and releases a key of a loose gamepad; true when both were consumed. */
    private static boolean press(Activity activity, int code) {
        long now = SystemClock.uptimeMillis();
        boolean consumed = true;
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Repeat count and meta state are 0, the device id is 7 and the source is
            // SOURCE_GAMEPAD. Each event goes through the activity's own dispatch, so while the
            // menu is open its onKey sees the event first.
            consumed &= activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 7, 0,
                0, InputDevice.SOURCE_GAMEPAD));
        }
        return consumed;
    }

    /** Opens the menu and chooses the entry that many steps down from the top. */
    private static void choose(BlackActivity activity, int steps) {
        openMenu(activity);
        // open resets the focus to 0, so steps counts from the top. Each DPAD_DOWN moves one entry
        // on its down event, and A then chooses on its release through performClick on the focused
        // entry.
        for (int i = 0; i < steps; ++i) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_BUTTON_A);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Writes each map entry as a zip entry named by its key; the map's iteration order sets the
     * entry order, and these tests do not depend on it.
     */
    private File zip(String name, Map<String, byte[]> entries) throws IOException {
        File file = new File(temp.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return file;
    }

    /** Answers the picker that the menu launched, checking its action, with the given file. */
    private static void pick(BlackActivity activity, String action, File file) {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult takes the intent off the shadow's queue, so each call
        // answers the next picker that was started.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Up from entry 0 wraps to the last entry, CLOSE. A key the menu has no case for still reaches
     * native code while the menu is open, and once the menu is closed even B does.
     */
    @Test
    public void menuTakesItsKeysWhileOpenAndLetsOthersThrough() throws Exception {
        BlackActivity activity = Host.start().get();
        ModMenu menu = openMenu(activity);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Up from the first entry wraps to CLOSE, which A chooses.
        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(press(activity, KeyEvent.KEYCODE_BUTTON_A));
        assertFalse(menu.isOpen());

        openMenu(activity);
        // BUTTON_X, code 99, falls to onKey's default, so the activity sends both halves of the
        // press to nativeLooseKey.
        assertTrue(press(activity, KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(Arrays.asList("nativeLooseKey 99 down", "nativeLooseKey 99 up"),
            Host.natives("nativeLooseKey"));
        assertTrue(press(activity, KeyEvent.KEYCODE_BUTTON_B));
        assertEquals(View.GONE, menu.getVisibility());
        // Closed, it takes nothing: B reaches the game.
        press(activity, KeyEvent.KEYCODE_BUTTON_B);
        // Index 3 counts the X down and up, then the B down of this press; the B pressed while the
        // menu was open added nothing, and 97 is BUTTON_B's code.
        assertEquals("nativeLooseKey 97 up", Host.natives("nativeLooseKey").get(3));
    }

    /**
     * Flips the startup switch twice by choosing entry 3. Each pass reopens the menu, whose open
     * calls showStartup, and reads the label again; the expected text shows that the label is
     * built from the keys as given, joined with ": ".
     */
    @Test
    public void startupSwitchFlipsTheStoredChoiceBothWays() throws Exception {
        BlackActivity activity = Host.start().get();
        boolean before = activity.isStartupCheckEnabled();
        for (boolean expected : new boolean[] {!before, before}) {
            choose(activity, 3);
            assertEquals(expected, activity.isStartupCheckEnabled());
            // Child 0 of the menu is the entry column, and its child 3 is the startup entry, the
            // fourth one added.
            TextView entry = (TextView) ((LinearLayout) openMenu(activity).getChildAt(0))
                .getChildAt(3);
            assertEquals("CHECK FOR UPDATES AT STARTUP: " + (expected ? "ON" : "OFF"),
                entry.getText().toString());
        }
    }

    /**
     * Two of the three settings files exist and android.toml is removed, so the backup must hold
     * exactly two entries with their bytes unchanged. Choosing entry 0 must start a
     * create-document picker with SettingsBackup.BACKUP.
     */
    @Test
    public void backupZipsTheSettingsFilesThatExist() throws Exception {
        BlackActivity activity = Host.start().get();
        File dir = activity.getExternalFilesDir(null);
        Files.write(new File(dir, "black.toml").toPath(), "volume = 3\n".getBytes());
        Files.write(new File(dir, "layout.toml").toPath(), "[a]\n".getBytes());
        new File(dir, "android.toml").delete();

        choose(activity, 0);
        assertEquals(SettingsBackup.BACKUP,
            shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        File backup = new File(temp.getRoot(), "backup.zip");
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, backup);

        assertEquals("The settings were saved (2 files).", message(Host.dialog()));
        try (ZipFile zip = new ZipFile(backup)) {
            assertEquals(2, zip.size());
            assertArrayEquals("volume = 3\n".getBytes(),
                zip.getInputStream(zip.getEntry("black.toml")).readAllBytes());
            assertArrayEquals("[a]\n".getBytes(),
                zip.getInputStream(zip.getEntry("layout.toml")).readAllBytes());
        }
    }

    /**
     * The zip holds android.toml and notes.txt, and only android.toml counts, as "(1 files)" in
     * the confirmation shows. Confirming writes it into the external files folder without leaving
     * a .part file, leaves notes.txt unwritten and kills the process.
     */
    @Test
    public void restoreAsksThenWritesTheSettingsAndRestarts() throws Exception {
        BlackActivity activity = Host.start().get();
        File dir = activity.getExternalFilesDir(null);
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("android.toml", "scale = 2\n".getBytes());
        entries.put("notes.txt", "not settings".getBytes());

        choose(activity, 1);
        assertEquals(SettingsBackup.RESTORE,
            shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT,
            zip("good.zip", entries));
        AlertDialog confirm = Host.dialog();
        assertEquals("Restore settings", Host.title(confirm));
        assertTrue(message(confirm).contains("(1 files)"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets anything the confirm click posted finish before the files are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals("scale = 2\n".getBytes(),
            Files.readAllBytes(new File(dir, "android.toml").toPath()));
        assertFalse(new File(dir, "notes.txt").exists());
        assertFalse(new File(dir, "android.toml.part").exists());
        // Robolectric's ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Both zips are refused and nothing is written. black.toml is deleted first, so its absence
     * afterwards proves that no restore took place. One zip holds an oversized entry; the other
     * holds only settings/black.toml, which sits under a folder and does not match the bare name.
     */
    @Test
    public void restoreRefusesBigEntriesAndZipsWithoutSettings() throws Exception {
        BlackActivity activity = Host.start().get();
        File dir = activity.getExternalFilesDir(null);
        new File(dir, "black.toml").delete();
        Map<String, byte[]> big = new HashMap<>();
        // (1 << 20) + 1 = 1048577 bytes, one byte over 1 MiB.
        big.put("black.toml", new byte[(1 << 20) + 1]);
        Map<String, byte[]> other = new HashMap<>();
        other.put("settings/black.toml", "x".getBytes());
        String[][] cases = {{"big.zip", "That file is not a settings backup."},
            {"other.zip", "That file holds none of the settings files."}};
        for (String[] refused : cases) {
            choose(activity, 1);
            pick(activity, Intent.ACTION_OPEN_DOCUMENT,
                zip(refused[0], refused[0].equals("big.zip") ? big : other));
            AlertDialog dialog = Host.dialog();
            assertEquals(refused[1], message(dialog));
            // Dismissing the refusal makes Host.dialog return null again before the next case
            // shows its own dialog.
            dialog.dismiss();
            assertFalse(new File(dir, "black.toml").exists());
        }
    }

    /**
     * Shows the bar and checks that it sits 12% of the screen height down. It then hides the
     * edited control with row button 3 and ends the edit with row button 5, and checks what
     * reached native code. Last, it shows the bar again and hides it with false.
     */
    @Test
    public void layoutBarSendsItsOpsAndHidesWhenTheEditEnds() throws Exception {
        BlackActivity activity = Host.start().get();
        activity.showLayoutBar(true);
        LayoutBar bar = overlay(activity, LayoutBar.class);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The margin is heightPixels * 0.12 truncated to int; on a screen 470 px tall, 470 * 0.12
        // = 56.4 gives 56.
        assertEquals((int) (activity.getResources().getDisplayMetrics().heightPixels * 0.12f),
            ((RelativeLayout.LayoutParams) bar.getLayoutParams()).topMargin);
        LinearLayout row = (LinearLayout) bar.getChildAt(0);
        TextView hide = (TextView) row.getChildAt(3);
        // The bar's second child shows the name of the control being edited.
        assertEquals("LEFT STICK", ((TextView) bar.getChildAt(1)).getText().toString());

        hide.performClick();
        assertEquals("SHOW", hide.getText().toString());
        row.getChildAt(5).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // Both lines carry hidden 1, so the state sent with an action already includes the effect
        // of the hide; the line for button 5 also carries ended.
        assertEquals(Arrays.asList("nativeAction 3 LEFT STICK size 100 hidden 1",
            "nativeAction 5 LEFT STICK size 100 hidden 1 ended"), Host.natives("nativeAction"));
        List<String> states = Host.natives("nativeState");
        // Once the edit ends, the last nativeState call passes null.
        assertEquals("nativeState null", states.get(states.size() - 1));

        // Shown again, a new edit starts; false hides it.
        activity.showLayoutBar(true);
        assertEquals(View.VISIBLE, overlay(activity, LayoutBar.class).getVisibility());
        activity.showLayoutBar(false);
        assertEquals(View.GONE, overlay(activity, LayoutBar.class).getVisibility());
        // Only the layout bar was used in this test, so no ModMenu child exists.
        assertNull(overlay(activity, ModMenu.class));
    }
}
