/*
 * The HTTP/JSON client of one lamp, speaking the lamp's JSON API: GET /json/state, /json/info,
 * /json/eff, /json/pal, /json/cfg and /presets.json; POST /json/state for states, preset saves
 * (psave), playlists, the night light, the clock and reboot; POST /json/cfg for config patches
 * (LED count, boot default, setup defaults, Wi-Fi). The host is "ip" or "ip:port". Each write first
 * passes its body through the guard of the payload family it belongs to, so a malformed body
 * throws IllegalArgumentException before anything is sent. State posts carry "v":true and return
 * the state the lamp answers with. Every request failure is a WledException of the matching kind;
 * a Connector, when given, opens the connections (for example over one particular network).
 */
package no.sollavan.nordlys.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Talks to one lamp over HTTP. */
public final class WledClient {

    /** Opens the connection for a URL. */
    public interface Connector {
        HttpURLConnection open(String url) throws IOException;
    }

    private final String host;
    private final int connectMs;
    private final int readMs;
    private final Connector connector;

    public WledClient(String host) {
        this(host, 3_000, 5_000);
    }

    public WledClient(String host, int connectMs, int readMs) {
        this(host, connectMs, readMs, null);
    }

    public WledClient(String host, int connectMs, int readMs, Connector connector) {
        this.host = host;
        this.connectMs = connectMs;
        this.readMs = readMs;
        this.connector = connector;
    }

    // ---- Reads ----------------------------------------------------------------------------

    public WledState state() throws WledException {
        return new WledState(object(request("GET", "/json/state", null, connectMs, readMs)));
    }

    /**
     * One state read bounded by timeoutMs; null when the waiting thread was interrupted (the
     * probe was given up), so a late answer is not taken for a fresh one.
     */
    public WledState stateQuick(long timeoutMs) throws WledException {
        int t = (int) Math.max(1, Math.min(Integer.MAX_VALUE, timeoutMs));
        WledState s = new WledState(object(request("GET", "/json/state", null,
                Math.min(connectMs, t), Math.min(readMs, t))));
        return Thread.currentThread().isInterrupted() ? null : s;
    }

    /** Effect names by index. */
    public List<String> effects() throws WledException {
        return names(request("GET", "/json/eff", null, connectMs, readMs));
    }

    /** Palette names by index. */
    public List<String> palettes() throws WledException {
        return names(request("GET", "/json/pal", null, connectMs, readMs));
    }

    /** All stored presets keyed by id ("0" is the empty placeholder). */
    public JSONObject presets() throws WledException {
        return object(request("GET", "/presets.json", null, connectMs, readMs));
    }

    public JSONObject config() throws WledException {
        return object(request("GET", "/json/cfg", null, connectMs, readMs));
    }

    /** The lamp's /json/info, also kept in HostInfoCache for this host. */
    public WledInfo info() throws WledException {
        JSONObject o = infoJson();
        JSONObject leds = o.optJSONObject("leds");
        WledInfo info = new WledInfo(o.optString("name", ""), emptyToNull(o.optString("mac", "")),
                o.optString("ver", ""), leds == null ? 0 : leds.optInt("count", 0),
                emptyToNull(o.optString("arch", "")), emptyToNull(o.optString("brand", "")));
        HostInfoCache.put(host, info);
        return info;
    }

    /** info, asked up to three times a second apart while the lamp is not answering yet. */
    public WledInfo infoRetry() throws WledException {
        for (int attempt = 1; ; attempt++) {
            try {
                return info();
            } catch (WledException e) {
                if (attempt == 3 || !(e.isNetwork() || e.isTransient())) throw e;
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    public WledInfo identify() throws WledException {
        return identify(null);
    }

    /** info; a lamp without a name of its own takes fallbackName (e.g. its announced name). */
    public WledInfo identify(String fallbackName) throws WledException {
        WledInfo info = info();
        if (!info.name.trim().isEmpty() || fallbackName == null) return info;
        WledInfo named = new WledInfo(fallbackName, info.mac, info.version, info.ledCount,
                info.arch, info.brand);
        HostInfoCache.put(host, named);
        return named;
    }

    /**
     * The identity a config read shows: name from id.name, LED count from hw.led.total (else the
     * summed output lengths); the version is unknown there (vid is a build id). Null when the
     * config has no LED section.
     */
    public static WledInfo identityFromCfg(JSONObject cfg) {
        JSONObject hw = cfg == null ? null : cfg.optJSONObject("hw");
        JSONObject led = hw == null ? null : hw.optJSONObject("led");
        if (led == null) return null;
        int count = led.optInt("total", 0);
        JSONArray ins = led.optJSONArray("ins");
        for (int i = 0; count <= 0 && ins != null && i < ins.length(); i++) {
            JSONObject bus = ins.optJSONObject(i);
            if (bus != null) count += bus.optInt("len", 0);
        }
        JSONObject id = cfg.optJSONObject("id");
        return new WledInfo(id == null ? "" : id.optString("name", ""), null, "",
                Math.max(0, count), null);
    }

    // ---- State writes ---------------------------------------------------------------------

    /** @throws IllegalArgumentException when PayloadGuard refuses the patch */
    public WledState postState(JSONObject patch) throws WledException {
        PayloadGuard.check(patch);
        return postForState(patch);
    }

    public WledState postSlowState(JSONObject state) throws WledException {
        SlowBlend.checkState(state);
        return postForState(state);
    }

    public WledState postPlaylistState(JSONObject state) throws WledException {
        NordlichtLangsam.checkState(state);
        return postForState(state);
    }

    public WledState postCustomState(JSONObject state) throws WledException {
        CustomRecipes.checkState(state);
        return postForState(state);
    }

    // ---- Preset saves (psave) -------------------------------------------------------------

    public void savePlaylistPreset(JSONObject preset) throws WledException {
        NordlichtLangsam.checkPlaylistPreset(preset);
        post("/json/state", preset);
    }

    /** The wake alarm's and the slow blend's presets share WakeAlarm's preset guard. */
    public void saveWakePreset(JSONObject preset) throws WledException {
        WakeAlarm.checkPreset(preset);
        post("/json/state", preset);
    }

    public void saveLangsamPreset(JSONObject preset) throws WledException {
        NordlichtLangsam.checkPreset(preset);
        post("/json/state", preset);
    }

    public void saveBootPreset(JSONObject preset) throws WledException {
        BootPreset.check(preset);
        post("/json/state", preset);
    }

    public void saveCustomPreset(JSONObject preset) throws WledException {
        CustomRecipes.checkPreset(preset);
        post("/json/state", preset);
    }

    // ---- Config writes --------------------------------------------------------------------

    /** Posts the setup defaults after checking them against the config they were built from. */
    public void postSetupDefaults(JSONObject patch, JSONObject currentCfg) throws WledException {
        SetupLampDefaults.check(patch, currentCfg);
        post("/json/cfg", patch);
    }

    public void postBootConfig(JSONObject payload) throws WledException {
        BootConfig.check(payload);
        post("/json/cfg", payload);
    }

    /** Reads the config and writes the first output's new length. */
    public void setLedCount(int count) throws WledException {
        post("/json/cfg", LedConfig.payload(config(), count));
    }

    public void postWifiConfig(JSONObject payload) throws WledException {
        post("/json/cfg", payload);
    }

    /** Restarts the lamp so it joins the Wi-Fi it was given. */
    public void rebootForWifi() throws WledException {
        post("/json/state", new JSONObject(Map.of("rb", true)));
    }

    // ---- Internals ------------------------------------------------------------------------

    /** Config patch or state body without asking for the state back (used by WakeAlarmSync too). */
    void post(String path, JSONObject body) throws WledException {
        request("POST", path, body, connectMs, readMs);
    }

    /** /json/info as the lamp sent it (WakeAlarmSync reads the lamp's clock from it). */
    JSONObject infoJson() throws WledException {
        return object(request("GET", "/json/info", null, connectMs, readMs));
    }

    private WledState postForState(JSONObject state) throws WledException {
        JSONObject body;
        try {
            body = new JSONObject(state.toString()).put("v", true);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new WledState(object(request("POST", "/json/state", body, connectMs, readMs)));
    }

    private String request(String method, String path, JSONObject body, int connect, int read)
            throws WledException {
        String url = "http://" + host + path;
        HttpURLConnection c = null;
        try {
            c = connector != null ? connector.open(url) : (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(connect);
            c.setReadTimeout(read);
            c.setRequestMethod(method);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }
            int status = c.getResponseCode();
            if (status < 200 || status > 299) {
                throw new WledException(WledException.Kind.HTTP, status,
                        "HTTP " + status + " " + method + " " + path, null);
            }
            try (InputStream in = c.getInputStream()) { return read(in); }
        } catch (SocketTimeoutException e) {
            throw new WledException(WledException.Kind.TIMEOUT, method + " " + url, e);
        } catch (IOException e) {
            // Refused, reset, no route, unknown host: the lamp is not there to answer.
            throw new WledException(WledException.Kind.UNREACHABLE, method + " " + url, e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static JSONObject object(String text) throws WledException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new WledException(WledException.Kind.BAD_RESPONSE, "Keine JSON-Antwort", e);
        }
    }

    private static List<String> names(String text) throws WledException {
        try {
            JSONArray a = new JSONArray(text);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
            return out;
        } catch (JSONException e) {
            throw new WledException(WledException.Kind.BAD_RESPONSE, "Keine Namensliste", e);
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
