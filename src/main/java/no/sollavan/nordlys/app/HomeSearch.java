/*
 * Searches the home network for the lamp with a given MAC by running mDNS discovery and repeated
 * address scans side by side, and reports the first match once. start resets any earlier search,
 * starts NsdDiscovery, and schedules the first scan and a two-minute timeout on the main handler.
 * Matches from onFound or from a scan round are found on the io executor and go through finish.
 * All paths of one search share its stopped flag. finish flips it once, so only the first hit or
 * the timeout reaches done. stop sets it and also clears the handler callbacks and the discovery.
 */
package no.sollavan.nordlys.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.NsdDiscovery;
import no.sollavan.nordlys.core.SafeExecutors;
import no.sollavan.nordlys.core.WledClient;
import no.sollavan.nordlys.core.WledInfo;

/**
 * Leter etter lampen med en gitt MAC på hjemmenettet.
 *
 * <ul>
 *   <li><strong>mDNS:</strong> hver tjeneste som dukker opp identifiseres og
 *       sjekkes mot den søkte MAC-en.</li>
 *   <li><strong>Nett-skanning:</strong> adressekandidater ut fra telefonens
 *       IPv4-adresse, første runde etter 8 s og deretter hvert 25. sekund.</li>
 * </ul>
 *
 * <p>Søket gir opp etter to minutter og melder da {@code null}.</p>
 *
 * <p>{@link #stop} avbryter søket og fjerner ventende callbacks; {@code done}
 * kalles da ikke.</p>
 */
public final class HomeSearch implements LampFinder.Search, NsdDiscovery.Listener {

    /**
     * All timers and the final done callback run through this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context ctx;
    private final ExecutorService io =
            SafeExecutors.cached("nordlys-setup-search");
    /**
     * Starts as true, so finish does nothing before start has been called.
     */
    private volatile AtomicBoolean stopped = new AtomicBoolean(true);

    private NsdDiscovery nsd;
    private String mac;
    private Done done;

    public HomeSearch(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    public void start(String mac, Done done) {
        // Clears the timers and discovery of an earlier search, so their callbacks cannot fire
        // into the new one.
        stop(); // rent bord før ny omgang
        this.mac = mac;
        this.done = done;
        stopped = new AtomicBoolean(false);

        try {
            nsd = new NsdDiscovery(ctx, this);
            nsd.start();
        } catch (RuntimeException e) {
            CrashLog.record(e);
        }
        main.postDelayed(this::scanRound, 8_000);
        // Gir opp etter to minutter.
        main.postDelayed(() -> finish(null), 120_000);
    }

    @Override
    public void stop() {
        stopped.set(true);
        main.removeCallbacksAndMessages(null);
        if (nsd != null) {
            try { nsd.stop(); } catch (RuntimeException ignored) {}
            nsd = null;
        }
    }

    private void finish(LampFinder.Hit hit) {
        finish(stopped, done, hit);
    }

    /**
     * flag and d belong to the search that found hit; the io tasks capture them before they run,
     * because a new start may replace both fields meanwhile.
     */
    private void finish(AtomicBoolean flag, Done d, LampFinder.Hit hit) {
        // getAndSet lets the first caller win, whether that is an mDNS match, a scan hit or the
        // timeout; later calls return here.
        if (flag.getAndSet(true)) return;
        // stop() og done kjøres på hovedtråden.
        main.post(() -> { stop(); if (d != null) d.done(hit); });
    }

    // -- mDNS ----------------------------------------------------------

    @Override
    public void onFound(String serviceName, String hostAddress) {
        if (stopped.get()) return;
        final String m = mac;
        final AtomicBoolean flag = stopped;
        final Done d = done;
        // Identification runs on the io executor, off the caller's thread; a host that fails to
        // identify is ignored.
        io.execute(() -> {
            try {
                WledInfo info = new WledClient(hostAddress).identify(serviceName);
                // Bare den søkte lampen avslutter søket.
                if (LampFinder.matches(m, info)) {
                    finish(flag, d, new LampFinder.Hit(hostAddress, info));
                }
            } catch (Exception ignored) {
                // Verten svarte ikke som en lampe; søket fortsetter.
            }
        });
    }

    @Override
    public void onError(String message) {}

    // -- Nett-skanning -------------------------------------------------

    private void scanRound() {
        if (stopped.get()) return;
        // The phone's address is read on the main thread before the scan task starts, and it may
        // be null.
        String ip = phoneIp();
        final String m = mac;
        final AtomicBoolean flag = stopped;
        final Done d = done;
        io.execute(() -> {
            LampFinder.Hit hit = LampFinder.scan(
                    h -> new WledClient(h, 300, 400).identify(),
                    LampFinder.candidates(ip), m, flag);
            if (hit != null) finish(flag, d, hit);
        });
        // Ny runde hvert 25. sekund.
        main.postDelayed(this::scanRound, 25_000);
    }

    private String phoneIp() {
        try {
            ConnectivityManager cm =
                    ctx.getSystemService(ConnectivityManager.class);
            if (cm == null) return null;
            Network net = cm.getActiveNetwork();
            LinkProperties props = net == null ? null : cm.getLinkProperties(net);
            if (props == null) return null;
            // Returns the first IPv4 address of the active network; a network with no IPv4 address
            // gives null.
            for (LinkAddress la : props.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    return la.getAddress().getHostAddress();
                }
            }
        } catch (RuntimeException e) {
            CrashLog.record(e);
        }
        return null;
    }
}
