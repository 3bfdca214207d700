/*
 * The config patches that point a lamp at a Wi-Fi network. joinPayload sets the first network
 * entry to the home network's SSID and password; resetPayload empties it, so the lamp opens its
 * own access point after the reboot that follows.
 */
package no.sollavan.nordlys.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Wi-Fi settings for the lamp's config (nw.ins[0]). */
public final class WifiSetup {

    private WifiSetup() {}

    /** @throws IllegalArgumentException for an empty SSID */
    public static JSONObject joinPayload(String ssid, String psk) {
        if (ssid == null || ssid.trim().isEmpty()) throw new IllegalArgumentException("SSID fehlt");
        return network(ssid, psk == null ? "" : psk);
    }

    /** Forgets the Wi-Fi: the lamp falls back to its own access point. */
    public static JSONObject resetPayload() {
        return network("", "");
    }

    private static JSONObject network(String ssid, String psk) {
        try {
            JSONObject entry = new JSONObject().put("ssid", ssid).put("psk", psk);
            return new JSONObject().put("nw", new JSONObject().put("ins", new JSONArray().put(entry)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
