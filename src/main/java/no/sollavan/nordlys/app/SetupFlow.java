/*
 * The setup wizard's steps and rules, kept apart from SetupActivity's views. The in-app chain
 * (CREDENTIALS, CHECK, SEND, SEARCH, DONE) needs a Wi-Fi network request for the lamp's access
 * point, which Android offers from SDK 29; below that the wizard starts at the five manual guide
 * pages GUIDE_AP to GUIDE_SEARCH. back gives the step before the current one, or null where back
 * leaves the wizard. credentialError checks the home network name and password before they are
 * sent to the lamp.
 */
package no.sollavan.nordlys.app;

import java.nio.charset.StandardCharsets;

/** Schritte, Fehler und Regeln des Einrichtungsassistenten. */
public final class SetupFlow {

    private SetupFlow() {}

    public enum Step {
        CHOOSE, CONNECT, CHECK, CREDENTIALS, SEND, SEARCH, DONE, FAILED,
        GUIDE_AP, GUIDE_WIFI, GUIDE_PAGE, GUIDE_HOME, GUIDE_SEARCH
    }

    /** Warum die Kette abbrach. */
    public enum Fail { NOT_ON_LAMP_WIFI, NO_WLED, REJECTED, SEND, NOT_FOUND }

    public enum CredError { SSID_EMPTY, SSID_LONG, SSID_PLACEHOLDER, PSK_SHORT, PSK_LONG }

    /** Ab dieser Version kann die App sich selbst mit dem Lampen-AP verbinden. */
    public static final int MIN_IN_APP_SDK = 29;

    /** Was Android statt des Namens meldet, wenn es ihn nicht preisgibt. */
    public static final String UNKNOWN_SSID = "<unknown ssid>";

    private static final Step[] GUIDE = {
        Step.GUIDE_AP, Step.GUIDE_WIFI, Step.GUIDE_PAGE, Step.GUIDE_HOME, Step.GUIDE_SEARCH
    };

    public static boolean inAppAvailable(int sdk) { return sdk >= MIN_IN_APP_SDK; }

    public static Step first(int sdk) { return inAppAvailable(sdk) ? Step.CREDENTIALS : Step.GUIDE_AP; }

    /** Vorheriger Schritt; null = zurueck verlaesst den Assistenten. */
    public static Step back(Step step, boolean inApp) {
        int n = guideNumber(step);
        if (n > 1) return GUIDE[n - 2];
        // The first guide page returns to the in-app start where that exists.
        if (n == 1) return inApp ? Step.CREDENTIALS : null;
        switch (step) {
            case CHECK:
            case SEND:
            case SEARCH:
            case FAILED:
                return inApp ? Step.CREDENTIALS : Step.GUIDE_AP;
            default:
                return null;
        }
    }

    /** 1 bis {@link #guideCount()} fuer die Anleitungsseiten, sonst 0. */
    public static int guideNumber(Step step) {
        for (int i = 0; i < GUIDE.length; i++) if (GUIDE[i] == step) return i + 1;
        return 0;
    }

    public static int guideCount() { return GUIDE.length; }

    /** Naechste Anleitungsseite; die letzte bleibt stehen. */
    public static Step guideNext(Step step) {
        int n = guideNumber(step);
        return n == 0 ? step : GUIDE[Math.min(n, GUIDE.length - 1)];
    }

    /** WLAN-Name ohne Anfuehrungszeichen; unbekannt oder null wird "". */
    public static String homeSsid(String raw) {
        if (raw == null) return "";
        String s = raw;
        // WifiInfo quotes a name that is valid UTF-8: "\"Heim\"" gives "Heim".
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        return UNKNOWN_SSID.equalsIgnoreCase(s) ? "" : s;
    }

    /** Erster Fehler in Name oder Passwort; null, wenn beide gehen. Leeres Passwort = offenes Netz. */
    public static CredError credentialError(String ssid, String psk) {
        if (ssid == null || ssid.trim().isEmpty()) return CredError.SSID_EMPTY;
        if (ssid.getBytes(StandardCharsets.UTF_8).length > 32) return CredError.SSID_LONG;
        if (UNKNOWN_SSID.equalsIgnoreCase(ssid.trim())) return CredError.SSID_PLACEHOLDER;
        String p = psk == null ? "" : psk;
        if (!p.isEmpty() && p.length() < 8) return CredError.PSK_SHORT;
        if (p.getBytes(StandardCharsets.UTF_8).length > 64) return CredError.PSK_LONG;
        return null;
    }
}
