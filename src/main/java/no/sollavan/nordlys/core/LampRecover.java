/*
 * Finds lamps that stopped answering at their stored address. lanCandidates guesses where a lamp
 * may have gone: the other addresses of its /24 network, nearest first and with its port.
 * findAndAdopt asks each candidate host who it is and moves every dead lamp
 * whose MAC answers there to that host; adoptKnown does the same for one identified host. A lamp
 * is only ever recognised by its MAC.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.List;

/** Recovery of lamps that changed address. */
public final class LampRecover {

    private LampRecover() {}

    /** Neighbour addresses of the host's /24, nearest first, with the host's port. */
    public static List<String> lanCandidates(String host) {
        List<String> out = new ArrayList<>();
        String[] hp = host == null ? new String[] {""} : host.split(":", 2);
        String port = hp.length > 1 ? ":" + hp[1] : "";
        String[] ip = hp[0].split("\\.");
        if (ip.length == 4 && hp[0].matches("[0-9.]+")) {
            String net = ip[0] + "." + ip[1] + "." + ip[2] + ".";
            int own = Integer.parseInt(ip[3]);
            for (int d = 1; d < 254; d++) {
                if (own - d >= 1) out.add(net + (own - d) + port);
                if (own + d <= 254) out.add(net + (own + d) + port);
            }
        }
        return out;
    }

    /** Moves the stored lamp with info's MAC to host; null when no stored lamp has that MAC. */
    public static Lamp adoptKnown(LampStore store, String host, WledInfo info) {
        if (info == null) return null;
        for (Lamp lamp : store.all()) {
            if (LampStore.macMatches(info.mac, lamp.mac)) return store.upsert(host, info);
        }
        return null;
    }

    /** Asks the hosts in order until every dead lamp is found; returns the adopted lamps. */
    public static List<Lamp> findAndAdopt(LampStore store, LampSetup.ClientFactory clients,
                                          List<Lamp> dead, List<String> hosts) {
        List<Lamp> missing = new ArrayList<>(dead);
        List<Lamp> adopted = new ArrayList<>();
        for (String host : hosts) {
            if (missing.isEmpty()) break;
            WledInfo info;
            try {
                info = clients.create(host).identify();
            } catch (WledException | RuntimeException notALamp) {
                continue;
            }
            for (Lamp lamp : missing) {
                if (LampStore.macMatches(info.mac, lamp.mac)) {
                    adopted.add(store.upsert(host, info));
                    missing.remove(lamp);
                    break;
                }
            }
        }
        return adopted;
    }
}
