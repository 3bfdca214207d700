/*
 * One stored lamp: its stable id ("mac:..." or "host:..."), the user's name, the host it answers
 * at ("ip" or "ip:port"), the MAC when known and the chosen light relief. Instances are immutable;
 * with and withRelief return changed copies that keep the id. Two lamps are equal when their ids
 * are equal, so a renamed or moved lamp is still the same lamp.
 */
package no.sollavan.nordlys.core;

/** A lamp as LampStore keeps it. */
public final class Lamp {
    public final String id;
    public final String name;
    public final String host;
    /** Null when the lamp never reported one. */
    public final String mac;
    /** Null when no relief was chosen. */
    public final String relief;

    public Lamp(String id, String name, String host, String mac) {
        this(id, name, host, mac, null);
    }

    public Lamp(String id, String name, String host, String mac, String relief) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.mac = mac;
        this.relief = relief;
    }

    /** Same id and relief with a new name, host and MAC. */
    public Lamp with(String name, String host, String mac) {
        return new Lamp(id, name, host, mac, relief);
    }

    public Lamp withRelief(String relief) {
        return new Lamp(id, name, host, mac, relief);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Lamp && ((Lamp) o).id.equals(id);
    }

    @Override public int hashCode() { return id.hashCode(); }
}
