/*
 * Reduces recipe colours to at most three explicit hex values and derives what depends on them:
 * the three preview dots, darker shades and the WLED palette id. withoutPalette is the entry point
 * most other methods call first. It fills a colourless recipe from the palette preview colours in
 * RecipeLook via upToThree, and falls back to FALLBACK. gradientId and pal ask a NameResolver for
 * a palette id, and colorsFromJson applies the same reduction to imported JSON.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Up to three user colors, no palette symbol. Palette ids remain only as
 * a technical WLED control for gradient effects. */
public final class RecipeColors {
    public static final String BLACK = "000000";
    public static final String FALLBACK = "00FF60";
    public static final String WHITE = "FFFFFF";
    // Tried in this order. Missing names fail fast instead of
    // silently using the wrong WLED palette id.
    public static final String[] GRADIENT_NAMES = {
        "Colors 1&2&3",
        "* Colors 1&2&3",
        "Color Gradient",
        "* Color Gradient",
        "Set Colors",
    };

    private RecipeColors() {}

    /** Returns the recipe with up to three explicit colors and no palette.
     * Palette-only recipes get the palette's preview colors. */
    public static Recipe withoutPalette(Recipe recipe) {
        if (recipe == null) return null;
        // A palette-free recipe that has colours is returned as is, so its list is not cut to
        // three or stripped of black here.
        if (recipe.palette == null && !recipe.colors.isEmpty()) return recipe;
        List<String> colors = new ArrayList<>(recipe.colors);
        // Only a recipe without colours takes the palette's preview colours; when both exist, the
        // explicit colours win.
        if (colors.isEmpty()) colors.addAll(fromPalette(recipe.palette));
        if (colors.isEmpty()) colors.add(FALLBACK);
        List<String> reduced = upToThree(colors);
        Recipe converted = Recipe.withColors(recipe.id, recipe.name, recipe.effect,
            recipe.speed, reduced.toArray(new String[0])).intensity(recipe.intensity)
            .brightness(recipe.brightness);
        // Rebuilding through Recipe.withColors drops the built-in flag unless it is set again
        // here, just as intensity and brightness are carried over above.
        return recipe.builtIn ? converted.asBuiltIn() : converted;
    }

    public static List<String> fromPalette(String palette) {
        return upToThree(RecipeLook.paletteColors(palette));
    }

    public static int gradientId(NameResolver resolver) {
        // The first name the resolver knows wins; a negative id means the name is unknown.
        for (String name : GRADIENT_NAMES) {
            int id = resolver.paletteId(name);
            if (id >= 0) return id;
        }
        throw new UnknownNameException(UnknownNameException.Kind.PALETTE, "Color Gradient");
    }

    public static int pal(Recipe recipe, NameResolver resolver) {
        Recipe three = withoutPalette(recipe);
        // Breathe runs on palette 0; every other effect needs a gradient palette, so an
        // unresolvable name throws here.
        return EffectCatalog.byName(three.effect) == EffectCatalog.BREATHE ? 0 : gradientId(resolver);
    }

    public static List<String> upToThree(List<String> input) {
        List<String> result = new ArrayList<>();
        // Blank and unparsable entries, black and duplicates are dropped, and the order of first
        // appearance is kept.
        if (input != null) for (String raw : input) {
            if (raw == null || raw.isBlank()) continue;
            try {
                String hex = Recipe.normalizeHex(raw);
                if (!BLACK.equals(hex) && !result.contains(hex)) result.add(hex);
            } catch (IllegalArgumentException ignored) {}
        }
        if (result.isEmpty()) result.add(FALLBACK);
        if (result.size() <= 3) return result;
        // More than three colours keep the first, middle and last: five give indices 0, 2 and 4,
        // four give 0, 2 and 3.
        return List.of(result.get(0), result.get(result.size() / 2),
            result.get(result.size() - 1));
    }

    public static String shade(String hex, float amount) {
        int color = Integer.parseInt(Recipe.normalizeHex(hex), 16);
        // The amount is clamped to 0..1, so shade can only darken: "FF8040" at 0.5 gives 128, 64
        // and 32, which is "804020".
        float factor = Math.max(0f, Math.min(1f, amount));
        int r = clamp(Math.round(((color >> 16) & 0xFF) * factor));
        int g = clamp(Math.round(((color >> 8) & 0xFF) * factor));
        int b = clamp(Math.round((color & 0xFF) * factor));
        String value = String.format(Locale.ROOT, "%06X", (r << 16) | (g << 8) | b);
        // A result of exactly WHITE, only possible from a WHITE input at amount 1, is replaced by
        // E0E0E0 so it no longer matches WHITE.
        return WHITE.equals(value) ? "E0E0E0" : value;
    }

    public static boolean isWhite(String hex) {
        try {
            return WHITE.equals(Recipe.normalizeHex(hex));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /** Always exactly three dot colors; black only as Breathe ground. */
    public static List<String> col3(Recipe recipe) {
        Recipe three = withoutPalette(recipe);
        List<String> useful = new ArrayList<>();
        for (String raw : three.colors) {
            String color = Recipe.normalizeHex(raw);
            // Black survives only for Breathe, where it is the dark ground of the breathing.
            if (!BLACK.equals(color) || EffectCatalog.byName(three.effect) == EffectCatalog.BREATHE)
                useful.add(color);
        }
        if (useful.isEmpty()) useful.add(FALLBACK);
        boolean breathe = EffectCatalog.byName(three.effect) == EffectCatalog.BREATHE;
        List<String> dots = new ArrayList<>(3);
        // Breathe gives colour, ground or black, then black. A single colour "808080" on any other
        // effect gives "808080", "4F4F4F" (62%) and "2D2D2D" (35%).
        if (breathe) {
            dots.add(useful.get(0));
            dots.add(useful.size() > 1 ? useful.get(1) : BLACK);
            dots.add(BLACK);
        } else if (useful.size() >= 3) {
            dots.add(useful.get(0));
            dots.add(useful.get(1));
            dots.add(useful.get(2));
        } else if (useful.size() == 2) {
            dots.add(useful.get(0));
            dots.add(useful.get(1));
            // Two colours repeat the second at 55% as the third dot.
            dots.add(shade(useful.get(1), 0.55f));
        } else {
            dots.add(useful.get(0));
            dots.add(shade(useful.get(0), 0.62f));
            dots.add(shade(useful.get(0), 0.35f));
        }
        return dots;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** Import compatibility: keep an old palette as up to three real colors. */
    public static List<String> colorsFromJson(JSONObject object) {
        List<String> result = new ArrayList<>();
        JSONArray colors = object.optJSONArray("colors");
        if (colors != null) for (int i = 0; i < colors.length(); i++) {
            String value = colors.optString(i, "");
            // Empty and invalid entries are skipped, and the palette is read only when no colour
            // survives.
            if (!value.isEmpty()) try {
                result.add(Recipe.normalizeHex(value));
            } catch (IllegalArgumentException ignored) {}
        }
        if (result.isEmpty()) {
            String palette = object.optString("palette", "");
            if (!palette.isBlank()) result.addAll(fromPalette(palette));
        }
        if (result.isEmpty()) result.add(FALLBACK);
        // upToThree also removes black and duplicates, so imported lists follow the same rules as
        // edited ones.
        return upToThree(result);
    }
}
