/*
 * Uses LampSession, LampMemory and LampSetup directly, against a LampStandIn and a KeyValueStore
 * backed by prefs. The first test sends a recipe, records the returned state, reads it back
 * through a new LampMemory over the same store, then changes the lamp from outside and follows
 * custom, unreachable and forget. The second maps failures to WledException kinds: a closed port,
 * a web server that answers 404, a socket that never replies, and a host string that is not an
 * address.
 */
package no.sollavan.nordlys.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LampStandIn;

/** A lamp added by address and driven through LampSession against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LampSessionTest {
    private LampStandIn lamp;
    private KeyValueStore kv;
    private LampStore store;

    @Before public void setUp() throws Exception {
        lamp = LampStandIn.start(0, "Stue", "AA:BB:CC:DD:EE:FF");
        // kv is shared between store and the LampMemory instances, so what one writes the others
        // read.
        kv = new PrefsKeyValueStore(RuntimeEnvironment.getApplication());
        store = new LampStore(kv);
    }

    @After public void tearDown() { lamp.close(); }

    @Test public void memoryKeepsReportsAndSeesRecipeChangedElsewhere() throws Exception {
        Lamp added = new LampSetup(store, WledClient::new).addByHost(lamp.host());
        LampSession s = new LampSession(added, new WledClient(added.host));
        assertTrue(s.connect().ok);
        Recipe fjord = Recipe.withColors("fjord", "Fjord", "Flow", 1, "#00E5C0", "#00FF60");
        // The state returned by send is what gets recorded, so memory holds the values the lamp
        // actually applied.
        WledState st = s.send(StatePayloads.recipe(fjord, s.names(), null)).state;
        LampMemory memory = new LampMemory(kv);
        // Both records use readAt 2_000, which the snapshot keeps.
        memory.stateRead(added.id, st, 2_000);
        memory.recipeSent(added.id, fjord.id, st.fx, st.pal, st.sx, st.colors, 2_000);
        LampSnapshot snap = new LampMemory(kv).get(added.id); // as the next app start reads it
        assertEquals(s.names().effectId("Flow"), snap.fx);
        // Colours are kept as hex without the leading '#'.
        assertEquals(List.of("00E5C0", "00FF60"), snap.colors.subList(0, 2));
        assertEquals("fjord", snap.recipeId);
        assertEquals(2_000, snap.readAt);
        assertFalse(snap.custom);

        // The lamp is changed elsewhere: the next read marks the recipe as custom.
        new WledClient(lamp.host()).postState(new JSONObject("{\"seg\":{\"id\":0,\"fx\":2}}"));
        // The new read no longer matches the recorded recipe, so the snapshot turns custom.
        memory.stateRead(added.id, s.readState(), 3_000);
        assertTrue(memory.get(added.id).custom);
        memory.unreachable(added.id, 4_000);
        assertFalse(memory.get(added.id).reachable);
        memory.forget(added.id);
        // forget clears the record, so the recipe id reads back as null.
        assertNull(memory.get(added.id).recipeId);
    }

    @Test public void errorKindsDriveStatusAndAdding() throws Exception {
        int closed;
        // Binds a free port and closes it at once, so connecting there is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        Lamp dead = new Lamp("host:x", "x", "127.0.0.1:" + closed, null);
        LampSession gone = new LampSession(dead, new WledClient(dead.host));
        LampSession.Result r = gone.connect();
        // A refused connection is of kind UNREACHABLE, and the session's status follows it.
        assertEquals(WledException.Kind.UNREACHABLE, ((WledException) r.error).kind);
        assertEquals(LampStatus.UNREACHABLE, gone.status());

        // Another device's web server: a page for /json/info, 404 for the rest.
        HttpServer router = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        router.createContext("/", x -> {
            boolean info = x.getRequestURI().getPath().equals("/json/info");
            byte[] page = "<html>Router</html>".getBytes(StandardCharsets.UTF_8);
            // Only /json/info gets a 200, and every path gets the same HTML page.
            x.sendResponseHeaders(info ? 200 : 404, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        router.start();
        String host = "127.0.0.1:" + router.getAddress().getPort();
        try {
            // The info page is HTML and cannot be read as lamp info, so adding fails with
            // BAD_RESPONSE and nothing is stored.
            new LampSetup(store, WledClient::new).addByHost(host);
            fail();
        } catch (WledException e) {
            assertEquals(WledException.Kind.BAD_RESPONSE, e.kind);
        }
        assertTrue(store.all().isEmpty());
        LampSession answering = new LampSession(new Lamp("host:r", "r", host, null), new WledClient(host));
        try {
            answering.readState();
            fail();
        } catch (WledException e) {
            assertEquals(404, e.httpStatus);
            // A 404 from a host that does answer does not count as a failure, so the status is
            // SEARCHING rather than UNREACHABLE.
            assertFalse(e.countsAsFailure());
        }
        assertEquals(LampStatus.SEARCHING, answering.status());
        router.stop(0);

        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is bound but nothing ever replies, so the 300 ms limits end in a TIMEOUT,
            // which counts as transient.
            new WledClient("127.0.0.1:" + silent.getLocalPort(), 300, 300).state();
            fail();
        } catch (WledException e) {
            assertEquals(WledException.Kind.TIMEOUT, e.kind);
            assertTrue(e.isTransient());
        }
        try {
            // A host with a space is rejected with IllegalArgumentException before anything is
            // stored.
            new LampSetup(store, WledClient::new).addByHost("stue lampe");
            fail();
        } catch (IllegalArgumentException expected) {
            assertNull(store.find("host:stue lampe"));
        }
    }
}
