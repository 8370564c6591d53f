/*
 * Runs the download, check and unpack flow for an "external" game-data setup, with all progress
 * kept per Activity in a Session. init reads the config from NativeVault and checks its signature.
 * It then hashes the version code, manifest and task list into a state folder and reloads any
 * saved output ledger. The hosting activity drives the work and calls back into these static
 * hooks: busy, ended, pause and resume manage the worker flags; openConnection and assertRunning
 * stop work while paused; verify, promoteCompletePart and extract check and unpack downloads;
 * record and save persist the ledger. complete compares every task's recorded outputs with the
 * disk before showReady and forward launch the configured component. Private activity members are
 * reached by reflection, and every hook except init needs init to have run for the same Activity
 * instance.
 */
package com.velrero.installer.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExternalSupport {
    /**
     * Keys are held weakly, so a session is dropped once its activity is garbage collected. The
     * map is synchronized because the UI thread and download workers both look sessions up.
     */
    static final Map<Activity, Session> sessions = Collections.synchronizedMap(
            new WeakHashMap<Activity, Session>());

    /**
     * Throws instead of creating a session, so calling any hook before init for this exact
     * Activity instance fails at once.
     */
    static Session session(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null) throw new IllegalStateException("External setup not initialized");
        return session;
    }

    /**
     * Finds only methods declared on the activity's runtime class, not inherited ones, so the
     * target method must be declared there. Exceptions thrown inside the target are unwrapped so
     * callers see the original exception; a thrown Error stays wrapped in
     * InvocationTargetException.
     */
    static Object call(Activity activity, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = activity.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(activity, args);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw error;
        }
    }

    /**
     * Reads a declared field by reflection and casts it to String. It is used to get "name" from
     * the activity's task and progress objects; a non-String field throws ClassCastException.
     */
    static String field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(target);
    }

    /**
     * Every logging failure is swallowed, so a diagnostic call can never interrupt the download or
     * launch flow.
     */
    static void note(Activity activity, String message) {
        try { PrepareActivity.Work.log(activity, "[EXTERNAL] " + message); } catch (Exception ignored) { }
    }

    /**
     * Linear search by exact name, and the first match wins. An unknown name throws IOException,
     * so callers also use this to validate names coming from the activity or the manifest.
     */
    static JSONObject task(Activity activity, String name) throws Exception {
        JSONArray tasks = session(activity).config.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.getString("name").equals(name)) return task;
        }
        throw new IOException("Unknown download entry: " + name);
    }

    /**
     * Hashes in 1 MiB chunks and calls assertRunning before every read. Pausing a large file
     * therefore ends the hash with IOException within one chunk, instead of finishing the whole
     * file. Returns lowercase hex.
     */
    static String digest(Activity activity, File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1 << 20];
            int read;
            while (true) {
                // Abort hashing as soon as the download is paused
                assertRunning(activity);
                if ((read = input.read(buffer)) == -1) break;
                digest.update(buffer, 0, read);
            }
        } finally { input.close(); }
        return hex(digest.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as "ff" rather
        // than a sign-extended value. Each byte always yields exactly two characters.
        for (byte oneByte : bytes) value.append(String.format(Locale.US, "%02x", oneByte & 0xff));
        return value.toString();
    }

    /**
     * Writes the whole ledger to outputs.tmp first and then renames it over outputs.json. A reader
     * of outputs.json therefore sees either the old or the new complete file, never a half-written
     * one. Os.rename throws ErrnoException if the rename fails.
     */
    static void save(Activity activity) throws Exception {
        Session state = session(activity);
        File temporary = new File(state.directory, "outputs.tmp");
        File destination = new File(state.directory, "outputs.json");
        PrepareActivity.Work.copyRaw(new ByteArrayInputStream(
                state.ledger.toString().getBytes("UTF-8")), new FileOutputStream(temporary));
        Os.rename(temporary.getPath(), destination.getPath());
    }

    /**
     * Buffers the whole file, but checks the 32 MiB limit before each chunk is appended, so the
     * buffer never grows past it. The content must parse as one JSON object; this reads both
     * outputs.json and remote.json.
     */
    static JSONObject readLedger(File file) throws Exception {
        FileInputStream input = new FileInputStream(file);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 32 * 1024 * 1024)
                    throw new IOException("Download state too large");
                output.write(buffer, 0, read);
            }
        } finally { input.close(); }
        return new JSONObject(new String(output.toByteArray(), "UTF-8"));
    }

    /**
     * Registers the session before any work so the error path and later hooks can still find it.
     * Returns true only when config, signature, mode and state folder all succeed; otherwise it
     * shows a non-cancelable error dialog and returns false.
     */
    public static boolean init(final Activity activity) {
        Session state = new Session();
        sessions.put(activity, state);
        try {
            // If this read throws, state.config stays null, which the error dialog checks to pick
            // its message and whether to offer the website button.
            state.config = NativeVault.read(activity);
            SignatureCheck.verify(activity, state.config);
            // Only configs whose mode is exactly "external" are accepted here.
            if (!"external".equals(state.config.getString("mode")))
                throw new IOException("Wrong installer branch");
            String versionCode = String.valueOf(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode);
            // The token hashes "versionCode|manifest|tasksJSON"; for example version 5 with no
            // manifest hashes "5|direct|[...]". Any change to the app version, manifest value or
            // task list gives a new folder. Saved progress and ledgers from another configuration
            // are therefore never reused.
            byte[] token = MessageDigest.getInstance("SHA-256").digest((
                    versionCode + "|" + state.config.optString("download_manifest", "direct") + "|"
                            + state.config.getJSONArray("tasks").toString())
                    .getBytes("UTF-8"));
            // Keeps the first 24 hex characters, which is 96 bits of the digest, as the folder
            // name.
            state.token = hex(token).substring(0, 24);
            state.directory = new File(activity.getFilesDir(), "apkdata-external/" + state.token);
            if (!state.directory.isDirectory() && !state.directory.mkdirs())
                throw new IOException("Cannot create download state folder");
            File outputs = new File(state.directory, "outputs.json");
            // When a file is absent, the ledger or remote keeps the empty JSONObject set by
            // Session.
            if (outputs.isFile()) state.ledger = readLedger(outputs);
            File remote = new File(state.directory, "remote.json");
            if (remote.isFile()) state.remote = readLedger(remote);
            // valid is set only after every step above has passed; manifestUrl, assertRunning,
            // complete, showReady and forward all refuse to work while it is false.
            state.valid = true;
            note(activity, "INIT session=" + state.token);
            return true;
        } catch (Exception error) {
            note(activity, "INIT FAILED " + android.util.Log.getStackTraceString(error));
            // Asks the activity to build its UI with false before showing the dialog. Failures are
            // ignored so the dialog still appears.
            try { call(activity, "createUI", new Class<?>[] { boolean.class }, false); }
            catch (Exception ignored) { }
            activity.getWindow().setNavigationBarColor(0xFF142519);
            activity.getWindow().setStatusBarColor(0xFF09110B);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("Error").setCancelable(false).setMessage(state.config == null
                    ? "Failed to initialize. Please reinstall the app."
                    : state.config.optString("redownload_message", "Please download the app again."));
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface value, int which) { activity.finish(); }
            });
            // A "Go" button is offered only when the config loaded and has a non-empty brand_url.
            if (state.config != null && !state.config.optString("brand_url", "").isEmpty()) {
                builder.setPositiveButton("Go", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface value, int which) {
                        openWebsite(activity);
                    }
                });
            }
            final AlertDialog alert = builder.create();
            // Replace the positive button handler so the dialog stays open after opening the website
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface value) {
                    // getButton returns null when no positive button was added, so in that case
                    // only the Exit button is shown.
                    if (alert.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                        alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) { openWebsite(activity); }
                                });
                    }
                }
            });
            alert.show();
            return false;
        }
    }

    /**
     * Refuses unless init fully succeeded. The default "direct" matches the default used when the
     * session token was computed.
     */
    public static String manifestUrl(Activity activity) throws Exception {
        if (!session(activity).valid) throw new IOException("Signature was not verified");
        return session(activity).config.optString("download_manifest", "direct");
    }

    /**
     * Delegates to DirectDownloads, using the activity's session data.
     */
    public static boolean isDirect(Activity activity) {
        return DirectDownloads.enabled(activity);
    }

    public static void populateDirect(Activity activity) throws Exception {
        DirectDownloads.populate(activity);
    }

    /**
     * Does nothing outside direct mode. Otherwise it repopulates the direct download data and then
     * has the activity recompute its overall downloaded total by reflection.
     */
    public static void refreshDirect(final Activity activity) throws Exception {
        if (!isDirect(activity)) return;
        DirectDownloads.populate(activity);
        call(activity, "recalcGlobalDownloaded", new Class<?>[0]);
    }

    public static void checkResponse(Activity activity, HttpURLConnection connection,
            long currentBytes, int status) throws Exception {
        DirectDownloads.response(activity, connection, currentBytes, status);
    }

    /**
     * The shared checkpoint for stopping work. Pausing surfaces as an IOException, so worker code
     * unwinds through its normal I/O error path; an invalid session is treated the same way.
     */
    public static void assertRunning(Activity activity) throws IOException {
        Session state = session(activity);
        if (!state.valid || state.paused) throw new IOException("Download paused");
    }

    /**
     * Checks for pause before connecting and stores the connection in the session so pause() on
     * another thread can disconnect it. The cast requires an http or https URL. In direct mode,
     * identity encoding keeps transferred bytes equal to file bytes for resumed ranges, and
     * If-Range makes a changed file come back whole rather than as a mismatched range.
     */
    public static URLConnection openConnection(Activity activity, URL url) throws Exception {
        assertRunning(activity);
        HttpURLConnection connection;
        connection = (HttpURLConnection) url.openConnection();
        session(activity).connection = connection;
        if (isDirect(activity)) {
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "APKDATA-Downloader/1.3");
            JSONObject task = current(activity);
            String etag = task.optString("http_etag");
            String modified = task.optString("http_modified");
            // Weak ETags are not allowed in If-Range; fall back to the modification date
            if (!etag.isEmpty() && !etag.startsWith("W/"))
                connection.setRequestProperty("If-Range", etag);
            else if (!modified.isEmpty())
                connection.setRequestProperty("If-Range", modified);
        }
        return connection;
    }

    /**
     * Dialogs may appear only while the session is not paused and the activity is not finishing.
     */
    public static boolean canShow(Activity activity) {
        return !session(activity).paused && !activity.isFinishing();
    }

    /**
     * Acts only while a worker is marked active by busy() and not yet cleared by ended(). It
     * clears any pending resume, then disconnects the current connection so a blocked read fails
     * promptly and the worker reaches assertRunning.
     */
    public static void pause(Activity activity) {
        final Session state = session(activity);
        if (!state.workerActive) return;
        state.paused = true;
        state.resumeRequested = false;
        HttpURLConnection connection = state.connection;
        if (connection != null) connection.disconnect();
        note(activity, "PAUSED");
    }

    /**
     * Called when a worker ends; a resume request keeps polling until this flag is false.
     */
    public static void ended(Activity activity) {
        session(activity).workerActive = false;
    }

    /**
     * Returns false when not paused or when the activity is finishing. Otherwise it posts to the
     * main looper and re-posts every 100 ms while workerActive is true, so a new worker never
     * starts alongside the old one. A pause() in between clears resumeRequested and cancels the
     * pending restart.
     */
    public static boolean resume(final Activity activity) {
        final Session s = session(activity);
        if (!s.paused || activity.isFinishing()) return false;
        s.resumeRequested = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() { public void run() {
            if (!s.resumeRequested || activity.isFinishing()) return;
            // Wait until the previous worker has finished before restarting
            if (s.workerActive) {
                handler.postDelayed(this, 100);
                return;
            }
            try {
                s.paused = false;
                s.busy = false;
                s.resumeRequested = false;
                // Resets the activity's private "proceeded" flag before calling proceed.
                Field proceeded = activity.getClass().getDeclaredField("proceeded");
                proceeded.setAccessible(true);
                proceeded.setBoolean(activity, false);
                call(activity, "proceed", new Class<?>[0]);
                note(activity, "RESUME CONFIRMATION");
            } catch (Exception error) { logError(activity, error); }
        } });
        return true;
    }

    /**
     * Creates the folder on every call; the mkdirs result is not checked.
     */
    public static File workDir(Activity activity) {
        File value = new File(session(activity).directory, "download");
        value.mkdirs();
        return value;
    }

    /**
     * Only builds the marker path inside the session folder; the file is not created here.
     */
    public static File marker(Activity activity) {
        return new File(session(activity).directory, ".complete");
    }

    /**
     * Uses the task set by active(), or the first configured task while none is set. An empty task
     * list makes getJSONObject(0) throw.
     */
    static JSONObject current(Activity activity) throws Exception {
        Session state = session(activity);
        String name = state.active.isEmpty()
                ? state.config.getJSONArray("tasks").getJSONObject(0).getString("name")
                : state.active;
        return task(activity, name);
    }

    /**
     * Picks the root folder for a task's target. "internal" uses the files dir, "files" goes two
     * levels above the app's external files dir, "obb" uses the parent of the app's OBB dir, and
     * "shared" uses the external storage root. Any other target throws. Creating the resulting
     * folder is a side effect.
     */
    static File base(Activity activity, JSONObject task) throws Exception {
        String target = task.getString("target");
        File base;
        if (target.equals("internal")) {
            base = activity.getFilesDir();
        } else if (target.equals("files")) {
            File external = activity.getExternalFilesDir(null);
            if (external == null) throw new IOException("External storage unavailable");
            base = external.getParentFile().getParentFile();
        } else if (target.equals("obb")) {
            File obb = activity.getObbDir();
            if (obb == null) throw new IOException("OBB storage unavailable");
            base = obb.getParentFile();
        } else if (target.equals("shared")) {
            base = Environment.getExternalStorageDirectory();
        } else {
            throw new IOException("Unknown external target");
        }
        // sub is passed through Work.path before use; an absent sub becomes "".
        String sub = PrepareActivity.Work.path(task.optString("sub", ""));
        String filename = task.optString("filename", "");
        int dot = filename.lastIndexOf('.');
        // When "sub" already ends with the file name, its last segment is the file itself
        if (!target.equals("shared") && task.optString("action").equals("file") && dot >= 0
                && sub.toLowerCase(Locale.US).endsWith(filename.substring(dot).toLowerCase(Locale.US))) {
            int slash = sub.lastIndexOf('/');
            sub = slash < 0 ? "" : sub.substring(0, slash);
        }
        if (!sub.isEmpty()) base = new File(base, sub);
        // Throws only when the folder neither exists nor can be created.
        if (!base.isDirectory() && !base.mkdirs())
            throw new IOException("Cannot create target folder: " + base);
        return base;
    }

    public static File targetRoot(Activity activity) throws Exception {
        return base(activity, current(activity));
    }

    /**
     * Builds a fresh Work from the session config for every call and returns the Dest that its
     * route picks for the relative path.
     */
    static PrepareActivity.Dest route(Activity activity, JSONObject task, String relative)
            throws Exception {
        return new PrepareActivity.Work(activity, session(activity).config, "")
                .route(task, relative);
    }

    /**
     * Works on a copy so the configured task JSON is not modified. When a non-shared sub ends with
     * the filename's extension, the last segment of sub becomes the file name. Example: sub
     * "a/b/main.obb" and filename "x.obb" give relative "main.obb" with sub "a/b". Otherwise the
     * file keeps its filename under the unchanged sub.
     */
    static File rawTarget(Activity activity, JSONObject task) throws Exception {
        JSONObject copy = new JSONObject(task.toString());
        String relative = task.getString("filename");
        String sub = task.optString("sub", "");
        int dot = relative.lastIndexOf('.');
        if (!task.getString("target").equals("shared") && dot >= 0
                && sub.toLowerCase(Locale.US).endsWith(relative.substring(dot).toLowerCase(Locale.US))) {
            int slash = sub.lastIndexOf('/');
            relative = slash < 0 ? sub : sub.substring(slash + 1);
            copy.put("sub", slash < 0 ? "" : sub.substring(0, slash));
        }
        return route(activity, copy, relative).file;
    }

    /**
     * Maps a split file name of the form "<task name>.bin", the same form validateManifest
     * requires, to that task's raw target.
     */
    public static File splitTarget(Activity activity, String filename) throws Exception {
        JSONArray tasks = session(activity).config.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (filename.equals(task.getString("name") + ".bin")) return rawTarget(activity, task);
        }
        throw new IOException("Unknown split target");
    }

    /**
     * Reads the "name" field from the activity's task object. The lookup after the assignment
     * throws IOException when the name is not configured.
     */
    public static void active(Activity activity, Object task) throws Exception {
        session(activity).active = field(task, "name");
        task(activity, session(activity).active);
        note(activity, "TASK " + session(activity).active);
    }

    /**
     * Size is checked first, and the SHA-256 is computed only when sizes match and not in direct
     * mode. On either mismatch the file is deleted so the next attempt downloads it again.
     */
    public static void verify(Activity activity, Object progress, File file) throws Exception {
        assertRunning(activity);
        JSONObject task = task(activity, field(progress, "name"));
        note(activity, "VERIFY " + task.getString("name"));
        boolean sizeMismatch = file.length() != task.getLong("size");
        boolean digestMismatch = !sizeMismatch && !isDirect(activity)
                && !digest(activity, file).equalsIgnoreCase(task.getString("sha256"));
        if (sizeMismatch || digestMismatch) {
            file.delete();
            throw new IOException((isDirect(activity)
                    ? "Downloaded file size mismatch: "
                    : "Downloaded file SHA-256 or size mismatch: ") + task.getString("name"));
        }
        if (isDirect(activity)) note(activity, "SIZE VERIFIED " + task.getString("name"));
    }

    /**
     * Does nothing if the destination already exists or the partial file is still shorter than
     * expected, so a short partial stays for resuming. An exact-size partial that passes the hash,
     * or any exact-size partial in direct mode, is renamed into place. An oversized or wrongly
     * hashed partial is deleted.
     */
    public static void promoteCompletePart(Activity activity, Object progress, File destination,
            File partial) throws Exception {
        assertRunning(activity);
        JSONObject task = task(activity, field(progress, "name"));
        long expectedSize = task.getLong("size");
        if (!destination.exists() && partial.isFile() && partial.length() >= expectedSize) {
            if (partial.length() == expectedSize
                    && (isDirect(activity)
                            || digest(activity, partial).equalsIgnoreCase(task.getString("sha256")))) {
                if (!partial.renameTo(destination))
                    throw new IOException("Cannot finalize completed download");
            } else {
                partial.delete();
            }
        }
    }

    /**
     * Rejects manifests over 2 MiB chars. Entries must equal the task count, have no duplicate
     * names and each name a configured task, so they map one-to-one onto the tasks. url, size and
     * sha256 must equal the task's source, size and sha256, with hashes compared
     * case-insensitively. Returns the content unchanged.
     */
    public static String validateManifest(Activity activity, String content) throws Exception {
        if (content.length() > 2 * 1024 * 1024) throw new IOException("Download manifest too large");
        JSONObject manifest = new JSONObject(content), value;
        JSONArray files = manifest.getJSONArray("files");
        JSONArray tasks = session(activity).config.getJSONArray("tasks");
        if (files.length() != tasks.length())
            throw new IOException("Download manifest task count mismatch");
        HashSet<String> names = new HashSet<String>();
        long total = 0;
        for (int i = 0; i < files.length(); i++) {
            value = files.getJSONObject(i);
            String name = value.getString("name");
            if (!names.add(name)) throw new IOException("Duplicate download name");
            JSONObject proposed = task(activity, name);
            if (!value.getString("url").equals(proposed.getString("source"))
                    || value.getLong("size") != proposed.getLong("size")
                    || !value.getString("sha256").equalsIgnoreCase(proposed.getString("sha256")))
                throw new IOException("Download manifest does not match APK configuration: " + name);
            // A raw file must be described as one whole-file split: "<name>.bin", offset 0,
            // fileSize equal to the task size and the same hash. Archive tasks must carry no split
            // entry.
            if ("file".equals(proposed.getString("action"))) {
                JSONObject split = value.getJSONObject("split");
                if (!split.getString("file").equals(name + ".bin")
                        || split.getLong("offset") != 0
                        || split.getLong("fileSize") != proposed.getLong("size")
                        || !split.getString("sha256").equalsIgnoreCase(proposed.getString("sha256")))
                    throw new IOException("Invalid split download metadata");
            } else if (value.has("split")) {
                throw new IOException("Archive cannot be a raw split entry");
            }
            total += proposed.getLong("size");
        }
        // totalSize must equal the summed task sizes; for example, tasks of 100 and 250 bytes
        // require 350.
        if (manifest.getLong("totalSize") != total)
            throw new IOException("Download manifest total mismatch");
        note(activity, "MANIFEST files=" + files.length() + " bytes=" + total);
        return content;
    }

    /**
     * A raw "file" task gets a one-entry record with its rawTarget path and expected size. Archive
     * tasks must already have a record from extract, or this throws. The ledger is saved to disk
     * on each call.
     */
    public static void record(Activity activity, String name) throws Exception {
        JSONObject task = task(activity, name);
        if (task.getString("action").equals("file")) {
            File file = rawTarget(activity, task);
            JSONArray item = new JSONArray();
            item.put(new JSONObject().put("path", file.getPath()).put("size", task.getLong("size")));
            session(activity).ledger.put(name, item);
        }
        if (!session(activity).ledger.has(name))
            throw new IOException("Processed task has no output record");
        save(activity);
        note(activity, "TASK COMPLETE " + name);
    }

    /**
     * True only if the session is valid and every task has a non-empty output list whose files all
     * exist with their recorded sizes. A task missing from the ledger throws JSONException, which
     * yields false. For archives only the sampled outputs saved by extract are checked.
     */
    public static boolean complete(Activity activity) {
        try {
            Session state = session(activity);
            if (!state.valid) return false;
            JSONArray tasks = state.config.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                JSONArray outputs = state.ledger.getJSONArray(task.getString("name"));
                if (outputs.length() == 0) return false;
                for (int j = 0; j < outputs.length(); j++) {
                    JSONObject output = outputs.getJSONObject(j);
                    File file = new File(output.getString("path"));
                    if (!file.isFile() || file.length() != output.getLong("size")) return false;
                }
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Any error while reading tasks counts as needing storage access, so an unreadable config errs
     * toward asking for the permission.
     */
    public static boolean needsStorage(Activity activity) {
        try {
            JSONArray tasks = session(activity).config.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                if (tasks.getJSONObject(i).getString("target").equals("shared")) return true;
            }
        } catch (Exception error) {
            return true;
        }
        return false;
    }

    /**
     * Names the first path segment of the first shared task's sub; for example "Games/data" gives
     * "Games". It falls back to "game data" when no task is shared or when reading fails,
     * including a missing "sub".
     */
    public static String storageMessage(Activity activity) {
        String folder = "game data";
        try {
            JSONArray tasks = session(activity).config.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (task.getString("target").equals("shared")) {
                    folder = task.getString("sub").split("/")[0];
                    break;
                }
            }
        } catch (Exception ignored) { }
        return "The game data is installed to the " + folder
                + " folder in your device storage, where the game reads it."
                + " On the next screen, allow \"All files access\" for this app.";
    }

    /**
     * Totals needs per filesystem, keyed by st_dev, so tasks on the same volume add up. The work
     * folder adds the largest archive size, and each filesystem adds a 64 MiB margin. Example:
     * unpacked sizes of 1 GiB and 500 MiB plus a 300 MiB largest archive, all on one device, need
     * 1.8 GiB plus 64 MiB there. Returns false after showing a Retry/Exit dialog when any
     * filesystem is short.
     */
    public static boolean space(final Activity activity) {
        try {
            JSONArray tasks = session(activity).config.getJSONArray("tasks");
            // Space requirements are summed per filesystem (device id)
            HashMap<Long, Long> required = new HashMap<Long, Long>();
            HashMap<Long, File> filesystems = new HashMap<Long, File>();
            long largestArchive = 0;
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                File base = base(activity, task);
                long device = Os.stat(base.getPath()).st_dev;
                long installed = task.getLong("unpacked_size");
                required.put(device, (required.containsKey(device)
                        ? required.get(device) : 0L) + installed);
                // Free space for a device is measured on the last folder seen for it; any folder
                // on the same filesystem reports the same usable space.
                filesystems.put(device, base);
                largestArchive = Math.max(largestArchive, task.getLong("size"));
            }
            File work = workDir(activity);
            long workDevice = Os.stat(work.getPath()).st_dev;
            required.put(workDevice, (required.containsKey(workDevice)
                    ? required.get(workDevice) : 0L) + largestArchive);
            filesystems.put(workDevice, work);
            for (final Long device : required.keySet()) {
                final long requiredBytes = required.get(device) + 64 * 1024 * 1024;
                final long availableBytes = filesystems.get(device).getUsableSpace();
                if (availableBytes < requiredBytes) {
                    failed(activity);
                    final Activity ui = activity;
                    activity.runOnUiThread(new Runnable() { public void run() {
                        new AlertDialog.Builder(ui).setTitle("Not Enough Storage")
                                .setMessage("The download needs about "
                                        + format(requiredBytes)
                                        + " of free space, but only "
                                        + format(availableBytes)
                                        + " is available. Free up some space and try again.")
                                .setCancelable(false)
                                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface value, int which) {
                                        ui.finish();
                                    }
                                })
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface value, int which) {
                                        // Retry restarts the activity's whole download process
                                        // through its private startDownloadProcess method.
                                        try { call(ui, "startDownloadProcess", new Class<?>[0]); }
                                        catch (Exception error) { logError(ui, error); }
                                    }
                                })
                                .show();
                    } });
                    return false;
                }
            }
            return true;
        } catch (Exception error) {
            logError(activity, error);
            failed(activity);
            // Any error while computing space is logged, the busy flag is cleared and the
            // activity's connection error dialog is shown.
            try {
                call(activity, "showConnectionErrorDialog", new Class<?>[] { boolean.class }, false);
            } catch (Exception ignored) { }
            return false;
        }
    }

    /**
     * Sizes of 1 GiB and up show two decimals in GB, and smaller sizes show whole MB. For example,
     * 1610612736 gives "1.50 GB" and 524288000 gives "500 MB". 1024*1024*1024 still fits in an
     * int.
     */
    static String format(long bytes) {
        if (bytes >= 1024 * 1024 * 1024)
            return String.format(Locale.US, "%.2f GB", bytes / 1073741824d);
        return String.format(Locale.US, "%.0f MB", bytes / 1048576d);
    }

    /**
     * Unpacks the current task's archive into its routed target and then records the output files
     * in the ledger. A per-task scratch folder "extract-<name>" is wiped before use and removed in
     * finally. Zip archives are only scanned here and unzipped by the activity's
     * referenceUnzipFile; rar and 7z are handled through 7-Zip-JBinding and Work.extractNative.
     * Every kept item is then checked on disk for the expected size.
     */
    public static void extract(final Activity activity, File archive, File folder) throws Exception {
        JSONObject task = current(activity);
        String action = task.getString("action");
        PrepareActivity.Work work = new PrepareActivity.Work(activity, session(activity).config, "");
        work.session = new File(session(activity).directory, "extract-" + task.getString("name"));
        PrepareActivity.Work.remove(work.session);
        work.session.mkdirs();
        PrepareActivity.Job job = new PrepareActivity.Job();
        job.task = task;
        job.source = task.getString("filename");
        JSONArray outputs = new JSONArray();
        try {
            if (action.equals("unzip")) {
                job.zip = new ZipFile(archive);
                Enumeration<? extends ZipEntry> entries = job.zip.entries();
                long unpacked = 0;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) continue;
                    PrepareActivity.Dest destination = route(activity, task,
                            work.relative(job, entry.getName()));
                    PrepareActivity.Item item = new PrepareActivity.Item(entry.getName(),
                            entry.getSize(), destination);
                    item.crc = entry.getCrc();
                    // ZipEntry.getSize returns -1 when the size is unknown, which is rejected
                    // here. The subtraction test stops the running total from overflowing a long.
                    if (item.size < 0 || Long.MAX_VALUE - unpacked < item.size)
                        throw new IOException("Invalid unpacked size");
                    unpacked += item.size;
                    // Keep the first 31 entries plus the most recent one as samples to verify
                    if (job.items.size() < 32) job.items.add(item);
                    else job.items.set(31, item);
                }
                // Requires the summed unpacked size plus a 64 MiB margin to be free on the target
                // filesystem before unzipping.
                if (base(activity, task).getUsableSpace() < unpacked + 64L * 1024 * 1024)
                    throw new IOException("Not enough storage space for extracted data");
                File root = base(activity, task);
                // For the "outer" layout a folder named after the source is added; for example,
                // "Data.ZIP" becomes "Data", since the suffix match ignores case.
                if (task.optString("layout", "contents").equals("outer"))
                    root = new File(root, new File(job.source).getName().replaceFirst(
                            "(?i)\\.(zip|rar|7z)$", ""));
                root.mkdirs();
                call(activity, "referenceUnzipFile", new Class<?>[] { File.class, File.class },
                        archive, root);
            } else if (action.equals("rar") || action.equals("sevenzip")) {
                System.loadLibrary("7-Zip-JBinding");
                // The native library is loaded on every call, but initialized only if it has not
                // been initialized already.
                if (!SevenZip.isInitializedSuccessfully()) SevenZip.initLoadedLibraries();
                job.raf = new RandomAccessFile(archive, "r");
                ArchiveFormat format = ArchiveFormat.SEVEN_ZIP;
                if (action.equals("rar")) {
                    // The byte at offset 6 of the signature distinguishes RAR5 from older RAR
                    byte[] signature = new byte[8];
                    job.raf.readFully(signature);
                    job.raf.seek(0);
                    format = signature[6] == 1 ? ArchiveFormat.RAR5 : ArchiveFormat.RAR;
                }
                job.nativeArchive = SevenZip.openInArchive(format,
                        new RandomAccessFileInStream(job.raf));
                int count = job.nativeArchive.getNumberOfItems();
                // Archives with more than 200000 items are rejected before any per-item work.
                if (count > 200000) throw new IOException("Too many archive items");
                for (int i = 0; i < count; i++) {
                    IInArchive archiveValue = job.nativeArchive;
                    String name = String.valueOf(archiveValue.getProperty(i, PropID.PATH));
                    PrepareActivity.Work.path(name);
                    // Encrypted, symlink and hardlink entries stop the whole extraction; folders
                    // are skipped, and a file must report a numeric size.
                    if (Boolean.TRUE.equals(archiveValue.getProperty(i, PropID.ENCRYPTED))
                            || archiveValue.getProperty(i, PropID.SYM_LINK) != null
                            || archiveValue.getProperty(i, PropID.HARD_LINK) != null)
                        throw new IOException("Encrypted or linked archive entries are unsupported");
                    if (Boolean.TRUE.equals(archiveValue.getProperty(i, PropID.IS_FOLDER))) continue;
                    Object rawSize = archiveValue.getProperty(i, PropID.SIZE);
                    if (!(rawSize instanceof Number)) throw new IOException("Unknown unpacked size");
                    PrepareActivity.Item item = new PrepareActivity.Item(name,
                            ((Number) rawSize).longValue(), route(activity, task,
                                    work.relative(job, name)));
                    item.index = i;
                    job.items.add(item);
                }
                // Unlike the zip path, every 7z or rar item is kept, so the whole archive's size
                // is totalled for Work's space check.
                for (PrepareActivity.Item item : job.items) work.total += item.size;
                work.jobs.add(job);
                work.checkSpace();
                work.extractNative(job);
            } else {
                throw new IOException("Unknown external archive format");
            }
            if (job.items.isEmpty()) throw new IOException("Archive contains no files");
            for (int i = 0; i < job.items.size(); i++) {
                PrepareActivity.Item item = job.items.get(i);
                if (!item.dest.file.isFile() || item.dest.file.length() != item.size)
                    throw new IOException("Incomplete extracted file");
                // Only the first 31 items and the last one are written to the ledger, matching the
                // zip sampling, so complete() checks a bounded number of files.
                if (i < 31 || i == job.items.size() - 1) {
                    outputs.put(new JSONObject().put("path", item.dest.file.getPath())
                            .put("size", item.size));
                }
            }
            session(activity).ledger.put(task.getString("name"), outputs);
            save(activity);
        } catch (Exception error) {
            // String.valueOf turns a null message into "null", so the checks below never fail on a
            // missing message.
            String message = String.valueOf(error.getMessage()).toUpperCase(Locale.US);
            // A damaged archive is deleted so that it gets downloaded again
            if (error instanceof ZipException || message.contains("CRCERROR")
                    || message.contains("DATAERROR")) {
                archive.delete();
                note(activity, "ARCHIVE DAMAGED " + task.getString("name"));
            }
            throw error;
        } finally {
            // Each resource is closed in its own try so one failed close does not skip the others
            // or the scratch cleanup.
            try { if (job.zip != null) job.zip.close(); } catch (Exception ignored) { }
            try { if (job.nativeArchive != null) job.nativeArchive.close(); } catch (Exception ignored) { }
            try { if (job.raf != null) job.raf.close(); } catch (Exception ignored) { }
            PrepareActivity.Work.remove(work.session);
        }
    }

    /**
     * Re-checks validity, completeness and the config signature before showing the screen. Setting
     * ready lets forward accept the START GAME click. Clearing busy and paused re-enables the
     * brand link. Any failure goes to launchError instead of showing the screen.
     */
    public static void showReady(final Activity activity) {
        try {
            final Session state = session(activity);
            if (!state.valid || !complete(activity))
                throw new IOException("Data setup is incomplete");
            SignatureCheck.verify(activity, state.config);
            state.busy = false;
            state.ready = true;
            state.paused = false;
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(0xFF080B08);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            int padding = SetupStyle.dp(activity, 28);
            root.setPadding(padding, padding, padding, padding);
            TextView title = SetupStyle.text(activity, "READY", 18, 0xFF83DD5B);
            title.setTypeface(null, Typeface.BOLD);
            root.addView(title);
            TextView subtitle = SetupStyle.text(activity, "Game data is ready.", 14,
                    0xFFA5B59E);
            LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleLayout.topMargin = SetupStyle.dp(activity, 16);
            root.addView(subtitle, subtitleLayout);
            LinearLayout buttons = new LinearLayout(activity);
            buttons.setGravity(Gravity.CENTER);
            root.addView(buttons);
            SetupStyle.button(activity, "START GAME", buttons)
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View value) { forward(activity); }
                    });
            state.brand = SetupStyle.brand(activity, state.config, root, new View.OnClickListener() {
                public void onClick(View value) { openWebsite(activity); }
            });
            scroll.addView(root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            activity.setContentView(scroll);
            // Once data is ready the screen is no longer kept on.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            updateBrand(activity);
            note(activity, "READY waiting for START GAME");
        } catch (Exception error) { launchError(activity, error); }
    }

    /**
     * The launching flag blocks repeated clicks, and it is cleared again only if the launch fails.
     * Completeness and the signature are re-checked at click time, since files may have changed
     * since showReady.
     */
    public static void forward(final Activity activity) {
        Session state = session(activity);
        if (!state.ready || state.launching || state.busy) return;
        try {
            state.launching = true;
            updateBrand(activity);
            if (!state.valid || !complete(activity))
                throw new IOException("Data setup is incomplete");
            SignatureCheck.verify(activity, state.config);
            // Copying the incoming intent keeps its action, data and extras. Only the component is
            // replaced with the configured original_component in this package, and the flags are
            // cleared.
            Intent intent = new Intent(activity.getIntent());
            intent.setComponent(new ComponentName(activity.getPackageName(),
                    state.config.getString("original_component")));
            intent.setFlags(0);
            activity.startActivity(intent);
            activity.finish();
            note(activity, "LAUNCH");
        } catch (Exception error) {
            state.launching = false;
            launchError(activity, error);
        }
    }

    /**
     * Clears ready so forward cannot run, re-enables the brand link through failed, and offers
     * only an Exit button.
     */
    static void launchError(final Activity activity, Exception error) {
        logError(activity, error);
        session(activity).ready = false;
        failed(activity);
        new AlertDialog.Builder(activity).setTitle("Error")
                .setMessage("Failed to initialize. Please reinstall the app.")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface value, int which) { activity.finish(); }
                }).show();
    }

    /**
     * Marks the start of a download worker. workerActive is what pause() requires and what
     * resume() waits to see cleared through ended().
     */
    public static void busy(Activity activity) {
        Session state = session(activity);
        state.ready = false;
        state.paused = false;
        state.busy = true;
        state.workerActive = true;
        updateBrand(activity);
        note(activity, "DOWNLOAD START");
    }

    /**
     * Clears busy so the brand link becomes clickable again; other flags are left as they are.
     */
    public static void failed(Activity activity) {
        session(activity).busy = false;
        updateBrand(activity);
    }

    public static void logError(Activity activity, Throwable error) {
        note(activity, "ERROR " + android.util.Log.getStackTraceString(error));
    }

    /**
     * Posts to the UI thread because workers call this too. The brand stays disabled while a
     * download is busy or a launch is in progress.
     */
    static void updateBrand(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Session state = session(activity);
                if (state.brand == null) return;
                state.brand.setEnabled(!state.busy && !state.launching);
                state.brand.setClickable(!state.busy && !state.launching);
            }
        });
    }

    /**
     * Clicks are ignored while busy or launching. Only an https brand_url with a host is opened,
     * as a browsable VIEW intent. Failures such as a missing browser are only noted.
     */
    static void openWebsite(Activity activity) {
        try {
            Session state = session(activity);
            if (state.busy || state.launching) return;
            Uri uri = Uri.parse(state.config.getString("brand_url"));
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null) return;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception error) {
            note(activity, "Website unavailable");
        }
    }

    /**
     * Reads the activity's private contentLayout and progressFill fields and adds the brand to the
     * content. It restyles the progress fill and its parent, which serves as the track. Any
     * failure, such as a renamed field, stops the rest and is only noted.
     */
    public static void attachBrand(final Activity activity) {
        try {
            Session state = session(activity);
            if (state.config == null) return;
            Field contentField = activity.getClass().getDeclaredField("contentLayout");
            contentField.setAccessible(true);
            LinearLayout content = (LinearLayout) contentField.get(activity);
            state.brand = SetupStyle.brand(activity, state.config, content, new View.OnClickListener() {
                public void onClick(View value) { openWebsite(activity); }
            });
            ViewGroup decor = (ViewGroup) activity.findViewById(android.R.id.content);
            if (decor.getChildCount() > 0)
                decor.getChildAt(0).setBackgroundColor(0xFF080B08);
            Field fillField = activity.getClass().getDeclaredField("progressFill");
            fillField.setAccessible(true);
            View fill = (View) fillField.get(activity);
            GradientDrawable fillDrawable = new GradientDrawable();
            fillDrawable.setColor(0xFF83DD5B);
            fillDrawable.setCornerRadius(SetupStyle.dp(activity, 3));
            fill.setBackground(fillDrawable);
            GradientDrawable trackDrawable = new GradientDrawable();
            trackDrawable.setColor(0xFF1A2916);
            trackDrawable.setCornerRadius(SetupStyle.dp(activity, 3));
            ((View) fill.getParent()).setBackground(trackDrawable);
            activity.getWindow().setNavigationBarColor(0xFF080B08);
            activity.getWindow().setStatusBarColor(0xFF080B08);
            updateBrand(activity);
        } catch (Exception error) {
            note(activity, "Brand rendering unavailable");
        }
    }

    /**
     * Holds the per-activity state. The volatile fields are written from worker threads and read
     * on the main thread, or the other way round.
     */
    static final class Session {
        JSONObject config;
        /**
         * Maps a task name to an array of {path, size} outputs; it is saved to outputs.json and
         * read by complete().
         */
        JSONObject ledger = new JSONObject();
        /**
         * Loaded from remote.json when that file exists at init.
         */
        JSONObject remote = new JSONObject();
        File directory;
        /**
         * An empty value means no task is selected yet, and current() falls back to the first
         * task.
         */
        String active = "";
        String token;
        /**
         * The last connection opened; volatile so pause() on the UI thread sees the worker's
         * latest value.
         */
        volatile HttpURLConnection connection;
        volatile boolean busy = false;
        volatile boolean valid = false;
        volatile boolean paused = false;
        volatile boolean workerActive = false;
        volatile boolean resumeRequested = false;
        /**
         * ready and launching are not volatile; they are set by showReady, forward, busy and
         * launchError.
         */
        boolean ready = false;
        boolean launching = false;
        /**
         * The brand view created by showReady or attachBrand; null until one of them succeeds.
         */
        LinearLayout brand;
    }
}
