package no.sollavan.nordlys.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Recipe effect names against the lamp's names, and which effects the editors offer. */
public class EffectCatalogTest {

    @Test public void namesMapToLampAndOfferedKeepsOwnLegacyEffect() {
        // Flow Stripes is stored under its own name but runs on the lamp as Flow.
        assertEquals(EffectCatalog.FLOW_STRIPES, EffectCatalog.byName("Flow Stripes"));
        assertEquals("Flow", EffectCatalog.lampEffectName("Flow Stripes"));
        assertEquals("Breathe", EffectCatalog.lampEffectName("Breathe"));
        // A lamp's own name for Flow is Flow, never the stripes variant.
        assertEquals(EffectCatalog.FLOW, EffectCatalog.byName("Flow"));
        // The still effect: new own colours start on NONE, which the lamp knows as Solid.
        assertTrue(EffectCatalog.isNone(EffectCatalog.NONE.wledName));
        assertEquals("Solid", EffectCatalog.lampEffectName(EffectCatalog.NONE.wledName));
        // Names outside the catalog (the relief recipes' Aurora) stay as they are.
        assertNull(EffectCatalog.byName("Aurora"));
        assertFalse(EffectCatalog.isNone("Aurora"));
        assertEquals("Aurora", EffectCatalog.lampEffectName("Aurora"));
        assertEquals("Aurora", EffectCatalog.label("Aurora"));

        assertFalse(EffectCatalog.offered("Flow").contains(EffectCatalog.TWINKLE));
        assertTrue(EffectCatalog.offered("Twinkle").contains(EffectCatalog.TWINKLE));
        assertFalse(EffectCatalog.offered("Twinkle").contains(EffectCatalog.LAKE));
        assertEquals(6, EffectCatalog.offered("Aurora").size());
    }
}
