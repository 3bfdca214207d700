/*
 * Checks WidgetModel's state, recipe label and active chip, built from lists of LampSnapshot, and
 * WidgetVariant's choice of face for a tile size. snap builds snapshots read at NOW. model adds
 * one name per snapshot, RECIPES for lookup and UTC, so the results do not depend on the machine's
 * zone. Txt.use installs a text source that echoes the id and the args, so hints can be checked
 * without Android resources.
 */
package no.sollavan.nordlys.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** The widget's state and chip from the lamps' snapshots, and the face a tile size gets. */
public class WidgetModelTest {
    private static final long NOW = 1_000_000L;
    private static final Map<String, Recipe> RECIPES = Map.of(
            "a", Recipe.withColors("a", "Alpha", "Flow", 1, "00FF60"),
            "b", Recipe.withColors("b", "Beta", "Breathe", 1, "3FA9F5"));

    /**
     * Builds a snapshot with the given reachability, power and recipe, not custom, read at NOW.
     */
    private static LampSnapshot snap(String id, boolean reachable, boolean on, String recipe) {
        return LampSnapshot.empty(id).toBuilder().reachable(reachable).on(on)
                .recipe(recipe, false).readAt(NOW).build();
    }

    private static WidgetModel model(LampSnapshot... snaps) {
        List<String> names = Collections.nCopies(snaps.length, "Lamp");
        // The lamp count passed in is the number of snapshots, and every lamp is named "Lamp".
        return WidgetModel.of(names, snaps.length, Arrays.asList(snaps), RECIPES::get, NOW,
                TimeZone.getTimeZone("UTC"));
    }

    @Test public void stateFollowsReachableLamps() {
        // Texts become the id followed by the args, and plurals ignore n.
        Txt.use(new Txt.Source() {
            @Override public String get(int id, Object... args) { return id + Arrays.toString(args); }
            @Override public String plural(int id, int n, Object... args) { return get(id, args); }
        });
        // No snapshots at all give NO_LAMP.
        assertEquals(WidgetModel.State.NO_LAMP, model().state);
        WidgetModel offline = model(snap("x", false, true, "a"));
        assertEquals(WidgetModel.State.OFFLINE, offline.state);
        // An offline lamp is shown grey with a hint, while still carrying the on flag from its
        // last snapshot.
        assertTrue(offline.grey && offline.on && offline.hint != null);
        assertEquals(WidgetModel.State.OFF, model(snap("x", true, false, "a")).state);
        // An unreachable lamp neither counts for power nor makes the recipe mixed.
        WidgetModel on = model(snap("x", true, true, "a"), snap("y", false, false, "b"));
        assertEquals(WidgetModel.State.ON, on.state);
        assertEquals("Alpha", on.recipe);
        assertEquals("a", on.activeChip);
        // Both lamps are reachable but only one is on, which gives PARTIAL. Their recipes differ,
        // so the model is mixed and no chip is active.
        WidgetModel partial = model(snap("x", true, true, "a"), snap("y", true, false, "b"));
        assertEquals(WidgetModel.State.PARTIAL, partial.state);
        assertTrue(partial.mixed);
        assertNull(partial.activeChip);
        // The snapshot was read 30 s before NOW with 90 s left, so 90 − 30 = 60 s remain.
        WidgetModel timer = model(snap("x", true, true, "a").toBuilder()
                .timer(true, 90, 15).readAt(NOW - 30_000).build());
        assertEquals(WidgetModel.State.TIMER, timer.state);
        assertEquals(60, timer.timerRemainingSec);
        // An active chip beyond the visible favourites takes the last visible place.
        assertEquals(Arrays.asList("f1", "a"),
                WidgetModel.visibleRecipes(Arrays.asList("f1", "f2", "f3"), 2, "a"));
    }

    @Test public void pickTakesLargestFaceTheTileHolds() {
        // A 0 × 0 tile still gets the smallest bar face.
        assertEquals(WidgetVariant.BAR_0, WidgetVariant.pick(WidgetVariant.BAR_STEPS, 0, 0));
        assertEquals(WidgetVariant.BAR_1, WidgetVariant.pick(WidgetVariant.BAR_STEPS, 200, 60));
        assertEquals(WidgetVariant.BAR_2, WidgetVariant.pick(WidgetVariant.BAR_STEPS, 320, 60));
        assertEquals(WidgetVariant.SQUARE_COMPACT,
                WidgetVariant.pick(WidgetVariant.SQUARE_STEPS, 130, 300));
        assertEquals(WidgetVariant.SQUARE, WidgetVariant.pick(WidgetVariant.SQUARE_STEPS, 160, 160));
        // The same width with more height moves from SQUARE to SQUARE_TALL, and the same holds for
        // SWITCH and SWITCH_LARGE below.
        assertEquals(WidgetVariant.SQUARE_TALL,
                WidgetVariant.pick(WidgetVariant.SQUARE_STEPS, 160, 220));
        assertEquals(WidgetVariant.SWITCH_LARGE,
                WidgetVariant.pick(WidgetVariant.SWITCH_STEPS, 70, 130));
        assertEquals(WidgetVariant.SWITCH, WidgetVariant.pick(WidgetVariant.SWITCH_STEPS, 70, 70));
    }
}
