/*
 * Builds a vertical control made of a header row (label and value readout), a control row with
 * step buttons on either side of a Slider, and a hint line that starts hidden. The title string
 * feeds three things: the label, the slider's content description and the step buttons'
 * descriptions, and setLabel keeps all three in sync. The readout methods write the header text
 * and the slider's state text together, so the printed and spoken values change at the same time.
 * One main-thread Handler drives the press-and-hold repeat for both buttons, and detaching or
 * disabling the row clears it. Call big() before the first showPercent so the smaller suffix is
 * applied.
 */
package no.sollavan.nordlys.ui;

import static no.sollavan.nordlys.ui.T.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.sollavan.nordlys.R;

/**
 * Composite: label + value readout header, a [-][slider][+] row, and an optional hint below.
 * The label also names the slider and the two step buttons. The slider's own state text is the
 * spoken readout; the header prints the value ("60%", "mixed", or free text). A disabled row is
 * dimmed as a whole. `stops(...)` sets the slider's stops, `big()` switches to a large readout,
 * and holding [-]/[+] auto-repeats the nudge (110 ms cadence after a 450 ms delay).
 */
public final class SliderRow extends LinearLayout {

    /**
     * Delay before the first repeat. The press itself already nudges once, so a short tap gives
     * exactly one step.
     */
    private static final long REPEAT_DELAY_MS = 450;
    /**
     * Holding for one second nudges at 0, 450, 560, 670, 780, 890 and 1000 ms, which is seven
     * steps.
     */
    private static final long REPEAT_EVERY_MS = 110;

    private final TextView label;
    private final TextView value;
    private final ImageButton minus;
    private final ImageButton plus;
    private final TextView hint;
    /**
     * Both step buttons share this Handler, so removeCallbacksAndMessages(null) on it cancels
     * whichever button is repeating.
     */
    private final Handler repeat = new Handler(Looper.getMainLooper());
    /** The slider, exposed for value/range wiring. */
    public final Slider slider;
    /**
     * Set only by big(). showPercent reads it to choose the spanned large layout.
     */
    private boolean big;

    public SliderRow(Context c, String title) {
        super(c);
        setOrientation(VERTICAL);
        LinearLayout head = row(c);
        label = text(c, Type.LABEL_L, ON_SURFACE, title);
        value = tnum(text(c, Type.TITLE_M, ON_SURFACE, ""));
        // This fixed 17 sp size overrides the type style's size. big() later raises it to 52 sp.
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        value.setGravity(Gravity.END);
        // A 56 dp minimum makes short values reserve the same space as longer ones, so the label's
        // width stays steady.
        value.setMinWidth(dp(c, 56));
        // The label takes the free width; the readout keeps its natural width.
        head.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(value);
        addView(head);

        LinearLayout inner = row(c);
        inner.setGravity(Gravity.CENTER_VERTICAL);

        slider = new Slider(c);
        // The title doubles as the slider's accessible name. The state text set by the show
        // methods supplies the value.
        slider.setContentDescription(title);

        minus = stepButton(c, R.drawable.ic_remove, -1);
        plus = stepButton(c, R.drawable.ic_add, +1);
        inner.addView(minus);
        // Zero width with weight 1 gives the slider all the width left after the two fixed 44 dp
        // buttons.
        inner.addView(slider, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        inner.addView(plus);
        addView(inner, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // This needs minus and plus already assigned, so it must run after both stepButton calls.
        setButtonDescriptions(title);

        hint = text(c, Type.LABEL_M, ON_SURFACE_VARIANT, "");
        // Starts GONE so an unused hint adds no height. setHint toggles the visibility.
        hint.setVisibility(GONE);
        addView(hint);
    }

    /** A step control: the given glyph in a 44 dp outlined glass circle. */
    private ImageButton stepButton(Context c, int icon, int direction) {
        ImageButton b = new ImageButton(c);
        b.setImageResource(icon);
        b.setImageTintList(ColorStateList.valueOf(ON_SURFACE));
        b.setScaleType(ImageView.ScaleType.CENTER);
        // Inset the circle so it draws smaller than the 44 dp button.
        int inset = dp(c, 4);
        InsetDrawable glass =
            new InsetDrawable(outlined(GLASS_FILL, GLASS_STROKE, 1, 999, c), inset);
        clickable(b, glass, 999);
        b.setPadding(0, 0, 0, 0);
        b.setLayoutParams(new LayoutParams(dp(c, 44), dp(c, 44)));
        // Press-and-hold steps repeatedly; each repeat nudges the slider, and the repeat clears on release.
        final Runnable[] tick = new Runnable[1];
        // The one-element array lets the lambda repost itself, because a lambda cannot refer to
        // the variable it is being assigned to.
        tick[0] = () -> { slider.nudge(direction); repeat.postDelayed(tick[0], REPEAT_EVERY_MS); };
        // The touch listener below consumes every event, so finger taps never reach this click
        // listener. It serves performClick calls, such as accessibility actions or a keyboard.
        b.setOnClickListener(v -> slider.nudge(direction));
        b.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    slider.nudge(direction);
                    // The first repeat waits REPEAT_DELAY_MS. After that, tick reschedules itself
                    // every REPEAT_EVERY_MS until it is removed.
                    repeat.postDelayed(tick[0], REPEAT_DELAY_MS);
                    return true;
                // CANCEL is handled like UP, so a gesture taken over by a scrolling parent also
                // stops the repeat.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    repeat.removeCallbacks(tick[0]);
                    return true;
                // Moves are consumed with no effect. The repeat keeps running even if the finger
                // slides off the button, until UP or CANCEL arrives.
                default:
                    return true;
            }
        });
        return b;
    }

    /** The long-press repeat is a bare Runnable chain, so it must be cancelled when the row detaches
     *  or a held button keeps nudging a detached slider. */
    @Override
    protected void onDetachedFromWindow() {
        // A null token removes every pending callback on this Handler, which covers a repeat from
        // either button.
        repeat.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private void setButtonDescriptions(String title) {
        // Both strings are format resources that take the title, so each button's name includes
        // the slider's label.
        minus.setContentDescription(getContext().getString(R.string.slider_less, title));
        plus.setContentDescription(getContext().getString(R.string.slider_more, title));
    }

    /** Set the label; the slider and -/+ button descriptions derive from it. */
    public void setLabel(String title) {
        label.setText(title);
        slider.setContentDescription(title);
        setButtonDescriptions(title);
    }

    /**
     * Returns this so setup calls can be chained.
     */
    public SliderRow stops(int[] s) {
        slider.setStops(s);
        return this;
    }

    /** Large readout: DISPLAY_S at 52 sp, bottom-aligned against the label, hidden from accessibility
     *  (the slider's state text carries the value). */
    public SliderRow big() {
        big = true;
        style(value, Type.DISPLAY_S, ON_SURFACE);
        value.setTypeface(font(getContext(), R.font.geologica_regular));
        tnum(value);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52);
        // setLineHeight exists only from API 28. Older devices keep the font's default line
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            value.setLineHeight(dp(getContext(), 56));
        }
        // The slider's state text speaks the value; the readout holds no accessibility focus of its own.
        value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Bottom-align the header row so label and number share the bottom edge.
        ((LinearLayout) value.getParent()).setGravity(Gravity.BOTTOM);
        // This 10 dp bottom padding raises the smaller label off the shared bottom edge.
        label.setPadding(0, 0, 0, dp(getContext(), 10));
        return this;
    }

    /** Show the readout as e.g. "60%", or the "mixed" tag when `mixed`; the slider's state text follows. */
    public void showPercent(int percent, boolean mixed) {
        Context c = getContext();
        // percent is the format argument of the percent string. The mixed string ignores it.
        String shown = mixed ? c.getString(R.string.mixed_value) : c.getString(R.string.percent, percent);
        if (big && !mixed) {
            // Large readout: the text after the leading digits is drawn smaller.
            SpannableString ss = new SpannableString(shown);
            // For "60%" the loop stops at i = 2, so only "%" gets the smaller size. A string with
            // no leading digits (i = 0), or one made only of digits, gets no span.
            int i = 0;
            while (i < shown.length() && Character.isDigit(shown.charAt(i))) i++;
            if (i > 0 && i < shown.length()) {
                // The true flag makes 20 a dp size rather than pixels.
                ss.setSpan(new AbsoluteSizeSpan(20, true), i, shown.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            value.setText(ss);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 52);
        } else {
            value.setText(shown);
            // Large readout: mixed drops to 22 sp, a number stays at 52 sp.
            if (big) value.setTextSize(TypedValue.COMPLEX_UNIT_SP, mixed ? 22 : 52);
        }
        // The spoken form comes from its own resource, so the announced wording can differ from
        // the printed readout.
        String spoken = mixed ? c.getString(R.string.mixed_value)
            : c.getString(R.string.percent_spoken, percent);
        slider.setStateText(spoken);
    }

    /** Show a free-text readout; `spoken` becomes the slider's state text. */
    public void showText(String shown, String spoken) {
        // The text is set as given, with no big-mode span or size change, so the current text size
        // stays.
        value.setText(shown);
        slider.setStateText(spoken);
    }

    /** Note below the slider; hidden when null/empty. */
    public void setHint(String note) {
        // Null becomes an empty string, so no stale note is left in the TextView.
        hint.setText(note == null ? "" : note);
        hint.setVisibility(note == null || note.isEmpty() ? GONE : VISIBLE);
    }

    /** Enables or disables the slider and both buttons, dims a disabled row to 0.38 alpha and stops
     *  any long-press repeat. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Each child is enabled explicitly, because a ViewGroup's setEnabled does not pass down to
        // its children.
        slider.setEnabled(enabled);
        minus.setEnabled(enabled);
        plus.setEnabled(enabled);
        // A disabled view stops sending touches to its listener, so the UP that would cancel a
        // running repeat never arrives. Clearing the Handler here ends it.
        if (!enabled) repeat.removeCallbacksAndMessages(null);
        // Alpha on the row dims every child at once.
        setAlpha(enabled ? 1f : 0.38f);
    }
}
