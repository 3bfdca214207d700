/*
 * A hand-drawn horizontal slider shows a rounded track filled up to the value, optional labelled
 * marks, and a thumb with a halo while dragging. Values come from touch drags, D-pad left and
 * right, and accessibility scroll and set-progress actions. All of them clamp to [min, max],
 * follow the optional stops through Percent, and report through one Listener. fromUser is false
 * for intermediate drag updates and true on release, key and accessibility changes, so listeners
 * can persist only on true; setValue syncs the value silently.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.Percent;

/**
 * Shared slider. IMPORTANT: onValue may fire many times per second during drag —
 * any persisting wiring must coalesce (save only on release).
 */
public final class Slider extends View {

    public interface Listener {
        void onValue(Slider s, int value, boolean fromUser);
    }

    private int min = 0;
    private int max = 100;
    /**
     * Starts at 0 whatever the range. setValue and user changes clamp it, but setRange leaves it
     * as it is.
     */
    private int value;
    private int[] stops;     // snapping + nudging follow these instead of stepSize
    private int stepSize = 1;
    /**
     * Parallel arrays: onDraw reads markLabels[i] for each markValues index, so the labels must be
     * at least as long as the values.
     */
    private int[] markValues = new int[0];
    private String[] markLabels = new String[0];
    private Listener listener;
    /**
     * True from ACTION_DOWN until UP or CANCEL. While set, setValue is ignored and the halo is
     * drawn.
     */
    private boolean dragging;

    private final Paint active = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactive = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markText = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Slider(Context context) {
        super(context);
        // active and thumb are recoloured on every draw to reflect the enabled state. The other
        // colours are fixed here.
        active.setColor(T.PRIMARY);
        inactive.setColor(T.TRACK);
        thumb.setColor(T.PRIMARY);
        thumbRing.setColor(T.THUMB);
        halo.setColor(T.withAlpha(T.PRIMARY, 0.16f));
        mark.setColor(T.SLIDER_MARK);
        markText.setColor(T.SURFACE_HIGH);
        markText.setTextSize(T.dp(context, 10.0F));
        markText.setTypeface(T.font(context, R.font.geologica_medium));
        markText.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
        T.focusRing(this, 12.0F);
        setMinimumHeight(T.dp(context, 48.0F));
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    /** Sorted stop values. null = plain stepSize behavior. */
    public void setStops(int[] s) {
        // Kept by reference and handed to Percent.snap and Percent.step. Changing the array later
        // changes behaviour without an invalidate.
        stops = s;
    }

    public void setStepSize(int step) {
        // Values below 1 are raised to 1, so a nudge without stops always moves unless it is
        // already at a bound.
        this.stepSize = Math.max(1, step);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public boolean isDragging() {
        return dragging;
    }

    public int value() {
        return value;
    }

    /**
     * Set without firing the listener (syncing from state must not write back and loop).
     * Ignored mid-drag.
     */
    public void setValue(int v) {
        if (dragging) {
            return;
        }
        // Clamped without calling the listener.
        value = Math.max(min, Math.min(max, v));
        invalidate();
    }

    public void setMarks(int[] values, String[] labels) {
        this.markValues = values;
        this.markLabels = labels;
        invalidate();
    }

    public void setStateText(String text) {
        // setStateDescription exists only from API 30, so on older releases the text is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStateDescription(text);
        }
    }

    /** +/-1 key step — next stop when stepped, plain ±stepSize otherwise. */
    public void nudge(int direction) {
        if (!isEnabled()) {
            return;
        }
        // Without stops, value 40, stepSize 5 and direction -1 give 35. The result is clamped, and
        // the listener fires even when clamping leaves the value unchanged at a bound.
        int step = stops != null
                ? Percent.step(stops, value, direction)
                : value + (direction > 0 ? stepSize : -stepSize);
        value = Math.max(min, Math.min(max, step));
        invalidate();
        if (listener != null) {
            listener.onValue(this, value, true);
        }
        sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_SELECTED);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The height is always 48 dp whatever hSpec allows. The width follows the default
        // measurement.
        int h = T.dp(getContext(), 48.0F);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), wSpec), h);
    }

    private float thumbR() {
        return T.dp(getContext(), 14.0F);
    }

    /**
     * The track spans x0 to x1, inset by the thumb radius plus padding, so value positions never
     * sit on the padding.
     */
    private float x0() {
        return thumbR() + getPaddingLeft();
    }

    private float x1() {
        return getWidth() - thumbR() - getPaddingRight();
    }

    private float xFor(int v) {
        float x0 = x0();
        float x1 = x1();
        // Linear map: with min 0, max 100, x0 20 and x1 220, a value of 25 lands at 20 +
        // 200*25/100 = 70. max(1, …) keeps an empty range from dividing by zero.
        return x0 + (x1 - x0) * (v - min) / Math.max(1, max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Context context = getContext();
        float cy = getHeight() / 2f;
        float track = T.dp(context, 8.0F);
        float tr = track / 2f;
        float xVal = xFor(value);

        active.setColor(isEnabled() ? T.PRIMARY : T.ON_SURFACE_DISABLED);
        thumb.setColor(isEnabled() ? T.PRIMARY : T.ON_SURFACE_DISABLED);

        // track
        canvas.drawRoundRect(x0(), cy - tr, x1(), cy + tr, tr, tr, inactive);
        // The filled part is drawn only when the value sits past the start of the track.
        if (xVal > x0()) {
            canvas.drawRoundRect(x0(), cy - tr, xVal, cy + tr, tr, tr, active);
        }

        // stop marks with their labels
        float mr = T.dp(context, 8.0F);
        for (int i = 0; i < markValues.length; i++) {
            float mx = xFor(markValues[i]);
            canvas.drawCircle(mx, cy, mr, mark);
            // Offsets the baseline by half the ascent plus descent so the label is centred
            // vertically on the mark.
            float ty = cy - (markText.descent() + markText.ascent()) / 2f;
            canvas.drawText(markLabels[i], mx,
                    ty, markText);
        }

        // thumb + drag halo (hidden at rest)
        float thr = T.dp(context, 14.0F);
        if (dragging) {
            canvas.drawCircle(xVal, cy, thr + T.dp(context, 7.0F), halo);
        }
        // The shadow is set only for the ring and cleared afterwards, so the inner dot draws
        // without it.
        thumbRing.setShadowLayer(T.dp(context, 2.0F), 0,
                T.dp(context, 1.0F), 0x33000000);
        canvas.drawCircle(xVal, cy, thr, thumbRing);
        thumbRing.clearShadowLayer();
        canvas.drawCircle(xVal, cy, T.dp(context, 4.5f), thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep the parent from intercepting the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                update(e.getX(), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(e.getX(), false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // UP and CANCEL both take the final x and pass release=true, so the listener fires
                // once more even if the value did not change; this is the save-on-release signal.
                update(e.getX(), true);
                return true;
            default:
                return false;
        }
    }

    private void update(float x, boolean release) {
        // With x0 20 and x1 220, a touch at x 120 gives frac 0.5, and with min 0 and max 100 that
        // makes raw 50 before snapping. Touches beyond either end clamp to 0 or 1.
        float frac = (x - x0()) / Math.max(1f, x1() - x0());
        frac = Math.max(0f, Math.min(1f, frac));
        int raw = Math.round(min + frac * (max - min));
        int nv = stops != null ? Percent.snap(stops, raw) : raw;  // snap to stops
        boolean changed = nv != value;
        value = nv;
        invalidate();
        // Mid-drag, only changed values are reported. On release the listener always fires.
        if (listener != null && (changed || release)) {
            listener.onValue(this, nv, release);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only left and right are handled, and only while enabled. Every other key goes to the
        // default handling.
        if (isEnabled() && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            nudge(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(android.view.accessibility.AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as a SeekBar with an int range, so screen readers announce a slider with its
        // current value.
        info.setClassName("android.widget.SeekBar");
        info.setRangeInfo(android.view.accessibility.AccessibilityNodeInfo.RangeInfo.obtain(
                android.view.accessibility.AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
                min, max, value));
        if (isEnabled()) {
            info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
            info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            // The scroll actions go through nudge, which ignores them when the view is disabled
            // but still reports them as handled.
            nudge(1);
            return true;
        }
        if (action == android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            nudge(-1);
            return true;
        }
        if (action == android.R.id.accessibilityActionSetProgress
                && args != null && isEnabled()) {
            // The requested progress is rounded, snapped to stops when present, clamped, and
            // reported as a user change, matching a drag release.
            int v = Math.round(args.getFloat(
                    android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE));
            v = stops == null ? v : Percent.snap(stops, v);
            value = Math.max(min, Math.min(max, v));
            invalidate();
            if (listener != null) {
                listener.onValue(this, value, true);
            }
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }

}
