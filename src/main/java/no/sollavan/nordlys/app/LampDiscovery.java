/*
 * Recovers stored lamps that stopped answering at their saved address. Two routes run together: a
 * one-shot mDNS discovery, started on the main thread and stopped after 20 s, whose found hosts go
 * to adoptDiscovered on the io executor; and a blocking probe of candidate hosts through
 * LampRecover.findAndAdopt. recoverRunning keeps probes from overlapping, and lastAdopt limits how
 * often an mDNS announcement refreshes an already reachable lamp. All address comparisons go
 * through sameEndpoint, so "host" and "host:port" forms of one endpoint count as equal.
 */
package no.sollavan.nordlys.app;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.HostInfoCache;
import no.sollavan.nordlys.core.HostInput;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampRecover;
import no.sollavan.nordlys.core.LampSession;
import no.sollavan.nordlys.core.LampStatus;
import no.sollavan.nordlys.core.NsdDiscovery;
import no.sollavan.nordlys.core.WledClient;
import no.sollavan.nordlys.core.WledException;
import no.sollavan.nordlys.core.WledInfo;

/**
 * LAN discovery: recovers lamps that fell off the network (changed IP) via mDNS
 * adoption plus a probe of candidate addresses.
 */
final class LampDiscovery {

    /** Per-lamp cooldown (ms) between adopt-triggered refreshes of a lamp that is
     *  already reachable at the announced address. */
    static long adoptThrottleMs = 20000;

    /**
     * Set before the probe starts and cleared in a finally block, whether the probe runs on the
     * caller's thread or on the io executor.
     */
    private volatile boolean recoverRunning;

    /** Time of the last adopt-triggered refresh per lamp id. */
    private final Map<String, Long> lastAdopt = new ConcurrentHashMap<>();

    private final Controller ctl;

    LampDiscovery(Controller ctl) {
        this.ctl = ctl;
    }

    /** Starts a one-shot mDNS recovery when auto search is on and lamps are stored. */
    void autoDiscover() {
        // Does nothing when auto search is off or no lamps are stored.
        if (!ctl.prefs.autoSearch() || ctl.lamps.all().isEmpty()) return;
        startMdnsRecover();
    }

    /** True if any of the given lamps is not reachable or reads as UNREACHABLE. */
    boolean anyUnreachable(List<Lamp> scanned) {
        for (Lamp lamp : scanned) {
            // The remembered reachable flag is checked before the computed status; either one
            // alone marks the list as having an unreachable lamp.
            if (!ctl.memory.get(lamp.id).reachable) return true;
            if (ctl.status(lamp) == LampStatus.UNREACHABLE) return true;
        }
        return false;
    }

    /** Stored lamps that are not reachable or read as UNREACHABLE. */
    private List<Lamp> deadLamps() {
        List<Lamp> dead = new ArrayList<>();
        for (Lamp lamp : ctl.lamps.all()) {
            if (!ctl.memory.get(lamp.id).reachable
                    || ctl.status(lamp) == LampStatus.UNREACHABLE) dead.add(lamp);
        }
        return dead;
    }

    /** Candidate hosts for recovery: every last-known address first, then the LAN
     *  guesses for each lamp, without duplicate endpoints. */
    static List<String> recoverCandidates(List<Lamp> dead) {
        List<String> hosts = new ArrayList<>();
        if (dead == null) return hosts;
        for (Lamp lamp : dead) { // pass 1: every last-known address first
            if (lamp == null || lamp.host == null || lamp.host.isEmpty()) continue;
            if (!containsHost(hosts, lamp.host)) hosts.add(lamp.host);
        }
        for (Lamp lamp : dead) { // pass 2: LAN guesses, deduped
            if (lamp == null) continue;
            for (String h : LampRecover.lanCandidates(lamp.host)) {
                if (!containsHost(hosts, h)) hosts.add(h);
            }
        }
        return hosts;
    }

    private static boolean containsHost(List<String> hosts, String h) {
        for (String e : hosts) if (sameEndpoint(e, h)) return true;
        return false;
    }

    /** Starts mDNS recovery on the main thread and probes candidate hosts for the
     *  dead lamps, adopting any that answer. At most one recovery runs at a time. */
    void recoverUnreachable() {
        // With no dead lamps or a recovery already running, neither mDNS nor the probe is started.
        final List<Lamp> dead = deadLamps();
        if (dead.isEmpty()) return;            // nothing to recover
        final List<String> hosts = recoverCandidates(dead);
        // Never two concurrent recoveries.
        synchronized (this) {
            if (recoverRunning) return;
            recoverRunning = true;
        }
        // mDNS is started on the main thread.
        ctl.main.post(this::startMdnsRecover);
        Runnable work = () -> {
            // The probe and the announcement of its results run in one task, and the flag is
            // cleared even if that throws.
            try { applyRecovered(recoverNow(hosts)); } finally { recoverRunning = false; }
        };
        // Main-thread callers hand the probe to a worker; other callers run it inline.
        if (Looper.myLooper() == Looper.getMainLooper()) ctl.io.execute(work);
        else work.run();
    }

    /** The blocking probe: find dead lamps by identity and adopt any that answered.
     *  Empty if a runtime error occurs. */
    List<Lamp> recoverNow(List<String> hosts) {
        try {
            // The dead list is computed again at probe time rather than reusing the caller's list.
            return LampRecover.findAndAdopt(ctl.lamps,
                    h -> new WledClient(h, 300, 400), deadLamps(), hosts);
        } catch (RuntimeException e) { CrashLog.record(e); return new ArrayList<>(); }
    }

    /** Announces the new addresses of adopted lamps, then refreshes them. */
    private void applyRecovered(List<Lamp> adopted) {
        // A null or empty result produces no messages and no change announcement.
        if (adopted == null || adopted.isEmpty()) return;
        for (Lamp lamp : adopted)
            ctl.message(ctl.app.getString(R.string.lamp_found_new_ip, lamp.name, lamp.host));
        ctl.changed(true);
        // Users are told about every new address before the adopted lamps are refreshed.
        ctl.refreshBlocking(adopted);
    }

    /** Marks every lamp stored at this endpoint unreachable and gives up its session. */
    void markHostUnreachable(String host) {
        // A null host matches nothing; otherwise every stored lamp at that endpoint is marked
        // unreachable and has its session given up.
        if (host == null) return;
        boolean any = false;
        for (Lamp lamp : ctl.lamps.all()) {
            if (sameEndpoint(lamp.host, host)) {
                ctl.memory.unreachable(lamp.id, Controller.now());
                LampSession session = ctl.sessions.get(lamp.id);
                if (session != null) session.giveUp();
                any = true;
            }
        }
        if (any) ctl.changed(true);
    }

    /**
     * Called without a service name, which is passed on to identify when the host has no cached
     * info.
     */
    void adoptDiscovered(String host) {
        adoptDiscovered(host, null);
    }

    /** Identifies a discovered host, adopts a remembered lamp found there and
     *  refreshes it; on failure marks the host unreachable. */
    void adoptDiscovered(String host, String serviceName) {
        try {
            WledInfo info = HostInfoCache.get(host);
            Lamp here = lampAt(host);
            // A lamp already reachable at this address is refreshed at most once
            // per {@link #adoptThrottleMs}.
            if (here != null && ctl.memory.get(here.id).reachable) {
                // With adoptThrottleMs 20000 and a last refresh at 100000, a call at 115000
                // returns (15000 elapsed), while one at 121000 proceeds and stores 121000. The
                // time is stored before the refresh, so a refresh that later fails still counts.
                long now = Controller.now();
                Long last = lastAdopt.get(here.id);
                if (last != null && now - last < adoptThrottleMs) return;
                lastAdopt.put(here.id, now);
            }
            // A lamp already stored at this host is refreshed directly, with no network identify
            // call.
            if (info == null && here != null) {
                // No cached info for a known lamp: refresh it directly.
                ctl.refreshBlocking(Collections.singletonList(here));
                return;
            }
            // Only an unknown host with no cached info is identified over the network.
            if (info == null) info = new WledClient(host).identify(serviceName);
            Lamp adopted = LampRecover.adoptKnown(ctl.lamps, host, info);
            if (adopted != null) {
                ctl.changed(true);
                ctl.refreshBlocking(Collections.singletonList(adopted));
            }
        } catch (WledException e) {
            // Network and transient failures are not logged; both they and runtime errors mark
            // every lamp at the host unreachable.
            if (!e.isNetwork() && !e.isTransient()) CrashLog.record(e); // a parse/logic bug IS a bug
            markHostUnreachable(host);
        } catch (RuntimeException e) {
            CrashLog.record(e);
            markHostUnreachable(host);
        }
    }

    /** The lamp already stored at this endpoint, if any. */
    Lamp lampAt(String host) {
        for (Lamp l : ctl.lamps.all()) if (sameEndpoint(l.host, host)) return l;
        return null;
    }

    /** Both endpoints parse to the same (hostname, port); normalizes
     *  "192.168.86.38:80" to the lamp's stored "192.168.86.38". */
    static boolean sameEndpoint(String a, String b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        try {
            return HostInput.parse(a).equals(HostInput.parse(b));
        } catch (RuntimeException e) {
            return false;               // unparseable stored host: no match
        }
    }

    // The running one-shot mDNS recovery, if any.
    private NsdDiscovery auto;

    /** One-shot mDNS recovery: adopt a known lamp if it re-announces within ~20 s,
     *  then stop. */
    private void startMdnsRecover() {
        // At most one discovery runs; a second call while one is alive does nothing.
        if (auto != null) return;
        auto = new NsdDiscovery(ctl.app, new NsdDiscovery.Listener() {
            @Override public void onFound(String device, String host) {
                // Found hosts are handed to the io executor because adoptDiscovered blocks on
                // network calls and refreshes.
                ctl.io.execute(() -> adoptDiscovered(host, device));
            }
            @Override public void onError(String message) { }
        });
        // When start throws, auto is cleared so a later call can try again, and no stop is
        // scheduled.
        try { auto.start(); } catch (RuntimeException e) { CrashLog.record(e); auto = null; return; }
        ctl.main.postDelayed(() -> {                 // bound the one-shot probe to ~20 s, and free it
            // Stopping is skipped when auto is already null.
            if (auto == null) return;
            try { auto.stop(); } catch (RuntimeException e) { /* best-effort */ }
            auto = null;
        }, 20_000);
    }

}
