/*
 * Renders an animated sky into an Android Canvas from a Spec, then overlays a landscape silhouette
 * whose rim is tinted to match. draw and paintSky clear to the background colour and reach the
 * glow through paintSkyContent or a switch over the built-in patterns (curtain, waves, breathe,
 * flow); custom recipes take their time-varying colours from CustomRecipes. Glow is built inside
 * an offscreen layer with additive blending and composited once. All routines share one Paint,
 * Matrix and Path, so each resets the xfermode, shader, colour or alpha it changed. bitmap renders
 * one still frame into a rounded, optionally desaturated bitmap.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.RecipeLook;

/** Paints a recipe look: glow sky + silhouette. */
public final class SkyPainter {

    /**
     * Mutable description of one look; the painter reads its public fields directly, so a change
     * takes effect on the next draw call.
     */
    public static final class Spec {
        public RecipeLook.Pattern pattern = RecipeLook.Pattern.CURTAIN;
        public int[] colors = { T.PRIMARY };
        /**
         * Read by draw as pump = 0.15 + sx / 255 * 2, so the default 0x4D (77) gives about 0.75
         * and 255 gives 2.15, scaling the animation rate of the built-in patterns.
         */
        public int sx = 0x4D;
        /**
         * Mapped to glow = 0.3 + 0.7 * bri for built-in patterns and 0.35 + 0.65 * bri for custom
         * ones, so 0 still leaves a dim sky rather than none.
         */
        public float bri = 1f;
        /**
         * When false, paintSky draws nothing and draw paints only the background and silhouette,
         * with the rim tinted by the off colour.
         */
        public boolean on = true;
        public String scene = "grat";
        /**
         * Only contributes to key() in this class; painting does not read it.
         */
        public int customSpeed = 10;
        /**
         * Enables the additive radial flash that customSky adds when CustomRecipes.auroraBurst
         * reports a burst.
         */
        public boolean auroraEvents = true;
        /** Set when the look source is a custom recipe (not a generated curtain/wave look). */
        public String customId;

        /**
         * Converts each hex string with T.parseHex in list order; an empty list falls back to a
         * single T.PRIMARY entry so rim() and the patterns have an entry at index 0.
         */
        public static Spec of(RecipeLook.Pattern pattern, java.util.List<String> hex, int sx, String scene) {
            Spec s = new Spec();
            s.pattern = pattern;
            s.sx = sx;
            s.scene = scene;
            s.colors = new int[hex.size()];
            for (int i = 0; i < hex.size(); i++) s.colors[i] = T.parseHex(hex.get(i));
            if (s.colors.length == 0) s.colors = new int[]{ T.PRIMARY };
            return s;
        }

        /**
         * Rim colour for the silhouette: the first sky colour while on, else the supplied
         * fallback.
         */
        public int rim(int offFallback) {
            return on ? colors[0] : offFallback;
        }

        /**
         * Joins every visual field, with colors compared by content through Arrays.toString, so
         * specs with equal fields give equal keys and changing any one field changes the key.
         */
        String key() {
            return pattern + ":" + java.util.Arrays.toString(colors)
                    + ":" + sx + ":" + bri + ":" + on + ":" + scene
                    + ":" + customId + ":" + customSpeed + ":" + auroraEvents;
        }
    }

    /**
     * Shared additive mode: overlapping strokes sum their colour, which is how bars and bands
     * brighten where they cross.
     */
    private static final PorterDuffXfermode ADD =
            new PorterDuffXfermode(PorterDuff.Mode.ADD);

    private final Context ctx;
    /**
     * Single paint reused by every drawing routine; its xfermode, shader, colour and alpha carry
     * over between calls, hence the resets after each pattern.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint layer = new Paint();
    private final Matrix matrix = new Matrix();
    private final Path path = new Path();

    /**
     * Silhouette drawables cached for the current scene; reloaded only when Spec.scene changes.
     */
    private Drawable ridge;
    private Drawable rimDrawable;
    /**
     * Last tint applied to rimDrawable, compared before setTint so retinting only happens when the
     * colour changes.
     */
    private int rimColor;
    private String scene;
    private Drawable tileArt;
    /**
     * Public so callers can change the clear colour; starts as R.color.sky_bg.
     */
    public int background;
    private final int rimOff;

    /**
     * Colours the curtain and blob shader arrays were built from; ensureShaders compares against
     * it to skip rebuilding.
     */
    private int[] shaderColors;
    private Shader[] curtain;
    private Shader[] blob;

    public SkyPainter(Context ctx) {
        this.ctx = ctx;
        background = ctx.getColor(R.color.sky_bg);
        rimOff = ctx.getColor(R.color.sky_rim_off);
        layer.setXfermode(null);
    }

    /** Clear to background, then paint glow. */
    public void paintSky(Canvas canvas, int w, int h, Spec spec, float timeSec) {
        // Unlike draw, this entry point skips zero-sized canvases and off specs entirely and never
        // draws the silhouette.
        if (w <= 0 || h <= 0 || !spec.on) return;
        canvas.drawColor(background);
        paintSkyContent(canvas, w, h, spec, timeSec);
    }

    /**
     * Draws only the glow, choosing between a custom recipe (sun or aurora) and the default look,
     * each inside its own offscreen layer.
     */
    private void paintSkyContent(Canvas canvas, int w, int h, Spec spec, float timeSec) {
        // Custom recipes take colours from CustomRecipes at the given time instead of spec.colors.
        if (spec.customId != null) {
            int[] cols = CustomRecipes.colorsAt(spec.customId, timeSec);
            float bri = 0.35f + 0.65f * spec.bri;
            // Offscreen layer so the sky's blending happens against transparent pixels, then is
            // composited over the background in one step at restoreToCount.
            int saved = canvas.saveLayer(0, 0, w, h, null);
            if (CustomRecipes.isSun(spec.customId)) {
                paint.setXfermode(null);
                // The three positions require cols to hold exactly three colours, since
                // LinearGradient rejects a colour array whose length differs from the positions.
                paint.setShader(new LinearGradient(
                        0, h * 0.04f, 0, h * 0.96f, cols,
                        new float[]{ 0f, 0.48f, 1f }, Shader.TileMode.CLAMP));
                // Alpha is min(1, 0.92 * bri): at full brightness bri is 1.0 so the wash is 0.92 *
                // 255 = 234.
                paint.setAlpha((int) (Math.min(1f, 0.92f * bri) * 255f));
                canvas.drawRect(0, 0, w, h, paint);
                paint.setShader(null);
                paint.setAlpha(255);
                CustomRecipes.SunPose sun = CustomRecipes.sunPose(spec.customId, timeSec);
                if (sun != null) {
                    // Uses the same cover scale as silhouette, so sunPx equals the silhouette's
                    // drawn height; for a 400x120 canvas it is 120.
                    int sunPx = Math.round(120f * Math.max(w / 400f, h / 120f));
                    float sunTop = h * 0.06f;
                    // sunBot = h - 0.7 * sunPx, letting the sun sink 30% of the way into the
                    // silhouette band; for 400x120 sunTop is 7.2 and sunBot 36.
                    float sunBot = h - sunPx + sunPx * 0.3f;
                    float cx = w * sun.x;
                    // sun.y interpolates linearly: 0 places the centre at sunTop, 1 at sunBot.
                    float cy = sunTop + sun.y * (sunBot - sunTop);
                    // Radius is 16% of the shorter side times sun.radius: 0.16 * 120 = 19.2 px at
                    // radius 1 on a 400x120 canvas.
                    float rx = Math.min(w, h) * 0.16f * sun.radius;
                    SunSky.draw(canvas, paint, cx, cy, rx, SunSky.sunColor(cols), cols[1], bri, sun);
                }
            } else {
                customSky(canvas, w, h, spec.customId, cols, timeSec, bri, spec.auroraEvents);
            }
            canvas.restoreToCount(saved);
            return;
        }
        // Built-in specs with no colours leave only the cleared background.
        if (spec.colors == null || spec.colors.length == 0) return;
        // Non-custom specs reaching here use the defaultCustom look, not their pattern; only draw
        // dispatches by pattern.
        float bri = 0.3f + 0.7f * spec.bri;
        int saved = canvas.saveLayer(0, 0, w, h, null);
        defaultCustom(canvas, w, h, spec.colors, timeSec, bri);
        canvas.restoreToCount(saved);
    }

    /**
     * Unlike paintSky, always clears and draws the silhouette, even for an off spec, and does not
     * check w or h.
     */
    public void draw(Canvas canvas, int w, int h, Spec spec, float timeSec) {
        canvas.drawColor(background);

        int customSunCol = 0;
        if (spec.on && spec.customId != null) {
            // cols[1] of the custom recipe later replaces the rim colour in silhouette, so the
            // ridge edge matches the sky.
            customSunCol = CustomRecipes.colorsAt(spec.customId, timeSec)[1];
            paintSkyContent(canvas, w, h, spec, timeSec);
        } else if (spec.on) {
            // Shaders are rebuilt only when spec.colors changed since the last frame.
            ensureShaders(spec.colors);
            int saved = canvas.saveLayer(0, 0, w, h, null);
            paint.setXfermode(ADD);
            // pump ranges from 0.15 (sx 0) to 2.15 (sx 255); glow from 0.3 (bri 0) to 1.0 (bri 1).
            float pump = 0.15f + (spec.sx / 255f) * 2f;
            float glow = 0.3f + 0.7f * spec.bri;
            switch (spec.pattern) {
                case CURTAIN -> curtain(canvas, w, h, spec.colors, timeSec, pump, glow);
                case WAVES -> waves(canvas, w, h, spec.colors, timeSec, pump, glow);
                case BREATHE -> breathe(canvas, w, h, spec.colors, timeSec, pump, glow);
                case FLOW -> flow(canvas, w, h, spec.colors, timeSec, pump, glow);
                // Patterns without a case leave the layer empty, so only background and silhouette
                // show.
                default -> { }
            }
            // Reset so the silhouette and later calls draw with normal blending and a plain
            // colour.
            paint.setXfermode(null);
            paint.setShader(null);
            canvas.restoreToCount(saved);
        }

        silhouette(canvas, w, h, spec, customSunCol);
    }

    private void curtain(Canvas c, int w, int h, int[] colors, float t, float pump, float glow) {
        // 48 vertical bars spaced w/48 apart, each 1.6 spacings wide, so neighbours overlap and
        // sum under ADD.
        int n = 48;
        float bw = w / (float) n;
        for (int i = 0; i < n; i++) {
            float x = (i + 0.5f) / n * w;
            // Two sines of amplitude 0.25 around 0.5 keep wave within 0..1; h0 then ranges from
            // 0.06h (wave 1) to 0.46h (wave 0).
            double wave = 0.5 + 0.25 * Math.sin(i * 0.33 + t * 0.7 * pump)
                    + 0.25 * Math.sin(i * 0.11 - t * 0.43 * pump);
            double shim = 0.5 + 0.5 * Math.sin(i * 0.21 + t * 0.9 * pump);
            double h0 = (0.06 + 0.4 * (1 - wave)) * h;
            double a = 0.35 + 0.65 * shim;
            float top = (float) h0, bot = h * 0.92f;
            // Picks the colour by bar position plus a slow drift; for 3 colours at t 0, bar 24
            // gives floor(0.5 * 3) = 1. The sign check wraps results of Java's remainder, which
            // stays negative for negative time.
            int pos = (int) Math.floor(((i / (float) n) * colors.length + t * 0.04 * pump) % colors.length);
            if (pos < 0) pos += colors.length;
            // The cached gradient runs from y 0 to 1; scaling by the bar height and moving it to
            // top stretches it over exactly this bar.
            matrix.setScale(1, bot - top);
            matrix.postTranslate(0, top);
            curtain[pos].setLocalMatrix(matrix);
            paint.setShader(curtain[pos]);
            // a runs from 0.35 to 1 with the shimmer sine, scaled by glow.
            paint.setAlpha((int) (a * 255.0 * glow));
            c.drawRect(x - 0.8f * bw, top, x + 0.8f * bw, bot, paint);
        }
    }

    private void waves(Canvas c, int w, int h, int[] colors, float t, float pump, float glow) {
        paint.setShader(null);
        // Four filled wave layers with crests centred at 0.40h, 0.52h, 0.64h and 0.76h, each
        // faster and with more cycles than the one above.
        for (int l = 0; l < 4; l++) {
            path.rewind();
            // Starting and ending at the bottom corners turns each crest line into an area filled
            // down to the canvas bottom.
            path.moveTo(0, h);
            double base = 0.40 + l * 0.12;
            double freq = 1.0 + l * 0.45;
            double amp = 0.07;
            // Samples every 4 px; if w is not a multiple of 4, the final lineTo(w, h) closes the
            // remaining span.
            for (int x = 0; x <= w; x += 4) {
                double y = base * h + Math.sin((x / (double) w) * Math.PI * 2.0 * freq
                        + t * pump * (0.6 + l * 0.25) + l) * h * amp;
                path.lineTo(x, (float) y);
            }
            path.lineTo(w, h);
            path.close();
            // setColor replaces the alpha too, so alpha must be set after it; at full glow it is
            // (int) 66.3 = 66.
            paint.setColor(colors[l % colors.length]);
            paint.setAlpha((int) (glow * 66.3));
            c.drawPath(path, paint);
        }
    }

    private void breathe(Canvas c, int w, int h, int[] colors, float t, float pump, float glow) {
        // cyc follows 0.5 - 0.5 cos, so it is 0 at t 0 and swings between 0 and 1; the gradient's
        // lower stop factor moves from 0.12 to 0.80 accordingly.
        double cyc = 0.5 - 0.5 * Math.cos(t * pump * 1.3);
        int col = colors[0];
        // A new gradient is created every frame because its end colour depends on cyc.
        paint.setShader(new LinearGradient(
                0, h * 0.12f, 0, h * 0.90f,
                T.withAlpha(col, 0f), T.withAlpha(col, (float) (0.12 + 0.68 * cyc)), Shader.TileMode.CLAMP));
        paint.setAlpha((int) (255 * glow));
        c.drawRect(0, 0, w, h, paint);
    }

    private void flow(Canvas c, int w, int h, int[] colors, float t, float pump, float glow) {
        // Seven blobs of radius 0.24w drift right; phase wraps at 1, so for non-negative time x
        // runs from -0.15w to 1.15w and each blob jumps back to -0.15w after passing the right
        // edge.
        int n = 7;
        float r = w * 0.24f;
        for (int i = 0; i < n; i++) {
            double phase = (t * pump * 0.035 + i / (double) n) % 1.0;
            float x = (float) (phase * w * 1.3 - w * 0.15);
            float y = (float) (h * (0.55 + 0.1 * Math.sin(i * 1.7 + t * pump * 0.3)));
            // Blobs reuse colours cyclically; with 3 colours blob 4 takes colour 1.
            Shader sh = blob[i % colors.length];
            // The cached radial gradient has radius 1 at the origin; scaling by r and translating
            // to (x, y) makes it exactly fill the drawn square.
            matrix.setScale(r, r);
            matrix.postTranslate(x, y);
            sh.setLocalMatrix(matrix);
            paint.setShader(sh);
            paint.setAlpha((int) (255 * glow));
            c.drawRect(x - r, y - r, x + r, y + r, paint);
        }
    }

    private void ensureShaders(int[] colors) {
        // Compares by content; on the first call shaderColors is null, so Arrays.equals is false
        // and the shaders are built.
        if (java.util.Arrays.equals(colors, shaderColors)) return;
        // Cloned so a later edit to the caller's array is seen as a change instead of silently
        // matching the cache.
        shaderColors = colors.clone();
        curtain = new Shader[colors.length];
        blob = new Shader[colors.length];
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            // Unit-height vertical gradient with stops at 0, 0.55 and 1; curtain and defaultCustom
            // stretch it per bar through setLocalMatrix, as flow does with the radius-1 blob
            // gradient.
            curtain[i] = new LinearGradient(0, 0, 0, 1,
                    new int[]{ T.withAlpha(c, 0f), T.withAlpha(c, 0.5f), T.withAlpha(c, 0.12f) },
                    new float[]{ 0f, 0.55f, 1f }, Shader.TileMode.CLAMP);
            blob[i] = new RadialGradient(0, 0, 1f,
                    T.withAlpha(c, 0.55f), T.withAlpha(c, 0f), Shader.TileMode.CLAMP);
        }
    }

    // ---- My custom looks -------

    private void customSky(Canvas canvas, int w, int h, String id, int[] c, float t, float bri,
                            boolean auroraEvents) {
        // Clears blend mode and shader that the caller or an earlier frame may have left on the
        // shared paint.
        paint.setXfermode(null);
        paint.setShader(null);
        // Selects the routine by recipe id; any unknown id falls back to defaultCustom.
        switch (id) {
            case "nordlicht_gruen" -> calmBands(canvas, w, h, c, t, bri);
            case "nordlicht_baender" -> pulseStripes(canvas, w, h, c, t, bri);
            case "nordlicht_korona" -> coronaRays(canvas, w, h, c, t, bri);
            case "nordlicht_violett" -> greenToViolet(canvas, w, h, c, t, bri);
            case "nordlicht_tanz" -> wideWaves(canvas, w, h, c, t, bri);
            case "nordlicht_dezent" -> mutedNight(canvas, w, h, c, t, bri);
            default -> defaultCustom(canvas, w, h, c, t, bri);
        }
        if (auroraEvents) {
            float burst = CustomRecipes.auroraBurst(id, t, true);
            // Bursts below 0.02 are skipped rather than drawn as a near-invisible full-screen
            // pass.
            if (burst > 0.02f) {
                paint.setXfermode(ADD);
                // Flash uses the third colour when there is one, else the second.
                int flashCol = c.length > 2 ? c[2] : c[1];
                // Centre sways horizontally and rises with burst strength, and the radius grows
                // from 0.35 to 0.45 of the longer side at burst 1; the alpha factor 0.18 * burst *
                // bri is capped at 0.28.
                paint.setShader(new RadialGradient(
                        w * (0.5f + 0.12f * burst * (float) Math.sin(t * 0.55f)),
                        h * (0.42f - 0.06f * burst),
                        Math.max(w, h) * (0.35f + 0.1f * burst),
                        T.withAlpha(flashCol, Math.min(0.28f, 0.18f * burst * bri)),
                        T.withAlpha(flashCol, 0f), Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, paint);
                paint.setXfermode(null);
                paint.setShader(null);
            }
        }
        // Routines leave alpha at their last value, so it is restored to opaque for whatever
        // paints next.
        paint.setAlpha(255);
        paint.setShader(null);
    }

    /** nordlicht_gruen — slow, calm breathing bands */
    private void calmBands(Canvas c, int w, int h, int[] col, float t, float bri) {
        // Base gradient over the full height, holding the first colour down to 22% then blending
        // through col[1] and col[2]; col needs at least three entries here.
        paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{ T.withAlpha(col[0], 1f), T.withAlpha(col[0], 1f),
                        T.withAlpha(col[1], 0.85f), T.withAlpha(col[2], 0.7f) },
                new float[]{ 0f, 0.22f, 0.58f, 1f }, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (Math.min(1f, 0.9f * bri) * 255f));
        c.drawRect(0, 0, w, h, paint);
        paint.setXfermode(ADD);
        for (int i = 0; i < 4; i++) {
            // breathe oscillates between 0.55 and 0.85, offset by band index so the bands pulse
            // out of step.
            float breathe = (float) Math.sin(t * 0.4 + i) * 0.15f + 0.7f;
            // Band centres sit at 0.28h, 0.44h, 0.60h and 0.76h, each drifting by up to 0.03h;
            // half-heights grow from 0.10h to 0.16h.
            float cy = h * (0.28f + i * 0.16f)
                    + (float) Math.sin(t * 0.35 + i * 1.1) * h * 0.03f;
            float bandH = h * (0.10f + i * 0.02f);
            int cc = col[i % col.length];
            paint.setShader(new LinearGradient(0, cy - bandH, 0, cy + bandH,
                    new int[]{ T.withAlpha(cc, 0f), T.withAlpha(cc, 0.55f), T.withAlpha(cc, 0f) },
                    new float[]{ 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
            paint.setAlpha((int) (bri * 255f * breathe));
            c.drawRect(0, cy - bandH, w, cy + bandH, paint);
        }
        paint.setXfermode(null);
    }

    /** nordlicht_baender — more pinched, more pulse */
    private void pulseStripes(Canvas c, int w, int h, int[] col, float t, float bri) {
        // Fills the layer with the first colour as the backdrop before the stripes are added over
        // it.
        c.drawColor(T.withAlpha(col[0], 1f));
        paint.setXfermode(ADD);
        int n = 11;
        float sw = w / (float) n;
        for (int i = 0; i < n; i++) {
            // pulse runs from 0.45 to 1.0, so the stripe's middle stop factor pulse * 0.7 stays
            // within 0.315..0.7.
            double pulse = 0.45 + 0.55 * (0.5 + 0.5 * Math.sin(t * 1.6 + i * 0.7));
            // Even stripes always take col[1]; odd ones cycle by index, so with 3 colours stripe 1
            // uses col[1] and stripe 5 uses col[2].
            int cc = col[(i % 2 == 0) ? 1 : (i % col.length)];
            // Each stripe starts at its slot plus a wobble of up to 8% of a slot and covers 72% of
            // the slot width.
            float cx = i * sw + (float) Math.sin(t * 0.5 + i) * sw * 0.08f;
            paint.setShader(new LinearGradient(cx, h * 0.05f, cx, h * 0.92f,
                    new int[]{ T.withAlpha(cc, 0f), T.withAlpha(cc, (float) pulse * 0.7f), T.withAlpha(cc, 0.15f) },
                    new float[]{ 0f, 0.45f, 1f }, Shader.TileMode.CLAMP));
            paint.setAlpha((int) (255f * bri));
            c.drawRect(cx, 0, cx + sw * 0.72f, h, paint);
        }
        paint.setXfermode(null);
    }

    /** nordlicht_korona — rays from top */
    private void coronaRays(Canvas c, int w, int h, int[] col, float t, float bri) {
        // Radial base centred just above the top edge and reaching 0.95 of the longer side,
        // placing col[1] at the top centre and col[0] toward the edges.
        paint.setShader(new RadialGradient(w * 0.5f, h * -0.02f,
                Math.max(w, h) * 0.95f,
                new int[]{ T.withAlpha(col[1], 0.55f), T.withAlpha(col[0], 1f) },
                new float[]{ 0f, 1f }, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (bri * 255f));
        c.drawRect(0, 0, w, h, paint);
        paint.setXfermode(ADD);
        int n = 14;
        // All rays start from one point slightly above the top centre, so they fan out from the
        // top.
        float ox = w * 0.5f, oy = h * -0.04f;
        path.rewind();
        for (int i = 0; i < n; i++) {
            // Ray angles are spread in equal steps from a fixed start, and the whole fan sways by
            // up to 0.06 rad over time.
            double ang = 3.64424747816416 / n * i + -0.25132741228718347
                    + Math.sin(t * 0.25) * 0.06;
            // Length 1.15 times the longer side lets every ray reach past the canvas edges.
            float len = Math.max(w, h) * 1.15f;
            double wob = 0.055;
            path.reset();
            path.moveTo(ox, oy);
            // Each ray is a thin triangle from the origin spanning wob = 0.055 rad.
            path.lineTo(ox + (float) Math.cos(ang) * len, (float) Math.sin(ang) * len + oy);
            path.lineTo(ox + (float) Math.cos(ang + wob) * len, (float) Math.sin(ang + wob) * len + oy);
            path.close();
            // Every third ray (i = 1, 4, 7, ...) uses col[2] when present; the rest use col[1].
            int cc = (i % 3 == 1 && col.length > 2) ? col[2] : col[1];
            // alpha runs from 0.35 to 0.75, phased by ray index.
            float alpha = (float) ((Math.sin(t * 0.9 + i * 0.4) * 0.5 + 0.5) * 0.4 + 0.35);
            paint.setShader(null);
            paint.setColor(cc);
            paint.setAlpha((int) (alpha * 255f * bri));
            c.drawPath(path, paint);
        }
        paint.setXfermode(null);
        // setColor left the paint with the last ray's colour and alpha; opaque white is restored
        // for the next user of the shared paint.
        paint.setColor(0xFFFFFFFF);
    }

    /** nordlicht_violett — green on the left, violet on the right */
    private void greenToViolet(Canvas c, int w, int h, int[] col, float t, float bri) {
        int green = col[1];
        // With only two colours the violet side uses col[0].
        int violet = col.length > 2 ? col[2] : col[0];
        // Shifts the whole gradient by up to 4% of the width either way over time, so the
        // transition between the 22% and 48% stops sways.
        float shift = (float) Math.sin(t * 0.35) * w * 0.04f;
        paint.setShader(new LinearGradient(shift, 0, w + shift, 0,
                new int[]{ T.withAlpha(green, 1f), T.withAlpha(green, 1f),
                        T.withAlpha(violet, 1f), T.withAlpha(violet, 1f) },
                new float[]{ 0f, 0.22f, 0.48f, 1f }, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (Math.min(1f, 0.98f * bri) * 255f));
        c.drawRect(0, 0, w, h, paint);
        paint.setXfermode(ADD);
        // Additive violet glow centred upper right, followed by a weaker green one on the left;
        // CLAMP holds each outer stop beyond its radius.
        paint.setShader(new RadialGradient(w * 0.78f, h * 0.22f,
                Math.max(w, h) * 0.58f,
                T.withAlpha(violet, 0.75f * bri), T.withAlpha(violet, 0f), Shader.TileMode.CLAMP));
        // Alpha is reset to 255 because the intensity here is already carried in the colour
        // factors 0.75 * bri and 0.35 * bri.
        paint.setAlpha(255);
        c.drawRect(0, 0, w, h, paint);
        paint.setShader(new RadialGradient(w * 0.18f, h * 0.32f,
                Math.max(w, h) * 0.38f,
                T.withAlpha(green, 0.35f * bri), T.withAlpha(green, 0f), Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);
        paint.setXfermode(null);
    }

    /** nordlicht_tanz — very wide, dancing bands */
    private void wideWaves(Canvas c, int w, int h, int[] col, float t, float bri) {
        paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{ T.withAlpha(col.length > 2 ? col[0] : col[0], 1f),
                        T.withAlpha(col[0], 1f) },
                null, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (bri * 255f));
        c.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        paint.setXfermode(ADD);
        // Three layers: amplitude 0.10h, 0.14h, 0.18h around bases 0.38h, 0.52h, 0.66h, with alpha
        // factors 0.38, 0.46 and 0.54 times bri.
        for (int l = 0; l < 3; l++) {
            path.rewind();
            path.moveTo(0, h);
            float amp = (0.04f * l + 0.1f) * h;
            float base = (0.14f * l + 0.38f) * h;
            double freq = 1.2 + l * 0.35;
            // Samples every 3 px; freq multiplies PI rather than 2 * PI, so layer 0 spans 0.6
            // cycles across the width.
            for (int x = 0; x <= w; x += 3) {
                double y = base + Math.sin((x / (double) w) * Math.PI * freq
                        + t * (0.45 + l * 0.15) + l * 1.3) * amp;
                path.lineTo(x, (float) y);
            }
            path.lineTo(w, h);
            path.close();
            int cc = col[l % col.length];
            // Layer 2 takes col[2] when present; otherwise colours cycle by index, so with two
            // colours layer 2 wraps to col[0].
            if (l == 2 && col.length > 2) cc = col[2];
            paint.setColor(cc);
            paint.setAlpha((int) ((0.08f * l + 0.38f) * 255f * bri));
            c.drawPath(path, paint);
        }
        paint.setXfermode(null);
        paint.setColor(0xFFFFFFFF);
    }

    /** nordlicht_dezent — muted, quiet bands */
    private void mutedNight(Canvas c, int w, int h, int[] col, float t, float bri) {
        // glow is 0.48 at full brightness, keeping this look darker than the others.
        float glow = 0.48f * bri;
        paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{ T.withAlpha(col[0], 1f), T.withAlpha(col[2], 0.9f),
                        T.withAlpha(col[1], 0.55f) },
                new float[]{ 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
        // Base alpha is min(1, 0.85 * glow + 0.2): at bri 1 that is 0.608 * 255 = 155, and bri 0
        // still keeps 0.2, or 51.
        paint.setAlpha((int) (Math.min(1f, 0.85f * glow + 0.2f) * 255f));
        c.drawRect(0, 0, w, h, paint);
        paint.setXfermode(ADD);
        for (int i = 0; i < 3; i++) {
            // Three bands at 0.35h, 0.53h and 0.71h drift by up to 0.02h, each 0.16h tall, all in
            // col[1].
            float cy = h * (0.35f + i * 0.18f)
                    + (float) Math.sin(t * 0.22 + i) * h * 0.02f;
            float bh = h * (0.08f);
            paint.setShader(new LinearGradient(0, cy - bh, 0, cy + bh,
                    new int[]{ T.withAlpha(col[1], 0f), T.withAlpha(col[1], 0.35f), T.withAlpha(col[1], 0f) },
                    null, Shader.TileMode.CLAMP));
            paint.setAlpha((int) (glow * 255f));
            c.drawRect(0, cy - bh, w, cy + bh, paint);
        }
        paint.setXfermode(null);
    }

    /** Fallback look: diagonal wash plus curtain rays. */
    private void defaultCustom(Canvas c, int w, int h, int[] col, float t, float bri) {
        int n3 = 16;
        // background wash
        int a0, a1, a2;
        // Pads short palettes to three stops: two colours become a, b, a and one colour is
        // repeated three times.
        if (col.length >= 3) {
            a0 = col[0]; a1 = col[1]; a2 = col[2];
        } else if (col.length == 2) {
            a0 = col[0]; a1 = col[1]; a2 = col[0];
        } else {
            a0 = col[0]; a1 = a0; a2 = a0;
        }
        // Diagonal wash from near the top-left to near the bottom-right corner.
        paint.setShader(new LinearGradient(0, h * 0.05f, w, h * 0.95f,
                new int[]{ a0, a1, a2 },
                new float[]{ 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (Math.min(1f, 0.88f * bri) * 255f));
        c.drawRect(0, 0, w, h, paint);
        paint.setXfermode(ADD);
        // Rebuilds the cached shaders whenever col differs from the last array, including
        // time-varying custom colours; the cache is shared with draw's built-in patterns.
        ensureShaders(col);
        float bw = w / (float) n3;
        // 16 bars, each 1.4 spacings wide, moving at a fixed rate that does not depend on sx.
        for (int i = 0; i < n3; i++) {
            float x = (i + 0.5f) / n3 * w;
            double wave = 0.5 + 0.25 * Math.sin(i * 0.4 + t * 0.55 * 0.4f);
            // wave stays in 0.25..0.75, so top ranges from 0.1675h to 0.3425h.
            float top = (float) (h * (0.08 + (1 - wave) * 0.35));
            int col0 = col[i % col.length];
            // The guard falls back to a flat colour if the cache does not cover this index.
            if (curtain != null && (i % col.length) < curtain.length) {
                // The gradient spans top to 0.85h while the bar extends to 0.92h; CLAMP holds the
                // final stop over the rest.
                matrix.setScale(1, h * 0.85f - top);
                matrix.postTranslate(0, top);
                curtain[i % col.length].setLocalMatrix(matrix);
                paint.setShader(curtain[i % col.length]);
            } else {
                paint.setShader(null);
                paint.setColor(col0);
            }
            // Fixed base alpha scaled by bri: (int) 114.75 = 114 at bri 1.
            paint.setAlpha((int) (114.75f * bri));
            c.drawRect(x - bw * 0.7f, top, x + bw * 0.7f, h * 0.92f, paint);
        }
        paint.setXfermode(null);
    }

    /** Draws the scene silhouette (or its tile art) and tints the rim. */
    private void silhouette(Canvas canvas, int w, int h, Spec spec, int rimSun) {
        // Resources are looked up by name only when the scene changes; getIdentifier returns 0 for
        // a name it cannot find.
        if (!spec.scene.equals(scene)) {
            scene = spec.scene;
            // ResPkg.of supplies the package name the drawables are resolved against.
            String pkg = no.sollavan.nordlys.app.ResPkg.of(ctx);
            int grassId = ctx.getResources().getIdentifier("sil_" + scene, "drawable", pkg);
            int rimId = ctx.getResources().getIdentifier("sil_" + scene + "_rim", "drawable", pkg);
            // tile art wins when present
            int tileId = ctx.getResources().getIdentifier("recipe_tile_" + scene, "drawable", pkg);
            // mutate() gives these instances their own state, so setBounds and setTint here do not
            // affect other users of the same resources.
            ridge = ctx.getDrawable(grassId).mutate();
            rimDrawable = ctx.getDrawable(rimId).mutate();
            tileArt = tileId != 0 ? ctx.getDrawable(tileId).mutate() : null;
            // Zeroing the cache makes the new rim drawable receive a tint on this pass for any
            // nonzero rim colour.
            rimColor = 0;
        }

        // Scales the 400x120 art to cover the canvas, centred horizontally and bottom-aligned; an
        // 800x120 canvas gives scale 2 and an 800x240 box at oy -120, so the art's top half falls
        // off the canvas.
        float scale = Math.max(w / 400f, h / 120f);
        int dw = Math.round(400f * scale);
        int dh = Math.round(120f * scale);
        int ox = (w - dw) / 2;
        int oy = h - dh;
        ridge.setBounds(ox, oy, ox + dw, oy + dh);
        rimDrawable.setBounds(ox, oy, ox + dw, oy + dh);

        // Tile art replaces the ridge when present, but the tinted rim is still drawn over it.
        if (tileArt != null) {
            tileArt.setBounds(ox, oy, ox + dw, oy + dh);
            tileArt.draw(canvas);
        } else {
            ridge.draw(canvas);
        }

        // A nonzero custom-sky colour overrides the rim; otherwise Spec.rim gives colors[0] or the
        // off colour.
        int rim = (spec.on && rimSun != 0) ? rimSun : spec.rim(rimOff);
        if (rim != rimColor) {
            // OR-ing in a full alpha byte keeps the tint opaque whatever alpha the colour carried.
            rimDrawable.setTint(0xFF000000 | rim);
            rimColor = rim;
        }
        rimDrawable.draw(canvas);
    }

    /** Offscreen bitmap of the look, clipped to a rounded rect. */
    public static android.graphics.Bitmap bitmap(Context ctx, Spec spec,
                                                  int w, int h, float saturation, float cornerPx) {
        android.graphics.Bitmap src = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888);
        // figure out a sensible static time for the bitmap
        float t = (spec.customId != null) ? CustomRecipes.stillSec(spec.customId) : 2.4f;
        // Custom recipes render at CustomRecipes.stillSec and built-in patterns at 2.4 s; a fresh
        // painter per call shares no shader or silhouette cache with painters drawn on screen.
        new SkyPainter(ctx).draw(new Canvas(src), w, h, spec, t);
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only saturation below 1 adds a filter; 0 renders grayscale through
        // ColorMatrix.setSaturation.
        if (saturation < 1f) {
            android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
            cm.setSaturation(saturation);
            p.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
        }
        // Drawing the first render through a clamped BitmapShader into a round rect leaves the
        // corners of out transparent.
        p.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, w, h, cornerPx, cornerPx, p);
        // src is no longer needed once copied into out; the caller owns the returned bitmap.
        src.recycle();
        return out;
    }
}
