/*
 * Edits the settings of the slow Nordlicht look and sends the result to the lamps chosen in the
 * selector. The screen keeps one draft of those settings, and every input replaces it through a
 * with* call. After each replacement, changed redraws the sky preview and brings the sliders, the
 * hints, the reset button and the apply label back into line with the draft. Colour swatches open
 * ColorActivity with one mood packed as a three-colour recipe, and onActivityResult writes the
 * returned colours back into that mood. The draft is kept as JSON across activity recreation.
 */
package no.sollavan.nordlys.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Tempo;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.Percent;
import no.sollavan.nordlys.core.Recipe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nordlicht langsam: two colour moods, speed, intensity and duration.
 * Apply saves the settings and sends the look to the chosen lamps.
 *
 * State:
 *  - {@link #draft}    in-progress NordlichtLangsam.Settings
 *  - {@link #goesTo}  the lamps this goes to
 */
public final class LangsamActivity extends BaseActivity {
    /**
     * Mode name used for the speed-to-percent conversions and as the editor recipe's pattern, so
     * both speak the same speed scale.
     */
    private static final String FLOW = "Flow";
    /**
     * Base request code for the colour editor; the mood index is added to it, so mood 1 uses 20
     * and mood 2 uses 21.
     */
    private static final int REQ_MOOD = 20;

    private SkyView preview;
    private SliderRow speedRow;
    private SliderRow ixRow;
    private SliderRow durRow;
    private LinearLayout moods;
    private Button reset;
    private Button apply;
    private TextView startLine;
    private LampSelectorView goesTo;
    /**
     * Each edit replaces this with the result of a with* call; it alone feeds the preview, the
     * sliders, onSaveInstanceState and doApply.
     */
    private NordlichtLangsam.Settings draft;

    /**
     * Looked up again on every change and on apply, so a recipe that the controller learns later
     * is picked up without reopening the screen.
     */
    private Recipe baseRecipe() {
        Recipe r = ctl.recipe("nordlicht_langsam");
        if (r != null) return r;
        // Fallback when the controller doesn't know the recipe.
        return Recipe.withColors("nordlicht_langsam", "Nordlicht langsam",
                "Nordlys Playlist", 1, NordlichtLangsam.COLOR_A);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Recipe base = baseRecipe();
        // A draft saved in the bundle wins over the controller's stored settings, so a rotation
        // keeps edits that were never applied.
        draft = s != null && s.getString("draft") != null
                ? NordlichtLangsam.Settings.fromJson(json(s.getString("draft")))
                : ctl.langsam();

        title(base.name, true, false);

        FrameLayout holder = new FrameLayout(this);
        holder.setClipToOutline(true);
        holder.setBackground(T.cardBg(28.0F, this));
        preview = sky().nightWindow(22);
        holder.addView(preview);
        content.addView(holder, T.lpMargins(this, -1, T.dp(this, 196), 0, 4, 0, 0));

        content.addView(T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT,
                getString(R.string.langsam_hint)), T.lpMargins(this, -1, -2, 0, 10, 0, 0));

        label(content, getString(R.string.goes_to));
        goesTo = new LampSelectorView(this);
        // Picking lamps changes only which lamps the look goes to, so just the apply label is
        // refreshed, not the draft.
        goesTo.setOnPick(this::refreshButtons);
        content.addView(goesTo, T.lp(-1, -2));

        moods = T.column(this);
        content.addView(moods, T.lp(-1, -2));

        speedRow = new SliderRow(this, getString(R.string.speed)).stops(Tempo.STOPS_MOVING);
        speedRow.slider.setListener((s2, v, fromUser) -> {
            // Slider positions below 10 are raised to 10 before conversion; for example a drag to
            // 4 stores the same sx as a drag to 10.
            draft = draft.withSx(Percent.speedToValue(FLOW, Math.max(10, v)));
            changed(false);
        });
        content.addView(speedRow, T.lpMargins(this, -1, -2, 0, 20, 0, 0));

        ixRow = new SliderRow(this, getString(R.string.intensity)).stops(Percent.EVEN_STOPS);
        ixRow.slider.setListener((s2, v, fromUser) -> {
            draft = draft.withIx(Percent.toValue(v));
            changed(false);
        });
        content.addView(ixRow, T.lpMargins(this, -1, -2, 0, 12, 0, 0));

        durRow = new SliderRow(this, getString(R.string.langsam_duration));
        // Duration is picked directly in minutes, from 2 to 60, and stored in the draft unchanged.
        durRow.slider.setRange(2, 60);
        durRow.slider.setListener((s2, v, fromUser) -> {
            draft = draft.withMinutes(v);
            changed(false);
        });
        content.addView(durRow, T.lpMargins(this, -1, -2, 0, 12, 0, 0));

        LinearLayout foot = T.row(this);
        startLine = T.tnum(T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, ""));
        foot.addView(startLine, new LinearLayout.LayoutParams(0, -2, 1));
        reset = T.button(this, T.Btn.TEXT, getString(R.string.reset), 0);
        reset.setOnClickListener(v -> doReset());
        foot.addView(reset);
        content.addView(foot, T.lpMargins(this, -1, -2, 0, 12, 0, 8));

        apply = T.button(this, T.Btn.FILLED, getString(R.string.action_apply), 0);
        apply.setOnClickListener(v -> doApply());
        content.addView(apply, T.lp(-1, T.dp(this, 56)));

        // The first call passes true so the mood swatches are built and every slider is set from
        // the loaded draft.
        changed(true);
    }

    /**
     * Turns the checked JSONException into an unchecked one so parsing can sit inside the ternary
     * in onCreate and in onActivityResult.
     */
    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Matching key for the restore in onCreate; the draft goes out as JSON text.
        out.putString("draft", draft.toJson().toString());
    }

    public NordlichtLangsam.Settings draft() { return draft; }

    private void label(LinearLayout parent, String text) {
        parent.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE, text),
                T.lpMargins(this, -1, -2, 0, 20, 0, 10));
    }

    @Override public void onChanged() {
        // Skips the update until onCreate has created the selector.
        if (goesTo != null) {
            goesTo.update();
            refreshButtons();
        }
    }

    private void refreshButtons() {
        List<Lamp> targets = ctl.targets();
        // One target names that lamp; otherwise the label says "both" only when the app knows
        // exactly two lamps. For example, two targets out of three lamps still get the "all"
        // label.
        apply.setText(targets.size() == 1
                ? getString(R.string.apply_to_lamp, targets.get(0).name)
                : getString(ctl.allLamps().size() == 2 ? R.string.apply_to_both
                        : R.string.apply_to_all));
    }

    private void changed(boolean rebuildColors) {
        // The preview always draws the recipe that doApply would send, built from the same base
        // recipe and draft.
        Recipe recipe = NordlichtLangsam.recipe(baseRecipe(), draft);
        preview.setSpec(Looks.of(recipe));

        // Swatches are rebuilt only when colours may have changed, because rebuilding them
        // recreates every swatch view.
        if (rebuildColors) buildMoods();

        // Percent values come back from the stored raw sx and ix, so the sliders show where the
        // draft actually sits after a reset or a restore.
        int sxPct = Percent.speedOf(FLOW, draft.sx);
        int ixPct = Percent.of(draft.ix);
        speedRow.showPercent(sxPct, false);
        speedRow.slider.setValue(sxPct);
        speedRow.setHint(getString(R.string.internal_sx, draft.sx));
        ixRow.showPercent(ixPct, false);
        ixRow.slider.setValue(ixPct);
        ixRow.setHint(getString(R.string.internal_ix, draft.ix));
        String duration = getString(R.string.timer_minutes_short, draft.minutes);
        durRow.showText(duration, duration);
        durRow.slider.setValue(draft.minutes);

        // Anything that differs from the defaults counts as custom; that enables Reset and
        // switches the line under the sliders.
        boolean custom = !draft.isDefault();
        startLine.setText(custom
                ? getString(R.string.langsam_adjusted, NordlichtLangsam.Settings.DEFAULT.minutes)
                : getString(R.string.langsam_default));
        T.enable(reset, custom);
        if (apply != null) refreshButtons();
    }

    /** The tappable swatches of both moods, each opening the colour editor. */
    private void buildMoods() {
        // Cleared first so that repeated calls replace the swatches instead of adding to them.
        moods.removeAllViews();
        for (int mood = 0; mood < 2; mood++) {
            String moodName = getString(R.string.mood_n, mood + 1);
            label(moods, moodName);
            LinearLayout row = T.row(this);
            List<String> colors = draft.colors(mood);
            for (int slot = 0; slot < colors.size(); slot++) {
                // Per-iteration final copies, because the click lambda cannot capture the changing
                // loop counters.
                final int fixedMood = mood;
                final int fixedSlot = slot;
                String slotLabel = getString(R.string.slot_color, slot + 1);
                row.addView(Swatches.slot(this, colors.get(slot), slotLabel, false,
                        getString(R.string.slot_desc_change, moodName + " · " + slotLabel, colors.get(slot)),
                        v -> openSlot(fixedMood, fixedSlot)),
                        T.lpMargins(this, -2, -2, 0, 0, 14, 0));
            }
            moods.addView(row);
        }
    }

    private void openSlot(int mood, int slot) {
        List<String> before = draft.colors(mood);
        // Packs the mood's first three colours into a temporary recipe, with the draft's speed,
        // for the editor; the slot extra tells the editor which colour to open.
        Recipe editor = Recipe.withColors("nl-mood-" + mood,
                getString(R.string.mood_n, mood + 1), FLOW, draft.sx,
                before.get(0), before.get(1), before.get(2));
        startActivityForResult(new Intent(this, ColorActivity.class)
                        .putExtra("slot", slot)
                        .putExtra("draft", editor.toJson().toString()),
                REQ_MOOD + mood);
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Only the two mood request codes with an OK result and data are handled; anything else
        // leaves the draft untouched.
        if (!(req == REQ_MOOD || req == REQ_MOOD + 1) || code != RESULT_OK || data == null) return;
        Recipe edited = Recipe.fromJson(json(data.getStringExtra("draft")));
        // A result that does not hold exactly three colours is dropped, because each mood keeps
        // three slots.
        if (edited.colors.size() != 3) return;
        // The mood index comes back from the request code: 21 minus 20 gives mood index 1, the
        // second mood.
        draft = draft.withColors(req - REQ_MOOD, edited.colors);
        changed(true);
    }

    /** Back to the standard Nordlicht langsam draft. */
    public void doReset() {
        ctl.resetLangsam();
        // The controller's stored settings are reset as well, and the swatches are rebuilt because
        // the default colours replace the edited ones.
        draft = NordlichtLangsam.Settings.DEFAULT;
        changed(true);
        Snack.show(this, getString(R.string.default_restored), null, null);
    }

    /** Save it and start it running on the chosen lamps. */
    public void doApply() {
        // Saved before sending, so the settings survive even if no lamp receives them.
        ctl.saveLangsam(draft);
        List<Lamp> targets = new ArrayList<>();
        for (Lamp l : ctl.targets()) {
            // Targets the controller's memory marks as unreachable are left out of the send.
            if (ctl.memory.get(l.id).reachable) targets.add(l);
        }
        ctl.applyRecipe(NordlichtLangsam.recipe(baseRecipe(), draft),
                targets.isEmpty() ? ctl.targets() : targets);
        changed(false);
    }
}
