/*
 * A lamp's live state as /json/state (or a state post with "v":true) answers it: power and
 * brightness, the first segment's freeze flag, effect, speed, palette and colours, the night
 * light and the ids of all segments. Colours arrive as [r,g,b(,w)] arrays or hex strings and are
 * kept as upper-case "RRGGBB". Values the answer lacks read as off, 0 or -1.
 */
package no.sollavan.nordlys.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** One read of a lamp's state. */
public final class WledState {
    public final boolean on;
    public final int bri;
    public final boolean frz;
    public final int fx, sx, pal;
    /** Colours of the first segment as "RRGGBB". */
    public final List<String> colors;
    public final boolean nlOn;
    /** Night-light duration in minutes, its mode and the seconds it has left (-1 = unknown). */
    public final int nlDur, nlMode, nlRem;
    /** Ids of every segment, in the lamp's order. */
    public final List<Integer> segIds;

    WledState(JSONObject s) {
        on = s.optBoolean("on", false);
        bri = s.optInt("bri", 0);
        JSONObject seg = StatePayloads.firstSeg(s);
        frz = seg != null && seg.optBoolean("frz", false);
        fx = seg == null ? -1 : seg.optInt("fx", -1);
        sx = seg == null ? -1 : seg.optInt("sx", -1);
        pal = seg == null ? -1 : seg.optInt("pal", -1);
        List<String> hex = new ArrayList<>();
        JSONArray col = seg == null ? null : seg.optJSONArray("col");
        for (int i = 0; col != null && i < col.length(); i++) hex.add(hex(col.opt(i)));
        colors = Collections.unmodifiableList(hex);
        JSONObject nl = s.optJSONObject("nl");
        nlOn = nl != null && nl.optBoolean("on", false);
        nlDur = nl == null ? 60 : nl.optInt("dur", 60);
        nlMode = nl == null ? 0 : nl.optInt("mode", 0);
        nlRem = nl == null ? -1 : nl.optInt("rem", -1);
        List<Integer> ids = new ArrayList<>();
        for (JSONObject each : StatePayloads.segs(s)) if (each.has("id")) ids.add(each.optInt("id"));
        segIds = Collections.unmodifiableList(ids);
    }

    private static String hex(Object c) {
        if (c instanceof JSONArray) {
            JSONArray rgb = (JSONArray) c;
            return String.format(Locale.ROOT, "%02X%02X%02X",
                    rgb.optInt(0) & 255, rgb.optInt(1) & 255, rgb.optInt(2) & 255);
        }
        return String.valueOf(c).replace("#", "").toUpperCase(Locale.ROOT);
    }
}
