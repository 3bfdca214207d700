/*
 * Builds WLED JSON state objects for power, brightness, speed, recipes, still colours, restarts
 * and the sleep timer. Segment-level settings go through forSegments, which filters the requested
 * segment IDs via segTargets and copies the segment object once per target. Effect and palette
 * names become numeric IDs through a NameResolver, and an unknown effect throws
 * UnknownNameException. The private put and obj helpers turn checked JSONExceptions into
 * IllegalStateException.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure builders for WLED state updates.
 */
public final class StatePayloads {

    public static final String STILL_EFFECT = "Solid Pattern";
    public static final int STILL_SX = 255;
    public static final int MIN_VISIBLE_SX = 1;
    public static final int MAX_SEG_ID = 31;

    private StatePayloads() {}

    public static JSONObject power(boolean on) {
        final JSONObject out = obj("on", on);
        // Switching off also ends any running night light.
        if (!on) put(out, "nl", obj("on", false));
        return out;
    }

    /** Explicit user transition, bounded to 0..255. */
    public static JSONObject withTransition(JSONObject state, int percent) {
        return put(state, "transition", clamp(percent, 0, 255));
    }

    public static JSONObject brightness(int value) {
        // Clamped to 1..255, so a request of 0 or less still sends brightness 1.
        return obj("bri", clamp(value, 1, 255));
    }

    /**
     * Clamps to 0..255 and then raises to at least 1, so sx 0 or −5 becomes 1 and 300 becomes 255.
     */
    public static int visibleSx(int sx) {
        return Math.max(MIN_VISIBLE_SX, clamp(sx, 0, 255));
    }

    /**
     * Empty/invalid selections intentionally mean the default full-strip target
     * (segment 0).
     */
    public static List<Integer> segTargets(List<Integer> segIds) {
        // Drops nulls, IDs outside 0..31 and duplicates, keeping first-seen order. Example: [3, 3,
        // 40] → [3], and null → [0].
        final var out = new ArrayList<Integer>();
        if (segIds != null) for (final var id : segIds) if (
                id != null && id >= 0 && id <= MAX_SEG_ID
                        && !out.contains(id)) out.add(id);
        if (out.isEmpty()) out.add(0);
        return out;
    }

    /**
     * Applies the same segment payload to every selected WLED segment.
     */
    public static Object forSegments(JSONObject seg, List<Integer> segIds) {
        final var targets = segTargets(segIds);
        // One target yields a single object and several yield an array. Each entry is a separate
        // copy, so the caller's seg is never modified and no two entries share an object.
        if (targets.size() == 1)
            return put(copy(seg), "id", targets.get(0));
        final JSONArray out = new JSONArray();
        for (final int id : targets)
            out.put(put(copy(seg), "id", id));
        return out;
    }

    /**
     * Accepts seg as either an object or an array; array items that are not objects are skipped,
     * and a null state gives an empty list.
     */
    public static List<JSONObject> segs(JSONObject state) {
        final var out = new ArrayList<JSONObject>();
        if (state == null) return out;
        final Object seg = state.opt("seg");
        if (seg instanceof JSONObject obj) out.add(obj);
        else if (seg instanceof JSONArray arr) for (int i = 0; i < arr.length(); i++) {
            final JSONObject item = arr.optJSONObject(i);
            if (item != null) out.add(item);
        }
        return out;
    }

    /** First WLED segment of a state, or null. */
    public static JSONObject firstSeg(JSONObject state) {
        final var all = segs(state);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Speed change; a speed of zero or less also switches the lamp on. */
    public static JSONObject speed(int sx) { return speed(sx, null); }

    /** Segment-aware speed change. */
    public static JSONObject speed(int sx, List<Integer> segIds) {
        // frz false unfreezes the segment together with the speed change.
        final JSONObject seg = obj("sx", visibleSx(sx));
        put(seg, "frz", false);
        // Zero or negative speed also sends on:true; the visible sx it sends is still at least 1.
        if (sx <= 0) {
            final JSONObject live = obj("on", true);
            put(live, "seg", forSegments(seg, segIds));
            return live;
        }
        return obj("seg", forSegments(seg, segIds));
    }

    /** Effective WLED intensity, using the recipe's intended default. */
    public static int ixFor(Recipe r) {
        // An explicit intensity wins; otherwise 255 for FLOW_STRIPES and 128 for any other effect.
        if (r.intensity != null) return r.intensity;
        return EffectCatalog.byName(r.effect) == EffectCatalog.FLOW_STRIPES
                ? 255 : 128;
    }

    public static JSONObject recipe(Recipe r, NameResolver names) {
        return recipe(r, names, null);
    }

    /** Full state for a recipe once selected-segment IDs are known. */
    public static JSONObject recipe(
            Recipe r, NameResolver n, List<Integer> segIds) {
        // A non-positive speed or the "none" effect takes the still path, so no effect lookup
        // happens and no exception is raised for the effect name.
        if (r.speed <= 0 || EffectCatalog.isNone(r.effect))
            return still(r, n, segIds);

        final int fx = n.effectId(EffectCatalog.lampEffectName(r.effect));
        if (fx < 0) throw new UnknownNameException(
                UnknownNameException.Kind.EFFECT, r.effect);
        final JSONObject seg = obj("fx", fx);
        put(seg, "sx", visibleSx(r.speed));
        put(seg, "frz", false);
        put(seg, "ix", ixFor(r));
        put(seg, "pal", RecipeColors.pal(r, n));
        final JSONArray col = new JSONArray();
        for (final var c : RecipeColors.col3(r)) col.put(c);
        put(seg, "col", col);
        final JSONObject out = obj("on", true);
        if (r.brightness != null) put(out, "bri", r.brightness);
        put(out, "seg", forSegments(seg, segIds));
        return out;
    }

    public static boolean isStill(Recipe r) {
        return r != null && r.speed <= 0;
    }

    /**
     * Tries STILL_EFFECT, then "Solid", then falls back to effect ID 0.
     */
    public static int stillFx(NameResolver n) {
        int fx = n.effectId(STILL_EFFECT);
        if (fx >= 0) return fx;
        fx = n.effectId("Solid");
        if (fx >= 0) return fx;
        return 0;
    }

    /**
     * Non-animated recipe state: still effect, {@code frz:false}, palette
     * (falling back to a "Color 1" palette), up to 3 colours and brightness.
     */
    public static JSONObject still(Recipe r, NameResolver n, List<Integer> segIds) {
        final JSONObject seg = obj("fx", stillFx(n));
        put(seg, "sx", STILL_SX);
        put(seg, "frz", false);
        int pal = RecipeColors.pal(r, n);
        // A palette of 0 or below is replaced by the first "Color 1" palette the lamp knows, or 0
        // when neither name resolves.
        if (pal <= 0) {
            int fallback = n.paletteId("* Color 1");
            if (fallback < 0) fallback = n.paletteId("Color 1");
            pal = fallback >= 0 ? fallback : 0;
        }
        put(seg, "pal", pal);
        final JSONArray col = new JSONArray();
        for (final var c : RecipeColors.col3(r)) col.put(c);
        put(seg, "col", col);
        final JSONObject out = obj("on", true);
        if (r.brightness != null) put(out, "bri", r.brightness);
        put(out, "seg", forSegments(seg, segIds));
        return out;
    }

    /**
     * Builds a still state from colours and a palette read from the lamp.
     * Unlike {@link #still}, no brightness is set.
     */
    public static JSONObject stillFromLamp(List<String> colors, int pal,
            NameResolver n, List<Integer> segIds) {
        final JSONObject seg = obj("fx", stillFx(n));
        put(seg, "sx", STILL_SX);
        put(seg, "frz", false);
        // A negative pal means no palette was read, so the gradient palette ID is used instead.
        put(seg, "pal", pal >= 0 ? pal : RecipeColors.gradientId(n));
        final JSONArray col = new JSONArray();
        if (colors != null) for (int i = 0; i < Math.min(3, colors.size()); i++)
            col.put(Recipe.normalizeHex(colors.get(i)));
        // col is omitted when no colours were given, so the lamp keeps the colours it has.
        if (col.length() > 0) put(seg, "col", col);
        final JSONObject out = obj("on", true);
        put(out, "seg", forSegments(seg, segIds));
        return out;
    }

    /**
     * Resumes an effect at the given speed on the target segments.
     */
    public static JSONObject resume(int fx, int sx, List<Integer> segIds) {
        // A negative effect ID is sent as 0.
        final JSONObject seg = obj("fx", Math.max(0, fx));
        put(seg, "sx", visibleSx(sx));
        put(seg, "frz", false);
        return obj("seg", forSegments(seg, segIds));
    }

    /**
     * Switches the segments to Solid with no transition so the recipe's effect
     * can start again afterwards. Only the segments are updated, so brightness
     * stays as it is. Returns null when the recipe's effect is Solid itself.
     */
    public static JSONObject restart(Recipe r, NameResolver n,
            List<Integer> segIds) {
        final int fx = n.effectId(EffectCatalog.lampEffectName(r.effect));
        if (fx < 0) throw new UnknownNameException(
                UnknownNameException.Kind.EFFECT, r.effect);

        // An unresolved "Solid" (−1) becomes effect 0.
        final int solid = Math.max(0, n.effectId("Solid"));
        if (fx == solid) return null; // Already Solid.

        final JSONObject seg = obj("fx", solid);
        put(seg, "pal", RecipeColors.pal(r, n));
        final JSONArray col = new JSONArray();
        for (final var c : RecipeColors.col3(r)) col.put(c);
        put(seg, "col", col);
        // tt 0 sets a zero transition for this one update only.
        final JSONObject out = obj("tt", 0);
        put(out, "seg", forSegments(seg, segIds));
        return out;
    }

    public static JSONObject sleepTimer(int minutes) {
        // Outside 1..255 throws before anything is built.
        if (minutes < 1 || minutes > 255)
            throw new IllegalArgumentException(
                    "nl.dur muss 1–255 Minuten sein: " + minutes);
        final JSONObject nl = obj("on", true);
        put(nl, "dur", minutes);
        // mode 1 with tbri 0 sets zero as the night light's target brightness.
        put(nl, "mode", 1);
        put(nl, "tbri", 0);
        return obj("nl", nl);
    }

    public static JSONObject cancelSleepTimer() {
        return obj("nl", obj("on", false));
    }

    private static JSONObject copy(JSONObject o) {
        try {
            // A round trip through the JSON text gives a deep copy, so nested arrays are not
            // shared.
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static JSONObject obj(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
