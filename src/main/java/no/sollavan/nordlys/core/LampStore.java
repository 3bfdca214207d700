/*
 * Keeps the known lamps as one JSON array under a single key of a key-value backend. Every public
 * method reads the whole array with all(), edits the list in memory and writes the whole array
 * back. upsert matches a discovered device to a stored lamp by MAC or host, then calls
 * mergeSameMac to collapse entries whose MACs match. rename, remove and setRelief each change one
 * entry by id. MAC comparison always goes through normMac, so separators and letter case never
 * matter. The instance methods are synchronized, so a read-modify-write cycle on one store is not
 * interleaved with another.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lamps persisted under one key ("lamps.v1"), deduplicated by MAC. */
public final class LampStore {
    /**
     * Every read and write goes through this one entry, so each change rewrites the entire lamp
     * list.
     */
    static final String KEY = "lamps.v1";

    private final KeyValueStore kv;

    /** @param kv persistence backend */
    public LampStore(KeyValueStore kv) { this.kv = kv; }

    /** @return all lamps in stored order (empty when nothing is stored) */
    public synchronized List<Lamp> all() {
        String json = kv.get(KEY);
        List<Lamp> out = new ArrayList<>();
        if (json == null) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // mac and relief are optional: missing or empty values come back as null, which
                // mirrors write() omitting them when null.
                String mac = o.optString("mac", "");
                String relief = o.optString("relief", "");
                // id, name and host are required; getString throws JSONException when one is
                // absent, which sends the whole read to the catch below.
                out.add(new Lamp(o.getString("id"), o.getString("name"),
                    o.getString("host"), mac.isEmpty() ? null : mac,
                    relief.isEmpty() ? null : relief));
            }
            return out;
        } catch (JSONException e) {
            // One malformed entry discards the entire list, not just that entry; nothing is
            // written here, so the stored text stays until the next write replaces it.
            return new ArrayList<>();   // corrupt store: start fresh
        }
    }

    /** @return lamp with that id, or null when not persisted (yet). */
    public synchronized Lamp find(String id) {
        // Linear scan over a fresh parse of the store with exact id comparison; a null id finds
        // nothing and returns null.
        for (Lamp l : all()) if (l.id.equals(id)) return l;
        return null;
    }

    /**
     * Create-or-update the lamp behind {@code hostUrl}. A matching MAC identifies the lamp;
     * otherwise the same host does, unless both the stored lamp and {@code d} carry a MAC.
     * An existing lamp keeps its id and name and gets the new host. A new lamp gets the id
     * "mac:..." when a MAC is known, else "host:...", and a name derived from {@code d.name}.
     *
     * @return the (new or existing) stored lamp
     */
    public synchronized Lamp upsert(String hostUrl, WledInfo d) {
        List<Lamp> all = all();
        // The normalized MAC is used only for matching; a new lamp stores the raw d.mac in its id
        // and mac field.
        String mac = normMac(d.mac);
        for (int i = 0; i < all.size(); i++) {
            Lamp l = all.get(i);
            // For example, live "AA:BB:CC:DD:EE:FF" and stored "aabbccddeeff" normalize to equal
            // strings and match.
            boolean macMatch = mac != null && macMatches(mac, l.mac);
            // A host match counts only when at least one side lacks a MAC. For example, stored mac
            // "aabbcc112233" and live "aabbcc445566" on the same host match neither way, and the
            // loop goes on.
            boolean hostMatch = l.host.equals(hostUrl) && !(l.mac != null && d.mac != null);
            if (!macMatch && !hostMatch) continue;
            // The lamp keeps its id and name, moves to the new host and stores the longer
            // normalized MAC from preferMac, so a suffix-only MAC is upgraded to the full one.
            Lamp u = l.with(l.name, hostUrl, preferMac(d.mac, l.mac));
            all.set(i, u); write(all);
            // merge stored twins sharing this MAC
            if (mac != null && !mergeSameMac(hostUrl, preferMac(d.mac, l.mac)).isEmpty()) {
                for (Lamp x : all()) if (macMatches(mac, x.mac)) return x;
            }
            // Only the first matching entry is updated, so stored order decides which one wins
            // when several match.
            return u;
        }
        // The id uses the raw reported MAC when there is one, else the host URL.
        String id = d.mac != null ? "mac:" + d.mac : "host:" + hostUrl;
        // Name conflicts are checked only against the list read at the start of this call.
        Lamp created = new Lamp(id, defaultName(d.name, all), hostUrl, d.mac);
        all.add(created); write(all);
        return created;
    }

    /**
     * Lowercase hex digits only, or null when no hex digit remains.
     *
     * @param mac MAC in any notation
     */
    public static String normMac(String mac) {
        if (mac == null) return null;
        // Every non-hex character is stripped: "AA-BB-CC-DD-EE-FF" becomes "aabbccddeeff", and
        // "--" yields null.
        String h = mac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT);
        return h.isEmpty() ? null : h;
    }

    /**
     * True when both values normalize to non-null hex strings that are equal or, with six or more
     * digits each, where one ends with the other. For example, "ddeeff" matches "aabbccddeeff",
     * while "eeff" matches only "eeff" itself.
     */
    public static boolean macMatches(String liveMac, String storedMac) {
        String live = normMac(liveMac);
        String stored = normMac(storedMac);
        if (live == null || stored == null) return false;
        if (live.equals(stored)) return true;
        if (live.length() < 6 || stored.length() < 6) return false;
        // with at least 6 hex chars each, one being a suffix of the other counts as the same MAC
        return live.endsWith(stored) || stored.endsWith(live);
    }

    /**
     * Returns the normalized MAC with more hex digits, the live one on a tie, or the other one
     * when one is null. For example, live "ddeeff" with stored "aabbccddeeff" gives
     * "aabbccddeeff".
     */
    public static String preferMac(String live, String stored) {
        String a = normMac(live);
        String b = normMac(stored);
        if (a == null) return b;
        if (b == null || a.length() >= b.length()) return a;
        return b;
    }

    /**
     * Repair stored twins: when two or more lamps match the same normalized MAC, merge into one
     * entry — prefer {@code mac:<fullMac>}, otherwise the entry whose host matches, otherwise the
     * first; keep its name/relief and set the fresh host.
     *
     * @param hostUrl current reachable base URL for the merged lamp
     * @param mac MAC of the lamp
     * @return removed ids; empty when nothing was merged
     */
    public synchronized List<String> mergeSameMac(String hostUrl, String mac) {
        List<String> removed = new ArrayList<>();
        String norm = normMac(mac);
        // Without a usable MAC there is nothing to group, and the store is neither read nor
        // written.
        if (norm == null) return removed;
        List<Lamp> all = all();
        List<Lamp> same = new ArrayList<>();
        // Uses macMatches, so suffix MACs join the group: with norm "aabbccddeeff", stored
        // "ddeeff" and "AA:BB:CC:DD:EE:FF" both count.
        for (Lamp l : all) if (macMatches(norm, l.mac)) same.add(l);
        if (same.size() < 2) return removed;

        Lamp keep = null;
        for (Lamp l : same) {
            // The "mac:" prefix is stripped and normalized before an exact comparison. An id
            // "mac:AA:BB:CC:DD:EE:FF" qualifies for norm "aabbccddeeff", while a suffix id
            // "mac:ddeeff" does not.
            if (l.id.startsWith("mac:") && norm.equals(normMac(l.id.substring(4)))) { keep = l; break; }
        }
        if (keep == null) {
            for (Lamp l : same) if (l.host.equals(hostUrl)) { keep = l; break; }
        }
        if (keep == null) keep = same.get(0);

        List<Lamp> next = new ArrayList<>();
        for (Lamp l : all) {
            // Identity comparison works because keep was taken from this same list instance.
            if (l == keep) {
                // The survivor keeps its own id, name, stored MAC and list position; only the host
                // is replaced.
                next.add(l.with(l.name, hostUrl, l.mac));
            } else if (same.contains(l)) {
                removed.add(l.id);
            } else {
                next.add(l);
            }
        }
        // The store is written only when a group of two or more entries existed.
        write(next);
        return removed;
    }

    /** True when another lamp already uses this name (case-insensitive, trimmed). */
    public static boolean sameNameAsOther(Lamp lamp, List<Lamp> all) {
        for (Lamp other : all) {
            if (other.id.equals(lamp.id)) continue;
            if (other.name.trim().equalsIgnoreCase(lamp.name.trim())) return true;
        }
        return false;
    }

    /** Rename; false for an unknown id.
     *
     * @param id lamp id
     * @param name non-blank user name
     */
    public synchronized boolean rename(String id, String name) {
        // Blank names throw instead of returning false, which is reserved for an unknown id.
        // Duplicate names are not checked here.
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("Name fehlt");
        List<Lamp> all = all();
        for (int i = 0; i < all.size(); i++) {
            Lamp l = all.get(i);
            if (l.id.equals(id)) {
                all.set(i, l.with(name.trim(), l.host, l.mac));
                write(all);
                return true;
            }
        }
        return false;
    }

    /** Delete from the store; false for an unknown id. */
    public synchronized boolean remove(String id) {
        List<Lamp> all = all();
        // Drops every entry with that id; the store is rewritten only when something was removed.
        boolean removed = all.removeIf(l -> l.id.equals(id));
        if (removed) write(all);
        return removed;
    }

    /** The trimmed device name, or the first "Nordlys N" not used by another lamp.
     *
     * @param deviceName name reported by the device; blank or "wled" (any case) is not kept
     * @param existing current lamps (name conflicts only)
     * @return the kept device name, or the first free "Nordlys N"
     */
    private static String defaultName(String deviceName, List<Lamp> existing) {
        // With a blank or "WLED" device name and lamps named "Nordlys 1" and "Nordlys 3", this
        // returns "Nordlys 2". A kept device name is not checked against existing names.
        String base = deviceName == null ? "" : deviceName.trim();
        if (!base.isEmpty() && !base.toLowerCase(Locale.ROOT).equals("wled")) return base;
        // The loop ends after at most existing.size()+1 candidates, because each lamp can block
        // only one of them; the comparison is case-sensitive.
        for (int n = 1; ; n++) {
            String candidate = "Nordlys " + n;
            boolean taken = false;
            for (Lamp l : existing) if (l.name.equals(candidate)) { taken = true; break; }
            if (!taken) return candidate;
        }
    }

    // --- light relief ---

    /**
     * Stored relief of one lamp.
     *
     * @param id lamp id
     * @return the stored relief, or null for an unknown lamp or none stored
     */
    public synchronized String reliefOf(String id) {
        Lamp l = find(id);
        return l == null ? null : l.relief;
    }

    /**
     * Change the lamp's light relief.
     *
     * @param id lamp id
     * @param relief a value accepted by {@link RecipeLook#isRelief}
     * @return false for an unknown id or an invalid relief value
     */
    public synchronized boolean setRelief(String id, String relief) {
        // A null id or a relief rejected by RecipeLook.isRelief fails before the store is read.
        if (id == null || !RecipeLook.isRelief(relief)) return false;
        List<Lamp> all = all();
        for (int i = 0; i < all.size(); i++) {
            Lamp l = all.get(i);
            if (l.id.equals(id)) {
                all.set(i, l.withRelief(relief));
                write(all);
                return true;
            }
        }
        return false;
    }

    private void write(List<Lamp> all) {
        try {
            JSONArray a = new JSONArray();
            for (Lamp l : all) {
                JSONObject o = new JSONObject().put("id", l.id).put("name", l.name).put("host", l.host);
                if (l.mac != null) o.put("mac", l.mac);
                // Relief is validated again on write, so a stored value that isRelief rejects is
                // dropped from its entry.
                if (l.relief != null && RecipeLook.isRelief(l.relief)) o.put("relief", l.relief);
                a.put(o);
            }
            kv.put(KEY, a.toString());
        } catch (JSONException e) {
            // Serialization errors become unchecked exceptions, unlike parse errors in all(),
            // which are swallowed.
            throw new IllegalStateException(e);
        }
    }
}
