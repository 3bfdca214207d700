/*
 * Lists the WLED effects a recipe can use. Each constant carries the effect name stored in recipes,
 * its colour slot count and whether the lamp shows the recipe's own colours, plus its word and hint
 * texts. Flow Stripes is stored under its own name but runs on the lamp as Flow at intensity 255,
 * so lampEffectName turns it back into the lamp's name. Legacy effects are offered only to a recipe
 * that already uses one.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;

/** The effects of the WLED engine that recipes offer, keyed by their WLED name. */
public enum EffectCatalog {
  NONE("Solid", 3, true, false, R.string.effect_none_word, R.string.effect_none_hint),
  BREATHE("Breathe", 2, true, false, R.string.effect_breathe_word, R.string.effect_breathe_hint),
  FLOW("Flow", 3, true, false, R.string.effect_flow_word, R.string.effect_flow_hint),
  FLOW_STRIPES("Flow Stripes", 3, true, false,
      R.string.effect_flow_stripes_word, R.string.effect_flow_stripes_hint),
  // Pacifica deepens its colours towards the sea and adds white crests.
  PACIFICA("Pacifica", 3, false, false,
      R.string.effect_pacifica_word, R.string.effect_pacifica_hint),
  COLORWAVES("Colorwaves", 3, true, false,
      R.string.effect_colorwaves_word, R.string.effect_colorwaves_hint),
  LAKE("Lake", 3, true, true, R.string.effect_lake_word, R.string.effect_lake_hint),
  SINELON("Sinelon", 3, true, true, R.string.effect_sinelon_word, R.string.effect_sinelon_hint),
  TWINKLE("Twinkle", 3, true, true, R.string.effect_twinkle_word, R.string.effect_twinkle_hint),
  RUNNING("Running", 3, true, true, R.string.effect_running_word, R.string.effect_running_hint);

  /** Effect name as recipes store it; for all but Flow Stripes also the lamp's name. */
  public final String wledName;
  /** Colour slots the effect uses; Breathe has light and ground. */
  public final int slots;
  /** False when the lamp alters the recipe's colours for this effect. */
  public final boolean showsOwnColors;
  private final boolean legacy;
  private final int wordRes;
  private final int hintRes;

  EffectCatalog(String wledName, int slots, boolean showsOwnColors, boolean legacy,
      int wordRes, int hintRes) {
    this.wledName = wledName;
    this.slots = slots;
    this.showsOwnColors = showsOwnColors;
    this.legacy = legacy;
    this.wordRes = wordRes;
    this.hintRes = hintRes;
  }

  /** One-line explanation of the effect. */
  public String hint() {
    return Txt.get(hintRes);
  }

  /** Display name of the effect. */
  public String word() {
    return Txt.get(wordRes);
  }

  /** Kept for older recipes; not offered to new ones. */
  public boolean legacy() {
    return legacy;
  }

  /** Flow and Flow Stripes, whose intensity sets the stripe count. */
  public boolean isFlowFamily() {
    return this == FLOW || this == FLOW_STRIPES;
  }

  /** The effect stored under this name, or null for names the catalog does not know. */
  public static EffectCatalog byName(String name) {
    for (EffectCatalog fx : values()) if (fx.wledName.equals(name)) return fx;
    return null;
  }

  public static boolean isNone(String name) {
    return byName(name) == NONE;
  }

  /** Display name of an effect name; unknown names are shown as they are. */
  public static String label(String name) {
    EffectCatalog fx = byName(name);
    return fx == null ? name : fx.word();
  }

  /** The name the lamp knows the effect by: Flow Stripes runs as Flow, other names stay. */
  public static String lampEffectName(String name) {
    return byName(name) == FLOW_STRIPES ? FLOW.wledName : name;
  }

  /** Effects a recipe can switch to: every current one, plus its own legacy effect. */
  public static List<EffectCatalog> offered(String current) {
    EffectCatalog now = byName(current);
    List<EffectCatalog> out = new ArrayList<>();
    for (EffectCatalog fx : values()) if (!fx.legacy || fx == now) out.add(fx);
    return out;
  }
}
