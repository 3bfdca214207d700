/*
 * Abstraction for joining the lamp's access point. A Callback hears attempt progress and then
 * connected or failed. The connect overloads default down to connect(out), so an implementation
 * that keeps the defaults ignores the password and SSID hint, and connectExisting fails at once.
 */
package no.sollavan.nordlys.app;

import android.content.Context;
import android.net.Network;

import java.net.HttpURLConnection;
import java.net.URL;

import no.sollavan.nordlys.core.WledClient;

public interface ApLink {

  interface Callback {

    void connected();

    void failed();

    default void attempt(int n, int total) { }
  }

  public interface Factory {
    ApLink create(Context context);
  }

  void connect(Callback out);

  default void connect(Callback out, String pass) { connect(out); }

  default void connect(Callback out, String pass, boolean withListedSsid) { connect(out, pass); }
 
  default void connectExisting(Callback out) { out.failed(); }

  void release();

  /** The process-bound network once {@link Callback#connected()}; {@code null} otherwise. */
  default Network network() { return null; }

  /** HTTP connector straight through {@link #network()}; {@code null} without a network. */
  default WledClient.Connector connector() {
    Network n = network();
    // Each connection opens over the bound network itself, whatever the process default is.
    return n == null ? null : url -> (HttpURLConnection) n.openConnection(new URL(url));
  }
}
