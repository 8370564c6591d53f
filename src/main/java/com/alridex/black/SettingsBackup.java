/*
 * Saves the game's settings files from the app's external files folder into a zip the player
 * picks, and restores them from a zip the player opens. backup and restore only launch a picker;
 * the hosting activity must pass its activity result to result, using handles to pick out these
 * request codes. A backup streams each existing settings file into its own zip entry. A restore
 * first reads the matching entries into memory, asks for confirmation, writes each file through a
 * temporary .part file, then relaunches the game and kills the process. Failures in writing,
 * reading and applying are logged and shown in a dialog.
 */
package com.alridex.black;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backing the player's settings up to, and restoring them from, one zip file
 * chosen with the system file pickers.
 *
 * <p>A restore takes effect only after the game restarts; it is applied, then
 * the game closes and starts again instead of asking the player to do it.</p>
 */
final class SettingsBackup {

    /** Request codes for the two pickers. */
    static final int BACKUP = 35346;
    static final int RESTORE = 35347;

    /**
     * Log tag shared by the backup, restore and apply error logs.
     */
    private static final String TAG = "BlackSettings";

    /** The files that make up the settings, and nothing else. */
    private static final List<String> FILES = Arrays.asList("black.toml", "android.toml", "layout.toml");

    /** Files bigger than this are not settings; a restore refuses them. */
    private static final int MAX_FILE = 1 << 20;

    private SettingsBackup() {
    }

    /** Open the save-file picker with a name the player would recognise. */
    static void backup(Activity activity) {
        // The picker lets the player choose both the folder and the name, and returns the new
        // document's Uri under the BACKUP code.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // The stamp uses a fixed US-locale pattern, so its digits stay ASCII whatever the device
        // language is.
        intent.putExtra(Intent.EXTRA_TITLE,
                "black-settings-" + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date()) + ".zip");
        start(activity, intent, BACKUP);
    }

    /** Open the open-file picker. */
    static void restore(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The filter accepts any file type; read later decides whether the file is usable, and it
        // ignores everything but the settings entries.
        intent.setType("*/*");
        start(activity, intent, RESTORE);
    }

    private static void start(Activity activity, Intent intent, int code) {
        try {
            // The answer arrives in the activity's onActivityResult, which must forward it to
            // result with the same code.
            activity.startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent, the player gets a dialog instead of a crash.
            message(activity, "Settings", "This phone has no file picker to choose the backup with.", null);
        }
    }

    /** Handles the result of one of the two pickers. */
    static void result(Activity activity, int code, int result, Intent data) {
        // A cancelled picker, a result without data, or data without a Uri ends here silently.
        Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            return;
        }

        if (code == BACKUP) {
            write(activity, uri);
        } else {
            // Any code other than BACKUP is treated as a restore, so only codes for which handles
            // is true may be passed in.
            confirmRestore(activity, uri);
        }
    }

    /** Where the game keeps its settings, and where a restore puts them. */
    private static File dir(Activity activity) {
        // write reads from this folder and apply writes to it, so backup and restore agree on
        // where the files live.
        return activity.getExternalFilesDir(null);
    }

    private static void write(Activity activity, Uri uri) {
        // Counts only the files actually copied, for the final message.
        int saved = 0;
        // The provider may return null instead of a stream; that is treated as an I/O failure.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
            if (out == null) {
                throw new IOException("no stream");
            }

            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                byte[] chunk = new byte[65536];

                for (String name : FILES) {
                    File file = new File(dir(activity), name);

                    // A settings file that does not exist yet is left out rather than failing the
                    // backup, so a zip may hold fewer than three entries.
                    if (!file.isFile()) {
                        continue;
                    }

                    // Entries are stored under the bare file name, which is exactly what read
                    // matches against FILES on restore.
                    zip.putNextEntry(new ZipEntry(name));

                    try (InputStream in = new FileInputStream(file)) {
                        // Copies in 64 KiB chunks, so a file passes through without being loaded
                        // whole.
                        for (int read; (read = in.read(chunk)) > 0; ) {
                            zip.write(chunk, 0, read);
                        }
                    }

                    zip.closeEntry();
                    saved++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "backup", e);
            message(activity, "Back up settings", "The backup could not be written: " + e.getMessage(), null);
            return;
        }

        // Zero files saved means no settings file existed, which is not a failure; the zip then
        // has no entries.
        message(activity, "Back up settings", saved == 0
                ? "There are no settings to back up yet."
                : "The settings were saved (" + saved + " files).", null);
    }

    private static void confirmRestore(Activity activity, Uri uri) {
        Map<String, byte[]> files;
        try {
            // The whole backup is parsed before the player is asked, so a bad file is reported
            // without touching the current settings.
            files = read(activity, uri);
        } catch (Exception e) {
            Log.e(TAG, "restore", e);
            message(activity, "Restore settings", "That file is not a settings backup.", null);
            return;
        }

        // A zip that holds only other entries lands here.
        if (files.isEmpty()) {
            message(activity, "Restore settings", "That file holds none of the settings files.", null);
            return;
        }

        // Nothing is written unless the player presses Restore; Cancel just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Restore settings")
                .setMessage("The current settings are replaced by the backup's (" + files.size()
                        + " files) and the game restarts. Progress in a level that is not saved is lost.")
                .setPositiveButton("Restore", (d, w) -> apply(activity, files))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static Map<String, byte[]> read(Activity activity, Uri uri) throws Exception {
        Map<String, byte[]> files = new HashMap<>();

        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                throw new IOException("no stream");
            }

            try (ZipInputStream zip = new ZipInputStream(stream)) {
                byte[] chunk = new byte[65536];

                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // Only the settings file names are read; every other entry
                    // in the zip is skipped.
                    if (entry.isDirectory() || !FILES.contains(entry.getName())) {
                        continue;
                    }

                    // Each accepted entry is gathered whole in memory; if a name appears twice,
                    // the last copy wins, since put overwrites.
                    ByteArrayOutputStream collected = new ByteArrayOutputStream();

                    for (int read; (read = zip.read(chunk)) > 0; ) {
                        collected.write(chunk, 0, read);

                        // The check runs after each chunk, so an entry fails once it passes 1 MiB
                        // (1 << 20 bytes), with at most one extra chunk held beyond that.
                        if (collected.size() > MAX_FILE) {
                            // The exception reaches confirmRestore, which reports the file as not
                            // being a settings backup.
                            throw new IOException(entry.getName() + " is too big");
                        }
                    }

                    files.put(entry.getName(), collected.toByteArray());
                }
            }
        }

        return files;
    }

    private static void apply(Activity activity, Map<String, byte[]> files) {
        try {
            // Files are replaced one at a time; if a later one fails, the earlier ones stay
            // replaced.
            for (Map.Entry<String, byte[]> item : files.entrySet()) {
                File target = new File(dir(activity), item.getKey());
                // Writing to a sibling .part file first means a failed write leaves the current
                // settings file as it was.
                File part = new File(dir(activity), item.getKey() + ".part");

                try (FileOutputStream out = new FileOutputStream(part)) {
                    out.write(item.getValue());
                    // The sync pushes the bytes to storage before the rename, so the renamed file
                    // is complete.
                    out.getFD().sync();
                }

                // If the first rename fails, the target is deleted and the rename is tried once
                // more; a second failure aborts the restore.
                if (!part.renameTo(target)) {
                    target.delete();

                    if (!part.renameTo(target)) {
                        throw new IOException("cannot replace " + item.getKey());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "apply", e);
            message(activity, "Restore settings", "The settings could not be restored: " + e.getMessage(), null);
            return;
        }

        // The restart happens only after every file is in place; any failure leaves the game
        // running and shows a message.
        restart(activity);
    }

    /** Start the launcher activity afresh, then end this process at once. */
    private static void restart(Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());

        // Without a launch intent the process still ends, and the player must reopen the game.
        if (launch != null && launch.getComponent() != null) {
            // makeRestartActivityTask clears the existing task and starts the launcher activity as
            // its root.
            activity.startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
        }

        // Ending the process means no in-memory state from before the restore survives into the
        // relaunched game.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void message(Activity activity, String title, String text, Runnable done) {
        // When a callback is given, the dialog cannot be dismissed by back or an outside tap, so
        // the callback runs only through OK.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (done != null) {
                        done.run();
                    }
                })
                .setCancelable(done == null)
                .show();
    }

    /** True for the request codes this class answers. */
    static boolean handles(int code) {
        return code == BACKUP || code == RESTORE;
    }

}
