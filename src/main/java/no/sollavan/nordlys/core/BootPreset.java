/*
 * Builds, validates and locates the start preset that is stored as a named slot. payload assembles
 * the object from a segment source and an optional playlist, filters segments down to SEG_KEYS and
 * ends by calling check, so built payloads obey the same rules as supplied ones. existingId and
 * freeId scan a preset map, keyed by slot number as a string, to pick a slot. matches compares
 * what is stored in a slot with an expected payload. Slot numbers are limited to 1–249 throughout,
 * with WAKE_RESERVED always excluded.
 */
package no.sollavan.nordlys.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start-Preset — die JSON der Form {@code {psave:N,n:"Nordlys Start",
 * o:true,seg:...}}.
 *
 * <ul>
 *   <li>{@link #payload(int, Object, JSONObject)} baut ein sauberes
 *       psave-Objekt (seg auf die erlaubten Felder reduziert).</li>
 *   <li>{@link #check(JSONObject)} prüft Namensraum (1–249), erlaubte
 *       seg-/playlist-Felder und {@code sx>0}.</li>
 *   <li>{@link #existingId(JSONObject)} / {@link #freeId(JSONObject,int...)}
 *       — vorhandener Start-Slot bzw. freier Slot von 249 abwärts; 250 ist
 *       reserviert.</li>
 *   <li>{@link #matches(JSONObject, int, JSONObject)} vergleicht den
 *       gespeicherten Start-Slot mit dem Sollzustand (Hex case-insensitive).</li>
 * </ul>
 */
public final class BootPreset {

    public static final String NAME = "Nordlys Start";
    public static final int MAX_ID = 249;
    public static final int WAKE_RESERVED = 250;

    /**
     * Whitelists used by check: any key outside them makes validation fail rather than being
     * dropped.
     */
    private static final Set<String> TOP_KEYS =
        Set.of("psave", "n", "o", "seg", "playlist");
    private static final Set<String> SEG_KEYS =
        Set.of("id", "fx", "pal", "sx", "ix", "col");
    private static final Set<String> PLAYLIST_KEYS =
        Set.of("ps", "dur", "transition", "repeat", "end");

    private BootPreset() {}

    /**
     * Baut das Start-Preset (ohne Seiteneffekte). {@code playlistSource} darf
     * {@code null} sein (keine Playlist).
     *
     * @throws IllegalArgumentException bei Regelverstoß
     */
    public static JSONObject payload(int psave, Object segSource, JSONObject playlistSource) {
        JSONObject out = new JSONObject();
        try {
            out.put("psave", psave);
            out.put("n", NAME);
            out.put("o", true);
            out.put("seg", cleanSeg(segSource));
            if (playlistSource != null) {
                // Round-tripping through toString creates an independent copy, so later changes to
                // playlistSource do not alter the returned payload. Its keys are not filtered
                // here; check rejects unknown ones.
                out.put("playlist", new JSONObject(playlistSource.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Validation runs on the finished object, so a segment source lacking sx, or with sx 0,
        // fails here even though cleanSeg accepted it.
        check(out);
        return out;
    }

    /** Säubert seg-Quelle: jedes Element wird auf die erlaubten Keys reduziert. */
    private static Object cleanSeg(Object segSource) throws JSONException {
        // A single object yields one cleaned object and an array yields an array. Any other type,
        // including null, is rejected.
        if (segSource instanceof JSONObject) return cleanOne((JSONObject) segSource);
        if (segSource instanceof JSONArray) {
            JSONArray in = (JSONArray) segSource;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject s = in.optJSONObject(i);
                // Non-object array entries are dropped silently instead of failing, so [{...}, 5]
                // becomes a one-element array.
                if (s == null) continue;
                out.put(cleanOne(s));
            }
            return out;
        }
        throw new IllegalArgumentException("seg fehlt");
    }

    private static JSONObject cleanOne(JSONObject s) throws JSONException {
        JSONObject o = new JSONObject();
        // Only keys from SEG_KEYS are copied, so unknown segment fields are removed here instead
        // of making check fail later.
        for (String k : SEG_KEYS) {
            if (!s.has(k)) continue;
            Object v = s.get(k);
            o.put(k, v);
        }
        return o;
    }

    /**
     * @throws IllegalArgumentException bei jedem Verstoß am konkreten Pfad
     */
    public static void check(JSONObject p) {
        if (p == null) throw new IllegalArgumentException("Preset fehlt");
        Iterator<String> keys = p.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (!TOP_KEYS.contains(k)) {
                throw new IllegalArgumentException("nicht erlaubt im Start-Preset: " + k);
            }
        }
        // A missing psave reads as 0 and is rejected like any other out-of-range slot.
        int ps = p.optInt("psave", 0);
        if (ps == WAKE_RESERVED || ps < 1 || ps > MAX_ID) {
            throw new IllegalArgumentException("psave muss 1–249 sein (250 = Wecker)");
        }
        // The name must match exactly, so a preset under any other name never passes.
        if (!NAME.equals(p.optString("n", ""))) {
            throw new IllegalArgumentException("Name muss " + NAME + " sein");
        }
        if (!p.has("seg")) throw new IllegalArgumentException("seg fehlt");
        // Unknown keys are tested first, so a segment with a foreign key fails with that key's
        // name before any of its values are examined.
        for (JSONObject s : PayloadGuard.segList(p.opt("seg"))) {
            Iterator<String> skeys = s.keys();
            while (skeys.hasNext()) {
                String k = skeys.next();
                if (!SEG_KEYS.contains(k)) {
                    throw new IllegalArgumentException("nicht erlaubt: seg." + k);
                }
            }
            PayloadGuard.checkSegId(s);
            PayloadGuard.rejectUnsafeSeg(s);
            // A non-numeric sx reads as 0 through optInt and is rejected as well.
            if (!s.has("sx") || s.optInt("sx") <= 0) {
                throw new IllegalArgumentException("sx 0 nicht erlaubt");
            }
        }
        // A playlist key holding a non-object value is rejected rather than ignored.
        if (p.has("playlist")) {
            JSONObject pl = p.optJSONObject("playlist");
            if (pl == null) throw new IllegalArgumentException("playlist nur als Objekt");
            Iterator<String> pkeys = pl.keys();
            while (pkeys.hasNext()) {
                String k = pkeys.next();
                if (!PLAYLIST_KEYS.contains(k)) {
                    throw new IllegalArgumentException("nicht erlaubt: playlist." + k);
                }
            }
            // ps must be a non-empty array of valid slots. An entry that is not a number reads as
            // -1 and fails.
            JSONArray presets = pl.optJSONArray("ps");
            if (presets == null || presets.length() == 0) {
                throw new IllegalArgumentException("playlist.ps fehlt");
            }
            for (int i = 0; i < presets.length(); i++) {
                int id = presets.optInt(i, -1);
                if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
                    throw new IllegalArgumentException(
                        "playlist: Preset " + id + " nicht erlaubt");
                }
            }
            // transition is optional. When present, every entry must lie in 0–655, and non-numeric
            // entries read as -1 and fail.
            JSONArray trans = pl.optJSONArray("transition");
            if (trans != null) {
                for (int i = 0; i < trans.length(); i++) {
                    int t = trans.optInt(i, -1);
                    if (t < 0 || t > 655) {
                        throw new IllegalArgumentException("transition außerhalb 0–655");
                    }
                }
            }
            // end is optional: 0 or absent passes, otherwise it must be a valid slot.
            int end = pl.optInt("end", 0);
            if (end != 0 && (end == WAKE_RESERVED || end < 1 || end > MAX_ID)) {
                throw new IllegalArgumentException("playlist.end nicht erlaubt");
            }
        }
    }

    /**
     * Erster geräteseitig vorhandener Slot mit Namen {@value #NAME} oder 0.
     */
    public static int existingId(JSONObject presets) {
        // Returns the first slot, in the map's key iteration order, whose preset carries NAME.
        // Keys that are not integers or lie outside 1–249 are skipped and the search continues
        // past them.
        if (presets == null) return 0;
        Iterator<String> keys = presets.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONObject preset = presets.optJSONObject(k);
            if (preset == null) continue;
            if (NAME.equals(preset.optString("n", ""))) {
                try {
                    int id = Integer.parseInt(k);
                    if (id >= 1 && id <= MAX_ID && id != WAKE_RESERVED) return id;
                } catch (NumberFormatException ignored) { }
            }
        }
        return 0;
    }

    /**
     * Erster leerer Slot von {@value #MAX_ID} abwärts; 250 (Wecker) und
     * {@code reserved} werden übersprungen.
     */
    public static int freeId(JSONObject presets, int... reserved) {
        // Collects every occupied slot: WAKE_RESERVED, each caller-reserved id and each numeric
        // key whose preset is a non-empty object. Empty objects count as free.
        Set<Integer> taken = new HashSet<>();
        taken.add(WAKE_RESERVED);
        for (int r : reserved) taken.add(r);
        if (presets != null) {
            Iterator<String> keys = presets.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONObject preset = presets.optJSONObject(k);
                if (preset == null || preset.length() == 0) continue;
                try { taken.add(Integer.parseInt(k)); }
                catch (NumberFormatException ignored) { }
            }
        }
        // Searches downward: with 249 occupied and 248 reserved the result is 247. If all of 1–249
        // are taken, "custom-no-slots" is thrown.
        for (int id = MAX_ID; id >= 1; id--) {
            if (!taken.contains(id)) return id;
        }
        throw new IllegalArgumentException("custom-no-slots");
    }

    /**
     * True, wenn der bei {@code psave=id} gespeicherte Stand dem
     * Sollzustand {@code expected} entspricht (Hex case-insensitive,
     * Farben 1–3, Playlist ps/dur/transition/repeat/end).
     */
    public static boolean matches(JSONObject presets, int id, JSONObject expected) {
        JSONObject saved = presets == null ? null : presets.optJSONObject(String.valueOf(id));
        if (saved == null) return false;
        if (!NAME.equals(saved.optString("n", null))) return false;

        // Segments are compared by position, so the same segments in a different order do not
        // match.
        List<JSONObject> savedSegs = StatePayloads.segs(saved);
        List<JSONObject> expSegs = StatePayloads.segs(expected);
        if (savedSegs.size() != expSegs.size()) return false;

        for (int i = 0; i < expSegs.size(); i++) {
            JSONObject eSeg = expSegs.get(i);
            JSONObject sSeg = savedSegs.get(i);
            String[] cmp = {"id", "fx", "pal", "sx", "ix"};
            for (String k : cmp) {
                // Only fields present in the expected segment are compared. A field absent from
                // the saved segment reads as Integer.MIN_VALUE, so it differs from any ordinary
                // expected value.
                if (eSeg.has(k) && sSeg.optInt(k, Integer.MIN_VALUE) != eSeg.optInt(k)) {
                    return false;
                }
            }
            JSONArray eCol = eSeg.optJSONArray("col");
            JSONArray sCol = sSeg.optJSONArray("col");
            if (eCol != null) {
                // At most the first three colours are compared, and extra saved colours are
                // ignored. Example: expected ["#00FF60"] matches saved ["00ff60","0000FF"],
                // because hex drops '#' and the comparison ignores case.
                if (sCol == null || sCol.length() < Math.min(3, eCol.length())) return false;
                for (int c = 0; c < Math.min(3, eCol.length()); c++) {
                    if (!hex(eCol.optString(c)).equalsIgnoreCase(hex(sCol.optString(c)))) {
                        return false;
                    }
                }
            }
        }

        JSONObject ep = expected.optJSONObject("playlist");
        JSONObject sp = saved.optJSONObject("playlist");
        // With no expected playlist, the slot matches only if none is saved either.
        if (ep == null) return sp == null;
        if (sp == null) return false;
        // Each array is compared only when the expected playlist has it, requiring equal length
        // and equal elements. repeat and end default to 0 on both sides.
        for (String k : new String[]{"ps", "dur", "transition"}) {
            JSONArray ea = ep.optJSONArray(k);
            JSONArray sa = sp.optJSONArray(k);
            if (ea == null) continue;
            if (sa == null || ea.length() != sa.length()) return false;
            for (int i = 0; i < ea.length(); i++) {
                if (ea.optInt(i) != sa.optInt(i)) return false;
            }
        }
        return ep.optInt("repeat", 0) == sp.optInt("repeat", 0)
            && ep.optInt("end", 0) == sp.optInt("end", 0);
    }

    private static String hex(String c) {
        // Removes every '#', so "#12E08C" and "12E08C" compare equal.
        return c == null ? "" : c.replace("#", "");
    }
}
