/*
 * Exercises the recipe detail, Langsam and colour editors as the home tabs open them. Robolectric
 * only records started activities, so next() and editorListingLamps() take the last started intent
 * from the shadow and build that screen from it, and editSlot hands a ColorActivity result back to
 * its host with receiveResult. A second lamp, Kjokken, is used to check that changes reach only
 * the lamp picked under "Goes to": its recipe memory stays empty, it gets no POST and no playlist.
 * stopKitchen closes it after each test that started it.
 */
package no.sollavan.nordlys.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.Recipe;
import standin.LampStandIn;

/** The recipe and colour editors, opened from the home screen as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest extends Screens {

    /**
     * Set by home(); empty before it.
     */
    private Lamp l;

    /**
     * Kept so a test can pause and resume the home screen to deliver the message held for the next
     * resumed screen.
     */
    private ActivityController<MainActivity> main;

    /** A second lamp, for the editors' "Goes to" choice. */
    private LampStandIn kitchen;

    /**
     * Call before home() so the kitchen is already stored when the home screen and its editors
     * list the lamps.
     */
    private Lamp addKitchen() throws Exception {
        kitchen = LampStandIn.start(0, "Kjokken", "AA:BB:CC:DD:EE:02");
        return addLamp(kitchen);
    }

    /**
     * Runs after every test; kitchen stays null in tests that never start a second lamp.
     */
    @After public void stopKitchen() {
        if (kitchen != null) kitchen.close();
    }

    /**
     * Builds the activity directly instead of via open() so its controller is kept in main.
     */
    private MainActivity home(Tab tab) throws Exception {
        l = addLamp(lamp);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = main.get();
        waitFor(() -> ctl.memory.get(l.id).reachable);
        m.showTab(tab);
        return m;
    }

    /** The screen the activity started last, opened with the intent it used. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
        // next screen started; a null intent here fails with a NullPointerException.
        Intent i = shadowOf(from).getNextStartedActivity();
        return (A) open((Class<A>) Class.forName(i.getComponent().getClassName()), i);
    }

    /**
     * The editor the activity started last, opened with its intent; "Goes to" lists the lamps as
     * soon as it has started, before any change notice could reach it.
     */
    @SuppressWarnings("unchecked")
    private static <A extends BaseActivity> A editorListingLamps(Activity from) throws Exception {
        // Only create() and start() run before the check, so "Stue" must be listed before the
        // screen resumes or the looper idles.
        Intent i = shadowOf(from).getNextStartedActivity();
        ActivityController<A> c = Robolectric.buildActivity(
                (Class<A>) Class.forName(i.getComponent().getClassName()), i).create().start();
        assertNotNull(find(c.get().content, "Stue"));
        c.postCreate(null).resume().visible();
        idle();
        return c.get();
    }

    /** A colour slot opens the colour editor in slot mode; its result comes back to the host. */
    private static void editSlot(BaseActivity host, String slotDesc, String hex) throws Exception {
        click(host.content, slotDesc);
        // Peeked, not taken, so next(host) still finds the intent, and slot keeps the request for
        // handing the result back.
        ShadowActivity.IntentForResult slot = shadowOf(host).peekNextStartedActivityForResult();
        ColorActivity c = next(host);
        first(c.content, EditText.class).setText(hex);
        click(c.content, str(R.string.take_color));
        // Robolectric does not return results by itself, so the colour editor's code and intent
        // are passed to the host by hand.
        shadowOf(host).receiveResult(slot.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    /**
     * First segment of the lamp's state, where the applied colours are read.
     */
    private JSONObject seg() throws Exception { return lamp.state().getJSONArray("seg").getJSONObject(0); }

    @Test public void detailTunesAppliesResetsAndSavesACopy() throws Exception {
        Lamp k = addKitchen();
        MainActivity m = home(Tab.RELIEF);
        click(m.content, str(R.string.tune_named, "Haukland"));
        DetailActivity d = editorListingLamps(m);
        // Tapping Stue limits the target to that lamp alone.
        click(d.content, "Stue");   // the look goes to Stue alone

        // Slot 1 starts at 00E5C0 and is set to FF0000.
        editSlot(d, str(R.string.slot_desc_change, str(R.string.slot_color, 1), "00E5C0"), "FF0000");

        click(d.content, str(R.string.slider_more, str(R.string.stripes)));
        click(d.content, str(R.string.apply_to_lamp, "Stue"));
        waitFor(() -> { try { return "haukland".equals(ctl.memory.get(l.id).recipeId)
                && seg().getJSONArray("col").getJSONArray(0).getInt(0) == 255; } catch (Exception e) { return false; } });
        assertEquals("FF0000", ctl.recipe("haukland").colors.get(0));
        // Kjokken gets no recipe in memory and no POST, so applying touched only Stue.
        assertNull(ctl.memory.get(k.id).recipeId);
        assertTrue(kitchen.requests().stream().noneMatch(r -> r.startsWith("POST")));

        // Reset brings the recipe's first colour back to 00E5C0, undoing the applied change.
        click(d.content, str(R.string.reset));
        assertEquals("00E5C0", ctl.recipe("haukland").colors.get(0));

        click(d.content, str(R.string.save_as_own));
        click(dialog(), str(R.string.action_save));
        // The copy is named from the recipe through own_copy_name and is the first user recipe.
        assertEquals(str(R.string.own_copy_name, "Haukland"), ctl.recipes.userRecipes().get(0).name);
    }

    @Test public void anOwnRecipeAppliedIsTheNewStart() throws Exception {
        ctl.recipes.save(Recipe.withColors("own1", "Mine", "Solid", 0, "FF0000"));
        MainActivity m = home(Tab.SCENES);
        click(m.content, str(R.string.more_for, "Mine"));
        click(dialog(), str(R.string.action_edit));
        DetailActivity d = next(m);
        click(d.content, str(R.string.slider_more, str(R.string.speed)));
        // A speed change makes the draft differ from its start, which enables reset.
        assertTrue(find(d.content, str(R.string.reset)).isEnabled());
        click(d.content, str(R.string.apply_to_lamp, "Stue"));
        // Applying makes the applied settings the new start, so reset is disabled again.
        assertFalse(find(d.content, str(R.string.reset)).isEnabled());
    }

    @Test public void ownColourGoesLiveAndIsSavedAsARecipe() throws Exception {
        MainActivity m = home(Tab.SCENES);
        click(m.content, str(R.string.own_color_mix));
        ColorStartActivity start = next(m);
        click(start.content, str(R.string.color_start_own));
        ColorActivity c = next(start);
        first(c.content, EditText.class).setText("0000FF");
        // Waits for the third channel to reach 255 with no apply click: typing 0000FF alone sends
        // it to the lamp.
        waitFor(() -> { try { return seg().getJSONArray("col").getJSONArray(0).getInt(2) == 255; }
                        catch (Exception e) { return false; } });
        click(c.content, str(R.string.save_as_recipe));
        first(dialog(), EditText.class).setText("Blue");
        click(dialog(), str(R.string.action_save));
        // Saving as a recipe finishes the colour editor.
        assertTrue(c.isFinishing());
        assertEquals("0000FF", ctl.recipes.userRecipes().get(0).colors.get(0));
        // The saved message waits for the next screen that resumes.
        main.pause().resume();
        assertNotNull(find(m.findViewById(android.R.id.content), str(R.string.saved_named, "Blue")));
    }

    @Test public void langsamSettingsAreSavedAndRunOnTheLamp() throws Exception {
        addKitchen();
        MainActivity m = home(Tab.SCENES);
        click(m.content, str(R.string.tune_named, ctl.recipe(NordlichtLangsam.ID).name));
        LangsamActivity a = editorListingLamps(m);
        click(a.content, "Stue");
        String mood1 = str(R.string.mood_n, 1) + " · " + str(R.string.slot_color, 1);
        // The slot's description carries the draft's current colour, so the first mood's first
        // slot is found without a fixed value.
        editSlot(a, str(R.string.slot_desc_change, mood1, a.draft().colors(0).get(0)), "FF00FF");
        click(a.content, str(R.string.slider_more, str(R.string.langsam_duration)));
        click(a.content, str(R.string.apply_to_lamp, "Stue"));
        assertEquals("FF00FF", ctl.langsam().colors(0).get(0));
        // The duration set by the slider is copied into the stored Langsam settings.
        assertEquals(a.draft().minutes, ctl.langsam().minutes);
        // The lamp receives a playlist while Kjokken's stays null.
        waitFor(() -> { try { return lamp.playlist() != null; } catch (Exception e) { return false; } });
        assertNull(kitchen.playlist());

        click(a.content, str(R.string.reset));
        // Reset puts the stored Langsam settings back to their defaults.
        assertTrue(ctl.langsam().isDefault());
    }
}
