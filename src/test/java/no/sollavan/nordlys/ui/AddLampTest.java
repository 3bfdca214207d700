/*
 * Drives the add-lamp screens through the Screens helpers: the manual address dialog opened from
 * the empty home, and SearchActivity's network search. The dialog test first enters an invalid
 * address and checks both the error and that nothing was stored. It then enters the lamp's host,
 * which adds the lamp and starts MainActivity. The search test lets the search time out to show
 * the tips, searches again, plays an NSD find and resolve through the NsdManager shadow, and moves
 * on once the lamp shows as connected.
 */
package no.sollavan.nordlys.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.NsdDiscovery;

/** Adding a lamp: by address from the empty home, and by searching the network. */
@RunWith(RobolectricTestRunner.class)
public class AddLampTest extends Screens {

    @Test public void addressDialogRefusesAWrongAddressAndAddsTheLamp() throws Exception {
        MainActivity m = open(MainActivity.class, null);
        m.content.findViewWithTag("empty_other_ways").performClick();
        click(dialog(), str(R.string.enter_ip_manually));
        View d = dialog();
        EditText field = first(d, EditText.class);
        // 300 is outside the 0–255 range of an address part, so the address is refused.
        field.setText("300.1.2.3");
        click(d, str(R.string.action_connect));
        assertEquals(View.VISIBLE, find(d, str(R.string.ip_invalid)).getVisibility());
        assertTrue(ctl.allLamps().isEmpty());

        field.setText(lamp.host());
        click(d, str(R.string.action_connect));
        // A valid host finishes this MainActivity, which then starts a new one.
        waitFor(() -> m.isFinishing());
        assertEquals("Stue", ctl.allLamps().get(0).name);
        assertEquals(MainActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void searchFindsTheLampAndTimesOutWithTips() throws Exception {
        SearchActivity s = open(SearchActivity.class, null);
        ShadowNsdManager nsd = shadowOf((NsdManager) s.getSystemService(Context.NSD_SERVICE));
        // Thirteen seconds of main-looper time are enough to end the search, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertNotNull(find(s.content, str(R.string.no_lamp_found)));
        click(s.content, str(R.string.search_again));

        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("Stue");
        info.setServiceType(NsdDiscovery.SERVICE_TYPE);
        nsd.getDiscoveryListeners(NsdDiscovery.SERVICE_TYPE).get(0).onServiceFound(info);
        // The same info object is given a host and port and then reported as resolved.
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(Integer.parseInt(lamp.host().split(":")[1]));
        nsd.getResolveListeners(info).get(0).onServiceResolved(info);
        waitFor(() -> find(s.content, str(R.string.status_connected)) != null);
        // The resolved loopback address and port are stored as the lamp's host.
        assertEquals(lamp.host(), ctl.allLamps().get(0).host);
        click(s.content, str(R.string.action_next));
        assertEquals(MainActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
