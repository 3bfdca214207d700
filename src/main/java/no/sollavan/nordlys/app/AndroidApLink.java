/*
 * Connects the process to a lamp's Wi-Fi access point along two paths at once. A background thread
 * probes the current Wi-Fi networks for a reachable lamp every 2 s. Meanwhile a
 * ConnectivityManager request works through a chain of Attempt specifiers, moving to the next one
 * each time onUnavailable fires. Whichever path succeeds first sets done, stores the network and
 * binds the process to it. The gen counter, bumped by connect, connectExisting and release, makes
 * old probe threads and delayed runnables give up. All result handling runs on the main looper
 * through posted runnables.
 */
package no.sollavan.nordlys.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.LampApProbe;
import no.sollavan.nordlys.core.WledClient;
import no.sollavan.nordlys.ui.SetupActivity;

public final class AndroidApLink implements ApLink {
  /**
   * Used as an advanced glob, so it matches any SSID that begins with "WLED-", whatever the case
   * of those four letters.
   */
  public static final String AP_SSID_GLOB = "[Ww][Ll][Ee][Dd]-.*";

  private static final int ATTEMPT_1_TIMEOUT_MS = 12000;
  private static final int ATTEMPT_2_TIMEOUT_MS = 30000;
  private static final int ATTEMPT_3_TIMEOUT_MS = 20000;
  private static final int ATTEMPT_TRANSPORT = NetworkCapabilities.TRANSPORT_WIFI;
  static final long OWN_NETWORK_GRACE_MS = 2_500L;

  /**
   * One step of a fallback chain; every node shares the same chain list, and index is the node's
   * position in it.
   */
  public static final class Attempt {
    public final boolean prefixList;
    public final String pass;
    public final int timeoutMs;
    private final List<Attempt> chain;
    private final int index;

    private Attempt(boolean prefixList, String pass, int timeoutMs, List<Attempt> chain, int index) {
      this.prefixList = prefixList;
      this.pass = pass == null ? "" : pass;
      this.timeoutMs = timeoutMs;
      this.chain = chain;
      this.index = index;
    }

    /**
     * A null password counts as empty, and each node is built with chain.size() before it is
     * added, so its index matches its position. Known SSID with password p gives [prefix+p 20 s,
     * prefix open 30 s]. Unknown SSID with p gives [exact "WLED-AP"+p 12 s, prefix open 30 s,
     * prefix+p 20 s]. No password gives [exact open 10 s, prefix open 30 s].
     */
    public static Attempt first(String userPass, boolean knownSsid) {
      String pass = userPass == null ? "" : userPass;
      List<Attempt> chain = new ArrayList<>();
      if (knownSsid) {
        if (!pass.isEmpty()) chain.add(new Attempt(true, pass, ATTEMPT_3_TIMEOUT_MS, chain, chain.size()));
        chain.add(new Attempt(true, "", ATTEMPT_2_TIMEOUT_MS, chain, chain.size()));
      } else if (!pass.isEmpty()) {
        chain.add(new Attempt(false, pass, ATTEMPT_1_TIMEOUT_MS, chain, chain.size()));
        chain.add(new Attempt(true, "", ATTEMPT_2_TIMEOUT_MS, chain, chain.size()));
        chain.add(new Attempt(true, pass, ATTEMPT_3_TIMEOUT_MS, chain, chain.size()));
      } else {
        chain.add(new Attempt(false, "", 10000, chain, chain.size()));
        chain.add(new Attempt(true, "", ATTEMPT_2_TIMEOUT_MS, chain, chain.size()));
      }
      return chain.get(0);
    }

    public Attempt next() {
      // Null after the last node, which makes onUnavailable report failure instead of retrying.
      return index + 1 < chain.size() ? chain.get(index + 1) : null;
    }

    public int number() { return index + 1; }
    public int total() { return chain.size(); }
  }

  public static PatternMatcher ssidPattern() {
    return new PatternMatcher(AP_SSID_GLOB, PatternMatcher.PATTERN_ADVANCED_GLOB);
  }

  /**
   * The passphrase is set only when it is non-empty, so an empty password asks for an open
   * network; build errors are caught by request.
   */
  public static WifiNetworkSpecifier specifier(String pass, boolean glob) {
    WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder();
    if (glob) {
      b.setSsidPattern(ssidPattern());
    } else {
      b.setSsid("WLED-AP");
    }
    if (usesWpa2(pass)) b.setWpa2Passphrase(pass);
    return b.build();
  }

  public static boolean usesWpa2(String pass) {
    return pass != null && !pass.isEmpty();
  }

  /**
   * With no network from the request yet (first argument null), the caller's grace flag decides;
   * otherwise the request is released only when its network differs from the probed one.
   */
  public static boolean releaseRequestAfterProbe(Object probed, Object requested, boolean grace) {
    return probed == null ? grace : !probed.equals(requested);
  }

  private final ConnectivityManager cm;
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Current request callback, or null when none is registered; unregisterCallback clears it.
   */
  private ConnectivityManager.NetworkCallback cb;
  private Network network;
  /**
   * True only when bindProcessToNetwork succeeded, so release unbinds only what was actually
   * bound.
   */
  private boolean bound;
  // The probe and the system request race; only the first result counts.
  private volatile boolean done;
  /**
   * Read by probe threads and posted runnables; any change tells them their connect attempt is
   * stale.
   */
  private volatile int gen;
  /** The Network the request delivered (if any). */
  private volatile Network cbNet;

  /** Scan route for {@link LampApProbe}: a WLED box on this particular, not-yet-bound WLAN. */
  private static final class NetRoute implements LampApProbe.Route {
    final Network net;
    NetRoute(Network net) { this.net = net; }
    @Override public WledClient.Connector connector() {
      // Opens connections over this specific network.
      return url -> (HttpURLConnection) net.openConnection(new URL(url));
    }
  }

  public AndroidApLink(Context context) {
    this.cm = context.getSystemService(ConnectivityManager.class);
  }

  @Override public Network network() { return network; }

  @Override public void connect(ApLink.Callback out) { connect(out, "wled1234", false); }

  @Override public void connect(ApLink.Callback out, String pass) { connect(out, pass, false); }

  @Override public void connect(ApLink.Callback out, String pass, boolean known) {
    // release bumps gen and unregisters the old request before done is reset, so earlier probes
    // and callbacks cannot report into this attempt.
    release();
    done = false;
    // Probe for an already reachable lamp while the system request runs.
    probeLoop(out, ++gen, Long.MAX_VALUE, false);
    request(out, Attempt.first(pass, known));
  }

  @Override public void connectExisting(ApLink.Callback out) {
    release();
    done = false;
    // Probe only, for 12 s; notify makes it report failed once the budget runs out.
    probeLoop(out, ++gen, 12_000L, true);
  }

  /**
   * Collects Wi-Fi networks that LampApProbe.worthProbing accepts. A runtime error is logged and
   * the routes gathered so far are returned.
   */
  private List<NetRoute> wifiRoutes() {
    List<NetRoute> routes = new ArrayList<>();
    try {
      for (Network n : cm.getAllNetworks()) {
        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
        if (caps == null) continue;
        if (!caps.hasTransport(ATTEMPT_TRANSPORT)) continue;
        // LampApProbe decides by whether the network is validated.
        if (!LampApProbe.worthProbing(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))) continue;
        routes.add(new NetRoute(n));
      }
    } catch (RuntimeException e) {
      CrashLog.record(e); 
    }
    return routes;
  }

  /** Background 2s scanning for an already-open lamp AP/LAN device. */
  private void probeLoop(ApLink.Callback out, int myGen, long budgetMs, boolean notify) {
    Thread t = new Thread(() -> {
      long deadline = budgetMs == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + budgetMs;
      while (!done && myGen == gen) {
        LampApProbe.Hit hit = LampApProbe.find(wifiRoutes(), SetupActivity.apHost, 3000, 4000);
        if (hit != null) {
          Network net = ((NetRoute) hit.route).net;
          main.post(() -> {
            if (done || myGen != gen) return;
            done = true;
            if (cb != null) {
              if (releaseRequestAfterProbe(cbNet, net, false)) {
                unregisterCallback();
              } else if (cbNet == null) {
                ConnectivityManager.NetworkCallback expected = cb;
                main.postDelayed(() -> {
                  // Skips if a new connect or release came in, or the callback was replaced by the
                  // next attempt.
                  if (myGen != gen || cb != expected) return;
                  if (releaseRequestAfterProbe(cbNet, net, true)) unregisterCallback();
                }, OWN_NETWORK_GRACE_MS);
              }
            }
            network = net;
            bound = cm.bindProcessToNetwork(net);
            out.connected();
          });
          return;
        }
        // Checked only after a failed round, so a finite budget can be overrun by one probe's
        // duration.
        if (System.currentTimeMillis() >= deadline) break; 
        // Interruption ends the loop quietly, without reporting failure.
        try { Thread.sleep(2000L); } catch (InterruptedException e) { return; } 
      }
      // Reached on budget expiry, or when done or gen changed; the inner check sends failed only
      // in the first case.
      if (notify) main.post(() -> { if (!done && myGen == gen) { done = true; out.failed(); } });
    }, "nordlys-ap-probe");
    t.setDaemon(true);
    t.start();
  }

  private void request(ApLink.Callback out, Attempt a) {
    // Reports progress as 1-based number over chain length before anything can fail.
    out.attempt(a.number(), a.total());

    cbNet = null;
    final int myGen = gen;
    WifiNetworkSpecifier spec;
    try {
      spec = specifier(a.pass, a.prefixList); 
    } catch (RuntimeException e) {
      // An invalid passphrase fails the whole connect at once; later attempts in the chain are not
      // tried.
      CrashLog.record(new IllegalStateException("Lampen-WLAN: Passwort nicht akzeptiert"));
      done = true; out.failed(); return;
    }
    NetworkRequest req = new NetworkRequest.Builder()
        .addTransportType(ATTEMPT_TRANSPORT)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .setNetworkSpecifier(spec)
        .build();
    cb = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network n) {
        cbNet = n;
        main.post(() -> {
          // Returns if the probe already connected or a newer connect or release came in.
          if (done || myGen != gen) return;
          done = true;
          network = n;
          bound = cm.bindProcessToNetwork(n); 
          if (!bound && n == null) { out.failed(); return; }
          out.connected();
        });
      }

      @Override public void onUnavailable() {
        main.post(() -> {
          if (done || myGen != gen) return;
          // The old callback is unregistered before the next attempt registers its own, so only
          // one request is live.
          Attempt next = a.next();
          if (next != null) {
            unregisterCallback();
            request(out, next);
          } else {
            done = true;
            out.failed();
          }
        });
      }
    };
    try {
      // After timeoutMs without a match the system calls onUnavailable, which advances the chain.
      cm.requestNetwork(req, cb, a.timeoutMs); 
    } catch (RuntimeException e) {
        CrashLog.record(e);
        cb = null;
        done = true;
        out.failed();
    }
  }

  private void unregisterCallback() {
    if (cb != null) {
      // Errors from an already-unregistered callback are ignored, and clearing cb makes repeat
      // calls no-ops.
      try { cm.unregisterNetworkCallback(cb); } 
      catch (RuntimeException ignored) { } 
      cb = null;
    }
  }

  @Override public void release() {
    if (bound) {
      cm.bindProcessToNetwork(null);
      bound = false;
    }
    network = null;
    cbNet = null;
    unregisterCallback();
    // done and the gen bump make pending posted runnables and the probe thread return without
    // reporting.
    done = true;
    gen++; // Stop the probe loop as well.
  }
}
