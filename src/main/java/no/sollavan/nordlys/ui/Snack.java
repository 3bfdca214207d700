/*
 * Shows a short-lived message bar by adding it as the last child of the activity's
 * android.R.id.content frame, so it draws over the screen's content. The only state kept between
 * calls is the one pending message used by later and showPending. show looks up any earlier bar by
 * its "snack" tag and removes it before adding the new one. Each bar schedules its own timed
 * dismiss, which does nothing once that bar is gone. All methods change views and so must run on
 * the UI thread.
 */
package no.sollavan.nordlys.ui;

import static no.sollavan.nordlys.ui.T.*;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The snackbar: an inverse-surface bar anchored to the bottom of the content area, a message with an
 * optional text action to its right, dismissing itself after {@link #SHOW_MS}. The bar lifts above the
 * bottom bar/IME inset. Slides in unless reduced motion is on. One message at a time.
 */
public final class Snack {

    /** Default time a snack-bar stays up. */
    private static final long SHOW_MS = 5000;

    /**
     * No instances are made; all state is static.
     */
    private Snack() {}

    /** A message queued for the next screen (see {@link #later}). */
    private static String pending;

    /** Queue a snack-bar to show on the next activity that calls {@link #showPending}. */
    public static void later(String message) { pending = message; }

    /** If a {@link #later} snack-bar is queued, show it on the given screen. */
    static void showPending(Activity a) {
        // later overwrites pending, so only the newest queued message survives. Clearing it before
        // show makes that message appear on exactly one screen.
        if (pending == null) return;
        String m = pending;
        pending = null;
        show(a, m, null, null);
    }

    /** Show `message` at the bottom of the activity's content area; if `action` is non-null it becomes a
     *  text button that dismisses the bar and then runs `onAction`. Replaces any snack-bar already
     *  showing and stays for {@link #SHOW_MS}. */
    public static void show(Activity a, CharSequence message, String action, Runnable onAction) {
        // Delegates with the default duration.
        show(a, message, action, onAction, SHOW_MS);
    }

    /** As {@link #show(Activity, CharSequence, String, Runnable)}, but on screen for `durationMs`
     *  ({@link #SHOW_MS} when not positive). The delayed dismiss only removes this bar while it is
     *  still attached. */
    public static void show(Activity a, CharSequence message, String action, Runnable onAction,
                            long durationMs) {
        ViewGroup content = a.findViewById(android.R.id.content);

        // One at a time: drop any existing snack-bar, found by its tag.
        View existing = content.findViewWithTag("snack");
        // findViewWithTag matches the tag by equals across content and its descendants. The
        // removed bar's own scheduled dismiss later finds no parent and does nothing.
        if (existing != null) content.removeView(existing);

        LinearLayout bar = row(a);
        bar.setTag("snack");
        bar.setBackground(rect(INVERSE_SURFACE, 8f, a));
        bar.setPadding(dp(a, 16), dp(a, 4), dp(a, 8), dp(a, 4));
        bar.setMinimumHeight(dp(a, 48));

        TextView msg = text(a, Type.BODY_M, INVERSE_ON, message);
        msg.setPadding(0, dp(a, 10), 0, dp(a, 10));
        // Zero width with weight 1 lets the message wrap while the action keeps its natural width.
        bar.addView(msg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (action != null) {
            TextView act = text(a, Type.LABEL_L, INVERSE_ACTION, action);
            act.setGravity(Gravity.CENTER);
            act.setPadding(dp(a, 12), 0, dp(a, 12), 0);
            act.setMinWidth(dp(a, 48));
            clickable(act, rect(Color.TRANSPARENT, 8f, a), 8f);
            act.setOnClickListener(v -> {
                // The bar is removed before onAction runs, so a new snack shown from onAction is
                // left in place.
                dismiss(content, bar);
                if (onAction != null) onAction.run();
            });
            bar.addView(act, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(a, 48)));
        }

        // The polite live region lets accessibility services read changes to the bar without
        // interrupting current speech.
        bar.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Lift above the bottom system bar / IME inset of this window.
        WindowInsets ci = content.getRootWindowInsets();
        // Insets are null when content is not attached, which gives no lift. The lift is read only
        // once, so later IME or system bar changes do not move a bar that is already showing.
        int lift = ci == null ? 0 : Compat.barsImeBottom(ci);
        // With a lift of 0 the bar sits 16 dp above the bottom. With a 48 dp inset it sits 64 dp
        // up.
        params.setMargins(dp(a, 16), 0, dp(a, 16), dp(a, 16) + lift);
        content.addView(bar, params);

        if (!reducedMotion(a)) { // 24 dp slide-up with fade over 300 ms
            // The bar starts 24 dp lower and fully transparent, then animates to its resting
            // place.
            bar.setTranslationY(dp(a, 24));
            bar.setAlpha(0f);
            bar.animate().translationY(0f).alpha(1f).setDuration(300)
                .setInterpolator(new PathInterpolator(0.05f, 0.7f, 0.1f, 1f)).start();
        }

        // Message and action are spoken together, for example "Saved, Undo". String concatenation
        // drops any spans in message.
        bar.announceForAccessibility(message + (action != null ? ", " + action : ""));
        // A non-positive duration falls back to SHOW_MS, so 0 gives 5000 ms.
        bar.postDelayed(() -> dismiss(content, bar), durationMs > 0 ? durationMs : SHOW_MS);
    }

    private static void dismiss(ViewGroup content, View bar) {
        // Both the timer and the action button can call this. The parent check turns the second
        // call into a no-op.
        if (bar.getParent() != null) content.removeView(bar); // guard: already dismissed/replaced
    }
}
