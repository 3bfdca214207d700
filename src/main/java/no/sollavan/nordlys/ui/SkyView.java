/*
 * A View hands all of its drawing to SkyPainter with the current Spec and a time in seconds, and
 * redraws itself about every 33 ms while the sky should move. setSpec swaps specs instantly when
 * their keys differ and restarts the preview clock only when the custom recipe id changes.
 * nightWindow optionally insets the drawing area and rounds its corners. There is no separate
 * timer: each onDraw decides whether to post the next frame, so any stop condition ends the loop,
 * and a single invalidate from setSpec, nightWindow or setPaused(false) starts it again.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import java.util.Objects;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.CustomRecipes;

/**
 * Sky view — SkyPainter in a View. Spec switches are instant.
 *
 * Frame pacing: postInvalidateDelayed every 33 ms. The loop stops itself when the slot is
 * off, reduced motion is on, the view is paused, or it isn't visible on screen.
 * setPaused() gives page-level control over the loop.
 */
public final class SkyView extends View {

    private final SkyPainter painter;

    /**
     * Starts from a default Spec so spec.key() and spec.on are never read from null.
     */
    private SkyPainter.Spec spec = new SkyPainter.Spec();
    private float windowRadiusDp;
    private boolean paused;

    // Preview playback clock restarts when the custom id changes.
    private long animStartMs;

    public SkyView(Context context) {
        super(context);
        animStartMs = SystemClock.uptimeMillis();
        painter = new SkyPainter(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setSpec(SkyPainter.Spec s) {
        // Specs with equal keys are ignored, so repeated syncs neither reset the clock nor redraw.
        // s must not be null.
        if (s.key().equals(spec.key())) {
            return;
        }
        // Only a change of customId restarts the clock. Changing other fields keeps a preview
        // running where it was.
        if (!Objects.equals(s.customId, spec.customId)) {
            animStartMs = SystemClock.uptimeMillis();
        }
        spec = s;
        invalidate();
    }

    public SkyPainter.Spec spec() {
        return spec;
    }

    /** Clip sky drawing to a rounded, inset window; 0 = no clip. */
    public SkyView nightWindow(float radiusDp) {
        this.windowRadiusDp = radiusDp;
        invalidate();
        return this;
    }

    /**
     * Stop the frame loop, and resume on false — one invalidate restarts the loop when it is
     * still wanted.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            invalidate();
        }
    }

    /** Should the frame loop be running right now? */
    public boolean animating() {
        // Same conditions as the loop in onDraw, minus the finished-one-shot and visible-rect
        // checks. It can therefore be true after a one-shot preview has stopped.
        return !T.reducedMotion(getContext()) && !paused && spec.on && isShown();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean reduced = T.reducedMotion(getContext());
        boolean live = spec.customId != null;
        // Reduced motion freezes on one still time: the custom recipe's own still time, or
        // 2.4 s for built-in skies. Otherwise every sky runs from its own start clock.
        float time = reduced
                ? (live ? CustomRecipes.stillSec(spec.customId) : 2.4f)
                : (SystemClock.uptimeMillis() - animStartMs) / 1000f;
        // Custom previews are scaled by their speed setting.
        if (live && !reduced) {
            time *= CustomRecipes.previewTimeScale(spec.customSpeed);
        }
        int clip = windowRadiusDp > 0
                ? getResources().getDimensionPixelSize(R.dimen.night_window_inset)
                : 0;
        if (clip > 0) {
            // With a 300x400 view and, say, a 16 px inset, the painter draws 268x368 from a
            // translated origin inside the rounded clip.
            int w = getWidth() - 2 * clip;
            int h = getHeight() - 2 * clip;
            float r = T.dp(getContext(), windowRadiusDp);
            canvas.save();
            clipPath.reset();
            clipPath.addRoundRect(clip, clip, clip + w, clip + h, r, r, Path.Direction.CW);
            canvas.clipPath(clipPath);
            canvas.translate(clip, clip);
            painter.draw(canvas, w, h, spec, time);
            canvas.restore();
        } else {
            painter.draw(canvas, getWidth(), getHeight(), spec, time);
        }
        // Keep repainting while anything in the sky advances. A looping recipe is endless; a
        // one-shot stops at the end of its preview cycle.
        boolean moving = !live || CustomRecipes.isLoop(spec.customId)
                || time < CustomRecipes.previewCycleSec(spec.customId);
        // getGlobalVisibleRect is false when the view is wholly clipped or off screen, so
        // scrolled-away skies stop repainting.
        if (!reduced && !paused && spec.on && moving && isShown()
                && getGlobalVisibleRect(visible)) {
            postInvalidateDelayed(33L);
        }
    }

    // Reused instead of allocating per frame. The visible rect also shuts the loop off while
    // the view is scrolled out or off screen.
    private final android.graphics.Path clipPath = new android.graphics.Path();
    private final Rect visible = new Rect();
}
