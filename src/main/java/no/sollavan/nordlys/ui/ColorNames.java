/*
 * Turns a hex colour string into a localised word for a colour family, for screen readers to
 * speak. It parses the string to RGB, then derives the HSV value and saturation. It answers black,
 * white or gray for dark or washed-out colours, and otherwise computes the hue and picks a family
 * from fixed degree bands. Input it cannot parse comes back unchanged.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;

import no.sollavan.nordlys.R;

/**
 * Maps an RGB hex value to a spoken color family. Deliberately coarse: a screen reader cannot say
 * "#58B8C2" usefully, but it can say "cyan".
 */
public final class ColorNames
{
    private ColorNames() {}

    /** A spoken name for the color: black/white/gray for near-neutrals, otherwise the hue family. */
    public static String of(Context c, String hex)
    {
        int rgb;
        // Every '#' is removed and the rest is read as base 16. Eight-digit input with a high
        // alpha byte overflows int and throws, and a null hex throws in replace. Both are caught,
        // so the input is returned as it was.
        try { rgb = Integer.parseInt(hex.replace("#", ""), 16); }
        catch (RuntimeException e) { return hex; }
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float value = max;
        // Saturation is the spread between the largest and smallest channel divided by the
        // largest; pure black is guarded so it cannot divide by zero.
        float sat = max == 0f ? 0f : (max - min) / max;
        // Darkness is tested before saturation, so any colour darker than 0.12 is black, whatever
        // its hue.
        if (value < 0.12f) return c.getString(R.string.hue_black);
        if (sat < 0.15f)
            return (value > 0.85f) ? c.getString(R.string.hue_white) : c.getString(R.string.hue_gray);
        float hue;
        float d = max - min;
        // Java's % keeps the sign, so a negative result here is moved into range below. Worked
        // example for #58B8C2: r≈0.345, g≈0.722, b≈0.761, so blue is the largest and d≈0.416,
        // giving hue ≈ 60·(−0.906+4) ≈ 186, which is cyan.
        if (max == r) hue = 60f * (((g - b) / d) % 6f);
        else if (max == g) hue = 60f * (((b - r) / d) + 2f);
        else hue = 60f * (((r - g) / d) + 4f);
        if (hue < 0) hue += 360f;
        // Red spans the wrap-around, from 345 degrees through 0 to 15.
        if (hue < 15 || hue >= 345) return c.getString(R.string.hue_red);
        if (hue < 45) return c.getString(R.string.hue_orange);
        if (hue < 70) return c.getString(R.string.hue_yellow);
        if (hue < 160) return c.getString(R.string.hue_green);
        if (hue < 200) return c.getString(R.string.hue_cyan);
        if (hue < 255) return c.getString(R.string.hue_blue);
        if (hue < 290) return c.getString(R.string.hue_violet);
        return c.getString(R.string.hue_magenta);
    }
}
