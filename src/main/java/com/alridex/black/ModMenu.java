/*
 * Builds the mod menu: a full-screen overlay over SDL's layout holding a column of entries for
 * the Java-side actions, settings backup and restore, the manual update check and the
 * startup-check switch, and a close entry. Entries take taps; while the menu is open it also takes
 * keys first: the D-pad moves the focus, A, the D-pad centre or Enter choose, B or Back close.
 * Its labels come from native code, like the layout editor bar's.
 */
package com.alridex.black;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The in-game mod menu overlay. */
final class ModMenu extends FrameLayout {
    private final BlackActivity activity;
    private final List<TextView> entries = new ArrayList<>();
    private final TextView startup;
    /** The entry that keys act on. */
    private int focus;

    ModMenu(BlackActivity activity) {
        super(activity);
        this.activity = activity;
        setVisibility(GONE);
        setBackgroundColor(0x99000000);
        // Clickable so taps beside the entries are taken by the menu and not by the game beneath.
        setClickable(true);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(6), dp(6), dp(6), dp(6));
        column.setBackground(box(0xF0090806, 0x55B8944D));
        entry(column, "BACK UP SETTINGS", () -> SettingsBackup.backup(activity));
        entry(column, "RESTORE SETTINGS", () -> SettingsBackup.restore(activity));
        entry(column, "CHECK FOR UPDATES", activity::checkForUpdates);
        startup = entry(column, "", () -> {
            activity.setStartupCheckEnabled(!activity.isStartupCheckEnabled());
            showStartup();
        });
        entry(column, "CLOSE", this::close);
        addView(column, new LayoutParams(dp(260), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void open() {
        showStartup();
        focus(0);
        setVisibility(VISIBLE);
        bringToFront();
    }

    void close() {
        setVisibility(GONE);
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    /** Acts on a key while open; true when the menu consumed it. */
    boolean onKey(KeyEvent event) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Moves on each down, repeats included, and wraps around at either end.
                if (down) {
                    int step = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                    focus((focus + step + entries.size()) % entries.size());
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Choosing and closing act on the release, so the press is consumed here too and
                // no lone release reaches the game.
                if (!down) entries.get(focus).performClick();
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
                if (!down) close();
                return true;
            default:
                return false;
        }
    }

    private void focus(int index) {
        entries.get(focus).setSelected(false);
        focus = index;
        entries.get(focus).setSelected(true);
    }

    private void showStartup() {
        startup.setText(ui("CHECK FOR UPDATES AT STARTUP") + ": "
            + ui(activity.isStartupCheckEnabled() ? "ON" : "OFF"));
    }

    private TextView entry(LinearLayout column, String key, Runnable action) {
        TextView view = new TextView(getContext());
        view.setText(ui(key));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(0xFFE6E0D6);
        view.setGravity(Gravity.CENTER);
        // The focused entry shows like a pressed one.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] {android.R.attr.state_pressed}, box(0xFF664F24, 0x55B8944D));
        state.addState(new int[] {android.R.attr.state_selected}, box(0xFF664F24, 0x55B8944D));
        state.addState(new int[] {}, box(0xFF2B2414, 0));
        view.setBackground(state);
        view.setClickable(true);
        view.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        p.topMargin = p.bottomMargin = dp(2);
        column.addView(view, p);
        entries.add(view);
        return view;
    }

    private GradientDrawable box(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    private int dp(float dips) {
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static String ui(String key) {
        return nativeUi(key, true);
    }

    /** The interface text for a key, from the game; upper case when asked. */
    static native String nativeUi(String key, boolean upper);
}
