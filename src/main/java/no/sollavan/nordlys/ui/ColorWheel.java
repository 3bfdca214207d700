/*
 * Draws a fixed-size hue ring: a glow, a saturation-tinted sweep, tick marks and a centre disc
 * showing the colour's hex value. A drag that starts on the ring sets the hue from the touch angle
 * around the centre. Saturation changes only through setColor; touches keep it as it is.
 * onTouchEvent and onDraw share the hue, sat and dragging fields, and shaderSat caches the sweep
 * so it is rebuilt only when the saturation changes. Hue 0 lies to the right of the centre, and
 * angles grow clockwise in both drawing and touch.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import no.sollavan.nordlys.R;

/**
 * A hue ring: a {@link SweepGradient} at the current saturation, ticks around it, and a central disc
 * showing the selected color's hex value. Dragging the thumb around the ring sets the hue; the
 * listener hears every move and is told when the drag ends.
 *
 * A touch must begin on the ring to be taken; touches elsewhere are left to the views beneath.
 */
public final class ColorWheel extends View
{
    /**
     * done is true only for the move that ends with the finger lifting. A cancelled drag reports
     * nothing.
     */
    public interface Listener { void onColor(float hue, float sat, boolean done); }

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint center = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String pick;

    /**
     * hue is in degrees, 0 to 360. sat is stored unclamped; color() clamps it to 0..1 when the
     * colour is built.
     */
    private float hue, sat = 1f;
    private boolean dragging;
    /**
     * Starting at −1 guarantees that the first onDraw builds the sweep.
     */
    private float shaderSat = -1f;   // saturation the ring's sweep was built for (none yet)
    private Listener listener;

    public ColorWheel(Context c)
    {
        super(c);
        knob.setStyle(Paint.Style.STROKE);
        knob.setStrokeWidth(T.dp(c, 3));
        knob.setColor(Color.WHITE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(T.dp(c, THICK_DP));
        tick.setStrokeCap(Paint.Cap.ROUND);
        pick = c.getString(R.string.color_pick);
        small.setTextAlign(Paint.Align.CENTER);
        small.setTextSize(T.dp(c, 12));
        small.setTypeface(T.font(c, R.font.geologica_medium));
        small.setColor(T.ON_SURFACE_VARIANT);
        big.setTextAlign(Paint.Align.CENTER);
        big.setTextSize(T.dp(c, 30));
        big.setTypeface(T.font(c, R.font.geologica_semibold));
        big.setFontFeatureSettings("tnum");
        big.setColor(T.ON_SURFACE);
        // Hidden from accessibility services; the ring and readout are visual only.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setListener(Listener l) { listener = l; }

    /**
     * Only repaints; the listener is not called.
     */
    public void setColor(float h, float s)
    {
        hue = h;
        sat = s;
        invalidate();
    }

    /**
     * Brightness is always full, so the wheel can only produce fully bright colours.
     */
    private int color() { return Color.HSVToColor(new float[]{hue, Math.max(0f, Math.min(1f, sat)), 1f}); }

    private static final int VIEW_DP = 304;
    private static final int RING_DP = 272;
    /**
     * The integer halves feed ringR: 272/2 − 34/2 = 136 − 17 = 119. The ring's outer edge
     * therefore sits at 136, where the ticks are measured from.
     */
    private static final int THICK_DP = 34;

    @Override
    protected void onMeasure(int widthSpecification, int heightSpecification)
    {
        // Both measure specs are ignored, so the view always asks for a square of VIEW_DP.
        int d = T.dp(getContext(), VIEW_DP);
        setMeasuredDimension(d, d);
    }

    /** The radius of the ring's centre line. */
    private float ringR() { return T.dp(getContext(), RING_DP / 2 - THICK_DP / 2); }

    @Override
    protected void onDraw(Canvas g)
    {
        Context c = getContext();
        float mx = getWidth() / 2f;
        float my = getHeight() / 2f;
        float rr = ringR();
        int chosen = color();
        boolean night = T.isNight(c);

        // A broad glow in the selected color behind the ring, fading out to the view's edge.
        glow.setShader(new RadialGradient(mx, my, getWidth() / 2f,
            new int[] {
                T.withAlpha(chosen, night ? 0.30f : 0.18f),
                T.withAlpha(chosen, (night ? 0.30f : 0.18f) * 0.45f),
                chosen & 0xFFFFFF
            }, new float[] { 0, 0.62f, 1 }, Shader.TileMode.CLAMP));
        g.drawCircle(mx, my, getWidth() / 2f, glow);

        // Hue sweep sampled every 30 degrees at the current saturation, floored above zero so a
        // near-neutral ring still shows hue. Rebuilt only when the saturation changes.
        if (shaderSat != sat)
        {
            shaderSat = sat;
            int[] cols = new int[13];
            for (int i = 0; i < cols.length; i++)
                cols[i] = Color.HSVToColor(new float[] { (i * 30f) % 360f, Math.max(0.05f, sat), 1f });
            // With null positions the stops are spread evenly. The sweep starts at 3 o'clock and
            // runs clockwise, the same mapping the thumb and touch use, so the thumb sits over its
            // own colour.
            ring.setShader(new SweepGradient(mx, my, cols, null));
        }
        g.drawCircle(mx, my, rr, ring);

        // Ticks just outside the ring, every 5 degrees; those from 140 to 280 degrees are stronger.
        float innerR = T.dp(c, RING_DP / 2);
        float tr0 = innerR + T.dp(c, 4);
        float tr1 = innerR + T.dp(c, 10);
        // 72 ticks × 5 degrees cover the full circle. The stronger band from 140 to 280 inclusive
        // covers 29 ticks.
        for (int d = 0; d < 72; d++)
        {
            float ang = d * 5f;
            boolean quarter = (ang >= 140 && ang <= 280);
            tick.setColor(quarter ? T.ON_SURFACE_VARIANT : T.OUTLINE_VARIANT);
            tick.setStrokeWidth(T.dp(c, quarter ? 1.5f : 1));
            double rad = Math.toRadians(ang);
            float cs = (float)Math.cos(rad), sn = (float)Math.sin(rad);
            g.drawLine(mx + cs * tr0, my + sn * tr0, mx + cs * tr1, my + sn * tr1, tick);
        }

        // 184dp center disc, tinted with the selected color, with its hex readout.
        float ir = T.dp(c, 92);
        // An opaque base is painted first and the translucent tint second, so neither the glow nor
        // the ring shows through the disc.
        center.setColor(night ? T.BG : 0xFFF6F9FB);
        g.drawCircle(mx, my, ir, center);
        center.setColor(T.withAlpha(chosen, night ? 0.16f : 0.10f));
        g.drawCircle(mx, my, ir, center);
        g.drawText(pick, mx, my - T.dp(c, 22), small);
        // Masking removes alpha before formatting. For example, hue 0 at full saturation gives
        // 0xFFFF0000, which prints as "#FF0000". Locale.ROOT keeps the digits ASCII.
        g.drawText(String.format(Locale.ROOT, "#%06X", chosen & 0xFFFFFF),
            mx, my + T.dp(c, 14), big);

        // The thumb sits on the ring, at the hue angle.
        double rad = Math.toRadians(hue);
        float kx = mx + (float)Math.cos(rad) * rr;
        float ky = my + (float)Math.sin(rad) * rr;
        knobFill.setColor(chosen);
        float thumb = T.dp(c, 15);
        // While dragging, a faint larger disc in the same colour surrounds the thumb; alpha is
        // restored to full before the solid fill is drawn.
        if (dragging)
        {
            knobFill.setAlpha(60);
            g.drawCircle(kx, ky, thumb + T.dp(c, 8), knobFill);
            knobFill.setAlpha(255);
        }
        g.drawCircle(kx, ky, thumb, knobFill);
        g.drawCircle(kx, ky, thumb, knob);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // A touch must begin within 24dp of the ring; once it has, the drag keeps tracking anywhere
        // and the parent may not take it over.
        float w = getWidth() / 2f, h = getHeight() / 2f;
        float dx = e.getX() - w, dy = e.getY() - h;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            float distance = (float) Math.hypot(dx, dy);
            float slop = T.dp(getContext(), 24);
            // The touch is accepted only within 24 of the ring's centre line, that is, between
            // ringR − 24 and ringR + 24 from the centre. Returning false on a down leaves this
            // gesture to the views beneath.
            if (Math.abs(distance - ringR()) > slop) return false;   // leave the touch to others
            // Blocks parent interception, such as a scroll view, from taking over the drag once it
            // has started.
            getParent().requestDisallowInterceptTouchEvent(true);
            dragging = true;
        }
        // Any other action, such as a second pointer going down, is declined with false.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
            && action != MotionEvent.ACTION_UP)
        {
            // Cancel: drop the grip without picking.
            if (action == MotionEvent.ACTION_CANCEL) { dragging = false; invalidate(); return true; }
            return false;
        }
        // atan2 with screen y pointing down gives a clockwise angle. A touch straight below the
        // centre is 90, straight left is 180, and straight above is −90, which becomes 270.
        float angle = (float)Math.toDegrees(Math.atan2(dy, dx));
        hue = angle < 0 ? angle + 360f : angle;
        if (action == MotionEvent.ACTION_UP) dragging = false;
        invalidate();
        // Down and move report done = false; only the lift reports true. The current saturation is
        // passed back unchanged.
        if (listener != null) listener.onColor(hue, sat, action == MotionEvent.ACTION_UP);
        return true;
    }
}
