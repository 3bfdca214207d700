package no.sollavan.nordlys.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.LampStandIn;

/** A lamp added by address and driven through LampSession against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // NordlysApp waits on Controller
public class LampSessionTest {
    private LampStandIn lamp;
    private KeyValueStore kv;
    private LampStore store;

    @Before public void setUp() throws Exception {
        lamp = LampStandIn.start(0, "Stue", "AA:BB:CC:DD:EE:FF");
        kv = new PrefsKeyValueStore(RuntimeEnvironment.getApplication());
        store = new LampStore(kv);
    }

    @After public void tearDown() { lamp.close(); }

    private LampSession session(Lamp l) { return new LampSession(l, new WledClient(l.host)); }

    @Test public void addByAddressSwitchDimAndApplyRecipe() throws Exception {
        Lamp added = new LampSetup(store, WledClient::new).addByHost(lamp.host());
        assertEquals("mac:AA:BB:CC:DD:EE:FF", added.id);
        assertEquals("Stue", added.name);
        assertEquals(added, store.find(added.id));

        LampSession s = session(added);
        assertTrue(s.connect().ok);
        assertEquals(LampStatus.CONNECTED, s.status());
        assertEquals(30, s.info().ledCount);
        NameResolver names = s.names();

        LampMemory memory = new LampMemory(kv);
        memory.stateRead(added.id, s.send(StatePayloads.power(true)).state, 1_000);
        assertTrue(lamp.state().getBoolean("on"));
        assertTrue(memory.get(added.id).on);
        s.send(StatePayloads.brightness(40));
        assertEquals(40, lamp.state().getInt("bri"));

        Recipe haukland = Recipe.withColors("haukland", "Haukland", "Flow", 1, "#00E5C0", "#00FF60");
        WledState st = s.send(StatePayloads.recipe(haukland, names, s.readState().segIds)).state;
        memory.stateRead(added.id, st, 2_000);
        memory.recipeSent(added.id, haukland.id, st.fx, st.pal, st.sx, st.colors, 2_000);
        LampSnapshot snap = new LampMemory(kv).get(added.id); // as the next app start reads it
        assertEquals(names.effectId("Flow"), snap.fx);
        assertEquals("00E5C0", snap.colors.get(0));
        assertEquals("haukland", snap.recipeId);
        assertFalse(snap.custom);

        // Changed on the lamp by someone else: the next read marks the recipe as custom.
        new WledClient(lamp.host()).postState(new JSONObject("{\"seg\":{\"id\":0,\"fx\":2}}"));
        memory.stateRead(added.id, s.readState(), 3_000);
        assertTrue(memory.get(added.id).custom);

        s.send(StatePayloads.power(false));
        assertFalse(lamp.state().getBoolean("on"));
    }

    @Test public void sleepTimerAndWakeAlarm() throws Exception {
        Lamp l = new LampSetup(store, WledClient::new).addByHost(lamp.host());
        LampSession s = session(l);
        s.connect();
        WledState st = s.send(SleepTimer.payload(30, false, null, s.names())).state;
        assertTrue(st.on);
        assertTrue(st.nlOn);
        assertEquals(30 * 60, st.nlRem);

        WakeAlarm.Spec spec = WakeAlarm.Spec.defaults().enabled(true).time(6, 45);
        s.writeAlarm(s.names(), spec, Instant.now());
        int slot = WakeAlarm.existingPresetId(lamp.presets());
        assertEquals(250, slot);
        WakeAlarmSync.Status read = s.readAlarm(LocalDateTime.now());
        assertTrue(WakeAlarm.timerMatches(read.timer, spec));
        assertEquals(slot, read.timer.getInt("macro"));
        assertEquals(WakeAlarm.Clock.NTP_OFF, read.clock);
        assertFalse(read.clockOk());

        s.fixClock(Instant.now());
        assertTrue(s.readAlarm(LocalDateTime.now()).clockOk());
    }

    @Test public void ledCountBootDefaultAndWifiReset() throws Exception {
        Lamp l = new LampSetup(store, WledClient::new).addByHost(lamp.host());
        LampSession s = session(l);
        assertTrue(s.setLedCount(13).ok);
        assertEquals(13, s.info().ledCount);
        assertEquals(13, s.identify().ledCount);

        s.saveBootPreset(BootPreset.payload(5, new JSONObject("{\"id\":0,\"fx\":2,\"sx\":100,\"col\":[\"00FF60\"]}"), null));
        s.postBootConfig(BootConfig.enablePayload(5));
        assertEquals(5, BootConfig.bootPresetId(s.config()));

        WledClient client = new WledClient(l.host);
        client.postWifiConfig(WifiSetup.resetPayload());
        client.rebootForWifi();
        assertEquals("", lamp.cfg().getJSONObject("nw").getJSONArray("ins").getJSONObject(0).getString("ssid"));
        assertEquals(1, lamp.reboots());
        // Back from the reboot in the boot default.
        assertEquals(5, lamp.state().getInt("ps"));
        assertEquals(2, s.readState().fx);
    }

    @Test public void errorKindsDriveStatusAndAdding() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        LampSession gone = session(new Lamp("host:x", "x", "127.0.0.1:" + closed, null));
        LampSession.Result r = gone.connect();
        assertEquals(WledException.Kind.UNREACHABLE, ((WledException) r.error).kind);
        assertEquals(LampStatus.UNREACHABLE, gone.status());

        // Another device's web server: a page for /json/info, 404 for the rest.
        HttpServer router = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        router.createContext("/", x -> {
            boolean info = x.getRequestURI().getPath().equals("/json/info");
            byte[] page = "<html>Router</html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(info ? 200 : 404, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        router.start();
        String host = "127.0.0.1:" + router.getAddress().getPort();
        try {
            new LampSetup(store, WledClient::new).addByHost(host);
            fail();
        } catch (WledException e) {
            assertEquals(WledException.Kind.BAD_RESPONSE, e.kind);
        }
        assertTrue(store.all().isEmpty());
        LampSession answering = session(new Lamp("host:r", "r", host, null));
        try {
            answering.readState();
            fail();
        } catch (WledException e) {
            assertEquals(404, e.httpStatus);
            assertFalse(e.countsAsFailure());
        }
        assertEquals(LampStatus.SEARCHING, answering.status());
        router.stop(0);

        try (ServerSocket silent = new ServerSocket(0)) {
            new WledClient("127.0.0.1:" + silent.getLocalPort(), 300, 300).state();
            fail();
        } catch (WledException e) {
            assertEquals(WledException.Kind.TIMEOUT, e.kind);
            assertTrue(e.isTransient());
        }
        try {
            new LampSetup(store, WledClient::new).addByHost("stue lampe");
            fail();
        } catch (IllegalArgumentException expected) {
            assertNull(store.find("host:stue lampe"));
        }
    }
}
