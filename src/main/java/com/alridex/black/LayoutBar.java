/*
 * Builds the layout editor's floating bar: a row of six buttons (reset, smaller, bigger, hide,
 * cancel, done) over a line naming the picked control and two help lines. Each button sends its
 * operation code to native code, and while the bar is shown a repeating task asks native code for
 * the editor state every 200 ms to update the label, fade unusable buttons and switch the hide
 * label. The bar hides itself when native code returns no usable state.
 */
package com.alridex.black;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The layout editor's bar: resize and visibility for the pick, and the exit. */
final class LayoutBar extends LinearLayout {
    /**
     * Operation codes passed to nativeAction, one per button.
     */
    private static final int RESET = 0, SMALLER = 1, BIGGER = 2, HIDE = 3, CANCEL = 4, DONE = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView smaller, bigger, hide, picked;
    /**
     * Written by show and hide; the refresher and button clicks check it so no refresh runs once
     * hidden.
     */
    private boolean shown;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            if (!shown) return;
            refresh();
            // Reposts itself, so refreshing continues every 200 ms until hide clears shown or
            // removes the callback.
            handler.postDelayed(this, 200);
        }
    };

    LayoutBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setVisibility(GONE);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(6), dp(6), dp(6), dp(6));
        row.setBackground(box(0xF0090806, 0x55B8944D));
        // Clickable so taps on the bar's gaps are taken by it and not by the view beneath.
        row.setClickable(true);

        row.addView(button(ui("RESET"), RESET, false), params(72));
        smaller = button("\u2212", SMALLER, false);
        bigger = button("+", BIGGER, false);
        smaller.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bigger.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.addView(smaller, params(40));
        row.addView(bigger, params(40));
        hide = button(ui("HIDE"), HIDE, false);
        row.addView(hide, params(72));
        row.addView(button(ui("CANCEL"), CANCEL, false), params(72));
        row.addView(button(ui("DONE"), DONE, true), params(72));
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Empty until the first refresh fills it with the picked control's name.
        picked = text("", 12, 0xFFDBB057);
        picked.setShadowLayer(4, 0, 0, 0xFF000000);
        picked.setPadding(0, dp(4), 0, 0);
        addView(picked);

        TextView help = text(ui("DRAG TO MOVE, PINCH OR - + TO RESIZE") + "\n"
            + ui("TAP A CONTROL, THEN HIDE OR SHOW"), 11, 0xFFE6E0D6);
        help.setGravity(Gravity.CENTER);
        help.setShadowLayer(4, 0, 0, 0xFF000000);
        addView(help);
    }

    void show() {
        shown = true;
        setVisibility(VISIBLE);
        bringToFront();
        // Removing before posting keeps repeated show calls from running two refresh loops.
        handler.removeCallbacks(refresher);
        handler.post(refresher);
    }

    void hide() {
        shown = false;
        handler.removeCallbacks(refresher);
        setVisibility(GONE);
    }

    private void refresh() {
        String[] state = nativeState();
        // Native state is three strings: the picked control's name (empty if none), "1" if it can
        // be hidden, and "1" if it is hidden; anything shorter closes the bar.
        if (state == null || state.length < 3) { hide(); return; }
        boolean hasPick = !state[0].isEmpty();
        boolean canHide = "1".equals(state[1]);
        boolean hidden = "1".equals(state[2]);
        picked.setText(hasPick ? state[0] : "");
        // INVISIBLE rather than GONE keeps the space so the help text below does not jump.
        picked.setVisibility(hasPick ? VISIBLE : INVISIBLE);
        // Resize does nothing without a pick, so those buttons are faded to 35% but stay
        // clickable.
        smaller.setAlpha(hasPick ? 1.0f : 0.35f);
        bigger.setAlpha(hasPick ? 1.0f : 0.35f);
        hide.setAlpha(canHide ? 1.0f : 0.35f);
        hide.setText(ui(hidden ? "SHOW" : "HIDE"));
    }

    private TextView button(String text, final int op, boolean done) {
        TextView view = text(text, 12, 0xFFE6E0D6);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        StateListDrawable state = new StateListDrawable();
        // Pressed state gets a lighter fill; the done button has no border in either state.
        state.addState(new int[] {android.R.attr.state_pressed},
            box(0xFF664F24, done ? 0 : 0x55B8944D));
        state.addState(new int[] {}, box(done ? 0xFF4D3B1A : 0xFF2B2414, 0));
        view.setBackground(state);
        if (done) view.setTextColor(0xFFDBB057);
        view.setClickable(true);
        view.setOnClickListener(v -> {
            nativeAction(op);
            // Refreshes right after the action so the result shows without waiting for the next
            // tick.
            if (shown) refresh();
        });
        return view;
    }

    private LinearLayout.LayoutParams params(int width) {
        // Every button is 34 dp tall and given width in dp, with 2 dp on each side.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(width), dp(34));
        p.leftMargin = p.rightMargin = dp(2);
        return p;
    }

    private static String ui(String key) {
        // Labels come from ModMenu.nativeUi with the given key.
        return ModMenu.nativeUi(key, true);
    }

    private TextView text(String value, float sp, int rgb) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(rgb);
        return view;
    }

    /**
     * Colors are ARGB; a stroke of 0 means no border.
     */
    private GradientDrawable box(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    private int dp(float dips) {
        // Rounds to the nearest pixel: 40 dp at density 2.625 gives 105.5, truncated to 105.
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static native String[] nativeState();
    private static native void nativeAction(int op);
}
