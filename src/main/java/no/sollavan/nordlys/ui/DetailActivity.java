/*
 * Edits one stored recipe through three Recipe values: the stored original, the start baseline
 * that comparisons and reset use, and the working draft. Every edit assigns a new draft and calls
 * changed, which re-syncs every view from the draft; changed(true) also rebuilds the colour-slot
 * row. Apply stores the draft and sends it to the chosen lamps, reset goes back to start, and
 * save-as-own stores a renamed copy. Slot colours are edited in ColorActivity, with the draft
 * passed there and back as JSON, and the draft survives recreation through the saved state.
 */
package no.sollavan.nordlys.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.app.Tempo;
import no.sollavan.nordlys.core.EffectCatalog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.NameResolver;
import no.sollavan.nordlys.core.Percent;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeEdit;
import no.sollavan.nordlys.core.StatePayloads;
import no.sollavan.nordlys.core.UnknownNameException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one recipe: effect, speed, intensity and colour slots, with apply,
 * reset and save-as-own actions and an optional view of the JSON command.
 */
public final class DetailActivity extends BaseActivity {

  /**
   * Carries the recipe id passed to ctl.recipe; an unknown id ends the activity at once.
   */
  public static final String EXTRA_RECIPE = "recipe";
  /**
   * Request code that onActivityResult matches to accept a slot edit.
   */
  private static final int REQ_SLOT = 7;

  private Recipe original;
  private Recipe start;
  private Recipe draft;

  private TextView titleView;
  private SkyView preview;
  private LampSelectorView goesTo;
  private TextView effectValue;
  private TextView effectHint;
  private SliderRow speedRow;
  private SliderRow ixRow;
  private LinearLayout optionBox;
  private TextView startLine;
  private Button reset;
  private Button apply;
  private ImageView techChevron;
  private TextView json;
  /**
   * Not written to the saved state, so the disclosure is closed again after recreation.
   */
  private boolean techOpen;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // With an unknown id the activity finishes before any view exists, which is why onChanged
    // checks goesTo for null.
    original = ctl.recipe(getIntent().getStringExtra(EXTRA_RECIPE));
    if (original == null) {
      finish();
      return;
    }
    // Built-ins compare against their factory default.
    start = original.builtIn ? ctl.recipes.defaultOf(original.id) : original;
    // A restored draft wins over the stored recipe; malformed saved JSON ends in an
    // IllegalStateException from json.
    draft = saved != null && saved.getString("draft") != null
        ? Recipe.fromJson(json(saved.getString("draft"))) : original;

    titleView = title(original.name, true, false);

    FrameLayout frame = new FrameLayout(this);
    frame.setClipToOutline(true);
    frame.setBackground(T.cardBg(28, this));
    preview = sky().nightWindow(22);
    frame.addView(preview);
    content.addView(frame, T.lpMargins(this, -1, T.dp(this, 196), 0, 4, 0, 0));

    label(getString(R.string.goes_to));
    goesTo = new LampSelectorView(this);
    // Picking lamps leaves the draft alone and only refreshes the apply label and the JSON view.
    goesTo.setOnPick(this::refreshButtons);
    content.addView(goesTo, T.lp(-1, -2));

    // Effect combo.
    label(getString(R.string.effect_wled));
    LinearLayout box = T.row(this);
    box.setPadding(T.dp(this, 18), 0, T.dp(this, 12), 0);
    effectValue = T.text(this, T.Type.BODY_L, T.ON_SURFACE, "");
    box.addView(effectValue, new LinearLayout.LayoutParams(0, -2, 1f));
    ImageView caret = new ImageView(this);
    caret.setImageResource(R.drawable.ic_expand_more);
    caret.setImageTintList(ColorStateList.valueOf(T.ON_SURFACE));
    box.addView(caret, T.lp(T.dp(this, 24), T.dp(this, 24)));
    T.clickable(box,
        T.outlined(T.SURFACE_LOW, T.OUTLINE, 1, 12, this), 12);
    box.setOnClickListener(v -> effectMenu(box));
    content.addView(box, T.lp(-1, T.dp(this, 56)));

    effectHint = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, "");
    content.addView(effectHint, T.lpMargins(this, -1, -2, 0, 8, 0, 0));

    optionBox = T.column(this);
    content.addView(optionBox, T.lp(-1, -2));

    speedRow = new SliderRow(this, getString(R.string.speed)).stops(Tempo.STOPS);
    speedRow.slider.setListener((slider, value, fromUser) -> {
      // The slider value is converted with the current effect, and changed(false) updates the
      // readouts without rebuilding the slot row.
      draft = draft.speed(Tempo.sx(draft.effect, value));
      changed(false);
    });
    content.addView(speedRow, T.lpMargins(this, -1, -2, 0, 20, 0, 0));

    ixRow = new SliderRow(this, getString(R.string.intensity)).stops(Percent.EVEN_STOPS);
    ixRow.slider.setListener((slider, value, fromUser) -> {
      // The slider's percent is stored as an intensity value through Percent.toValue.
      draft = draft.intensity(Percent.toValue(value));
      changed(false);
    });
    content.addView(ixRow, T.lpMargins(this, -1, -2, 0, 12, 0, 0));

    // Start line with reset, then the apply and save-as buttons.
    LinearLayout foot = T.row(this);
    startLine = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, "");
    startLine = T.tnum(startLine);
    foot.addView(startLine, new LinearLayout.LayoutParams(0, -2, 1f));
    reset = T.button(this, T.Btn.TEXT, getString(R.string.reset), 0);
    reset.setOnClickListener(v -> doReset());
    foot.addView(reset);
    content.addView(foot, T.lpMargins(this, -1, -2, 0, 12, 0, 8));

    apply = T.button(this, T.Btn.FILLED, getString(R.string.action_apply), 0);
    apply.setOnClickListener(v -> doApply());
    content
        .addView(apply, T.lp(-1, T.dp(this, 56)));

    Button other = T.button(this, T.Btn.OUTLINED, getString(R.string.save_as_own), 0);
    other.setOnClickListener(v -> saveAsOwn());
    content.addView(other, T.lpMargins(this, -1, T.dp(this, 56), 0, 12, 0, 0));

    // The tech disclosure.
    LinearLayout tech = T.row(this);
    tech.addView(
        T.text(this, T.Type.LABEL_L, T.ON_SURFACE, getString(R.string.tech_command)),
        new LinearLayout.LayoutParams(0, -2, 1f));
    techChevron = new ImageView(this);
    techChevron.setImageTintList(ColorStateList.valueOf(T.ON_SURFACE_VARIANT));
    tech.addView(techChevron, T.lp(T.dp(this, 24), T.dp(this, 24)));
    T.clickable(tech, T.rect(0, 12, this), 12);
    tech.setOnClickListener(v -> {
      // changed(false) swaps the chevron, shows or hides the JSON, and fills it through
      // refreshButtons.
      techOpen = !techOpen;
      changed(false);
    });
    content.addView(tech, T.lpMargins(this, -1, T.dp(this, 56), 0, 20, 0, 0));

    json = T.text(this, T.Type.BODY_M, T.ON_SURFACE_VARIANT, "");
    json.setTypeface(Typeface.MONOSPACE);
    json.setTextSize(12);
    json.setTextIsSelectable(true);
    json.setBackground(T.cardBg(12, this));
    json.setPadding(T.dp(this, 14), T.dp(this, 12), T.dp(this, 14),
        T.dp(this, 12));
    content.addView(json, T.lp(-1, -2));

    // The first sync runs after apply exists, so the slot row is built and the button label and
    // JSON are filled in one pass.
    changed(true);
  }

  /**
   * Turns malformed draft JSON, from the saved state or from ColorActivity, into an unchecked
   * failure rather than a silent default.
   */
  private static JSONObject json(String text) {
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Only the draft is saved; original and start are rebuilt from the intent in onCreate.
    out.putString("draft", draft.toJson().toString());
  }

  //region View

  private void label(String text) {
    content.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE, text),
        T.lpMargins(this, -1, -2, 0, 20, 0, 10));
  }

  @Override
  public void onChanged() {
    // goesTo is null when onCreate ended early on an unknown recipe, and then there is nothing to
    // refresh.
    if (goesTo != null) {
      goesTo.update();
      refreshButtons();
    }
  }

  private List<Lamp> targets() {
    return ctl.targets();
  }

  private void refreshButtons() {
    List<Lamp> t = targets();
    // One target names that lamp; otherwise the label says both when exactly two lamps exist and
    // all when there are more, so 2 of 3 lamps gives apply_to_all. An empty target list also falls
    // through to the both or all label.
    apply.setText(t.size() == 1 ? getString(R.string.apply_to_lamp, t.get(0).name)
        : getString(ctl.allLamps().size() == 2 ? R.string.apply_to_both : R.string.apply_to_all));
    updateJson();
  }

  private void changed(boolean rebuild) {
    // An unknown effect name gives a null fx: no hint, an empty slot row, and both sliders left
    // visible, because only NONE counts as solid.
    EffectCatalog fx = EffectCatalog.byName(draft.effect);
    effectValue.setText(EffectCatalog.label(draft.effect));
    effectHint.setText(fx == null ? "" :
        fx.hint() + (fx.showsOwnColors ? "" : "\n" + getString(R.string.effect_alters_colors_warn)));

    boolean solid = fx == EffectCatalog.NONE;
    speedRow.setVisibility(solid ? View.GONE : View.VISIBLE);
    ixRow.setVisibility(solid ? View.GONE : View.VISIBLE);

    preview.setSpec(Looks.of(draft));
    if (rebuild) {
      buildOptions(fx);
    }

    // Readouts come from the draft.
    int speed = Percent.speedOf(draft.effect, draft.speed);
    int ix = Percent.of(RecipeEdit.intensityOf(draft));
    speedRow.showPercent(speed, false);
    speedRow.slider.setValue(speed);
    // A still draft replaces the speed readout and hint with the still text.
    if (StatePayloads.isStill(draft)) {
      speedRow.showText(getString(R.string.speed_still, 0), getString(R.string.speed_still, 0));
      speedRow.setHint(getString(R.string.still_hint));
    } else {
      speedRow.setHint("");
    }

    // Flow effects use this slider for the stripe count.
    ixRow.setLabel(getString(fx != null && fx.isFlowFamily()
        ? R.string.stripes : R.string.intensity));
    ixRow.showPercent(ix, false);
    ixRow.slider.setValue(ix);
    ixRow.setHint("");

    // Reset is enabled whenever the draft differs from start; for a built-in that means the
    // factory default, even when the draft matches a saved adjustment.
    boolean adj = RecipeEdit.adjusted(start, draft);
    startLine.setText(RecipeEdit.startLine(start, draft));
    T.enable(reset, adj);

    techChevron.setImageResource(techOpen ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
    json.setVisibility(techOpen ? View.VISIBLE : View.GONE);
    // Slider listeners can call changed before the apply button is created, so the button refresh
    // is skipped until then.
    if (apply != null) {
      refreshButtons();
    }
  }

  /** Shows the state command for the first target, using its reported names. */
  private void updateJson() {
    // The payload is built only while the disclosure is open; closing it leaves the old text
    // hidden.
    if (!techOpen) {
      return;
    }
    NameResolver names = null;
    List<Lamp> t = targets();
    if (!t.isEmpty()) {
      // Names come from the first target's session; with no targets, or no names, the view shows
      // the not-connected text.
      names = ctl.session(t.get(0)).names();
    }
    if (names == null) {
      json.setText("POST /json/state\n" + getString(R.string.tech_not_connected));
      return;
    }
    try {
      // The recipe payload gets the transition from prefs; unknown names are shown through
      // Controller.unknownText, and JSON errors by their message.
      JSONObject state = StatePayloads.withTransition(
          StatePayloads.recipe(draft, names), ctl.prefs.transition());
      json.setText("POST /json/state\n" + state.toString(2));
    } catch (UnknownNameException e) {
      json.setText(Controller.unknownText(e));
    } catch (JSONException e) {
      json.setText(e.getMessage());
    }
  }
  //endregion

  //region Colours

  private void buildOptions(EffectCatalog fx) {
    // Old swatches are always cleared first; with an unknown effect the box stays empty.
    optionBox.removeAllViews();
    if (fx == null) {
      return;
    }

    // Breathe names its two slots light and ground.
    label(optionBox, getString(fx == EffectCatalog.BREATHE
        ? R.string.colors_light_ground : R.string.color_slots));
    LinearLayout row = T.row(this);
    List<String> slots = RecipeEdit.slots(draft);
    for (int i = 0; i < slots.size(); i++) {
      // idx is a per-pass copy of i, because the click lambda needs an effectively final value.
      int idx = i;
      // Breathe calls slot 0 light and every later slot ground; other effects number slots from 1,
      // so i=0 gives slot_color with 1.
      String name = fx == EffectCatalog.BREATHE
          ? getString(i == 0 ? R.string.slot_light : R.string.slot_ground)
          : getString(R.string.slot_color, i + 1);
      row.addView(Swatches.slot(this, slots.get(i), name, false,
          getString(R.string.slot_desc_change, name, slots.get(i)), v -> openSlot(idx)),
          T.lpMargins(this, -2, -2, 0, 0, 14, 0));
    }
    if (RecipeEdit.canAdd(draft)) {
      // A new slot starts with a fixed preset colour.
      row.addView(Swatches.add(this, v -> {
        draft = RecipeEdit.addSlot(draft, "3FA9F5");
        changed(true);
      }));
    }
    optionBox.addView(row);
  }

  private void label(LinearLayout box, String text) {
    box.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE, text),
        T.lpMargins(this, -1, -2, 0, 20, 0, 10));
  }

  private void effectMenu(View anchor) {
    PopupMenu menu = new PopupMenu(this, anchor);
    List<EffectCatalog> offered = EffectCatalog.offered(draft.effect);
    for (int i = 0; i < offered.size(); i++) {
      // Item ids are indexes into offered, which the click handler uses to map back; the list is
      // fixed when the menu is built.
      menu.getMenu().add(0, i, i, menuLabel(offered.get(i)));
    }
    menu.setOnMenuItemClickListener(item -> {
      draft = RecipeEdit.withEffect(draft, offered.get(item.getItemId()));
      changed(true);
      return true;
    });
    menu.show();
  }

  private String menuLabel(EffectCatalog fx) {
    if (fx.legacy()) {
      return getString(R.string.effect_old_prefix, fx.word());
    }
    return fx.word();
  }

  private void openSlot(int idx) {
    // The whole draft goes along with the slot index, and the edited draft comes back under the
    // same "draft" key.
    startActivityForResult(new Intent(this, ColorActivity.class)
        .putExtra("slot", idx)
        .putExtra("draft", draft.toJson().toString()), REQ_SLOT);
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Other request codes, cancels and a null intent all leave the draft as it is.
    if (req == REQ_SLOT && res == RESULT_OK && data != null) {
      draft = Recipe.fromJson(json(data.getStringExtra("draft")));
      changed(true);
    }
  }

  //endregion

  //region Actions

  private void doReset() {
    // For a built-in the stored adjustment is cleared before the draft returns to the default; an
    // own recipe just goes back to its stored version and nothing is written.
    if (original.builtIn) {
      ctl.recipes.reset(original.id);
    }
    draft = start;
    changed(true);
    Snack.show(this, getString(R.string.default_restored), null, null);
  }

  private void doApply() {
    // A built-in keeps a stored adjustment only while it differs from the default, and matching
    // the default clears it; an own recipe is saved as it stands.
    if (original.builtIn) {
      if (RecipeEdit.adjusted(start, draft)) {
        ctl.recipes.saveAdjusted(draft);
      } else {
        ctl.recipes.reset(original.id);
      }
    } else {
      ctl.recipes.save(draft);
    }
    // original is reloaded after saving, and start follows it the same way as in onCreate, so
    // later comparisons use the stored version.
    original = ctl.recipe(original.id);
    start = original.builtIn ? ctl.recipes.defaultOf(original.id) : original;
    ctl.applyRecipe(draft, sendTargets());
    changed(false);
  }

  private List<Lamp> sendTargets() {
    // Reachable targets are preferred; if none is reachable, every target is sent anyway, so with
    // two targets and one reachable only that one is sent.
    List<Lamp> live = new ArrayList<>();
    for (Lamp l : targets()) {
      if (ctl.memory.get(l.id).reachable) {
        live.add(l);
      }
    }
    return live.isEmpty() ? targets() : live;
  }

  private void saveAsOwn() {
    // A blank or whitespace-only name is refused; on save the draft is stored under a new id with
    // the trimmed name, and this screen keeps editing the original.
    Dialogs.input(this, getString(R.string.save_as_own), null, getString(R.string.field_name),
        getString(R.string.own_copy_name, draft.name), false, 32, getString(R.string.action_save),
        v -> v.trim().isEmpty() ? getString(R.string.error_name_empty) : null,
        (text, dialog, btn) -> {
        ctl.recipes.save(draft.renamed(ctl.recipes.newId(), text.trim()));
        dialog.dismiss();
        Snack.show(this, getString(R.string.saved_named, text.trim()), null, null);
      });
  }
  //endregion
}
