/*
 * Normalizes the host text a user types or a discovery reports. parse trims and lower-cases it
 * and splits off a port, dropping the default port 80, so "192.168.1.20:80" and "192.168.1.20"
 * give the same host; an empty host, a character outside letters, digits, dots and dashes, or a
 * bad port throws IllegalArgumentException. ipv4Error accepts a dotted IPv4 address with an
 * optional port and otherwise gives the user-facing reason.
 */
package no.sollavan.nordlys.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.sollavan.nordlys.R;

/** Host text of a lamp: "host" or "host:port". */
public final class HostInput {

    private static final Pattern IPV4 =
            Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?::(\\d{1,5}))?");

    private HostInput() {}

    /** The normalized "host" or "host:port" (never ":80"). */
    public static String parse(String input) {
        String s = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        String host = s;
        int port = 80;
        int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            host = s.substring(0, colon);
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Port ungültig: " + input);
            }
        }
        if (!host.matches("[a-z0-9.-]+") || port < 1 || port > 65535) {
            throw new IllegalArgumentException("Adresse ungültig: " + input);
        }
        return port == 80 ? host : host + ":" + port;
    }

    /** Null for a dotted IPv4 address (optionally with ":port"), else the reason text. */
    public static String ipv4Error(String host) {
        Matcher m = IPV4.matcher(host == null ? "" : host.trim());
        if (!m.matches()) return ipv4ErrorText();
        for (int i = 1; i <= 4; i++) if (Integer.parseInt(m.group(i)) > 255) return ipv4ErrorText();
        if (m.group(5) != null && Integer.parseInt(m.group(5)) > 65535) return ipv4ErrorText();
        return null;
    }

    public static String ipv4ErrorText() {
        return Txt.get(R.string.ip_invalid);
    }
}
