/*
 * Throttle for previews: offer accepts a timestamp at most once per INTERVAL_MS on the caller's
 * clock, and release moves the reference time directly.
 */
package no.sollavan.nordlys.app;

/** Drossel fuer Vorschauen: hoechstens eine je {@link #INTERVAL_MS}. */
public final class PreviewGate {

    public static final long INTERVAL_MS = 200;

    /** "nie gesendet" → der erste Tick ist sofort frei. */
    private long last = Long.MIN_VALUE / 2;

    /** Frei? Dann wird der Zeitpunkt gemerkt, sonst bleibt er unangetastet. */
    public boolean offer(long at) {
        // Example: with last = 1000, an offer at 1150 is refused and one at 1200 is accepted and
        // becomes the new last.
        if (at - last < INTERVAL_MS) return false;
        last = at;
        return true;
    }

    /** Setzt den Zeitpunkt des letzten Sendens. */
    public void release(long at) { last = at; }

    /** Zeitpunkt des letzten Sendens. */
    public long lastAt() { return last; }
}
