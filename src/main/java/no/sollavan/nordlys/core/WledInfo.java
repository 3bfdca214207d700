/*
 * What a lamp says about itself: name, MAC, firmware version, LED count, chip architecture and
 * brand. WledClient builds it from /json/info (or, through identityFromCfg, from the config), and
 * LampSession builds a placeholder with an empty version for a lamp not yet asked.
 */
package no.sollavan.nordlys.core;

/** Identity of one lamp. */
public final class WledInfo {
    public final String name;
    /** Null when unknown. */
    public final String mac;
    /** Empty when unknown. */
    public final String version;
    public final int ledCount;
    /** Chip, e.g. "esp32"; null when unknown. */
    public final String arch;
    /** Firmware brand, e.g. "WLED"; null when unknown. */
    public final String brand;

    public WledInfo(String name, String mac, String version, int ledCount, String arch) {
        this(name, mac, version, ledCount, arch, null);
    }

    public WledInfo(String name, String mac, String version, int ledCount, String arch,
                    String brand) {
        this.name = name;
        this.mac = mac;
        this.version = version == null ? "" : version;
        this.ledCount = ledCount;
        this.arch = arch;
        this.brand = brand;
    }
}
