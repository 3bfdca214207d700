/*
 * Maps a CustomRecipes.SunPose from normalized values onto a fixed lamp stage, derives a sun
 * colour from a palette, and paints the sun as three stacked radial gradients. lampX, lampY and
 * lampR give the centre and radius that callers pass to draw, together with sunColor's result. The
 * class keeps no state and only borrows the caller's Paint.
 */
package no.sollavan.nordlys.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import no.sollavan.nordlys.core.CustomRecipes;

/** Lamp geometry and sun-disc painting. */
public final class SunSky {

    private SunSky() {
    }

    /** Lamp stage geometry in stage-local pixels; a normalized sun pose maps into it. */
    public static final float LAMP_HORIZON_Y = 280f;
    /**
     * In screen coordinates y grows downward, so the sky top has a smaller y than the horizon.
     */
    public static final float LAMP_SKY_TOP = 125f;
    public static final float LAMP_X0 = 220f;
    public static final float LAMP_X1 = 800f;
    public static final float LAMP_R = 78f;

    public static float lampX(CustomRecipes.SunPose pose) {
        // Linear map: pose.x 0 gives 220, 1 gives 800, and 0.5 gives 220 + 0.5·580 = 510. Values
        // outside 0..1 are not clamped.
        return LAMP_X0 + pose.x * (LAMP_X1 - LAMP_X0);
    }

    public static float lampY(CustomRecipes.SunPose pose) {
        // pose.y 0 puts the centre at the sky top (125) and 1 on the horizon (280), so 0.5 gives
        // 202.5.
        return LAMP_SKY_TOP + pose.y * (LAMP_HORIZON_Y - LAMP_SKY_TOP);
    }

    public static float lampR(CustomRecipes.SunPose pose) {
        // pose.radius scales the 78 px base radius, so 0.5 gives 39.
        return pose.radius * LAMP_R;
    }

    /** Sun hue = the palette's second stop pushed toward a golden amber, with a floor on perceived
     *  brightness so the disc stays warm against a dark sky. */
    public static int sunColor(int[] palette) {
        // A null palette or one with a single stop falls back to a fixed colour.
        int warm = palette != null && palette.length > 1 ? palette[1] : 0xFFFFB020;
        // Worked example: if the second stop is black, the 0.38 blend gives RGB (97, 73, 43) with
        // luma 77, so the middle branch below applies.
        int c = mix(warm | 0xFF000000, 0xFFFFC070, 0.38f);
        int l = luma(c);
        // Results darker than luma 48 get the stronger 0.62 blend, results from 48 to 89 get 0.35,
        // and luma 90 or more is returned unchanged.
        if (l < 48) c = mix(c, 0xFFFF8A30, 0.62f);
        else if (l < 90) c = mix(c, 0xFFFFC070, 0.35f);
        return c;
    }

    /**
     * Draw sun disc + glow in stage coordinates. Nothing is drawn when r or strength is not positive
     * or pose is null.
     *
     * strength scales the glow (pose.glow * strength, clamped to 0..1.15); pose.shimmer slightly
     * enlarges the disc.
     */
    public static void draw(Canvas c, Paint paint, float cx, float cy, float r,
                            int sunColor, int palette1, float strength,
                            CustomRecipes.SunPose pose) {
        if (r <= 0f || strength <= 0f || pose == null) return;
        // With glow at most 1.15, the outer halo's alpha peaks at 0.46 and the inner glow's at
        // 0.828, so both stay below full opacity.
        float glow = Math.max(0f, Math.min(1.15f, pose.glow * strength));
        float shim = pose.shimmer;
        // shimmer 1 enlarges the disc by 4.5%, so r = 78 becomes 81.51.
        float drawR = r * (1f + shim * 0.045f);

        paint.setStyle(Paint.Style.FILL);
        // Outer halo out to 3.5 × drawR: sun colour at the centre, the palette colour at 42% of
        // the radius, transparent at the rim.
        paint.setShader(new RadialGradient(cx, cy, drawR * 3.5f,
            new int[]{T.withAlpha(sunColor, 0.4f * glow),
                T.withAlpha(palette1 | 0xFF000000, 0.16f * glow), 0x00000000},
            new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, drawR * 3.5f, paint);

        // Inner glow out to 1.75 × drawR, fading a whitened sun colour to transparent.
        paint.setShader(new RadialGradient(cx, cy, drawR * 1.75f,
            T.withAlpha(mix(sunColor, 0xFFFFFFFF, 0.4f), 0.72f * glow), T.withAlpha(sunColor, 0f),
            Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, drawR * 1.75f, paint);

        // The disc itself is opaque: a whitened core, the sun colour at 55% of the radius, and a
        // blend toward the palette colour at the edge.
        paint.setShader(new RadialGradient(cx, cy, drawR,
            new int[]{mix(sunColor, 0xFFFFFFFF, 0.58f), sunColor,
                mix(sunColor, palette1 | 0xFF000000, 0.28f)},
            new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, drawR, paint);
        // The Paint belongs to the caller, so the shader is cleared to keep the last gradient out
        // of its next draw.
        paint.setShader(null);
    }

    static int mix(int a, int b, float t) {
        // Alpha of both inputs is ignored, and Color.rgb returns an opaque colour.
        int ar = Color.red(a), ag = Color.green(a), ab = Color.blue(a);
        int br = Color.red(b), bg = Color.green(b), bb = Color.blue(b);
        // Each channel is interpolated linearly: t 0 gives a and t 1 gives b. The clamps keep
        // results within 0..255 even when t is outside 0..1.
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int bl = Math.round(ab + (bb - ab) * t);
        return Color.rgb(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)),
            Math.max(0, Math.min(255, bl)));
    }

    static int luma(int c) {
        // A weighted channel sum whose weights add up to 1, so the result stays in 0..255 and
        // white gives 255.
        return Math.round(0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c));
    }
}
