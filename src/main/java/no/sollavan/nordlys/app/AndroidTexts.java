/*
 * Adapts Android string resources to Txt.Source, keeping the application context. get uses the
 * formatting overload only when arguments are given, so strings without arguments come back
 * unformatted.
 */
package no.sollavan.nordlys.app;

import android.content.Context;

import no.sollavan.nordlys.core.Txt;

final class AndroidTexts implements Txt.Source {
  private final Context app;

  AndroidTexts(Context context) {
    this.app = context.getApplicationContext();
  }

  @Override public String get(int id, Object... args) {
    return args.length == 0 ? app.getResources().getString(id)
        : app.getResources().getString(id, args);
  }

  @Override public String plural(int id, int qty, Object... args) {
    return app.getResources().getQuantityString(id, qty, args);
  }
}
