/*
 * Checks how Controller treats a stored lamp whose address no longer answers. Refresh marks it
 * unreachable, and a later refresh finds it again on the same network. NSD discovery adopts the
 * address the lamp announces, and refreshQuick backs off unless it is forced. movedTo rewrites
 * only the stored host and keeps the live lamp's identity, so lamp.id stays the same throughout.
 */
package no.sollavan.nordlys.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampStatus;
import no.sollavan.nordlys.core.NsdDiscovery;
import no.sollavan.nordlys.core.WledClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/** Refresh, recovery and discovery of lamps that stopped answering or moved; retry and back-off. */
public class ReachTest extends StandInCase {
    /**
     * A CopyOnWriteArrayList, so messages that listeners add from any thread are visible to the
     * test.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();

    /** The stored lamp now sits at host, where nothing answers. */
    List<Lamp> movedTo(String host) throws Exception {
        // The identity is read from the answering lamp, so the stored entry keeps lamp.id while
        // its host becomes host.
        ctl.lamps.upsert(host, new WledClient(stand.host()).identify());
        return ctl.allLamps();
    }

    /**
     * Binds a free loopback port and closes it when the try block ends, so the returned address
     * most likely has nothing listening.
     */
    static String closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "127.0.0.1:" + s.getLocalPort();
        }
    }

    void listen() {
        ctl.addListener(new Controller.Listener() {
            @Override public void onChanged() {}
            @Override public void onMessage(String text) { messages.add(text); }
        });
    }

    @Test public void refreshFindsALampThatMovedOnItsNetwork() throws Exception {
        listen();
        // 127.0.0.2 is on the same /24 as the stand-in's 127.0.0.1, and nothing listens there.
        List<Lamp> stored = movedTo(stand.host().replace("127.0.0.1", "127.0.0.2"));
        ctl.refreshBlocking(stored);
        assertFalse(ctl.memory.get(lamp.id).reachable);
        assertEquals(LampStatus.UNREACHABLE, ctl.status(stored.get(0)));
        AtomicBoolean done = new AtomicBoolean();
        // The asynchronous refresh does the search that the blocking one did not, and it reports
        // the end through the callback.
        ctl.refresh(stored, () -> done.set(true));
        await(done::get);
        assertEquals(stand.host(), ctl.lamps.find(lamp.id).host);
        assertTrue(ctl.memory.get(lamp.id).reachable);
        // The listener gets the found-at-new-address text, built from the lamp name and the new
        // host.
        assertTrue(messages.contains(ctl.app.getString(R.string.lamp_found_new_ip, "Stue", stand.host())));
    }

    @Test public void autoDiscoveryAdoptsTheAddressTheLampAnnounces() throws Exception {
        movedTo(closedPort());
        ctl.autoDiscover();
        // Robolectric's NsdManager shadow lets the test act as the network. It first calls the
        // discovery listener's onServiceFound, then the resolve listener's onServiceResolved with
        // loopback and the lamp's port.
        ShadowNsdManager nsd = Shadow.extract(ctl.app.getSystemService(NsdManager.class));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Stue");
        found.setServiceType(NsdDiscovery.SERVICE_TYPE);
        nsd.getDiscoveryListeners(NsdDiscovery.SERVICE_TYPE).get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Stue");
        resolved.setHost(InetAddress.getLoopbackAddress());
        // The port is the part after the colon in host:port.
        resolved.setPort(Integer.parseInt(stand.host().split(":")[1]));
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        await(() -> stand.host().equals(ctl.lamps.find(lamp.id).host)
                && ctl.memory.get(lamp.id).reachable);
    }

    @Test public void quickRefreshBacksOffAndARejectedCommandIsNotSent() throws Exception {
        List<Lamp> dead = movedTo(closedPort());
        // refreshQuick returns true when it actually ran. A second unforced call inside the
        // back-off returns false, and passing true forces it through anyway.
        assertTrue(ctl.refreshQuick(dead, 1000, false));
        assertFalse(ctl.memory.get(lamp.id).reachable);
        assertFalse("backed off", ctl.refreshQuick(dead, 1000, false));
        assertTrue("forced", ctl.refreshQuick(dead, 1000, true));

        // Back at its address the lamp answers; a command its guard refuses is reported, not sent.
        Lamp back = movedTo(stand.host()).get(0);
        assertTrue(ctl.refreshQuick(Collections.singletonList(back), 1000, true));
        assertTrue(ctl.memory.get(lamp.id).reachable);
        listen();
        int before = stand.requests().size();
        // The session's guard refuses {"ps":3} here. sendWithRetry returns false and posts a
        // message, and the lamp stays marked reachable.
        assertFalse(ctl.sendWithRetry(back, ctl.session(back), new JSONObject("{\"ps\":3}"), false));
        await(() -> !messages.isEmpty());
        assertEquals(before, stand.requests().size()); // rejected before sending, not retried
        assertTrue(ctl.memory.get(lamp.id).reachable);
    }
}
