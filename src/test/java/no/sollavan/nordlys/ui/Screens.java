package no.sollavan.nordlys.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import no.sollavan.nordlys.Start;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSetup;
import no.sollavan.nordlys.core.WledClient;
import standin.LampStandIn;

/** Base of the screen tests: a fresh Controller per test, the lamp stand-in, and view lookups. */
public abstract class Screens {
    LampStandIn lamp;
    Controller ctl;

    @Before public void startLamp() throws Exception {
        // Each test is a new process to the app; Controller.get keeps its first context otherwise.
        Start.newProcess();
        ctl = Controller.get(RuntimeEnvironment.getApplication());
        lamp = LampStandIn.start(0, "Stue", "AA:BB:CC:DD:EE:01");
    }

    @After public void stopLamp() throws Exception {
        lamp.close();
        Start.newProcess();
    }

    /** The stand-in stored as the app's lamp, as adding it by address does. */
    Lamp addLamp(LampStandIn l) throws Exception {
        Lamp added = new LampSetup(ctl.lamps, WledClient::new).addByHost(l.host());
        ctl.lampsChanged();
        return added;
    }

    static <A extends Activity> A open(Class<A> screen, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(screen, intent);
        A a = c.setup().get();
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until cond holds (work on the io threads posts back to it). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!cond.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** First view under root (depth first) that matches, else null. */
    static View search(View root, java.util.function.Predicate<View> p) {
        if (p.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = search(g.getChildAt(i), p);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** First view whose text or description equals s. */
    static View find(View root, CharSequence s) {
        return search(root, v -> v instanceof TextView && s.toString().equals(String.valueOf(((TextView) v).getText()))
                || s.toString().equals(String.valueOf(v.getContentDescription())));
    }

    static <V extends View> V first(View root, Class<V> type) {
        return type.cast(search(root, type::isInstance));
    }

    /** Clicks the view showing s, or its nearest clickable parent. */
    static void click(View root, CharSequence s) {
        View v = find(search(root, x -> x.isClickable() && find(x, s) != null), s);
        if (v == null) throw new AssertionError("no view " + s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : d.getWindow().getDecorView();
    }

    static String str(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }
}
