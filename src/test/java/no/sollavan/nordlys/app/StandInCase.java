package no.sollavan.nordlys.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.sollavan.nordlys.Start;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSetup;
import no.sollavan.nordlys.core.WledClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LampStandIn;

/** One lamp stand-in, added by address to the Controller that NordlysApp created. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInCase {
    LampStandIn stand;
    Controller ctl;
    Lamp lamp;
    List<Lamp> one;

    @Before public void setUp() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NordlysApp);
        Start.newProcess(); // a Controller an earlier test kept (widget tests keep theirs)
        LampSlowBlend.slowSavePauseMs = 0;
        stand = LampStandIn.start(0, "Stue", "AA:BB:CC:DD:EE:01");
        ctl = Controller.get(RuntimeEnvironment.getApplication());
        lamp = new LampSetup(ctl.lamps, WledClient::new).addByHost(stand.host());
        one = Collections.singletonList(lamp);
    }

    @After public void tearDown() throws Exception {
        stand.close();
        Start.newProcess(); // the next test's NordlysApp builds its own
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    interface Check { boolean ok() throws Exception; }

    /** await for a check of the stand-in's state. */
    static void awaitLamp(Check c) throws InterruptedException {
        await(() -> { try { return c.ok(); } catch (Exception e) { return false; } });
    }

    JSONObject seg() throws Exception { return stand.state().getJSONArray("seg").getJSONObject(0); }
}
