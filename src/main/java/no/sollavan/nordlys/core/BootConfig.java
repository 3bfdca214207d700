/*
 * Builds and validates the boot command object {"def":{"ps":N,"on":B}}. enablePayload and
 * disablePayload both go through payload, which assembles the object and then runs check, so every
 * payload made here has passed validation. check enforces the exact key set and the value types.
 * bootPresetId reads the same shape leniently and falls back to 0. shouldEnable decides from the
 * currently stored boot slot whether a given slot may be set.
 */
package no.sollavan.nordlys.core;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Boot-Befehl — ein Objekt der Form {@code {"def":{"ps":N,"on":B}}}.
 *
 * <p>{@code def.ps} = Preset beim Booten (1–249; 250 reserviert, 0 = kein
 * Boot-Preset), {@code def.on} = sofort an.
 */
public final class BootConfig {

    /**
     * Highest slot a boot command may target; check and bootPresetId also accept 0, which means no
     * boot preset.
     */
    public static final int MAX_ID = 249;
    /** ps=250 ist reserviert, nie Boot-Ziel. */
    public static final int WAKE_RESERVED = 250;

    private BootConfig() {}

    /** Aktivieren mit Ziel-Preset {@code psId} (muss 1–{@value #MAX_ID} sein). */
    public static JSONObject enablePayload(int psId) {
        // 0 is rejected here although check accepts it; ps=0 is produced only by disablePayload.
        if (psId == WAKE_RESERVED || psId < 1 || psId > MAX_ID) {
            throw new IllegalArgumentException("def.ps muss 1–249 sein (nicht 250)");
        }
        return payload(psId, true);
    }

    /** Boot-Preset entfernen (ps=0, on=true). */
    public static JSONObject disablePayload() {
        return payload(0, true);
    }

    public static JSONObject payload(int psId, boolean defOn) {
        JSONObject def = new JSONObject();
        JSONObject root = new JSONObject();
        try {
            def.put("ps", psId);
            def.put("on", defOn);
            root.put("def", def);
        } catch (JSONException e) {
            // Wrapped as an unchecked exception so callers need not handle JSONException.
            throw new IllegalStateException(e);
        }
        check(root);
        return root;
    }

    /**
     * Prüft die Boot-Config: NUR {@code def}, darin NUR {@code ps} + {@code on},
     * {@code ps} darf nicht {@value #WAKE_RESERVED} sein.
     *
     * @throws IllegalArgumentException bei jedem Verstoß am konkreten Pfad
     */
    public static void check(JSONObject root) {
        if (root == null) throw new IllegalArgumentException("Boot-Befehl fehlt");
        // Runs before def is read so that any extra top-level key is reported by name. A def that
        // is present but not an object then surfaces as "def fehlt".
        only(root, "def");
        JSONObject def = root.optJSONObject("def");
        if (def == null) throw new IllegalArgumentException("def fehlt");
        only(def, "ps", "on");
        if (!def.has("ps") || !def.has("on")) {
            throw new IllegalArgumentException("def.ps und def.on nötig");
        }
        Object ps = def.opt("ps");
        int n;
        // Any numeric type is accepted and truncated through intValue, so 3.7 becomes 3 before the
        // range test. A string such as "5" is rejected.
        if (ps instanceof Integer) n = (Integer) ps;
        else if (ps instanceof Number) n = ((Number) ps).intValue();
        else throw new IllegalArgumentException("def.ps muss eine Zahl sein");
        if (n == WAKE_RESERVED || n < 0 || n > MAX_ID) {
            throw new IllegalArgumentException("def.ps muss 0 oder 1–249 sein (nicht 250)");
        }
        Object on = def.opt("on");
        if (!(on instanceof Boolean)) {
            throw new IllegalArgumentException("def.on muss boolean sein");
        }
    }

    /**
     * Liest den aktuellen Boot-Preset-Slot aus einer Boot-Config oder
     * 0, wenn unbekannt / nicht gesetzt / ungültig.
     */
    public static int bootPresetId(JSONObject root) {
        if (root == null) return 0;
        JSONObject def = root.optJSONObject("def");
        if (def == null) return 0;
        // Unlike check, this is lenient: optInt yields 0 for a missing or unparsable ps, and
        // out-of-range values also map to 0.
        int ps = def.optInt("ps", 0);
        if (ps == WAKE_RESERVED || ps < 0 || ps > MAX_ID) return 0;
        return ps;
    }

    private static void only(JSONObject o, String... allowed) {
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            boolean ok = false;
            for (String a : allowed) {
                if (a.equals(k)) { ok = true; break; }
            }
            if (!ok) throw new IllegalArgumentException("nicht erlaubt im Boot-Befehl: " + k);
        }
    }

    /**
     * True, wenn {@code bootId} ein gültiger Slot ist und {@code currentBoot}
     * entweder 0 oder genau {@code bootId} ist.
     */
    public static boolean shouldEnable(int currentBoot, int bootId) {
        if (bootId == WAKE_RESERVED || bootId < 1 || bootId > MAX_ID) return false;
        // Example: currentBoot 0 or 42 with bootId 42 gives true, while currentBoot 17 with bootId
        // 42 gives false.
        return currentBoot == 0 || currentBoot == bootId;
    }
}
