/*
 * Builds a minimal device config update that changes only the LED count of the first LED output,
 * starting from the full config JSON read from the node. payload copies hw.led.ins by
 * reserializing it and sets len on entry 0. It then checks that every other entry, and every other
 * key of entry 0, came through unchanged, and wraps the array under hw.led. forbid walks the
 * result and rejects FORBIDDEN keys, except the BUS_CURRENT ones sitting directly in an ins entry.
 * Every failure, JSON errors included, surfaces as IllegalArgumentException with a user-facing
 * message.
 */
package no.sollavan.nordlys.core;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LedConfig {
    /** Upper bound for the LED count. */
    public static final int MAX = 500;
    /** Lower bound for the LED count. */
    public static final int MIN = 1;

    /** Keys an update must not carry. */
    private static final Set<String> FORBIDDEN = Set.of("maxpwr", "maxcur", "abl", "ledma", "rb", "psave", "live");
    /** Forbidden keys that are still allowed directly inside a hw.led.ins entry. */
    private static final Set<String> BUS_CURRENT = Set.of("maxpwr", "ledma", "maxcur", "abl");

    private LedConfig() {}

    /**
     * Build the minimal config update for a new LED count. Only len of hw.led.ins[0] is
     * changed; all other ins entries and keys are copied and cross-checked against the
     * original so a mismatch surfaces as an error.
     *
     * @param config full config JSON as read from the node
     * @param ledCount new total LED count in 1..MAX
     * @return update of the form {"hw":{"led":{"ins":[...]}}} with hw.led.ins[0].len set
     * @throws IllegalArgumentException for an out-of-range count, a null config, a config without
     *     usable LED bus entries, failed round-trip verification, or an update that would carry
     *     a forbidden key
     */
    public static JSONObject payload(JSONObject config, int ledCount) {
        // The range check runs first, so 0 or 501 is rejected before the config is examined.
        if (ledCount < MIN || ledCount > MAX) throw new IllegalArgumentException("Bitte eine Zahl zwischen 1 und 500 eingeben.");
        if (config == null) throw new IllegalArgumentException("Keine Konfiguration erhalten.");
        try {
            // A missing hw or hw.led gives null instead of throwing, which leads to the no-outputs
            // message below.
            JSONObject led = config.optJSONObject("hw") == null ? null : config.optJSONObject("hw").optJSONObject("led");
            JSONArray original = led == null ? null : led.optJSONArray("ins");
            if (original == null || original.length() == 0) throw new IllegalArgumentException("Diese Lampe hat keine LED-Ausgänge, die die App einstellen kann.");
            JSONObject firstOriginal = original.optJSONObject(0);
            if (firstOriginal == null) throw new IllegalArgumentException("Diese Lampe hat keine LED-Ausgänge, die die App einstellen kann.");
            // A deep copy through text, so setting len never alters the caller's config.
            JSONArray ins = new JSONArray(original.toString());
            JSONObject newFirst = ins.getJSONObject(0);
            newFirst.put("len", ledCount);
            // Later entries must match the original in serialized form, and any difference aborts.
            // A non-object entry makes getJSONObject throw, which the catch turns into the same
            // message.
            for (int i = 1; i < ins.length(); i++)
                if (!ins.getJSONObject(i).toString().equals(original.getJSONObject(i).toString()))
                    throw new IllegalArgumentException("LED-Konfiguration konnte nicht sicher gelesen werden.");
            // Only the original's keys are iterated; len is skipped because it is the one intended
            // change.
            Iterator<String> keys = firstOriginal.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (!"len".equals(k) && !jsonEquals(firstOriginal.get(k), newFirst.get(k)))
                    throw new IllegalArgumentException("LED-Konfiguration konnte nicht sicher gelesen werden.");
            }
            // Only hw.led.ins is sent; the rest of the config is left out of the update.
            JSONObject update = new JSONObject().put("hw", new JSONObject().put("led", new JSONObject().put("ins", ins)));
            // Entry paths look like "hw.led.ins.0". So maxpwr inside an entry passes, maxpwr
            // directly under hw.led throws, and rb throws anywhere, even when it was already in
            // the original entry.
            forbid(update, "");
            return update;
        } catch (JSONException e) { throw new IllegalArgumentException("LED-Konfiguration konnte nicht sicher gelesen werden.", e); }
    }

    /**
     * Objects and arrays compare by serialized text; scalars use equals, so an Integer 5 and a
     * Long 5 count as different.
     */
    private static boolean jsonEquals(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof JSONObject && b instanceof JSONObject) return ((JSONObject) a).toString().equals(((JSONObject) b).toString());
        if (a instanceof JSONArray && b instanceof JSONArray) return ((JSONArray) a).toString().equals(((JSONArray) b).toString());
        return a.equals(b);
    }

    /** True when the path is exactly one hw.led.ins entry (hw.led.ins.N). */
    private static boolean inBusEntry(String path) {
        // String.matches tests the whole path, so "hw.led.ins.0" matches but "hw.led.ins.0.x" does
        // not.
        return path.matches("hw\\.led\\.ins\\.\\d+");
    }

    /**
     * Depth-first walk that carries a dot path of keys and array indices; the root has the empty
     * path, so top-level keys get no leading dot.
     */
    private static void forbid(Object node, String path) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node; Iterator<String> it = obj.keys();
            while (it.hasNext()) { String k = it.next();
                // bus-current keys are only valid directly inside a bus entry (hw.led.ins.N); the
                // same names anywhere else are rejected.
                if (FORBIDDEN.contains(k) && !(inBusEntry(path) && BUS_CURRENT.contains(k)))
                    throw new IllegalArgumentException("nicht erlaubt: " + k);
                forbid(obj.get(k), path.isEmpty() ? k : path + "." + k); }
        } else if (node instanceof JSONArray) { JSONArray arr = (JSONArray) node; for (int i = 0; i < arr.length(); i++) forbid(arr.get(i), path + "." + i); }
    }
}
