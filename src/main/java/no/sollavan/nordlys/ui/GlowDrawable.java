/*
 * Draws a radial glow in the lamp colour across its bounds. setLight() and setCenter() store
 * state, mark the cached shader dirty and invalidate. draw() rebuilds the RadialGradient only when
 * dirty, so repeated draws with unchanged state reuse it. Suppression forces the drawn alpha to
 * zero without touching the light state.
 */
package no.sollavan.nordlys.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Soft radial glow in the light's colour, drawn behind the lamp.
 *
 * - brightness affects only part of the intensity (floor 45%), so a dim lamp still reads lit;
 * - three stops (centre / mid-fade / transparent) give a smooth fade;
 * - nothing is drawn while suppressed or when the light is off.
 */
public final class GlowDrawable extends Drawable {

    /** Maximum centre alpha on dark surfaces. */
    public static final float ALPHA_DARK = 0.28f;
    /** Maximum centre alpha on light surfaces. */
    public static final float ALPHA_LIGHT = 0.14f;
    /** Share of the maximum alpha kept at zero brightness. */
    public static final float BRI_FLOOR = 0.45f;

    /**
     * Chosen once in the constructor from the dark flag.
     */
    private final float alphaMax;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private int color;
    private float bri;
    private boolean on;
    private boolean suppressed;
    private float cxFrac = 0.5f;
    private float cyPx, radiusPx;
    /**
     * Set by light, centre and bounds changes. Suppression leaves it alone, because un-suppressing
     * yields the same alpha the cached shader already holds.
     */
    private boolean dirty = true;

    public GlowDrawable(boolean dark) {
        this.alphaMax = dark ? ALPHA_DARK : ALPHA_LIGHT;
    }

    /** Centre alpha for a state. OFF/unlit → 0. Lit → floored at {@link #BRI_FLOOR} of alphaMax. */
    public static float centerAlpha(float alphaMax, float bri01, boolean lit) {
        if (!lit) return 0f;
        float b = Math.max(0f, Math.min(1f, bri01));
        // Brightness is clamped to 0–1 first. With alphaMax 0.28: bri 0.5 gives 0.28 × (0.45 +
        // 0.55 × 0.5) ≈ 0.203, bri 0 gives 0.126 and bri 1 gives 0.28.
        return alphaMax * (BRI_FLOOR + (1f - BRI_FLOOR) * b);
    }

    public void setLight(int rgb888, float bri01, boolean lit) {
        // Uses exact equality, so a repeat call with identical values skips the rebuild and the
        // invalidate.
        if (this.color == rgb888 && this.bri == bri01 && this.on == lit) return;
        this.color = rgb888;
        this.bri = bri01;
        this.on = lit;
        dirty = true;
        invalidateSelf();
    }

    /** Gradient centre/radius within the drawable's bounds: x as a fraction, y/r in px. */
    public void setCenter(float cxFrac, float cyPx, float radiusPx) {
        if (this.cxFrac == cxFrac && this.cyPx == cyPx && this.radiusPx == radiusPx) return;
        this.cxFrac = cxFrac;
        this.cyPx = cyPx;
        this.radiusPx = radiusPx;
        dirty = true;
        invalidateSelf();
    }

    /** Hides the glow without changing the light state. */
    public void setSuppressed(boolean s) {
        if (suppressed != s) {
            suppressed = s;
            invalidateSelf();
        }
    }

    public boolean isLit() {
        return on && !suppressed;
    }

    /** Centre alpha currently drawn. */
    public float alpha() {
        return suppressed ? 0f : centerAlpha(alphaMax, bri, on);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        dirty = true;
    }

    @Override
    public void draw(Canvas canvas) {
        float a = alpha();
        // A zero alpha or radius draws nothing. The early return leaves dirty set, so the shader
        // is built on the next visible draw.
        if (a <= 0f || radiusPx <= 0f) return;
        Rect b = getBounds();
        float cx = b.left + b.width() * cxFrac;
        float cy = b.top + cyPx;
        if (dirty) {
            // Full alpha at the centre, 45% of it at 0.45 of the radius, and the same RGB with the
            // alpha byte cleared at the edge, so only alpha fades. CLAMP carries the transparent
            // edge over the rest of the rect.
            paint.setShader(new RadialGradient(cx, cy, radiusPx,
                    new int[]{T.withAlpha(color, a), T.withAlpha(color, a * 0.45f), color & 0x00FFFFFF},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            dirty = false;
        }
        canvas.drawRect(b, paint);
    }

    /**
     * The Drawable alpha is ignored; only a colour filter reaches the paint.
     */
    @Override
    public void setAlpha(int a) { /* driven by colour alpha */ }

    @Override
    public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }

    /**
     * Always reported as translucent, since the gradient fades to transparent.
     */
    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
