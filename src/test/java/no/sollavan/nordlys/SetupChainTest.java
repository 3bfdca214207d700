package no.sollavan.nordlys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.ui.SetupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.LampStandIn;

/**
 * The setup wizard's in-app chain: the phone joins the lamp's access point (the host brings the
 * network up), checks the lamp, sends the home Wi-Fi, reboots it, finds it at home by MAC over
 * mDNS, adopts it and writes the setup defaults and the boot default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.LoopbackNetwork.class)
public class SetupChainTest {
    private final Start host = new Start();
    private final Context app = RuntimeEnvironment.getApplication();
    private final String apHost = SetupActivity.apHost;

    public SetupChainTest() throws ReflectiveOperationException {}

    @Before public void setUp() throws Exception {
        host.lamp = LampStandIn.start(0, "Nordlys", "aabbccddeeff");
        SetupActivity.apHost = host.lamp.host();
        host.launch(new Intent(app, SetupActivity.class));
    }

    @After public void tearDown() {
        host.lamp.close();
        SetupActivity.apHost = apHost;
    }

    private void send(String... typed) throws Exception {
        for (String text : typed) Start.type(host.topRoot(), text);
        Start.find(host.topRoot(), app.getString(R.string.setup_connect_go)).performClick();
    }

    @Test public void theLampJoinsTheHomeWifiAndIsAdopted() throws Exception {
        send("Hjemme", "hemmelig-ord");
        for (int i = 0; i < 10 && Start.find(host.topRoot(), app.getString(R.string.setup_finish)) == null; i++) {
            host.settle();
        }
        assertNotNull(Start.find(host.topRoot(), app.getString(R.string.setup_finish)));
        JSONObject cfg = host.lamp.cfg();
        JSONObject wifi = cfg.getJSONObject("nw").getJSONArray("ins").getJSONObject(0);
        assertEquals("Hjemme", wifi.getString("ssid"));
        assertEquals("hemmelig-ord", wifi.getString("psk"));
        assertTrue(host.lamp.reboots() >= 1);
        Lamp adopted = Controller.get(app).allLamps().get(0);
        assertEquals(host.lamp.host(), adopted.host);
        assertEquals("aabbccddeeff", adopted.mac);
        // Boot default: the lamp starts into a preset the chain saved on it.
        assertTrue(host.lamp.presets().has(String.valueOf(cfg.getJSONObject("def").getInt("ps"))));
    }

    @Test public void anEmptyNetworkNameOrAShortPasswordIsRefused() throws Exception {
        send();
        assertNotNull(Start.find(host.topRoot(), app.getString(R.string.setup_err_ssid_empty)));
        send("Hjemme", "kort");
        assertNotNull(Start.find(host.topRoot(), app.getString(R.string.setup_err_psk_short, 8)));
        assertTrue(host.lamp.requests().isEmpty());
    }
}
