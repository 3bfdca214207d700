package no.sollavan.nordlys.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Recipe effect names against the lamp's names, and which effects the editors offer. */
public class EffectCatalogTest {

    @Test public void namesMapToLampAndOfferedKeepsOwnLegacyEffect() throws Exception {
        NameResolver lamp = new NameResolver(
                Arrays.asList("Solid", "Breathe", "Flow", "Aurora", "Solid Pattern"),
                Arrays.asList("Default", "Colors 1&2&3"));
        // Flow Stripes is stored under its own name but runs on the lamp as Flow at ix 255.
        Recipe stripes = RecipeEdit.withEffect(
                Recipe.withColors("r", "R", "Flow", 50, "00FF60", "3FA9F5", "8C5CFF"),
                EffectCatalog.FLOW_STRIPES);
        assertEquals("Flow Stripes", stripes.effect);
        JSONObject seg = StatePayloads.recipe(stripes, lamp).getJSONObject("seg");
        assertEquals(2, seg.getInt("fx"));
        assertEquals(255, seg.getInt("ix"));
        // A lamp's own name for Flow is Flow, never the stripes variant.
        assertEquals(EffectCatalog.FLOW, EffectCatalog.byName("Flow"));
        // Breathe keeps two slots, and NONE (the lamp's Solid) takes the still path at speed 0.
        assertEquals(2, RecipeEdit.withEffect(stripes, EffectCatalog.BREATHE).colors.size());
        Recipe none = RecipeEdit.withEffect(stripes, EffectCatalog.NONE);
        assertTrue(EffectCatalog.isNone(none.effect) && none.speed == 0);
        assertEquals(4, StatePayloads.recipe(none, lamp).getJSONObject("seg").getInt("fx"));
        assertNull(StatePayloads.restart(none, lamp, null));
        // Names outside the catalog (the relief recipes' Aurora) stay as they are.
        assertNull(EffectCatalog.byName("Aurora"));
        assertEquals("Aurora", EffectCatalog.label("Aurora"));
        assertEquals(3, StatePayloads.recipe(Recipe.withColors("hamnoy", "H", "Aurora", 1,
                "12E08C"), lamp).getJSONObject("seg").getInt("fx"));

        List<EffectCatalog> forFlow = EffectCatalog.offered("Flow");
        assertFalse(forFlow.contains(EffectCatalog.TWINKLE));
        assertTrue(EffectCatalog.offered("Twinkle").contains(EffectCatalog.TWINKLE));
        assertFalse(EffectCatalog.offered("Twinkle").contains(EffectCatalog.LAKE));
        assertEquals(forFlow, EffectCatalog.offered("Aurora"));
    }
}
