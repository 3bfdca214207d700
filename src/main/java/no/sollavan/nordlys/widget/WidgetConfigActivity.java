/*
 * Widget configuration screen that stores which lamp, or "*" for all lamps, a newly added widget
 * controls. onCreate reads the widget id, presets a canceled result, and then either finishes at
 * once or builds a choice list whose listener keeps the selected id in choice. done saves that
 * target, repaints every widget, queues a blocking refresh of the widget's lamps on the
 * controller's io executor, and reports success.
 */
package no.sollavan.nordlys.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSelector;
import no.sollavan.nordlys.ui.BaseActivity;
import no.sollavan.nordlys.ui.Choice;
import no.sollavan.nordlys.ui.T;

/** Configure-on-add: if there is more than one lamp, ask which one this
    widget controls. "All lamps" is the default choice and is stored as the
    "*" target; single-lamp setups skip the question entirely. */
public final class WidgetConfigActivity extends BaseActivity {

  private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  /**
   * Default target, kept when the user confirms without picking another option.
   */
  private String choice = "*";

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID);
    // The canceled result is set first, so backing out or a missing id reports RESULT_CANCELED and
    // the host does not keep the widget.
    setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

    List<Lamp> lamps = ctl.allLamps();
    // An already configured target is preselected.
    String existing = ctl.prefs.widgetTarget(widgetId);
    // Skipping needs both at most one lamp and no saved target: zero lamps store "*", and a single
    // lamp stores its own id directly.
    if (lamps.size() <= 1 && existing == null) {
      choice = lamps.isEmpty() ? "*" : lamps.get(0).id;
      done();
      return;
    }
    if (existing != null) choice = existing;

    title(getString(R.string.widget_pick_lamp_title), true, false);
    content.addView(T.text(this, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
        getString(R.string.widget_pick_lamp_q)),
        T.lpMargins(this, -1, -2, 0, 8, 0, 16));

    // More than three lamps switch to chips; one to three lamps use segmented buttons.
    Choice c = new Choice(this,
        lamps.size() > 3 ? Choice.Style.CHIPS : Choice.Style.SEGMENTED,
        getString(R.string.widget_lamp_choice));
    List<Choice.Option> opts = new ArrayList<>();
    for (Lamp l : lamps) opts.add(Choice.Option.plain(l.id, l.name, null));
    // The all-lamps option always comes last, after one option per lamp.
    opts.add(Choice.Option.plain("*", LampSelector.groupLabel(lamps.size()),
        LampSelector.groupLamps(lamps.size())));
    c.setOptions(opts, choice);
    c.setListener(id -> choice = id);
    content.addView(c, T.lp(-1, -2));

    Button done = T.button(this, T.Btn.FILLED, getString(R.string.action_done), 0);
    done.setOnClickListener(v -> done());
    content.addView(done, T.lpMargins(this, -1, T.dp(this, 56.0F), 0, 24, 0, 0));
  }

  @Override public void onChanged() {}

  private void done() {
    ctl.prefs.widgetTarget(widgetId, choice);
    // Paint immediately, then refresh the widget's lamps in the background.
    WidgetUpdater.renderAll(this);
    ctl.io.execute(() -> ctl.refreshBlocking(WidgetUpdater.lampsFor(this, widgetId)));
    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    finish();
  }
}
