package com.alridex.black;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Copies a game disc image picked through Android's Storage Access Framework into a local
 * folder, reading it through the content {@link Uri} the picker hands back.
 */
final class GameImporter {

    /**
     * Request code handed to startActivityForResult; the picked document comes back under this
     * same code.
     */
    static final int REQUEST = 35345;

    /** The volume magic, looked for 64 KiB into each known partition. */
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes();
    /**
     * Start offsets searched for a volume; each is probed at offset plus 0x10000, so partition 0
     * is read at byte 65536.
     */
    private static final long[] PARTITIONS = {0L, 0x18300000L, 0xFD90000L, 0x2080000L};
    private static final String TAG = "BlackImport";

    // 4 MiB copy buffer.
    private static final int BUFFER = 4 << 20;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written by the Cancel button on the main thread and read by the copy thread, so it must be
     * volatile.
     */
    private volatile boolean cancelled;

    GameImporter(Activity activity) {
        this.activity = activity;
    }

    /** Opens the document picker for a file of any type. */
    boolean pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            activity.startActivityForResult(intent, REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            message("Import game", "This phone has no file picker to choose the disc image with.",
                    null);
            return false;
        }
    }

    /**
     * Copies the game's disc image into the data folder, with a progress dialog.
     *
     * The copy goes to a {@code .part} file that is renamed into place once complete; a cancelled
     * or failed copy deletes it.
     *
     * @param done called on the main thread with whether a game can now be started
     */
    void copy(Uri uri, File gamesDir, Consumer<Boolean> done) {
        String name = displayName(uri);
        long size = size(uri);
        // Say what is wrong before copying anything.
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".iso")) {
            message("Import game", "Choose the game's disc image, a file ending in .iso.",
                    () -> done.accept(false));
            return;
        }
        gamesDir.mkdirs();
        // A size of 0 or -1 is unknown and skips this check. Otherwise 64 MiB of headroom is
        // needed: a 7.3 GB image needs 7.3 GB plus 67,108,864 bytes free.
        if (size > 0 && gamesDir.getUsableSpace() < size + (64 << 20)) {
            message("Not enough space",
                    String.format("The disc image needs %.1f GB free, there are %.1f GB.",
                            size / 1e9, gamesDir.getUsableSpace() / 1e9),
                    () -> done.accept(false));
            return;
        }

        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // With no known size the bar cannot show a fraction, so it spins and only the byte count
        // moves.
        bar.setIndeterminate(size <= 0);
        TextView count = new TextView(activity);
        count.setText("Starting\u2026");
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels, for example 55 px at density 2.75.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad / 2, pad, 0);
        column.addView(bar);
        column.addView(count);

        // Reset so that a cancel from an earlier import does not stop this one.
        cancelled = false;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Importing " + name)
                .setView(column)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, which) -> cancelled = true)
                .show();
        // Keep the screen on while the copy runs.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The part file sits in the same folder as the target, so renameTo stays within one
        // filesystem.
        File part = new File(gamesDir, name + ".part");
        File target = new File(gamesDir, name);
        new Thread(() -> {
            String error = null;
            try (ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream in = new FileInputStream(fd.getFileDescriptor());
                 FileChannel inChannel = in.getChannel()) {
                // Reject a file that is plainly not an Xbox image; an unchecked one goes through.
                if (isXboxImage(inChannel) == Boolean.FALSE) {
                    error = name + " is not an Xbox disc image.";
                } else {
                    try (FileOutputStream out = new FileOutputStream(part);
                         FileChannel outChannel = out.getChannel()) {
                        ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER);
                        long copied = 0, shown = 0;
                        while (!cancelled && inChannel.read(buffer) > 0) {
                            buffer.flip();
                            // A single write may take only part of the buffer, so it repeats until
                            // the buffer is drained.
                            while (buffer.hasRemaining()) {
                                copied += outChannel.write(buffer);
                            }
                            buffer.clear();
                            // Progress is posted every 16 MiB, not for every 4 MiB chunk. An 8 GB
                            // image gives about 477 posts.
                            if (copied - shown >= (16 << 20)) {
                                shown = copied;
                                long now = copied;
                                main.post(() -> show(bar, count, now, size));
                            }
                        }
                        // Flush to disk before the rename puts the file in place.
                        out.getFD().sync();
                        // A short copy counts as an error only when the size is known and the user
                        // did not cancel.
                        if (!cancelled && size > 0 && copied != size) {
                            error = "The copy stopped early.";
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "import failed", e);
                error = "The copy failed: " + e.getMessage();
            }

            // The rename is tried only after a clean, uncancelled copy. In every other case the
            // part file is deleted.
            boolean ok = error == null && !cancelled && part.renameTo(target);
            if (!ok) {
                part.delete();
                // A cancel leaves error null, which makes the result handler skip the message.
                if (error == null && !cancelled) error = "The image could not be put in place.";
            }
            String failure = error;
            main.post(() -> {
                dialog.dismiss();
                if (ok) {
                    Log.i(TAG, "imported " + target);
                    message("Game imported",
                            name + " is in place. The game starts in a moment.",
                            () -> done.accept(true));
                } else if (failure != null) {
                    message("Import failed", failure, () -> done.accept(false));
                } else {
                    // Cancelled: say nothing, closing the dialog is the confirmation.
                    done.accept(false);
                }
            });
        }, "GameImport").start();
    }

    private static void show(ProgressBar bar, TextView count, long copied, long size) {
        if (size > 0) {
            // Scaled to the bar's maximum of 1000, so 2 GB of 8 GB gives 250. The product is a
            // long and cannot overflow for real sizes.
            bar.setProgress((int) (1000 * copied / size));
            count.setText(String.format("%.2f of %.2f GB", copied / 1e9, size / 1e9));
        } else {
            count.setText(String.format("%.2f GB", copied / 1e9));
        }
    }

    /**
     * Whether an Xbox volume is found 64 KiB into any of the known partitions, or null when the
     * channel cannot be read at an offset, so that such an image is not rejected.
     */
    private static Boolean isXboxImage(FileChannel channel) {
        ByteBuffer head = ByteBuffer.allocate(MAGIC.length);
        try {
            for (long partition : PARTITIONS) {
                head.clear();
                // A short read counts as a miss, not as an error.
                if (channel.read(head, partition + 0x10000) == MAGIC.length
                        && java.util.Arrays.equals(head.array(), MAGIC)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.i(TAG, "image not checked, no seeking: " + e);
            // Thrown when the channel cannot read at a position. Null lets the caller copy the
            // image unchecked.
            return null;
        }
    }

    /** The document's own name, without trusting that it is a path. */
    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                // getName keeps only the last path element, so "a/b.iso" becomes "b.iso" and the
                // files stay inside gamesDir.
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception ignored) {
        }
        // Fallback when the provider gives no display name.
        String segment = uri.getLastPathSegment();
        return segment == null ? null : new File(segment).getName();
    }

    private long size(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
        }
        // -1 means the size is unknown; copy treats any size of 0 or less that way.
        return -1;
    }

    private void message(String title, String text, Runnable done) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> {
                    // Runs on every dismissal, by OK or by Back. Null means nothing further to do.
                    if (done != null) done.run();
                })
                .show();
    }
}
