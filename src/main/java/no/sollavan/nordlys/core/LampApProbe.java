/*
 * Looks for a lamp's own access point across the phone's Wi-Fi networks. Each Route opens
 * connections over one network; find asks the lamp's address over each route in turn and returns
 * the first route on which a lamp answers. Only networks the system has not validated are worth
 * asking, because a lamp's access point offers no internet.
 */
package no.sollavan.nordlys.core;

import java.util.List;

/** Finds the network that leads to a lamp's access point. */
public final class LampApProbe {

    /** One network to ask over. */
    public interface Route {
        WledClient.Connector connector();
    }

    /** The route on which the lamp answered. */
    public static final class Hit {
        public final Route route;

        Hit(Route route) { this.route = route; }
    }

    private LampApProbe() {}

    public static boolean worthProbing(boolean validated) {
        return !validated;
    }

    /** The first route over which host identifies as a lamp, or null. */
    public static Hit find(List<? extends Route> routes, String host, int connectMs, int readMs) {
        for (Route route : routes) {
            try {
                new WledClient(host, connectMs, readMs, route.connector()).identify();
                return new Hit(route);
            } catch (WledException | RuntimeException notHere) {
                // No lamp over this network; try the next one.
            }
        }
        return null;
    }
}
