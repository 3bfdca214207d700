/*
 * Shows a dialog holding the most recent fatal crash trace from CrashLog, once per recorded crash.
 * show checks the activity and the log, builds the view tree, sizes the window, wires the buttons
 * and then shows it. The local dismissed runnable is the one exit path: both the dismiss listener
 * and the failed-show branch run it, so markShown and the caller's callback happen whether the
 * user closes, backs out or showing throws. Failures while copying go to CrashLog.record and are
 * not rethrown.
 */
package no.sollavan.nordlys.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.CrashLog;

/**
 * Dialog showing the last recorded fatal crash, with Copy and Close actions.
 * The entry is marked shown when the dialog goes away.
 */
public final class CrashPrompt {

  private CrashPrompt() {
  }

  /** Shows the prompt; @return false if there is nothing to show or it could
   * not be shown. @p onDismissed runs once the dialog is dismissed or fails
   * to show. */
  public static boolean show(Activity act, Runnable onDismissed) {
    // A finishing or destroyed activity cannot host the dialog; these early returns, like the
    // empty-log ones below, do not run onDismissed and do not mark anything shown.
    if (act == null || act.isFinishing()) {
      return false;
    }
    if (act.isDestroyed()) {
      return false;
    }

    // A prompt needs both an unshown entry and a non-empty trace; if either is missing, nothing is
    // shown and nothing is marked.
    if (!CrashLog.hasUnshown()) {
      return false;
    }
    String trace = CrashLog.lastFatal();
    if (trace == null || trace.isEmpty()) {
      return false;
    }

    LinearLayout body = T.column(act);
    body.setBackground(T.rect(T.DIALOG_SURFACE, 28, act));
    body.setPadding(T.dp(act, 24), T.dp(act, 24), T.dp(act, 24), T.dp(act, 16));

    body.addView(T.text(act, T.Type.HEADLINE_S, T.ON_SURFACE,
        act.getString(R.string.crash_report_title)));
    body.addView(
        T.text(act, T.Type.BODY_M, T.ON_SURFACE_VARIANT, act.getString(R.string.crash_report_hint)),
        T.lpMargins(act, -1, -2, 0, 12, 0, 0));

    TextView logView = T.text(act, T.Type.LABEL_M, T.ON_SURFACE, trace);
    logView.setTypeface(Typeface.MONOSPACE);
    logView.setTextIsSelectable(true);
    ScrollView scroll = new ScrollView(act);
    scroll.addView(logView);
    // The weight is set after addView, because the scroll view's layout params exist only once it
    // has been added; the weight lets the trace take the column's spare height while the action
    // row stays in view.
    body.addView(scroll, T.lpMargins(act, -1, 0, 0, 16, 0, 0));
    ((LinearLayout.LayoutParams) scroll.getLayoutParams()).weight = 1f;

    LinearLayout actions = T.row(act);
    actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    body.addView(actions, T.lpMargins(act, -1, -2, 0, 16, 0, 0));
    Button copy = T.button(act, T.Btn.TEXT, act.getString(R.string.crash_log_copy), 0);
    Button close = T.button(act, T.Btn.TEXT, act.getString(R.string.action_close), 0);
    actions.addView(copy);
    actions.addView(close);

    Dialog dlg = new Dialog(act, R.style.Nordlys_Dialog);
    dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    dlg.setContentView(body);
    // Back cancels, which also dismisses and so reaches the dismiss listener; touches outside the
    // dialog are ignored.
    dlg.setCancelable(true);
    dlg.setCanceledOnTouchOutside(false);
    Window win = dlg.getWindow();
    if (win != null) {
      win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      win.setDimAmount(T.SCRIM_ALPHA);
      win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      DisplayMetrics dm = act.getResources().getDisplayMetrics();
      // Height is 80% of the display, rounded; a 2400-pixel-tall display gives a 1920-pixel
      // window.
      win.setLayout(Math.min(dm.widthPixels - T.dp(act, 32), T.dp(act, 560)),
          Math.round(dm.heightPixels * 0.80f));
    }

    // Marks the crash as shown and hands control back to the caller.
    Runnable dismissed = () -> {
      CrashLog.markShown();
      if (onDismissed != null) {
        onDismissed.run();
      }
    };

    copy.setOnClickListener(v -> {
      try {
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
          // The clip holds the full trace text under the label "Nordlys".
          cm.setPrimaryClip(ClipData.newPlainText("Nordlys", trace));
        }
        Snack.show(act, act.getString(R.string.crash_log_copied), null, null);
      } catch (RuntimeException e) {
        // A failed copy is recorded instead of crashing the prompt.
        CrashLog.record(e);
      }
    });
    close.setOnClickListener(v -> dlg.dismiss());
    // The listener fires for Close, for back and for any other dismiss, so markShown and
    // onDismissed run once per shown dialog.
    dlg.setOnDismissListener(d -> dismissed.run());
    // If show throws, the dismiss listener never fires, so the same exit runs here: the entry is
    // marked shown and the caller still gets control back.
    try {
      dlg.show();
    } catch (RuntimeException e) {
      CrashLog.record(e);
      dismissed.run();
      return false;
    }
    return true;
  }
}
