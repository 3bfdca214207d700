/*
 * Builds the WLED states for a sunrise profile that runs as a colour-fade night light. payload
 * starts the fade, brightnessDuringFade changes brightness while it runs, stop ends it, and
 * checkNl whitelists the keys allowed in an nl object.
 */
package no.sollavan.nordlys.core;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sunrise fade profile, run as a colour-fade night light on the lamp.
 */
public final class SunFade {

    public static final String PROFILE_ID = "sonnenaufgang";
    public static final int PROFILE_MINUTES = 15;
    public static final int MODE_COLORFADE = 2;
    public static final String START = "1A1610";
    public static final String WARM  = "FFD7A0";

    private static final Set<String> NL_KEYS =
            Set.of("on", "dur", "mode", "tbri");

    private SunFade() {}

    public static boolean isProfile(Recipe rec) {
        // Both the profile ID and the Solid effect must match.
        return rec != null && PROFILE_ID.equals(rec.id)
                && "Solid".equals(rec.effect);
    }

    /** Starts the colour fade from START to WARM over the given minutes. */
    public static JSONObject payload(int baseBri, int durMin, int solidFx) {
        if (durMin < 1 || durMin > 255)
            throw new IllegalArgumentException("Dauer 1–255 min: " + durMin);
        if (solidFx < 0)
            throw new UnknownNameException(
                    UnknownNameException.Kind.EFFECT,
                    "Solid");
        // Clamped to 1..255 and used for both bri and tbri, so the night light changes the colour
        // without changing the brightness.
        final int bri = Math.max(1, Math.min(255, baseBri));

        final JSONObject seg = new JSONObject();
        put(seg, "fx", solidFx);
        put(seg, "pal", 0);
        // The third colour is black; only the first two, START and WARM, describe the fade.
        put(seg, "col", new JSONArray().put(START).put(WARM).put("000000"));

        final JSONObject nl = new JSONObject();
        put(nl, "on", true);
        put(nl, "dur", durMin);
        put(nl, "mode", MODE_COLORFADE);
        put(nl, "tbri", bri);

        final JSONObject out = new JSONObject();
        put(out, "on", true);
        put(out, "bri", bri);
        put(out, "seg", seg);
        put(out, "nl", nl);
        return out;
    }

    /**
     * Changes brightness and the night light's target brightness together
     * while the fade is running.
     */
    public static JSONObject brightnessDuringFade(int bri) {
        // bri and tbri get the same clamped value, so the brightness stays level for the rest of
        // the fade. Example: 300 → 255 for both.
        final int clamped = Math.max(1, Math.min(255, bri));
        final JSONObject nl = new JSONObject();
        put(nl, "tbri", clamped);
        final JSONObject out = new JSONObject();
        put(out, "bri", clamped);
        put(out, "nl", nl);
        return out;
    }

    /** Ends the running night light ({@code on:false}). */
    public static JSONObject stop() {
        return StatePayloads.cancelSleepTimer();
    }

    /**
     * Rejects anything that is not an object and any key other than on, dur, mode and tbri; values
     * are not checked.
     */
    static void checkNl(Object value) {
        if (!(value instanceof JSONObject nl))
            throw new IllegalArgumentException("nl nur als Objekt");
        for (final var it = nl.keys(); it.hasNext();) {
            final String key = it.next();
            if (!NL_KEYS.contains(key))
                throw new IllegalArgumentException("nicht erlaubt: nl." + key);
        }
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isFade(boolean lampOn, int mode) {
        // Only mode MODE_COLORFADE on a lamp that is on counts; the sleep timer's mode 1 does not.
        return lampOn && mode == MODE_COLORFADE;
    }
}
