/*
 * Tests the app's update check end to end without a real release service. Each test writes a
 * release reply to a temporary file, serves it through ReleasesServer on loopback, and points
 * UpdateChecker at it through the black.update.api property. It then drives BlackActivity under
 * Robolectric and reads the dialogs, toasts and started intents that follow. The server field is
 * shared between serve and stopServer, so each new serve stops the previous server first, and
 * teardown clears the property so that no later test reaches a stopped port.
 */
package com.alridex.black;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import releases.ReleasesServer;

/** Jobs 10, 11 and 12: the manual and startup update checks against the releases stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String NEWER = "{\"tag_name\":\"v9.1\",\"name\":\"Black 9.1\","
        + "\"html_url\":\"http://127.0.0.1/page\",\"body\":\"Intro\\n## What's Changed\\n"
        + "* Faster loads by @dev in https://example.org/pull/4\\n- Fixed saves\\n"
        + "**Full Changelog**: v9.0...v9.1\",\"assets\":[{\"name\":\"notes.txt\","
        + "\"browser_download_url\":\"http://127.0.0.1/notes\"},{\"name\":\"black.APK\","
        + "\"browser_download_url\":\"http://127.0.0.1/black.apk\"}]}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        System.clearProperty("black.update.api");
    }

    /** Serves the given reply as the repository's latest release, for this test alone. */
    private void serve(String json) throws IOException {
        if (server != null) server.stop(0);
        File file = temp.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // Keyed by UpdateChecker.REPO, so only that repository's latest-release path answers 200,
        // and every other path answers 404.
        server = ReleasesServer.start(Collections.singletonMap(UpdateChecker.REPO, file));
        System.setProperty("black.update.api", ReleasesServer.address(server));
    }

    /** Started with the game in place, so no game prompt stands in front of the update dialogs. */
    private static ActivityController<BlackActivity> start(boolean startupCheck) throws IOException {
        Host.prepare();
        Host.assets().mkdirs();
        new File(Host.assets(), "default.xbe").createNewFile();
        UpdateChecker.setStartupCheck(Host.context(), startupCheck);
        return Host.start();
    }

    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        Host.await(() -> Host.dialog() != null);
        AlertDialog dialog = Host.dialog();
        assertEquals(title, Host.title(dialog));
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for checks on other threads to have answered, when no dialog is to come. */
    private static void settle() throws InterruptedException {
        // This is a fixed wait, so a null dialog afterwards only shows that no answer arrived
        // within half a second. Idling the looper then runs whatever the check posted to the main
        // thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling makes the click's effects, such as starting the download activity, happen before
        // the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualCheckOffersANewerReleaseWithItsThreeChoices() throws Exception {
        serve(NEWER);
        BlackActivity activity = start(false).get();
        activity.checkForUpdates();
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = awaitDialog("Update available");
        assertEquals("Black 9.1 is available (you have 1.0).\n\nWhat's new:\n• Faster loads\n"
            + "• Fixed saves\n\nInstall it over this one: your settings and saves stay.",
            message(dialog));
        // The positive button opens the .apk asset's download URL rather than the release page.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/black.apk", download.getDataString());

        // A skipped release is still offered by a manual check; Later only closes.
        activity.checkForUpdates();
        // The neutral button skips this release, yet the next manual check still shows it.
        click(awaitDialog("Update available"), AlertDialog.BUTTON_NEUTRAL);
        activity.checkForUpdates();
        dialog = awaitDialog("Update available");
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertNull(Host.dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void manualCheckWithTheSameVersionSaysThereIsNoUpdate() throws Exception {
        serve("{\"tag_name\":\"v1.0\"}");
        start(false).get().checkForUpdates();
        assertEquals("You have the latest version (1.0).", message(awaitDialog("No update")));
    }

    @Test
    public void manualCheckFailsWhenTheServerIsDownOrTheReplyIsNoRelease() throws Exception {
        BlackActivity activity = start(false).get();
        // A null entry stands for a server that is down: a valid file is served and the server is
        // stopped at once, so the address left in the property refuses connections. An HTML reply
        // and JSON without a tag_name must each fail too.
        for (String reply : new String[] {null, "<html>rate limited</html>", "{\"name\":\"x\"}"}) {
            if (reply != null) {
                serve(reply);
            } else {
                serve("{}");
                server.stop(0);
            }
            activity.checkForUpdates();
            AlertDialog dialog = awaitDialog("Update check failed");
            dialog.dismiss();
        }
        // A repository with no published release answers 404, which is no update.
        server = ReleasesServer.start(Collections.emptyMap());
        System.setProperty("black.update.api", ReleasesServer.address(server));
        activity.checkForUpdates();
        awaitDialog("No update");
    }

    @Test
    public void startupCheckHonoursTheSwitchThePauseAndTheSkippedTag() throws Exception {
        // This tag has no "v" prefix and no assets, so Download has only html_url to open. With
        // the startup check off, no dialog may appear.
        serve("{\"tag_name\":\"2.0\",\"html_url\":\"http://127.0.0.1/page\"}");
        start(false);
        settle();
        assertNull(Host.dialog());

        // Found while paused, it shows on the next resume; Download falls back to the page.
        Host.prepare();
        UpdateChecker.setStartupCheck(Host.context(), true);
        // The activity is built without resuming, so the startup check's answer arrives while it
        // is paused.
        ActivityController<BlackActivity> controller =
            Robolectric.buildActivity(BlackActivity.class).create().start();
        settle();
        assertNull(Host.dialog());
        controller.resume();
        AlertDialog dialog = awaitDialog("Update available");
        assertEquals("2.0 is available (you have 1.0).\n\n"
            + "Install it over this one: your settings and saves stay.", message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1/page",
            shadowOf(controller.get()).getNextStartedActivity().getDataString());

        controller.get().checkForUpdates();
        click(awaitDialog("Update available"), AlertDialog.BUTTON_NEUTRAL);
        // Here the startup check is on, but tag 2.0 was just skipped, so no dialog should appear.
        start(true);
        settle();
        assertNull(Host.dialog());
    }

    @Test
    public void versionsCompareByTheirNumbers() {
        // The versions compare part by part as numbers, so 10 beats 9, while plain text order
        // would put "1.10" before "1.9". A leading v is ignored.
        assertEquals(1, UpdateChecker.compare("v1.10", "1.9"));
        assertEquals(0, UpdateChecker.compare("v1.0", "1.0"));
    }
}
