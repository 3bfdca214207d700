/*
 * Builds the lamp picker from the controller's lamp list. update() asks LampSelector for a mode
 * based on the lamp count and hides the view unless that mode is segmented or chips. It rebuilds
 * the inner Choice only when the mode changes. Each call then refreshes the options with every
 * lamp's status and color plus one group option. Picking an option selects it on the controller
 * before running the onPick callback.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSelector;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.LampStatus;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeLook;

/** Lamp selector shown as segments or chips, depending on the number of lamps. */
public final class LampSelectorView extends FrameLayout {
    private final Controller ctl;
    private LampSelector.Mode mode;
    private Choice choice;
    private Runnable onPick;

    public LampSelectorView(Context context) {
        super(context);
        ctl = Controller.get(context);
    }

    public void setOnPick(Runnable r) { onPick = r; }

    public void update() {
        List<Lamp> lamps = ctl.allLamps();
        LampSelector.Mode next = LampSelector.mode(lamps.size());
        setVisibility(next == LampSelector.Mode.SEGMENTED || next == LampSelector.Mode.CHIPS
                ? VISIBLE : GONE);
        // Returning early leaves mode and choice as they were in the last visible layout, so
        // coming back to that same mode reuses the existing Choice.
        if (getVisibility() == GONE) return;
        if (next != mode) {
            mode = next;
            removeAllViews();
            choice = new Choice(getContext(),
                    mode == LampSelector.Mode.CHIPS ? Choice.Style.CHIPS : Choice.Style.SEGMENTED,
                    getContext().getString(R.string.lamp_selection));
            choice.setListener(id -> {
                ctl.select(id);
                if (onPick != null) onPick.run();
            });
            addView(choice);
        }
        List<String> names = new ArrayList<>();
        for (Lamp l : lamps) names.add(l.name);
        LampSelector.labels(names);
        List<Choice.Option> options = new ArrayList<>();
        Choice.Option group = Choice.Option.plain("*", LampSelector.groupLabel(lamps.size()),
                LampSelector.groupLamps(lamps.size()));
        // The group option, whose id is "*", comes first in chips mode and last in segmented mode.
        if (mode == LampSelector.Mode.CHIPS) options.add(group);
        for (int i = 0; i < lamps.size(); i++) options.add(option(lamps.get(i)));
        if (mode == LampSelector.Mode.SEGMENTED) options.add(group);
        choice.setOptions(options, ctl.selection());
    }

    private Choice.Option option(Lamp lamp) {
        LampStatus status = ctl.status(lamp);
        LampSnapshot snap = ctl.memory.get(lamp.id);
        StatusDot.Kind kind; int state;
        // Searching takes priority over everything. Otherwise an unreachable status or an
        // unreachable snapshot shows grey, and only a reachable snapshot decides between on and
        // off.
        if (status == LampStatus.SEARCHING) { kind = StatusDot.Kind.SEARCHING;
            state = R.string.lamp_state_searching; }
        else if (status == LampStatus.UNREACHABLE || !snap.reachable) {
            kind = StatusDot.Kind.GREY; state = R.string.lamp_state_unreachable;
        } else if (snap.on) { kind = StatusDot.Kind.LIGHT; state = R.string.lamp_state_on; }
        else { kind = StatusDot.Kind.RING; state = R.string.lamp_state_off; }
        String desc = getContext().getString(state, lamp.name);
        return new Choice.Option(lamp.id, lamp.name, desc, kind, lightColor(ctl, snap));
    }

    /**
     * Takes the first preview color of the snapshot's recipe, and falls back to T.PRIMARY when the
     * controller has no recipe for that id.
     */
    public static int lightColor(Controller ctl, LampSnapshot snap) {
        Recipe r = ctl.recipe(snap.recipeId);
        if (r == null) return T.PRIMARY;
        return T.parseHex(RecipeLook
                .previewColors(r).get(0));
    }
}
