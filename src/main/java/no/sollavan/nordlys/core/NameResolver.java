/*
 * Turns effect and palette names into their list indices and effect indices back into names. The
 * constructor builds one map per list from each normalized name to its first index. effectId and
 * paletteId normalize the query the same way and return -1 when nothing matches. effectName reads
 * an index-ordered copy of the effect list, so it returns the raw name even for entries the maps
 * skip.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps effect and palette names to their firmware indices by strict, normalized lookup.
 */
public final class NameResolver {
    private final Map<String, Integer> effects;
    private final Map<String, Integer> palettes;
    private final List<String> effectNames;   // index-ordered

    /**
     * @param fxMetaData effect names, by index
     * @param palMetaData palette names, by index
     */
    public NameResolver(List<String> fxMetaData, List<String> palMetaData) {
        this.effects = index(fxMetaData);
        this.palettes = index(palMetaData);
        // An unmodifiable copy, so later changes to the caller's list cannot shift effect ids.
        this.effectNames = Collections.unmodifiableList(new ArrayList<>(fxMetaData));
    }

    /**
     * Effect name by id.
     *
     * @param id effect index
     * @return the raw firmware name, or null when the id is out of range
     */
    public String effectName(int id) {
        return id < 0 || id >= effectNames.size() ? null : effectNames.get(id);
    }

    /** Strict normalized lookup: unknown -> -1. */
    public int effectId(String name) { return lookup(effects, name); }
    public int paletteId(String name) { return lookup(palettes, name); }

    /** Lowercase, everything but letters, digits and & removed; null gives "". */
    static String normalize(String s) {
        if (s == null) return "";
        // "Rainbow Runner" and "rainbow-runner" both become "rainbowrunner"; letters outside
        // ASCII, such as ä, are kept.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}&]", "");
    }

    private static Map<String, Integer> index(List<String> names) {
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            String raw = names.get(i);
            if (raw == null || raw.equals("RSVD") || raw.equals("-")) continue;   // not addressable
            String key = normalize(raw);
            // Names that normalize to empty, such as "!!", are left out, so an empty or null query
            // never matches.
            if (!key.isEmpty()) m.putIfAbsent(key, i);            // first occurrence wins
        }
        return m;
    }

    private static int lookup(Map<String, Integer> m, String name) {
        Integer id = m.get(normalize(name));
        return id == null ? -1 : id;
    }
}
