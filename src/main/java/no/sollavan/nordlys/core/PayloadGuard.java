/*
 * Validates a JSON command and throws IllegalArgumentException on the first violation it finds.
 * check() compares the top-level keys against TOP. It turns seg into a list through segList() and
 * runs each segment through the key allowlist, the id range check and rejectUnsafeSeg(). nl must
 * be an object limited to the NL keys. Nothing is modified or returned.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Allowlist vor jedem Senden: nur bekannte Keys, WLED-Grenzen, keine unsicheren
 * Segmentwerte. seg als Objekt oder Liste, nl nur als Objekt.
 */
public final class PayloadGuard {

    private static final Set<String> TOP = Set.of("on", "bri", "tt", "transition",
            "seg", "nl", "v");
    private static final Set<String> SEG = Set.of("id", "fx", "pal", "sx", "ix", "col",
            "on", "bri", "frz");
    private static final Set<String> NL = Set.of("on", "dur", "mode", "tbri");

    private PayloadGuard() {}

    public static void check(JSONObject payload) {
        only(payload, TOP, "");

        // opt() yields null for an absent key, so seg and nl are both optional.
        Object seg = payload.opt("seg");
        if (seg != null) {
            for (JSONObject segment : segList(seg)) {
                only(segment, SEG, "seg.");
                checkSegId(segment);
                rejectUnsafeSeg(segment);
            }
        }
        Object nl = payload.opt("nl");
        if (nl != null) {
            if (!(nl instanceof JSONObject)) {
                throw new IllegalArgumentException("nl nur als Objekt erlaubt");
            }
            only((JSONObject) nl, NL, "nl.");
        }
    }

    static List<JSONObject> segList(Object seg) {
        List<JSONObject> segments = new ArrayList<>();
        if (seg instanceof JSONObject) {
            segments.add((JSONObject) seg);
        } else if (seg instanceof JSONArray) {
            JSONArray array = (JSONArray) seg;
            // An array must hold 1 to 32 entries; a single object skips this count and the id
            // requirement.
            if (array.length() == 0 || array.length() > 32) {
                throw new IllegalArgumentException("seg-Liste: 1–32 Einträge");
            }
            Set<Integer> seenIds = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                Object element = array.opt(i);
                if (!(element instanceof JSONObject)) {
                    throw new IllegalArgumentException("seg-Liste nur mit Objekten");
                }
                JSONObject segment = (JSONObject) element;
                if (!segment.has("id")) {
                    throw new IllegalArgumentException("seg-Liste: jedes Objekt braucht id");
                }
                // An id that optInt cannot read counts as -1, so two such entries already fail
                // here as duplicates. A single one is caught by checkSegId afterwards.
                if (!seenIds.add(segment.optInt("id", -1))) {
                    throw new IllegalArgumentException("seg.id doppelt");
                }
                segments.add(segment);
            }
        } else {
            throw new IllegalArgumentException("seg nur als Objekt oder Liste erlaubt");
        }
        return segments;
    }

    static void checkSegId(JSONObject segment) {
        if (segment.has("id")) {
            Object id = segment.opt("id");
            // Only an Integer instance passes, so an id stored as a Long, a Double or the string
            // "3" is rejected even when its number lies in 0–31.
            if (!(id instanceof Integer) || (Integer) id < 0 || (Integer) id > 31) {
                throw new IllegalArgumentException("seg.id muss 0–31 sein");
            }
        }
    }

    static void rejectUnsafeSeg(JSONObject segment) {
        if (segment.optBoolean("frz", false)) {
            throw new IllegalArgumentException("frz:true nicht erlaubt (schwärzt die Lampe)");
        }
        // sx is rejected when it is present and reads as 0 or below, for example sx 0 or sx -5.
        if (segment.has("sx") && segment.optInt("sx", 1) <= 0) {
            throw new IllegalArgumentException("sx 0 nicht erlaubt");
        }
    }

    /**
     * Stops at the first key outside the allowed set. The prefix gives the key's path in the
     * message, so an unknown key x inside a segment is reported as "seg.x".
     */
    private static void only(JSONObject object, Set<String> allowed, String prefix) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("nicht erlaubt: " + prefix + key);
            }
        }
    }
}
