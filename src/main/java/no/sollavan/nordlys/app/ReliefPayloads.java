/*
 * Rewrites the segments of an already built JSON state payload, in place, for relief recipes only.
 * Null input or a recipe that RecipeLook does not treat as relief passes through untouched, and
 * the same object is returned in every case.
 */
package no.sollavan.nordlys.app;

import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeLook;
import no.sollavan.nordlys.core.StatePayloads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Passt die Segmente eines fertigen Payloads fuer Relief-Rezepte an
 *  (Intensitaet bzw. zweite Farbe). */
public final class ReliefPayloads {

    public static final int HAUKLAND_IX = 120;
    public static final String REINEBRINGEN_FLOOR = "006028";

    private ReliefPayloads() {}

    /** Aendert das uebergebene Payload an Ort und Stelle und gibt es zurueck. */
    public static JSONObject adjust(Recipe recipe, JSONObject payload) {
        if (recipe == null || payload == null || !RecipeLook.isRelief(recipe.id)) return payload;
        try {
            // Any JSONException from StatePayloads.segs or the per-segment edits is rethrown
            // unchecked as IllegalStateException.
            for (JSONObject seg : StatePayloads.segs(payload)) applySeg(recipe, seg);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return payload;
    }

    private static void applySeg(Recipe r, JSONObject seg) throws JSONException {
        String id = r.id;
        // Intensity counts as set when the recipe carries its own intensity or StatePayloads.ixFor
        // yields something other than 128; then the segment's ix is left alone.
        boolean intensityFollows =
                r.intensity != null || StatePayloads.ixFor(r) != 128;
        if ("hamnoy".equals(id) || "skagsanden".equals(id) || "lyngen".equals(id)) {
            // For these three recipes without their own intensity, ix is forced to 20.
            if (!intensityFollows) seg.put("ix", 20);
            return;
        }
        if ("haukland".equals(id)) {
            if (!intensityFollows) {
                seg.put("ix", HAUKLAND_IX);
            }
            return;
        }
        if ("reinebringen".equals(id)) {
            JSONArray col = seg.optJSONArray("col");
            if (col == null || col.length() < 2) return;
            // A missing second colour reads as "", and a leading '#' is dropped before comparing,
            // so "#000000" and "000000" are both treated as black.
            String floor = col.optString(1, "").replace("#", "");
            /** Leere oder schwarze zweite Farbe wird ersetzt. */
            if (floor.isEmpty() || "000000".equalsIgnoreCase(floor)) {
                // Only the second colour entry is replaced; the first stays as built.
                col.put(1, REINEBRINGEN_FLOOR);
            }
        }
    }
}
