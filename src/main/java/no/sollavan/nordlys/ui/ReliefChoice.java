/*
 * Each lamp's relief scene, the mountain outline its stage and previews show. The choice lives in
 * LampStore (reliefOf, setRelief); current falls back to Reinebringen for a lamp without one or
 * without a lamp at all. apply records a scene for lamps and writes only what changes, since the
 * stage calls it on every redraw. show offers the five places in a bottom sheet, and placeRes
 * names a scene's place.
 */
package no.sollavan.nordlys.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.RecipeLook;

/** Relief scene per lamp: read, record, choose. */
public final class ReliefChoice {

    /** Scene for lamps without a stored choice. */
    private static final String FALLBACK = "reinebringen";

    private ReliefChoice() {}

    /** Stored scene of the lamp, else the fallback; a null controller or lamp gives it too. */
    public static String current(Controller ctl, Lamp lamp) {
        String r = ctl == null || lamp == null ? null : ctl.lamps.reliefOf(lamp.id);
        return r != null ? r : FALLBACK;
    }

    /** Records the scene for each lamp; LampStore refuses scenes that are not reliefs. */
    public static void apply(Controller ctl, List<Lamp> lamps, String scene) {
        for (Lamp l : lamps) {
            if (!scene.equals(ctl.lamps.reliefOf(l.id))) ctl.lamps.setRelief(l.id, scene);
        }
    }

    /** Place name resource of a scene; unknown scenes name the fallback's place. */
    public static int placeRes(String scene) {
        switch (scene == null ? FALLBACK : scene) {
            case "hamnoy": return R.string.place_hamnoy;
            case "skagsanden": return R.string.place_skagsanden;
            case "haukland": return R.string.place_haukland;
            case "lyngen": return R.string.place_lyngen;
            default: return R.string.place_reinebringen;
        }
    }

    /**
     * Sheet with the five places, the first lamp's choice checked. A pick is stored for all the
     * lamps, announced to the controller's listeners and widgets, and then `done` runs.
     */
    public static void show(Activity a, Controller ctl, List<Lamp> lamps, Runnable done) {
        String cur = current(ctl, lamps.get(0));
        List<Dialogs.SheetItem> items = new ArrayList<>();
        for (String scene : RecipeLook.RELIEF_IDS) {
            items.add(new Dialogs.SheetItem(
                    scene.equals(cur) ? R.drawable.ic_check : R.drawable.ic_nav_relief,
                    a.getString(placeRes(scene)), false, () -> {
                        apply(ctl, lamps, scene);
                        ctl.lampsChanged();
                        if (done != null) done.run();
                    }));
        }
        Dialogs.sheet(a, a.getString(R.string.choose_relief), items,
                a.getString(R.string.choose_relief_body));
    }
}
