/*
 * Runs widget work on background threads while holding the broadcast's goAsync window open for a
 * bounded time. start logs, creates a Finisher whose timer closes the window after DEADLINE_MS,
 * and submits run to the cached worker pool. run gathers the lamps of all ids, applies toggle or
 * recipe actions with optimistic renders, does one quick refresh and repaints every widget. Plain
 * updates share the refreshing flag so overlapping ones collapse, while taps always run.
 */
package no.sollavan.nordlys.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.StageModel;

/** The widget work pipeline, extracted out of {@link BaseWidget}: the
    goAsync window, the worker dispatch, the shared lamp-deduplicated quick
    refresh, and optimistic rendering. All rendering stays in {@link WidgetUpdater}.

    {@link #DEADLINE_MS} caps the goAsync window at 4.5s; the refresh itself
    gets a {@link #BUDGET_MS} of 4s. */
final class WidgetRefresh {

  /** Owns a widget tap's goAsync window so it can neither double-finish nor
      outlive {@link #DEADLINE_MS}. */
  static final class Finisher {
    private final long t0 = System.nanoTime();
    private final Finishable callback;
    private final String tag;
    private final ScheduledFuture<?> deadline;
    private final AtomicBoolean done = new AtomicBoolean();
    Finisher(Finishable cb, String tag) {
      this.callback = cb; this.tag = tag;
      // The deadline starts at construction, so the window closes within DEADLINE_MS even if the
      // worker never runs or hangs.
      this.deadline = TIMER.schedule(() -> finish("deadline"), DEADLINE_MS, TimeUnit.MILLISECONDS);
    }
    /** Idempotent: the first caller closes the goAsync window and logs the elapsed time. */
    void finish(String why) {
      // compareAndSet lets exactly one of the worker, the timer or the rejection path close the
      // window; every later call returns here.
      if (!done.compareAndSet(false, true)) return;
      deadline.cancel(false);
      try { if (callback != null) callback.finish(); } catch (RuntimeException ignore) { /* best-effort */ }
      // Elapsed nanoseconds are divided down to whole milliseconds, so 1_234_567_890 ns logs +1234
      // ms.
      WidgetLog.add(tag + " finish(" + why + ") +" + (System.nanoTime() - t0) / 1_000_000 + " ms");
    }
    boolean isDone() { return done.get(); }
  }

  /** Hard cap on the goAsync window. */
  static long DEADLINE_MS = 4_500;
  /** Read budget for the quick refresh. */
  static long BUDGET_MS = 4_000;

  static final String ACTION_REFRESH = "no.sollavan.nordlys.widget.REFRESH";
  static final String ACTION_TOGGLE = "no.sollavan.nordlys.widget.TOGGLE";
  static final String ACTION_RECIPE = "no.sollavan.nordlys.widget.RECIPE";
  static final String EXTRA_RECIPE_ID = "recipe";

  // Daemon threads: a cached pool for widget work and a single timer thread for deadlines.
  private static final ExecutorService WORK =
      Executors.newCachedThreadPool(r -> { var t = new Thread(r, "nordlys-widget"); t.setDaemon(true); return t; });
  private static final ScheduledExecutorService TIMER =
      Executors.newSingleThreadScheduledExecutor(r -> { var t = new Thread(r, "nordlys-widget-timer"); t.setDaemon(true); return t; });
  /**
   * Set while a non-interactive run is working; another non-interactive run that finds it set
   * gives up.
   */
  private static final AtomicBoolean refreshing = new AtomicBoolean();

  private WidgetRefresh() {}

  interface Finishable { void finish(); }

  /** Open the goAsync window and hand the work to the worker. */
  static Finisher start(Context ctx, String tag, WidgetUpdater.Size size, int[] ids,
                        String action, String recipeId, Finishable pendingFinish) {
    // Only the action's suffix is logged, so "...widget.TOGGLE" logs TOGGLE, and a null action
    // logs update.
    WidgetLog.add(tag + " goAsync start " + (action == null ? "update"
        : action.substring(action.lastIndexOf('.') + 1)));
    var out = new Finisher(pendingFinish, tag);
    try { WORK.execute(() -> run(ctx, size, ids, action, recipeId, out)); }
    catch (RuntimeException e) { out.finish("rejected"); }  // we still hold the window
    return out;
  }

  /** Widget worker body. */
  static void run(Context ctx, WidgetUpdater.Size size, int[] ids,
                  String action, String recipeId, Finisher out) {
    try {
      Controller ctl = Controller.get(ctx);
      boolean isToggle = ACTION_TOGGLE.equals(action);
      boolean isRecipe = ACTION_RECIPE.equals(action);
      boolean interactive = isToggle || isRecipe || ACTION_REFRESH.equals(action);
      // Only non-interactive updates coalesce; taps always run.
      if (!interactive && !refreshing.compareAndSet(false, true)) {
        // The outer finally still calls finish("done"), which is ignored because this call already
        // closed the window.
        out.finish("coalesced");
        return;
      }
      // The inner finally clears refreshing only for non-interactive runs, the only ones that set
      // it.
      try {
        // Collect the deduplicated lamps of all ids for one shared refresh.
        List<Lamp> all = new ArrayList<>();
        for (int id : ids) {
          List<Lamp> ls = WidgetUpdater.lampsFor(ctx, id);
          // Lamps are deduplicated by id, so a lamp shown on two widgets is read only once.
          for (Lamp l : ls) if (!containsId(all, l.id)) all.add(l);
          if (isToggle) {
            List<LampSnapshot> prior = ctl.snaps(ls);
            // The new power state is derived from the snapshots taken before the change, and the
            // widget shows the expected result before the blocking command runs.
            boolean nextOn = StageModel.power(prior).nextOn();
            WidgetUpdater.renderOptimistic(ctx, size, id, expected(prior, nextOn, /*recipe*/ null));
            ctl.powerBlocking(nextOn, ls);
          } else if (isRecipe) {
            Recipe r = ctl.recipe(recipeId);
            // An unknown recipe id skips the action, but the lamps are still refreshed below.
            if (r != null) {
              WidgetUpdater.renderOptimistic(ctx, size, id, expected(
                  ctl.snaps(ls), /*on*/ true, recipeId));
              ctl.applyRecipeBlocking(r, ls, false);
            }
          }
        }
        // One read for all lamps verifies the action and refreshes the widgets.
        ctl.refreshQuick(all, BUDGET_MS, interactive);
        WidgetUpdater.renderAll(ctx);
      } finally { if (!interactive) refreshing.set(false); }
    } catch (RuntimeException e) {
      // Runtime failures are recorded rather than rethrown, so the finally below still closes the
      // window.
      CrashLog.record(e);
    } finally {
      out.finish("done");   // closes the goAsync window
    }
  }

  private static boolean containsId(List<Lamp> ls, String id) {
    // Linear scan by id; an empty list returns false.
    for (Lamp l : ls) if (l.id.equals(id)) return true;
    return false;
  }

  /** Optimistic expectation: reachable lamps get the predicted power state
      and, for recipe taps ({@code recipeId} non-null), the recipe; unreachable
      lamps keep their snapshot. */
  static List<LampSnapshot> expected(List<LampSnapshot> snaps, boolean on, String recipeId) {
    List<LampSnapshot> out = new ArrayList<>();
    for (LampSnapshot snap : snaps) {
      // With A reachable and off and B unreachable, on=true yields A on and B unchanged.
      if (!snap.reachable) {
        out.add(snap);
        continue;
      }
      LampSnapshot.Builder b = snap.toBuilder().on(on);
      if (recipeId != null) b.recipe(recipeId, false);
      out.add(b.build());
    }
    return out;
  }
}
