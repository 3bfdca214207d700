/*
 * Builds, checks and recognises the device payloads for a slow nature programme with two colour
 * moods and a playlist that switches between them, and keeps its user settings in a key-value
 * store. The usual sequence is to reserve two phase slots with presetIds, write one preset per
 * mood with presetPayload, then pick a playlist slot with playlistPresetId and write it with
 * playlistPresetPayload, or start it directly with startPayload. The *Matches methods compare
 * stored presets against what the builders would write now, so nothing is rewritten without need.
 * Every builder runs its payload through a check* guard before returning it. Slot 250 is always
 * kept free of writes, and ids must lie in 1–249.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Logik des langsamen Naturprogramms: zwei Stimmungen und eine Playlist, die zwischen ihnen wechselt. */
public final class NordlichtLangsam {
    /**
     * Store key for the serialized Settings; an empty value means the defaults apply.
     */
    public static final String KEY = "nordlicht_langsam_settings";
    public static final String ID = "nordlicht_langsam";
    public static final String EFFECT = "Nordlys Playlist";
    public static final String PRESET_A = "Nordlys Flow A";
    public static final String PRESET_B = "Nordlys Flow B";
    /**
     * The playlist preset is stored under the same name as the effect, so existingPlaylistId finds
     * it by that name.
     */
    public static final String PRESET_PLAYLIST = EFFECT;
    /**
     * Indexed by colorSet: 0 is mood A and 1 is mood B, matching COLORS and Settings.colors.
     */
    public static final String[] PRESET_NAMES = {PRESET_A, PRESET_B};
    public static final String[] COLOR_A = {"00A050", "00C8C8", "3020A0"};
    public static final String[] COLOR_B = {"5010A0", "0060C0", "00B070"};
    /**
     * Default colours per mood, three hex strings each, in the same index order as PRESET_NAMES.
     */
    public static final String[][] COLORS = {COLOR_A, COLOR_B};
    public static final String[] PALETTE_NAMES = RecipeColors.GRADIENT_NAMES;

    /**
     * Error codes used as exception messages, for example ERR_SLOTS when no free preset id is
     * left.
     */
    public static final String ERR_SLOTS = "nl-no-slots";
    public static final String ERR_PALETTE = "nl-no-palette";
    public static final String ERR_FLOW = "nl-no-flow";
    public static final String ERR_PRESETS = "nl-presets-mismatch";
    /** Effekt-ID von WLED-Flow, Vorgabe für das Playlist-Preset. */
    public static final int FX_FLOW = 110;
    /**
     * sx, ix and bri used for new presets and for the default Settings; BRI is also the brightness
     * the matchers require.
     */
    public static final int SX = 1, IX = 120, BRI = 120;
    /**
     * 600 tenths is a 60 second crossfade, inside the 0–655 range that checkState and
     * checkPlaylistPreset accept.
     */
    public static final int TRANSITION_TENTHS = 600;
    /**
     * 3000 tenths equals the default of 5 minutes times 600 from Settings.durTenths.
     */
    public static final int DUR_TENTHS = 3_000;
    /**
     * Slot kept for the wake-up alarm; every builder, guard and slot search rejects or skips it.
     */
    public static final int WAKE_RESERVED = 250;
    /**
     * Highest id this class writes to; free slots are searched from here downwards.
     */
    public static final int MAX_ID = 249;
    /**
     * Number of mood phases and length of the arrays returned by presetIds and existingIds.
     */
    public static final int PRESETS = 2;

    /**
     * Allowed top-level keys for a mood preset; checkPreset rejects any other key.
     */
    private static final Set<String> PRESET_TOP = Set.of("psave", "n", "o", "on", "bri", "seg");
    /**
     * Allowed top-level keys for a live state sent by startPayload.
     */
    private static final Set<String> TOP = Set.of("on", "bri", "seg", "playlist");
    /**
     * Allowed segment keys; an unknown key in any segment aborts the check.
     */
    private static final Set<String> SEG = Set.of("id", "fx", "pal", "sx", "ix", "col");
    /**
     * Allowed keys inside a playlist block.
     */
    private static final Set<String> PL = Set.of("ps", "dur", "transition", "repeat", "end");
    /** Playlist-Pseudopreset: {@code psave} + der {@code playlist}-Block selbst. */
    private static final Set<String> PLAYLIST_PRESET_TOP =
            Set.of("psave", "n", "o", "on", "bri", "ib", "seg", "playlist");

    private NordlichtLangsam() {
    }

    /**
     * Missing, empty or unparseable stored text falls back to DEFAULT. Runtime errors are caught
     * too, so three-colour checks thrown by the Settings constructor also yield DEFAULT instead of
     * an exception.
     */
    public static Settings load(KeyValueStore store) {
        String s = store.get(KEY);
        if (s == null || s.isEmpty()) {
            return Settings.DEFAULT;
        }
        try {
            return Settings.fromJson(new JSONObject(s));
        } catch (JSONException | RuntimeException e) {
            return Settings.DEFAULT;
        }
    }

    public static void save(KeyValueStore store, Settings settings) {
        // Default or null settings are stored as an empty string, which load turns back into
        // DEFAULT, so only changed settings take up stored JSON.
        store.put(KEY, settings == null || settings.isDefault() ? "" : settings.toJson().toString());
    }

    public static void reset(KeyValueStore store) {
        store.put(KEY, "");
    }

    /** Überträgt Stimmung A, sx und ix der Einstellungen auf das Rezept. */
    public static Recipe recipe(Recipe recipe, Settings settings) {
        if (recipe == null || settings == null) {
            return recipe;
        }
        // Builds a fresh recipe with the same id, name and effect, the settings' sx and the three
        // mood A colours, then applies ix as intensity.
        Recipe result = Recipe.withColors(recipe.id, recipe.name, recipe.effect, settings.sx,
                settings.a.get(0), settings.a.get(1), settings.a.get(2))
                .intensity(settings.ix);
        // The built-in flag of the input recipe is carried over to the copy.
        return recipe.builtIn ? result.asBuiltIn() : result;
    }

    public static boolean is(Recipe recipe) {
        return recipe != null && isEffect(recipe.effect);
    }

    public static boolean isEffect(String effect) {
        return EFFECT.equals(effect);
    }

    /**
     * colorSet must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String presetName(int colorSet) {
        return PRESET_NAMES[colorSet];
    }

    public static String[] colors(int colorSet) {
        return COLORS[colorSet];
    }

    /** Erster vorhandener Verlauf aus {@link #PALETTE_NAMES}, sonst -1. */
    public static int paletteId(NameResolver resolver) {
        // Names are tried in their PALETTE_NAMES order, so an earlier name wins even when later
        // ones also resolve.
        for (String name : PALETTE_NAMES) {
            int id = resolver.paletteId(name);
            if (id >= 0) {
                return id;
            }
        }
        return -1;
    }

    public static int flowId(NameResolver resolver) {
        // A negative resolver answer means the effect is not available; the caller then gets -1.
        int id = resolver.effectId("Flow");
        if (id >= 0) {
            return id;
        }
        return -1;
    }

    /** Reserviert die freien WLED-Slots; vorhandene Nordlys-Presets bleiben erhalten. */
    public static int[] presetIds(JSONObject live) {
        // Phase ids already stored under the mood names are kept, and only slots still at 0 get a
        // new id.
        int[] ids = existingIds(live);
        Set<Integer> occupied = occupiedIds(live);
        // Adding 250 to the occupied set makes the downward search skip it even when the device
        // has no preset there.
        occupied.add(WAKE_RESERVED); // der Wecker darf nie überschrieben werden
        // One search pointer is shared by both slots, so the second phase gets a lower id than the
        // first. Example: with 249 and 248 occupied and no existing phases, slot 0 gets 247 and
        // slot 1 gets 246.
        int next = MAX_ID;
        for (int i = 0; i < PRESETS; i++) {
            if (ids[i] > 0) {
                continue; // vorhandene Nordlys-Presets bleiben stabil
            }
            while (next >= 1 && occupied.contains(next)) {
                next--;
            }
            // The search ran below 1, so every id from 1 to 249 is taken.
            if (next < 1) {
                throw new IllegalArgumentException(ERR_SLOTS);
            }
            ids[i] = next;
            // The new id is marked occupied so the next slot cannot receive it as well.
            occupied.add(next);
        }
        return ids;
    }

    public static int[] existingIds(JSONObject presets) {
        int[] ids = new int[PRESETS];
        // Scans every stored preset. A value of 0 in the result means no preset with that mood's
        // name was found.
        for (Iterator<String> i = presets.keys(); i.hasNext(); ) {
            String key = i.next();
            JSONObject preset = presets.optJSONObject(key);
            if (preset == null) {
                continue;
            }
            String name = preset.optString("n", "");
            for (int slot = 0; slot < PRESETS; slot++) {
                // Only the first matching key reached in the iteration is kept per slot; later
                // duplicates with the same name are ignored.
                if (presetName(slot).equals(name) && ids[slot] == 0) {
                    try {
                        int id = Integer.parseInt(key);
                        // Keys outside 1–249, including 250, are never taken as an existing phase.
                        if (id >= 1 && id <= MAX_ID) {
                            ids[slot] = id;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return ids;
    }

    static Set<Integer> occupiedIds(JSONObject presets) {
        Set<Integer> ids = new HashSet<>();
        for (Iterator<String> it = presets.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject preset = presets.optJSONObject(key);
            // Empty preset objects count as free slots, as do non-object values.
            if (preset == null || preset.length() == 0) {
                continue;
            }
            try {
                // Non-numeric keys are skipped by the catch below.
                ids.add(Integer.parseInt(key));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /** Prüft, ob das gespeicherte Preset Name, Helligkeit und Segmente wie erwartet hat. */
    public static boolean presetMatches(
            JSONObject presets, int id, int colorSet, int fx, int pal) {
        // Compares against the default settings, with null passed as the live segment list.
        return presetMatches(presets, id, colorSet, fx, pal, Settings.DEFAULT, null);
    }

    public static boolean presetMatches(
            JSONObject presets, int id, int colorSet, int fx, int pal, Settings settings,
            List<Integer> liveSegmentIds) {
        JSONObject preset = presets.optJSONObject(String.valueOf(id));
        // A preset is only accepted if it has the exact name of the requested mood and the fixed
        // brightness.
        if (preset == null || !presetName(colorSet).equals(preset.optString("n", null))) {
            return false;
        }
        if (preset.optInt("bri", -1) != BRI) {
            return false;
        }
        List<JSONObject> actual = StatePayloads.segs(preset);
        // The expected segment ids come from the live segment list, and the stored segments must
        // match them in count and in order.
        List<Integer> expectedIds = StatePayloads.segTargets(liveSegmentIds);
        if (actual.size() != expectedIds.size()) {
            return false;
        }
        List<String> expected = settings.colors(colorSet);
        for (int i = 0; i < expectedIds.size(); i++) {
            JSONObject seg = actual.get(i);
            if (!seg.has("id") || seg.optInt("id", -1) != expectedIds.get(i)) {
                return false;
            }
            if (seg.optInt("fx", -1) != fx) {
                return false;
            }
            // sx and ix are compared with the already clamped values in Settings.
            if (seg.optInt("pal", -1) != pal || seg.optInt("sx", -1) != settings.sx
                    || seg.optInt("ix", -1) != settings.ix) {
                return false;
            }
            JSONArray col = seg.optJSONArray("col");
            // At least three colours are required; colours after the third are not checked.
            if (col == null || col.length() < 3) {
                return false;
            }
            for (int c = 0; c < 3; c++) {
                // Hex colours are compared case-insensitively, so "00a050" matches "00A050".
                if (!expected.get(c).equalsIgnoreCase(col.optString(c))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static JSONObject presetPayload(int id, int colorSet, int fx, int pal) {
        return presetPayload(id, colorSet, fx, pal, Settings.DEFAULT, null);
    }

    public static JSONObject presetPayload(
            int id, int colorSet, int fx, int pal, Settings settings, List<Integer> liveSegmentIds) {
        // Rejects the alarm slot and ids outside 1–249 before anything is built.
        if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
            throw new IllegalArgumentException("psave reserved");
        }
        JSONObject payload = new JSONObject();
        put(payload, "psave", id);
        put(payload, "n", presetName(colorSet));
        put(payload, "o", true);
        put(payload, "on", true);
        put(payload, "bri", BRI);
        // One segment template carries the mood's effect, palette, speed, intensity and colours;
        // StatePayloads.forSegments combines it with the live segment ids.
        put(payload, "seg", StatePayloads.forSegments(
                seg(colorSet, fx, pal, settings), liveSegmentIds));
        // The finished payload goes through the same guard as any other preset, so a template that
        // breaks the key or sx rules throws here.
        checkPreset(payload);
        return payload;
    }

    /**
     * Builds the segment template without an id; colorSet 0 gives mood A, any other value gives
     * mood B.
     */
    private static JSONObject seg(int colorSet, int fx, int pal, Settings settings) {
        JSONArray col = new JSONArray();
        for (String hex : settings.colors(colorSet)) {
            col.put(hex);
        }
        JSONObject seg = new JSONObject();
        put(seg, "fx", fx);
        put(seg, "pal", pal);
        put(seg, "sx", settings.sx);
        put(seg, "ix", settings.ix);
        put(seg, "col", col);
        return seg;
    }

    public static void checkPreset(JSONObject payload) {
        // Any key outside PRESET_TOP is rejected.
        only(payload, PRESET_TOP, "");
        // A missing psave reads as 0 and is rejected like an id out of range.
        int id = payload.optInt("psave", 0);
        if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
            throw new IllegalArgumentException("psave muss 1–249 sein (250 = Wecker)");
        }
        if (payload.has("seg")) {
            for (JSONObject seg : PayloadGuard.segList(payload.opt("seg"))) {
                only(seg, SEG, "seg.");
                PayloadGuard.checkSegId(seg);
                PayloadGuard.rejectUnsafeSeg(seg);
                // Every segment must carry a positive sx; a missing sx is refused like 0.
                if (!seg.has("sx") || seg.optInt("sx") <= 0) {
                    throw new IllegalArgumentException("sx 0 nicht erlaubt");
                }
            }
        }
    }

    public static JSONObject startPayload(int[] ids, int fx, int pal) {
        return startPayload(ids, fx, pal, Settings.DEFAULT, null);
    }

    public static JSONObject startPayload(
            int[] ids, int fx, int pal, Settings settings, List<Integer> liveSegmentIds) {
        JSONObject payload = new JSONObject();
        put(payload, "on", true);
        put(payload, "bri", BRI);
        // The live state shows mood A at once while the playlist holds the phase ids to switch
        // between.
        put(payload, "seg", StatePayloads.forSegments(
                seg(0, fx, pal, settings), liveSegmentIds));
        put(payload, "playlist", playlist(ids, settings));
        // checkState does not apply the positive-sx rule that the preset guards enforce.
        checkState(payload);
        return payload;
    }

    public static JSONObject playlist(int[] ids) {
        return playlist(ids, Settings.DEFAULT);
    }

    /**
     * Builds one playlist entry per phase id, each with the same duration and transition. Example:
     * ids {247, 246} with defaults give ps [247,246], dur [3000,3000], transition [600,600]. An
     * empty id array gives empty lists here, which checkPlaylistPreset later rejects.
     */
    public static JSONObject playlist(int[] ids, Settings settings) {
        JSONObject playlist = new JSONObject();
        JSONArray ps = new JSONArray(), dur = new JSONArray(), transition = new JSONArray();
        for (int id : ids) {
            // Fails on the first forbidden id, so no partial playlist is returned.
            if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
                throw new IllegalArgumentException("playlist: Preset " + id + " nicht erlaubt");
            }
            ps.put(id);
            dur.put(settings.durTenths());
            transition.put(TRANSITION_TENTHS);
        }
        put(playlist, "ps", ps);
        put(playlist, "dur", dur);
        put(playlist, "transition", transition);
        // Both repeat and end are written as 0.
        put(playlist, "repeat", 0);
        put(playlist, "end", 0);
        return playlist;
    }

    /** Lässt nur bekannte Schlüssel zu; der Wecker-Slot 250 ist in der Playlist verboten. */
    public static void checkState(JSONObject state) {
        // Unknown top-level keys are refused before the segments and the playlist are looked at.
        only(state, TOP, "");
        if (state.has("seg")) {
            for (JSONObject seg : PayloadGuard.segList(state.opt("seg"))) {
                only(seg, SEG, "seg.");
                PayloadGuard.checkSegId(seg);
                PayloadGuard.rejectUnsafeSeg(seg);
            }
        }
        JSONObject playlist = state.optJSONObject("playlist");
        // A playlist key whose value is not a JSON object is refused instead of being ignored.
        if (state.has("playlist") && playlist == null) {
            throw new IllegalArgumentException("playlist nur als Objekt");
        }
        if (playlist != null) {
            only(playlist, PL, "playlist.");
            JSONArray ps = playlist.optJSONArray("ps");
            if (ps != null) {
                for (int i = 0; i < ps.length(); i++) {
                    // Non-numeric entries read as -1 and so fail the range check.
                    int id = ps.optInt(i, -1);
                    if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
                        throw new IllegalArgumentException("playlist: Preset " + id + " nicht erlaubt");
                    }
                }
            }
            JSONArray transition = playlist.optJSONArray("transition");
            if (transition != null) {
                for (int i = 0; i < transition.length(); i++) {
                    int value = transition.optInt(i, -1);
                    // Every transition entry must lie in 0–655; a non-numeric entry reads as -1
                    // and fails.
                    if (value < 0 || value > 655) {
                        throw new IllegalArgumentException("transition außerhalb 0–655");
                    }
                }
            }
        }
    }

    /** Vorhandener Playlist-Slot oder der höchste freie Slot, der weder belegt noch Phase noch Wecker ist. */
    public static int playlistPresetId(JSONObject presets, int[] phaseIds) {
        // An already stored playlist preset keeps its id, so rewriting it does not use up a new
        // slot.
        int existing = existingPlaylistId(presets);
        if (existing > 0) {
            return existing;
        }
        Set<Integer> occupied = occupiedIds(presets);
        occupied.add(WAKE_RESERVED);
        // Phase ids are marked taken even before their presets are stored, so the playlist cannot
        // be given a phase slot. Example: phases 249 and 248 with none stored yet give 247.
        if (phaseIds != null) {
            for (int id : phaseIds) {
                occupied.add(id);
            }
        }
        int next = MAX_ID;
        while (next >= 1 && occupied.contains(next)) {
            next--;
        }
        if (next < 1) {
            throw new IllegalArgumentException(ERR_SLOTS);
        }
        return next;
    }

    public static int existingPlaylistId(JSONObject presets) {
        // A null preset map means no playlist preset, shown as 0.
        if (presets == null) {
            return 0;
        }
        for (Iterator<String> it = presets.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject preset = presets.optJSONObject(key);
            // The first preset in the iteration that has the playlist name and a key in 1–249 is
            // returned.
            if (preset != null && PRESET_PLAYLIST.equals(preset.optString("n", ""))) {
                try {
                    int id = Integer.parseInt(key);
                    if (id >= 1 && id <= MAX_ID) {
                        return id;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return 0;
    }

    public static boolean playlistPresetMatches(JSONObject presets, int id, int[] phaseIds, Settings settings) {
        // Uses the Flow effect and palette 4 with no live segment list.
        return playlistPresetMatches(presets, id, phaseIds, settings, FX_FLOW, 4, null);
    }

    public static boolean playlistPresetMatches(
            JSONObject presets, int id, int[] phaseIds, Settings settings, int fx, int pal,
            List<Integer> liveSegmentIds) {
        JSONObject preset = presets == null ? null : presets.optJSONObject(String.valueOf(id));
        if (preset == null || !PRESET_PLAYLIST.equals(preset.optString("n", null))) {
            return false;
        }
        if (preset.optInt("bri", -1) != BRI) {
            return false;
        }
        // The stored preset must carry ib set to true; a missing flag counts as false.
        if (!preset.optBoolean("ib", false)) {
            return false;
        }
        JSONObject actualPlaylist = preset.optJSONObject("playlist");
        if (actualPlaylist == null) {
            return false;
        }
        // The stored playlist is compared as serialized text against a freshly built one, so any
        // change in phase ids, duration or transition gives false.
        JSONObject expectedPlaylist = playlist(phaseIds, settings);
        if (!actualPlaylist.toString().equals(expectedPlaylist.toString())) {
            return false;
        }
        List<JSONObject> actual = StatePayloads.segs(preset);
        List<Integer> expectedIds = StatePayloads.segTargets(liveSegmentIds);
        if (actual.size() != expectedIds.size()) {
            return false;
        }
        // The playlist preset's segments must show mood A, as written by playlistPresetPayload.
        List<String> expected = settings.colors(0);
        for (int i = 0; i < expectedIds.size(); i++) {
            JSONObject seg = actual.get(i);
            if (!seg.has("id") || seg.optInt("id", -1) != expectedIds.get(i)) {
                return false;
            }
            if (seg.optInt("fx", -1) != fx) {
                return false;
            }
            if (seg.optInt("pal", -1) != pal || seg.optInt("sx", -1) != settings.sx
                    || seg.optInt("ix", -1) != settings.ix) {
                return false;
            }
            JSONArray col = seg.optJSONArray("col");
            if (col == null || col.length() < 3) {
                return false;
            }
            for (int c = 0; c < 3; c++) {
                if (!expected.get(c).equalsIgnoreCase(col.optString(c))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static JSONObject playlistPresetPayload(int id, int[] phaseIds, Settings settings) {
        // Same defaults as the short playlistPresetMatches, so what this writes matches what that
        // one checks.
        return playlistPresetPayload(id, phaseIds, settings, FX_FLOW, 4, null);
    }

    public static JSONObject playlistPresetPayload(
            int id, int[] phaseIds, Settings settings, int fx, int pal, List<Integer> liveSegmentIds) {
        if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
            throw new IllegalArgumentException("psave reserved");
        }
        JSONObject payload = new JSONObject();
        put(payload, "psave", id);
        put(payload, "n", PRESET_PLAYLIST);
        put(payload, "o", true);
        put(payload, "on", true);
        put(payload, "bri", BRI);
        // ib is written as true because playlistPresetMatches demands it.
        put(payload, "ib", true);
        put(payload, "seg", StatePayloads.forSegments(
                seg(0, fx, pal, settings), liveSegmentIds));
        // playlist throws for any forbidden phase id before the guard runs.
        put(payload, "playlist", playlist(phaseIds, settings));
        checkPlaylistPreset(payload);
        return payload;
    }

    public static void checkPlaylistPreset(JSONObject payload) {
        // Allows ib and playlist next to the usual preset keys.
        only(payload, PLAYLIST_PRESET_TOP, "");
        int id = payload.optInt("psave", 0);
        if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
            throw new IllegalArgumentException("psave muss 1–249 sein (250 = Wecker)");
        }
        Object ib = payload.opt("ib");
        // ib may be missing, but if present it must be a JSON boolean, not a number or a string.
        if (ib != null && !(ib instanceof Boolean)) {
            throw new IllegalArgumentException("ib muss boolean sein");
        }
        if (payload.has("seg")) {
            for (JSONObject seg : PayloadGuard.segList(payload.opt("seg"))) {
                only(seg, SEG, "seg.");
                PayloadGuard.checkSegId(seg);
                PayloadGuard.rejectUnsafeSeg(seg);
                if (!seg.has("sx") || seg.optInt("sx") <= 0) {
                    throw new IllegalArgumentException("sx 0 nicht erlaubt");
                }
            }
        }
        JSONObject playlist = payload.optJSONObject("playlist");
        if (playlist == null) {
            throw new IllegalArgumentException("playlist fehlt");
        }
        only(playlist, PL, "playlist.");
        JSONArray ps = playlist.optJSONArray("ps");
        // Unlike checkState, a stored playlist preset must have a non-empty ps list.
        if (ps == null || ps.length() == 0) {
            throw new IllegalArgumentException("playlist.ps fehlt");
        }
        for (int i = 0; i < ps.length(); i++) {
            int presetId = ps.optInt(i, -1);
            if (presetId == WAKE_RESERVED || presetId < 1 || presetId > MAX_ID) {
                throw new IllegalArgumentException("playlist: Preset " + presetId + " nicht erlaubt");
            }
        }
        JSONArray transition = playlist.optJSONArray("transition");
        if (transition != null) {
            for (int i = 0; i < transition.length(); i++) {
                int value = transition.optInt(i, -1);
                if (value < 0 || value > 655) {
                    throw new IllegalArgumentException("transition außerhalb 0–655");
                }
            }
        }
    }

    /**
     * Immutable user settings: two moods of exactly three colours each, plus speed, intensity and
     * the phase length in minutes. The constructor normalises every value, and the with* methods
     * return new instances, so equals compares already cleaned values.
     */
    public static final class Settings {
        public static final int MIN_MINUTES = 2;
        public static final int MAX_MINUTES = 60;

        /**
         * Default of 5 minutes per phase, which durTenths turns into 3000.
         */
        public static final Settings DEFAULT = new Settings(
                Arrays.asList(COLOR_A), Arrays.asList(COLOR_B), SX, IX, 5);

        public final List<String> a;
        public final List<String> b;
        public final int sx, ix, minutes;

        public Settings(List<String> primaryColors, List<String> secondaryColors,
                        int sx, int ix, int minutes) {
            this.a = three(primaryColors);
            this.b = three(secondaryColors);
            // sx passes through StatePayloads.visibleSx, and the result is the value that payloads
            // and matchers use.
            this.sx = StatePayloads.visibleSx(sx);
            // ix is clamped to 0–255; for example 300 becomes 255 and -5 becomes 0.
            this.ix = Math.max(0, Math.min(255, ix));
            // Minutes are clamped to 2–60; for example 1 becomes 2 and 90 becomes 60.
            this.minutes = Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, minutes));
        }

        private static List<String> three(List<String> raw) {
            // A null list or one with a number of colours other than three throws. load catches
            // this and falls back to DEFAULT.
            if (raw == null || raw.size() != 3) {
                throw new IllegalArgumentException("je Stimmung genau 3 Farben");
            }
            List<String> colors = new ArrayList<>();
            for (String hex : raw) {
                // Each colour goes through Recipe.normalizeHex, and the result is wrapped
                // read-only so the public fields cannot be changed.
                colors.add(Recipe.normalizeHex(hex));
            }
            return Collections.unmodifiableList(colors);
        }

        public List<String> colors(int colorSet) {
            // Any colorSet other than 0 returns mood B.
            return colorSet == 0 ? a : b;
        }

        /** WLED speichert {@code dur} in 0,1 Sekunden. */
        public int durTenths() {
            // Example: 5 minutes gives 3000 tenths, that is 300 seconds; the 60-minute maximum
            // gives 36000.
            return minutes * 600;
        }

        public boolean isDefault() {
            return equals(DEFAULT);
        }

        /**
         * channel must be 0–2 or List.set throws. The new hex is normalised by the constructor.
         */
        public Settings withColor(int colorSet, int channel, String hex) {
            List<String> primary = new ArrayList<>(a);
            List<String> secondary = new ArrayList<>(b);
            List<String> target = colorSet == 0 ? primary : secondary;
            target.set(channel, hex);
            return new Settings(primary, secondary, sx, ix, minutes);
        }

        public Settings withColors(int colorSet, List<String> colors) {
            return colorSet == 0
                    ? new Settings(colors, b, sx, ix, minutes)
                    : new Settings(a, colors, sx, ix, minutes);
        }

        public Settings withSx(int value) {
            return new Settings(a, b, value, ix, minutes);
        }

        public Settings withIx(int value) {
            return new Settings(a, b, sx, value, minutes);
        }

        public Settings withMinutes(int value) {
            return new Settings(a, b, sx, ix, value);
        }

        /**
         * The keys here are the ones fromJson reads; minutes are stored as "min".
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            put(json, "a", new JSONArray(a));
            put(json, "b", new JSONArray(b));
            put(json, "sx", sx);
            put(json, "ix", ix);
            put(json, "min", minutes);
            return json;
        }

        /**
         * Each missing field falls back to its own default, so a partly stored object still loads.
         */
        public static Settings fromJson(JSONObject json) {
            return new Settings(
                    list(json.optJSONArray("a"), COLOR_A),
                    list(json.optJSONArray("b"), COLOR_B),
                    json.optInt("sx", SX),
                    json.optInt("ix", IX),
                    json.optInt("min", 5));
        }

        private static List<String> list(JSONArray array, String[] defaults) {
            // Arrays that are not exactly three long fall back to the mood's default colours
            // instead of failing.
            if (array == null || array.length() != 3) {
                return Arrays.asList(defaults);
            }
            List<String> colors = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                // Entries are read with optString; the constructor then normalises them through
                // Recipe.normalizeHex.
                colors.add(array.optString(i));
            }
            return colors;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Settings)) {
                return false;
            }
            Settings settings = (Settings) other;
            return a.equals(settings.a)
                    && b.equals(settings.b)
                    && sx == settings.sx
                    && ix == settings.ix
                    && minutes == settings.minutes;
        }

        @Override
        public int hashCode() {
            return Objects.hash(a, b, sx, ix, minutes);
        }

        @Override
        public String toString() {
            return "Langsam" + toJson();
        }
    }

    /**
     * Throws on the first key not in the allowed set, with the prefix showing where it was found,
     * for example "seg.xyz".
     */
    private static void only(JSONObject object, Set<String> allowed, String prefix) {
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("nicht erlaubt: " + prefix + key);
            }
        }
    }

    /**
     * Turns a JSONException into an IllegalStateException, so the builders need no checked error
     * handling.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
