/*
 * Drives the widget providers through Robolectric's shadow widget host against a local LampStandIn
 * HTTP server, and checks both the views the host shows and what the lamp received. Each test
 * starts its own server, registers it with LampSetup and places widgets with createWidget. The
 * widget work finishes asynchronously, so settle polls WidgetLog until its last line reports a
 * finish call before any view is read. The Controller singleton is shared across tests, so
 * tearDown forgets every lamp it knows, and each test instance draws a fresh MAC.
 */
package no.sollavan.nordlys.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSetup;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.Proposals;
import no.sollavan.nordlys.core.WidgetModel;
import no.sollavan.nordlys.core.WidgetVariant;
import no.sollavan.nordlys.core.WledClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import standin.LampStandIn;

/** The four widgets as the launcher (ShadowAppWidgetManager) and AlarmManager drive them, against
 *  the lamp stand-in: placing, taps (delivered by the host to the manifest receivers), resize,
 *  removal and the configure screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Counts test instances; JUnit builds one instance per test, so each test gets the next value.
     */
    private static int macs;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Hex-formats the counter into the last four digits, so the tenth test gets "aabbccdd000a".
     */
    private final String mac = String.format("aabbccdd%04x", ++macs);
    private LampStandIn lamp;
    private Controller ctl;

    @Before public void setUp() throws Exception {
        // Each test its own MAC (the lamp id): the controller outlives a test, back-off included.
        lamp = LampStandIn.start(0, "Stue", mac);
        ctl = Controller.get(app);
    }

    /**
     * Forgetting every lamp keeps a later test's first widget showing the no-lamp face, which
     * placedWidgetsShowNoLampOffOnAndOffline expects.
     */
    @After public void tearDown() {
        for (Lamp l : ctl.allLamps()) ctl.forgetLamp(l.id);
        lamp.close();
    }

    /**
     * Wraps the single lamp from addByHost in a list, the form that powerBlocking and timer take.
     */
    private List<Lamp> addLamp(LampStandIn at) throws Exception {
        return List.of(new LampSetup(ctl.lamps, WledClient::new).addByHost(at.host()));
    }

    /**
     * Polls up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
     * that posted work runs. If the condition never holds, the closing assertTrue fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs what the host does, then waits until the widget's work closes its goAsync window. */
    private void settle(Runnable hostAction) throws InterruptedException {
        // String.valueOf turns a null log into "null", so the comparison still works before
        // anything has been logged.
        String before = String.valueOf(WidgetLog.read());
        hostAction.run();
        await(() -> {
            String log = String.valueOf(WidgetLog.read());
            // Only the newest line counts. If there is no newline, lastIndexOf gives -1 and the
            // whole log is checked.
            return !log.equals(before) && log.substring(log.lastIndexOf('\n') + 1).contains("finish(");
        });
    }

    private int place(Class<? extends AppWidgetProvider> provider) throws InterruptedException {
        // A one-element array lets the lambda hand the new widget id back out.
        int[] id = new int[1];
        // The host shows an initial layout until the provider's first update replaces it.
        settle(() -> id[0] = host.createWidget(provider, R.layout.nordlys_widget_2x2));
        return id[0];
    }

    private void tap(int widget, int view) throws InterruptedException {
        settle(() -> host.getViewFor(widget).findViewById(view).performClick());
    }

    /**
     * Returns null for a view that is not VISIBLE, so a test can assert that a status is absent.
     */
    private String text(int widget, int view) {
        TextView v = host.getViewFor(widget).findViewById(view);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /**
     * The steps depend on their order: no lamp, then an off lamp, then power on, then the server
     * closed. Each widget is placed after a change, so its first update reads that state.
     */
    @Test public void placedWidgetsShowNoLampOffOnAndOffline() throws Exception {
        int none = place(Widget2x2.class);
        assertEquals(app.getString(R.string.widget_no_lamp_setup), text(none, R.id.nl_setup_text));
        List<Lamp> one = addLamp(lamp);
        int off = place(Widget4x1.class);
        assertEquals("Stue", text(off, R.id.nl_lamp_name));
        assertEquals(app.getString(R.string.power_state_off), text(off, R.id.nl_status_muted));
        // Blocks until the lamp is on, so the next widget placed already sees it on.
        ctl.powerBlocking(true, one);
        int on = place(Widget4x2.class);
        assertEquals(app.getString(R.string.power_state_on), text(on, R.id.nl_status_on));
        lamp.close();
        int offline = place(Widget1x2.class);
        assertEquals(app.getString(R.string.status_unreachable), text(offline, R.id.w_hint));
    }

    @Test public void powerTapTogglesTheLamp() throws Exception {
        addLamp(lamp);
        int id = place(Widget4x1.class);
        tap(id, R.id.nl_power);
        assertTrue(lamp.state().getBoolean("on"));
        assertEquals(app.getString(R.string.power_state_on), text(id, R.id.nl_status_on));
        tap(id, R.id.nl_power);
        assertFalse(lamp.state().getBoolean("on"));
    }

    @Test public void recipeChipAppliesItsRecipe() throws Exception {
        List<Lamp> one = addLamp(lamp);
        int id = place(Widget4x2.class);
        // A launcher showing the tile at 300x200dp applies the face with two recipe rows.
        View tile = WidgetUpdater.build(app, WidgetUpdater.Size.S4X2, id)
                .apply(app, new FrameLayout(app), null, new SizeF(300, 200));
        ViewGroup rows = tile.findViewById(R.id.nl_rows);
        assertEquals(2, rows.getChildCount());
        settle(() -> rows.getChildAt(0).performClick());
        // The first row is expected to apply the first favourite recipe and to switch the lamp on.
        String recipe = Proposals.WIDGET_FAVORITES.get(0);
        assertEquals(recipe, ctl.memory.get(one.get(0).id).recipeId);
        assertTrue(lamp.state().getBoolean("on"));
    }

    @Test public void refreshTapReadsTheLampAgain() throws Exception {
        addLamp(lamp);
        int port = Integer.parseInt(lamp.host().substring(lamp.host().indexOf(':') + 1));
        lamp.close();
        int id = place(Widget4x1.class);
        assertEquals(app.getString(R.string.power_desc_offline, "Stue"),
                host.getViewFor(id).findViewById(R.id.nl_power).getContentDescription());
        lamp = LampStandIn.start(port, "Stue", mac);
        // Offline, the power button is the refresh.
        tap(id, R.id.nl_power);
        // Confirms that the tap made a fresh state read rather than only redrawing.
        assertTrue(lamp.requests().contains("GET /json/state"));
        assertEquals(app.getString(R.string.power_state_off), text(id, R.id.nl_status_muted));
    }

    @Test public void runningSleepTimerArmsTheTimerEndAlarm() throws Exception {
        List<Lamp> one = addLamp(lamp);
        ctl.powerBlocking(true, one);
        ctl.timer(30, one);
        // Waits until the controller's memory shows time left on the timer before the widget is
        // placed. Otherwise the widget would render without a running timer and set no alarm.
        await(() -> ctl.memory.get(one.get(0).id).timerRemainingSec(System.currentTimeMillis()) > 0);
        int id = place(Widget4x1.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm end = alarms.peekNextScheduledAlarm();
        // The alarm's PendingIntent must be the widget's refresh for this widget id.
        Intent refresh = shadowOf(end.operation).getSavedIntent();
        assertEquals(WidgetRefresh.ACTION_REFRESH, refresh.getAction());
        assertEquals(id, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // A 30-minute timer should end more than 29 minutes from now on the elapsed-realtime
        // clock.
        assertTrue(end.getTriggerAtMs() > SystemClock.elapsedRealtime() + 29 * 60_000L);
        tap(id, R.id.nl_power);
        // Switching the lamp off by tap ends the timer, so the end alarm is cancelled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void resizeRendersAgain() throws Exception {
        addLamp(lamp);
        int id = place(Widget2x2.class);
        // At the initial size the face fills the tile, so there is no side padding.
        assertEquals(0, host.getViewFor(id).findViewById(R.id.nl_frame).getPaddingLeft());
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        // The square face is centred in the wider tile: 40dp each side.
        float density = app.getResources().getDisplayMetrics().density;
        // The face is square at the 120 dp height inside a 200 dp width: (200 - 120) / 2 = 40 dp
        // each side. That is converted to pixels with the screen density.
        assertEquals(Math.round(40 * density),
                host.getViewFor(id).findViewById(R.id.nl_frame).getPaddingLeft());
    }

    @Test public void removingForgetsTheTarget() throws Exception {
        List<Lamp> one = addLamp(lamp);
        int id = place(Widget4x1.class);
        ctl.prefs.widgetTarget(id, one.get(0).id);
        // An explicit intent reaches the manifest receiver of Widget4x1 directly.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, Widget4x1.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Idling the looper runs the receiver before the target is checked.
        ShadowLooper.idleMainLooper();
        assertNull(ctl.prefs.widgetTarget(id));
    }

    /**
     * Depth-first search for a TextView whose text equals the given string. contentEquals also
     * matches styled CharSequences. On a match it climbs to the nearest ancestor with a click
     * listener, clicks it and returns it; otherwise it returns null.
     */
    private static View click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = click(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    @Test public void configureScreenStoresThePickedLamp() throws Exception {
        addLamp(lamp);
        // A second lamp with a different MAC, for example "aabbccdd0001" becomes "bbbbccdd0001".
        // The try block closes its server when the test ends.
        try (LampStandIn kitchen = LampStandIn.start(0, "Kjøkken", mac.replace("aa", "bb"))) {
            List<Lamp> picked = addLamp(kitchen);
            int id = place(Widget4x1.class);
            Activity screen = Robolectric.buildActivity(WidgetConfigActivity.class,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
            View root = screen.getWindow().getDecorView();
            // Picks the kitchen lamp in the list first; Done then stores it as this widget's
            // target.
            click(root, "Kjøkken");
            click(root, app.getString(R.string.action_done));
            assertEquals(picked.get(0).id, ctl.prefs.widgetTarget(id));
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The widget must show the picked lamp's name once the screen closes.
            assertEquals("Kjøkken", text(id, R.id.nl_lamp_name));
        }
    }

    @Test public void barHeaderShowsOneStatusForEachState() {
        long now = System.currentTimeMillis();
        LampSnapshot off = LampSnapshot.empty("x").toBuilder().reachable(true).readAt(now).build();
        LampSnapshot on = off.toBuilder().on(true).build();
        // Each row holds the snapshots, the one status view expected to be visible, and its text.
        // A null text means the model's own statusText is expected.
        Object[][] cases = {
            {List.of(), R.id.nl_status_muted, app.getString(R.string.widget_set_up_word)},
            {List.of(off), R.id.nl_status_muted, app.getString(R.string.power_state_off)},
            {List.of(off.toBuilder().reachable(false).build()), R.id.nl_status_muted, null},
            {List.of(on), R.id.nl_status_on, app.getString(R.string.power_state_on)},
            {List.of(on, off), R.id.nl_status_on, app.getString(R.string.power_state_partial)},
            {List.of(on.toBuilder().timer(true, 600, 10).build()), R.id.nl_status_timer, null},
        };
        int[] status = {R.id.nl_status_muted, R.id.nl_status_on, R.id.nl_status_timer};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") List<LampSnapshot> snaps = (List<LampSnapshot>) c[0];
            WidgetModel m = WidgetModel.of(Collections.nCopies(snaps.size(), "Stue"), snaps.size(),
                    snaps, ctl::recipe, now, TimeZone.getDefault());
            View face = WidgetUpdater.variant(app, WidgetVariant.BAR_2, m, -1,
                    WidgetUpdater.Size.S4X1).apply(app, new FrameLayout(app));
            for (int v : status) {
                TextView t = face.findViewById(v);
                // Exactly one of the three status views may be visible; the model state labels any
                // failing row.
                assertEquals(m.state + "", v == (int) c[1], t.getVisibility() == View.VISIBLE);
            }
            TextView shown = face.findViewById((int) c[1]);
            // The timer state shows a counting-down Chronometer, whose text depends on the clock,
            // so it is checked by mode rather than by text.
            if (m.state == WidgetModel.State.TIMER) assertTrue(((Chronometer) shown).isCountDown());
            else assertEquals(c[2] == null ? m.statusText() : c[2], shown.getText().toString());
        }
    }
}
