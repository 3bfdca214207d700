/*
 * The identity each host last answered with, kept for the life of the process. WledClient fills
 * it whenever it reads /json/info, so a session or a discovery pass can use the identity without
 * asking the lamp again.
 */
package no.sollavan.nordlys.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Last known WledInfo per host string. */
public final class HostInfoCache {
    private static final Map<String, WledInfo> BY_HOST = new ConcurrentHashMap<>();

    private HostInfoCache() {}

    /** The last identity read from this host, or null. */
    public static WledInfo get(String host) {
        return host == null ? null : BY_HOST.get(host);
    }

    static void put(String host, WledInfo info) {
        if (host != null && info != null) BY_HOST.put(host, info);
    }
}
