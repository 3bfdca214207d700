/*
 * Loads the app's color tokens from resources into static fields and builds text views, buttons,
 * layouts and drawables from them in code. init must run before any other helper reads a token,
 * because every color field is 0 until it does; it reloads only when the night-mode bits of the
 * configuration change. Text styling goes through the Type scale and style; shapes come from rect,
 * outlined, dashed and glass; clickable and focusRing add touch and focus feedback. Color math
 * (over, luminance, contrast, withAlpha) works on packed ARGB ints, and contrastInk uses it to
 * pick readable text over any fill.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Prefs;

/**
 * Design tokens and view helpers for the programmatically built UI.
 */
public final class T {

    public static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** Surfaces and content. */
    public static int BG, SURFACE_LOW, SURFACE, SURFACE_HIGH, OUTLINE, OUTLINE_VARIANT;
    public static int ON_SURFACE, ON_SURFACE_VARIANT, ON_SURFACE_DISABLED;
    /** Brand and error roles. */
    public static int PRIMARY, ON_PRIMARY, PRIMARY_CONTAINER, ON_PRIMARY_CONTAINER;
    public static int ERROR, ERROR_CONTAINER, FOCUS;
    public static int STATUS_GREY, SILHOUETTE, WINDOW;
    /** Inverted surface roles. */
    public static int INVERSE_SURFACE, INVERSE_ON, INVERSE_ACTION;
    /**
     * Scrim color, the alpha of the scrim resource, and the scrim at fixed
     * alphas of 45%, 60% and 72%.
     */
    public static float SCRIM_ALPHA;
    public static int SCRIM, SCRIM_45, SCRIM_60, SCRIM_72;
    /** Glass surface tokens, composed by {@link #glass}. */
    public static int GLASS_FILL, GLASS_STROKE, GLASS_HIGHLIGHT;
    public static int NAV_FILL, NAV_STROKE, NAV_HAIRLINE, NAV_SCRIM;
    public static int TRACK, THUMB, SLIDER_MARK;
    /** Ink pair chosen between by {@link #contrastInk}. */
    public static int ORB_INK_DARK, ORB_INK_LIGHT;
    public static int LAMP_WINDOW;
    /** Sky surface colors. */
    public static int SKY_BG, SKY_RIM_OFF, SKY_ON, SKY_TAG_BG;
    public static int DIALOG_SURFACE;
    public static int CARD_STROKE;
    public static int STATUS_CONNECTED;
    public static int POWER_PARTIAL;
    public static int ON_ERROR_CONTAINER;
    public static int TEXT_TEAL, TEXT_VIOLET;
    /** Whether the status dot uses its light color, from a resource boolean. */
    public static boolean STATUS_DOT_LIGHT;

    /**
     * Night-mode bits of the last load; -1 never equals a masked uiMode value, so the first init
     * always loads.
     */
    private static int loadedFor = -1;
    /**
     * Typeface cache shared by every caller of font, keyed by font resource id; entries are never
     * evicted.
     */
    private static final Map<Integer, Typeface> FONTS = new HashMap<>();

    private T() {}

    /** Loads the color tokens; reloads only when the night mode has changed. */
    public static void init(Context c) {
        // Only the night-mode bits are compared, so other configuration changes such as rotation
        // do not trigger a reload.
        int night = c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (night == loadedFor) return;
        loadedFor = night;
        Resources r = c.getResources();
        BG = r.getColor(R.color.bg, c.getTheme());
        SURFACE_LOW = r.getColor(R.color.surface_low, c.getTheme());
        SURFACE = r.getColor(R.color.surface, c.getTheme());
        SURFACE_HIGH = r.getColor(R.color.surface_high, c.getTheme());
        OUTLINE = r.getColor(R.color.outline, c.getTheme());
        OUTLINE_VARIANT = r.getColor(R.color.outline_variant, c.getTheme());
        ON_SURFACE = r.getColor(R.color.on_surface, c.getTheme());
        ON_SURFACE_VARIANT = r.getColor(R.color.on_surface_variant, c.getTheme());
        ON_SURFACE_DISABLED = r.getColor(R.color.on_surface_disabled, c.getTheme());
        PRIMARY = r.getColor(R.color.primary, c.getTheme());
        ON_PRIMARY = r.getColor(R.color.on_primary, c.getTheme());
        PRIMARY_CONTAINER = r.getColor(R.color.primary_container, c.getTheme());
        ON_PRIMARY_CONTAINER = r.getColor(R.color.on_primary_container, c.getTheme());
        ERROR = r.getColor(R.color.error, c.getTheme());
        ERROR_CONTAINER = r.getColor(R.color.error_container, c.getTheme());
        FOCUS = r.getColor(R.color.focus_ring, c.getTheme());
        STATUS_GREY = r.getColor(R.color.status_grey, c.getTheme());
        SILHOUETTE = r.getColor(R.color.silhouette, c.getTheme());
        WINDOW = r.getColor(R.color.window_light, c.getTheme());
        INVERSE_SURFACE = r.getColor(R.color.inverse_surface, c.getTheme());
        INVERSE_ON = r.getColor(R.color.inverse_on_surface, c.getTheme());
        INVERSE_ACTION = r.getColor(R.color.inverse_action, c.getTheme());
        SLIDER_MARK = r.getColor(R.color.slider_mark, c.getTheme());
        SKY_BG = r.getColor(R.color.sky_bg, c.getTheme());
        SKY_RIM_OFF = r.getColor(R.color.sky_rim_off, c.getTheme());
        SKY_ON = r.getColor(R.color.sky_on, c.getTheme());
        SKY_TAG_BG = r.getColor(R.color.sky_tag_bg, c.getTheme());
        DIALOG_SURFACE = r.getColor(R.color.dialog_surface, c.getTheme());
        CARD_STROKE = r.getColor(R.color.card_stroke, c.getTheme());
        STATUS_CONNECTED = r.getColor(R.color.status_connected, c.getTheme());
        POWER_PARTIAL = r.getColor(R.color.power_partial, c.getTheme());
        ON_ERROR_CONTAINER = r.getColor(R.color.on_error_container, c.getTheme());
        TEXT_TEAL = r.getColor(R.color.text_teal, c.getTheme());
        TEXT_VIOLET = r.getColor(R.color.text_violet, c.getTheme());
        // Alpha byte of the scrim color as a 0..1 fraction; an alpha of 0x99 (153) gives 0.6.
        SCRIM_ALPHA = (r.getColor(R.color.scrim, c.getTheme()) >>> 24) / 255f;
        SCRIM = r.getColor(R.color.scrim, c.getTheme());
        // The fixed-alpha scrims keep the scrim's RGB and replace its alpha, so they do not depend
        // on SCRIM_ALPHA.
        SCRIM_45 = withAlpha(SCRIM, 0.45f);
        SCRIM_60 = withAlpha(SCRIM, 0.60f);
        SCRIM_72 = withAlpha(SCRIM, 0.72f);
        GLASS_FILL = r.getColor(R.color.v7_glass_fill, c.getTheme());
        GLASS_STROKE = r.getColor(R.color.v7_glass_stroke, c.getTheme());
        GLASS_HIGHLIGHT = r.getColor(R.color.v7_glass_highlight, c.getTheme());
        NAV_FILL = r.getColor(R.color.v7_nav_fill, c.getTheme());
        NAV_STROKE = r.getColor(R.color.v7_nav_stroke, c.getTheme());
        NAV_HAIRLINE = r.getColor(R.color.v7_nav_hairline, c.getTheme());
        NAV_SCRIM = r.getColor(R.color.v7_nav_scrim, c.getTheme());
        TRACK = r.getColor(R.color.v7_track, c.getTheme());
        THUMB = r.getColor(R.color.v7_thumb, c.getTheme());
        ORB_INK_DARK = r.getColor(R.color.v7_orb_ink_dark, c.getTheme());
        ORB_INK_LIGHT = r.getColor(R.color.v7_orb_ink_light, c.getTheme());
        LAMP_WINDOW = r.getColor(R.color.v7_lamp_window, c.getTheme());
        STATUS_DOT_LIGHT = r.getBoolean(R.bool.status_dot_light_color);
    }

    public static boolean isNight(Context c) {
        // True only for UI_MODE_NIGHT_YES; an undefined night mode counts as not night.
        return (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Font resource, cached by resource id. */
    public static Typeface font(Context c, int res) {
        // A miss loads the font through Resources and stores it, so each font id is read from
        // resources once.
        Typeface t = FONTS.get(res);
        if (t == null) {
            t = c.getResources().getFont(res);
            FONTS.put(res, t);
        }
        return t;
    }

    public static int dp(Context c, float v) {
        // Rounds to the nearest whole pixel: at density 2.625, 1dp is 2.625px and becomes 3, while
        // 0.2dp at density 1 rounds to 0.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /** Type scale: text size in sp, line height in sp, and font resource. */
    public enum Type {
        DISPLAY_S(28, 36, R.font.geologica_semibold_sharp),
        HEADLINE_S(22, 28, R.font.geologica_semibold_sharp),
        TITLE_L(18, 24, R.font.geologica_semibold_sharp),
        TITLE_M(15, 20, R.font.geologica_semibold),
        BODY_L(16, 24, R.font.geologica_regular),
        BODY_M(14, 20, R.font.geologica_regular),
        LABEL_L(14, 20, R.font.geologica_medium),
        LABEL_M(12, 16, R.font.geologica_medium),
        HINT(11, 14, R.font.geologica_regular);

        /**
         * Text size and line height in sp, and the font resource passed to font.
         */
        final int sp, line, font;

        Type(int sp, int line, int font) {
            this.sp = sp;
            this.line = line;
            this.font = font;
        }
    }

    public static TextView text(Context c, Type type, int color, CharSequence s) {
        TextView t = new TextView(c);
        style(t, type, color);
        t.setText(s);
        return t;
    }

    public static void style(TextView t, Type type, int color) {
        t.setTypeface(font(t.getContext(), type.font));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, type.sp);
        // setLineHeight needs API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            // Line height is converted from sp to pixels here; below API 28 the default line
            // spacing of the font stays.
            t.setLineHeight(Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, type.line, t.getResources().getDisplayMetrics())));
        }
        t.setTextColor(color);
        // Dropping the extra font padding keeps the text box close to the line height set above.
        t.setIncludeFontPadding(false);
    }

    /** Tabular figures. */
    public static TextView tnum(TextView t) {
        // The OpenType tnum feature gives all digits the same width, so changing numbers do not
        // shift their neighbors.
        t.setFontFeatureSettings("tnum");
        return t;
    }

    public static GradientDrawable rect(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** Rounded rect with a stroke of at least 1px. */
    public static GradientDrawable outlined(int fill, int stroke, float strokeDp,
                                            float radiusDp, Context c) {
        GradientDrawable d = rect(fill, radiusDp, c);
        // The max keeps a thin stroke visible when its dp value rounds to 0 pixels.
        d.setStroke(Math.max(1, dp(c, strokeDp)), stroke);
        return d;
    }

    /** Rounded rect with a dashed stroke. */
    public static GradientDrawable dashed(int fill, int stroke, float strokeDp,
                                          float dashDp, float gapDp, float radiusDp, Context c) {
        GradientDrawable d = rect(fill, radiusDp, c);
        // Dash length and gap are also rounded to whole pixels by dp.
        d.setStroke(Math.max(1, dp(c, strokeDp)), stroke,
                dp(c, dashDp), dp(c, gapDp));
        return d;
    }

    /**
     * Ripple over a background drawable, masked to the same corner radius,
     * plus a focus ring; makes the view clickable and focusable.
     */
    public static void clickable(View v, Drawable bg, float radiusDp) {
        // Only the mask's shape matters to the ripple, so any opaque color works; the ripple is
        // clipped to the same corners as bg.
        GradientDrawable mask = rect(Color.WHITE, radiusDp, v.getContext());
        v.setBackground(new RippleDrawable(
                ColorStateList.valueOf(withAlpha(ON_SURFACE, 0.10f)), bg, mask));
        focusRing(v, radiusDp);
        v.setClickable(true);
        v.setFocusable(true);
    }

    /** Focus ring drawn as the foreground while the view is focused. */
    public static void focusRing(View v, float radiusDp) {
        Context c = v.getContext();
        StateListDrawable sel = new StateListDrawable();
        GradientDrawable ring = new GradientDrawable();
        ring.setCornerRadius(dp(c, radiusDp));
        // The ring uses FOCUS at a fixed 3dp stroke and has no fill, so the view's content stays
        // visible inside it.
        ring.setStroke(dp(c, 3), FOCUS);
        sel.addState(new int[]{android.R.attr.state_focused}, ring);
        // The empty state set matches every other state, and an empty GradientDrawable draws
        // nothing, so the ring shows only while focused.
        sel.addState(new int[]{}, new GradientDrawable());
        v.setForeground(sel);
        // Turns off the platform's own focus highlight so only this ring is drawn.
        v.setDefaultFocusHighlightEnabled(false);
    }

    /** Button styles. */
    public enum Btn { FILLED, OUTLINED, TONAL, TEXT }

    public static Button button(Context c, Btn style, CharSequence label, int iconRes) {
        Button b = new Button(c);
        b.setAllCaps(false);
        b.setText(label);
        // Text color follows the style: ON_PRIMARY on the filled primary pill, PRIMARY for text
        // buttons, ON_SURFACE for outlined and tonal.
        style(b, Type.LABEL_L, style == Btn.FILLED ? ON_PRIMARY
                : style == Btn.TEXT ? PRIMARY : ON_SURFACE);
        // Overrides the LABEL_L size set by style: 15sp for filled, outlined and tonal, 14sp for
        // text buttons; line height and font stay from LABEL_L.
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, style == Btn.TEXT ? 14 : 15);
        // Removing the state list animator drops the theme's pressed elevation change, leaving the
        // ripple as the only press feedback.
        b.setStateListAnimator(null);
        b.setGravity(Gravity.CENTER);
        // Both the TextView and the View minimum height are set, 56dp or 48dp for text buttons, so
        // neither floor is lower.
        b.setMinHeight(dp(c, style == Btn.TEXT ? 48 : 56));
        b.setMinimumHeight(dp(c, style == Btn.TEXT ? 48 : 56));
        b.setPadding(dp(c, 24), 0, dp(c, 24), 0);
        Drawable bg;
        switch (style) {
            case FILLED:
                // A 999dp radius is larger than half of any button height, which gives the
                // background fully rounded pill ends.
                bg = rect(PRIMARY, 999f, c);
                break;
            case OUTLINED:
                bg = outlined(Color.TRANSPARENT, OUTLINE, 1f, 999f, c);
                break;
            case TONAL:
                bg = rect(SURFACE_HIGH, 999f, c);
                break;
            default:
                bg = rect(Color.TRANSPARENT, 999f, c);
        }
        clickable(b, bg, 999f);
        // An iconRes of 0 means no icon; the icon is mutated before tinting so the shared resource
        // drawable keeps its own tint.
        if (iconRes != 0) {
            Drawable ico = c.getDrawable(iconRes).mutate();
            int s = dp(c, 20);
            ico.setBounds(0, 0, s, s);
            ico.setTint(style == Btn.FILLED ? ON_PRIMARY : style == Btn.TEXT ? PRIMARY : ON_SURFACE);
            // Relative placement puts the icon at the start side, which is the right side in
            // right-to-left layouts.
            b.setCompoundDrawablesRelative(ico, null, null, null);
            b.setCompoundDrawablePadding(dp(c, 8));
        }
        return b;
    }

    /** Enables or disables a view, dimming it to 38% alpha when disabled. */
    public static void enable(View v, boolean on) {
        v.setEnabled(on);
        // The alpha applies to the whole view, so children of a disabled layout are dimmed with
        // it.
        v.setAlpha(on ? 1f : 0.38f);
    }

    /** Tinted 48dp icon button. */
    public static ImageButton iconButton(Context c, int iconRes, String desc, int tint) {
        ImageButton b = new ImageButton(c);
        b.setImageResource(iconRes);
        b.setImageTintList(ColorStateList.valueOf(tint));
        b.setContentDescription(desc);
        b.setScaleType(ImageView.ScaleType.CENTER);
        // A transparent background keeps only the ripple and focus ring; the 48dp square layout
        // params expect a LinearLayout parent.
        clickable(b, rect(Color.TRANSPARENT, 999f, c), 999f);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));
        return b;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** Glass fill with a 1dp glass stroke. */
    public static GradientDrawable cardBg(float radiusDp, Context c) {
        // Reads GLASS_FILL and GLASS_STROKE at call time, so a drawable built before a night-mode
        // reload keeps the old colors.
        return outlined(GLASS_FILL, GLASS_STROKE, 1f, radiusDp, c);
    }

    /**
     * Card background with a highlight band at the top, at most 14dp tall,
     * that fades to transparent downward, inset 1dp inside the stroke.
     */
    public static Drawable glass(float radiusDp, Context c) {
        // Vertical gradient from GLASS_HIGHLIGHT at the top edge to fully transparent at the
        // bottom of the band.
        GradientDrawable band = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{GLASS_HIGHLIGHT, Color.TRANSPARENT});
        band.setCornerRadius(dp(c, radiusDp));
        LayerDrawable layers = new LayerDrawable(new Drawable[]{cardBg(radiusDp, c), band});
        // Band height is radiusDp capped at 14: 14dp for the 28dp cards, 8dp for an 8dp radius.
        layers.setLayerHeight(1, dp(c, Math.min(14, radiusDp)));
        layers.setLayerGravity(1, Gravity.TOP);
        // Insets of 1dp on the left, top and right keep the band inside the 1dp stroke of cardBg,
        // which stays visible on those sides.
        layers.setLayerInset(1, dp(c, 1), dp(c, 1), dp(c, 1), 0);
        return layers;
    }

    /** Linear src-over composite of a translucent color onto an opaque one. */
    public static int over(int top, int base) {
        // The top color's alpha weights each channel; the base's alpha is ignored and the result
        // is always opaque.
        float a = (top >>> 24) / 255f;
        // Top 0x80FF0000 over opaque black: a is 128/255, so red is round(255 * 0.502) = 128,
        // giving 0xFF800000.
        int r = Math.round(Color.red(top) * a + Color.red(base) * (1f - a));
        int g = Math.round(Color.green(top) * a + Color.green(base) * (1f - a));
        int b = Math.round(Color.blue(top) * a + Color.blue(base) * (1f - a));
        return Color.rgb(r, g, b);
    }

    /** WCAG 2.x relative luminance. */
    public static double luminance(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0,
                Color.blue(color) / 255.0};
        for (int i = 0; i < 3; i++) {
            // Converts each sRGB channel to linear light, with the 0.03928 threshold splitting the
            // linear and power segments.
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        // White gives 1.0 and black gives 0.0.
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    public static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        // The ratio runs from 1 for equal colors to 21 for black against white, (1.0 + 0.05) /
        // (0.0 + 0.05); argument order does not matter.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /**
     * Ink color for text on an arbitrary fill: whichever of the dark and light
     * ink has the higher contrast, the dark one on a tie.
     */
    public static int contrastInk(int bg) {
        // Falls back to fixed inks while a token is 0, as it is before init runs or if the
        // resource resolves to 0.
        int dark = ORB_INK_DARK != 0 ? ORB_INK_DARK : 0xFF0B1726;
        int light = ORB_INK_LIGHT != 0 ? ORB_INK_LIGHT : 0xFFFFFFFF;
        // Forcing the alpha to 255 compares the inks against the fill's RGB alone, as if it were
        // drawn opaque.
        int solid = bg | 0xFF000000; // ignore the fill's alpha
        return contrast(dark, solid) >= contrast(light, solid) ? dark : light;
    }

    /** Padded column on the 28dp glass background. */
    public static LinearLayout card(Context c, int padDp) {
        LinearLayout l = column(c);
        l.setBackground(glass(28, c));
        l.setPadding(dp(c, padDp), dp(c, padDp), dp(c, padDp), dp(c, padDp));
        // Clipping to the outline keeps children inside the rounded corners of the glass
        // background.
        l.setClipToOutline(true);
        return l;
    }

    /** 1dp divider. */
    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(OUTLINE_VARIANT);
        // The height is kept at 1px or more, for the same reason as the stroke in outlined.
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(c, 1))));
        return v;
    }

    /** Fixed vertical gap. */
    public static View space(Context c, int dpH) {
        View v = new View(c);
        // A width of 1px keeps the gap view from taking horizontal space; only its height is used.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dpH)));
        return v;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lpMargins(Context c, int w, int h,
                                                      int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /** True when system animations are off or move previews are disabled in the prefs. */
    public static boolean reducedMotion(Context c) {
        // The animator scale reads as 1 when the setting is absent; motion counts as reduced when
        // it is 0 or when movePreviews returns false.
        return Settings.Global.getFloat(c.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
                || !Prefs.get(c).movePreviews();
    }

    /** Parses an RGB hex string, with or without '#', as a fully opaque color. */
    public static int parseHex(String hex) {
        // Strips every '#', then forces alpha to 255: "#FF8800" gives 0xFFFF8800; non-hex text, or
        // a value above 7FFFFFFF, throws NumberFormatException.
        return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16);
    }

    public static int withAlpha(int color, float a) {
        // Replaces the alpha byte and keeps RGB: 0.45 * 255 = 114.75 rounds to 115 (0x73), so
        // 0xFF112233 becomes 0x73112233.
        return (color & 0x00FFFFFF) | (Math.round(a * 255) << 24);
    }
}
