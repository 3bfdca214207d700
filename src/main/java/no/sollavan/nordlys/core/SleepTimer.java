/*
 * Turns a chosen sleep-timer step into a state document, and maps remaining time back onto a step
 * and display text. payload accepts only values listed in Proposals.TIMER_STEPS, and 0 yields the
 * cancel document. For any other step, the timer state from StatePayloads is returned as is when
 * the light is on, or overlaid onto a power-on or recipe document when it is off. stepFor, mmss
 * and widgetText serve the display side and need no prior call.
 */
package no.sollavan.nordlys.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import no.sollavan.nordlys.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sleep-timer steps and the state documents that start or cancel the timer.
 * Only the listed steps are accepted.
 */
public final class SleepTimer {

    private SleepTimer() {
    }

    /** Copy of the timer steps; 0 cancels the timer. */
    public static int[] steps() {
        // Cloning keeps callers from changing the shared TIMER_STEPS array.
        return Proposals.TIMER_STEPS.clone();
    }

    /** Start-or-stop document; throws for values that are no timer step. */
    public static JSONObject payload(int minutes, boolean lightOn, Recipe recipe, NameResolver names) {
        return payload(minutes, lightOn, recipe, names, null);
    }

    /** Variant carrying the live palette along when the light is switched on. */
    public static JSONObject payload(
            int minutes, boolean lightOn, Recipe recipe, NameResolver names, List<Integer> palette) {
        // Validation runs before the 0 case, so 0 passes only because it is itself a listed step.
        if (!isStep(minutes)) {
            throw new IllegalArgumentException("keine Timer-Stufe: " + minutes);
        }
        if (minutes == 0) {
            return StatePayloads.cancelSleepTimer();
        }
        JSONObject state = StatePayloads.sleepTimer(minutes);
        // A light that is already on needs only the timer fields.
        if (lightOn) {
            return state;
        }
        // Slow blends and custom recipes are not replayed; plain power-on instead.
        Recipe fx = SlowBlend.is(recipe) || NordlichtLangsam.is(recipe) || CustomRecipes.is(recipe)
                ? null
                : recipe;
        // Without names no recipe document is built, so a plain power-on is used even for a recipe
        // that would otherwise be replayed.
        JSONObject replacement =
                fx == null || names == null
                        ? StatePayloads.power(true)
                        : StatePayloads.recipe(fx, names, palette);
        // nl is removed only from the power-on built for a skipped recipe; a power-on chosen
        // because names is null keeps it.
        if (fx == null) {
            replacement.remove("nl");
        }
        // Timer fields overwrite any same-named keys in the replacement.
        return merge(replacement, state);
    }

    /** First step not below the given value; the last step otherwise; 0 when the timer is off. */
    public static int stepFor(boolean timerOn, int remainingMinutes) {
        if (!timerOn) {
            return 0;
        }
        // Returns the first step in array order that is positive and not below the remaining
        // minutes. Zero or negative remaining time gives the first positive step, and more than
        // every step gives the last entry.
        for (int step : Proposals.TIMER_STEPS) {
            // The off step is skipped.
            if (step > 0 && remainingMinutes <= step) {
                return step;
            }
        }
        return Proposals.TIMER_STEPS[Proposals.TIMER_STEPS.length - 1];
    }

    /** Seconds formatted as m:ss, e.g. 4:31. */
    public static String mmss(int seconds) {
        int s = Math.max(0, seconds);
        // For example, 271 becomes 4:31 and negatives clamp to 0:00; Locale.ROOT keeps the digits
        // independent of the device locale.
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Widget text with the remaining minutes, rounded up, at least 1. */
    public static String widgetText(int seconds) {
        // Integer ceiling: 61 s gives 2 and 60 s gives 1, while 0 s would give 0 and is raised to
        // 1.
        return Txt.get(R.string.widget_timer, Math.max(1, (seconds + 59) / 60));
    }

    private static boolean isStep(int minutes) {
        for (int step : Proposals.TIMER_STEPS) {
            if (step == minutes) {
                return true;
            }
        }
        return false;
    }

    /** Overlays src onto dst, top level only. */
    private static JSONObject merge(JSONObject dst, JSONObject src) {
        try {
            for (Iterator<String> it = src.keys(); it.hasNext(); ) {
                String key = it.next();
                // get and put declare JSONException, so it is rethrown unchecked and callers need
                // no handling.
                dst.put(key, src.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return dst;
    }
}
