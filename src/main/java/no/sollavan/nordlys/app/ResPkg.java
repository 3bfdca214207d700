/*
 * Finds the package that the app's resources live under by asking for the package of
 * R.string.app_name. That package can differ from getPackageName(), so it is the one to pass to
 * getIdentifier. The Context variant falls back to getPackageName() when no resource package is
 * found.
 */
package no.sollavan.nordlys.app;

import android.content.Context;
import android.content.res.Resources;

import no.sollavan.nordlys.R;

/** Paketname, unter dem die Ressourcen der App liegen (fuer {@code getIdentifier}).
 *  Faellt fuer einen Context auf {@code getPackageName()} zurueck. */
public final class ResPkg {
    private ResPkg() {}

    public static String of(Resources res) {
        if (res == null) return null;
        try {
            // A NotFoundException yields null rather than an exception, so callers must handle
            // null.
            return res.getResourcePackageName(R.string.app_name);
        } catch (Resources.NotFoundException ok) {
            return null;
        }
    }

    public static String of(Context ctx) {
        if (ctx == null) return null;
        String pkg = of(ctx.getResources());
        return pkg != null ? pkg : ctx.getPackageName();
    }
}
