/*
 * Derives what the light screen shows from a list of lamp snapshots without changing them: the
 * aggregate power state, a shared slider value with a mixed flag, whether the lamps disagree, and
 * the soonest running timer.
 */
package no.sollavan.nordlys.core;

import java.util.List;
import java.util.Objects;

/** Pure read-model for the Light stage. */
public final class StageModel {

    private StageModel() {}

    public enum Power {
        ON, OFF, PARTIAL, DISABLED;

        /** Power button switches on only from OFF; otherwise it switches off. */
        public boolean nextOn() { return this == OFF; }
    }

    /**
     * Only reachable lamps are counted. Example: three lamps, two reachable, one on → PARTIAL. No
     * reachable lamps, including an empty list, gives DISABLED.
     */
    public static Power power(List<LampSnapshot> lamps) {
        int reachable = 0;
        int on = 0;
        for (final var l : lamps) if (l.reachable) {
            reachable++;
            if (l.on) on++;
        }
        if (reachable == 0) return Power.DISABLED;
        if (on == 0) return Power.OFF;
        if (on == reachable) return Power.ON;
        return Power.PARTIAL;
    }

    public static final class Shared {
        public final boolean mixed;
        public final int     value;

        Shared(boolean mixed, int value) {
            this.mixed = mixed;
            this.value = value;
        }
    }

    /**
     * Mean of the values, rounded, with mixed set when any value differs from the first. Example:
     * [100, 101] → mixed, 201/2 = 100.5 → 101. An empty list gives not mixed and 0.
     */
    public static Shared shared(List<Integer> values) {
        if (values.isEmpty()) return new Shared(false, 0);
        final int first = values.get(0);
        boolean mixed = false;
        int sum = 0;
        for (final int value : values) {
            sum += value;
            mixed |= value != first;
        }
        return new Shared(mixed, Math.round((float) sum / values.size()));
    }

    /**
     * True when there are at least two lamps and any of them, the first included, is unreachable,
     * or shows a different recipe key from the first.
     */
    public static boolean split(List<LampSnapshot> lamps) {
        if (lamps.size() < 2) return false;
        final LampSnapshot first = lamps.get(0);
        for (final var lamp : lamps) {
            if (!lamp.reachable) return true;
            if (!Objects.equals(key(first), key(lamp))) return true;
        }
        return false;
    }

    /**
     * Smallest non-negative remaining time across lamps; −1 when no lamp has a running timer.
     */
    public static int timerRemainingSec(List<LampSnapshot> lamps, long now) {
        int min = -1;
        for (final var lamp : lamps) {
            final int sec = lamp.timerRemainingSec(now);
            if (sec >= 0 && (min < 0 || sec < min)) min = sec;
        }
        return min;
    }

    private static String key(LampSnapshot lamp) {
        // Custom lamps and lamps without a recipe share one key, so they count as the same.
        return lamp.custom || lamp.recipeId == null ? "~custom"
                : lamp.recipeId;
    }
}
