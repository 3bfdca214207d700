/*
 * Chooses between newer and older Android APIs by Build.VERSION.SDK_INT, so callers get one answer
 * at every supported level. Every helper is static and stateless. The inset helpers read the
 * WindowInsets a view's listener receives, and consumed gives the value that listener should hand
 * back. fontSpan returns either the platform TypefaceSpan or the nested FontSpan, which sets the
 * typeface on both the measuring and the drawing paint.
 */
package no.sollavan.nordlys.ui;

import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.TypefaceSpan;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

/**
 * Version buckets for APIs that changed between the supported SDK levels.
 */
final class Compat {

  private Compat() {
  }

  /** {l,t,r,b} of the system bars, widened by any display cutout. */
  static int[] bars(WindowInsets wic) {
    // On API 30 and up, one getInsets call over the union of bar and cutout types already yields
    // the larger inset on each side.
    if (Build.VERSION.SDK_INT >= 30) {
      Insets i = wic.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      return new int[]{i.left, i.top, i.right, i.bottom};
    }
    // Below API 30 the system-window insets leave out the cutout, so from API 28 each side is
    // raised to the cutout's safe inset; a 24 px top bar under an 80 px safe top gives 80.
    int[] b = {wic.getSystemWindowInsetLeft(), wic.getSystemWindowInsetTop(),
        wic.getSystemWindowInsetRight(), wic.getSystemWindowInsetBottom()};
    if (Build.VERSION.SDK_INT >= 28) {
      DisplayCutout cut = wic.getDisplayCutout();
      if (cut != null) {
        b[0] = Math.max(b[0], cut.getSafeInsetLeft());
        b[1] = Math.max(b[1], cut.getSafeInsetTop());
        b[2] = Math.max(b[2], cut.getSafeInsetRight());
        b[3] = Math.max(b[3], cut.getSafeInsetBottom());
      }
    }
    return b;
  }

  static int imeBottom(WindowInsets wic) {
    // Below API 30 this always reports 0, so a caller cannot tell a hidden keyboard from an older
    // device.
    return Build.VERSION.SDK_INT >= 30 ? wic.getInsets(WindowInsets.Type.ime()).bottom : 0;
  }

  /** Bottom inset of the system bars and the IME together. */
  static int barsImeBottom(WindowInsets wic) {
    if (Build.VERSION.SDK_INT >= 30) {
      return wic.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime()).bottom;
    }
    // Below API 30 the system-window bottom inset is returned as it stands, with no separate IME
    // term.
    return wic.getSystemWindowInsetBottom();
  }

  /** Bottom inset of the navigation bar only. */
  static int navBottom(WindowInsets wic) {
    return Build.VERSION.SDK_INT >= 30
        ? wic.getInsets(WindowInsets.Type.navigationBars()).bottom
        : wic.getStableInsetBottom();
  }

  static WindowInsets consumed(WindowInsets wic) {
    // On API 30 and up the shared CONSUMED constant is returned and wic is left untouched.
    return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED
        : wic.consumeSystemWindowInsets();
  }

  /** API-28 heading semantics; no-op below. */
  static void heading(View v) {
    if (Build.VERSION.SDK_INT >= 28) {
      v.setAccessibilityHeading(true);
    }
  }

  /** Default text cursor on API 29 and up. */
  static void plainCursor(TextView et) {
    if (Build.VERSION.SDK_INT >= 29) {
      et.setTextCursorDrawable(null);
    }
  }

  /** Typeface span: the platform's TypefaceSpan on API 28+, FontSpan below. */
  static Object fontSpan(Typeface family) {
    return Build.VERSION.SDK_INT >= 28 ? new TypefaceSpan(family) : new FontSpan(family);
  }

  /**
   * Applying the typeface while measuring as well as drawing keeps the measured widths in step
   * with the drawn glyphs; a null typeface leaves the paint unchanged.
   */
  static final class FontSpan extends MetricAffectingSpan {

    final Typeface tf;

    FontSpan(Typeface tf) {
      this.tf = tf;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
      apply(ds);
    }

    private void apply(TextPaint ds) {
      Typeface tf = this.tf;
      if (tf != null) {
        ds.setTypeface(tf);
      }
    }
  }
}
