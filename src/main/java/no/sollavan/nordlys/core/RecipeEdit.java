/*
 * Edits a recipe for the WLED engine and rebuilds it through keep, which carries intensity,
 * brightness and the built-in flag into the new instance. Colour edits go through slots and colors
 * and keep the effect and speed. withEffect alone changes the effect, the speed and the slot
 * count. intensityOf and startLine read the result for display.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;

/** The WLED engine edit for one recipe: exact colour slots that fit the current
 * effect, effect change keeping the reachable speed, the intensity default.
 * Pure colour mutation without effect change(replace/add/remove MUST NOT change
 * {@code speed/intensity}); the effect change maps deliberately. */
public final class RecipeEdit {
  public static final String BREATHE_GROUND_DEFAULT = "000000";

  /** FX intensity used when a recipe stores none: the WLED default. */
  public static final int WLED_DEFAULT_INTENSITY = 128;

  private RecipeEdit() {}

  /** Engine effect change: WLED name + mapped speed + at most as many colours
   * as the target effect has slots. */
  public static Recipe withEffect(Recipe recipe, EffectCatalog to) {
    // Speed moves by percent: the percent of the current speed on the old effect is mapped to the
    // same percent on the target effect, and a None target gets 0.
    int speed = to == EffectCatalog.NONE ? 0
        : EffectCatalog.isNone(recipe.effect)
            /* From None a speedless recipe has no percent speed to keep -
             * take the effect's value for speed 1 instead. */
            ? Percent.speedToValue(to.wledName, Percent.speedOf(to.wledName, 1))
            : Percent.speedToValue(to.wledName, Percent.speedOf(recipe.effect, recipe.speed));
    List<String> colors = new ArrayList<>(RecipeColors.withoutPalette(recipe).colors);
    if (colors.isEmpty()) colors.add("00FF60");
    // Colours beyond the target's slot count are dropped from the end, but at least one is kept: a
    // three-colour recipe moving to a two-slot effect loses its third colour.
    int wanted = Math.max(1, to.slots);
    while (colors.size() > wanted) colors.remove(colors.size() - 1);
    Recipe changed = keep(recipe, Recipe.withColors(recipe.id, recipe.name, to.wledName,
        speed, colors.toArray(new String[0])));
    // Flow Stripes always runs at intensity 255; leaving it with exactly 255 clears the value, so
    // intensityOf falls back to 128.
    if (to == EffectCatalog.FLOW_STRIPES) return changed.intensity(255);
    if (EffectCatalog.byName(recipe.effect) == EffectCatalog.FLOW_STRIPES
        && to != EffectCatalog.FLOW_STRIPES && recipe.intensity != null
        && recipe.intensity == 255) return changed.intensity(null);
    return changed;
  }

  /** Explicitly converts the palette of an older recipe into exact colours. */
  @Deprecated
  public static Recipe withPalette(Recipe recipe, String palette) {
    List<String> colors = RecipeColors.fromPalette(palette);
    return keep(recipe, Recipe.withColors(recipe.id, recipe.name, recipe.effect,
        recipe.speed, colors.toArray(new String[0])));
  }

  public static List<String> slots(Recipe recipe) {
    List<String> result = new ArrayList<>(recipe.colors);
    // A one-colour Breathe recipe shows a second slot holding the black ground.
    if (EffectCatalog.byName(recipe.effect) == EffectCatalog.BREATHE
        && result.size() == 1) result.add(BREATHE_GROUND_DEFAULT);
    return result;
  }

  public static Recipe withColor(Recipe recipe, int slot, String hex) {
    List<String> colors = slots(recipe);
    String normalized = Recipe.normalizeHex(hex);
    // A slot at or beyond the end appends. On a one-colour Breathe recipe even an edit of slot 0
    // stores the ground as a second colour, because slots added it.
    if (slot < colors.size()) colors.set(slot, normalized);
    else colors.add(normalized);
    return colors(recipe, colors);
  }

  public static boolean canAdd(Recipe recipe) {
    EffectCatalog effect = EffectCatalog.byName(recipe.effect);
    // Adding needs a known effect with at least three slots and fewer palette-free colours than
    // slots.
    return effect != null && effect.slots >= 3 &&
        RecipeColors.withoutPalette(recipe).colors.size() < effect.slots;
  }

  public static Recipe addSlot(Recipe recipe, String hex) {
    if (!canAdd(recipe)) return recipe;
    List<String> colors = new ArrayList<>(recipe.colors);
    colors.add(Recipe.normalizeHex(hex));
    return colors(recipe, colors);
  }

  public static Recipe removeSlot(Recipe recipe, int slot) {
    // The last remaining colour cannot be removed, and an out-of-range slot leaves the recipe
    // unchanged.
    if (recipe.colors.size() <= 1 || slot >= recipe.colors.size()) return recipe;
    List<String> colors = new ArrayList<>(recipe.colors);
    colors.remove(slot);
    return colors(recipe, colors);
  }

  public static int intensityOf(Recipe recipe) {
    return recipe.intensity == null ? WLED_DEFAULT_INTENSITY : recipe.intensity;
  }

  /** Whether the current recipe differs from the given default snapshot. */
  public static boolean adjusted(Recipe current, Recipe def) {
    // Any difference counts, including intensity or brightness; a null current recipe is never
    // adjusted.
    return current != null && !current.equals(def);
  }

  /** Start line beneath the dots: "<effect> · N colors · P%", flagged
   * as adjusted when it differs from the default. */
  public static String startLine(Recipe current, Recipe def) {
    // The colour count is taken after palette removal, so a palette recipe shows its count of up
    // to three preview colours.
    Recipe visible = RecipeColors.withoutPalette(current);
    String colors = Txt.plural(R.plurals.n_colors, visible.colors.size());
    String line = EffectCatalog.label(current.effect) + " · " + colors + " · "
        + Txt.get(R.string.percent, Percent.speedOf(current.effect, current.speed));
    return Txt.get(adjusted(current, def) ? R.string.start_line_adjusted : R.string.start_line, line);
  }

  private static Recipe colors(Recipe recipe, List<String> colors) {
    return keep(recipe, Recipe.withColors(recipe.id, recipe.name, recipe.effect,
        recipe.speed, colors.toArray(new String[0])));
  }

  private static Recipe keep(Recipe source, Recipe next) {
    next = next.intensity(source.intensity).brightness(source.brightness);
    return source.builtIn ? next.asBuiltIn() : next;
  }

}
