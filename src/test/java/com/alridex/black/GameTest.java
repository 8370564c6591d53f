/*
 * Drives BlackActivity under Robolectric through the storage-access prompt, the search for game
 * files in shared storage and on removable volumes, and the import of a disc image through the
 * document picker. Each test begins with Host.prepare and Host.start, reads the dialog showing
 * with Host.dialog and answers it with click. Because click idles the main looper, whatever the
 * answer starts has run before the next assertion. A prompt is checked again by pausing and
 * resuming the controller, and the import test waits with Host.await, which keeps running the main
 * looper while it polls.
 */
package com.alridex.black;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Jobs 6 and 7: finding the game on each resume, and importing a disc image. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * A fresh folder for each test holds the volume roots and the picked files, and JUnit deletes
     * it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Idling the main looper after the click lets the button's listener, and any dialog or
     * activity it starts, settle before the caller looks again.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pausing first makes this a full pause and resume cycle, and the tests show that each resume
     * is when the activity looks for the game again.
     */
    private static void resumeAgain(ActivityController<BlackActivity> controller) {
        controller.pause().resume();
    }

    /**
     * Creates the folder chain and an empty file; only the file's name and place matter to the
     * search in these tests, not its contents.
     */
    private static File game(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        file.createNewFile();
        return file;
    }

    /**
     * Without all-files access the first prompt is Storage access, and its positive button opens
     * the system screen for that permission, with the package given as a package: URI. The prompt
     * comes back on the next resume, but once its negative button is chosen it stays away on later
     * resumes.
     */
    @Test
    public void withoutAccessItAsksUntilNotNow() throws Exception {
        Host.prepare();
        Host.storageAccess(false);
        ActivityController<BlackActivity> controller = Host.start();
        AlertDialog dialog = Host.dialog();
        assertEquals("Storage access", Host.title(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.alridex.black", settings.getDataString());

        resumeAgain(controller);
        click(Host.dialog(), AlertDialog.BUTTON_NEGATIVE);
        resumeAgain(controller);
        assertNull(Host.dialog());
    }

    @Test
    public void withAccessItLooksInTheSharedFolderAndOnCards() throws Exception {
        Host.prepare();
        ActivityController<BlackActivity> controller = Host.start();
        AlertDialog dialog = Host.dialog();
        assertEquals("Game files", Host.title(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        // Only a mounted volume that is not the primary one counts as a card.
        StorageManager storage = Host.context().getSystemService(StorageManager.class);
        File card = temp.newFolder("card");
        // The primary volume gets its own folder, so a cardFolderPaths holding only the card's
        // Black folder shows that the primary volume is not counted as a card.
        for (boolean primary : new boolean[] {true, false}) {
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(primary ? "p" : "c",
                primary ? temp.newFolder("phone") : card, primary ? "Phone" : "Card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(primary).setIsRemovable(!primary).build());
        }
        File cardGame = game(new File(card, "Black/assets"), "default.xbe");
        resumeAgain(controller);
        assertNull(Host.dialog());
        assertArrayEquals(new String[] {new File(card, "Black").getPath()},
            controller.get().cardFolderPaths());

        // Deleting the card copy leaves only the file placed under the primary shared storage that
        // Host.prepare set, so the second resume must find the game there.
        cardGame.delete();
        game(new File(Environment.getExternalStorageDirectory(), "Black/assets"), "Game.ISO");
        resumeAgain(controller);
        assertNull(Host.dialog());
    }

    @Test
    public void importCopiesOnlyAnXboxImageIntoTheAssetsFolder() throws Exception {
        Host.prepare();
        Host.storageAccess(false);
        BlackActivity activity = Host.start().get();
        // 300 KiB of zeros, with the mark MICROSOFT*XBOX*MEDIA written at offset 0x10000 (65536);
        // the blank file is the same size without the mark, so only the mark tells the two apart.
        byte[] image = new byte[300 << 10];
        byte[] mark = "MICROSOFT*XBOX*MEDIA".getBytes();
        System.arraycopy(mark, 0, image, 0x10000, mark.length);
        File good = temp.newFile("halo.iso");
        Files.write(good.toPath(), image);
        File unmarked = temp.newFile("blank.iso");
        Files.write(unmarked.toPath(), new byte[300 << 10]);

        String[][] refused = {
            {"notes.txt", "Import game", "Choose the game's disc image, a file ending in .iso."},
            {"blank.iso", "Import failed", "blank.iso is not an Xbox disc image."}};
        // The path for notes.txt is only resolved under the temporary root and never created, so
        // the refusal expected for it rests on the name alone.
        for (String[] file : refused) {
            pick(activity, temp.getRoot().toPath().resolve(file[0]).toFile());
            // await polls up to 1000 times, 10 ms apart, until the dialog with the expected title
            // is the one showing.
            Host.await(() -> file[1].equals(Host.title(Host.dialog())));
            assertEquals(file[2], shadowOf(Host.dialog()).getMessage().toString());
            click(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
            // The game prompt returns after a failed import.
            assertEquals("Storage access", Host.title(Host.dialog()));
        }
        // Neither a partial copy nor a finished copy of the refused image may be left behind.
        assertFalse(new File(Host.assets(), "blank.iso.part").exists());
        assertFalse(new File(Host.assets(), "blank.iso").exists());

        pick(activity, good);
        Host.await(() -> "Game imported".equals(Host.title(Host.dialog())));
        click(Host.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(Host.dialog());
        assertArrayEquals(image, Files.readAllBytes(new File(Host.assets(), "halo.iso").toPath()));
        assertFalse(new File(Host.assets(), "halo.iso.part").exists());
    }

    /** Chooses Import game on the prompt showing, and answers the picker with the file. */
    private static void pick(BlackActivity activity, File file) {
        // The request code ties the picker's result to the importer when receiveResult hands it
        // back to the activity.
        click(Host.dialog(), AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(GameImporter.REQUEST, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A file: URI stands for the document chosen in the picker.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(file)));
    }
}
