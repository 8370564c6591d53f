/*
 * Fetches the newest published release of the game's repository from the GitHub REST API on a
 * background thread, compares its tag with the installed version name, and posts the outcome to a
 * listener on the main thread. fetch turns the JSON reply into a Release, taking the first .apk
 * asset link and a trimmed bullet list of changes. compare and parts order versions by their
 * numeric parts. A private preferences file holds the tag the player chose to skip, which only
 * non-manual checks honour, and the startup-check switch.
 */
package com.alridex.black;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asking GitHub whether a newer release exists, and what it contains.
 *
 * <p>The game never downloads or installs anything here. The APK link is only
 * found and handed back with the release.</p>
 */
final class UpdateChecker {

    /** The repository that publishes the releases. */
    static final String REPO = "example-dev/Black-Android";

    /**
     * Where a release is read from; GitHub answers with the newest one. The black.update.api
     * system property names another base address for the API, read at each check.
     */
    private static String latest() {
        return System.getProperty("black.update.api", "https://api.github.com")
                + "/repos/" + REPO + "/releases/latest";
    }

    private static final String TAG = "BlackUpdate";
    /**
     * check, skip and both startup-check methods all open this same preferences file.
     */
    private static final String PREFS = "updates";

    /** The newest release the player did not want installed, by tag. */
    private static final String SKIPPED = "skipped_tag";
    /** Whether to look on its own at startup, on unless the player turns it off. */
    private static final String STARTUP = "check_at_startup";

    /** Connect and read timeout for the request. */
    private static final int TIMEOUT_MS = 8000;

    private UpdateChecker() {
    }

    /** The result of a check: the release found, or null when there is none. */
    interface Listener {
        /** Called on the UI thread; `failed` tells the two nulls apart. */
        void onResult(Release release, boolean failed);
    }

    /** One published release, reduced to what the menu needs to show it. */
    static final class Release {
        /** As GitHub writes it. */
        String tag;
        /** What the page calls it; falls back to the tag. */
        String name;
        /** The release page. */
        String page;
        /** The installable file, when the release carries one. */
        String apk;
        /** What changed, cut down to the bullet lines. */
        String changes;
    }

    /**
     * Look for a newer release on a background thread, and answer on the UI
     * thread. When `manual` is true, a release already skipped is shown again.
     */
    static void check(Context context, boolean manual, Listener listener) {
        // The application context is used for preferences and the version lookup, so the worker
        // thread holds no reference to the caller's activity.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installed = installedVersion(app);
        // The worker hands its answer back to the UI thread through this main-looper Handler.
        Handler ui = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            Release release = null;
            // failed is cleared only after fetch and the comparison finish without an exception,
            // so an error reports (null, true) and "nothing newer" reports (null, false).
            boolean failed = true;

            try {
                Release latest = fetch();

                // The skipped tag is matched by exact string, and a manual check ignores it.
                boolean skipped = latest != null && !manual && latest.tag.equals(prefs.getString(SKIPPED, null));

                // For example, installed 1.4 and tag v1.5 give compare 1, so the release is
                // offered; an equal or older tag gives null.
                if (latest != null && !skipped && compare(latest.tag, installed) > 0) {
                    release = latest;
                    Log.i(TAG, "update " + latest.tag + " over " + installed);
                }

                failed = false;
            } catch (Exception e) {
                // No network, a page that is not JSON and the like: reported
                // to the listener as a failed check.
                Log.w(TAG, "no update check: " + e);
            }

            // The lambda needs effectively final copies of the two results.
            Release result = release;
            boolean didFail = failed;
            // The listener is called exactly once per check, whether it succeeded or failed.
            ui.post(() -> listener.onResult(result, didFail));
        }, "UpdateCheck").start();
    }

    /** Remember this release so a non-manual check stops naming it. */
    static void skip(Context context, String tag) {
        // Only one tag is remembered; skipping a newer release replaces the previous one.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(SKIPPED, tag).apply();
    }

    /** True when the player wants the game to check on its own, at startup. */
    static boolean startupCheck(Context context) {
        // Defaults to true while the player has never set it.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(STARTUP, true);
    }

    static void setStartupCheck(Context context, boolean on) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(STARTUP, on).apply();
    }

    /** The version name this build went out with. */
    static String installedVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException impossible) {
            // The game cannot read its own package; every release looks newer.
            return "0";
        }
    }

    private static Release fetch() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(latest()).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestProperty("Accept", "application/vnd.github+json");
        c.setRequestProperty("User-Agent", "Black-Android");

        try {
            // getResponseCode sends the request; a network failure here throws, and check reports
            // it as a failed check.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any answer but 200 means there is no release to offer.
                return null;
            }

            // A reply that is not a JSON object throws, which check counts as a failure.
            JSONObject json = new JSONObject(read(c.getInputStream()));

            Release release = new Release();
            // getString throws when tag_name is absent, so a reply without it fails the check;
            // every other field is optional.
            release.tag = json.getString("tag_name");
            release.name = json.optString("name", release.tag);

            // A name that is present but empty also falls back to the tag.
            if (release.name.isEmpty()) {
                release.name = release.tag;
            }

            release.page = json.optString("html_url", "https://github.com/" + REPO + "/releases/latest");

            // The APK is the first asset whose name ends in .apk.
            JSONArray assets = json.optJSONArray("assets");

            // The null test in the loop condition turns a missing assets array into zero
            // iterations.
            for (int i = 0; assets != null && i < assets.length(); i += 1) {
                JSONObject asset = assets.getJSONObject(i);

                // The match ignores case, so .APK also counts.
                if (asset.optString("name").toLowerCase().endsWith(".apk")) {
                    // A matching asset without a download link leaves apk null and still ends the
                    // search.
                    release.apk = asset.optString("browser_download_url", null);
                    break;
                }
            }

            // A missing body becomes "", which changes turns into "".
            release.changes = changes(json.optString("body", ""));
            return release;
        } finally {
            // Disconnects on every path, including the early null return and any exception.
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        // Both streams close when the block ends, including the connection's input stream.
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after the whole body is read, so a multi-byte UTF-8
            // character split across buffers still decodes correctly.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The bullet list under "What's Changed", up to the next heading or the
     * "Full Changelog" line.
     */
    private static String changes(String body) {
        // Text before the first "What's Changed" heading is ignored; a body without that heading
        // yields an empty string.
        int from = body.indexOf("## What's Changed");

        if (from < 0) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        int bullets = 0;

        // Splits on both \n and \r\n line ends.
        for (String line : body.substring(from).split("\r?\n")) {
            String text = line.trim();

            // The heading line itself starts with "## ", but out is still empty then, so the scan
            // goes on; a later heading ends it only once a bullet has been kept.
            if (text.startsWith("**Full Changelog**")
                    || (text.startsWith("## ") && out.length() > 0)) {
                break;
            }

            // Lines that are not "* " or "- " bullets are skipped.
            if (text.startsWith("* ") || text.startsWith("- ")) {
                // Ten bullets at most; a longer list ends in an ellipsis.
                if (++bullets > 10) {
                    out.append("• …\n");
                    break;
                }

                // Drops the trailing author and pull request link.
                text = text.substring(2).replaceAll(" by @\\S+ in https://\\S+$", "")
                        .replaceAll(" in https://\\S+$", "");

                out.append("• ").append(text).append('\n');
            }
        }

        // The trim drops the final newline; a section without bullets returns "".
        return out.toString().trim();
    }

    /**
     * 1 when `tag` is a newer version than `installed`, -1 when older, 0 when
     * they are the same. "2.10" is newer than "2.9": the numbers are counted,
     * not read as decimals.
     */
    static int compare(String tag, String installed) {
        // Missing parts count as zero, so "2.0" and "2" are equal; "v2.10" against "2.9" compares
        // 10 with 9 at the second part and returns 1.
        int[] a = parts(tag);
        int[] b = parts(installed);

        for (int i = 0; i < Math.max(a.length, b.length); i += 1) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;

            if (x != y) {
                // The first part that differs decides the result.
                return Integer.compare(x, y);
            }
        }

        return 0;
    }

    private static int[] parts(String version) {
        // A null version gives no parts, so it compares as all zeros.
        if (version == null) {
            return new int[0];
        }

        String v = version.trim();

        // Only one leading v or V is removed.
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }

        // "2.10-beta1" counts as 2.10; the suffix is ignored.
        int dash = v.indexOf('-');

        if (dash >= 0) {
            v = v.substring(0, dash);
        }

        // An empty version splits into one empty piece, which becomes 0.
        String[] pieces = v.split("\\.");
        int[] out = new int[pieces.length];

        for (int i = 0; i < pieces.length; i += 1) {
            try {
                // Only the leading digits of a piece are kept, so "3rc" reads as 3; a piece with
                // no leading digit, or digits too large for an int, throws and becomes 0.
                out[i] = Integer.parseInt(pieces[i].replaceAll("\\D.*", ""));
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }

        return out;
    }

}
