/*
 * Derives and validates the setup command sent to a lamp from the lamp's current JSON state
 * (info). payload reads light.gc and hw.led through the null-tolerant helpers gc, led and ins. It
 * builds a light.gc block plus an optional hw.led patch, and always passes the result through
 * check before returning it. check is a whitelist that rejects any key outside light.gc
 * col/bri/val and hw.led rgbwm/ins, and compares echoed values with the current state via same.
 * keepGlobals separately fills gamma and rgbwm from a base state into another command.
 */
package no.sollavan.nordlys.core;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default lamp settings applied during setup: gamma, brightness and LED count.
 * Builds and validates the setup command; callers get JSON or null.
 */
public final class SetupLampDefaults {

    public static final int DEFAULT_LED_COUNT = 13;

    /** Gamma used when the lamp reports none or an out-of-range value. */
    public static final double DEFAULT_GAMMA = 2.8;

    public static final double OFF = 1.0;

    /** Highest LED count accepted. */
    private static final int LED_CNT_MAX = 500;

    /** The lamp's gamma value when it lies in (1, 3], else the default. */
    public static double gammaValue(JSONObject info) {
        JSONObject gc = gc(info);
        // A missing light.gc, a missing val or a non-numeric val all read as NaN. For example, val
        // 3.5 returns 2.8, val 2.2 returns 2.2, and val 1.0 returns 2.8 because the lower bound is
        // open.
        double val = gc == null ? Double.NaN : gc.optDouble("val", Double.NaN);
        if (Double.isNaN(val) || val <= 1.0 || val > 3.0) {
            return DEFAULT_GAMMA;
        }
        return val;
    }

    public static boolean gammaReported(JSONObject info) {
        JSONObject gc = gc(info);
        // True when light.gc carries a col key at all, whatever its value.
        return gc != null && gc.has("col");
    }

    public static boolean colorGammaOn(JSONObject info) {
        JSONObject gc = gc(info);
        // A missing col reads as 0, so color gamma counts as on only for a col above 1; col 1.0
        // counts as off.
        return gc != null && gc.optDouble("col", 0) > 1;
    }

    /** First instance's len, or -1 when none yet. */
    public static int firstLen(JSONObject info) {
        JSONArray ins = ins(info);
        if (ins == null || ins.length() == 0) {
            return -1;
        }
        JSONObject first = ins.optJSONObject(0);
        // A non-object first entry or a missing len also yields -1, which payload treats as no
        // known geometry.
        return first == null ? -1 : first.optInt("len", -1);
    }

    /**
     * The setup command: gamma and brightness, plus geometry when the LED count
     * changes. Returns null while color gamma is on and the geometry stays as it is.
     */
    public static JSONObject payload(JSONObject info, int ledCount, boolean hasLive) {
        // A null state is rejected before the try block, so it fails with its own message instead
        // of the generic read error.
        if (info == null) {
            throw new IllegalArgumentException("Keine Konfiguration erhalten.");
        }
        try {
            boolean colorOn = colorGammaOn(info);
            int target = clampCount(ledCount);
            int existing = firstLen(info);
            // Geometry counts as unchanged when there is no live lamp, when the clamped count
            // already matches, or when no instance length is known (-1). For example, ledCount 600
            // clamps to 500, and with a live lamp reporting 13 the geometry changes.
            boolean geometryUnchanged = !hasLive || existing == target || existing < 0;
            // With color gamma on and nothing to resize there is nothing to send, so callers get
            // null.
            if (colorOn && geometryUnchanged) {
                return null;
            }
            JSONObject lightGc = new JSONObject();
            // With color gamma on, gc is non-null and its col is reused; check requires col to lie
            // in (1, 3], so a reported col above 3 ends in an IllegalArgumentException. Otherwise
            // col comes from gammaValue, which is always in that range.
            lightGc.put("col", colorOn ? gc(info).getDouble("col") : gammaValue(info));
            JSONObject gc = gc(info);
            double val = gc == null ? Double.NaN : gc.optDouble("val", Double.NaN);
            // val is written only when the lamp itself reports a val key that is out of range, and
            // 2.8 is the only val that check accepts.
            if (!colorOn && (Double.isNaN(val) || val <= 1.0 || val > 3.0) && gc != null && gc.has("val")) {
                // Replace an out-of-range gamma value with the default.
                lightGc.put("val", DEFAULT_GAMMA);
            }
            // Carry the lamp's own brightness along; a negative or missing value becomes 1.
            double bri = gc == null ? 1.0 : gc.optDouble("bri", 1.0);
            lightGc.put("bri", Double.isNaN(bri) || bri < 0 ? 1.0 : bri);
            JSONObject cmd = new JSONObject();
            JSONObject light = new JSONObject();
            light.put("gc", lightGc);
            cmd.put("light", light);
            // hw.led geometry only when the LED count changes.
            JSONObject led = led(info);
            JSONObject ledPatch = new JSONObject();
            if (!geometryUnchanged) {
                // The hw.led object that LedConfig.payload builds for the clamped count becomes
                // the patch; without a geometry change the patch starts empty.
                ledPatch = LedConfig.payload(info, target).getJSONObject("hw").getJSONObject("led");
            }
            // rgbwm is copied even when the geometry is unchanged, and check then confirms it
            // equals the lamp's value.
            if (led != null && led.has("rgbwm")) {
                ledPatch.put("rgbwm", led.get("rgbwm")); // sent back unchanged
            }
            // hw is left out entirely when there is neither a geometry change nor an rgbwm, since
            // check treats hw as optional.
            if (ledPatch.length() > 0) {
                JSONObject hw = new JSONObject();
                hw.put("led", ledPatch);
                cmd.put("hw", hw);
            }
            // Validation runs against the same info that produced the command, so an unexpected
            // key or a changed instance field throws instead of being returned.
            check(cmd, info);
            return cmd;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Konfiguration konnte nicht gelesen werden.", e);
        }
    }

    public static int clampCount(int ledCount) {
        // For example, 0 or any negative count becomes 1, 750 becomes 500, and 13 stays 13.
        return Math.max(1, Math.min(LED_CNT_MAX, ledCount));
    }

    /**
     * Copy of mixin with gamma col/bri and rgbwm taken from base where mixin lacks
     * them. Only fills missing keys — never overwrites values mixin already carries.
     */
    public static JSONObject keepGlobals(JSONObject mixin, JSONObject base) {
        try {
            // Round-tripping through a string yields a deep copy, so mixin and its nested objects
            // are never modified.
            JSONObject merged = new JSONObject(mixin.toString());
            JSONObject baseGc = gc(base);
            if (baseGc != null) {
                JSONObject light = merged.optJSONObject("light");
                if (light == null) {
                    light = new JSONObject();
                }
                JSONObject gc = light.optJSONObject("gc");
                if (gc == null) {
                    gc = new JSONObject();
                }
                // Only col and bri are filled; val is never copied. A negative or non-numeric base
                // value becomes 1.0, so bri -0.5 is stored as 1.0.
                for (String key : new String[] {"col", "bri"}) {
                    if (!gc.has(key) && baseGc.has(key)) {
                        double v = baseGc.optDouble(key, 1.0);
                        gc.put(key, Double.isNaN(v) || v < 0 ? 1.0 : v);
                    }
                }
                // An empty gc is not attached, so a mixin without light gains no empty light block
                // when base offers neither key.
                if (gc.length() > 0) {
                    light.put("gc", gc);
                    merged.put("light", light);
                }
            }
            JSONObject baseLed = led(base);
            if (baseLed != null && baseLed.has("rgbwm")) {
                JSONObject hw = merged.optJSONObject("hw");
                if (hw == null) {
                    hw = new JSONObject();
                }
                JSONObject led = hw.optJSONObject("led");
                if (led == null) {
                    led = new JSONObject();
                }
                if (!led.has("rgbwm")) {
                    led.put("rgbwm", baseLed.get("rgbwm"));
                }
                // hw.led is written back even when mixin already had rgbwm, which only re-puts the
                // same objects.
                hw.put("led", led);
                merged.put("hw", hw);
            }
            return merged;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Konfiguration konnte nicht gelesen werden.", e);
        }
    }

    /**
     * Whitelist for the setup command: it may contain nothing but the known keys,
     * matched against the lamp's own state.
     *
     * @throws IllegalArgumentException names the field and how it went wrong
     */
    public static void check(JSONObject cmd, JSONObject current) {
        if (cmd == null) {
            throw new IllegalArgumentException("Setup-Befehl fehlt");
        }
        // Unknown keys are rejected level by level, and each message carries the dotted path, such
        // as "hw.foo".
        only(cmd, "", "light", "hw");
        JSONObject light = cmd.optJSONObject("light");
        if (light == null) {
            throw new IllegalArgumentException("light fehlt");
        }
        only(light, "light.", "gc");
        JSONObject gc = light.optJSONObject("gc");
        if (gc == null) {
            throw new IllegalArgumentException("light.gc fehlt");
        }
        only(gc, "light.gc.", "col", "bri", "val");
        // val may appear only as 2.8, compared with a 1e-9 tolerance; a non-numeric val reads as 0
        // and fails.
        if (gc.has("val") && Math.abs(gc.optDouble("val", 0) - DEFAULT_GAMMA) > 1e-9) {
            throw new IllegalArgumentException("light.gc.val darf nur 2.8 sein");
        }
        // col must be an actual Number in (1, 3]; a numeric string fails the instanceof test even
        // if it would parse.
        if (!(gc.opt("col") instanceof Number) || gc.optDouble("col") <= 1 || gc.optDouble("col") > 3) {
            throw new IllegalArgumentException("light.gc.col muss > 1 und ≤ 3 sein (Gamma für Farbe an)");
        }
        // bri only has to be numeric; no range is checked here.
        if (!(gc.opt("bri") instanceof Number)) {
            throw new IllegalArgumentException("light.gc.bri muss eine Zahl sein");
        }
        if (cmd.has("hw")) {
            JSONObject hw = cmd.optJSONObject("hw");
            if (hw == null) {
                throw new IllegalArgumentException("hw nur als Objekt");
            }
            only(hw, "hw.", "led");
            JSONObject led = hw.optJSONObject("led");
            if (led == null) {
                throw new IllegalArgumentException("hw.led nur als Objekt");
            }
            // An empty led object passes, since neither rgbwm nor ins is required.
            only(led, "hw.led.", "rgbwm", "ins");
            // rgbwm and ins must match the lamp; only ins[0].len may change.
            JSONObject currentLed = led(current);
            // rgbwm may be sent only if the lamp reports one and the two are deep-equal by same.
            if (led.has("rgbwm")
                    && (currentLed == null || !currentLed.has("rgbwm")
                            || !same(currentLed.opt("rgbwm"), led.opt("rgbwm")))) {
                throw new IllegalArgumentException("hw.led.rgbwm darf nur unverändert mitgeschickt werden");
            }
            if (led.has("ins")) {
                JSONArray ins = led.optJSONArray("ins");
                JSONArray currentIns = ins(current);
                // ins must have exactly as many entries as the lamp's, so instances can be neither
                // added nor dropped.
                if (ins == null || currentIns == null || ins.length() != currentIns.length()) {
                    throw new IllegalArgumentException("hw.led.ins muss vollständig sein");
                }
                for (int i = 0; i < ins.length(); i++) {
                    JSONObject inst = ins.optJSONObject(i);
                    JSONObject curInst = currentIns.optJSONObject(i);
                    if (inst == null || curInst == null) {
                        throw new IllegalArgumentException("hw.led.ins: Objekt erwartet");
                    }
                    // Only instance 0's len may change; every other key must be value-equal.
                    for (Iterator<String> it = inst.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (i == 0 && "len".equals(k)) {
                            // A missing or non-numeric len reads as -1 and is rejected.
                            int len = inst.optInt("len", -1);
                            // Same range as clampCount.
                            if (len < 1 || len > LED_CNT_MAX) {
                                throw new IllegalArgumentException("ins[0].len ungültig");
                            }
                            continue;
                        }
                        // Values compare through same, so a number like 13 matches 13.0 but not
                        // the string "13".
                        if (!curInst.has(k) || !same(curInst.opt(k), inst.opt(k))) {
                            throw new IllegalArgumentException(
                                    "hw.led.ins[" + i + "]." + k + " darf nicht geändert werden");
                        }
                    }
                    // This second pass catches keys that the lamp has but the command omits, so
                    // partial instances are refused.
                    for (Iterator<String> it = curInst.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (!inst.has(k)) {
                            throw new IllegalArgumentException(
                                    "hw.led.ins[" + i + "]." + k + " fehlt (vollständig senden)");
                        }
                    }
                }
            }
        }
    }

    /**
     * These helpers walk hw.led, hw.led.ins and light.gc, returning null at the first missing or
     * non-object step; a null info is allowed.
     */
    private static JSONObject led(JSONObject info) {
        JSONObject hw = info == null ? null : info.optJSONObject("hw");
        return hw == null ? null : hw.optJSONObject("led");
    }

    private static JSONArray ins(JSONObject info) {
        JSONObject led = led(info);
        return led == null ? null : led.optJSONArray("ins");
    }

    private static JSONObject gc(JSONObject info) {
        JSONObject light = info == null ? null : info.optJSONObject("light");
        return light == null ? null : light.optJSONObject("gc");
    }

    /** Deep equality for echoed config values; numbers compare by value. */
    private static boolean same(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            // Objects must have the same key count and recursively equal values, so an extra key
            // on either side makes them differ.
            if (x.length() != y.length()) {
                return false;
            }
            for (Iterator<String> it = x.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!y.has(k) || !same(x.opt(k), y.opt(k))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            for (int i = 0; i < x.length(); i++) {
                if (!same(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare as doubles, so Integer 2 and Double 2.0 are equal, while NaN never
            // equals itself.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Strings, booleans and mixed types fall back to equals, so a number never equals its
        // string form.
        return a == null ? b == null : a.equals(b);
    }

    private static void only(JSONObject obj, String path, String... allowed) {
        // Each key is looked up linearly in allowed, and the first unlisted key throws.
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String k = it.next();
            boolean ok = false;
            for (String a : allowed) {
                if (a.equals(k)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                throw new IllegalArgumentException("nicht erlaubt im Setup-Befehl: " + path + k);
            }
        }
    }

    private SetupLampDefaults() {
    }
}
