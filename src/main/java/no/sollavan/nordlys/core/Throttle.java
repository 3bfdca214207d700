/*
 * Limits a stream of int values to one per interval. offer sends the first value at once and
 * buffers any value that arrives inside the interval; the caller asks dueAt when to call poll for
 * the buffered one. release skips the wait. All methods lock the instance and share lastSent and
 * pending.
 */
package no.sollavan.nordlys.core;

/**
 * Höchstens ein Wert alle [intervalMs]: der führende sofort, weitere nur bei Fälligkeit.
 * Rein, ohne Android-Bindung.
 */
public final class Throttle {
    private final long intervalMs;
    /**
     * This is far enough in the past that now - lastSent reaches intervalMs for any non-negative
     * now, and the subtraction does not overflow.
     */
    private long lastSent = -(1L << 62); // erster Wert geht immer sofort
    private Integer pending;
    private Integer latest;

    public Throttle(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    /**
     * Wert muss jetzt raus (→ senden), sonst gepuffert (→ später [poll]en, Fälligkeit
     * steht in [dueAt]) und null.
     */
    public synchronized Integer offer(long now, int value) {
        latest = value;
        // Worked example with interval 100: offer(0,5) returns 5. offer(50,6) returns null and
        // buffers 6, dueAt is then 100, and poll(100) returns 6.
        if (now - lastSent >= intervalMs) {
            lastSent = now;
            pending = null;
            return value;
        }
        pending = value;
        return null;
    }

    /** Zeitpunkt, ab dem [poll] einen ausstehenden Wert liefert. */
    public synchronized long dueAt() {
        return lastSent + intervalMs;
    }

    /** Ausstehenden Wert nachreichen — erst fällig, null sonst; Puffer ist danach leer. */
    public synchronized Integer poll(long now) {
        if (pending == null || now < dueAt()) return null;
        Integer out = pending;
        pending = null;
        lastSent = now;
        return out;
    }

    /** Wert direkt setzen, ohne aufs Intervall zu warten. */
    public synchronized Integer release(long now, int value) {
        pending = null;
        lastSent = now;
        latest = value;
        return value;
    }
}
