/*
 * Holds one validated lighting recipe and converts it to and from JSON. Every instance is built by
 * the private constructor, including each modified copy, so the range rules and the
 * palette-or-colors rule are checked again on every change. Single recipes and whole lists are
 * read through the same fromJson path. JSON errors are wrapped in IllegalArgumentException.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rezept: Effekt mit Geschwindigkeit und entweder einer benannten Palette oder 1–3 festen
 * Farben; Intensität und Helligkeit sind optional. Unveränderlich.
 */
public final class Recipe {

    /**
     * Kept as given, while name, effect and palette are stored trimmed; the id only has to be
     * non-blank.
     */
    public final String id;
    public final String name;
    public final String effect;
    // Benannte Palette; alternativ eigene feste Farben
    public final String palette;
    public final List<String> colors;
    public final int speed;
    /**
     * null means ix is not set, and toJson() then omits it.
     */
    public final Integer intensity;
    /** Optional, null = nicht gesetzt. */
    public final Integer brightness;
    /** Mitgeliefertes Rezept. */
    public final boolean builtIn;

    private Recipe(String id, String name, String effect, String palette,
                   List<String> colors, int speed, Integer intensity,
                   Integer brightness, boolean builtIn) {
        this.id = requireText(id, "id");
        this.name = requireText(name, "name").trim();
        this.effect = requireText(effect, "effect").trim();
        this.palette = palette == null ? null : requireText(palette, "palette").trim();
        // Each color is normalized, so "#3fa9f5" is stored as "3FA9F5", and an invalid color
        // throws before the count is checked.
        List<String> safe = new ArrayList<>();
        for (String color : colors) {
            safe.add(normalizeHex(color));
        }
        if (safe.size() > 3) throw new IllegalArgumentException("max. 3 Farben");
        // Exactly one source is allowed: a palette with no colors, or 1–3 colors with no palette.
        // Both present or both missing throws.
        if ((this.palette == null) == safe.isEmpty()) {
            throw new IllegalArgumentException("entweder Palette oder 1–3 Farben");
        }
        this.colors = Collections.unmodifiableList(safe);
        // Out-of-range values throw with the WLED key in the message; sx 300 gives "sx muss 0–255
        // sein: 300".
        this.speed = range(speed, 0, 255, "sx");
        this.intensity = intensity == null ? null : range(intensity, 0, 255, "ix");
        // 1 statt 0: bri 0 würde die Lampe ausschalten
        this.brightness = brightness == null ? null : range(brightness, 1, 255, "bri");
        this.builtIn = builtIn;
    }

    /**
     * A null palette fails here with a NullPointerException before the constructor runs.
     */
    public static Recipe withPalette(String id, String name, String effect,
                                     String palette, int speed) {
        return new Recipe(id, name, effect, Objects.requireNonNull(palette, "palette"),
                Collections.emptyList(), speed, null, null, false);
    }

    /**
     * Wraps the varargs with Arrays.asList; passing no colors at all fails the palette-or-colors
     * check.
     */
    public static Recipe withColors(String id, String name, String effect,
                                    int speed, String... colors) {
        return new Recipe(id, name, effect, null, Arrays.asList(colors), speed, null, null, false);
    }

    /**
     * Passing null clears the optional value. The result is a new instance, and the receiver stays
     * unchanged.
     */
    public Recipe intensity(Integer value) {
        return new Recipe(id, name, effect, palette, colors, speed, value, brightness, builtIn);
    }
    public Recipe brightness(Integer value) {
        return new Recipe(id, name, effect, palette, colors, speed, intensity, value, builtIn);
    }
    public Recipe speed(int value) {
        return new Recipe(id, name, effect, palette, colors, value, intensity, brightness, builtIn);
    }
    /**
     * The copy is never built-in, whatever the source was.
     */
    public Recipe renamed(String newId, String newName) {
        return new Recipe(newId, newName, effect, palette, colors, speed,
                intensity, brightness, false);
    }
    public Recipe asBuiltIn() {
        return new Recipe(id, name, effect, palette, colors, speed, intensity, brightness, true);
    }

    /**
     * Writes speed as sx, intensity as ix and brightness as bri, and writes either palette or
     * colors, never both.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("effect", effect)
                    .put("sx", speed);
            if (palette != null) json.put("palette", palette);
            else json.put("colors", new JSONArray(colors));
            if (intensity != null) json.put("ix", (int) intensity);
            if (brightness != null) json.put("bri", (int) brightness);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e); // unmöglich bei gültigen Feldern
        }
    }

    /**
     * palette is passed as null, so the constructor needs colorsFromJson to return 1–3 colors, and
     * builtIn is always false on import. Range errors from the constructor also surface as
     * IllegalArgumentException.
     */
    public static Recipe fromJson(JSONObject json) {
        try {
            // sx ist Pflicht
            if (!json.has("sx")) throw new IllegalArgumentException("sx fehlt");
            List<String> colors = RecipeColors.colorsFromJson(json);
            return new Recipe(
                    json.getString("id"), json.getString("name"),
                    json.getString("effect"), null,
                    colors, json.getInt("sx"),
                    json.has("ix") ? json.getInt("ix") : null,
                    json.has("bri") ? json.getInt("bri") : null,
                    false);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Rezept-JSON ungültig: " + e.getMessage(), e);
        }
    }

    public static String listToJson(List<Recipe> recipes) {
        JSONArray array = new JSONArray();
        for (Recipe recipe : recipes) {
            array.put(recipe.toJson());
        }
        return array.toString();
    }

    /**
     * An empty array "[]" yields an empty list; text that is not a JSON array throws.
     */
    public static List<Recipe> listFromJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<Recipe> recipes = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Kein Teilimport: ein fehlerhafter Eintrag verwirft die ganze Liste
                recipes.add(fromJson(array.getJSONObject(i)));
            }
            return recipes;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Rezeptliste ungültig", e);
        }
    }

    /**
     * Accepts six hex digits with an optional #, after trimming, so " #00ff60 " becomes "00FF60".
     * null is treated as empty text and rejected.
     */
    public static String normalizeHex(String color) {
        String upper = (color == null ? "" : color.trim());
        if (upper.startsWith("#")) upper = upper.substring(1);
        if (!upper.matches("[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("Farbe muss RRGGBB sein: " + color);
        }
        return upper.toUpperCase(Locale.ROOT);
    }

    /**
     * Rejects blank text but returns the original, so trimming is left to the caller.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " fehlt");
        }
        return value;
    }

    private static int range(int value, int min, int max, String field) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(field + " muss " + min + "–" + max + " sein: " + value);
        }
        return value;
    }

    /**
     * builtIn is left out, so asBuiltIn() yields an equal copy. hashCode uses the same fields to
     * stay consistent.
     */
    @Override public boolean equals(Object other) {
        if (!(other instanceof Recipe)) return false;
        Recipe recipe = (Recipe) other;
        return id.equals(recipe.id) && name.equals(recipe.name) && effect.equals(recipe.effect)
                && Objects.equals(palette, recipe.palette) && colors.equals(recipe.colors)
                && speed == recipe.speed
                && Objects.equals(intensity, recipe.intensity)
                && Objects.equals(brightness, recipe.brightness);
    }

    @Override public int hashCode() {
        return Objects.hash(id, name, effect, palette, colors, speed, intensity, brightness);
    }

    @Override public String toString() { return "Recipe(" + toJson() + ")"; }
}
