/*
 * Opens MainActivity as the launcher does and checks its effect on LampStandIn lamps and on the
 * controller's memory. With no lamp stored it shows a crash prompt for an earlier fatal record,
 * starts SetupActivity and hides the tabs; once a lamp is added every tab can be reached. Other
 * tests cover the orb and sliders, the lamp selector, recipe tiles, renaming and deleting with
 * undo, the relief choice and the banner for an unreachable lamp. Lamp state is read back as JSON
 * and awaited with waitFor, since requests run off the main looper.
 */
package no.sollavan.nordlys.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Prefs;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.Recipe;
import standin.LampStandIn;

/** The home screen as the launcher opens it, against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Screens {

    /**
     * The lamp must already be added; the home screen is returned only once the controller marks
     * it reachable.
     */
    private MainActivity home(Lamp l) throws Exception {
        MainActivity m = open(MainActivity.class, null);
        waitFor(() -> ctl.memory.get(l.id).reachable);
        return m;
    }

    /**
     * Reads the top-level "on" flag of the Stue lamp's state.
     */
    private boolean lampOn() throws Exception { return lamp.state().getBoolean("on"); }

    @Test public void noLampHomeOpensSetupAndTabsComeWithALamp() throws Exception {
        // Stores a fatal crash first so the first launch shows the crash prompt.
        CrashLog.recordFatal(new IllegalStateException("earlier run"));
        MainActivity empty = open(MainActivity.class, null);
        assertNotNull(find(dialog(), str(R.string.crash_report_title)));   // the crash prompt
        // With no lamp stored, the home screen starts SetupActivity by itself and hides the bottom
        // navigation.
        Intent setup = shadowOf(empty).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(View.GONE, empty.bottomNav.getVisibility());
        empty.content.findViewWithTag("empty_setup").performClick();
        assertEquals(SetupActivity.class.getName(),
                shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        open(SetupActivity.class, setup);   // resumes while the prompt is up: it adds none
        // The crash prompt is still the only dialog shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shadowOf(empty).clearNextStartedActivities();   // the setup's own requests

        Lamp l = addLamp(lamp);
        MainActivity m = home(l);
        // Once a lamp exists the home screen starts nothing.
        assertNull(shadowOf(m).getNextStartedActivity());
        assertEquals(View.VISIBLE, m.bottomNav.getVisibility());
        // Each tab is clicked in turn; START is titled with the app name and every other tab with
        // its own label.
        for (Tab t : Tab.values()) {
            m.bottomNav.findViewWithTag(t).performClick();
            idle();
            assertEquals(t, m.currentTab());
            assertEquals(m.getString(t == Tab.START ? R.string.app_name : t.label), m.getTitle());
        }
    }

    @Test public void orbSwitchesTheLampAndSlidersSetBrightnessAndSpeed() throws Exception {
        Lamp l = addLamp(lamp);
        MainActivity m = home(l);
        boolean was = lampOn();
        // The expected description follows the power state read just before, so the check holds
        // whether the lamp began on or off.
        assertEquals(str(was ? R.string.power_desc_on : R.string.power_desc_off,
                str(R.string.light_of_lamp, "Stue")), m.orb.getContentDescription());
        m.orb.performClick();
        // The state read from the lamp flips; a failed read counts as not yet.
        waitFor(() -> { try { return lampOn() != was; } catch (Exception e) { return false; } });

        int bri = lamp.state().getInt("bri");
        // One step up on the brightness slider has to raise bri above the saved value.
        click(m.content, str(R.string.slider_more, str(R.string.brightness)));
        waitFor(() -> { try { return lamp.state().getInt("bri") > bri; } catch (Exception e) { return false; } });
        int sx = lamp.state().getJSONArray("seg").getJSONObject(0).getInt("sx");
        // One step down on speed only has to change sx, whatever its direction.
        click(m.content, str(R.string.slider_less, str(R.string.speed)));
        waitFor(() -> { try { return lamp.state().getJSONArray("seg").getJSONObject(0).getInt("sx") != sx; }
                        catch (Exception e) { return false; } });

        // Speed 0 stops the lamp with the still effect, and the readout stays at 0.
        Slider speed = (Slider) search(m.content, v -> v instanceof Slider && str(R.string.speed).equals(v.getContentDescription()));
        // Sets progress 0 through the accessibility set-progress action, the path a screen reader
        // uses, rather than by dragging.
        Bundle zero = new Bundle();
        zero.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 0);
        speed.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, zero);
        // Speed 0 shows the still effect in the controller before the readout is checked.
        waitFor(() -> ctl.stillShown(l.id));
        Thread.sleep(100);   // the change notice that follows the lamp's answer
        idle();
        // The spoken state stays at 0 percent after the lamp's answer arrives.
        assertEquals(str(R.string.percent_spoken, 0), speed.getStateDescription());
    }

    @Test public void selectorKeepsTheTargetAndOnlyThatLampSwitches() throws Exception {
        addLamp(lamp);
        try (LampStandIn kitchen = LampStandIn.start(0, "Kjokken", "AA:BB:CC:DD:EE:02")) {
            Lamp k = addLamp(kitchen);
            // The kitchen lamp, added last, is the one home() waits on.
            MainActivity m = home(k);
            boolean stue = lampOn(), was = kitchen.state().getBoolean("on");
            // Tapping the name stores that lamp's id as the selection.
            click(m.content, "Kjokken");
            assertEquals(k.id, Prefs.get(m).selection());
            m.orb.performClick();
            waitFor(() -> { try { return kitchen.state().getBoolean("on") != was; } catch (Exception e) { return false; } });
            // Stue keeps the power state read before the click.
            assertEquals(stue, lampOn());
        }
    }

    @Test public void sceneAndReliefTilesApplyTheirRecipes() throws Exception {
        Lamp l = addLamp(lamp);
        MainActivity m = home(l);
        m.showTab(Tab.SCENES);
        // The first recipe listed is applied.
        Recipe scene = ctl.recipes.all().get(0);
        click(m.content, str(R.string.apply_named, scene.name));
        View window = m.findViewById(android.R.id.content);
        // The controller's running message reaches the screen as a snackbar.
        waitFor(() -> window.findViewWithTag("snack") != null);
        assertEquals(scene.id, ctl.memory.get(l.id).recipeId);
        // The lamp holds at least one preset after the recipe is applied.
        assertTrue(lamp.presets().length() > 0);

        m.showTab(Tab.RELIEF);
        Recipe haukland = ctl.recipe("haukland");
        click(m.content, str(R.string.apply_named, haukland.name));
        waitFor(() -> "haukland".equals(ctl.memory.get(l.id).recipeId));
        // Haukland's first colour, 00E5C0, is what the controller remembers for the lamp.
        assertEquals("00E5C0", ctl.memory.get(l.id).colors.get(0));
    }

    @Test public void ownRecipeRenameAndDeleteWithUndo() throws Exception {
        Lamp l = addLamp(lamp);
        ctl.recipes.save(Recipe.withColors("own1", "Mine", "Solid", 0, "FF0000"));
        MainActivity m = home(l);
        m.showTab(Tab.SCENES);
        click(m.content, str(R.string.more_for, "Mine"));
        click(dialog(), str(R.string.action_rename));
        first(dialog(), android.widget.EditText.class).setText("Ours");
        click(dialog(), str(R.string.action_save));
        assertEquals("Ours", ctl.recipe("own1").name);

        click(m.content, str(R.string.more_for, "Ours"));
        // The first delete opens a confirmation and the second confirms it.
        click(dialog(), str(R.string.action_delete));
        click(dialog(), str(R.string.action_delete));
        assertNull(ctl.recipe("own1"));
        // Undo sits in the window's content root, outside m.content.
        click(m.findViewById(android.R.id.content), str(R.string.action_undo));
        assertEquals("Ours", ctl.recipe("own1").name);
        // The restored recipe is listed again under its new name.
        assertNotNull(find(m.content, str(R.string.more_for, "Ours")));
    }

    @Test public void reliefChoiceIsStoredAndNamedOnTheStage() throws Exception {
        Lamp l = addLamp(lamp);
        MainActivity m = home(l);
        View relief = m.content.findViewWithTag("relief_choice");
        // The relief choice opens a dialog of places.
        relief.performClick();
        idle();
        click(dialog(), str(R.string.place_lyngen));
        assertEquals("lyngen", ctl.lamps.reliefOf(l.id));
        // Idling lets the label redraw before its text is read.
        idle();
        assertEquals(str(R.string.relief_choice, str(R.string.place_lyngen)),
                ((android.widget.TextView) relief).getText().toString());
    }

    @Test public void unreachableLampIsShownOnTheStage() throws Exception {
        Lamp l = addLamp(lamp);
        // The lamp is reachable here; it is closed only after the screen is up.
        MainActivity m = home(l);
        lamp.close();
        // The click's request fails on the closed lamp, which marks it unreachable and shows the
        // reach hint.
        m.orb.performClick();
        View banner = m.content.findViewWithTag("reach_hint");
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertFalse(ctl.memory.get(l.id).reachable);
    }
}
