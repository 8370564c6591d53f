/*
 * Runs the app's start once and prints what shows, for checking by eye, since it asserts nothing.
 * Optional system properties set a served release and a game image before Host.start. After a
 * one-second wait, each dialog showing is printed with its title, message and visible buttons,
 * then dismissed so that the next one can show. Last, it opens both overlays and prints their
 * texts, the latest toast and every native call logged since prepare.
 */
package com.alridex.black;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import releases.ReleasesServer;

/**
 * The start: does the host's part for BlackActivity under Robolectric and prints what shows.
 * With -Dblack.game=IMAGE the image is first copied into the app's assets folder; with
 * -Dblack.release=JSON the releases server serves that file as the latest release.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        String release = System.getProperty("black.release");
        if (release != null) {
            // Set before Host.prepare, which only fills black.update.api when it is unset, so this
            // address is kept instead of the empty server's.
            System.setProperty("black.update.api", ReleasesServer.address(ReleasesServer.start(
                Collections.singletonMap(UpdateChecker.REPO, new File(release)))));
        }
        Host.prepare();
        String game = System.getProperty("black.game");
        if (game != null) {
            Host.assets().mkdirs();
            File image = new File(game);
            // The copy keeps the image's file name and replaces an earlier copy of the same name.
            Files.copy(image.toPath(), new File(Host.assets(), image.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        }
        BlackActivity activity = Host.start().get();
        // Gives the startup update check time to answer; each dialog is shown, then closed.
        Thread.sleep(1000);
        // Each dialog is dismissed after it is printed and Host.dialog is asked again, so dialogs
        // that follow one another print in order until none shows.
        for (AlertDialog dialog; (dialog = Host.dialog()) != null; dialog.dismiss()) {
            System.out.println("Dialog: " + Host.title(dialog));
            System.out.println(shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                    AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // Unused buttons stay in the dialog but are not visible, so only the buttons in
                // use are printed.
                if (button.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }

        activity.showMenu(true);
        activity.showLayoutBar(true);
        shadowOf(Looper.getMainLooper()).idle();
        // SDL's layout is the first child of the content view, and the overlays are its children.
        ViewGroup layout = (ViewGroup) activity.<ViewGroup>findViewById(android.R.id.content)
            .getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); ++i) {
            View overlay = layout.getChildAt(i);
            if (overlay instanceof ModMenu || overlay instanceof LayoutBar) {
                System.out.println(overlay.getClass().getSimpleName() + ":");
                print(overlay);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Native calls:");
        for (String line : Host.natives()) System.out.println("  " + line);
    }

    /** Prints each text a view shows, depth first. */
    private static void print(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Line breaks become " / " so each text prints on one line, and empty texts are
            // skipped.
            if (text.length() > 0) System.out.println("  " + text.toString().replace("\n", " / "));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) print(group.getChildAt(i));
        }
    }
}
