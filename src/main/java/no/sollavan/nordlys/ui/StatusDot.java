/*
 * Draws a fixed-size round indicator whose look depends on the current Kind, and repaints when set
 * changes the kind or the colour. A ValueAnimator drives phase only for SEARCHING, only while the
 * view is attached, and only when reduced motion is off. Attach, detach and set all go through
 * updatePulse, so the animator exists exactly in that state. onDraw reads phase to scale the
 * searching dot's opacity and size.
 */
package no.sollavan.nordlys.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * An 8 dp status indicator: a solid dot for LIGHT, an open ring for RING, a pulsing muted dot for
 * SEARCHING (static under reduced motion), solid grey for GREY.
 * Decorative: not important for accessibility.
 */
public final class StatusDot extends View {

    public enum Kind { LIGHT, RING, SEARCHING, GREY }

    /**
     * Starts as SEARCHING, so a newly attached dot pulses until set is called.
     */
    private Kind kind = Kind.SEARCHING;
    private int color = T.PRIMARY;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator pulse;
    private float phase = 1f; // 1→0 drives searching opacity+radius

    public StatusDot(Context c) {
        super(c);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Set the indicator kind and colour. The colour is used by LIGHT only when STATUS_DOT_LIGHT is set;
     *  otherwise LIGHT draws STATUS_CONNECTED. */
    public void set(Kind k, int color) {
        // Unchanged input returns early and skips a needless repaint. A running pulse is never
        // restarted, because updatePulse only creates one when none exists.
        if (k == this.kind && color == this.color) return;
        this.kind = k;
        this.color = color;
        updatePulse();
        invalidate();
    }

    @Override
    protected void onMeasure(int ws, int hs) {
        // The measure specs are ignored and the view is always an 8 dp square, which lets onDraw
        // use cx as the full radius.
        int d = T.dp(getContext(), 8);
        setMeasuredDimension(d, d);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pulse can only start here, because updatePulse requires isAttachedToWindow.
        updatePulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops the infinite animator from redrawing a view that is off
        // screen.
        stopPulse();
        super.onDetachedFromWindow();
    }

    private void updatePulse() {
        // Pulse only while searching, attached and motion is allowed.
        boolean animate = kind == Kind.SEARCHING
            && isAttachedToWindow() && !T.reducedMotion(getContext());
        // The pulse == null check prevents a second animator when one is already running.
        if (animate && pulse == null) {
            pulse = ValueAnimator.ofFloat(1f, 0f);
            // 900 ms per direction with REVERSE gives a 1.8 s full cycle, with phase going 1→0 and
            // then 0→1.
            pulse.setDuration(900);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
            pulse.start();
        } else if (!animate) {
            stopPulse();
        }
    }

    private void stopPulse() {
        if (pulse != null) { pulse.cancel(); pulse = null; }
        // Resetting phase to 1 makes a SEARCHING dot that is not animating draw at full size and
        // full alpha.
        phase = 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        switch (kind) {
            case LIGHT:
                p.setStyle(Paint.Style.FILL);
                // With STATUS_DOT_LIGHT the caller's colour is drawn, otherwise the constant connected colour.
                p.setColor(T.STATUS_DOT_LIGHT ? color : T.STATUS_CONNECTED);
                canvas.drawCircle(cx, cy, cx, p);
                break;
            case RING:
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(T.dp(getContext(), 1.5f));
                p.setColor(T.ON_SURFACE_VARIANT); // neutral grey ring
                // The radius is reduced by half the stroke width, so the ring's outer edge meets
                // the view bounds instead of being clipped.
                canvas.drawCircle(cx, cy, cx - p.getStrokeWidth() / 2f, p);
                break;
            case SEARCHING:
                p.setStyle(Paint.Style.FILL);
                // At phase 1 the dot has alpha 1.0 and radius cx. At phase 0 it has alpha 0.35 and
                // radius 0.7·cx. Phase 0.5 gives alpha 0.675 and radius 0.85·cx.
                p.setColor(T.withAlpha(T.ON_SURFACE_VARIANT, 0.35f + 0.65f * phase)); // muted grey
                canvas.drawCircle(cx, cy, cx * (0.7f + 0.3f * phase), p);
                break;
            case GREY:
                p.setStyle(Paint.Style.FILL);
                p.setColor(T.STATUS_GREY);
                canvas.drawCircle(cx, cy, cx, p);
                break;
        }
    }
}
