/*
 * Folds the snapshots of the lamps a widget shows into what its faces draw: one state, the lamp
 * and recipe labels, the recipe whose look is painted, the favourite chip to highlight and the
 * sleep timer. Power and timer follow StageModel over the reachable lamps; without a reachable lamp
 * the widget is offline, and without a lamp it asks for setup. Texts come through Txt.
 */
package no.sollavan.nordlys.core;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import no.sollavan.nordlys.R;

/** Read-model of one widget instance. */
public final class WidgetModel {

  public enum State { NO_LAMP, OFF, OFFLINE, ON, PARTIAL, TIMER }

  public final State state;
  /** The lamp's name, the group of lamps, or empty without a lamp. */
  public final String lamp;
  /** Recipe label of the lamps; the mixed word when they differ. */
  public final String recipe;
  /** True when the reachable lamps run different recipes. */
  public final boolean mixed;
  /** Id of the recipe all lit lamps run unchanged, else null. */
  public final String activeChip;
  /** Id of the recipe whose look the lamps show, else null. */
  public final String lookRecipeId;
  /** Seconds until the soonest sleep timer ends; −1 without one. */
  public final int timerRemainingSec;
  /** Lit, or last seen lit while unreachable. */
  public final boolean on;
  /** No lamp is reachable. */
  public final boolean grey;
  /** Spoken description of the power button. */
  public final String description;
  /** Extra line under the recipe (timer or unreachable), or null. */
  public final String hint;
  public final boolean showSky;
  /** Clock time of the newest read, for the unreachable text; null when never read. */
  private final String since;

  private WidgetModel(State state, String lamp, String recipe, boolean mixed, String activeChip,
      String lookRecipeId, int timerRemainingSec, boolean on, String since) {
    this.state = state;
    this.lamp = lamp;
    this.recipe = recipe;
    this.mixed = mixed;
    this.activeChip = activeChip;
    this.lookRecipeId = lookRecipeId;
    this.timerRemainingSec = timerRemainingSec;
    this.on = on;
    this.since = since;
    this.grey = state == State.OFFLINE;
    this.showSky = state != State.OFFLINE && state != State.NO_LAMP;
    this.description = state == State.NO_LAMP ? powerDescription()
        : Txt.get(grey ? (on ? R.string.widget_desc_unreachable_on
                : R.string.widget_desc_unreachable_off)
            : on ? R.string.widget_desc_on : R.string.widget_desc_off, lamp);
    this.hint = state == State.TIMER || state == State.OFFLINE ? statusText() : null;
  }

  /**
   * Builds the model of {@code names} ({@code lampCount} lamps) from their snapshots at
   * {@code nowMs}; {@code zone} formats the time of the last read.
   */
  public static WidgetModel of(List<String> names, int lampCount, List<LampSnapshot> snaps,
      Function<String, Recipe> recipes, long nowMs, TimeZone zone) {
    String lamp = lampCount == 0 ? "" : lampCount == 1 ? names.get(0)
        : LampSelector.groupLamps(lampCount);
    if (lampCount == 0) return new WidgetModel(State.NO_LAMP, lamp, "", false, null, null, -1,
        false, null);
    // Only reachable lamps count; when none is, the last seen ones describe the widget.
    List<LampSnapshot> live = new ArrayList<>();
    for (LampSnapshot s : snaps) if (s.reachable) live.add(s);
    List<LampSnapshot> shown = live.isEmpty() ? snaps : live;
    List<String> labels = new ArrayList<>();
    boolean on = false;
    long readAt = 0;
    for (LampSnapshot s : shown) {
      String label = s.recipeLabel(recipes);
      if (!labels.contains(label)) labels.add(label);
      on |= s.on;
      readAt = Math.max(readAt, s.readAt);
    }
    LampSnapshot lead = shown.isEmpty() ? null : shown.get(0);
    boolean mixed = labels.size() > 1;
    String recipe = labels.isEmpty() ? "" : mixed ? Txt.get(R.string.widget_mixed) : labels.get(0);
    int timer = StageModel.timerRemainingSec(live, nowMs);
    State state;
    switch (StageModel.power(live)) {
      case ON: state = timer >= 0 ? State.TIMER : State.ON; break;
      case PARTIAL: state = State.PARTIAL; break;
      case OFF: state = State.OFF; break;
      default: state = State.OFFLINE;
    }
    boolean lit = state == State.ON || state == State.TIMER || state == State.PARTIAL;
    String look = lead == null || mixed ? null : lead.recipeId;
    String chip = lit && look != null && !lead.custom ? look : null;
    String since = readAt <= 0 ? null : String.format(Locale.ROOT, "%tR",
        Instant.ofEpochMilli(readAt).atZone(zone.toZoneId()));
    return new WidgetModel(state, lamp, recipe, mixed, chip, look,
        state == State.TIMER ? timer : -1, on, since);
  }

  /** Short status line: the power state, the timer or why no lamp answers. */
  public String statusText() {
    switch (state) {
      case ON: return Txt.get(R.string.power_state_on);
      case PARTIAL: return Txt.get(R.string.power_state_partial);
      case OFF: return Txt.get(R.string.power_state_off);
      case TIMER: return SleepTimer.widgetText(timerRemainingSec);
      case OFFLINE: return since == null ? Txt.get(R.string.status_offline)
          : Txt.get(R.string.widget_unreachable_since, since);
      default: return Txt.get(R.string.widget_no_lamp);
    }
  }

  /** Spoken description of what the power control does in this state. */
  public String powerDescription() {
    switch (state) {
      case ON:
      case TIMER: return Txt.get(R.string.power_desc_on, lamp);
      case PARTIAL: return Txt.get(R.string.power_desc_partial, lamp);
      case OFF: return Txt.get(R.string.power_desc_off, lamp);
      case OFFLINE: return Txt.get(R.string.power_desc_offline, lamp);
      default: return Txt.get(R.string.power_desc_setup);
    }
  }

  /** The first {@code max} favourites; an active chip beyond them takes the last place. */
  public static List<String> visibleRecipes(List<String> favorites, int max, String activeChip) {
    List<String> out = new ArrayList<>(favorites.subList(0, Math.min(max, favorites.size())));
    if (activeChip != null && !out.isEmpty() && !out.contains(activeChip)) {
      out.set(out.size() - 1, activeChip);
    }
    return out;
  }

  /** Spoken text of a recipe row: running, or a tap starts it. */
  public static String rowDescription(String name, boolean active) {
    return Txt.get(active ? R.string.row_desc_active : R.string.row_desc_start, name);
  }
}
