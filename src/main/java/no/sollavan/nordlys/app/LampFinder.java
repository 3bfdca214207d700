/*
 * Finds a saved lamp again at a new address: candidates builds the addresses to try from the last
 * known host, and scan probes them in parallel, accepting the first answer whose MAC matches the
 * lamp's. The Probe interface supplies the identify call, so scan never talks to the network
 * itself. Search and SearchFactory describe an asynchronous search that reports a Hit or nothing
 * to its Done callback.
 */
package no.sollavan.nordlys.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import no.sollavan.nordlys.core.LampRecover;
import no.sollavan.nordlys.core.LampStore;
import no.sollavan.nordlys.core.WledInfo;
import no.sollavan.nordlys.ui.SetupActivity;

/**
 * Finds a saved lamp again at a new address by probing candidate hosts and
 * recognising the lamp by its MAC.
 */
public final class LampFinder {

    /**
     * Only static members; no instances are made.
     */
    private LampFinder() { }

    /** Workers probing at once. */
    private static final int PARALLEL = 16;

    /** An asynchronous search for a lamp; reports its outcome to {@link Done}. */
    public interface Search {
        void start(String target, Done done);
        void stop();

        interface Done {
            void done(Hit hit);
        }
    }

    public interface SearchFactory {
        Search create(Context context);
    }

    /** A found lamp: where it answers now + the identity that proved it's the same one. */
    public static final class Hit {
        public final String host;
        public final WledInfo info;
        public Hit(String host, WledInfo info) { this.host = host; this.info = info; }
    }

    /** Asks one candidate host who it is. */
    public interface Probe {
        WledInfo identify(String host) throws Exception;
    }

    /** True when the probed identity is still the lamp we own — by MAC. */
    public static boolean matches(String wantMac, WledInfo found) {
        // Both MACs are normalized first; a null identity, or a MAC that normalizes to null on
        // either side, never matches.
        String want = LampStore.normMac(wantMac);
        String got = found == null ? null : LampStore.normMac(found.mac);
        return want != null && got != null && LampStore.macMatches(want, got);
    }

    /**
     * The candidate addresses to scan for a lamp that stopped answering at
     * {@code lastKnownHost}: the LAN guesses of {@link LampRecover}, without the lamp's access-point address
     * ({@link SetupActivity#apHost}).
     */
    public static List<String> candidates(String lastKnownHost) {
        List<String> out = new ArrayList<>();
        if (lastKnownHost == null) return out;
        for (String ip : LampRecover.lanCandidates(lastKnownHost)) {
            if (SetupActivity.apHost.equals(ip)) continue;
            out.add(ip);
        }
        return out;
    }

    /**
     * Probes {@code candidates} in parallel until one answers with the lamp's MAC.
     * Returns the hit (host + its fresh identity), or {@code null} if none matched.
     * A probe that throws counts as "not it".
     *
     * <p>{@code cancel}, when non-null and set, skips probes that have not started yet.
     */
    public static Hit scan(Probe probe, List<String> candidates, String lampMac,
                           AtomicBoolean cancel) {
        if (probe == null || candidates == null || candidates.isEmpty()) return null;
        // Without a usable MAC nothing is probed, because no answer could prove the lamp's
        // identity.
        if (LampStore.normMac(lampMac) == null) return null; // can't recognise the owner — never guess
        final AtomicReference<Hit> win = new AtomicReference<>();
        // The pool is never larger than the candidate list: 5 candidates use 5 threads, 40 use 16.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(PARALLEL, candidates.size()));
        try {
            List<Future<?>> done = new ArrayList<>();
            for (final String host : candidates) {
                done.add(pool.submit(() -> {
                    // Tasks that start after a hit or after cancel return without probing; probes
                    // already running are not stopped by cancel.
                    if (win.get() != null || (cancel != null && cancel.get())) return;
                    try {
                        WledInfo info = probe.identify(host);
                        // compareAndSet keeps the first matching answer; later matches are
                        // discarded.
                        if (matches(lampMac, info)) win.compareAndSet(null, new Hit(host, info));
                    } catch (Exception e) {
                        // Not a lamp here / didn't answer / not ours — move on.
                    }
                }));
            }
            // Futures are awaited in submission order, and waiting ends as soon as any hit is
            // stored.
            for (Future<?> f : done) {
                try { f.get(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; } catch (Exception ignored) { }
                if (win.get() != null) break;          // one hit is enough — stop waiting
            }
        } finally {
            // shutdownNow interrupts probes still running and drops queued ones; the stored hit,
            // if any, is what is returned.
            pool.shutdownNow();                        // abandons whatever is still probing
        }
        return win.get();
    }
}
