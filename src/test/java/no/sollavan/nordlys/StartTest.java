package no.sollavan.nordlys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import no.sollavan.nordlys.app.Firmware;
import no.sollavan.nordlys.ui.MainActivity;
import no.sollavan.nordlys.ui.SetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.LampStandIn;
import standin.ReleaseServer;

/** The start as the launcher does it, then a lamp added and its firmware checked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.LoopbackNetwork.class)
public class StartTest {
    /**
     * Start's constructor clears the process-wide Controller and crash-prompt flag, so each test
     * builds a fresh Controller.
     */
    private final Start host = new Start();
    private final Context app = RuntimeEnvironment.getApplication();
    private final String latestUrl = Firmware.LATEST_URL;
    private ReleaseServer releases;

    public StartTest() throws ReflectiveOperationException {}

    @Before public void setUp() throws Exception {
        host.lamp = LampStandIn.start(0, "Nordlys", "aabbccddeeff");
        releases = ReleaseServer.start(0, "0.15.3", "ESP32");
        Firmware.LATEST_URL = releases.url();
        // host.launch settles, so the activity the app opens from MainActivity is already
        // host.shown.
        host.launch(new Intent(app, MainActivity.class));
    }

    @After public void tearDown() {
        host.lamp.close();
        releases.close();
        Firmware.LATEST_URL = latestUrl;
    }

    @Test public void noLampOpensTheSetupThenTheAddedLampShowsOnTheStartTab() throws Exception {
        assertEquals(SetupActivity.class, host.shown.getClass());
        host.click(app.getString(R.string.setup_other_ways), app.getString(R.string.enter_ip_manually),
                "={lamp}", app.getString(R.string.action_connect));
        assertEquals(MainActivity.class, host.shown.getClass());
        assertNotNull(Start.find(host.topRoot(), app.getString(R.string.nav_start)));
        assertNotNull(Start.find(host.topRoot(), "Nordlys"));
        assertNotNull(Start.find(host.topRoot(), app.getString(R.string.status_connected)));
    }

    @Test public void theFirmwareCheckOffersTheNewerRelease() throws Exception {
        host.click(app.getString(R.string.setup_other_ways), app.getString(R.string.enter_ip_manually),
                "={lamp}", app.getString(R.string.action_connect), app.getString(R.string.nav_settings),
                app.getString(R.string.more_for, "Nordlys"), app.getString(R.string.fw_title),
                app.getString(R.string.fw_check));
        assertNotNull(Start.find(host.topRoot(), app.getString(R.string.fw_new, "0.15.3")));
        assertNotNull(Start.find(host.topRoot(), app.getString(R.string.fw_hint_file, "WLED_0.15.3_ESP32.bin")));
    }
}
