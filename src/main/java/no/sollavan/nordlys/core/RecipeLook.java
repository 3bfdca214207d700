/*
 * Derives everything the screens show for a recipe without changing it: scene, short name,
 * animation pattern, preview colours and text lines. Special recipe kinds are checked first and in
 * a fixed order: custom recipes, then NordlichtLangsam, SlowBlend and SunFade. Only after them do
 * the plain effect and colour rules apply. Palette preview colours live in a static table keyed by
 * normalized palette name, which RecipeColors also uses for palette conversion. Relief recipes are
 * the five ids in RELIEF_WORD and get their own scene and word.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.sollavan.nordlys.R;

/** Derived visual conventions: scene, short name, animation pattern, preview
 * colours and description lines of a recipe. */
public final class RecipeLook {
  public enum Pattern { CURTAIN, WAVES, BREATHE, FLOW }

  /**
   * Filled once in the static block and only read afterwards. Its lists come from Arrays.asList
   * and are returned directly, so callers get shared fixed-size lists.
   */
  private static final Map<String, List<String>> PALETTE_PREVIEW = new HashMap<>();
  /**
   * Returned for unknown palettes and colourless recipes; shared and fixed-size like the preview
   * lists.
   */
  private static final List<String> FALLBACK = Arrays.asList("5EE3A8");
  private static final Map<String, Integer> SHORT_RES = Map.of(
      "klassisk", R.string.short_klassisk,
      "vorhang", R.string.short_vorhang,
      "wellen", R.string.short_wellen,
      "polarnacht", R.string.short_polarnacht,
      "atmen", R.string.short_atmen);
  private static final Map<String, String> SHORT_FIXED = Map.of(
      "hamnoy", "Hamnøy",
      "reinebringen", "Reine",
      "skagsanden", "Skagsanden",
      "haukland", "Haukland",
      "lyngen", "Lyngen");
  private static final Map<String, Integer> RELIEF_WORD = Map.of(
      "hamnoy", R.string.relief_hamnoy,
      "reinebringen", R.string.relief_reinebringen,
      "skagsanden", R.string.relief_skagsanden,
      "haukland", R.string.relief_haukland,
      "lyngen", R.string.relief_lyngen);

  /**
   * The same five ids as RELIEF_WORD, exposed in this order for iteration.
   */
  public static final String[] RELIEF_IDS = {
      "hamnoy", "reinebringen", "skagsanden", "haukland", "lyngen"
  };

  static {
    // Preview colours for the known palette names.
    PALETTE_PREVIEW.put("aurora", Arrays.asList("12E08C", "3DF5B0", "0FB98A", "59E8C8"));
    PALETTE_PREVIEW.put("aurora2", Arrays.asList("2EE59D", "4CD7D0", "A874FF", "E07BD6"));
    PALETTE_PREVIEW.put("ocean", Arrays.asList("1A4A9A", "2D7FE0", "25B8CF"));
    PALETTE_PREVIEW.put("atlantica", Arrays.asList("1FA0C8", "22D39A", "0E6FB5"));
    PALETTE_PREVIEW.put("breeze", Arrays.asList("3AC9C4", "1C8E9E", "8FE8E0"));
    PALETTE_PREVIEW.put("sunset", Arrays.asList("FF6800", "B31600", "A71612", "640067", "100082"));
  }

  private RecipeLook() {}

  /** Whether the recipe id has its own relief scene. */
  public static boolean isRelief(String recipeId) {
    return recipeId != null && RELIEF_WORD.containsKey(recipeId);
  }

  public static String reliefPlaceName(String recipeId) {
    if ("hamnoy".equals(recipeId)) return "Hamnøy";
    if ("reinebringen".equals(recipeId)) return "Reinebringen";
    if ("skagsanden".equals(recipeId)) return "Skagsanden";
    if ("haukland".equals(recipeId)) return "Haukland";
    if ("lyngen".equals(recipeId)) return "Lyngen";
    // Unknown ids come back unchanged and null gives an empty string. The place name for
    // reinebringen is longer than its short name "Reine".
    return recipeId == null ? "" : recipeId;
  }

  public static String scene(Recipe recipe) {
    // Relief ids use their own scene; every other recipe shares "grat".
    if (isRelief(recipe.id)) return recipe.id;
    return "grat";
  }

  public static String shortName(Recipe recipe) {
    // Lookup order: the custom short name, then the localized resource, then the fixed place name,
    // then the recipe's own name.
    String custom = CustomRecipes.shortName(recipe.id);
    if (custom != null) return custom;
    Integer res = SHORT_RES.get(recipe.id); if (res != null) return Txt.get(res);
    String fixed = SHORT_FIXED.get(recipe.id); if (fixed != null) return fixed;
    return recipe.name;
  }

  public static Pattern pattern(Recipe recipe) {
    // Custom recipes are matched before NordlichtLangsam, SlowBlend and SunFade, so their group
    // decides the pattern even when they also match those.
    if (CustomRecipes.is(recipe)) {
      CustomRecipes.Spec spec = CustomRecipes.find(recipe.id);
      // Only the "sonne" group breathes; other custom recipes show the curtain.
      return spec != null && "sonne".equals(spec.group)
          ? Pattern.BREATHE : Pattern.CURTAIN;
    }
    if (NordlichtLangsam.is(recipe)) return Pattern.FLOW;
    // Slow blends and sun fade profiles only change colour slowly.
    if (SlowBlend.is(recipe) || SunFade.isProfile(recipe)) return Pattern.BREATHE;
    EffectCatalog effect = EffectCatalog.byName(recipe.effect);
    // Unknown effects show the curtain, and None shows flow.
    if (effect == null) return Pattern.CURTAIN;
    switch (effect) {
      case NONE: return Pattern.FLOW;
      case PACIFICA: return Pattern.WAVES;
      case BREATHE: return Pattern.BREATHE;
      case FLOW:
      case FLOW_STRIPES: return Pattern.FLOW;
      default: return Pattern.CURTAIN;
    }
  }

  public static List<String> paletteColors(String palette) {
    // The name is normalized first so spelling variants hit the same entry.
    List<String> result = PALETTE_PREVIEW.get(NameResolver.normalize(palette));
    return result == null ? FALLBACK : result;
  }

  /** Colours for the start-screen dots. */
  public static List<String> previewColors(Recipe recipe) {
    if (CustomRecipes.is(recipe)) {
      int[] rgb = CustomRecipes.colorsAt(recipe.id, CustomRecipes.stillSec(recipe.id));
      // The custom colours at the still moment are shown in the order second, first, third, masked
      // to 24-bit RGB.
      return Arrays.asList(
          String.format(Locale.ROOT, "%06X", rgb[1] & 0xFFFFFF),
          String.format(Locale.ROOT, "%06X", rgb[0] & 0xFFFFFF),
          String.format(Locale.ROOT, "%06X", rgb[2] & 0xFFFFFF));
    }
    if (NordlichtLangsam.is(recipe)) {
      List<String> colors = new ArrayList<>();
      // Collects colours from all phases, without black and duplicates, in order of first
      // appearance.
      for (String[] phase : NordlichtLangsam.COLORS)
        for (String hex : phase) if (!hex.equals("000000") && !colors.contains(hex))
          colors.add(hex);
      return colors;
    }
    if (recipe.palette != null) return paletteColors(recipe.palette);
    List<String> colors = new ArrayList<>();
    // Black is left out, so a recipe with only black shows FALLBACK.
    for (String hex : recipe.colors) if (!hex.equals("000000")) colors.add(hex);
    return colors.isEmpty() ? FALLBACK : colors;
  }

  public static String speedText(Recipe r) {
    if (EffectCatalog.isNone(r.effect)) return "";
    // Still recipes show the still text, except slow blends and NordlichtLangsam, which show their
    // percent.
    if (StatePayloads.isStill(r) && !SlowBlend.is(r) && !NordlichtLangsam.is(r))
      return Txt.get(R.string.speed_still, 0);
    return Txt.get(R.string.percent, Percent.speedOf(r.effect, r.speed));
  }

  public static String langsamLine(NordlichtLangsam.Settings settings) {
    // Without settings the line shows 5 minutes.
    return Txt.get(R.string.nordlicht_langsam_line_min,
        settings == null ? 5 : settings.minutes);
  }

  /** Second line on the start screen, including the speed. */
  public static String subline(Recipe recipe) {
    if (CustomRecipes.is(recipe)) return CustomRecipes.subline(recipe.id);
    if (SunFade.isProfile(recipe))
      return Txt.get(R.string.sun_fade_line, 15);
    if (NordlichtLangsam.is(recipe)) return Txt.get(R.string.nordlicht_langsam_line);
    if (SlowBlend.is(recipe))
      return Txt.get(R.string.slow_effect_word) + " · "
          + Txt.plural(R.plurals.n_colors, recipe.colors.size()) + " · "
          + Txt.get(R.string.percent, Percent.speedOf(recipe.effect, recipe.speed));
    String colors = recipe.palette != null ? recipe.palette : Txt.get(R.string.own_colors);
    Recipe original = BuiltInRecipes.find(recipe.id);
    // The relief word replaces the colour text only when the recipe equals its built-in default
    // exactly; adjusted relief recipes show their palette or own colours.
    if (isRelief(recipe.id) && original != null && original.equals(recipe))
      colors = Txt.get(RELIEF_WORD.get(recipe.id));
    // None has no speed, so the line ends after the colours.
    if (EffectCatalog.isNone(recipe.effect))
      return EffectCatalog.label(recipe.effect) + " · " + colors;
    return EffectCatalog.label(recipe.effect) + " · " + colors + " · " + speedText(recipe);
  }

  /**
   * Second line of the recipe list - deliberately without the speed
   * percentage. {@link #subline} is the variant with speed.
   */
  public static String listLine(Recipe recipe) {
    if (CustomRecipes.is(recipe)) return CustomRecipes.subline(recipe.id);
    if (SunFade.isProfile(recipe))
      return Txt.get(R.string.sun_fade_line, 15);
    if (NordlichtLangsam.is(recipe))
      return Txt.get(R.string.nordlicht_langsam_line);
    if (SlowBlend.is(recipe))
      return Txt.get(R.string.slow_effect_word) + " · "
          + Txt.plural(R.plurals.n_colors, recipe.colors.size());
    // A palette recipe names its palette instead of a colour count.
    if (recipe.palette != null) return EffectCatalog.label(recipe.effect)
        + " · " + recipe.palette;
    return EffectCatalog.label(recipe.effect) + " · "
        + Txt.plural(R.plurals.n_colors, recipe.colors.size());
  }
}
