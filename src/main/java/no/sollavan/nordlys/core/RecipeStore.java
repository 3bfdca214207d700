/*
 * Persists own recipes and the adjustments of built-in recipes as two JSON lists in a
 * KeyValueStore, under KEY and KEY_ADJUSTED. Every read parses the stored JSON again and every
 * write replaces the whole list, so there is no cache to keep in sync. all and find merge both
 * lists with BuiltInRecipes. save and saveAdjusted store the palette-free form from RecipeColors.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Catalog contract: built-in recipes, one adjusted snapshot each and own
 * recipes, persisted in a key-value store. */
public final class RecipeStore {
  static final String KEY = "recipes.user.v1";
  static final String KEY_ADJUSTED = "recipes.adjusted.v1";

  private final KeyValueStore kv;

  public RecipeStore(KeyValueStore kv) {
    this.kv = kv;
  }

  /** All recipes: built-in recipes, replaced by their adjusted snapshot if
   * one exists (keeping the built-in id and name), followed by the own recipes.
   */
  public List<Recipe> all() {
    List<Recipe> result = new ArrayList<>();
    List<Recipe> adjusted = adjusted();
    for (Recipe builtIn : BuiltInRecipes.all()) {
      Recipe custom = byId(adjusted, builtIn.id);
      // The snapshot takes the built-in id and name and is flagged built-in, whatever was stored.
      if (custom != null) builtIn = custom.renamed(builtIn.id, builtIn.name).asBuiltIn();
      result.add(builtIn);
    }
    result.addAll(userRecipes());
    return result;
  }

  /** User-saved recipes only; empty when nothing is stored or the data is corrupt. */
  public List<Recipe> userRecipes() {
    String json = kv.get(KEY);
    if (json == null) return new ArrayList<>();
    try {
      return new ArrayList<>(Recipe.listFromJson(json));
    } catch (IllegalArgumentException corrupt) {
      return new ArrayList<>();
    }
  }

  public Recipe find(String id) {
    // Built-in recipes come first in all, so they win over any stored entry with the same id.
    for (Recipe recipe : all()) if (recipe.id.equals(id)) return recipe;
    return null;
  }

  /** Writes an own recipe. Built-in IDs are rejected. */
  public void save(Recipe recipe) {
    if (BuiltInRecipes.find(recipe.id) != null) throw new IllegalArgumentException(
        "Mitgelieferte Rezepte nicht überschreiben – erst renamed(newId(), …)");
    List<Recipe> recipes = userRecipes();
    // Saving replaces by id, which moves an existing recipe to the end of the list.
    recipes.removeIf(existing -> existing.id.equals(recipe.id));
    recipes.add(RecipeColors.withoutPalette(recipe));
    kv.put(KEY, Recipe.listToJson(recipes));
  }

  /** Deletes an own recipe. Built-in recipes are not affected (only reset). */
  public boolean delete(String id) {
    List<Recipe> recipes = userRecipes();
    boolean removed = recipes.removeIf(recipe -> recipe.id.equals(id));
    // Nothing is written when the id was not found.
    if (removed) kv.put(KEY, Recipe.listToJson(recipes));
    return removed;
  }

  // --- Built-in recipe adjustments ---

  /** Saves the adjusted snapshot of a built-in recipe. A snapshot equal to the
   * built-in default is not stored. */
  public void saveAdjusted(Recipe recipe) {
    Recipe def = BuiltInRecipes.find(recipe.id);
    if (def == null) throw new IllegalArgumentException("nur für mitgelieferte Rezepte");
    List<Recipe> adjusted = adjusted();
    adjusted.removeIf(existing -> existing.id.equals(recipe.id));
    Recipe snapshot = RecipeColors.withoutPalette(recipe);
    // Any old snapshot is removed first, so saving a recipe equal to the default works like reset.
    if (!def.equals(snapshot)) adjusted.add(snapshot);
    kv.put(KEY_ADJUSTED, Recipe.listToJson(adjusted));
  }

  public boolean isAdjusted(String id) {
    return byId(adjusted(), id) != null;
  }

  /** Mitgelieferter Default eines Rezepts (oder {@code null} bei eigenem Rezept). */
  public Recipe defaultOf(String id) {
    return BuiltInRecipes.find(id);
  }

  /** Drops the adjusted snapshot of a built-in recipe, restoring its default. */
  public void reset(String id) {
    List<Recipe> adjusted = adjusted();
    if (adjusted.removeIf(recipe -> recipe.id.equals(id))) {
      kv.put(KEY_ADJUSTED, Recipe.listToJson(adjusted));
    }
  }

  private List<Recipe> adjusted() {
    String json = kv.get(KEY_ADJUSTED);
    if (json == null) return new ArrayList<>();
    try {
      return new ArrayList<>(Recipe.listFromJson(json));
    } catch (IllegalArgumentException corrupt) {
      return new ArrayList<>();
    }
  }

  private static Recipe byId(List<Recipe> recipes, String id) {
    for (Recipe recipe : recipes) if (recipe.id.equals(id)) return recipe;
    return null;
  }

  /** Random UUID-based ID for an own recipe. */
  public String newId() {
    // Each call gives a fresh random UUID; save still rejects any id that BuiltInRecipes knows.
    return "u-" + UUID.randomUUID();
  }
}
