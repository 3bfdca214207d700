/*
 * Provides one global lookup point for texts. Every call goes through src, which returns the
 * Source bound by use. If none is bound, src takes the first Source provider that ServiceLoader
 * finds and keeps it for all later calls.
 */
package no.sollavan.nordlys.core;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Zentrale Übersetzer-Naht des Kerns. Der Kern spricht nie einen String direkt, sondern reicht
 * Schlüssel an eine gebundene [Source] weiter.
 */
public final class Txt {

    /** [Txt.get]s Gegenüber, das die Texte liefert. */
    public interface Source {
        String get(int textId, Object... args);

        String plural(int textId, int quantity, Object... args);
    }

    /**
     * This is volatile so the unlocked read in src sees a Source stored by use, or by the loading
     * branch, on another thread.
     */
    private static volatile Source source;

    private Txt() {
    }

    /** Bindet die Textquelle. */
    public static void use(Source source) {
        Txt.source = source;
    }

    /** Text zur [textId] mit eingesetzten [args]; ohne Anbieter ein Programmierfehler. */
    public static String get(int textId, Object... args) {
        return src().get(textId, args);
    }

    /** Pluraltext zur [textId]; fehlen [args], wird [quantity] eingesetzt. */
    public static String plural(int textId, int quantity, Object... args) {
        // With no extra args, the quantity becomes the only format argument, so plural(id, 3)
        // passes {3}.
        return src().plural(textId, quantity, args.length == 0 ? new Object[]{quantity} : args);
    }

    /** Die gebundene Quelle; hat niemand [use] gerufen, wird sie per ServiceLoader gesucht. */
    private static Source src() {
        Source s = source;
        if (s != null) return s;
        // The check is repeated under the class lock so that concurrent first calls load and store
        // only one provider. A Source bound by use in the meantime is returned instead.
        synchronized (Txt.class) {
            if (source == null) {
                Iterator<Source> it = ServiceLoader
                        .load(Source.class).iterator();
                if (!it.hasNext()) {
                    throw new IllegalStateException("Txt.use(...) wurde nicht aufgerufen");
                }
                source = it.next();
            }
            return source;
        }
    }
}
