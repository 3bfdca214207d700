/*
 * Converts between WLED raw values 0–255 and the percentages the sliders show, and holds the stop
 * grids those sliders snap to. The brightness conversions never yield 0. A speed percent maps to
 * sx through SPEED_STOPS and a per-effect multiplier from sxPerStep(), and speedOf() reverses that
 * mapping. SlowBlend effects bypass both and use EVEN_STOPS values directly as raw values.
 */
package no.sollavan.nordlys.core;

/**
 * Prozent-Umrechnung zwischen WLED-Rohwerten (0–255) und Anzeige-Prozent, samt den
 * Stufenrastern der Schieber. Die Geschwindigkeit wird je Effekt auf die sx-Achse
 * abgebildet ({@link #speedToValue}/{@link #speedOf}).
 */
public final class Percent {

    private Percent() {
    }

    /** WLED-Wert (0–255) → Prozent (0–100). */
    public static int of(int value) {
        // 128 / 2.55 ≈ 50.2 rounds to 50; inputs outside 0–255 are clamped first.
        return clamp(Math.round(clamp(value, 0, 255) / 2.55f), 0, 100);
    }

    /** Prozent (0–100) → WLED-Wert (0–255). */
    public static int toValue(int percent) {
        return clamp(Math.round(clamp(percent, 0, 100) * 2.55f), 0, 255);
    }

    /** Prozent → WLED-Wert, nie 0: 0 ist "aus/ungültig". */
    public static int toBrightness(int percent) {
        return Math.max(1, toValue(percent));
    }

    /** WLED-Wert → Prozent, nie 0 (der Kehrwert von {@link #toBrightness}). */
    public static int ofBrightness(int value) {
        // Raw 1 would round to 0 %, so it is lifted to 1 %.
        return Math.max(1, of(value));
    }

    // ── Geschwindigkeit ─────────────────────────────────────────────────────

    /** sx-Rohwerte je Geschwindigkeitsstufe des Effekts; unbekannte Effekte nutzen 1. */
    public static int sxPerStep(String effect) {
        EffectCatalog fx = effect == null ? null : EffectCatalog.byName(effect);
        if (fx == null) return 1;
        switch (fx) {
            case PACIFICA:
                return 2;
            case FLOW:
            case FLOW_STRIPES:
                return 4;
            case BREATHE:
                return 8;
            case COLORWAVES:
                return 2;
            case LAKE:
            case SINELON:
                return 5;
            case TWINKLE:
                return 4;
            case RUNNING:
                return 4;
            default:
                return 1;
        }
    }

    /** Geschwindigkeits-Prozent → sx-Rohwert des Effekts. */
    public static int speedToValue(String effect, int percent) {
        if (SlowBlend.isEffect(effect)) {
            // For these effects the snapped percent itself is the sx value, so sx stays within
            // 0–100.
            return snap(EVEN_STOPS, clamp(percent, 0, 100));
        }
        // Example: 37 % snaps to 36, and FLOW (4 per step) then gives 1 + (26 / 2) * 4 = 53. 100 %
        // gives 181 for FLOW, while BREATHE at 100 % would reach 361 and is capped at 255.
        int step = snap(SPEED_STOPS, clamp(percent, 0, 100));
        // 4 % snaps to 0 and stops the effect. 5 % ties between 0 and 10, goes up to 10 and gives
        // sx 1.
        if (step == 0) return 0;
        // die erste Stufe entspricht sx 1, jede weitere Stufe addiert sxPerStep
        return Math.min(255, 1 + ((step - SPEED_FIRST_STEP) / 2) * sxPerStep(effect));
    }

    /** Roher sx-Wert → Geschwindigkeits-Prozent. */
    public static int speedOf(String effect, int value) {
        return speedOf(effect, value, false);
    }

    /**
     * Roher sx-Wert → Geschwindigkeits-Prozent; angehaltene Effekte zeigen 0, eigene
     * Rezepte immer den Standard.
     */
    public static int speedOf(String effect, int value, boolean stopped) {
        if (stopped) return 0;
        if (CustomRecipes.isEffect(effect)) return DEFAULT_SPEED_PERCENT;
        if (SlowBlend.isEffect(effect)) return snap(EVEN_STOPS, clamp(value, 0, 100));
        value = clamp(value, 0, 255);
        if (value == 0) return 0;
        // Umkehrung von speedToValue: sx 1 ist die erste Stufe
        int step = Math.round((float) (value - 1) / sxPerStep(effect));
        return Math.min(100, SPEED_FIRST_STEP + step * 2);
    }

    /** Stufen des Geschwindigkeits-Schiebers in Prozent: 0, dann 10 bis 100 in 2er-Schritten. */
    public static final int[] SPEED_STOPS = speedStops();
    /** Standard-Geschwindigkeit in Prozent. */
    public static final int DEFAULT_SPEED_PERCENT = 10;
    /** Erste Geschwindigkeitsstufe über 0 in Prozent. */
    public static final int SPEED_FIRST_STEP = 10;

    /**
     * Can read SPEED_FIRST_STEP although it is declared below, because that field is a
     * compile-time constant and is inlined. A non-constant initializer there would still be 0 when
     * SPEED_STOPS is built.
     */
    private static int[] speedStops() {
        // (100 - 10) / 2 + 2 = 47 entries: the 0 stop plus 10, 12, … 100.
        int n = (100 - SPEED_FIRST_STEP) / 2 + 2;
        int[] stops = new int[n];
        stops[0] = 0;
        for (int i = 1; i < n; i++) stops[i] = SPEED_FIRST_STEP + (i - 1) * 2;
        return stops;
    }

    /** Helligkeitsstufen: 1, dann 2 bis 100 in 2-%-Schritten. */
    public static final int[] BRIGHTNESS_STOPS = evenStops(1);

    /** Stufen 0–100 in 2-%-Schritten. */
    public static final int[] EVEN_STOPS = evenStops(0);

    private static int[] evenStops(int first) {
        int[] stops = new int[51];
        stops[0] = first;
        for (int i = 1; i <= 50; i++) stops[i] = i * 2;
        return stops;
    }

    /** Stufenraster für die Geschwindigkeit des Effekts. */
    public static int[] speedStops(String effect) {
        return SlowBlend.isEffect(effect) ? EVEN_STOPS : SPEED_STOPS;
    }

    /** Auf die nächste Stufe; bei Gleichstand gewinnt die untere nur bei engen Stufen (Abstand ≤ 2). */
    public static int snap(int[] stops, int value) {
        // Expects ascending stops; values below the first stop or above the last return that end.
        // Example: on SPEED_STOPS, 37 ties between 36 and 38 and gives 36, while 5 ties between 0
        // and 10 and gives 10.
        if (value <= stops[0]) return stops[0];
        for (int i = 1; i < stops.length; i++) {
            int below = stops[i - 1];
            int above = stops[i];
            if (value <= above) {
                int gapBelow = value - below;
                int gapAbove = above - value;
                return gapBelow < gapAbove
                        || gapAbove >= gapBelow && above - below <= 2 ? below : above;
            }
        }
        return stops[stops.length - 1];
    }

    /** Die nächste Stufe in die Richtung, ohne Rundung. */
    public static int step(int[] stops, int value, int direction) {
        // Skips the current stop even when value sits on it. On BRIGHTNESS_STOPS, 4 goes up to 6
        // and down to 2, and an off-grid 3 goes to 4 or 2. A direction of 0 or less counts as
        // downward.
        if (direction > 0) {
            for (int s : stops) if (s > value) return s;
            return stops[stops.length - 1];
        }
        for (int i = stops.length - 1; i >= 0; i--) if (stops[i] < value) return stops[i];
        return stops[0];
    }

    private static int clamp(int value, int lo, int hi) {
        return Math.max(lo, Math.min(hi, value));
    }
}
