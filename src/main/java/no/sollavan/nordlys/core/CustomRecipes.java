/*
 * Defines the built-in gradient recipes as immutable Spec and Step tables and turns them into
 * three kinds of output: interpolated preview colors and sun poses for the UI, WLED preset objects
 * (one per step plus an optional aurora event preset), and a state object whose playlist cycles
 * those presets. Effect and palette ids come from resolveEffect, which looks them up by name on
 * the device. Slot ids come from presetIds and eventPresetId, which scan the device's preset map.
 * The payload builders and playlist take those ids and accept only ids in 1..MAX_ID other than
 * WAKE_RESERVED. Speed scales every hold and transition through durationFactor, and each built
 * object passes checkPreset or checkState, which reject keys outside fixed whitelists.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import no.sollavan.nordlys.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built-in Nordlys gradient recipes and the WLED preset/playlist payloads that play them.
 */
public final class CustomRecipes {
    private CustomRecipes() {}

    // ---- Specs ----------------------------------------------------------

    public static final class Step {
        /**
         * Position of the step within one preview cycle as a percentage 0..100; colorsAt blends
         * between consecutive atPct values, and the tables list them in rising order, because a
         * non-increasing pair yields x 0, the earlier step's colors.
         */
        public final int atPct;
        /**
         * Always three RRGGBB strings without '#'; slot 1 is treated as the mid color, and slots 0
         * and 2 as the outer colors that stripAccent and eventColors score as accents.
         */
        public final String[] colors;
        /** Eigene Haltedauer in Sekunden. 0 = Spec.holdSec verwenden. */
        public final int holdSec;

        Step(int atPct, String c0, String c1, String c2) {
            // Passes holdSec 0, so holdTenths(Spec, int) falls back to the recipe-wide
            // Spec.holdSec.
            this(atPct, c0, c1, c2, 0);
        }

        Step(int atPct, String c0, String c1, String c2, int holdSec) {
            this.atPct = atPct;
            this.colors = new String[] {c0, c1, c2};
            this.holdSec = holdSec;
        }
    }

    /**
     * One recipe. holdSec and transitionSec are real seconds per playlist step, previewCycleSec is
     * the length of the UI preview cycle, and stillSec is the preview time whose colors represent
     * the recipe in lists. group ('nordlicht' or 'sonne') decides sun poses and aurora events, and
     * presetCode goes into every preset name.
     */
    public static final class Spec {
        public final String id;
        public final String group;
        public final int nameRes;
        public final int shortRes;
        public final String presetCode;
        public final boolean loop;
        public final int holdSec;
        public final int transitionSec;
        public final int previewCycleSec;
        public final int stillSec;
        public final List<String> chips;
        public final List<Step> steps;

        Spec(String id,
             String group,
             int nameRes,
             int shortRes,
             String presetCode,
             boolean loop,
             int holdSec,
             int transitionSec,
             int previewCycleSec,
             int stillSec,
             List<String> chips,
             List<Step> steps) {
            this.id = id;
            this.group = group;
            this.nameRes = nameRes;
            this.shortRes = shortRes;
            this.presetCode = presetCode;
            this.loop = loop;
            this.holdSec = holdSec;
            this.transitionSec = transitionSec;
            this.previewCycleSec = previewCycleSec;
            this.stillSec = stillSec;
            // Read-only views, so holders of the public chips and steps fields can't add or remove
            // entries.
            this.chips = Collections.unmodifiableList(chips);
            this.steps = Collections.unmodifiableList(steps);
        }

        public String presetName(int stepIndex) {
            // Step numbers are one-based in the name: presetCode 'ng' and index 0 give 'NL ng 1'.
            // existingIds and presetMatches recognise the device's presets only by this name, so
            // changing the format makes earlier presets unrecognised and new slots get claimed.
            return PRESET_PREFIX + presetCode + " " + (stepIndex + 1);
        }

        public int holdTenths() {
            // Recipe-wide hold in tenths of a second, the unit of playlist dur values; 300 s gives
            // 3000.
            return holdSec * 10;
        }

        public int transitionTenths() {
            // Clamped to 0..655 tenths, the MAX_TR bound; nordlicht_tanz's 65 s gives 650 and the
            // 60 s recipes give 600.
            return Math.min(655, Math.max(0, transitionSec * 10));
        }

        public int cycleMinutes() {
            if (loop) {
                // A looping recipe holds every step: 3 steps × 300 s = 900 s = 15 min. Integer
                // division rounds down, and the result is at least 1.
                return Math.max(1, (steps.size() * holdSec) / 60);
            }
            // A one-shot run ends on its last step, so only the n−1 holds before it count, and a
            // step's own holdSec wins: sonnenaufgang gives 20 s + 3 × 240 s = 740 s = 12 min.
            int tenths = 0;
            for (int i = 0; i < steps.size() - 1; i++) tenths += CustomRecipes.holdTenths(this, i);
            return Math.max(1, tenths / 600);
        }
    }

    // ---- Constants ------------------------------------------------------

    public static final String EFFECT = "Nordlys Gradient";
    public static final String DEFAULT_ID = "nordlicht_gruen";
    /**
     * Preset slot excluded from every id search and range check here. At 250 it already lies above
     * MAX_ID, and the explicit tests keep it excluded if MAX_ID is ever raised.
     */
    public static final int WAKE_RESERVED = 250;
    /**
     * Highest preset id this class writes; free slots are searched downward from here.
     */
    public static final int MAX_ID = 249;
    /**
     * Upper bound for tt and every playlist transition, in tenths of a second.
     */
    public static final int MAX_TR = 655;
    /**
     * Speed at which durations stay unscaled; durationFactor returns 1 for it.
     */
    public static final int DEFAULT_SPEED = 10;
    public static final int AURORA_LIVE_IX = 20;

    /** Effect intensity (ix) for the live "Nordlicht tanz" segment. */
    public static final int NORDLICHT_TANZ_IX = 120;

    /** Effect intensity (ix) for the aurora event preset. */
    public static final int EVENT_IX = 50;
    /**
     * LED count pal4Average samples the palette at.
     */
    public static final int STRIP_LEDS = 13;
    /**
     * Cap, in unscaled seconds, on the content of one generated event playlist; the playlist then
     * repeats from the start.
     */
    public static final int EVENT_SEQUENCE_SEC = 7200;
    /**
     * Second cap on event playlist length, counting rounds of live presets plus the event preset.
     */
    public static final int EVENT_MAX_ROUNDS = 40;
    /**
     * Inclusive range in seconds for how long the event preset plays in each round.
     */
    public static final int EVENT_MIN_SEC = 60;
    public static final int EVENT_MAX_SEC = 120;

    /**
     * Message of the IllegalArgumentException thrown when no free slot remains in 1..MAX_ID.
     */
    public static final String ERR_SLOTS = "custom-no-slots";
    public static final String ERR_PRESETS = "custom-presets-mismatch";

    /**
     * Common prefix of every preset name written here. Step presets append the code and a number,
     * and the event preset appends the code and 'E'.
     */
    public static final String PRESET_PREFIX = "NL ";

    /**
     * Share of the mid color in the recolored top color: 0 keeps the accent and 1 gives the mid
     * color.
     */
    static final float DEFAULT_MID_WEIGHT = 0.55f;

    /**
     * Recipes whose top color stays close to the accent, with only 15 % mid; hasVisibleAccent also
     * reports exactly these ids.
     */
    private static final Map<String, Float> MID_WEIGHT = Map.of(
            "nordlicht_violett", 0.15f,
            "nordlicht_korona", 0.15f,
            "midnattssol", 0.15f);

    /**
     * Pins midnattssol's accent to slot 2 instead of scoring slots 0 and 2.
     */
    private static final Map<String, Integer> ACCENT_INDEX = Map.of(
            "midnattssol", 2);

    /** Aurora recipes without the event burst. */
    private static final Set<String> NO_EVENT_IDS = Set.of(
            "nordlicht_dezent",
            "nordlicht_baender");

    /** Built-in recipes; colors are RRGGBB hex strings. */
    private static final List<Spec> ALL = List.of(
            new Spec(
                    "nordlicht_gruen", "nordlicht", R.string.recipe_nordlicht_gruen,
                    R.string.short_nordlicht_gruen, "ng",
                    true, 300, 60, 24, 8,
                    List.of("071428", "28FF0A", "0A2E0C"),
                    List.of(
                            new Step(0, "071428", "18A00A", "0A2208"),
                            new Step(33, "0A1A3A", "28FF0A", "0C3A10"),
                            new Step(66, "0C2040", "20F008", "0A2E0C"))),
            new Spec(
                    "nordlicht_violett", "nordlicht", R.string.recipe_nordlicht_violett,
                    R.string.short_nordlicht_violett, "nv",
                    true, 300, 60, 24, 10,
                    List.of("0A1230", "28FF0A", "C45CFF"),
                    List.of(
                            new Step(0, "0A1230", "18D00E", "7A4AC8"),
                            new Step(33, "0C1030", "28FF0A", "C45CFF"),
                            new Step(66, "10082A", "20E010", "E07BD6"))),
            new Spec(
                    "nordlicht_baender", "nordlicht", R.string.recipe_nordlicht_baender,
                    R.string.short_nordlicht_baender, "nb",
                    true, 180, 60, 20, 5,
                    List.of("102050", "28FF0A", "0A2A0C"),
                    List.of(
                            new Step(0, "102050", "28FF0A", "0E6A12"),
                            new Step(50, "071020", "1C9A10", "062410"))),
            new Spec(
                    "nordlicht_korona", "nordlicht", R.string.recipe_nordlicht_korona,
                    R.string.short_nordlicht_korona, "nk",
                    true, 180, 60, 22, 12,
                    List.of("050818", "28FF08", "FF4AB8"),
                    List.of(
                            new Step(0, "050818", "1CE80A", "8A2870"),
                            new Step(40, "080610", "28FF08", "FF4AB8"),
                            new Step(70, "060A18", "24F010", "C04090"))),
            new Spec(
                    "nordlicht_dezent", "nordlicht", R.string.recipe_nordlicht_dezent,
                    R.string.short_nordlicht_dezent, "nd",
                    true, 360, 60, 30, 8,
                    List.of("060C1C", "20A00C", "0A2810"),
                    List.of(
                            new Step(0, "060C1C", "1C7C10", "0A2810"),
                            new Step(50, "08101E", "20A00C", "0C3010"))),
            new Spec(
                    "nordlicht_tanz", "nordlicht", R.string.recipe_nordlicht_tanz,
                    R.string.short_nordlicht_tanz, "nt",
                    true, 240, 65, 36, 10,
                    List.of("28FF0A", "20F008", "5A2878"),
                    List.of(
                            new Step(0, "B026FF", "28FF0A", "0A2208"),
                            new Step(40, "C040FF", "20F008", "5A2878"),
                            new Step(70, "9B30FF", "18A00A", "0C3A10"))),
            new Spec(
                    "sonnenaufgang", "sonne", R.string.recipe_sonnenaufgang,
                    R.string.short_sonnenaufgang, "sa",
                    false, 240, 60, 40, 22,
                    List.of("0A1028", "3A1868", "8B0A22", "FF6818", "FFD7A0"),
                    List.of(
                            new Step(0, "070B18", "0A1028", "080E20", 20),
                            new Step(20, "1A1040", "3A1868", "241040"),
                            new Step(40, "6A0A22", "8B0A22", "4A0818"),
                            new Step(62, "FF8A30", "FF6818", "C04010"),
                            new Step(82, "FFE2B8", "FFD7A0", "E8A060"))),
            new Spec(
                    "midnattssol", "sonne", R.string.recipe_midnattssol,
                    R.string.short_midnattssol, "ms",
                    true, 240, 60, 24, 8,
                    List.of("FFD7A0", "FFB020", "FF8A78"),
                    List.of(
                            new Step(0, "FFD7A0", "FFB020", "FF8A78"),
                            new Step(33, "FFE8C0", "FFC040", "FFA090"),
                            new Step(66, "F0C080", "E09040", "E87870"))),
            new Spec(
                    "sonnenuntergang", "sonne", R.string.recipe_sonnenuntergang,
                    R.string.short_sonnenuntergang, "su",
                    false, 240, 60, 40, 22,
                    List.of("FFD7A0", "FF7A28", "C41E22", "A02870", "2038A8"),
                    List.of(
                            new Step(0, "FFE2B8", "FFD7A0", "E8A060"),
                            new Step(20, "FF9A40", "FF7A28", "C05018"),
                            new Step(42, "E04030", "C41E22", "7A1018"),
                            new Step(64, "C04080", "A02870", "601848"),
                            new Step(84, "1C2458", "2038A8", "0A1028")))
    );

    /**
     * Lookup table for find. It is filled once from ALL in the static block below and never
     * changed afterwards.
     */
    private static final Map<String, Spec> BY_ID = new HashMap<>();

    static {
        for (Spec spec : ALL) {
            BY_ID.put(spec.id, spec);
        }
    }

    /**
     * Key whitelists that checkPreset and checkState enforce for a preset, a state object, each
     * segment and the playlist. Any other key makes only() throw, so a new field in a builder
     * needs its key added here too.
     */
    private static final Set<String> PRESET_TOP = Set.of("psave", "n", "o", "seg");

    private static final Set<String> TOP = Set.of(
            "on", "bri", "tt", "seg", "playlist");

    private static final Set<String> SEG = Set.of(
            "id", "fx", "pal", "sx", "ix", "col");

    private static final Set<String> PL = Set.of(
            "ps", "dur", "transition", "repeat", "end");

    // ---- Registry -------------------------------------------------------

    public static List<Spec> all() {
        // Returns the immutable table itself, in the order the recipes are declared.
        return ALL;
    }

    /** Whether the recipe uses its own accent weight. */
    public static boolean hasVisibleAccent(String recipeId) {
        // Null-safe; true only for the ids listed in MID_WEIGHT.
        return recipeId != null && MID_WEIGHT.containsKey(recipeId);
    }

    public static Spec find(String id) {
        // A null or unknown id returns null, and most lookups below treat that as 'no recipe'
        // instead of throwing.
        return id == null ? null : BY_ID.get(id);
    }

    public static boolean is(Recipe recipe) {
        // Recognises gradient recipes by their effect name alone; a null recipe gives false.
        return recipe != null && isEffect(recipe.effect);
    }

    public static boolean isEffect(String effectName) {
        return EFFECT.equals(effectName);
    }

    /** Nine built-in gradient recipes with colors from their preview sample at stillSec. */
    public static List<Recipe> builtInRecipes() {
        List<Recipe> out = new ArrayList<>(ALL.size());
        for (Spec spec : ALL) {
            // The list color is the preview sample at stillSec, e.g. nordlicht_gruen at 8 of its
            // 24 s. colorsAt returns ARGB ints, and hexNoHash cuts them back to six hex digits,
            // with the mid color (index 1) passed first.
            int[] rgb = colorsAt(spec.id, spec.stillSec);
            out.add(Recipe.withColors(
                    spec.id,
                    Txt.get(spec.nameRes),
                    EFFECT,
                    1,
                    hexNoHash(rgb[1]),
                    hexNoHash(rgb[0]),
                    hexNoHash(rgb[2])).asBuiltIn());
        }
        return out;
    }

    // ---- UI preview data ------------------------------------------------

    public static String shortName(String id) {
        Spec spec = find(id);
        return spec == null ? null : Txt.get(spec.shortRes);
    }

    public static String subline(String id) {
        Spec spec = find(id);
        if (spec == null) {
            return "";
        }
        // The text depends on loop, and the minutes come from Spec.cycleMinutes.
        int minutes = spec.cycleMinutes();
        if (spec.loop) {
            return Txt.get(R.string.custom_recipe_loop_line, minutes);
        }
        return Txt.get(R.string.custom_recipe_once_line, minutes);
    }

    /** Preview time in seconds used for the recipe's still colors. */
    public static float stillSec(String id) {
        Spec spec = find(id);
        return spec == null ? 0f : spec.stillSec;
    }

    public static boolean isLoop(String id) {
        Spec spec = find(id);
        // Unknown ids count as looping.
        return spec == null || spec.loop;
    }

    public static boolean isSun(String id) {
        Spec spec = find(id);
        return spec != null && "sonne".equals(spec.group);
    }

    /** Nordlicht recipes that get the periodic aurora event burst. */
    public static boolean hasAuroraEvent(String id) {
        return hasAuroraEvent(find(id));
    }

    public static boolean hasAuroraEvent(Spec spec) {
        // True for nordlicht recipes except the live tanz recipe and the ids in NO_EVENT_IDS. With
        // the current table that leaves nordlicht_gruen, nordlicht_violett and nordlicht_korona.
        return spec != null && "nordlicht".equals(spec.group)
                && !isAuroraLive(spec)
                && !NO_EVENT_IDS.contains(spec.id);
    }

    /** Only "Nordlicht tanz" runs as a live animated effect. */
    public static boolean isAuroraLive(String id) {
        // Calling equals on the literal makes a null id return false.
        return "nordlicht_tanz".equals(id);
    }

    public static boolean isAuroraLive(Spec spec) {
        return spec != null && isAuroraLive(spec.id);
    }

    public static float auroraBurst(String id, float sec, boolean motionOn) {
        // Burst strength 0..1 at preview second sec. The live recipe always pulses between 0.72
        // and 1.0, whatever motionOn says. Event recipes return 0 unless motion is on, and
        // otherwise stay at 0 for the first 60 % of each period, then ease up, hold and ease down.
        Spec spec = find(id);
        if (isAuroraLive(spec)) {
            // The period is at least 18 s, and tanz uses its 36 s. The raised cosine gives wave 0
            // at sec 0 (strength 0.72) and wave 1 at sec 18 (strength 1.0).
            float period = Math.max(18f, spec.previewCycleSec);
            // Double modulo maps negative seconds into 0..period: −6 % 36 is −6, and +36 then
            // gives 30.
            float mod = ((sec % period) + period) % period;
            float wave = 0.5f - (float) Math.cos(mod / period * 2f * (float) Math.PI) * 0.5f;
            return 0.72f + wave * 0.28f;
        }
        if (!motionOn) {
            return 0f;
        }
        if (!hasAuroraEvent(spec)) {
            return 0f;
        }
        // The event period is 1.5 preview cycles but at least 30 s. nordlicht_gruen's 24 s gives
        // 36 s, so the burst occupies 21.6..36 s.
        float period = Math.max(30f, spec.previewCycleSec * 1.5f);
        float mod = ((sec % period) + period) % period;
        float start = period * 0.60f;
        if (mod <= start) {
            return 0f;
        }
        // x runs 0..1 across the burst window. The first 28 % eases in, the part up to 72 % holds
        // at 1, and the last 28 % eases out symmetrically. For example, mod 30 in the 36 s period
        // gives x ≈ 0.58, full strength.
        float x = (mod - start) / (period - start);
        if (x < 0.28f) {
            return easeInOut(x / 0.28f);
        }
        if (x <= 0.72f) {
            return 1f;
        }
        return easeInOut((1f - x) / 0.28f);
    }

    /** 0..1 progress through the preview cycle. */
    public static float previewProgress(String id, float previewSec) {
        Spec spec = find(id);
        if (spec == null) {
            return 0f;
        }
        // At least 1 s, so the division never divides by zero.
        float span = Math.max(1f, spec.previewCycleSec);
        if (spec.loop) {
            // Same double modulo as auroraBurst, so negative preview times wrap instead of giving
            // negative progress.
            float mod = ((previewSec % span) + span) % span;
            return mod / span;
        }
        // One-shot recipes clamp to 0..1 instead of wrapping, so the preview stays on its end
        // state.
        return Math.max(0f, Math.min(1f, previewSec / span));
    }

    /** Sun position and glow for the preview, or null for recipes without a sun. */
    public static SunPose sunPose(String id, float previewSec) {
        // Only 'sonne' recipes have a sun; unknown ids also return null.
        if (!isSun(id)) {
            return null;
        }
        float t = previewProgress(id, previewSec);
        if ("sonnenuntergang".equals(id)) {
            // y grows as the sun sinks, from 0.27 at t 0 to 1.22 at t 1, so it crosses the horizon
            // (y 1, see aboveHorizon) once the eased sink passes about 0.77. Radius and glow
            // shrink meanwhile.
            float sink = smooth(t);
            return new SunPose(
                    0.58f + 0.16f * sink,
                    0.95f * sink + 0.27f,
                    1.07f - 0.25f * sink,
                    0.9f - 0.5f * sink,
                    0f);
        }
        if ("midnattssol".equals(id)) {
            // The midnight sun never sets. x sweeps 0.28..0.72 once per cycle, and y only bobs
            // ±0.04 around 0.52. shine completes 1.5 waves per cycle and drives radius, glow and
            // shimmer.
            float wave = 0.5f + 0.5f * (float) Math.sin(2.0 * t * Math.PI);
            float pump = (float) Math.sin(4.0 * t * Math.PI) * 0.04f;
            float shine = 0.5f + 0.5f * (float) Math.sin(t * 3.0 * Math.PI);
            return new SunPose(
                    0.28f + 0.44f * wave,
                    0.52f + pump,
                    0.92f + 0.06f * shine,
                    0.72f + 0.12f * shine,
                    shine);
        }
        // Sunrise path, the reverse of the sunset: y falls from 1.22 (below the horizon) to 0.27
        // while radius and glow grow.
        float rise = smooth(t);
        return new SunPose(
                0.38f + 0.20f * rise,
                1.22f - 0.95f * rise,
                0.82f + 0.25f * rise,
                0.35f + 0.55f * rise,
                0f);
    }

    private static float smooth(float t) {
        // Smoothstep on t clamped to 0..1: 0.5 maps to 0.5 and 0.25 to about 0.156.
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    public static int previewCycleSec(String id) {
        Spec spec = find(id);
        // Unknown ids fall back to 24 s.
        return spec == null ? 24 : spec.previewCycleSec;
    }

    /** Interpolated step colors (ARGB) for the list preview at previewSec. */
    public static int[] colorsAt(String id, float previewSec) {
        // Returns three ARGB ints in step slot order 0, 1, 2.
        Spec spec = find(id);
        if (spec == null) {
            // Unknown ids get fixed fallback colors instead of null, so callers can index the
            // result unconditionally.
            return new int[] {0xFF071428, 0xFF28FF0A, 0xFF0A2E0C};
        }
        List<Step> steps = spec.steps;
        int n = steps.size();
        float span = Math.max(1f, spec.previewCycleSec);
        float pct;
        if (spec.loop) {
            // Looping recipes map time to a 0..100 percentage of the cycle with wrap-around.
            // One-shot recipes clamp, so times past the end stay at 100.
            float mod = ((previewSec % span) + span) % span;
            pct = (mod / span) * 100f;
        } else {
            pct = Math.max(0f, Math.min(previewSec, span)) / span * 100f;
        }
        if (spec.loop) {
            // Step i covers its atPct up to the next atPct, and the last step covers its atPct up
            // to 100 while blending toward step 0, which makes the wrap seamless. For
            // nordlicht_gruen at 8 of 24 s, pct 33.3 is past step 0's end of 33, so step 1 applies
            // with x ≈ 0.01.
            for (int i = 0; i < n; i++) {
                Step a = steps.get(i);
                Step b = steps.get((i + 1) % n);
                float start = a.atPct;
                float end = i < n - 1 ? b.atPct : 100f;
                // The i == n−1 test makes the last segment catch whatever is left.
                if (pct <= end || i == n - 1) {
                    // A zero-length segment gives x 0 instead of dividing by zero.
                    float x = end <= start
                            ? 0f
                            : Math.max(0f, Math.min(1f, (pct - start) / (end - start)));
                    return lerpStep(a, b, easeInOut(x));
                }
            }
            return parseStep(steps.get(0));
        }
        Step last = steps.get(n - 1);
        // Once pct reaches the last step's atPct, the one-shot recipe holds its final colors.
        // sonnenaufgang at stillSec 22 of 40 s: pct 55 lies between 40 and 62, so x = 15/22 ≈ 0.68
        // before easing.
        if (pct >= last.atPct) {
            return parseStep(last);
        }
        for (int i = 0; i < n - 1; i++) {
            Step a = steps.get(i);
            Step b = steps.get(i + 1);
            // i == n−2 makes the last pair the fallback segment.
            if (pct <= b.atPct || i == n - 2) {
                float x = b.atPct <= a.atPct
                        ? 0f
                        : Math.max(0f, Math.min(1f, (pct - a.atPct) / (b.atPct - a.atPct)));
                return lerpStep(a, b, easeInOut(x));
            }
        }
        return parseStep(last);
    }

    private static int[] parseStep(Step step) {
        return new int[] {
                parseRgb(step.colors[0]),
                parseRgb(step.colors[1]),
                parseRgb(step.colors[2]),
        };
    }

    private static int[] lerpStep(Step a, Step b, float t) {
        int[] out = new int[3];
        for (int i = 0; i < 3; i++) {
            int ca = parseRgb(a.colors[i]);
            int cb = parseRgb(b.colors[i]);
            out[i] = lerpColor(ca, cb, t);
        }
        return out;
    }

    private static int parseRgb(String hex6) {
        // Adds opaque alpha to a six-digit hex string; Integer.parseInt throws
        // NumberFormatException for anything that isn't hex.
        return 0xFF000000 | Integer.parseInt(hex6, 16);
    }

    /**
     * Blends each channel on its own and rounds, and alpha is always forced to 0xFF. For t outside
     * 0..1 it extrapolates, and clamp255 keeps each channel in range.
     */
    private static int lerpColor(int fromArgb, int toArgb, float t) {
        int fr = (fromArgb >> 16) & 0xFF;
        int fg = (fromArgb >> 8) & 0xFF;
        int fb = fromArgb & 0xFF;
        int tr = (toArgb >> 16) & 0xFF;
        int tg = (toArgb >> 8) & 0xFF;
        int tb = toArgb & 0xFF;
        int r = Math.round(fr + (tr - fr) * t);
        int g = Math.round(fg + (tg - fg) * t);
        int b = Math.round(fb + (tb - fb) * t);
        return 0xFF000000 | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static float easeInOut(float t) {
        // Same smoothstep as smooth() but without clamping; every caller here already passes a
        // value in 0..1.
        return t * t * (3f - 2f * t);
    }

    private static String hexNoHash(int rgb) {
        // Masking off alpha always yields six uppercase hex digits, and Locale.ROOT keeps the
        // formatting independent of the device locale.
        return String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF);
    }

    // ---- Engine: resolution --------------------------------------------

    /** Resolved gradient fx + pal ids for this device. */
    public static final class ResolvedEffect {
        /**
         * Effect, palette and speed for normal step segments. gradient tells stepColors whether to
         * recolor for the gradient palette.
         */
        public final int fx;
        public final int pal;
        public final int sx;
        public final boolean gradient;
        /** Visual effect used by the aurora-dance event preset. */
        public final int eventFx;
        /** Palette for eventFx. */
        public final int eventPal;

        ResolvedEffect(int fx, int pal, int sx, boolean gradient) {
            // Without separate event values, the event preset reuses the main effect and palette.
            this(fx, pal, sx, gradient, fx, pal);
        }

        ResolvedEffect(int fx, int pal, int sx, boolean gradient,
                       int eventFx, int eventPal) {
            this.fx = fx;
            this.pal = pal;
            this.sx = sx;
            this.gradient = gradient;
            this.eventFx = eventFx;
            this.eventPal = eventPal;
        }
    }

    /**
     * How often the instant aurora-dance burst runs between loop runs. {@link #OFF}
     * disables the sequence.
     */
    public enum EventInterval {
        /**
         * Each constant draws the live time between events from minSec..maxSec seconds. OFF uses
         * zeros, which enabled() reports as disabled.
         */
        OFF("off", 0, 0, R.string.aurora_interval_off),
        OFTEN("often", 120, 300, R.string.aurora_interval_often),
        NORMAL("normal", 180, 480, R.string.aurora_interval_normal),
        RARE("rare", 300, 720, R.string.aurora_interval_rare);

        public final String key;
        public final int minSec;
        public final int maxSec;
        public final int labelRes;

        EventInterval(String key, int minSec, int maxSec, int labelRes) {
            this.key = key;
            this.minSec = minSec;
            this.maxSec = maxSec;
            this.labelRes = labelRes;
        }

        public boolean enabled() {
            return maxSec > 0 && minSec > 0;
        }

        /**
         * A null or unknown key selects NORMAL, not OFF.
         */
        public static EventInterval fromKey(String key) {
            if (key != null) {
                for (EventInterval value : values()) {
                    if (value.key.equals(key)) {
                        return value;
                    }
                }
            }
            return NORMAL;
        }
    }

    /**
     * Looks up effect and palette ids by name, where a negative id means the name was not found.
     * The gradient path needs both 'Solid Pattern' and a gradient palette and uses sx 255.
     * Otherwise it falls back to 'Solid' with palette 0, sx 1 and gradient false, and throws
     * UnknownNameException when even 'Solid' is missing.
     */
    public static ResolvedEffect resolveEffect(NameResolver names) {
        int fx143 = names.effectId("Solid Pattern");
        int pal65 = gradientPaletteId(names);
        // The event effect prefers 'Aurora', then 'Flow', and otherwise reuses the main effect.
        int flow = names.effectId("Aurora");
        if (flow < 0) {
            flow = names.effectId("Flow");
        }
        if (fx143 >= 0 && pal65 >= 0) {
            int eventFx = flow >= 0 ? flow : fx143;
            return new ResolvedEffect(fx143, pal65, 255, true, eventFx, pal65);
        }
        int solid = names.effectId("Solid");
        if (solid < 0) {
            throw new UnknownNameException(UnknownNameException.Kind.EFFECT, "Solid Pattern");
        }
        int eventFx = flow >= 0 ? flow : solid;
        // In the fallback, the event palette is still the gradient palette when one exists, else
        // 0.
        int eventPal = pal65 >= 0 ? pal65 : 0;
        return new ResolvedEffect(solid, 0, 1, false, eventFx, eventPal);
    }

    private static int gradientPaletteId(NameResolver names) {
        // The first name in RecipeColors.GRADIENT_NAMES that resolves wins; −1 if none does.
        for (String name : RecipeColors.GRADIENT_NAMES) {
            int id = names.paletteId(name);
            if (id >= 0) {
                return id;
            }
        }
        return -1;
    }

    // ---- Presets --------------------------------------------------------

    public static int[] presetIds(Spec spec, JSONObject preset) {
        int count = spec.steps.size();
        int[] out = existingIds(spec, preset);
        Set<Integer> taken = occupiedIds(preset);
        taken.add(WAKE_RESERVED);
        int next = MAX_ID;
        for (int i = 0; i < count; i++) {
            if (out[i] > 0) {
                continue;
            }
            // next only moves down and each new id joins taken, so two steps never share an id.
            while (next >= 1 && taken.contains(next)) {
                next--;
            }
            // Throws ERR_SLOTS once every id in 1..MAX_ID is taken.
            if (next < 1) {
                throw new IllegalArgumentException(ERR_SLOTS);
            }
            out[i] = next;
            taken.add(next);
        }
        return out;
    }

    /**
     * Scans the preset map, whose keys are id strings, for entries whose 'n' equals
     * presetName(idx); indexes with no match stay 0. When two entries carry the same name, the
     * first one met in key order wins. Non-numeric keys and ids outside 1..MAX_ID are ignored.
     */
    public static int[] existingIds(Spec spec, JSONObject preset) {
        int count = spec.steps.size();
        int[] out = new int[count];
        Iterator<String> keys = preset.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = preset.optJSONObject(key);
            // Values that aren't objects are skipped.
            if (entry == null) {
                continue;
            }
            String name = entry.optString("n", "");
            for (int idx = 0; idx < count; idx++) {
                if (!spec.presetName(idx).equals(name)) {
                    continue;
                }
                if (out[idx] != 0) {
                    continue;
                }
                try {
                    int id = Integer.parseInt(key);
                    if (id >= 1 && id <= MAX_ID) {
                        out[idx] = id;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }

    /**
     * Collects the numeric keys of non-empty entries. An empty object counts as a free slot, and
     * non-numeric keys are skipped.
     */
    private static Set<Integer> occupiedIds(JSONObject preset) {
        Set<Integer> ids = new HashSet<>();
        Iterator<String> keys = preset.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = preset.optJSONObject(key);
            if (entry == null || entry.length() == 0) {
                continue;
            }
            try {
                ids.add(Integer.parseInt(key));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /**
     * True only when slot id already holds what presetPayload would write for this step. That
     * means the same name, the same segment count and ids in order, and matching fx, pal and sx.
     * ix is compared only for the live recipe, and the first three colors are compared
     * case-insensitively.
     */
    public static boolean presetMatches(JSONObject preset,
                                        int id,
                                        Spec spec,
                                        int index,
                                        ResolvedEffect effect,
                                        List<Integer> targetIds) {
        JSONObject have = preset.optJSONObject(String.valueOf(id));
        if (have == null || !spec.presetName(index).equals(have.optString("n", null))) {
            return false;
        }
        List<JSONObject> haveSegments = StatePayloads.segs(have);
        List<Integer> wantSegments = StatePayloads.segTargets(targetIds);
        if (haveSegments.size() != wantSegments.size()) {
            return false;
        }
        boolean live = isAuroraLive(spec);
        Step step = spec.steps.get(index);
        // Colors and effect values follow the same rules as seg(), so a preset built by
        // presetPayload matches itself.
        String[] colors = live ? liveColors(step) : stepColors(spec, step, effect.gradient);
        int wantFx = live ? effect.eventFx : effect.fx;
        int wantPal = live ? effect.eventPal : effect.pal;
        int wantSx = live ? 1 : effect.sx;
        for (int i = 0; i < wantSegments.size(); i++) {
            JSONObject seg = haveSegments.get(i);
            if (!seg.has("id") || seg.optInt("id", -1) != wantSegments.get(i)) {
                return false;
            }
            if (seg.optInt("fx", -1) != wantFx) {
                return false;
            }
            if (seg.optInt("pal", -1) != wantPal) {
                return false;
            }
            if (seg.optInt("sx", -1) != wantSx) {
                return false;
            }
            if (live && seg.optInt("ix", -1) != liveIx(spec)) {
                return false;
            }
            JSONArray col = seg.optJSONArray("col");
            if (col == null || col.length() < 3) {
                return false;
            }
            for (int ch = 0; ch < 3; ch++) {
                if (!colors[ch].equalsIgnoreCase(col.optString(ch))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Preset name for the aurora event burst. */
    public static String eventPresetName(Spec spec) {
        // For example 'NL ng E'.
        return PRESET_PREFIX + spec.presetCode + " E";
    }

    /** Colors {mid, accent, base} for the aurora event preset. */
    public static String[] eventColors(Spec spec, boolean mainRecolor) {
        // mid is slot 1 of the second step, or of the first when there is only one. The accent is
        // the outer color (slot 0 or 2) with the highest chroma plus luma across all steps,
        // skipping the colors skipAsAccent rejects; if all are rejected it stays step 0's mid. The
        // base is step 0's slot 0.
        String mid = spec.steps.get(Math.min(1, spec.steps.size() - 1)).colors[1];
        String accent = spec.steps.get(0).colors[1];
        float bestScore = -1f;
        for (Step step : spec.steps) {
            for (int chIdx : new int[] {0, 2}) {
                String hex = step.colors[chIdx];
                if (skipAsAccent(hex)) {
                    continue;
                }
                int c = parseRgb(hex);
                float score = chroma(c) + luma(c);
                if (score > bestScore) {
                    bestScore = score;
                    accent = hex;
                }
            }
        }
        return new String[] {mid, accent, spec.steps.get(0).colors[0]};
    }

    /** Preset id for the aurora event: a matching named preset, else the highest free slot. */
    public static int eventPresetId(Spec spec, JSONObject preset, int[] reserved) {
        String wanted = eventPresetName(spec);
        Set<Integer> taken = occupiedIds(preset);
        // Adding the reserved ids to taken stops the fallback search from picking a step slot
        // whose preset isn't written yet.
        taken.add(WAKE_RESERVED);
        if (reserved != null) {
            for (int id : reserved) {
                taken.add(id);
            }
        }
        Iterator<String> keys = preset.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = preset.optJSONObject(key);
            if (entry == null || !wanted.equals(entry.optString("n", ""))) {
                continue;
            }
            try {
                int id = Integer.parseInt(key);
                if (id < 1 || id > MAX_ID || id == WAKE_RESERVED) {
                    continue;
                }
                boolean reservedHit = false;
                if (reserved != null) {
                    for (int r : reserved) {
                        if (r == id) {
                            reservedHit = true;
                            break;
                        }
                    }
                }
                if (!reservedHit) {
                    return id;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Same downward search as presetIds, throwing ERR_SLOTS when nothing is free.
        int next = MAX_ID;
        while (next >= 1 && taken.contains(next)) {
            next--;
        }
        if (next < 1) {
            throw new IllegalArgumentException(ERR_SLOTS);
        }
        return next;
    }

    /**
     * Event counterpart of presetMatches. It checks the name, the segment ids in order, eventFx,
     * eventPal, sx 1, ix EVENT_IX and the three eventColors.
     */
    public static boolean eventPresetMatches(JSONObject preset,
                                             int id,
                                             Spec spec,
                                             ResolvedEffect effect,
                                             List<Integer> targetIds) {
        JSONObject have = preset.optJSONObject(String.valueOf(id));
        if (have == null || !eventPresetName(spec).equals(have.optString("n", null))) {
            return false;
        }
        List<JSONObject> haveSegments = StatePayloads.segs(have);
        List<Integer> wantSegments = StatePayloads.segTargets(targetIds);
        if (haveSegments.size() != wantSegments.size()) {
            return false;
        }
        String[] colors = eventColors(spec, effect.eventPal > 0);
        for (int i = 0; i < wantSegments.size(); i++) {
            JSONObject seg = haveSegments.get(i);
            if (!seg.has("id") || seg.optInt("id", -1) != wantSegments.get(i)) {
                return false;
            }
            if (seg.optInt("fx", -1) != effect.eventFx) {
                return false;
            }
            if (seg.optInt("pal", -1) != effect.eventPal) {
                return false;
            }
            if (seg.optInt("sx", -1) != 1) {
                return false;
            }
            if (seg.optInt("ix", -1) != EVENT_IX) {
                return false;
            }
            JSONArray col = seg.optJSONArray("col");
            if (col == null || col.length() < 3) {
                return false;
            }
            for (int ch = 0; ch < 3; ch++) {
                if (!colors[ch].equalsIgnoreCase(col.optString(ch))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static JSONObject eventPresetPayload(int id,
                                                Spec spec,
                                                ResolvedEffect effect,
                                                List<Integer> targetIds) {
        // Rejects an invalid id up front with its own message, before any JSON is built.
        if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
            throw new IllegalArgumentException("psave out of 1-" + MAX_ID);
        }
        JSONArray colors = new JSONArray();
        for (String color : eventColors(spec, effect.eventPal > 0)) {
            colors.put(color);
        }
        JSONObject seg = new JSONObject();
        put(seg, "fx", effect.eventFx);
        put(seg, "pal", effect.eventPal);
        put(seg, "sx", 1);
        put(seg, "ix", EVENT_IX);
        put(seg, "col", colors);
        JSONObject preset = new JSONObject();
        put(preset, "psave", id);
        put(preset, "n", eventPresetName(spec));
        put(preset, "o", true);
        put(preset, "seg", StatePayloads.forSegments(seg, targetIds));
        // Validated before returning, so the result holds only whitelisted keys with in-range
        // values.
        checkPreset(preset);
        return preset;
    }

    public static String[] stepColors(Step step, boolean mainRecolor) {
        return stepColors(null, step, mainRecolor);
    }

    /**
     * Without recoloring it returns the slots as {mid, slot 0, slot 2}. With recoloring it returns
     * {mid, mid, top}, where top blends the step's accent toward mid by the recipe's weight. With
     * the default weight 0.55, an accent channel of 0x00 against a mid channel of 0xFF gives 0 +
     * 255 × 0.55 ≈ 140.
     */
    public static String[] stepColors(Spec spec, Step step, boolean mainRecolor) {
        String mid = step.colors[1];
        if (!mainRecolor) {
            return new String[] {mid, step.colors[0], step.colors[2]};
        }
        String tail = mid;
        String axis = stripAccent(spec, step);
        float weight = DEFAULT_MID_WEIGHT;
        if (spec != null) {
            weight = MID_WEIGHT.getOrDefault(spec.id, DEFAULT_MID_WEIGHT);
        }
        String top = midWeighted(axis, mid, weight);
        return new String[] {mid, tail, top};
    }

    static String stripAccent(Step step) {
        return stripAccent(null, step);
    }

    /**
     * Most saturated, brightest outer color of a step; ACCENT_INDEX pins the slot for
     * some recipes.
     */
    static String stripAccent(Spec spec, Step step) {
        // A pinned slot is used only if skipAsAccent accepts it; otherwise the scoring below
        // decides.
        Integer pinned = spec != null ? ACCENT_INDEX.get(spec.id) : null;
        if (pinned != null && !skipAsAccent(step.colors[pinned])) {
            return step.colors[pinned];
        }
        // Falls back to the mid color when both outer colors are skipped.
        String bestHex = step.colors[1];
        float bestScore = -1f;
        for (int chIdx : new int[] {0, 2}) {
            String hex = step.colors[chIdx];
            if (skipAsAccent(hex)) {
                continue;
            }
            int c = parseRgb(hex);
            float score = chroma(c) + luma(c);
            if (score > bestScore) {
                bestScore = score;
                bestHex = hex;
            }
        }
        return bestHex;
    }

    static String midWeighted(String tailHex, String topHex) {
        return midWeighted(tailHex, topHex, DEFAULT_MID_WEIGHT);
    }

    static String midWeighted(String tailHex, String topHex, float weight) {
        // Equal colors short-circuit and return topHex exactly as written.
        if (tailHex.equalsIgnoreCase(topHex)) {
            return topHex;
        }
        int tail = parseRgb(tailHex);
        int top = parseRgb(topHex);
        return hexNoHash(lerpColor(tail, top, weight));
    }

    /**
     * Rejects colors too dark to read as an accent: luma below 32, or luma below 80 with a hue of
     * 200..260 degrees, the blue range.
     */
    static boolean skipAsAccent(String hex) {
        int rgb = parseRgb(hex);
        int l = luma(rgb);
        if (l < 32) {
            return true;
        }
        float hue = hueDeg(rgb);
        return l < 80 && hue >= 200f && hue <= 260f;
    }

    /**
     * Rec. 601 luma weights, rounded to 0..255; white gives 255 and black 0.
     */
    static int luma(int rgb) {
        return (int) Math.round(
                0.299 * ((rgb >> 16) & 0xFF)
                        + 0.587 * ((rgb >> 8) & 0xFF)
                        + 0.114 * (rgb & 0xFF));
    }

    static float chroma(int rgb) {
        // Max minus min channel, 0..255; greys give 0.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    }

    /** Hue 0..360 of an ARGB color. */
    public static float hueDeg(int rgb) {
        // HSV hue, with greys returning 0. When red is the maximum and g < b, adding 6 keeps the
        // result positive: FF00FF gives (0 − 1)/1 + 6 = 5, i.e. 300°.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        if (delta < 1e-6f) {
            return 0f;
        }
        float hue;
        if (max == r) {
            hue = (g - b) / delta + (g < b ? 6f : 0f);
        } else if (max == g) {
            hue = (b - r) / delta + 2f;
        } else {
            hue = (r - g) / delta + 4f;
        }
        return hue * 60f;
    }

    /** Interpolate the Nordlys Gradient palette at LED index out of count along the strip. */
    public static int pal4At(String[] colors, int index, int count) {
        // t spans 0..2 along the strip: the first half blends slot 2 into slot 1 and the second
        // half slot 1 into slot 0. With 13 LEDs, index 6 gives t = 1, exactly slot 1, and a single
        // LED always shows slot 1.
        float t = count <= 1 ? 1f : (float) index / (count - 1) * 2f;
        if (t <= 1f) {
            return lerpColor(parseRgb(colors[2]), parseRgb(colors[1]), t);
        }
        return lerpColor(parseRgb(colors[1]), parseRgb(colors[0]), t - 1f);
    }

    /** Luma-weighted average color of the palette over STRIP_LEDS LEDs. */
    public static int pal4Average(String[] colors) {
        long r = 0;
        long g = 0;
        long b = 0;
        long weight = 0;
        for (int i = 0; i < STRIP_LEDS; i++) {
            int c = pal4At(colors, i, STRIP_LEDS);
            // The weight is the LED's luma but at least 1, so brighter LEDs dominate and an
            // all-black strip still divides by 13 instead of 0.
            int w = Math.max(1, luma(c));
            r += ((c >> 16) & 0xFF) * w;
            g += ((c >> 8) & 0xFF) * w;
            b += (c & 0xFF) * w;
            weight += w;
        }
        int rr = clamp255((int) Math.round((double) r / weight));
        int gg = clamp255((int) Math.round((double) g / weight));
        int bb = clamp255((int) Math.round((double) b / weight));
        return 0xFF000000 | (rr << 16) | (gg << 8) | bb;
    }

    // ---- Timing / tempo -------------------------------------------------

    /** Speed clamped to 10..100; 10 is the default. */
    public static int clampSpeed(int speed) {
        if (speed < 10) {
            return 10;
        }
        return Math.min(100, speed);
    }

    /** Duration scale relative to the default speed. */
    public static float durationFactor(int speed) {
        // Speed 20 gives 0.5, halving holds and transitions; speed 100 gives 0.1.
        return DEFAULT_SPEED / (float) clampSpeed(speed);
    }

    /** Preview playhead scale: >1 runs the preview faster. */
    public static float previewTimeScale(int speed) {
        // Inverse of durationFactor: speed 20 runs the preview twice as fast.
        return clampSpeed(speed) / (float) DEFAULT_SPEED;
    }

    public static int holdTenths(Spec spec, int stepIndex) {
        Step step = spec.steps.get(stepIndex);
        // A step's own holdSec wins. sonnenaufgang's first step holds 200 tenths while its other
        // steps use 2400.
        return step.holdSec > 0 ? step.holdSec * 10 : spec.holdTenths();
    }

    public static int scaleHoldTenths(int tenths, int speed) {
        // Never below 1 tenth; 3000 tenths at speed 100 gives 300.
        return Math.max(1, Math.round(tenths * durationFactor(speed)));
    }

    public static int scaleTransitionTenths(int tenths, int speed) {
        // Clamped to 0..MAX_TR after scaling, and 0 is allowed.
        return Math.max(0, Math.min(MAX_TR, Math.round(tenths * durationFactor(speed))));
    }

    // ---- Payloads -------------------------------------------------------

    public static JSONObject presetPayload(int id,
                                           Spec spec,
                                           int index,
                                           ResolvedEffect effect,
                                           List<Integer> targetIds) {
        // Rejects invalid ids first. The preset then carries the step name and the segment from
        // seg() for targetIds, and checkPreset validates it before it is returned.
        if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
            throw new IllegalArgumentException("psave out of 1-" + MAX_ID);
        }
        JSONObject preset = new JSONObject();
        put(preset, "psave", id);
        put(preset, "n", spec.presetName(index));
        put(preset, "o", true);
        put(preset, "seg", StatePayloads.forSegments(seg(spec, spec.steps.get(index), effect), targetIds));
        checkPreset(preset);
        return preset;
    }

    /** Segment colors for the live "Nordlicht tanz" effect. */
    public static String[] liveColors(Step step) {
        // Order is slot 1, then an accent taken only from slot 2, then slot 0. Slot 0 is blanked
        // to black, which skipAsAccent always rejects, so the mid color is the accent fallback.
        return new String[] {step.colors[1], stripAccent(bottomAccentOnly(step)), step.colors[0]};
    }

    private static Step bottomAccentOnly(Step step) {
        return new Step(step.atPct, "000000", step.colors[1], step.colors[2]);
    }

    private static JSONObject seg(Step step, ResolvedEffect effect) {
        return seg(null, step, effect);
    }

    private static JSONObject seg(Spec spec, Step step, ResolvedEffect effect) {
        // The live recipe uses the event effect and palette, sx 1 and the liveIx intensity. Other
        // recipes use the resolved main effect, with stepColors recoloring only in gradient mode.
        boolean live = isAuroraLive(spec);
        JSONArray colors = new JSONArray();
        for (String color : live ? liveColors(step) : stepColors(spec, step, effect.gradient)) {
            colors.put(color);
        }
        JSONObject seg = new JSONObject();
        if (live) {
            put(seg, "fx", effect.eventFx);
            put(seg, "pal", effect.eventPal);
            put(seg, "sx", 1);
            put(seg, "ix", liveIx(spec));
        } else {
            put(seg, "fx", effect.fx);
            put(seg, "pal", effect.pal);
            put(seg, "sx", effect.sx);
        }
        put(seg, "col", colors);
        return seg;
    }

    public static JSONObject startPayload(Spec spec,
                                          int[] presetIds,
                                          ResolvedEffect effect,
                                          Integer currentBri,
                                          List<Integer> targetIds) {
        return startPayload(spec, presetIds, effect, currentBri, targetIds, DEFAULT_SPEED);
    }

    public static JSONObject startPayload(Spec spec,
                                          int[] presetIds,
                                          ResolvedEffect effect,
                                          Integer currentBri,
                                          List<Integer> targetIds,
                                          int speed) {
        // These shorter overloads pass event id 0 and OFF, so they never produce an event
        // playlist.
        return startPayload(spec, presetIds, 0, effect, currentBri, targetIds, speed, EventInterval.OFF, null);
    }

    public static JSONObject startPayload(Spec spec,
                                          int[] presetIds,
                                          int basePreset,
                                          ResolvedEffect effect,
                                          Integer currentBri,
                                          List<Integer> targetIds,
                                          int speed,
                                          EventInterval eventInterval,
                                          Random random) {
        // The state switches the light on, applies step 0 at once with tt 0 and starts the
        // playlist. bri is sent only when it is known, raised to at least 1.
        JSONObject state = new JSONObject();
        put(state, "on", true);
        put(state, "tt", 0);
        if (currentBri != null) {
            put(state, "bri", Math.max(1, currentBri));
        }
        put(state, "seg", StatePayloads.forSegments(seg(spec, spec.steps.get(0), effect), targetIds));
        // basePreset is passed as the event preset id, and 0 disables the event branch in
        // playlist.
        put(state, "playlist", playlist(spec, presetIds, basePreset, speed, eventInterval, random));
        checkState(state);
        return state;
    }

    public static JSONObject playlist(Spec spec, int[] presetIds) {
        return playlist(spec, presetIds, DEFAULT_SPEED);
    }

    public static JSONObject playlist(Spec spec, int[] presetIds, int speed) {
        return playlist(spec, presetIds, 0, speed, EventInterval.OFF, null);
    }

    /** Seeded RNG per recipe and interval. */
    public static Random eventRandom(Spec spec, EventInterval interval) {
        String key = spec.id + "|" + (interval == null ? "" : interval.key);
        // String.hashCode is fixed by the Java specification, so the same recipe and interval
        // always give the same sequence and thus the same event playlist. A null interval
        // contributes an empty key part.
        return new Random(key.hashCode());
    }

    public static JSONObject playlist(Spec spec,
                                      int[] presetIds,
                                      int eventPresetId,
                                      int speed,
                                      EventInterval eventInterval,
                                      Random random) {
        // presetIds needs one entry per step, each in 1..MAX_ID and not the wake slot; otherwise
        // IllegalArgumentException is thrown.
        if (presetIds.length != spec.steps.size()) {
            throw new IllegalArgumentException("preset count mismatch");
        }
        for (int id : presetIds) {
            if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
                throw new IllegalArgumentException("playlist preset forbidden: " + id);
            }
        }
        // The event playlist is used only for event recipes with a positive event id and an
        // enabled interval. A missing Random is replaced by an unseeded one, so the sequence then
        // differs per call.
        if (hasAuroraEvent(spec) && eventPresetId > 0 && eventInterval != null && eventInterval.enabled()) {
            if (eventPresetId == WAKE_RESERVED || eventPresetId > MAX_ID) {
                throw new IllegalArgumentException("playlist preset forbidden: " + eventPresetId);
            }
            return eventPlaylist(spec, presetIds, eventPresetId, speed, eventInterval,
                    random != null ? random : new Random());
        }
        JSONObject playlist = new JSONObject();
        JSONArray ps = new JSONArray();
        JSONArray dur = new JSONArray();
        JSONArray transition = new JSONArray();
        int trBase = spec.transitionTenths();
        // nordlicht_gruen at speed 10 with ids a, b, c gives ps [a,b,c,a], dur
        // [3000,3000,3000,600] and transition [0,600,600,600] after instantStart and softWrap.
        for (int i = 0; i < presetIds.length; i++) {
            ps.put(presetIds[i]);
            dur.put(scaleHoldTenths(holdTenths(spec, i), speed));
            transition.put(scaleTransitionTenths(trBase, speed));
        }
        instantStart(transition);
        if (spec.loop) {
            softWrap(ps, dur, transition, scaleTransitionTenths(trBase, speed));
        }
        put(playlist, "ps", ps);
        put(playlist, "dur", dur);
        put(playlist, "transition", transition);
        // A looping recipe repeats forever with end 0. A one-shot recipe plays once and ends on
        // its last preset, so sonnenaufgang stays on its fifth step.
        put(playlist, "repeat", spec.loop ? 0 : 1);
        put(playlist, "end", spec.loop ? 0 : presetIds[presetIds.length - 1]);
        return playlist;
    }

    /**
     * Alternates the live steps for a random interval with the event preset for 60–120 s,
     * up to {@link #EVENT_SEQUENCE_SEC} seconds or {@link #EVENT_MAX_ROUNDS} rounds.
     */
    private static JSONObject eventPlaylist(Spec spec,
                                            int[] liveIds,
                                            int eventPresetId,
                                            int speed,
                                            EventInterval interval,
                                            Random random) {
        JSONObject playlist = new JSONObject();
        JSONArray ps = new JSONArray();
        JSONArray dur = new JSONArray();
        JSONArray transition = new JSONArray();
        int trBase = spec.transitionTenths();
        int elapsedSec = 0;
        int rounds = 0;
        int liveIdx = 0;
        // Each round plays live presets for beatSec drawn from the interval, then the event
        // preset. elapsedSec counts unscaled seconds, so speed changes the dur values but not how
        // many rounds are generated.
        while (rounds < EVENT_MAX_ROUNDS && elapsedSec < EVENT_SEQUENCE_SEC) {
            int span = Math.max(0, interval.maxSec - interval.minSec);
            int beatSec = interval.minSec + (span > 0 ? random.nextInt(span + 1) : 0);
            // Long intervals are split across two live presets.
            int reps = beatSec >= 180 && liveIds.length >= 2 ? 2 : 1;
            // NORMAL with a 300 s beat gives two 150 s slices, while OFTEN with a 150 s beat stays
            // one slice. Slices are at least 30 s, and liveIdx keeps advancing across rounds so
            // the steps take turns.
            int sliceSec = Math.max(30, beatSec / reps);
            for (int rep = 0; rep < reps; rep++) {
                int liveId = liveIds[liveIdx % liveIds.length];
                liveIdx++;
                ps.put(liveId);
                // At least 40 tenths per live entry, even at high speeds.
                dur.put(Math.max(40, scaleHoldTenths(sliceSec * 10, speed)));
                // Slower transition back from the event preset.
                int inTr = rounds > 0 && rep == 0 ? 140 : trBase;
                transition.put(scaleTransitionTenths(inTr, speed));
            }
            // Event preset for a random 60–120 s.
            int silenceSec = EVENT_MIN_SEC + random.nextInt(EVENT_MAX_SEC - EVENT_MIN_SEC + 1);
            ps.put(eventPresetId);
            // The event entry lasts at least 30 tenths and fades in over 120 tenths, scaled by
            // speed.
            dur.put(Math.max(30, scaleHoldTenths(silenceSec * 10, speed)));
            transition.put(scaleTransitionTenths(120, speed));
            // One NORMAL round of 300 s live plus 90 s event adds 390 s. Generation stops after 40
            // rounds or once 7200 s is reached, so the last round may overshoot.
            elapsedSec += sliceSec * reps + silenceSec;
            rounds++;
        }
        instantStart(transition);
        // The sequence repeats forever, and softWrap fades back into its first live preset.
        softWrap(ps, dur, transition, scaleTransitionTenths(trBase, speed));
        put(playlist, "ps", ps);
        put(playlist, "dur", dur);
        put(playlist, "transition", transition);
        put(playlist, "repeat", 0);
        put(playlist, "end", 0);
        return playlist;
    }

    private static void instantStart(JSONArray transition) {
        if (transition.length() == 0) {
            return;
        }
        // The first entry gets transition 0, so the playlist opens without a fade.
        putAt(transition, 0, 0);
    }

    /** Appends slot 0 again so the wrap to the start fades instead of cutting. */
    private static void softWrap(JSONArray ps, JSONArray dur, JSONArray transition, int wrapTenths) {
        int steps = ps.length();
        if (steps == 0) {
            return;
        }
        int tr = Math.max(0, Math.min(MAX_TR, wrapTenths));
        // Repeats the first id. Its dur equals the wrap transition but is at least 40 tenths, so
        // with transition 600 the extra entry lasts 600.
        ps.put(ps.optInt(0, 0));
        transition.put(tr);
        dur.put(Math.max(40, tr));
    }

    private static void putAt(JSONArray array, int index, int value) {
        try {
            // Rethrows org.json's checked JSONException unchecked so builders need no try blocks.
            array.put(index, value);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- Builder safety checks ------------------------------------------

    public static void checkPreset(JSONObject preset) {
        // Checks preset objects built by presetPayload and eventPresetPayload: only psave, n, o
        // and seg at top level, and psave in 1..MAX_ID except the wake slot.
        only(preset, PRESET_TOP, "");
        int id = preset.optInt("psave", 0);
        if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
            throw new IllegalArgumentException("psave must be 1-" + MAX_ID);
        }
        if (preset.has("seg")) {
            // Each segment needs whitelisted keys, must pass PayloadGuard's checks, must have sx ≥
            // 1 and, when ix is present, ix in 0..255; any violation throws
            // IllegalArgumentException.
            for (JSONObject seg : PayloadGuard.segList(preset.opt("seg"))) {
                only(seg, SEG, "seg.");
                PayloadGuard.checkSegId(seg);
                PayloadGuard.rejectUnsafeSeg(seg);
                if (!seg.has("sx") || seg.optInt("sx") <= 0) {
                    throw new IllegalArgumentException("sx must be >= 1");
                }
                if (seg.has("ix")) {
                    int ix = seg.optInt("ix", -1);
                    if (ix < 0 || ix > 255) {
                        throw new IllegalArgumentException("ix out of 0-255");
                    }
                }
            }
        }
    }

    public static void checkState(JSONObject state) {
        // Segment rules match checkPreset; state objects also need tt within 0..MAX_TR when it is
        // present.
        only(state, TOP, "");
        if (state.has("tt")) {
            int tt = state.optInt("tt", -1);
            if (tt < 0 || tt > MAX_TR) {
                throw new IllegalArgumentException("tt out of 0-" + MAX_TR);
            }
        }
        if (state.has("seg")) {
            for (JSONObject seg : PayloadGuard.segList(state.opt("seg"))) {
                only(seg, SEG, "seg.");
                PayloadGuard.checkSegId(seg);
                PayloadGuard.rejectUnsafeSeg(seg);
                if (!seg.has("sx") || seg.optInt("sx") <= 0) {
                    throw new IllegalArgumentException("sx must be >= 1");
                }
                if (seg.has("ix")) {
                    int ix = seg.optInt("ix", -1);
                    if (ix < 0 || ix > 255) {
                        throw new IllegalArgumentException("ix out of 0-255");
                    }
                }
            }
        }
        JSONObject playlist = state.optJSONObject("playlist");
        // A playlist value that isn't an object is rejected rather than ignored.
        if (state.has("playlist") && playlist == null) {
            throw new IllegalArgumentException("playlist must be object");
        }
        if (playlist != null) {
            only(playlist, PL, "playlist.");
            JSONArray ps = playlist.optJSONArray("ps");
            if (ps != null) {
                for (int i = 0; i < ps.length(); i++) {
                    // Missing or non-numeric entries read as −1 and fail, so every entry must be a
                    // usable slot.
                    int id = ps.optInt(i, -1);
                    if (id == WAKE_RESERVED || id < 1 || id > MAX_ID) {
                        throw new IllegalArgumentException("playlist preset out of 1-" + MAX_ID + ": " + id);
                    }
                }
            }
            // end 0 means no end preset and is allowed; any other value follows the slot rules.
            int end = playlist.optInt("end", 0);
            if (end != 0 && (end == WAKE_RESERVED || end < 1 || end > MAX_ID)) {
                throw new IllegalArgumentException("playlist end out of 1-" + MAX_ID + ": " + end);
            }
            JSONArray transition = playlist.optJSONArray("transition");
            if (transition != null) {
                for (int i = 0; i < transition.length(); i++) {
                    // Every transition must lie within 0..MAX_TR; a missing or non-numeric entry
                    // reads as −1 and fails.
                    int tr = transition.optInt(i, -1);
                    if (tr < 0 || tr > MAX_TR) {
                        throw new IllegalArgumentException("transition out of 0-" + MAX_TR);
                    }
                }
            }
        }
    }

    private static void only(JSONObject object, Set<String> allowed, String prefix) {
        // Throws on the first key outside allowed and names it with the prefix, e.g. 'disallowed
        // key: seg.bri'.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("disallowed key: " + prefix + key);
            }
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            // Rethrows org.json's checked JSONException unchecked, so builders can chain puts
            // without try blocks.
            object.put(key, value);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Effect intensity (ix) for the live "Nordlicht tanz" segment. */
    static int liveIx(Spec spec) {
        return NORDLICHT_TANZ_IX;
    }

    /** Sun position, size and glow for the preview. */
    public static final class SunPose {
        /**
         * Preview coordinates as computed by sunPose. y grows downward, so the sunset raises y as
         * the sun sinks, while radius, glow and shimmer scale the drawing.
         */
        public final float x;
        public final float y;
        public final float radius;
        public final float glow;
        public final float shimmer;

        SunPose(float x, float y, float radius, float glow, float shimmer) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.glow = glow;
            this.shimmer = shimmer;
        }

        public boolean aboveHorizon() {
            // y 1 is the horizon, and larger values lie below it.
            return y < 1f;
        }
    }
}
