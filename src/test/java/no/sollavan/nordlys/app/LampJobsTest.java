/*
 * Runs the lamp jobs that the screens start, all through Controller against a LampStandIn added by
 * host. The jobs are refresh, power, brightness, each recipe kind, sleep timer, wake alarm, clock,
 * LED count, boot preset and Wi-Fi reset. Blocking calls are asserted directly, and callback and
 * slider jobs are polled with await, which idles the main looper between checks. Preset ids are
 * never fixed numbers: presetNamed looks them up by name on the lamp, so each assertion follows
 * whatever ids the lamp handed out.
 */
package no.sollavan.nordlys.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import no.sollavan.nordlys.Start;
import no.sollavan.nordlys.core.BootConfig;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSetup;
import no.sollavan.nordlys.core.LampStatus;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.SlowBlend;
import no.sollavan.nordlys.core.WakeAlarm;
import no.sollavan.nordlys.core.WakeAlarmSync;
import no.sollavan.nordlys.core.WledClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.LampStandIn;

/** The lamp jobs through Controller, as the screens call it, against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LampJobsTest {
    private LampStandIn lamp;
    private Controller ctl;
    private List<Lamp> one;

    @Before public void setUp() throws Exception {
        lamp = LampStandIn.start(0, "Stue", "aabbccddeeff");
        ctl = Controller.get(RuntimeEnvironment.getApplication());
        // Both fields are static, so the zero also holds for any later test in the same process.
        Controller.wifiWaitMs = 0;
        LampSlowBlend.slowSavePauseMs = 0;
        // Adding by address, as the manual-IP dialog does.
        one = List.of(new LampSetup(ctl.lamps, WledClient::new).addByHost(lamp.host()));
    }

    @After public void tearDown() throws Exception {
        lamp.close();
        // Start.newProcess drops the current Controller, so the next setUp's Controller.get builds
        // a fresh one.
        Start.newProcess();
    }

    /**
     * Polls at most 500 times, idling the main looper and sleeping 10 ms each round, which is
     * about 5 s plus the time spent on checks. The final assertTrue fails the test if done is
     * still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Walks the preset map, whose keys are the ids as strings, and returns the id of an entry
     * whose n field equals name. When nothing matches it returns -1, which the > 0 assertions then
     * reject.
     */
    private int presetNamed(String name) throws Exception {
        JSONObject all = lamp.presets();
        for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
            String id = it.next();
            if (name.equals(all.getJSONObject(id).optString("n"))) return Integer.parseInt(id);
        }
        return -1;
    }

    @Test public void switchDimAndApplyEveryRecipeKind() throws Exception {
        ctl.refreshBlocking(one);
        assertEquals(LampStatus.CONNECTED, ctl.status(one.get(0)));
        ctl.powerBlocking(true, one);
        assertTrue(lamp.state().getBoolean("on"));
        ctl.slide(Controller.Kind.BRIGHTNESS, one, 50, true);
        // The brightness slide is only awaited until some request carries a "bri" key; the value
        // itself is not checked.
        await(() -> lamp.requests().stream().anyMatch(r -> r.contains("\"bri\"")));

        Recipe flow = Recipe.withColors("fjord", "Fjord", "Flow", 40, "#00E5C0", "#0060FF");
        assertTrue(ctl.applyRecipeBlocking(flow, one, false));
        JSONObject seg = lamp.state().getJSONArray("seg").getJSONObject(0);
        // fx 110 is the id this lamp reports for Flow.
        assertEquals(110, seg.getInt("fx"));
        // The hex colour #00E5C0 becomes RGB 0x00 = 0, 0xE5 = 229 and 0xC0 = 192.
        assertEquals(new JSONArray("[0,229,192]").toString(), seg.getJSONArray("col").get(0).toString());
        // Controller memory records the id of the recipe last applied to each lamp.
        assertEquals("fjord", ctl.memory.get(one.get(0).id).recipeId);

        // Slow blend: its presets land on the lamp and a playlist runs through them.
        assertTrue(ctl.applyRecipeBlocking(ctl.recipe(SlowBlend.ID), one, false));
        int first = presetNamed(SlowBlend.presetName(0));
        assertTrue(first > 0);
        // The playlist must start with SlowBlend's first preset, found by its name.
        assertEquals(first, lamp.playlist().getJSONArray("ps").getInt(0));

        // Nordlicht Langsam: two mood presets, the playlist, and (boot default on) its own
        // playlist preset as the boot preset.
        assertTrue(ctl.applyRecipeBlocking(ctl.recipe(NordlichtLangsam.ID), one, false));
        int moodA = presetNamed(NordlichtLangsam.PRESET_A);
        assertEquals(moodA, lamp.playlist().getJSONArray("ps").getInt(0));
        // def.ps in the lamp's config holds the boot preset, here the Nordlicht playlist preset.
        assertEquals(presetNamed(NordlichtLangsam.PRESET_PLAYLIST), lamp.cfg().getJSONObject("def").getInt("ps"));

        // A custom recipe: one preset per step, started as a playlist.
        Recipe custom = CustomRecipes.builtInRecipes().get(0);
        assertTrue(ctl.applyRecipeBlocking(custom, one, false));
        CustomRecipes.Spec spec = CustomRecipes.find(custom.id);
        int step0 = presetNamed(spec.presetName(0));
        assertTrue(step0 > 0);
        // The step's id is found as text in the ps array, so the check passes wherever the step
        // sits in the playlist.
        assertTrue(lamp.playlist().getJSONArray("ps").toString().contains(String.valueOf(step0)));

        ctl.powerBlocking(false, one);
        assertFalse(lamp.state().getBoolean("on"));
    }

    @Test public void sleepTimerWakeAlarmLedCountAndWifiReset() throws Exception {
        ctl.refreshBlocking(one);
        // A 30-minute timer, judged by the remaining-time check below.
        ctl.timer(30, one);
        await(() -> lamp.requests().stream().anyMatch(r -> r.contains("\"nl\"")));
        // Remaining time is counted against the current clock, so a value above 29 × 60 s shows
        // the 30-minute timer was recorded.
        await(() -> ctl.memory.get(one.get(0).id).timerRemainingSec(System.currentTimeMillis()) > 29 * 60);

        WakeAlarm.Spec spec = WakeAlarm.Spec.defaults().enabled(true).time(7, 0);
        AtomicReference<Map<String, Exception>> written = new AtomicReference<>();
        ctl.writeAlarm(spec, one, written::set);
        await(() -> written.get() != null);
        // writeAlarm passes a map of errors per lamp, and an empty map means every lamp was
        // written.
        assertTrue(written.get().isEmpty());
        AtomicReference<WakeAlarmSync.Status> read = new AtomicReference<>();
        ctl.readAlarm(one.get(0), (st, err) -> read.set(st));
        await(() -> read.get() != null);
        assertTrue(WakeAlarm.timerMatches(read.get().timer, spec));
        assertFalse(read.get().clockOk()); // the lamp runs without network time
        // fixed starts as a non-null marker, so await only passes once the callback has reported
        // null, which means success. led and reset below work the same way.
        AtomicReference<Exception> fixed = new AtomicReference<>(new Exception("pending"));
        ctl.fixLampClock(one.get(0), fixed::set);
        await(() -> fixed.get() == null);
        read.set(null);
        ctl.readAlarm(one.get(0), (st, err) -> read.set(st));
        await(() -> read.get() != null);
        assertTrue(read.get().clockOk());

        AtomicReference<Exception> led = new AtomicReference<>(new Exception("pending"));
        ctl.setLedCount(one.get(0), 13, led::set);
        await(() -> led.get() == null);
        assertEquals(13, lamp.cfg().getJSONObject("hw").getJSONObject("led").getInt("total"));

        ctl.setBootNordlichtBlocking(true);
        // The boot preset set through Controller is the same Nordlicht playlist preset that
        // applying the recipe created.
        assertEquals(presetNamed(NordlichtLangsam.PRESET_PLAYLIST),
                BootConfig.bootPresetId(lamp.cfg()));

        AtomicReference<Exception> reset = new AtomicReference<>(new Exception("pending"));
        ctl.resetWifi(one.get(0), reset::set);
        await(() -> reset.get() == null);
        assertEquals(1, lamp.reboots());
        // A Wi-Fi reset reboots the lamp exactly once and blanks the first stored network's SSID.
        assertEquals("", lamp.cfg().getJSONObject("nw").getJSONArray("ins").getJSONObject(0).getString("ssid"));

        // Without Wi-Fi the lamp is gone from the home network: refresh marks it unreachable.
        lamp.close();
        ctl.refreshBlocking(one);
        assertEquals(LampStatus.UNREACHABLE, ctl.status(one.get(0)));
        assertFalse(ctl.memory.get(one.get(0).id).reachable);
    }
}
