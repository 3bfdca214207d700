/*
 * Finds WLED devices advertised over DNS-SD as _wled._tcp and reports each one's service name and
 * an IPv4 host string to a Listener. start() registers a discovery listener. Every found service
 * is queued and resolved one at a time, because resolveNext() starts a new resolution only after
 * done() clears the resolving flag. stop() ends the search and drops queued services. The methods
 * are synchronized because the caller's thread and the NsdManager callbacks share the queue, the
 * discovery handle and the flag.
 */
package no.sollavan.nordlys.core;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayDeque;
import java.util.Deque;

/** Bonjour/mDNS: sucht WLED-Lampen im Netz und liefert Name und Adresse (ip oder ip:port). */
public final class NsdDiscovery {

    public static final String SERVICE_TYPE = "_wled._tcp";

    /** Gefundene/aufgelöste Ergebnisse bzw. Fehler. */
    public interface Listener {
        void onFound(String displayName, String host); // host: "<ip>" oder "<ip>:<port>"
        void onError(String message);
    }

    private final NsdManager nsd;
    private final Listener listener;
    /**
     * Services found but not yet resolved, in arrival order. Duplicates are not filtered, so a
     * service reported twice is resolved twice.
     */
    private final Deque<NsdServiceInfo> queue = new ArrayDeque<>();
    private NsdManager.DiscoveryListener discovery; // != null = Suche läuft
    /**
     * True while a resolveService call is outstanding; only done() resets it.
     */
    private boolean resolving;

    public NsdDiscovery(Context context, Listener listener) {
        this.nsd = (NsdManager) context.getApplicationContext()
                .getSystemService(Context.NSD_SERVICE);
        this.listener = listener;
    }

    /**
     * A second call while a search runs does nothing, so only one discovery listener is registered
     * at a time.
     */
    public synchronized void start() {
        if (discovery != null) return; // läuft schon
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onServiceFound(NsdServiceInfo service) { enqueue(service); }
            @Override public void onStartDiscoveryFailed(String type, int code) {
                fail("discovery failed (" + code + ")");
            }
            @Override public void onStopDiscoveryFailed(String type, int code) { }
            @Override public void onDiscoveryStarted(String type) { }
            @Override public void onDiscoveryStopped(String type) { }
            @Override public void onServiceLost(NsdServiceInfo service) { }
        };
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    public synchronized void stop() {
        if (discovery == null) return;
        // The exception for a listener that is not registered is ignored, so stop() still clears
        // its state.
        try { nsd.stopServiceDiscovery(discovery); } catch (IllegalArgumentException ignored) { }
        discovery = null;
        queue.clear();
    }

    // Gefundene Dienste werden nacheinander aufgelöst, immer nur einer gleichzeitig
    private synchronized void enqueue(NsdServiceInfo service) {
        queue.add(service);
        resolveNext();
    }

    private synchronized void resolveNext() {
        if (resolving || queue.isEmpty()) return;
        resolving = true;
        nsd.resolveService(queue.poll(), new NsdManager.ResolveListener() {
            @Override public void onServiceResolved(NsdServiceInfo resolved) {
                try {
                    String ip = (resolved.getHost() == null)
                            ? null : resolved.getHost().getHostAddress();
                    if (ip == null || ip.contains(":")) { return; } // kein IPv6/keine ip
                    int port = resolved.getPort();
                    // Port 80, or a port of 0 or less, yields just the ip; port 8080 yields the ip
                    // followed by ":8080".
                    String host = (port != 80 && port > 0) ? ip + ":" + port : ip;
                    listener.onFound(resolved.getServiceName(), host);
                } catch (Exception e) {
                    CrashLog.record(e);
                } finally {
                    // Runs even when the listener throws, so the next queued service still gets
                    // resolved.
                    done();
                }
            }
            @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                done();
            }
        });
    }

    private synchronized void done() {
        resolving = false;
        resolveNext();
    }

    private void fail(String message) {
        listener.onError(message);
        // Clearing the handle after the failure lets a later start() register a new search.
        synchronized (this) { discovery = null; }
    }
}
