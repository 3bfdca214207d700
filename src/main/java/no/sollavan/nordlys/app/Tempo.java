/*
 * The speed sliders' stop grids and the lamp speed behind a slider percent. sx turns a percent into
 * the effect's sx value (Percent.speedToValue) and percent turns sx back with its inverse,
 * Percent.speedOf; a lamp stopped by the frozen flag or by the still effect shows 0. Effects that
 * always move (custom recipes, the slow playlist) use STOPS_MOVING, which has no 0 stop; slow
 * blends use the even stops.
 */
package no.sollavan.nordlys.app;

import java.util.Arrays;

import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.Percent;
import no.sollavan.nordlys.core.StatePayloads;

/** Tempo-Schieber: Stufen und sx je Effekt. */
public final class Tempo {

    private Tempo() {}

    /** 0, dann 10 bis 100 in 2er-Schritten. */
    public static final int[] STOPS = Percent.SPEED_STOPS;

    /** Wie {@link #STOPS}, ohne die 0: 10 bis 100. */
    public static final int[] STOPS_MOVING = Arrays.copyOfRange(STOPS, 1, STOPS.length);

    /** Schieber-Prozent → sx des Effekts. */
    public static int sx(String effect, int percent) {
        return Percent.speedToValue(effect, percent);
    }

    /** sx des Effekts → Schieber-Prozent; ein angehaltener Effekt (frz oder der Standbild-Effekt) zeigt 0. */
    public static int percent(String effect, int sx, boolean frz) {
        return Percent.speedOf(effect, sx, frz || StatePayloads.STILL_EFFECT.equals(effect));
    }

    /** Stufen, auf die der Schieber fuer diesen Effekt rastet. */
    public static int[] stops(String effect) {
        return CustomRecipes.isEffect(effect) ? STOPS_MOVING : Percent.speedStops(effect);
    }
}
