/*
 * Detects stalls of the main thread with a daemon thread that, every POLL_MS, posts a task to the
 * looper that stamps beat with the current monotonic millisecond time. After each sleep the thread
 * measures how long that stamp has been stale. From LIMIT_MS on it passes the main thread's stack,
 * the stacks of the other "nordlys-" threads and the widget log to CrashLog. At most two reports
 * go out per stall. beat and running are volatile because one thread writes them and the watchdog
 * thread reads them.
 */
package no.sollavan.nordlys.app;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.widget.WidgetLog;

/** Watchdog fuer den Main-Thread: meldet Blockaden ab {@link #LIMIT_MS} mit dem
 *  Stack des Main-Threads und den Stacks der App-Threads. */
public final class MainWatchdog {
    static final long LIMIT_MS = 3000;
    private static final int MAX_FRAMES = 40;
    static final long POLL_MS = 500;
    /** Ab dieser Blockadedauer folgt ein zweiter Bericht derselben Blockade. */
    static final long SECOND_MS = 4500;

    private final Handler handler;
    private final Looper looper;
    /**
     * Milliseconds derived from System.nanoTime, so it is monotonic and unrelated to wall-clock
     * time; only differences between such values are meaningful.
     */
    private volatile long beat;
    private volatile boolean running;

    private MainWatchdog(Looper looper) {
        this.looper = looper;
        this.handler = new Handler(looper);
    }

    public static MainWatchdog start() { return start(Looper.getMainLooper()); }

    static MainWatchdog start(Looper looper) {
        MainWatchdog w = new MainWatchdog(looper);
        w.running = true;
        // Seeding beat with the start time keeps the first check from measuring against zero and
        // reporting a huge stall at once.
        w.beat = System.nanoTime() / 1_000_000;
        Thread t = new Thread(w::loop, "nordlys-watchdog");
        // As a daemon thread it never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
        return w;
    }

    /** Beendet die Ueberwachungsschleife. */
    void stop() { running = false; }

    private void loop() {
        // One runnable is reused for every post; it can only run once the looper gets to it, which
        // is what makes a stale beat mean the main thread is stuck.
        Runnable beatTask = () -> this.beat = System.nanoTime() / 1_000_000;
        long prevTick = System.nanoTime() / 1_000_000;
        /** Hoechstens zwei Berichte pro Blockade; Reset bei Erholung. */
        boolean reported = false;
        boolean reportedLate = false;
        while (running) {
            handler.post(beatTask);
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException ie) {
                return;
            }
            /** Grosse Luecke zwischen zwei Ticks (z. B. eingefrorener Prozess) zaehlt
             *  nicht als Blockade, sondern als Erholung. */
            long now = System.nanoTime() / 1_000_000;
            // The sleep is 500 ms, so a gap above 2000 ms means the watchdog thread itself was
            // suspended. Example: the process is frozen for 10 s, now - prevTick = 10000, and beat
            // is reset to now instead of producing a false 10 s report.
            if (now - prevTick > 2000) { beat = now; reported = false; reportedLate = false; }
            else {
                // Example: beat stays at 0 while the main thread hangs; the tick at 3000 gives
                // blocked = 3000 and the first report, the tick at 4500 gives the second, later
                // ticks report nothing until a tick sees blocked below LIMIT_MS and clears both
                // flags.
                long blocked = now - beat;
                if (blocked >= LIMIT_MS) {
                    if (!reported) { report(blocked); reported = true; }
                    else if (!reportedLate && blocked >= SECOND_MS) {
                        report(blocked); reportedLate = true;
                    }
                } else { reported = false; reportedLate = false; }
            }
            prevTick = now;
        }
    }

    private void report(long blocked) {
        // The main thread's stack is sampled here while it may still be blocked, so it shows where
        // the stall is happening.
        try {
            /** Plus alle App-Threads. */
            CrashLog.recordBlock(describe(blocked, looper.getThread().getStackTrace()) + appThreads());
        } catch (RuntimeException e) { /* Diagnose darf nie die App treffen. */ }
    }

    /** Stacks der App-Threads ("nordlys-", ohne den Watchdog), gedeckelt auf
     *  8 Threads / je 10 Frames, dazu das Widget-Log. */
    static String appThreads() {
        StringBuilder sb = new StringBuilder("\nApp threads:\n");
        int n = 0;
        for (Map.Entry<Thread, StackTraceElement[]> e :
                Thread.getAllStackTraces().entrySet()) {
            String name = e.getKey().getName();
            // Only threads whose name starts with "nordlys-" count; the watchdog itself and
            // threads with an empty stack are skipped before they count toward the limit.
            if (!name.startsWith("nordlys-") || name.equals("nordlys-watchdog")
                    || e.getValue().length == 0) continue;
            // The counter is raised before the check, so at most 8 threads are written.
            if (++n > 8) break;
            sb.append("  ").append(name).append(" (")
                    .append(e.getKey().getState()).append(")\n");
            for (int i = 0; i < Math.min(e.getValue().length, 10); i++)
                sb.append("    at ").append(e.getValue()[i]).append('\n');
        }
        // When WidgetLog.read returns null, the widget section is left out entirely.
        String w = WidgetLog.read();
        if (w != null) sb.append("Widget log:\n").append(w).append('\n');
        return sb.toString();
    }

    static String describe(long blockedMs, StackTraceElement[] stack) {
        // The duration is printed in seconds with a fraction, e.g. 3500 ms becomes "3.5".
        StringBuilder sb = new StringBuilder("Main-Thread seit ")
                .append(blockedMs / 1000.0).append(" s blockiert. Stack:\n");
        // Up to 40 frames are printed; the rest are only counted, e.g. 55 frames give 40 lines
        // plus "… 15 weitere".
        int shown = Math.min(stack.length, 40);
        for (int i = 0; i < shown; i++) sb.append("  at ").append(stack[i]).append('\n');
        if (stack.length > shown)
            sb.append("  … ").append(stack.length - shown).append(" weitere\n");
        return sb.toString();
    }
}
