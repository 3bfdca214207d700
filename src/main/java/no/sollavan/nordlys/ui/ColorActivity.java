/*
 * Builds a color editor screen around a working Recipe held in draft, which every control rewrites
 * and which is then either saved as a new recipe or, in slot mode, returned to the caller as JSON.
 * The color controls (wheel, hue and saturation sliders, hex field, curated swatches, camera
 * frame) all write into the active slot through setColor or the image methods. After each write,
 * rebuild or syncPicker copies the new color back into the other controls. refreshPreview and
 * liveSend then show the result in the sky preview and on the reachable lamps. pendingImage lets a
 * camera pick be shown without being written into draft.
 */
package no.sollavan.nordlys.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Tempo;
import no.sollavan.nordlys.core.EffectCatalog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.Percent;
import no.sollavan.nordlys.core.Proposals;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeEdit;
import no.sollavan.nordlys.core.StageModel;

import org.json.JSONException;
import org.json.JSONObject;

/** Custom-color editor. Two modes:
 *  - Normal: edits the whole pattern.
 *  - Slot mode: edits one color; on OK the recipe is returned as an extra.
 */
public final class ColorActivity extends BaseActivity {

    /**
     * Its presence alone switches the screen into slot mode; its int value is the zero-based slot
     * to edit, shown to the user as slot + 1.
     */
    public static final String EXTRA_SLOT = "slot";
    /** inout extra: the recipe being edited, as JSON; the result carries it back. */
    public static final String EXTRA_DRAFT = "draft";
    /** open the camera screen as soon as the screen appears */
    public static final String EXTRA_OPEN_CAMERA = "openCamera";

    /**
     * The recipe as edited so far; it is replaced, not mutated, by every RecipeEdit call.
     */
    private Recipe draft;
    private int slot;                     // active color slot
    /**
     * Fixed at creation from the intent; slot mode has no pattern picker, preview sky, speed row
     * or live switch, so those fields stay null.
     */
    private boolean slotMode;
    /**
     * True only while syncPicker writes into the controls, so the hex watcher ignores those
     * programmatic edits instead of feeding them back into setColor.
     */
    private boolean updating;

    private Choice pattern;
    private LinearLayout optionBox;
    private LinearLayout pickBox;
    private LinearLayout curatedRow;
    private NSwitch live;
    private ColorWheel wheel;
    private SliderRow hueRow, satRow;
    private EditText hex;
    private TextView hexError;
    private SkyView preview;
    private SliderRow speedRow;
    /** the camera color picking frame */
    private CameraColorFrame cameraFrame;
    /** one level of undo for image colors */
    private Recipe undoDraft;
    /** a touched-but-unapplied image pick: preview only */
    private String pendingImage;

    /**
     * Wires up all views in order. rebuild must run last because it fills optionBox, curatedRow
     * and the pickers that are created above it.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        slotMode = getIntent().hasExtra(EXTRA_SLOT);
        // Saved state wins over the intent, so a rotated screen keeps its edits instead of
        // reloading the caller's draft.
        String fromJson = saved != null ? saved.getString("draft") : getIntent().getStringExtra(EXTRA_DRAFT);
        // With no JSON at all, the editor starts from a three-color recipe with the NONE effect
        // and speed 0.
        draft = fromJson != null
                ? Recipe.fromJson(json(fromJson))
                : Recipe.withColors("draft", getString(R.string.own_color),
                EffectCatalog.NONE.wledName, 0, "00D2C8", "2DE08F", "3FA9F5");
        slot = saved != null ? saved.getInt("slot", 0) : getIntent().getIntExtra(EXTRA_SLOT, 0);
        title(slotMode ? getString(R.string.slot_title, slot + 1, draft.name)
                : getString(R.string.own_color), true, false);

        // colors handed over in the intent
        String[] handed = getIntent().getStringArrayExtra("colors");
        // Passed as deferred because optionBox, pickBox and the pickers do not exist yet at this
        // point; applyImageColors posts the rebuild until after onCreate.
        if (saved == null && handed != null && handed.length > 0) applyImageColors(handed, true);

        if (!slotMode) {
            // Pattern picker first, then a preview sky.
            label(content, getString(R.string.pattern));
            pattern = new Choice(this, Choice.Style.BOXES, getString(R.string.pattern));
            List<Choice.Option> opts = new ArrayList<>();
            for (EffectCatalog e : EffectCatalog.offered(draft.effect)) {
                opts.add(Choice.Option.plain(e.wledName,
                        e.legacy() ? getString(R.string.effect_old_prefix, e.word()) : e.word(),
                        e.word()));
            }
            pattern.setOptions(opts, draft.effect);
            // Changing the effect can change the slot count, so the selection returns to slot 0
            // and the whole slot row is rebuilt.
            pattern.setListener(name -> {
                draft = RecipeEdit.withEffect(draft, EffectCatalog.byName(name));
                slot = 0;
                rebuild();
                liveSend(true);
            });
            content.addView(pattern, T.lp(-1, -2));

            FrameLayout skyFrame = new FrameLayout(this);
            // Clipping to the outline keeps the preview sky inside the card's rounded background.
            skyFrame.setClipToOutline(true);
            skyFrame.setBackground(T.cardBg(20f, this));
            preview = sky().nightWindow(14f);
            skyFrame.addView(preview);
            content.addView(skyFrame, T.lpMargins(this, -1, T.dp(this, 96), 0, 14, 0, 0));
        }
        optionBox = T.column(this);
        content.addView(optionBox, T.lp(-1, -2));

        // Selected color and picker are grouped as one component.
        pickBox = T.column(this);
        // Curated aurora colors - fixed hexes, one row.
        label(pickBox, getString(R.string.aurora_colors));
        curatedRow = T.row(this);
        pickBox.addView(curatedRow, T.lp(-1, -2));

        // camera color picking
        addImageRow(pickBox, saved);

        // Free colour.
        label(pickBox, getString(R.string.free_color));
        wheel = new ColorWheel(this);
        LinearLayout.LayoutParams wlp = T.lp(-2, -2);
        wlp.gravity = Gravity.CENTER_HORIZONTAL;
        pickBox.addView(wheel, wlp);
        wheel.setListener((hue, sat, fromUser) -> setColor(hsv(hue, sat), wheel, fromUser));

        hueRow = new SliderRow(this, getString(R.string.hue));
        hueRow.slider.setRange(0, 360);
        hueRow.slider.setStepSize(2);
        hueRow.slider.setListener((s, v, u) -> setColor(hsv(v, satRow.slider.value() / 100f), hueRow, u));
        satRow = new SliderRow(this, getString(R.string.saturation)).stops(Percent.EVEN_STOPS);
        satRow.slider.setListener((s, v, u) -> setColor(hsv(hueRow.slider.value(), v / 100f), satRow, u));
        pickBox.addView(hueRow, T.lpMargins(this, -1, -2, 0, 16, 0, 0));
        pickBox.addView(satRow, T.lpMargins(this, -1, -2, 0, 12, 0, 0));

        // Hex.
        pickBox.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE, getString(R.string.hex)),
                T.lpMargins(this, -1, -2, 0, 16, 0, 6));
        LinearLayout hexRow = T.row(this);
        hexRow.setBackground(T.outlined(Color.TRANSPARENT, T.OUTLINE, 1, 12, this));
        hexRow.setPadding(T.dp(this, 16), 0, T.dp(this, 8), 0);
        TextView hash = T.text(this, T.Type.BODY_L, T.ON_SURFACE_VARIANT, "#");
        hash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hexRow.addView(hash);
        hex = Dialogs.field(this, "", false, 6);
        hex.setBackground(null);
        hex.setPadding(T.dp(this, 4), 0, 0, 0);
        hex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AllCaps runs on input, so the watcher's uppercase-only pattern accepts typed lowercase
        // hex digits as well.
        hex.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), new InputFilter.AllCaps()});
        hex.setContentDescription(getString(R.string.hex_desc));
        hexRow.addView(hex, new LinearLayout.LayoutParams(0, T.dp(this, 56), 1));
        pickBox.addView(hexRow, T.lp(-1, T.dp(this, 56)));
        hexError = T.text(this, T.Type.LABEL_M, T.ERROR, getString(R.string.hex_error));
        hexError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        hexError.setVisibility(View.GONE);
        pickBox.addView(hexError, T.lpMargins(this, -1, -2, 0, 4, 0, 0));
        hex.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
            @Override public void onTextChanged(CharSequence a, int b, int c, int d) {}
            @Override public void afterTextChanged(Editable e) {
                // Skips the echo of syncPicker's own setText; without this guard each programmatic
                // update would call setColor again.
                if (updating) return;
                String v = e.toString();
                // An empty or partial entry still counts as valid, so the error only shows for a
                // non-hex character; the color is applied only once all six digits are present.
                boolean ok = v.matches("[0-9A-F]*");
                hexError.setVisibility(ok ? View.GONE : View.VISIBLE);
                hexRow.setBackground(T.outlined(Color.TRANSPARENT,
                        ok ? T.OUTLINE : T.ERROR, ok ? 1 : 2, 12, ColorActivity.this));
                // Passing hex as the source keeps syncPicker from rewriting the field while the
                // user is typing in it.
                if (ok && v.length() == 6) setColor(v, hex, true);
            }
        });
        content.addView(pickBox, T.lp(-1, -2));

        if (!slotMode) {
            speedRow = new SliderRow(this, getString(R.string.speed)).stops(Tempo.STOPS);
            speedRow.slider.setListener((s, v, u) -> {
                // Tempo.sx turns the slider's percent into the effect-specific speed value stored
                // in the recipe; rebuild maps it back with Percent.speedOf.
                draft = draft.speed(Tempo.sx(draft.effect, v));
                refreshPreview();
                speedRow.showPercent(v, false);
                liveSend(u);
            });
            content.addView(speedRow, T.lpMargins(this, -1, -2, 0, 24, 0, 0));

            LinearLayout liveRow = T.row(this);
            LinearLayout liveText = T.column(this);
            liveText.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE, getString(R.string.live_test)));
            liveText.addView(T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, getString(R.string.live_test_sub)));
            liveRow.addView(liveText, new LinearLayout.LayoutParams(0, -2, 1));
            live = new NSwitch(this);
            live.setChecked(true);
            live.setContentDescription(getString(R.string.live_test));
            // Turning the switch on sends the current state at once; turning it off sends nothing,
            // and liveSend stays silent from then on.
            live.setListener(on -> { if (on) liveSend(true); });
            liveRow.addView(live);
            content.addView(liveRow, T.lpMargins(this, -1, -2, 0, 16, 0, 16));

            Button save = T.button(this, T.Btn.FILLED, getString(R.string.save_as_recipe), 0);
            save.setOnClickListener(v -> save());
            content.addView(save, T.lp(-1, T.dp(this, 56)));
        } else {
            Button ok = T.button(this, T.Btn.FILLED, getString(R.string.take_color), 0);
            ok.setOnClickListener(v -> {
                // Slot mode never saves; the caller receives the whole edited recipe under the
                // same extra it sent.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_DRAFT, draft.toJson().toString()));
                finish();
            });
            content.addView(ok, T.lpMargins(this, -1, T.dp(this, 56), 0, 24, 0, 0));
            // Removal is offered only for Pacifica with at least two colors, so a recipe is never
            // left with no colors.
            if (EffectCatalog.byName(draft.effect) == EffectCatalog.PACIFICA && draft.colors.size() > 1) {
                Button del = T.button(this, T.Btn.TEXT, getString(R.string.remove_color), 0);
                del.setTextColor(T.ERROR);
                del.setOnClickListener(v -> {
                    draft = RecipeEdit.removeSlot(draft, slot);
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_DRAFT, draft.toJson().toString()));
                    finish();
                });
                content.addView(del, T.lpMargins(this, -1, T.dp(this, 48), 0, 8, 0, 0));
            }
        }
        rebuild();
    }

    /**
     * Malformed JSON is turned into an unchecked IllegalStateException, so a bad draft extra ends
     * onCreate rather than falling back to the default recipe.
     */
    private static JSONObject json(String s) {
        try { return new JSONObject(s); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The keys "draft" and "slot" match the ones onCreate reads from the saved bundle.
        out.putString("draft", draft.toJson().toString());
        out.putInt("slot", slot);
        if (cameraFrame != null) cameraFrame.save(out);
    }

    /**
     * The camera frame is told about host lifecycle changes after resume and before pause and
     * destroy, so it starts after the activity is active and stops before it goes away.
     */
    @Override protected void onResume() { super.onResume(); if (cameraFrame != null) cameraFrame.onHostResume(); }
    @Override protected void onPause() { if (cameraFrame != null) cameraFrame.onHostPause(); super.onPause(); }
    @Override protected void onDestroy() { if (cameraFrame != null) cameraFrame.onHostDestroy(); super.onDestroy(); }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (cameraFrame != null) cameraFrame.onRequestPermissionsResult(code, perms, res);
    }

    /**
     * The request code whose result carries picked colors in a "colors" string array.
     */
    private static final int REQ_CAM = 71;

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // the camera frame gets the result first
        if (cameraFrame != null && cameraFrame.handleActivityResult(req, res, data)) return;
        // Here the views already exist, so the image colors are applied at once instead of
        // deferred.
        if (req == REQ_CAM && res == RESULT_OK && data != null) {
            String[] colors = data.getStringArrayExtra("colors");
            if (colors != null && colors.length > 0) applyImageColors(colors, false);
        }
    }

    /** Shows a still image in the camera frame. */
    public void showStill(Bitmap b) { if (cameraFrame != null) cameraFrame.showImage(b); }

    /**
     * Exposes the frame, which is null only before addImageRow has run in onCreate.
     */
    public CameraColorFrame cameraFrame() { return cameraFrame; }

    /** The draft exactly as it currently is on screen. */
    public Recipe draft() { return draft; }
    /** The active slot. */
    public int slot() { return slot; }

    /** Preview-only: show an image pick in the sky and on the lamps WITHOUT
     *  touching the recipe. */
    public void previewFromImage(String hex) {
        // An input that Recipe.normalizeHex rejects is ignored without any change.
        String norm;
        try {
            norm = Recipe.normalizeHex(hex);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // Only the preview and the lamps see the pick; draft stays unchanged until applyFromImage
        // or a later edit clears the pending value.
        pendingImage = norm;
        refreshPreview();
        // Passes false, so the lamps are told this is not an active change.
        liveSend(false);
    }

    /** Deliberate apply: fills the active slot, moves on to the next slot and
     *  tells which slot was filled. */
    public void applyFromImage(String hex) {
        String norm;
        try {
            norm = Recipe.normalizeHex(hex);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // Clears the preview first, so the sky does not swap the pending color in on top of the
        // new color just written.
        pendingImage = null;
        // Captured before pickFromImage moves the selection forward, so the message names the slot
        // that was actually filled.
        int taken = slot;
        pickFromImage(norm);
        Snack.show(this, getString(R.string.image_color_applied_slot, taken + 1), null, null);
    }

    public void pickFromImage(String hex) {
        String norm;
        try {
            norm = Recipe.normalizeHex(hex);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        int max = maxColorSlots();
        // Pulls a stale selection back to slot 0, for example after an effect change reduced the
        // slot count.
        if (slot < 0 || slot >= max) slot = 0;
        draft = RecipeEdit.withColor(draft, slot, norm);
        // Moves to the next slot, but stays on the last one. With three slots and slot 2 selected,
        // repeated picks keep overwriting slot 2.
        if (slot < max - 1) slot++;
        rebuild();
        liveSend(true);
    }

    /** Fills the slots in order from the given colors, selects the last one
     *  filled and sends the result. */
    public void fillSlots(List<String> colors) {
        if (colors == null || colors.isEmpty()) return;
        int max = maxColorSlots();
        // Extra colors are dropped. With five colors and three slots, only the first three are
        // used and slot ends at 2.
        int n = Math.min(max, colors.size());
        for (int i = 0; i < n; i++) {
            // A color that fails normalization leaves that slot as it was, but still uses up its
            // index, so later colors keep their positions.
            try { draft = RecipeEdit.withColor(draft, i, Recipe.normalizeHex(colors.get(i))); }
            catch (IllegalArgumentException ignored) {}
        }
        slot = Math.min(max - 1, Math.max(0, n - 1));
        pendingImage = null;
        rebuild();
        liveSend(true);
    }

    /** The effect's own slot count, kept between one and three. */
    private int maxColorSlots() {
        EffectCatalog eff = EffectCatalog.byName(draft.effect);
        // An effect the catalog does not know is treated as having three slots; any effect's own
        // count is clamped to the range 1 to 3.
        return Math.min(3, Math.max(1, eff == null ? 3 : eff.slots));
    }

    private void label(LinearLayout parent, String text) {
        parent.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE, text),
                T.lpMargins(this, -1, -2, 0, 20, 0, 10));
    }

    /** Color at the given hue and saturation with full brightness, as a six-digit hex string. */
    private static String hsv(float hue, float sat) {
        // Saturation outside 0 to 1 is clamped and brightness is fixed at 1. Hue 0 with saturation
        // 1 gives FF0000, with the alpha byte masked off before formatting.
        float s = Math.max(0f, Math.min(1f, sat));
        return String.format(Locale.ROOT, "%06X", Color.HSVToColor(new float[]{hue, s, 1}) & 0xFFFFFF);
    }

    private String current() {
        List<String> c = RecipeEdit.slots(draft);
        // A recipe with no colors still gives the pickers a fixed color to show.
        if (c.isEmpty()) return "00FF60";
        // Clamps to the last real color, so an empty slot that is selected shows the last filled
        // color.
        return c.get(Math.min(slot, c.size() - 1));
    }

    /**
     * Redraws everything that depends on draft: the slot cards, the curated swatches, the speed
     * slider, all color pickers and the preview. Use it after any change to structure or
     * selection.
     */
    private void rebuild() {
        EffectCatalog eff = EffectCatalog.byName(draft.effect);
        Choice picker = pattern;
        if (picker != null) picker.select(draft.effect);
        // The speed row is hidden for the NONE effect, because nothing moves.
        if (speedRow != null)
            speedRow.setVisibility(eff == EffectCatalog.NONE ? View.GONE : View.VISIBLE);

        // One labeled card per color slot of the effect.
        optionBox.removeAllViews();
        label(optionBox, getString(eff == EffectCatalog.BREATHE
                ? R.string.light_and_ground : R.string.color_slots));
        LinearLayout row = T.row(this);
        List<String> colors = RecipeEdit.slots(draft);
        int maxSlots = maxColorSlots();

        for (int i = 0; i < colors.size(); i++) {
            String roleLabel = eff == EffectCatalog.BREATHE
                    ? getString(i == 0 ? R.string.slot_light : R.string.slot_ground)
                    : getString(R.string.slot_color, i + 1);
            boolean selected = i == slot;
            final int k = i;
            View v = Swatches.slot(this, colors.get(i), roleLabel, selected,
                    getString(selected ? R.string.slot_desc_selected : R.string.slot_desc_change,
                            roleLabel, colors.get(i)),
                    q -> { slot = k; rebuild(); });
            row.addView(v, T.lpMargins(this, -2, -2, 0, 0, 14, 0));
        }
        if (!slotMode) {
            // Only the normal editor offers empty slots up to the effect's limit; slot mode shows
            // just the colors the recipe has.
            for (int j = colors.size(); j < maxSlots; j++) {
                String roleLabel = getString(R.string.slot_empty);
                boolean selected = j == slot;
                final int k = j;
                View v = Swatches.emptySlot(this, roleLabel, selected,
                        getString(R.string.slot_desc_empty, j + 1), q -> { slot = k; rebuild(); });
                row.addView(v, T.lpMargins(this, -2, -2, 0, 0, 14, 0));
            }
        }
        optionBox.addView(row);
        pickBox.setVisibility(View.VISIBLE);

        // Curated aurora swatches.
        curatedRow.removeAllViews();
        for (int i = 0; i < Proposals.CURATED_HEX.length; i++) {
            String name = getString(Proposals.CURATED_NAMES[i]);
            String m = Proposals.CURATED_HEX[i];
            // The selection mark is set by comparing with current() ignoring case, since curated
            // and stored hexes may differ in case.
            View sw = Swatches.swatch(this, m, m.equalsIgnoreCase(current()), Color.TRANSPARENT, 48);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, T.dp(this, 48), 1);
            if (i > 0) lp.setMarginStart(T.dp(this, 8));
            sw.setLayoutParams(lp);
            sw.setContentDescription(name + " #" + m);
            // A null source makes setColor do a full rebuild, which moves the selection mark to
            // the swatch that was tapped.
            sw.setOnClickListener(v -> setColor(m, null, true));
            curatedRow.addView(sw);
        }

        if (speedRow != null) {
            int pct = Percent.speedOf(draft.effect, draft.speed);
            speedRow.showPercent(pct, false);
            speedRow.slider.setValue(pct);
        }
        syncPicker(null);
        refreshPreview();
    }

    /**
     * Writes m into the active slot. A non-null source is the control the user is working, which
     * is left untouched so its drag or typing is not disturbed.
     */
    private void setColor(String m, Object source, boolean activeChange) {
        pendingImage = null;
        draft = RecipeEdit.withColor(draft, slot, m);
        if (source == null) {
            rebuild();
            liveSend(activeChange);
            return;
        }
        // Data-driven editing does not rebuild the focused input; repair every other copy.
        syncPicker(source);
        refreshSlots();
        refreshPreview();
        liveSend(activeChange);
    }

    /** Recolor the slot cards in place instead of rebuilding the row. */
    private void refreshSlots() {
        // Assumes the layout that rebuild creates: each card is a LinearLayout whose first child
        // is the swatch that gets repainted.
        if (optionBox.getChildCount() < 2) return;
        LinearLayout row = (LinearLayout) optionBox.getChildAt(1);
        List<String> colors = RecipeEdit.slots(draft);
        for (int i = 0; i < colors.size() && i < row.getChildCount(); i++) {
            View sw = ((LinearLayout) row.getChildAt(i)).getChildAt(0);
            GradientDrawable bg = T.rect(T.parseHex(colors.get(i)), 12, this);
            // The selected card gets a 3dp solid outline; the others get a 1dp outline at 18
            // percent alpha.
            bg.setStroke(T.dp(this, i == slot ? 3 : 1),
                    i == slot ? T.ON_SURFACE : T.withAlpha(T.ON_SURFACE, .18f));
            T.clickable(sw, bg, 12);
        }
    }

    private void syncPicker(Object source) {
        float[] hsv = new float[3];
        Color.colorToHSV(T.parseHex(current()), hsv);
        // Set for the whole update so the hex watcher stays silent; it must be reset at the end,
        // or typed hex input would be ignored from then on.
        updating = true;
        if (source != wheel) wheel.setColor(hsv[0], hsv[1]);
        if (source != hueRow) hueRow.slider.setValue(Math.round(hsv[0]));
        // Saturation is stored in 0 to 1 and shown on a 0 to 100 slider, so 0.5 becomes 50.
        if (source != satRow) satRow.slider.setValue(Math.round(hsv[1] * 100));
        // The labels are drawn from the sliders' values, so they stay right even when the slider
        // itself was the source and was not rewritten.
        hueRow.showText(Math.round(hueRow.slider.value()) + "°",
                getString(R.string.degrees_spoken, Math.round(hueRow.slider.value())));
        satRow.showPercent(satRow.slider.value(), false);
        if (source != hex) {
            hex.setText(current().toUpperCase(Locale.ROOT));
            // A programmatic value is always valid hex, so any old error message is cleared with
            // it.
            hexError.setVisibility(View.GONE);
            ((View) hex.getParent()).setBackground(T.outlined(Color.TRANSPARENT, T.OUTLINE, 1, 12, this));
        }
        updating = false;
    }

    /** The sky always shows the applied configuration. While a camera pick is
     *  a pending preview that one slot is swapped temporarily - never persisted. */
    private void refreshPreview() {
        // preview exists only in the normal editor; in slot mode nothing is drawn.
        if (preview == null) return;
        Recipe shown = draft;
        if (pendingImage != null) {
            try {
                // The swap goes into a local copy; draft is never changed here, and if the swap
                // fails the applied recipe is shown instead.
                shown = RecipeEdit.withColor(shown, slot, pendingImage);
            } catch (RuntimeException ignored) {}
        }
        preview.setSpec(Looks.of(shown));
    }

    private List<Lamp> sendTargets() {
        List<Lamp> out = new ArrayList<>();
        for (Lamp lamp : ctl.targets())
            if (ctl.memory.get(lamp.id).reachable) out.add(lamp);
        return out;
    }

    /* ---------- "Image color" - camera color picking ---------- */

    private void addImageRow(LinearLayout box, Bundle saved) {
        TextView section = T.text(this, T.Type.TITLE_M, T.ON_SURFACE,
                getString(R.string.image_color));
        Compat.heading(section);
        box.addView(section, T.lpMargins(this, -1, -2, 0, 28, 0, 8));
        cameraFrame = new CameraColorFrame(this, new CameraColorFrame.Host() {
            @Override public void onColorPreview(String hex) { previewFromImage(hex); }
            @Override public void onColorApply(String hex) { applyFromImage(hex); }
            @Override public void onFillSlots(List<String> colors) { fillSlots(colors); }
        });
        box.addView(cameraFrame, T.lp(-1, -2));
        // A restored camera state takes priority; the open-camera extra applies only on a fresh
        // start.
        if (saved != null) {
            cameraFrame.restore(saved);
        } else if (getIntent().getBooleanExtra(EXTRA_OPEN_CAMERA, false)) {
            // straight into the camera screen; its colors come back under REQ_CAM
            startActivityForResult(new Intent(this, CameraColorActivity.class)
                    .putExtra(EXTRA_DRAFT, draft.toJson().toString())
                    .putExtra(CameraColorActivity.EXTRA_LAMP_ON,
                            StageModel.power(ctl.snaps(sendTargets())) != StageModel.Power.OFF),
                    REQ_CAM);
        }
    }

    private void applyImageColors(String[] colors, boolean deferred) {
        List<String> hexes = new ArrayList<>();
        for (String c : colors) {
            try { hexes.add(Recipe.normalizeHex(c)); } catch (IllegalArgumentException ignored) {}
        }
        if (hexes.isEmpty()) return;
        // Set only when empty, so after several image applies in a row, undo still goes back to
        // the recipe from before the first one.
        if (undoDraft == null) undoDraft = draft;
        int max = maxColorSlots();
        // Keeps only as many colors as the effect has slots; with four colors and a two-slot
        // effect, the snackbar reports 2.
        if (hexes.size() > max) hexes = new ArrayList<>(hexes.subList(0, max));
        final int taken = hexes.size();
        // Store the exact returned colors on the existing recipe path.
        Recipe replaced = Recipe.withColors(draft.id, draft.name, draft.effect,
                draft.speed, hexes.toArray(new String[0]));
        if (draft.intensity != null) replaced = replaced.intensity(draft.intensity);
        if (draft.brightness != null) replaced = replaced.brightness(draft.brightness);
        draft = replaced;
        slot = 0;
        // from onCreate the views are not built yet
        if (deferred) {
            // Waits for the views that rebuild needs; the snackbar and live send wait with it.
            root.post(() -> { rebuild(); liveSend(true); snackApplied(taken); });
        } else {
            rebuild();
            liveSend(true);
            snackApplied(taken);
        }
    }

    private void snackApplied(int taken) {
        // Offers undo for one image apply; 6000 is passed as the last argument, along with the
        // undo action.
        Snack.show(this,
                getResources().getQuantityString(R.plurals.image_color_applied, taken, taken),
                getString(R.string.action_undo), this::undoImageColors, 6000);
    }

    private void undoImageColors() {
        // Only one level: undoDraft is cleared after use, so a second tap does nothing.
        if (undoDraft == null) return;
        draft = undoDraft;
        undoDraft = null;
        slot = 0;
        rebuild();
        liveSend(true);
    }

    private void liveSend(boolean activeChange) {
        // Slot mode never talks to the lamps, and the normal editor does so only while the live
        // switch is on.
        if (slotMode || live == null || !live.isChecked()) return;
        // Show the value you are touching right now, without changing the saved recipe.
        Recipe preview = draft;
        // The same temporary swap as in refreshPreview, so the lamps and the sky show the same
        // colors.
        if (pendingImage != null) try {
            preview = RecipeEdit.withColor(preview, slot, pendingImage);
        } catch (RuntimeException ignored) {}
        List<Lamp> targets = sendTargets();
        if (targets.isEmpty()) return;
        ctl.live(preview, targets, activeChange);
    }

    private void save() {
        // The validator rejects a name that is empty after trimming; the name is limited to 32
        // characters.
        Dialogs.input(this, getString(R.string.save_as_recipe), getString(R.string.save_recipe_body),
                getString(R.string.field_name), "", false, 32, getString(R.string.action_save),
                v -> v.trim().isEmpty() ? getString(R.string.error_name_empty) : null,
                (v, d, b) -> {
                    // The saved copy gets a fresh id and the trimmed name, so saving never
                    // overwrites the recipe the draft came from.
                    Recipe r = draft.renamed(ctl.recipes.newId(), v.trim());
                    ctl.recipes.save(r);
                    d.dismiss();
                    Snack.later(getString(R.string.saved_named, v.trim()));
                    // The snackbar is queued with Snack.later, so it can still appear after this
                    // screen has closed.
                    finish();
                });
    }

    /**
     * Does nothing, so outside changes reported through this callback do not redraw the editor.
     */
    @Override public void onChanged() {}
}
