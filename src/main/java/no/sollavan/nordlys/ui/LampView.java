/*
 * Draws a lamp image, either live inside a view or baked into a bitmap, from a spec that carries
 * colours, brightness, on state, scene and an optional custom recipe. LampView holds the current
 * spec, the halo flag and the pause state. Its onDraw works out a time in seconds, hands
 * everything to a Painter, and posts the next frame while animating() holds. Painter fits a
 * 1000x620 design space to the target and paints fixed layers in order: halo, table shadow and
 * aura, disc, relief with rim light, then base. Decoded art and derived masks sit in one static
 * cache guarded by its own lock, while each Painter reuses its own paints and mesh array.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.CustomRecipes;

/**
 * Renders the lamp: the disc with its aurora curtain or sky, the relief, the base and an
 * optional halo. Animates only while it is on, shown, not paused and motion is allowed.
 */
public final class LampView extends View {

    /**
     * Design canvas size; the painter scales it to fit the view.
     */
    static final float W = 1000f;
    /**
     * Together with W this fixes the 1000:620 aspect ratio that Painter.draw keeps when it fits
     * the scene into any view size.
     */
    static final float H = 620f;
    /**
     * Delay between animation frames, roughly 30 per second; each drawn frame posts the next one.
     */
    private static final long FRAME_MS = 33;
    /**
     * Period in seconds of the main sway wave in buildMesh: its phase advances by 2π every 9
     * seconds of scene time.
     */
    private static final float DRIFT_S = 9f;
    /**
     * One painter per view, reused every frame, so its scratch paints, mesh and colour matrix are
     * only touched from this view's drawing.
     */
    private final Painter painter;
    private SkyPainter.Spec spec = new SkyPainter.Spec();
    private boolean halo;
    private boolean paused;
    /**
     * Origin of the animation clock; onDraw subtracts it from uptime to get scene time.
     */
    private long start = SystemClock.uptimeMillis();

    public LampView(Context c) {
        super(c);
        painter = new Painter(c);
        // purely decorative: the screen reader skips it
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * s must be non-null. The clock restarts only when the recipe id changes, so a new recipe
     * begins at t = 0. Objects.equals treats two null ids as equal, so swapping between non-custom
     * specs keeps the clock running.
     */
    public void setSpec(SkyPainter.Spec s) {
        if (!Objects.equals(s.customId, spec.customId)) start = SystemClock.uptimeMillis();
        spec = s;
        invalidate();
    }

    /**
     * Returns the held instance itself; changes made to it show only after the next redraw.
     */
    public SkyPainter.Spec spec() {
        return spec;
    }

    /**
     * Draws a coloured glow behind the lamp.
     */
    public LampView halo(boolean on) {
        // Returns this so calls can be chained after construction.
        halo = on;
        invalidate();
        return this;
    }

    /**
     * Paused views stop animating; resuming redraws.
     */
    public void setPaused(boolean p) {
        paused = p;
        // Pausing does not invalidate: the frame already posted still runs once, finds animating()
        // false, draws a still frame and posts no further frame, which ends the loop.
        if (!p) invalidate();
    }

    /**
     * True while not paused, on, shown and reduced motion is off.
     */
    public boolean animating() {
        // Every condition is checked on each frame, so hiding the view or turning the lamp off
        // stops the loop at the next frame with no other bookkeeping.
        return !paused && spec.on && isShown()
                && !T.reducedMotion(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once so the choice of time and the decision to reschedule agree within this frame.
        boolean anim = animating();
        // Animating: elapsed seconds, e.g. 2500 ms after start gives t = 2.5. Still: custom
        // recipes use their still-frame second, every other spec uses t = 0.
        float t = anim ? (SystemClock.uptimeMillis() - start) / 1000f
                : spec.customId != null ? CustomRecipes.stillSec(spec.customId) : 0f;
        // The live view always passes motif false, so the motif path is reachable only through
        // bitmap().
        painter.draw(canvas, getWidth(), getHeight(), spec, t, halo, false);
        // Re-enters onDraw after FRAME_MS; the loop stops on its own once animating() turns false.
        if (anim) postInvalidateDelayed(FRAME_MS);
    }

    /**
     * The same image, rasterized (e.g. for widgets). {@code t} is the time in the scene's
     * cycle to draw.
     */
    public static Bitmap bitmap(Context ctx, SkyPainter.Spec spec, int w, int h, boolean halo, float t) {
        // Same as the full overload with motif false.
        return bitmap(ctx, spec, w, h, halo, t, false);
    }

    /**
     * The bitmap is at least 1x1, but draw receives the raw w and h, so a zero or negative size
     * yields a transparent 1x1 bitmap. Each call builds a new Painter, yet decoded art comes from
     * the shared static cache.
     */
    public static Bitmap bitmap(Context ctx, SkyPainter.Spec spec, int w, int h, boolean halo, float t,
                                boolean motif) {
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        // a zero time on a custom recipe means its still frame
        if (t == 0f && spec.customId != null) t = CustomRecipes.stillSec(spec.customId);
        new Painter(ctx).draw(new Canvas(bmp), w, h, spec, t, halo, motif);
        return bmp;
    }

    /**
     * The painting itself, reusable: a view draws straight, a bitmap is baked from the same
     * code.
     */
    static final class Painter {
        /**
         * Mesh of the distorted curtain (columns x rows).
         */
        private static final int MW = 24, MH = 8;
        /**
         * Layout rectangles in design units.
         */
        static final RectF CURTAIN = new RectF(80, 90, 930, 450);
        /**
         * Its left edge 76 and bottom 446 match the translation applied in discPath, so the relief
         * sits on the disc's bottom line.
         */
        static final RectF RELIEF = new RectF(76, 196, 930, 446);
        /**
         * Share of the rim alpha used outside the disc; e.g. rimAlpha 0.75 gives round(0.75 * 255
         * * 0.55) = 105.
         */
        static final float RIM_OUTSIDE = 0.55f;
        static final RectF BASE = new RectF(26, 424, 974, 584);
        /**
         * Decoded art, shared by all painters for the life of the process.
         */
        private static final Map<String, Bitmap> CACHE = new HashMap<>();
        /**
         * Kept for building a SkyPainter in fillMotif.
         */
        private final Context ctx;
        private final Resources res;
        /**
         * General-purpose paint: every step that sets a shader, stroke style or width resets it to
         * no shader and FILL afterwards, and later steps rely on that.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        /**
         * Never changed after construction; draws the relief and base artwork without tint or
         * blending changes.
         */
        private final Paint pBase = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        /**
         * Additive paint whose colour filter, alpha and shader are set per use and cleared again
         * before the next layer.
         */
        private final Paint add = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final android.graphics.Path disc = discPath();
        private final RectF discBounds = new RectF();
        /**
         * One x,y pair per mesh vertex: (24 + 1) * (8 + 1) * 2 = 450 floats, rewritten by
         * buildMesh every frame.
         */
        private final float[] mesh = new float[(MW + 1) * (MH + 1) * 2];
        private final ColorMatrix cm = new ColorMatrix();

        Painter(Context ctx) {
            this.ctx = ctx;
            res = ctx.getResources();
            // Bounds are computed once and serve as the top of the sky gradients and as the
            // rectangle fillMotif paints into.
            disc.computeBounds(discBounds, true);
            // additive paint: curtain and rim light add onto what lies beneath
            add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }

        /**
         * Builds the outline from cubic segments of six numbers each (two control points, then an
         * end point), draws a straight line back along y = 0 and closes. A uniform scale with y
         * negated plus a translation then maps the source to design units. The closing point
         * (216.3934, 0) lands near x = 76 + 840 = 916 at y = 446, and the start point near x = 88.
         */
        static android.graphics.Path discPath() {
            android.graphics.Path d = new android.graphics.Path();
            d.moveTo(3.0913f, 0f);
            for (float[] c : LampPane.SEGMENTS)
                d.cubicTo(c[0], c[1], c[2], c[3], c[4], c[5]);
            d.lineTo(216.3934f, 0f);
            d.close();
            Matrix m = new Matrix();
            // The negative y scale flips the source so that positive source y points upward on the
            // canvas.
            m.setScale(3.8818183f, -3.8818183f);
            m.postTranslate(76f, 446f);
            d.transform(m);
            return d;
        }

        /**
         * Entries are keyed by string, not by resource id, so each caller must give each resource
         * its own key. A failed decode is not cached and returns null, so it is retried on the
         * next call and callers skip that layer. Decoding happens under the lock, so concurrent
         * painters decode each key once.
         */
        private Bitmap bmp(int id, String key) {
            synchronized (CACHE) {
                Bitmap b = CACHE.get(key);
                if (b == null) {
                    // inScaled off: these are pixel-measured artwork, not screen density
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inScaled = false;
                    b = BitmapFactory.decodeResource(res, id, o);
                    if (b != null) CACHE.put(key, b);
                }
                return b;
            }
        }

        /**
         * Relief drawable per scene; null or unknown scenes fall back to Reinebringen.
         */
        static int reliefRes(String scene) {
            // Null is handled before the switch because switching on a null String throws
            // NullPointerException.
            if (scene == null) return R.drawable.lamp_relief_reinebringen;
            switch (scene) {
                case "lyngen":
                    return R.drawable.lamp_relief_lyngen;
                case "skagsanden":
                    return R.drawable.lamp_relief_skagsanden;
                case "haukland":
                    return R.drawable.lamp_relief_haukland;
                case "grat":
                    return R.drawable.lamp_relief_grat;
                case "hamnoy":
                    return R.drawable.lamp_relief_hamnoy;
                default:
                    return R.drawable.lamp_relief_reinebringen;
            }
        }

        /**
         * Rim highlight mask per scene, tinted at draw time.
         */
        static int rimRes(String scene) {
            if (scene == null) return R.drawable.lamp_relief_reinebringen_rim;
            switch (scene) {
                case "lyngen":
                    return R.drawable.lamp_relief_lyngen_rim;
                case "skagsanden":
                    return R.drawable.lamp_relief_skagsanden_rim;
                case "haukland":
                    return R.drawable.lamp_relief_haukland_rim;
                case "grat":
                    return R.drawable.lamp_relief_grat_rim;
                case "hamnoy":
                    return R.drawable.lamp_relief_hamnoy_rim;
                default:
                    return R.drawable.lamp_relief_reinebringen_rim;
            }
        }

        /**
         * Only "lyngen" has its own plate; calling equals on the literal also tolerates a null
         * scene.
         */
        static int baseRes(String scene) {
            return "lyngen".equals(scene)
                    ? R.drawable.lamp_base_lyngen : R.drawable.lamp_base;
        }

        /**
         * Linear mix of two opaque colours.
         */
        static int mix(int a, int b, float f) {
            // Alpha is ignored and the result is opaque; f = 0 gives a and f = 1 gives b. E.g.
            // mix(black, white, 0.45) gives round(255 * 0.45) = 115 per channel, 0xff737373.
            return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                    Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                    Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
        }

        /**
         * The curtain's accent: the first colour mixed toward a shifted, brightened hue.
         */
        static int accent(int[] c) {
            // Needs a non-empty array, which draw guarantees by falling back to a single colour.
            // Alpha is forced opaque before the HSV conversion.
            int base = c[0] | 0xff000000;
            float[] hsv = new float[3];
            Color.colorToHSV(base, hsv);
            float h = hsv[0];
            // Hues from 60 up to 210 jump straight to 268; hues from 210 up to 300 move by 40; all
            // others move by 35, wrapped at 360. E.g. 120 gives 268, 250 gives 290, and 340 gives
            // 375 % 360 = 15.
            float out = (h >= 60f && h < 210f ? 268f
                    : h + (h >= 210f && h < 300f ? 40f : 35f)) % 360f;
            // The target keeps saturation at least 0.45 and value at least 0.75, and the base
            // moves 80% of the way toward it.
            return mix(base, Color.HSVToColor(new float[]{out,
                            Math.max(0.45f, hsv[1] * 0.85f), Math.max(0.75f, hsv[2])}),
                    0.8f);
        }

        /**
         * Highlight from the third, second or first colour (whichever exists first), mixed
         * toward white.
         */
        static int highlight(int[] c) {
            // Falls back to the last colour present among the first three; an empty array throws.
            int inkTop = c.length > 2 ? c[2] : c.length > 1 ? c[1] : c[0];
            return mix(inkTop | 0xff000000, 0xffffffff, 0.45f);
        }

        /**
         * Accent for custom recipes: of the first and third colour, the one with the highest
         * saturation plus luminance, skipping near-black and dim blue ones; baseColor if none
         * qualifies.
         */
        static int recipeAccent(int[] colors, int baseColor) {
            // Reads index 2, so the array must hold at least three colours or this throws
            // ArrayIndexOutOfBoundsException.
            int[] hi = new int[]{colors[0], colors[2]};
            // The score starts at -1, so any qualifying colour beats it. The comparison is strict,
            // so a tie keeps the first colour.
            int best = -1, bestHi = baseColor;
            for (int h : hi) {
                int c = h | 0xff000000;
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Weighted luma on 0..255. E.g. 0xff2040a0 (r 32, g 64, b 160) gives about 65, and
                // its blue exceeds red by more than 20 and green by more than 10, so the dim-blue
                // rule skips it.
                int lum = Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if (lum < 32) continue; // too dark
                // Channel spread on 0..255, so the combined score runs from 0 to 510.
                int sat = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                if (lum < 80 && b > r + 20 && b > g + 10) continue; // dim blue
                if (sat + lum > best) {
                    best = sat + lum;
                    bestHi = c;
                }
            }
            return bestHi;
        }

        void draw(Canvas canvas, int w, int h, SkyPainter.Spec spec, float tseconds,
                  boolean emitHalo, boolean motif) {
            // Returns before save(), so the save/restore pair stays balanced.
            if (w <= 0 || h <= 0) return;
            // Uniform fit that centres the scene. E.g. a 500x500 view gives k = min(0.5, 0.806) =
            // 0.5: the scene is 500x310 with (500 - 310) / 2 = 95 px above it.
            float k = Math.min(w / W, h / H);
            canvas.save();
            canvas.translate((w - W * k) / 2f, (h - H * k) / 2f);
            canvas.scale(k, k);

            int[] c = spec.colors.length > 0 ? spec.colors : new int[]{T.PRIMARY};
            // Only custom recipes on a lit lamp get a scaled time. The scaled value then drives
            // the colours, sun pose, breathing and curtain sway below.
            if (spec.on && spec.customId != null)
                tseconds *= CustomRecipes.previewTimeScale(spec.customSpeed);
            // Null for an unlit lamp or a non-custom spec; drawDisc branches on it.
            int[] cs = spec.on && spec.customId != null
                    ? CustomRecipes.colorsAt(spec.customId, tseconds) : null;
            int base = (cs != null ? cs[1] : c[0]) | 0xff000000;
            int deep = cs != null ? recipeAccent(cs, base) : accent(c);
            int inkTop = cs != null ? mix(base, 0xffffffff, 0.28f) : highlight(c);
            // Brightness is clamped to [0.01, 1]. E.g. bri 0.5 gives visible 0.35 + 0.325 = 0.675,
            // and bri 0 still gives about 0.3565.
            float bri = Math.max(0.01f, Math.min(1f, spec.bri));
            // glow strength from brightness; an off lamp has none
            float visible = spec.on ? 0.35f + 0.65f * bri : 0f;

            // Painted first so that every later layer sits over the halo.
            p.setAlpha(255);
            if (emitHalo && spec.on) drawHalo(canvas, base, visible);
            drawTable(canvas, base, visible);
            drawDisc(canvas, base, inkTop, deep, visible, tseconds, spec, cs, motif);
            // The relief is drawn after the disc so it covers the disc's lower part, and the base
            // goes last over both.
            drawRelief(canvas, spec.scene, base, visible);
            drawBase(canvas, spec.scene, base, visible);
            canvas.restore();
        }

        private void drawHalo(Canvas canvas, int base, float visible) {
            // Fades to fully transparent at radius 620. Filling the whole design rectangle lets
            // the clamped transparent edge cover the corners.
            p.setShader(new RadialGradient(520f, 290f, 620f,
                    new int[]{T.withAlpha(base, 0.26f * visible),
                            T.withAlpha(base, 0.10f * visible), 0},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, W, H, p);
            p.setShader(null);
        }

        private void drawTable(Canvas canvas, int base, float visible) {
            // contact shadow: drawn whether the lamp is on or not
            canvas.save();
            // The y scale of 0.06 about the circle's centre turns the 560 radius into an ellipse
            // about 1120 units wide and 67 tall.
            canvas.scale(1f, 0.06f, 500f, 548f);
            p.setShader(new RadialGradient(500f, 548f, 560f,
                    new int[]{0xA0000000, 0x50000000, 0},
                    new float[]{0f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(500f, 548f, 560f, p);
            canvas.restore();
            // the aura is coloured glow and dies with the lamp
            if (visible > 0f) {
                canvas.save();
                // A factor of 0.1 turns the 470 radius into an ellipse 940 wide and 94 tall, just
                // below the shadow's centre.
                canvas.scale(1f, 85f / 850f, 500f, 556f);
                p.setShader(new RadialGradient(500f, 556f, 470f,
                        new int[]{T.withAlpha(base, 0.20f * visible),
                                T.withAlpha(base, 0.07f * visible), 0},
                        new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawCircle(500f, 556f, 470f, p);
                canvas.restore();
            }
            p.setShader(null);
        }

        private void drawDisc(Canvas canvas, int base, int inkTop, int deep, float visible,
                              float tseconds, SkyPainter.Spec spec, int[] cs, boolean motif) {
            boolean on = spec.on;
            String id = spec.customId;
            boolean boost = spec.auroraEvents;
            canvas.save();
            // Clipping keeps every fill inside the outline; both branches below restore it.
            canvas.clipPath(disc);
            if (!on) {
                // lamp off: tinted glass and a faint edge only
                p.setColor(0x299FB0BE);
                canvas.drawPath(disc, p);
                p.setShader(new LinearGradient(0, 100, 0, 446,
                        0x14FFFFFF, 0x05FFFFFF, Shader.TileMode.CLAMP));
                canvas.drawPath(disc, p);
                p.setShader(null);
                // The clip is restored before the outline stroke so the stroke's outer half stays
                // visible.
                canvas.restore();
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f);
                p.setColor(0x669FB0BE);
                canvas.drawPath(disc, p);
                p.setStyle(Paint.Style.FILL);
                return;
            }

            // A non-null cs already implies a lit custom recipe, so this branch needs no separate
            // on check.
            if (CustomRecipes.isSun(id) && cs != null) {
                // sun recipes: a sky gradient from the recipe's three colours, plus the sun
                p.setShader(new LinearGradient(0, discBounds.top, 0, 446, new int[]{
                        T.withAlpha(0xff000000 | cs[0], Math.min(1f, 0.06f + 0.94f * visible)),
                        T.withAlpha(0xff000000 | cs[1], Math.min(1f, 0.03f + 0.97f * visible)),
                        T.withAlpha(0xff000000 | cs[2], Math.min(1f, 0.02f + 0.98f * visible))
                }, new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawPath(disc, p);
                p.setShader(null);
                // A null pose leaves the gradient sky with no sun.
                CustomRecipes.SunPose pose = CustomRecipes.sunPose(id, tseconds);
                if (pose != null) {
                    int sunColor = SunSky.sunColor(cs);
                    SunSky.draw(canvas, p,
                            SunSky.lampX(pose), SunSky.lampY(pose), SunSky.lampR(pose),
                            sunColor, cs[1], visible, pose);
                }
            } else if (motif) {
                // Reached only when a bitmap is baked with motif set, since the view always passes
                // false.
                fillMotif(canvas, spec, tseconds);
            } else {
                // glass holding the light: a dark gradient behind the curtain
                int top = mix(mix(mix(base, deep, 0.25f), 0xff5A6E80, 0.55f), 0xff000000, 0.55f);
                int mid = mix(mix(base, 0xff5A6E80, 0.35f), 0xff000000, 0.35f);
                p.setShader(new LinearGradient(0, discBounds.top, 0, 446, new int[]{
                        T.withAlpha(top, 0.05f + 0.32f * visible),
                        T.withAlpha(top, 0.05f + 0.48f * visible),
                        T.withAlpha(mid, 0.05f + 0.90f * visible)
                }, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawPath(disc, p);
                p.setShader(null);

                Bitmap curtain = bmp(R.drawable.lamp_curtain, "curtain");
                if (curtain != null) {
                    // fire raises the curtain strength, the accent and highlight weights, and the
                    // sway amplitude passed to buildMesh.
                    float fire = CustomRecipes.auroraBurst(id, tseconds, boost);
                    float vis = (0.85f + 0.22f * fire) * visible;
                    // the curtain's three channels map to a light base tint, the accent and
                    // the highlight
                    int low = mix(base, 0xffffffff, 0.26f);
                    // slow breathing of the base tint
                    float breath = 0.92f + 0.08f * (float) Math.sin(6.2832f * tseconds / 7.3f);
                    // Each output channel is a weighted sum of the curtain's red, green and blue
                    // inputs, with weights taken from low, deep and inkTop. So red in the artwork
                    // shows as low, green as deep and blue as inkTop. The alpha row is constant,
                    // so under ADD black pixels add nothing. E.g. fire 0 and visible 1 give deep a
                    // weight of 0.85 * 1.15 = 0.9775.
                    cm.set(new float[]{
                            vis * breath * Color.red(low) / 255f,
                            vis * (1.15f + 0.65f * fire) * Color.red(deep) / 255f,
                            vis * (0.55f + 0.55f * fire) * Color.red(inkTop) / 255f, 0, 0,
                            vis * breath * Color.green(low) / 255f,
                            vis * (1.15f + 0.65f * fire) * Color.green(deep) / 255f,
                            vis * (0.55f + 0.55f * fire) * Color.green(inkTop) / 255f, 0, 0,
                            vis * breath * Color.blue(low) / 255f,
                            vis * (1.15f + 0.65f * fire) * Color.blue(deep) / 255f,
                            vis * (0.55f + 0.55f * fire) * Color.blue(inkTop) / 255f, 0, 0,
                            0, 0, 0, 0, 255
                    });
                    // Cleared again after the mesh is drawn, so drawRelief's later use of add
                    // starts without this filter.
                    add.setColorFilter(new ColorMatrixColorFilter(cm));
                    // Amplitude factor: fire 0 gives 1, fire 1 gives 1.9.
                    buildMesh(curtain, tseconds, 1f + 0.9f * fire);
                    canvas.save();
                    // Maps bitmap pixels onto the 850x360 design rectangle of CURTAIN, which is
                    // the space the mesh is built in.
                    canvas.translate(CURTAIN.left, CURTAIN.top);
                    canvas.scale(CURTAIN.width() / curtain.getWidth(),
                            CURTAIN.height() / curtain.getHeight());
                    canvas.drawBitmapMesh(curtain, MW, MH, mesh, 0, null, 0, add);
                    canvas.restore();
                    add.setColorFilter(null);
                }
            }

            // glass sheen over the disc
            p.setShader(new LinearGradient(140, 110, 520, 446, new int[]{
                    0x16FFFFFF, 0x00FFFFFF, 0x00FFFFFF
            }, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawPath(disc, p);
            p.setShader(null);

            // inner glow along the disc outline: a wide band and a tighter, lighter one
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeJoin(Paint.Join.ROUND);
            // Still clipped to the disc, so only the inner half of each stroke shows: 8 units for
            // this band and 3.5 for the next.
            p.setStrokeWidth(16f);
            p.setColor(T.withAlpha(mix(base, 0xffffffff, 0.20f), 0.22f * visible));
            canvas.drawPath(disc, p);
            p.setStrokeWidth(7f);
            p.setColor(T.withAlpha(mix(base, 0xffffffff, 0.30f), 0.30f * visible));
            canvas.drawPath(disc, p);
            p.setStyle(Paint.Style.FILL);
            // Ends the disc clip, so the rings below spread to both sides of the outline.
            canvas.restore();

            // outer glow rings, from wide and faint to thin and strong
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeJoin(Paint.Join.ROUND);
            float[] rings = {18f, 9f, 4.5f, 2.4f};
            float[] ringAlpha = {0.07f, 0.16f, 0.42f, 0.95f};
            for (int i = 0; i < rings.length; i++) {
                p.setStrokeWidth(rings[i]);
                // The two wide rings use the plain base colour; the two thin ones move 35% and 60%
                // toward white.
                p.setColor(T.withAlpha(i < 2 ? base : mix(base, 0xffffffff,
                        i == 2 ? 0.35f : 0.6f), ringAlpha[i] * visible));
                canvas.drawPath(disc, p);
            }
            // an offset highlight line along the edge
            canvas.save();
            // The shifted copy of the outline falls slightly right of and above the rings.
            canvas.translate(3.5f, -2.5f);
            p.setStrokeWidth(1.6f);
            p.setColor(T.withAlpha(mix(base, 0xffffffff, 0.45f), 0.45f * visible));
            canvas.drawPath(disc, p);
            canvas.restore();
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Distorted curtain mesh: the edge columns stay put, inner vertices sway on two sine
         * waves, with amplitude shrinking toward the bottom.
         */
        private void buildMesh(Bitmap b, float t, float k) {
            float iw = b.getWidth(), ih = b.getHeight();
            // Phase in radians: the second wave runs at this rate and the first at 0.63 of it.
            float ph = 6.2832f * t / DRIFT_S;
            int i = 0;
            for (int y = 0; y <= MH; y++) {
                float v = y / (float) MH;
                // The amplitude is a share of the image width, shrinking with depth. E.g. for a
                // 1000-pixel-wide image at k = 1, the top row sways up to 22 px and the bottom row
                // 22 * 0.35 = 7.7 px.
                float amp = 0.022f * iw * k * (1f - 0.65f * v);
                for (int x = 0; x <= MW; x++) {
                    float u = x / (float) MW;
                    // Pinning the first and last columns keeps the curtain's sides on the edges of
                    // CURTAIN.
                    float dx = (x == 0 || x == MW) ? 0f
                            : (float) (0.30d * Math.sin(ph * 0.63d + 13.0d * u - 1.4d * v + 1.1d)
                            + 0.70d * Math.sin(7.0d * u + ph + 2.2d * v)) * amp;
                    // Only x moves; rows stay evenly spaced, so the sway is purely horizontal.
                    mesh[i++] = u * iw + dx;
                    mesh[i++] = v * ih;
                }
            }
        }

        /**
         * Paints the sky motif into the disc's bounds.
         */
        private void fillMotif(Canvas canvas, SkyPainter.Spec spec, float t) {
            // Rounded and kept at least 1, so the sky painter never gets a zero size.
            int dw = Math.max(1, Math.round(discBounds.width()));
            int dh = Math.max(1, Math.round(discBounds.height()));
            canvas.save();
            canvas.translate(discBounds.left, discBounds.top);
            // A new SkyPainter on every call; the disc clip set in drawDisc is still active, so
            // the sky is trimmed to the outline.
            new SkyPainter(ctx).paintSky(canvas, dw, dh, spec, t);
            canvas.restore();
        }

        /**
         * The scene's relief, with a tinted rim light on the land's edges while the lamp is on.
         */
        private void drawRelief(Canvas canvas, String scene, int base, float visible) {
            // A null scene maps to a named key that reliefRes and rimRes send to their default,
            // and each scene gets its own cache entries.
            String key = scene != null ? scene : "reinebringen";
            Bitmap rock = bmp(reliefRes(key), "relief_" + key);
            // The rock is drawn even when the lamp is off; only the rim light depends on visible.
            if (rock != null) canvas.drawBitmap(rock, null, RELIEF, pBase);
            if (visible > 0f) {
                Bitmap rim = bmp(rimRes(key), "rim_" + key);
                if (rim != null) {
                    // SRC_IN replaces the rim's colour with the tint but keeps its alpha as the
                    // mask.
                    add.setColorFilter(new PorterDuffColorFilter(
                            mix(base, 0xffffffff, 0.25f), PorterDuff.Mode.SRC_IN));
                    // E.g. visible 1 gives rimAlpha 0.75, a paint alpha of 191 inside the disc.
                    float rimAlpha = Math.min(1f, visible * 0.75f);
                    // full rim inside the disc
                    canvas.save();
                    canvas.clipPath(disc);
                    add.setAlpha(Math.round(rimAlpha * 255));
                    canvas.drawBitmap(rim, null, RELIEF, add);
                    canvas.restore();
                    // outside the disc: a weaker rim, limited to where the rock is opaque
                    Bitmap shadow = rim != null && rock != null
                            ? rimOnRelief(key, rim, rock) : null;
                    if (shadow != null) {
                        canvas.save();
                        // clipOutPath needs API level 26 or newer.
                        canvas.clipOutPath(disc);
                        add.setAlpha(Math.round(rimAlpha * 255 * RIM_OUTSIDE));
                        canvas.drawBitmap(shadow, null, RELIEF, add);
                        canvas.restore();
                    }
                    // Resetting the filter and alpha matters because drawBase reuses add and sets
                    // only its shader.
                    add.setColorFilter(null);
                    add.setAlpha(255);
                }
            }
        }

        /**
         * The rim masked by the relief's own alpha, cached per scene.
         */
        private Bitmap rimOnRelief(String key, Bitmap rim, Bitmap rock) {
            // Uses the same lock as bmp, so the derived mask is built once per scene even with
            // several painters.
            synchronized (CACHE) {
                String k = "rimrock_" + key;
                Bitmap b = CACHE.get(k);
                if (b == null) {
                    // mutable copy of the rim: DST_IN keeps it only where the rock is opaque
                    b = rim.copy(Bitmap.Config.ARGB_8888, true);
                    Paint cut = new Paint(Paint.FILTER_BITMAP_FLAG);
                    cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    // The rock is scaled to the rim's size, so the two line up even if their pixel
                    // sizes differ.
                    new Canvas(b).drawBitmap(rock, null, new Rect(0, 0, b.getWidth(), b.getHeight()), cut);
                    CACHE.put(k, b);
                }
                return b;
            }
        }

        private void drawBase(Canvas canvas, String scene, int base, float visible) {
            // This local res is the drawable id and shadows the Resources field of the same name
            // inside this method.
            int res = baseRes(scene);
            // The key follows the drawable, so every scene without its own plate shares one "base"
            // entry.
            Bitmap plate = bmp(res, res == R.drawable.lamp_base_lyngen ? "base_lyngen" : "base");
            if (plate != null) canvas.drawBitmap(plate, null, BASE, pBase);

            if (visible > 0f) {
                // An additive glow that fades downward from the base's top edge.
                add.setShader(new LinearGradient(0, 428, 0, 452, new int[]{
                        T.withAlpha(base, 0.34f * visible),
                        T.withAlpha(base, 0.10f * visible),
                        T.withAlpha(base, 0.04f * visible)
                }, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                // The glow band is narrower than the plate and starts one unit below the
                // gradient's first stop.
                canvas.drawRect(52, 429, 948, 452, add);
                add.setShader(null);
                // A thin second band fading to transparent just beneath the first.
                add.setShader(new LinearGradient(0, 451, 0, 458,
                        T.withAlpha(base, 0.14f * visible), 0, Shader.TileMode.CLAMP));
                canvas.drawRect(30, 451, 970, 458, add);
                // Leaves add without a shader, the state the other additive layers expect.
                add.setShader(null);
            }
        }
    }
}
