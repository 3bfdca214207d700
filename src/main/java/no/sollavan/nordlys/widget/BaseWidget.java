/*
 * Widget provider base for every size: subclasses supply only size(), and this class paints,
 * refreshes and forgets widget instances. System updates and the widget's own refresh, toggle and
 * recipe broadcasts both reach refreshAsync. refreshAsync hands the receiver's goAsync finish to
 * WidgetRefresh.start, so the work continues on a worker after onReceive returns.
 */
package no.sollavan.nordlys.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.CrashLog;

/** Shared widget logic. Sizes override only {@link #size()}. */
abstract class BaseWidget extends AppWidgetProvider {

  /** The widget size this provider renders. */
  abstract WidgetUpdater.Size size();

  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    // Paint every instance right away, then refresh the lamps off the binder thread.
    for (int id : ids) {
      // Each id renders in its own try, so one failure is recorded and the other ids and the
      // refresh below still run.
      try { WidgetUpdater.render(ctx, size(), id);
      } catch (RuntimeException ex) { CrashLog.record(ex); }
    }
    refreshAsync(ctx, ids, /*action*/ null, /*recipe*/ null);
  }

  /** Refresh the given widget ids on the worker while goAsync keeps the
      receiver alive; WidgetRefresh's deadline guarantees the window closes. */
  private void refreshAsync(Context ctx, int[] ids, String action, String recipeId) {
    WidgetLog.init(ctx);
    // goAsync is only valid during the receive dispatch; if it yields null, the Finisher gets no
    // callback and only logs.
    BroadcastReceiver.PendingResult pr = goAsync();
    WidgetRefresh.start(ctx, getClass().getSimpleName(), size(), ids, action, recipeId,
        pr == null ? null : pr::finish);
  }

  @Override public void onReceive(Context ctx, Intent intent) {
    String a = intent.getAction();
    int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    // Our own widget actions are handled here; everything else goes to the base provider.
    if (id != AppWidgetManager.INVALID_APPWIDGET_ID
        && (WidgetRefresh.ACTION_REFRESH.equals(a)
            || WidgetRefresh.ACTION_TOGGLE.equals(a)
            || WidgetRefresh.ACTION_RECIPE.equals(a))) {
      // An action intent without a valid widget id skips this branch and goes to the base
      // provider.
      refreshAsync(ctx, new int[]{ id }, a, intent.getStringExtra(WidgetRefresh.EXTRA_RECIPE_ID));
      return;
    }
    // fall through: public AppWidgetManager broadcasts (UPDATE/DELETED/OPTIONS_CHANGED)
    super.onReceive(ctx, intent);
  }

  @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
    // On API 31+ only the 2x2 widget re-renders on an options change.
    if (Build.VERSION.SDK_INT >= 31 && size() != WidgetUpdater.Size.S2X2) return;
    WidgetUpdater.render(ctx, size(), id);
  }

  @Override public void onDeleted(Context ctx, int[] ids) {
    for (int id : ids) Controller.get(ctx).prefs.forgetWidget(id);  // no ghost targets
  }
}
