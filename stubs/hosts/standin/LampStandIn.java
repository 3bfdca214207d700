/*
 * Stand-in for the lamp (a WLED device on the home Wi-Fi, which this machine doesn't have). A small
 * HTTP server on 127.0.0.1 that speaks the lamp's JSON API and keeps what it is sent:
 *   GET  /json/state /json/info /json/eff /json/pal /json/cfg /presets.json
 *   POST /json/state: state merged (seg by id, hex colours kept as [r,g,b]), "ps"
 *        loads a preset, "psave" saves one ("o":true: the body as sent, else the live state),
 *        "playlist" starts a playlist, "nl" runs the night light (counts down, then dims or
 *        switches off), "time" sets the clock, "rb" reboots into the boot default (cfg def);
 *        answers the whole state when the body carries "v":true
 *   POST /json/cfg: merged into the config (objects key by key, arrays replaced); the LED count
 *        follows hw.led.ins, Wi-Fi (nw), boot default (def), clock (if) and timers are kept
 * /json/info reports the name, MAC and LED count it was started with (and later config), its
 * version and its clock. Every reply is computed from what it holds; nothing is canned.
 *
 *   java -cp <android-all jar> stubs/hosts/standin/LampStandIn.java <port> <name> <mac>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LampStandIn implements AutoCloseable {
    static final String VERSION = "0.14.4";
    static final String[] EFFECTS = {"Solid", "Blink", "Breathe", "Wipe", "Wipe Random",
        "Random Colors", "Sweep", "Dynamic", "Colorloop", "Rainbow", "Scan", "Scan Dual", "Fade",
        "Theater", "Theater Rainbow", "Running", "Saw", "Twinkle", "Dissolve", "Dissolve Rnd",
        "Sparkle", "Sparkle Dark", "Sparkle+", "Strobe", "Strobe Rainbow", "Strobe Mega",
        "Blink Rainbow", "Android", "Chase", "Chase Random", "Chase Rainbow", "Chase Flash",
        "Chase Flash Rnd", "Rainbow Runner", "Colorful", "Traffic Light", "Sweep Random",
        "Chase 2", "Aurora", "Stream", "Scanner", "Lighthouse", "Fireworks", "Rain", "Tetrix",
        "Fire Flicker", "Gradient", "Loading", "Rolling Balls", "Fairy", "Two Dots",
        "Fairytwinkle", "Running Dual", "RSVD", "Chase 3", "Tri Wipe", "Tri Fade", "Lightning",
        "ICU", "Multi Comet", "Scanner Dual", "Stream 2", "Oscillate", "Pride 2015", "Juggle",
        "Palette", "Fire 2012", "Colorwaves", "Bpm", "Fill Noise", "Noise 1", "Noise 2",
        "Noise 3", "Noise 4", "Colortwinkles", "Lake", "Meteor", "Meteor Smooth", "Railway",
        "Ripple", "Twinklefox", "Twinklecat", "Halloween Eyes", "Solid Pattern",
        "Solid Pattern Tri", "Spots", "Spots Fade", "Glitter", "Candle", "Fireworks Starburst",
        "Fireworks 1D", "Bouncing Balls", "Sinelon", "Sinelon Dual", "Sinelon Rainbow", "Popcorn",
        "Drip", "Plasma", "Percent", "Ripple Rainbow", "Heartbeat", "Pacifica", "Candle Multi",
        "Solid Glitter", "Sunrise", "Phased", "Twinkleup", "Noise Pal", "Sine", "Phased Noise",
        "Flow", "Chunchun", "Dancing Shadows", "Washing Machine", "RSVD", "Blends",
        "TV Simulator", "Dynamic Smooth"};
    static final String[] PALETTES = {"Default", "* Random Cycle", "* Color 1", "* Colors 1&2",
        "* Color Gradient", "* Colors Only", "Party", "Cloud", "Lava", "Ocean", "Forest",
        "Rainbow", "Rainbow Bands", "Sunset", "Rivendell", "Breeze", "Red & Blue", "Yellowout",
        "Analogous", "Splash", "Pastel", "Sunset 2", "Beach", "Vintage", "Departure", "Landscape",
        "Beech", "Sherbet", "Hult", "Hult 64", "Drywet", "Jul", "Grintage", "Rewhi", "Tertiary",
        "Fire", "Icefire", "Cyane", "Light Pink", "Autumn", "Magenta", "Magred", "Yelmag",
        "Yelblu", "Orange & Teal", "Tiamat", "April Night", "Orangery", "C9", "Sakura", "Aurora",
        "Atlantica"};

    private final HttpServer server;
    private final String mac;
    private final JSONObject state;
    private final JSONObject cfg;
    private final JSONObject presets = new JSONObject();
    private JSONObject playlist;
    private final List<String> requests = new ArrayList<>();
    private long nlStart;
    private long clockOffsetSec;
    private int reboots;

    private LampStandIn(HttpServer server, String name, String mac, int leds) throws JSONException {
        this.server = server;
        this.mac = mac;
        JSONObject seg = new JSONObject("{\"id\":0,\"start\":0,\"grp\":1,\"spc\":0,\"on\":true,"
                + "\"frz\":false,\"bri\":255,\"col\":[[255,160,0],[0,0,0],[0,0,0]],\"fx\":0,"
                + "\"sx\":128,\"ix\":128,\"pal\":0,\"sel\":true}").put("stop", leds).put("len", leds);
        state = new JSONObject("{\"on\":false,\"bri\":128,\"transition\":7,\"ps\":-1,\"pl\":-1,"
                + "\"nl\":{\"on\":false,\"dur\":60,\"mode\":1,\"tbri\":0},\"mainseg\":0}")
                .put("seg", new JSONArray().put(seg));
        cfg = new JSONObject("{\"vid\":2405180,\"nw\":{\"ins\":[{\"ssid\":\"\",\"psk\":\"\"}]},"
                + "\"hw\":{\"led\":{\"maxpwr\":850,\"rgbwm\":255,\"ins\":[{\"start\":0,\"pin\":[2],"
                + "\"order\":0,\"rev\":false,\"skip\":0,\"type\":22,\"ref\":false,\"rgbwm\":0}]}},"
                + "\"light\":{\"scale-bri\":100,\"gc\":{\"bri\":1,\"col\":2.8,\"val\":2.8}},"
                + "\"def\":{\"ps\":0,\"on\":true,\"bri\":128},"
                + "\"if\":{\"ntp\":{\"en\":false,\"tz\":0,\"offset\":0}},\"timers\":{\"ins\":[]}}");
        cfg.put("id", new JSONObject().put("name", name));
        cfg.getJSONObject("hw").getJSONObject("led").getJSONArray("ins").getJSONObject(0).put("len", leds);
        ledsChanged();
        presets.put("0", new JSONObject());
    }

    /** Starts on the port (0: any free one) with 30 LEDs. */
    public static LampStandIn start(int port, String name, String mac) throws IOException {
        return start(port, name, mac, 30);
    }

    public static LampStandIn start(int port, String name, String mac, int leds) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            LampStandIn lamp = new LampStandIn(s, name, mac, leds);
            s.createContext("/", lamp::handle);
            s.start();
            return lamp;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "127.0.0.1:PORT", the host to store for this lamp. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized JSONObject state() throws JSONException { return liveState(); }

    public synchronized JSONObject presets() throws JSONException { return copy(presets); }

    public synchronized JSONObject cfg() throws JSONException { return copy(cfg); }

    /** The running playlist, or null. */
    public synchronized JSONObject playlist() throws JSONException {
        return playlist == null ? null : copy(playlist);
    }

    /** Every request received, as "METHOD /path body". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    public synchronized int reboots() { return reboots; }

    /** Lets seconds pass at once on the lamp's night light, as if it had run that much longer. */
    public synchronized void passTime(long seconds) { nlStart -= seconds * 1000; }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = x.getRequestURI().getPath();
        int status = 200;
        String out;
        synchronized (this) {
            requests.add(x.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
            try {
                out = "POST".equals(x.getRequestMethod()) ? post(path, new JSONObject(body)) : get(path);
            } catch (JSONException e) {
                status = 400;
                out = "{\"error\":9}";
            }
        }
        if (out == null) {
            status = 404;
            out = "Not Found";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(bytes);
        }
    }

    private String get(String path) throws JSONException {
        switch (path) {
            case "/json/state": return liveState().toString();
            case "/json/info": return info().toString();
            case "/json/eff": return new JSONArray(EFFECTS).toString();
            case "/json/pal": return new JSONArray(PALETTES).toString();
            case "/json/cfg": return cfg.toString();
            case "/presets.json": return presets.toString();
            default: return null;
        }
    }

    private String post(String path, JSONObject in) throws JSONException {
        if ("/json/cfg".equals(path)) {
            merge(cfg, in);
            ledsChanged();
            return "{\"success\":true}";
        }
        if (!"/json/state".equals(path)) return null;
        if (in.has("psave")) {
            savePreset(in);
        } else if (in.optBoolean("rb")) {
            reboot();
        } else {
            apply(in, false);
        }
        return in.optBoolean("v") ? liveState().toString() : "{\"success\":true}";
    }

    /** Merges a state body; fromPreset (a preset's own body) keeps a running playlist going. */
    private void apply(JSONObject in, boolean fromPreset) throws JSONException {
        tick();
        if (in.has("time")) clockOffsetSec = in.getLong("time") - System.currentTimeMillis() / 1000;
        if (in.has("on")) {
            Object on = in.get("on");
            state.put("on", "t".equals(on) ? !state.getBoolean("on") : in.getBoolean("on"));
        }
        if (in.has("bri")) state.put("bri", in.getInt("bri"));
        if (in.has("transition")) state.put("transition", in.getInt("transition"));
        if (in.has("nl")) nightLight(in.getJSONObject("nl"));
        if (in.has("seg")) {
            Object seg = in.get("seg");
            JSONArray list = seg instanceof JSONArray ? (JSONArray) seg : new JSONArray().put(seg);
            for (int i = 0; i < list.length(); i++) segment(list.getJSONObject(i));
            if (!fromPreset && !in.has("playlist")) {
                playlist = null;
                state.put("ps", -1).put("pl", -1);
            }
        }
        if (in.has("playlist")) {
            startPlaylist(in.getJSONObject("playlist"), 0);
        } else if (in.has("ps") && !fromPreset) {
            loadPreset(in.getInt("ps"), false);
        }
    }

    private void segment(JSONObject in) throws JSONException {
        JSONArray segs = state.getJSONArray("seg");
        for (int i = 0; i < segs.length(); i++) {
            JSONObject seg = segs.getJSONObject(i);
            boolean target = in.has("id") ? seg.getInt("id") == in.getInt("id") : seg.optBoolean("sel");
            if (!target) continue;
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                if ("col".equals(k)) {
                    JSONArray col = colors(in.getJSONArray(k));
                    for (int c = 0; c < col.length(); c++) seg.getJSONArray("col").put(c, col.get(c));
                } else if (!"id".equals(k)) {
                    seg.put(k, in.get(k));
                }
            }
        }
    }

    /** Hex colours ("FF8800", "#FF8800") become [r,g,b]; arrays stay as sent. Colours are set by slot. */
    private static JSONArray colors(JSONArray in) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            Object c = in.get(i);
            if (c instanceof String) {
                String h = ((String) c).replace("#", "");
                JSONArray rgb = new JSONArray();
                for (int j = 0; j + 2 <= h.length(); j += 2) rgb.put(Integer.parseInt(h.substring(j, j + 2), 16));
                c = rgb;
            }
            out.put(c);
        }
        return out;
    }

    private void nightLight(JSONObject in) throws JSONException {
        JSONObject nl = state.getJSONObject("nl");
        boolean was = nl.getBoolean("on");
        merge(nl, in);
        if (!was && nl.getBoolean("on")) nlStart = System.currentTimeMillis();
    }

    /** Ends a night light whose time is up: dims to its target, or switches off at 0. */
    private void tick() throws JSONException {
        JSONObject nl = state.getJSONObject("nl");
        if (!nl.getBoolean("on") || elapsedNl() < nl.getInt("dur") * 60L) return;
        nl.put("on", false);
        int target = nl.optInt("tbri", 0);
        if (target == 0) state.put("on", false);
        else state.put("bri", target);
    }

    private long elapsedNl() {
        return (System.currentTimeMillis() - nlStart) / 1000;
    }

    private void savePreset(JSONObject in) throws JSONException {
        JSONObject p;
        if (in.optBoolean("o")) {
            p = copy(in);
            for (String k : new String[] {"psave", "o", "v", "time"}) p.remove(k);
        } else {
            JSONObject live = liveState();
            p = new JSONObject().put("on", live.get("on")).put("bri", live.get("bri"))
                    .put("seg", live.get("seg"));
            if (in.has("n")) p.put("n", in.get("n"));
        }
        presets.put(String.valueOf(in.getInt("psave")), p);
    }

    /** A preset loaded on its own ends a running playlist; one the playlist loads does not. */
    private void loadPreset(int id, boolean byPlaylist) throws JSONException {
        JSONObject p = presets.optJSONObject(String.valueOf(id));
        if (p == null || p.length() == 0) return;
        if (p.has("playlist")) {
            startPlaylist(p.getJSONObject("playlist"), id);
            return;
        }
        if (!byPlaylist) {
            playlist = null;
            state.put("pl", -1);
        }
        apply(p, true);
        state.put("ps", id);
    }

    /** Keeps the playlist and shows its first entry. */
    private void startPlaylist(JSONObject list, int id) throws JSONException {
        playlist = copy(list);
        state.put("pl", id);
        JSONArray ps = list.optJSONArray("ps");
        if (ps != null && ps.length() > 0) loadPreset(ps.getInt(0), true);
    }

    /** Back from a restart: night light and playlist gone, the boot default (def) applied. */
    private void reboot() throws JSONException {
        reboots++;
        playlist = null;
        state.getJSONObject("nl").put("on", false);
        JSONObject def = cfg.getJSONObject("def");
        state.put("on", def.optBoolean("on", true)).put("bri", def.optInt("bri", 128))
                .put("ps", -1).put("pl", -1);
        if (def.optInt("ps", 0) > 0) loadPreset(def.getInt("ps"), false);
    }

    /** The LED count is the summed output lengths; segment 0 spans them. */
    private void ledsChanged() throws JSONException {
        JSONObject led = cfg.getJSONObject("hw").getJSONObject("led");
        JSONArray ins = led.getJSONArray("ins");
        int total = 0;
        for (int i = 0; i < ins.length(); i++) total += ins.getJSONObject(i).optInt("len", 0);
        led.put("total", total);
        state.getJSONArray("seg").getJSONObject(0).put("stop", total).put("len", total);
    }

    private JSONObject liveState() throws JSONException {
        tick();
        JSONObject out = copy(state);
        JSONObject nl = out.getJSONObject("nl");
        nl.put("rem", nl.getBoolean("on") ? Math.max(0, nl.getInt("dur") * 60L - elapsedNl()) : -1);
        return out;
    }

    private JSONObject info() throws JSONException {
        LocalDateTime t = LocalDateTime.now(ZoneId.systemDefault()).plusSeconds(clockOffsetSec);
        String time = String.format("%d-%d-%d, %d:%02d:%02d", t.getYear(), t.getMonthValue(),
                t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
        int leds = cfg.getJSONObject("hw").getJSONObject("led").getInt("total");
        return new JSONObject().put("ver", VERSION).put("vid", cfg.get("vid"))
                .put("name", cfg.getJSONObject("id").optString("name"))
                .put("leds", new JSONObject().put("count", leds))
                .put("arch", "esp32").put("brand", "WLED").put("mac", mac).put("time", time);
    }

    /** Objects merge key by key; everything else (arrays too) replaces. */
    private static void merge(JSONObject into, JSONObject in) throws JSONException {
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = in.get(k);
            if (v instanceof JSONObject && into.optJSONObject(k) != null) merge(into.getJSONObject(k), (JSONObject) v);
            else if (v instanceof JSONObject) into.put(k, copy((JSONObject) v));
            else into.put(k, v instanceof JSONArray ? new JSONArray(v.toString()) : v);
        }
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    public static void main(String[] args) throws IOException {
        LampStandIn lamp = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Lamp stand-in " + args[1] + " at " + lamp.host());
    }
}
