/*
 * Drives the alarm and settings tabs of MainActivity under Robolectric against LampStandIn lamps,
 * checking after each click both what the lamp holds (its JSON state and config) and what Prefs
 * stores. Each test starts from tab(), which adds the Stue lamp, opens the home screen, waits
 * until the controller's memory marks the lamp reachable and then switches tabs. Lamp traffic runs
 * off the main looper, so results are awaited with waitFor rather than asserted at once. Messages
 * are looked for under the window's content root, and lamp menus are reached through dialog().
 */
package no.sollavan.nordlys.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Prefs;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.WakeAlarmSync;
import no.sollavan.nordlys.core.WledClient;
import standin.LampStandIn;

/** The alarm and settings tabs of the home screen against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest extends Screens {

    /**
     * The lamp added by the latest tab() call; it is null until tab() runs, so tests read it only
     * afterwards.
     */
    private Lamp l;

    /**
     * The lamp is added before the activity opens so the home screen comes up with its tabs, and
     * the reachability wait makes sure the tab's content is built against a live lamp.
     */
    private MainActivity tab(Tab t) throws Exception {
        l = addLamp(lamp);
        MainActivity m = open(MainActivity.class, null);
        waitFor(() -> ctl.memory.get(l.id).reachable);
        m.bottomNav.findViewWithTag(t).performClick();
        idle();
        return m;
    }

    /**
     * The window's content root takes in views outside m.content, so confirmation messages are
     * searched from here.
     */
    private View window(MainActivity m) { return m.findViewById(android.R.id.content); }

    @Test public void sleepTimerAndWakeAlarmReachTheLamp() throws Exception {
        // The lamp's clock runs an hour late, so the alarm tab offers to fix it.
        WakeAlarmSync.fixClock(new WledClient(lamp.host()), Instant.now().minusSeconds(3600));
        // The lamp's clock was set an hour back just above, before the tab opens, so the alarm tab
        // can find the offset.
        MainActivity m = tab(Tab.ALARM);
        // Success shows on the lamp as its "nl" object turning on with dur 15, matching the 15 on
        // the button.
        click(m.content, str(R.string.timer_minutes_short, 15));
        waitFor(() -> { try { return lamp.state().getJSONObject("nl").getBoolean("on"); } catch (Exception e) { return false; } });
        assertEquals(15, lamp.state().getJSONObject("nl").getInt("dur"));
        // Read two seconds before its end, the timer runs out: the lamp switches itself off, and
        // the end of the countdown, ticking each second, reads it back without a tap.
        waitFor(() -> ctl.memory.get(l.id).timerRemainingSec(System.currentTimeMillis()) > 0);
        // Moves the lamp's clock on by its remaining count less 2, so a reading of 900 skips 898
        // and only two seconds are left to run.
        lamp.passTime(lamp.state().getJSONObject("nl").getInt("rem") - 2);
        // A blocking refresh puts the nearly spent timer into the controller's memory before the
        // screen's countdown is watched.
        ctl.refreshBlocking(ctl.allLamps());
        idle();
        String off = str(R.string.power_desc_off, str(R.string.light_of_lamp, "Stue"));
        // Up to 60 rounds of 100 ms real sleep plus 100 ms of looper time, about six seconds, for
        // the countdown to reach zero and turn the orb's description to off.
        for (int i = 0; i < 60 && !off.equals(m.orb.getContentDescription()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(off, m.orb.getContentDescription());

        // click() climbs to the nearest clickable parent, so tapping the title toggles its switch.
        click(m.content, str(R.string.alarm_title));   // the wake alarm switch
        click(m.content, str(R.string.alarm_save));
        waitFor(() -> find(window(m), str(R.string.alarm_saved)) != null);
        assertTrue(Prefs.get(m).alarm().enabled);
        // A saved alarm shows up as entries in the lamp config's timers.ins array.
        assertTrue(lamp.cfg().getJSONObject("timers").getJSONArray("ins").length() > 0);

        waitFor(() -> find(m.content, str(R.string.alarm_fix_clock)).getVisibility() == View.VISIBLE);
        click(m.content, str(R.string.alarm_fix_clock));
        waitFor(() -> find(window(m), str(R.string.alarm_clock_fixed)) != null);

        // Only checks that the test button sends at least one new request to the lamp, not what
        // the request holds.
        int before = lamp.requests().size();
        click(m.content, str(R.string.alarm_test));
        waitFor(() -> lamp.requests().size() > before);

    }

    /**
     * Deselecting both lamps and saving is accepted: an empty lamp set is stored and the off
     * message is shown.
     */
    @Test public void aSaveWithNoLampChosenIsKept() throws Exception {
        try (LampStandIn kitchen = LampStandIn.start(0, "Kjokken", "AA:BB:CC:DD:EE:02")) {
            addLamp(kitchen);
            MainActivity m = tab(Tab.ALARM);
            click(m.content, str(R.string.alarm_for_lamp, "Stue"));
            click(m.content, str(R.string.alarm_for_lamp, "Kjokken"));
            click(m.content, str(R.string.alarm_save));
            waitFor(() -> find(window(m), str(R.string.alarm_off_saved)) != null);
            assertEquals(Set.of(), Prefs.get(m).alarmLamps());
        }
    }

    @Test public void failuresAreShownAsMessages() throws Exception {
        MainActivity m = tab(Tab.ALARM);
        // Closing the lamp before saving makes the save fail; the message names the lamp together
        // with its host.
        lamp.close();
        click(m.content, str(R.string.alarm_title));
        click(m.content, str(R.string.alarm_save));
        waitFor(() -> find(window(m), str(R.string.alarm_unreachable_only, "Stue (" + l.host + ")")) != null);
        // A failed save leaves the alarm disabled in the preferences.
        assertFalse(Prefs.get(m).alarm().enabled);

        m.bottomNav.findViewWithTag(Tab.SETTINGS).performClick();
        idle();
        click(m.content, str(R.string.more_for, "Stue"));
        click(dialog(), str(R.string.test_connection));
        waitFor(() -> find(window(m), str(R.string.lamp_is_unreachable, "Stue")) != null);
    }

    @Test public void settingsChangeTheLampAndThePreferences() throws Exception {
        MainActivity m = tab(Tab.SETTINGS);
        click(m.content, str(R.string.more_for, "Stue"));
        click(dialog(), str(R.string.action_rename));
        // The rename is asserted straight after the save click, so it is stored without waiting on
        // the lamp.
        first(dialog(), EditText.class).setText("Sofa");
        click(dialog(), str(R.string.action_save));
        assertEquals("Sofa", ctl.lamps.find(l.id).name);

        click(m.content, str(R.string.more_for, "Sofa"));
        click(dialog(), str(R.string.led_count));
        first(dialog(), EditText.class).setText("60");
        click(dialog(), str(R.string.action_save));
        waitFor(() -> { try { return lamp.cfg().getJSONObject("hw").getJSONObject("led").getInt("total") == 60; }
                        catch (Exception e) { return false; } });
        // Once the list is redrawn, the row still names the lamp's own firmware and chip.
        waitFor(() -> find(window(m), str(R.string.leds_saved, 60)) != null);
        // The firmware line is read once the list has been redrawn after the LED count change.
        assertNotNull(find(m.content, str(R.string.fw_line, "0.14.4", "ESP32")));

        click(m.content, str(R.string.settings_auto_search));
        assertFalse(Prefs.get(m).autoSearch());
        // The asserted 8 is the fade value after one step up through the slider's "more" control.
        click(m.content, str(R.string.slider_more, str(R.string.settings_fade)));
        assertEquals(8, Prefs.get(m).transition());
        click(m.content, str(R.string.appearance_dark));
        assertEquals(Prefs.Appearance.DARK, Prefs.get(m).appearance());
        // A newly opened SettingsActivity is checked as well, so the dark setting reaches screens
        // created after the change.
        assertTrue(T.isNight(open(SettingsActivity.class, null)));

        click(m.content, str(R.string.more_for, "Sofa"));
        // The first remove opens a confirmation and the second confirms it, after which the
        // empty-list text replaces the lamp row.
        click(dialog(), str(R.string.action_remove));
        click(dialog(), str(R.string.action_remove));
        assertTrue(ctl.allLamps().isEmpty());
        assertNotNull(find(m.content, str(R.string.no_lamp_saved)));
    }
}
