/*
 * Remembers per lamp what it last reported and what the app last sent, as LampSnapshots. Each
 * change builds a new snapshot from the current one, keeps it in memory and writes it as JSON to
 * the KeyValueStore under "memory.<id>", so a restarted app shows the last known state at once.
 * stateRead takes a state the lamp answered with; when its effect or palette no longer matches
 * what was last sent, the lamp counts as custom (changed elsewhere). recipeSent records the
 * recipe and the sent values; the *Changed methods record the user's slider and power moves
 * before the lamp confirms them. readAt only moves with a state the lamp reported.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Last known state of every lamp. */
public final class LampMemory {
    private static final String PREFIX = "memory.";

    private final KeyValueStore kv;
    private final Map<String, LampSnapshot> snaps = new ConcurrentHashMap<>();

    public LampMemory(KeyValueStore kv) { this.kv = kv; }

    /** The remembered snapshot; an empty one for a lamp never seen. */
    public LampSnapshot get(String id) {
        return snaps.computeIfAbsent(id, this::load);
    }

    public void stateRead(String id, WledState s, long now) {
        change(id, b -> {
            LampSnapshot old = b.build();
            boolean custom = old.custom || old.recipeId != null
                    && (old.sentFx >= 0 && s.fx != old.sentFx || old.sentPal >= 0 && s.pal != old.sentPal);
            return b.reachable(true).on(s.on).bri(s.bri).frz(s.frz).sx(s.sx).fx(s.fx).pal(s.pal)
                    .colors(s.colors).timer(s.nlOn, s.nlRem, s.nlDur)
                    .fade(s.nlOn && SunFade.isFade(s.on, s.nlMode)).readAt(now).custom(custom);
        });
    }

    public void recipeSent(String id, String recipeId, int fx, int pal, int sx, List<String> colors,
                           long now) {
        change(id, b -> b.reachable(true).recipe(recipeId, false).sent(fx, pal, sx, colors));
    }

    public void powerChanged(String id, boolean on) { change(id, b -> b.on(on)); }

    public void brightnessChanged(String id, int bri) { change(id, b -> b.bri(bri)); }

    public void speedChanged(String id, int sx) { change(id, b -> b.sx(sx)); }

    /** The slow blend keeps its tempo (percent) where other recipes keep the speed. */
    public void slowTempoChanged(String id, int percent) { change(id, b -> b.sx(percent)); }

    public void unreachable(String id, long now) { change(id, b -> b.reachable(false)); }

    public void forget(String id) {
        synchronized (this) {
            snaps.remove(id);
            kv.put(PREFIX + id, null);
        }
    }

    private synchronized void change(String id, UnaryOperator<LampSnapshot.Builder> edit) {
        LampSnapshot next = edit.apply(get(id).toBuilder()).build();
        snaps.put(id, next);
        kv.put(PREFIX + id, toJson(next).toString());
    }

    private LampSnapshot load(String id) {
        String json = kv.get(PREFIX + id);
        LampSnapshot.Builder b = LampSnapshot.empty(id).toBuilder();
        if (json == null) return b.build();
        try {
            JSONObject o = new JSONObject(json);
            JSONArray sent = o.optJSONArray("sentColors");
            return b.reachable(o.optBoolean("reachable", true)).on(o.optBoolean("on"))
                    .frz(o.optBoolean("frz")).bri(o.optInt("bri", 128)).sx(o.optInt("sx", 128))
                    .fx(o.optInt("fx", -1)).pal(o.optInt("pal", -1)).colors(list(o.optJSONArray("colors")))
                    .timer(o.optBoolean("nlOn"), o.optInt("nlRemSec", -1), o.optInt("nlDur", 60))
                    .fade(o.optBoolean("fadeOn")).readAt(o.optLong("readAt"))
                    .recipe(o.has("recipeId") ? o.optString("recipeId") : null, o.optBoolean("custom"))
                    .sent(o.optInt("sentFx", -1), o.optInt("sentPal", -1), o.optInt("sentSx", -1),
                            sent == null ? null : list(sent))
                    .build();
        } catch (JSONException e) {
            return b.build(); // unreadable memory: start from nothing known
        }
    }

    private static JSONObject toJson(LampSnapshot s) {
        try {
            JSONObject o = new JSONObject().put("reachable", s.reachable).put("on", s.on)
                    .put("frz", s.frz).put("bri", s.bri).put("sx", s.sx).put("fx", s.fx)
                    .put("pal", s.pal).put("colors", new JSONArray(s.colors)).put("nlOn", s.nlOn)
                    .put("nlRemSec", s.nlRemSec).put("nlDur", s.nlDur).put("fadeOn", s.fadeOn)
                    .put("readAt", s.readAt).put("custom", s.custom).put("sentFx", s.sentFx)
                    .put("sentPal", s.sentPal).put("sentSx", s.sentSx);
            if (s.recipeId != null) o.put("recipeId", s.recipeId);
            if (s.sentColors != null) o.put("sentColors", new JSONArray(s.sentColors));
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> list(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
