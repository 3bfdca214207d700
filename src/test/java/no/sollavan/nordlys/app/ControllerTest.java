/*
 * Drives Controller against the lamp that StandInCase adds, and checks what ends up in that lamp's
 * state, playlist and config. Speed sliding is tried on a plain effect, on SlowBlend and on a
 * built-in custom recipe. Live preview, SunFade and the sunrise preview are checked through the
 * lamp's "nl" block. LED count, setup defaults and the boot preset come last. Slider and
 * live-preview results are polled with awaitLamp, while the results of the Blocking calls are
 * asserted directly.
 */
package no.sollavan.nordlys.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import no.sollavan.nordlys.core.BootConfig;
import no.sollavan.nordlys.core.BuiltInRecipes;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.SlowBlend;
import no.sollavan.nordlys.core.SunFade;
import no.sollavan.nordlys.core.WakeAlarm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Controller jobs LampJobsTest leaves out, against the lamp stand-in; each ends in what the lamp keeps. */
public class ControllerTest extends StandInCase {

    @Test public void speedSlidesForPlainSlowAndCustomEffects() throws Exception {
        ctl.powerBlocking(true, one);
        // The lamp is polled after the slide instead of being checked at once. By the rule in the
        // next comment, 50 % gives 1 + (50 − 10) / 2 = 21.
        ctl.slide(Controller.Kind.SPEED, one, 50, true);
        awaitLamp(() -> seg().getInt("sx") == 21); // Solid: sx 1 at 10 %, then 1 per 2 %

        assertTrue(ctl.applyRecipeBlocking(ctl.recipe(SlowBlend.ID), one, true));
        ctl.slide(Controller.Kind.SPEED, one, 60, true);
        // For SlowBlend the speed lands in the playlist's first step duration, and it is compared
        // with SlowBlend.transitionTenths(60) rather than with a fixed number.
        awaitLamp(() -> stand.playlist().getJSONArray("dur").getInt(0) == SlowBlend.transitionTenths(60));

        assertTrue(ctl.applyRecipeBlocking(CustomRecipes.builtInRecipes().get(0), one, true));
        // before is the total playlist duration at the custom recipe's current speed; a faster
        // slide must bring the total below it.
        int before = steps(stand.playlist());
        ctl.slide(Controller.Kind.SPEED, one, 20, true);
        // The custom speed is kept in prefs under the lamp id and can be read right away, while
        // the lamp's playlist rewrite is awaited.
        assertEquals(20, ctl.prefs.customSpeed(lamp.id));
        awaitLamp(() -> steps(stand.playlist()) < before); // faster: shorter steps
    }

    /**
     * Adds up every entry of the playlist's dur array, and an empty array gives 0. For example,
     * dur [30,30,40] gives 100.
     */
    static int steps(JSONObject playlist) throws Exception {
        JSONArray dur = playlist.getJSONArray("dur");
        int sum = 0;
        for (int i = 0; i < dur.length(); i++) sum += dur.getInt(i);
        return sum;
    }

    @Test public void livePreviewSunFadeAndSunrisePreview() throws Exception {
        ctl.live(BuiltInRecipes.find("haukland"), one, true);
        // The expected id comes from this lamp's own effect names through the session, so the test
        // does not depend on one fixed id.
        awaitLamp(() -> seg().getInt("fx") == ctl.session(lamp).names().effectId("Flow"));
        assertEquals("[0,229,192]", seg().getJSONArray("col").get(0).toString());

        Recipe sun = Recipe.withColors(SunFade.PROFILE_ID, "Sol", "Solid", 1, SunFade.START);
        assertTrue(ctl.applyRecipeBlocking(sun, one, true));
        // SunFade is applied through the nightlight block, with the colour-fade mode and the
        // profile's length in minutes.
        assertEquals(SunFade.MODE_COLORFADE, stand.state().getJSONObject("nl").getInt("mode"));
        assertEquals(SunFade.PROFILE_MINUTES, stand.state().getJSONObject("nl").getInt("dur"));

        ctl.previewSunrise(WakeAlarm.Spec.defaults(), one);
        awaitLamp(() -> stand.state().getJSONObject("nl").getInt("dur") == 1); // a one-minute ramp
    }

    @Test public void ledCountReadSetupDefaultsAndBootDefaultOff() throws Exception {
        ctl.refreshBlocking(one);
        AtomicReference<Integer> count = new AtomicReference<>();
        // readLedCount answers through a callback, so count stays null until the callback runs and
        // await waits on it. 30 is the count the lamp reports before any change.
        ctl.readLedCount(lamp, (n, e) -> count.set(n));
        await(() -> count.get() != null);
        assertEquals(30, (int) count.get());

        // setupLedCount only stores the preference; applySetupDefaultsBlocking is what writes it
        // to hw.led.total on the lamp.
        ctl.prefs.setupLedCount(60);
        assertTrue(ctl.applySetupDefaultsBlocking(lamp));
        assertEquals(60, stand.cfg().getJSONObject("hw").getJSONObject("led").getInt("total"));

        // Switching the boot default on gives a positive boot preset id. Switching it off sets the
        // id back to 0 and also clears the preference.
        ctl.setBootNordlichtBlocking(true);
        assertTrue(BootConfig.bootPresetId(stand.cfg()) > 0);
        ctl.setBootNordlichtBlocking(false);
        assertEquals(0, BootConfig.bootPresetId(stand.cfg()));
        assertFalse(ctl.prefs.bootNordlicht());
    }
}
