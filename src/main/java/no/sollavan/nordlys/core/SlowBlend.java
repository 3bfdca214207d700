/*
 * Builds lamp states for a slow, looping colour blend. The base colours are interpolated into a
 * ring of steps, each step is stored on the lamp as a named preset, and a playlist then cycles
 * through those preset IDs. existingIds and presetIds map step indexes to preset slots, and
 * presetMatches and presetPayload check or write one slot. startPayload and tempoPayload send the
 * playlist afterwards. A percent is snapped and looked up in the TR table to get a time in tenths
 * of a second, which is used as both the dwell and the fade of every step. checkState validates
 * each outgoing state against fixed key sets.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slow colour blend: the colour steps are stored as lamp presets and cycled
 * by a playlist.
 */
public final class SlowBlend {

    public static final String ID              = "langsam_test";
    public static final String PRESET_PREFIX   = "Nordlys Langsam ";
    /**
     * Number of interpolated steps from one base colour to the next, so PRESETS is 3 × 4 = 12.
     */
    public static final int    SUBSTEPS        = 4;
    public static final int    MIN_TR          = 10;
    /**
     * Upper bound for a transition in tenths of a second; checkState rejects larger values, and
     * TR[1] is pinned to it.
     */
    public static final int    MAX_TR          = 655;
    public static final String[] COLORS        = {
            "00FF60", "00D8B0", "8A3CFF",
    };
    public static final int            PRESETS   = COLORS.length * SUBSTEPS;
    public static final String EFFECT   = "Nordlys Fade";
    public static final String ERR_SLOTS = "slow-no-slots";
    public static final String ERR_PRESETS =
            "slow-presets-mismatch";

    /**
     * Transition times in tenths indexed by half the snapped speed (0..50); built once during
     * class initialisation from compile-time constants.
     */
    private static final int[] TR =
            table();
    private SlowBlend() {}

    public static boolean is(Recipe rec) {
        return rec != null && isEffect(rec.effect);
    }

    public static boolean isEffect(String name) {
        return EFFECT.equals(name);
    }

    /**
     * For each base colour i, emits colour i and three blends toward colour i+1, wrapping from the
     * last colour back to the first so the ring loops without a jump. Example for 00FF60 → 00D8B0
     * at t = 0.25: green 255 + (216−255)·0.25 = 245.25 → F5 and blue 96 + 80·0.25 = 116 → 74,
     * giving "00F574".
     */
    public static List<String> steps() {
        final var out = new ArrayList<String>();
        for (int i = 0; i < COLORS.length; i++) {
            final int from = Integer.parseInt(COLORS[i], 16);
            final int to =
                    Integer.parseInt(COLORS[(i + 1) % COLORS.length], 16);
            for (int s = 0; s < SUBSTEPS; s++)
                out.add(lerp(from, to, s / (float) SUBSTEPS));
        }
        return out;
    }

    /**
     * Splits both colours into 8-bit channels, interpolates each channel separately and rounds it;
     * t stays below 1, so the result is never exactly the target colour.
     */
    private static String lerp(int from, int to, float t) {
        final int rf = from >> 16 & 255;
        final int gf = from >> 8 & 255;
        final int bf = from & 255;
        final int rt = to >> 16 & 255;
        final int gt = to >> 8 & 255;
        final int bt = to & 255;
        final int r = Math.round(rf + (rt - rf) * t);
        final int g = Math.round(gf + (gt - gf) * t);
        final int b = Math.round(bf + (bt - bf) * t);
        // Locale.ROOT keeps the hex digits ASCII and uppercase whatever the device locale is.
        return String.format(Locale.ROOT, "%02X%02X%02X", r, g, b);
    }

    public static String presetName(int index) {
        // One-based and zero-padded, so index 0 becomes "Nordlys Langsam 01" and index 11 becomes
        // "…12"; existingIds finds slots by this exact name.
        return String.format(Locale.ROOT, "%s%02d", PRESET_PREFIX, index + 1);
    }

    public static int transitionTenths(int percent) {
        final int speed = Percent.snap(Percent.EVEN_STOPS, percent);
        // A snapped speed of 0 means paused (−1). Any other value indexes TR at speed/2, which
        // assumes the snapped value lies within 0..100 because TR has 51 entries.
        return speed == 0 ? -1 : TR[speed / 2];
    }
    public static double changeSeconds(int percent) {
        final int tr = transitionTenths(percent);
        // Time for one base colour to fully change into the next, which is SUBSTEPS transitions.
        // Example: 655 tenths × 4 / 10 = 262.0 s. A paused speed gives 0.
        return tr < 0 ? 0 : tr * SUBSTEPS / 10.0;
    }

    /**
     * Geometric curve from MAX_TR at stop 1 down to MIN_TR at stop 50, with raw = 655·(10/655)^p
     * and p = (2·stop−2)/98. The max with the next stop plus 1 keeps the values strictly
     * decreasing where rounding would tie them. Example: stop 49 rounds to 11, and stop 48 rounds
     * to 12.
     */
    private static int[] table() {
        final double max = MAX_TR;
        final double min = MIN_TR;
        final double ratio = min / max;
        final int[] out = new int[51];
        out[0] = -1;
        out[50] = MIN_TR;
        for (int stop = 49; stop >= 1; stop--) {
            final double p =
                    (stop * 2 - 2) / (double) 98;
            final int raw = (int) Math.round(max * Math.pow(ratio, p));
            out[stop] = Math.max(raw, out[stop + 1] + 1);
        }
        // Set again after the loop so the slowest stop is exactly MAX_TR and stays inside the
        // 0..655 range that checkState accepts.
        out[1] = MAX_TR;
        return out;
    }

    /**
     * Keeps slots already found by name, then gives every missing step the highest free numeric ID
     * counting down from 250. Only keys holding a non-empty object count as taken, and non-numeric
     * keys are ignored. Example: if 250 and 249 are taken, two missing steps get 248 and 247.
     * Throws ERR_SLOTS when no ID ≥ 1 is left.
     */
    public static int[] presetIds(JSONObject presets) {
        final int[] out = existingIds(presets);
        final var used = new HashSet<Integer>();
        for (final var it = presets.keys(); it.hasNext();) {
            final String key = it.next();
            final JSONObject value = presets.optJSONObject(key);
            if (value == null || value.length() == 0) continue;
            try {
                used.add(Integer.parseInt(key));
            } catch (NumberFormatException ignored) {}
        }
        int next = 250;
        for (int i = 0; i < out.length; i++) {
            if (out[i] > 0) continue;
            while (next >= 1 && used.contains(next)) next--;
            if (next < 1) throw new IllegalArgumentException(ERR_SLOTS);
            out[i] = next;
            // Marks the ID as taken and moves the cursor down so the next missing step cannot
            // reuse it.
            used.add(next--);
        }
        return out;
    }

    /**
     * Returns a slot ID for each step index, with 0 meaning no preset carries that step's name. If
     * several keys carry the same name, the first one the key iterator yields wins, and only IDs
     * 1..250 are accepted.
     */
    public static int[] existingIds(JSONObject presets) {
        final int[] out = new int[PRESETS];
        for (final var it = presets.keys(); it.hasNext();) {
            final String key = it.next();
            final JSONObject value = presets.optJSONObject(key);
            if (value == null) continue;
            final String name = value.optString("n", "");
            for (int i = 0; i < PRESETS; i++) if (
                    presetName(i).equals(name) && out[i] == 0)
                try {
                    final int id = Integer.parseInt(key);
                    if (id >= 1 && id <= 250) out[i] = id;
                } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /**
     * True only if preset id exists, carries the name for index, uses effect fx, and has the step
     * colour as its first colour (compared case-insensitively). Any missing part gives false.
     */
    public static boolean presetMatches(
            JSONObject presets, int id, int index, int fx) {
        final JSONObject preset = presets.optJSONObject(String.valueOf(id));
        if (preset == null || !presetName(index)
                .equals(preset.optString("n", null)))
            return false;
        final JSONObject seg = preset.optJSONObject("seg");
        if (seg == null || seg.optInt("fx", -1) != fx) return false;
        final JSONArray col = seg.optJSONArray("col");
        return col != null && col.length() >= 1
                && steps().get(index).equalsIgnoreCase(col.optString(0));
    }

    /**
     * psave makes the lamp store this segment state as preset id under the step's name. The
     * payload is handed to WakeAlarm.checkPreset before it is returned, so any exception from
     * there reaches the caller.
     */
    public static JSONObject presetPayload(int id, int index, int fx) {
        final JSONObject seg = new JSONObject();
        put(seg, "fx", fx);
        put(seg, "col", new JSONArray().put(steps().get(index)));
        final JSONObject out = new JSONObject();
        put(out, "psave", id);
        put(out, "n", presetName(index));
        put(out, "o", true);
        put(out, "seg", seg);
        WakeAlarm.checkPreset(out);
        return out;
    }

    public static JSONObject startPayload(
            int[] ids, int percent, Integer bri, int fx) {
        return startPayload(ids, percent, bri, fx, null);
    }

    public static JSONObject startPayload(
            int[] ids, int percent, Integer bri, int fx,
            List<Integer> segIds) {
        // The percent is snapped once here; the snapped value drives both the visible sx and the
        // playlist timing.
        final int speed = Percent.snap(Percent.EVEN_STOPS, percent);
        final JSONObject seg = new JSONObject();
        put(seg, "fx", fx);
        put(seg, "pal", 0);
        put(seg, "sx", StatePayloads.visibleSx(speed));
        // When paused, the playlist is empty, so the segment is pinned to the first base colour
        // instead.
        if (speed == 0) put(seg, "col", new JSONArray().put(COLORS[0]));

        final JSONObject out = new JSONObject();
        put(out, "on", true);
        // A given brightness is raised to at least 1; null leaves the lamp's brightness unchanged.
        if (bri != null) put(out, "bri", Math.max(1, bri));
        put(out, "seg", StatePayloads.forSegments(seg, segIds));
        put(out, "playlist", playlist(ids, speed));
        // Validated before returning, so any key outside the allowed sets throws
        // IllegalArgumentException here.
        checkState(out);
        return out;
    }

    public static JSONObject tempoPayload(int[] ids, int percent) {
        return tempoPayload(ids, percent, null);
    }

    /**
     * Sends only sx and a new playlist, leaving effect, palette, colour and power out of the
     * state.
     */
    public static JSONObject tempoPayload(
            int[] ids, int percent, List<Integer> segIds) {
        final int speed = Percent.snap(Percent.EVEN_STOPS, percent);
        final JSONObject seg = new JSONObject();
        put(seg, "sx", StatePayloads.visibleSx(speed));
        final JSONObject out = new JSONObject();
        put(out, "seg", StatePayloads.forSegments(seg, segIds));
        put(out, "playlist", playlist(ids, speed));
        checkState(out);
        return out;
    }

    /**
     * Each preset gets the same duration and transition, so the lamp is always fading with no hold
     * between steps. When paused, only an empty ps array is sent.
     */
    static JSONObject playlist(int[] ids, int percent) {
        final JSONObject out = new JSONObject();
        final JSONArray ps = new JSONArray();
        final JSONArray dur = new JSONArray();
        final JSONArray trans = new JSONArray();
        final int tr = transitionTenths(percent);
        if (tr > 0) for (final int id : ids) {
            ps.put(id);
            dur.put(tr);
            trans.put(tr);
        }
        put(out, "ps", ps);
        if (tr > 0) {
            put(out, "dur", dur);
            put(out, "transition", trans);
            // repeat 0 with end 0 keeps the playlist looping rather than stopping after one pass.
            put(out, "repeat", 0);
            put(out, "end", 0);
        }
        return out;
    }

    /**
     * Whitelist check on top-level, segment and playlist keys, with extra segment checks from
     * PayloadGuard. Every transition entry must be an integer within 0..MAX_TR; a non-integer
     * entry reads as −1 through optInt and is rejected.
     */
    public static void checkState(JSONObject p) {
        only(p, TOP, "");
        if (p.has("seg")) for (final var seg : PayloadGuard.segList(p.opt("seg"))) {
            only(seg, SEG, "seg.");
            PayloadGuard.checkSegId(seg);
            PayloadGuard.rejectUnsafeSeg(seg);
        }
        final JSONObject pl = p.optJSONObject("playlist");
        if (p.has("playlist") && pl == null)
            throw new IllegalArgumentException("playlist nur als Objekt");
        if (pl != null) {
            only(pl, PL, "playlist.");
            final JSONArray tr = pl.optJSONArray("transition");
            if (tr != null) for (int i = 0; i < tr.length(); i++) {
                final int value = tr.optInt(i, -1);
                if (value < 0 || value > MAX_TR)
                    throw new IllegalArgumentException(
                            "transition außerhalb 0–655");
            }
        }
    }

    /**
     * Throws on the first key not in keys, using path as a prefix in the message, such as "nicht
     * erlaubt: seg.ix".
     */
    private static void only(
            JSONObject obj, Set<String> keys, String path) {
        for (final var it = obj.keys(); it.hasNext();) {
            final String key = it.next();
            if (!keys.contains(key))
                throw new IllegalArgumentException(
                        "nicht erlaubt: " + path + key);
        }
    }

    /**
     * JSONException is checked here, so it is rethrown unchecked to keep the builders free of
     * throws clauses.
     */
    private static void put(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Set<String> TOP =
            Set.of("on", "bri", "seg", "playlist");
    private static final Set<String> SEG =
            Set.of("id", "fx", "pal", "sx", "col");
    private static final Set<String> PL =
            Set.of("ps", "dur", "transition", "repeat", "end");
}
