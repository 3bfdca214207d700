/*
 * Assembles the catalogue of built-in recipes. Those from CustomRecipes.builtInRecipes come first,
 * followed by five fixed ones, each marked through asBuiltIn.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Eingebaute Rezepte: die eingebauten Rezepte aus {@link CustomRecipes}
 * plus eine feste Liste weiterer Rezepte.
 */
public final class BuiltInRecipes {

    /** Standard-Geschwindigkeit für alle Built-In-Presets. */
    public static final int DEFAULT_SPEED = 1;

    private BuiltInRecipes() {}

    /**
     * Kompletter Built-In-Bestand, unveränderlich.
     */
    public static List<Recipe> all() {
        // A new list is built on every call, so find rebuilds the whole catalogue each time it
        // searches.
        List<Recipe> recipes = new ArrayList<>(CustomRecipes.builtInRecipes());
        recipes.add(Recipe.withColors("hamnoy", "Hamnøy", "Aurora",
            DEFAULT_SPEED, "12E08C", "0FB98A", "59E8C8").asBuiltIn());
        recipes.add(Recipe.withColors("reinebringen", "Reinebringen", "Breathe",
            DEFAULT_SPEED, "#00FF60").asBuiltIn());
        recipes.add(Recipe.withColors("skagsanden", "Skagsanden", "Aurora",
            DEFAULT_SPEED, "2EE59D", "A874FF", "E07BD6").asBuiltIn());
        recipes.add(Recipe.withColors("haukland", "Haukland", "Flow",
            DEFAULT_SPEED, "#00E5C0", "#00FF60", "#0060FF").asBuiltIn());
        recipes.add(Recipe.withColors("lyngen", "Lyngen", "Aurora",
            DEFAULT_SPEED, "20D0A0", "4A7CFF", "A8E8FF").asBuiltIn());
        return Collections.unmodifiableList(recipes);
    }

    /**
     * Suche nach Built-In-Rezept per id. {@code null} wenn nicht
     * vorhanden.
     */
    public static Recipe find(String id) {
        // Returns the first recipe with that id in list order, so a CustomRecipes entry wins over
        // a later duplicate; an unknown id gives null.
        for (Recipe r : all()) {
            if (r.id.equals(id)) return r;
        }
        return null;
    }
}
