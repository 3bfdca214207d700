/*
 * Builds the JSON bodies that run a wake alarm on the lamp, and checks each body against a field
 * whitelist before returning it. A user's Spec is stored through toJson and fromJson, and start
 * turns it into a ramp start time. presetPayload stores a sunrise preset at the slot chosen by
 * presetId. timerPayload or nudgePayload then merge a timer entry that calls that slot into the
 * lamp's existing timers list. findTimer and timerMatches read the config back to confirm the
 * entry. clock, clockPayload, timePayload and driftMinutes check and set the lamp's clock.
 */
package no.sollavan.nordlys.core;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wecker als Lampen-Funktion: ein Eintrag in WLEDs eigenem Zeitschalter (`timers`) startet
 * einen Sonnenaufgang, der in einem eigenen Preset hinterlegt ist.
 */
public final class WakeAlarm {

    /** Name des eigenen Weckerpresets. */
    public static final String PRESET_NAME = "Nordlys Wecker";

    /** Zahl der regulären Zeitschalter-Einträge. */
    public static final int TIMER_SLOTS = 8;

    /** Ergebnisschlüssel, wenn alle acht Fenster fremd belegt sind. */
    public static final String ERR_FULL = "timers-full";

    /** Ergebnisschlüssel, wenn der Lampe kein freies Preset-Nummernfeld bleibt. */
    public static final String ERR_NO_PRESET = "no-free-preset";

    /** Zonennummer, die [clock] als richtig gelten lässt. */
    public static final int TZ_EUROPE_CENTRAL = 2;

    /** Wählbare Rampendauern in Minuten. */
    public static final int[] DURATIONS = {15, 30, 45, 60};

    /**
     * Field whitelists used by only. TIMER_KEYS limits both the foreign entries that are copied
     * and the timer entries that checkConfig accepts. PRESET_TOP and PRESET_SEG bound preset
     * bodies, and the other sets bound nested objects.
     */
    private static final Set<String> TIMER_KEYS = Set.of("en", "hour", "min", "macro", "dow", "start", "end");
    private static final Set<String> CFG_TOP = Set.of("timers", "if");
    private static final Set<String> NTP_KEYS = Set.of("en", "tz", "offset");
    private static final Set<String> MD_KEYS = Set.of("mon", "day");
    private static final Set<String> PRESET_TOP = Set.of("psave", "n", "o", "on", "bri", "seg", "nl");
    private static final Set<String> PRESET_SEG = Set.of("fx", "sx", "ix", "pal", "col");

    private WakeAlarm() {
    }

    /** Die Weckdaten, wie der Nutzer sie stellt. Die Startzeit ergibt sich, sie wird nicht gestellt. */
    public static final class Spec {
        public final boolean enabled;
        /** Aufwach-Uhrzeit, 0–23 / 0–59. */
        public final int hour;
        public final int minute;
        /** Wochentag-Bits, 0–127. */
        public final int days;
        /** Dauer der Rampe in Minuten, 1–60. */
        public final int durationMin;
        /** Endhelligkeit in Prozent, 1–100. */
        public final int briPercent;

        /**
         * Time, days and duration are checked and throw IllegalArgumentException when out of
         * range, but brightness is clamped to 1–100, so 0 becomes 1 and 250 becomes 100. fromJson
         * relies on these throws to fall back to defaults.
         */
        public Spec(boolean enabled, int hour, int minute, int days, int durationMin, int briPercent) {
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
                throw new IllegalArgumentException("Uhrzeit ungültig");
            if (days < 0 || days > 127)
                throw new IllegalArgumentException("Wochentage ungültig");
            if (durationMin < 1 || durationMin > 60)
                throw new IllegalArgumentException("Dauer 1–60 min");
            this.enabled = enabled;
            this.hour = hour;
            this.minute = minute;
            this.days = days;
            this.durationMin = durationMin;
            this.briPercent = Math.max(1, Math.min(100, briPercent));
        }

        /** Vorgabe: Werktage 06:30 in 30 min auf 80 %. */
        public static Spec defaults() {
            // Days 31 sets bits 0 to 4.
            return new Spec(false, 6, 30, 31, 30, 80);
        }

        /**
         * Each of these methods builds a new Spec through the constructor, so the same range
         * checks apply and the receiver stays unchanged.
         */
        public Spec enabled(boolean v) {
            return new Spec(v, hour, minute, days, durationMin, briPercent);
        }

        public Spec time(int h, int m) {
            return new Spec(enabled, h, m, days, durationMin, briPercent);
        }

        public Spec days(int d) {
            return new Spec(enabled, hour, minute, d, durationMin, briPercent);
        }

        public Spec duration(int min) {
            return new Spec(enabled, hour, minute, days, min, briPercent);
        }

        public Spec brightness(int percent) {
            return new Spec(enabled, hour, minute, days, durationMin, percent);
        }

        /** Ob der Wecker tatsächlich schalten kann — ausgeschaltet oder ohne Wochentag heißt still. */
        public boolean active() {
            return enabled && days != 0;
        }

        public JSONObject toJson() {
            try {
                return new JSONObject()
                        .put("on", enabled).put("h", hour).put("m", minute)
                        .put("days", days).put("dur", durationMin).put("bri", briPercent);
            } catch (JSONException e) {
                // A JSONException from put is rethrown unchecked so callers need no try block.
                throw new IllegalStateException(e);
            }
        }

        public static Spec fromJson(String json) {
            // Null or empty input gives defaults. So do missing keys, because getInt throws
            // JSONException, and out-of-range values, because the constructor throws. Only "on" is
            // optional and defaults to false.
            if (json == null || json.isEmpty()) return defaults();
            try {
                JSONObject j = new JSONObject(json);
                return new Spec(j.optBoolean("on", false), j.getInt("h"), j.getInt("m"),
                        j.getInt("days"), j.getInt("dur"), j.getInt("bri"));
            } catch (JSONException | IllegalArgumentException ignored) {
                // Zerbrochene Einstellungen fallen auf die Vorgabe zurück.
                return defaults();
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality covers all six fields, the same ones hashCode uses, so two Specs parsed
            // from the same JSON compare equal.
            if (!(o instanceof Spec s)) return false;
            return enabled == s.enabled && hour == s.hour && minute == s.minute
                    && days == s.days && durationMin == s.durationMin && briPercent == s.briPercent;
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, hour, minute, days, durationMin, briPercent);
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /** Wann die Rampe zu starten ist — zurückgerechnet aus der Aufwachzeit, auch über Mitternacht. */
    public static final class Start {
        public final int hour;
        public final int minute;
        /** Wochentag-Bits der Startzeit. */
        public final int days;

        Start(int hour, int minute, int days) {
            this.hour = hour;
            this.minute = minute;
            this.days = days;
        }
    }

    /**
     * Aufwach-Uhrzeit minus Dauer = Startzeit. Fällt sie vor Mitternacht, wandern die
     * Wochentage auf den Vortag.
     */
    public static Start start(Spec s) {
        // Computes minutes since midnight minus the duration; for example, 06:30 with 30 min gives
        // 360, which is 06:00 on the same days. A negative result means the ramp starts the
        // evening before: 00:15 with 30 min gives -15, plus 1440 is 1425, which is 23:45, and the
        // day bits move back one day. Because the duration is at most 60, one wrap is always
        // enough.
        int total = s.hour * 60 + s.minute - s.durationMin;
        int days = s.days;
        if (total < 0) {
            total += 24 * 60;
            days = previousDay(days);
        }
        return new Start(total / 60, total % 60, days);
    }

    /**
     * Wochentag-Bits in Läufe gebrochen: Läufe ab drei Tagen bleiben ein Bereich {erster, letzter},
     * kürzere zerfallen in Einzeltage.
     */
    public static List<int[]> dayGroups(int days) {
        // Scans bits 0–6 and extends each set bit into its run of consecutive set bits; runs do
        // not wrap from bit 6 to bit 0. For example, 95 (bits 0–4 and 6) gives {0,4} and {6,6}. 3
        // gives {0,0} and {1,1}, because a two-day run is split.
        List<int[]> runs = new ArrayList<>();
        int day = 0;
        while (day < 7) {
            if ((days >> day & 1) == 0) {
                day++;
                continue;
            }
            int last = day;
            while (last + 1 < 7 && (days >> (last + 1) & 1) == 1) last++;
            if (last - day >= 2) {
                runs.add(new int[]{day, last});
            } else {
                for (int d = day; d <= last; d++) runs.add(new int[]{d, d});
            }
            day = last + 1;
        }
        return runs;
    }

    /** Nutzlast für das eigene Lampen-Preset: Sonnenaufgang unter dem Weckernamen, gespeichert in [slot]. */
    public static JSONObject presetPayload(int slot, Spec s, NameResolver names) {
        // Builds the sunrise body with the full duration, then adds the preset fields. checkPreset
        // runs last, so the slot is checked to be 1–250 and no field outside the preset whitelist
        // gets through.
        JSONObject o = sunrise(s, s.durationMin, names);
        put(o, "psave", slot);
        put(o, "n", PRESET_NAME);
        put(o, "o", true);
        checkPreset(o);
        return o;
    }

    /** Live-Vorschau: dieselbe Rampe, gesendet statt gespeichert, in einer Minute. */
    public static JSONObject previewPayload(Spec s, NameResolver names) {
        // Builds the same body with a one-minute ramp and without psave, n or o. It is checked
        // with PayloadGuard, because checkPreset would reject the missing psave.
        JSONObject o = sunrise(s, 1, names);
        PayloadGuard.check(o);
        return o;
    }

    private static JSONObject sunrise(Spec s, int minutes, NameResolver names) {
        // The effect id is looked up by name on every call, and a negative id raises
        // UnknownNameException. Minutes are clamped to 1–60, and Percent converts the brightness
        // before SunFade builds the body.
        int fx = names.effectId("Solid");
        if (fx < 0) throw new UnknownNameException(UnknownNameException.Kind.EFFECT, "Solid");
        return SunFade.payload(Percent.toBrightness(s.briPercent), Math.max(1, Math.min(60, minutes)), fx);
    }

    /**
     * Nutzlast, die einen gemerkten Zustand zurückspielt. Nur ausgewählte Felder, nur aus dem Merk.
     */
    public static JSONObject restorePayload(JSONObject saved) {
        JSONObject o = new JSONObject();
        // The restored state is off when the saved state has no "on". Brightness is written only
        // when it was saved, and it is raised to at least 1.
        put(o, "on", saved.optBoolean("on", false));
        if (saved.has("bri")) put(o, "bri", Math.max(1, saved.optInt("bri", 128)));
        JSONArray segs = saved.optJSONArray("seg");
        // Only the first saved segment is restored; any further segments are ignored.
        JSONObject s0 = segs != null && segs.length() > 0 ? segs.optJSONObject(0) : null;
        if (s0 != null) {
            JSONObject seg = new JSONObject();
            for (String k : new String[]{"fx", "pal", "sx", "ix", "col"}) {
                if (s0.has(k)) put(seg, k, s0.opt(k));
            }
            // sx in den sichtbaren Bereich bringen.
            if (s0.has("sx")) put(seg, "sx", StatePayloads.visibleSx(s0.optInt("sx", 1)));
            put(o, "seg", seg);
        }
        // NightLight nur mit seinen Feldern übernehmen, wenn es an war; sonst ausschalten.
        JSONObject nl = saved.optJSONObject("nl");
        JSONObject out = new JSONObject();
        // The body always carries nl, so restoring also sets the nightlight state: the saved
        // fields when it was on, otherwise just off.
        if (nl != null && nl.optBoolean("on", false)) {
            put(out, "on", true);
            for (String k : new String[]{"mode", "tbri", "dur"}) {
                if (nl.has(k)) put(out, k, nl.opt(k));
            }
        } else {
            put(out, "on", false);
        }
        put(o, "nl", out);
        PayloadGuard.check(o);
        return o;
    }

    /**
     * Preset-Platz für den Wecker: das eigene, an seinem Namen erkannt; sonst der oberste leere.
     * -1, wenn keiner frei ist.
     */
    public static int presetId(JSONObject existing) {
        // First pass: any key whose preset carries the alarm name and parses to 1–250 is returned,
        // so an existing alarm preset is reused. JSONObject key order is not defined, so with
        // several named copies any one of them may be returned.
        Iterator<String> keys = existing.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONObject p = existing.optJSONObject(k);
            if (p != null && PRESET_NAME.equals(p.optString("n", null))) {
                try {
                    int id = Integer.parseInt(k);
                    if (id >= 1 && id <= 250) return id;
                } catch (NumberFormatException ignored) {
                    // Schlüssel ist keine Preset-Nummer
                }
            }
        }
        // Second pass, counting down from 250: a missing or empty object counts as free, so the
        // highest free number is chosen. If 1–250 are all taken, the result is -1.
        for (int id = 250; id >= 1; id--) {
            JSONObject p = existing.optJSONObject(String.valueOf(id));
            if (p == null || p.length() == 0) return id;
        }
        return -1;
    }

    /** Nummer des schon vorhandenen eigenen Presets, sonst -1. */
    public static int existingPresetId(JSONObject presets) {
        // presetId falls back to a free slot when no preset carries the name, so the name is
        // checked again here; a free slot therefore yields -1.
        int id = presetId(presets);
        if (id < 0) return -1;
        JSONObject p = presets.optJSONObject(String.valueOf(id));
        if (p == null || !PRESET_NAME.equals(p.optString("n", null))) return -1;
        return id;
    }

    /** Zeitschalter-Patch: der eigene Eintrag auf [slot], fremde Einträge bleiben erhalten. */
    public static JSONObject timerPayload(JSONObject config, int slot, Spec s) {
        // The merge keeps foreign entries and may throw IllegalArgumentException with ERR_FULL as
        // its message. checkConfig then limits the body to timers.ins with whitelisted fields.
        JSONArray ins = mergeSlots(config, slot, timerEntry(slot, s));
        JSONObject body = wrapTimers(ins);
        checkConfig(body);
        return body;
    }

    /** Wie [timerPayload], aber mit den Wochentagen aus [nudgeDow]. */
    public static JSONObject nudgePayload(JSONObject config, int slot, Spec s) {
        JSONObject e = timerEntry(slot, s);
        // Does the same merge as timerPayload, but the entry's dow is replaced through nudgeDow;
        // en, hour and min still come from the Spec.
        put(e, "dow", nudgeDow(e.optInt("dow", 0)));
        JSONArray ins = mergeSlots(config, slot, e);
        JSONObject body = wrapTimers(ins);
        checkConfig(body);
        return body;
    }

    /**
     * Der eigene Eintrag — ersetzt oder neu angelegt; fremde Einträge bleiben, auf acht mit
     * leeren aufgefüllt, Einträge mit hour 255 kommen dahinter.
     */
    private static JSONArray mergeSlots(JSONObject config, int slot, JSONObject entry) {
        // out holds the ordinary entries in their original order. Entries whose macro equals slot
        // are collapsed: the first is replaced in place by entry, and later ones are dropped.
        JSONArray out = new JSONArray();
        // Einträge mit hour 255 werden unverändert hinten angehängt.
        JSONArray locks = new JSONArray();
        JSONObject timers = config.optJSONObject("timers");
        JSONArray ins = timers == null ? null : timers.optJSONArray("ins");
        boolean replaced = false;
        if (ins != null) {
            for (int i = 0; i < ins.length(); i++) {
                JSONObject t = ins.optJSONObject(i);
                if (t == null) continue;
                // The hour-255 test runs first, so these entries are never matched against slot
                // and are kept even if they call the same preset.
                if (t.optInt("hour", 0) == 255) locks.put(copyTimer(t));
                else if (t.optInt("macro", 0) == slot) {
                    if (!replaced) { out.put(entry); replaced = true; }
                } else {
                    out.put(copyTimer(t));
                }
            }
        }
        // Neu anlegen nur, wenn unter den acht regulären Einträgen Platz ist.
        if (!replaced) {
            // ERR_FULL becomes the exception message that callers can compare against. Replacing
            // an existing entry never reaches this check.
            if (out.length() >= TIMER_SLOTS) throw new IllegalArgumentException(ERR_FULL);
            out.put(entry);
        }
        while (out.length() < TIMER_SLOTS) out.put(emptyTimer());
        JSONArray result = new JSONArray();
        // Copying into a fresh array puts the hour-255 entries after the padded eight.
        for (int i = 0; i < out.length(); i++) result.put(out.optJSONObject(i));
        for (int i = 0; i < locks.length(); i++) result.put(locks.optJSONObject(i));
        return result;
    }

    /** Der Zeitschalter-Eintrag, der [slot] startet — Einträge mit hour 255 zählen nicht. */
    public static JSONObject findTimer(JSONObject config, int slot) {
        JSONObject timers = config.optJSONObject("timers");
        JSONArray ins = timers == null ? null : timers.optJSONArray("ins");
        // Returns null when there is no timers.ins or when slot is below 1, so a filler entry with
        // macro 0 is never returned.
        if (ins == null || slot < 1) return null;
        for (int i = 0; i < ins.length(); i++) {
            JSONObject t = ins.optJSONObject(i);
            if (t != null && t.optInt("hour", 0) != 255 && t.optInt("macro", 0) == slot) return t;
        }
        return null;
    }

    /**
     * Ob der gelesene Eintrag unseren Vorgaben entspricht. Gegenprobe statt Gedächtnis:
     * nur was nachgelesen stimmt, gilt als gesetzt.
     */
    public static boolean timerMatches(JSONObject timer, Spec s) {
        if (timer == null) return false;
        Start start = start(s);
        // The enable state must agree with Spec.active, and hour, min and dow must equal the
        // computed start, not the wake time. Missing fields read as -1 and never match, and a dow
        // changed by nudgeDow does not match either.
        return enOf(timer) != 0 == s.active()
                && timer.optInt("hour", -1) == start.hour
                && timer.optInt("min", -1) == start.minute
                && timer.optInt("dow", -1) == start.days;
    }

    /** `en` des Eintrags als Zahl — als Zahl oder Wahrheitswert gespeichert; ohne Eintrag 0. */
    public static int enOf(JSONObject timer) {
        if (timer == null) return 0;
        // A numeric en is returned as is. A boolean en makes optInt fall back to the default built
        // from optBoolean, so true gives 1 and false gives 0.
        return timer.optInt("en", timer.optBoolean("en", false) ? 1 : 0);
    }

    /** Ob der Eintrag eingeschaltet ist und mindestens einen Wochentag hat. */
    public static boolean timerArmed(JSONObject timer) {
        return timer != null && enOf(timer) != 0 && timer.optInt("dow", 0) != 0;
    }

    /** Zeitschalter-Eintrag, der zur Startzeit das Preset [slot] aufruft. */
    static JSONObject timerEntry(int slot, Spec s) {
        Start start = start(s);
        JSONObject e = new JSONObject();
        // en is 0 when the alarm is disabled or has no days, so the entry is kept but inactive
        // instead of removed.
        put(e, "en", s.active() ? 1 : 0);
        put(e, "hour", start.hour);
        put(e, "min", start.minute);
        put(e, "macro", slot);
        // dow carries the start's day bits, which start may have moved back one day.
        put(e, "dow", start.days);
        // Ganzjährige Spanne: es entscheidet nur der Wochentag.
        put(e, "start", monthDay(1, 1));
        put(e, "end", monthDay(12, 31));
        return e;
    }

    /** Ausgeschalteter Füll-Eintrag. */
    private static JSONObject emptyTimer() {
        JSONObject e = new JSONObject();
        put(e, "en", 0);
        put(e, "hour", 0);
        put(e, "min", 0);
        put(e, "macro", 0);
        // Filler entries have all seven day bits set but en 0 and macro 0, with the same fields
        // and year span as timerEntry.
        put(e, "dow", 127);
        put(e, "start", monthDay(1, 1));
        put(e, "end", monthDay(12, 31));
        return e;
    }

    /** Kopie eines fremden Eintrags mit nur den erlaubten Feldern; `en` als Wahrheitswert wird zur Zahl. */
    private static JSONObject copyTimer(JSONObject t) {
        JSONObject n = new JSONObject();
        // Only whitelisted keys are kept, so the copy passes checkConfig. Nested start and end
        // objects keep only mon and day.
        for (String k : TIMER_KEYS) {
            if (!t.has(k)) continue;
            Object v = t.opt(k);
            if (v instanceof JSONObject o) {
                JSONObject m = new JSONObject();
                if (o.has("mon")) put(m, "mon", o.opt("mon"));
                if (o.has("day")) put(m, "day", o.opt("day"));
                v = m;
            } else if (v instanceof Boolean b) {
                // A boolean field is written as 1 or 0.
                v = b ? 1 : 0;
            }
            put(n, k, v);
        }
        return n;
    }

    private static JSONObject monthDay(int mon, int day) {
        JSONObject o = new JSONObject();
        put(o, "mon", mon);
        put(o, "day", day);
        return o;
    }

    private static JSONObject wrapTimers(JSONArray ins) {
        JSONObject timers = new JSONObject();
        put(timers, "ins", ins);
        JSONObject o = new JSONObject();
        put(o, "timers", timers);
        return o;
    }

    /** Zustand der Lampenuhr. */
    public enum Clock { OK, NTP_OFF, WRONG_ZONE }

    /** Uhrzustand aus der Konfiguration: NTP aus, falsche Zone oder in Ordnung. */
    public static Clock clock(JSONObject config) {
        JSONObject ifo = config.optJSONObject("if");
        JSONObject ntp = ifo == null ? null : ifo.optJSONObject("ntp");
        if (ntp == null) return Clock.NTP_OFF;
        Object en = ntp.opt("en");
        // en may be a boolean or a number, and any nonzero number counts as on. A missing en
        // counts as off.
        if (!(en instanceof Boolean b ? b : ntp.optInt("en", 0) != 0)) return Clock.NTP_OFF;
        // Zone and offset must both match. A missing tz reads as -1 and gives WRONG_ZONE, while a
        // missing offset reads as 0 and passes.
        if (ntp.optInt("tz", -1) != TZ_EUROPE_CENTRAL || ntp.optInt("offset", 0) != 0)
            return Clock.WRONG_ZONE;
        return Clock.OK;
    }

    /** Uhr-Kommando: NTP an, feste Zone, kein Versatz. */
    public static JSONObject clockPayload() {
        JSONObject ntp = new JSONObject();
        put(ntp, "en", true);
        put(ntp, "tz", TZ_EUROPE_CENTRAL);
        put(ntp, "offset", 0);
        JSONObject ifo = new JSONObject();
        put(ifo, "ntp", ntp);
        JSONObject o = new JSONObject();
        put(o, "if", ifo);
        // checkConfig ensures the body holds only if.ntp with en, tz and offset.
        checkConfig(o);
        return o;
    }

    /** Uhrzeit ins Gerät: Epochensekunden, nur in plausiblem Bereich (2021–2100). */
    public static JSONObject timePayload(long epochSeconds) {
        // Values outside the range are rejected, not clamped; both bounds are inclusive.
        if (epochSeconds < 1609459200L || epochSeconds > 4102444800L)
            throw new IllegalArgumentException("Zeit unplausibel: " + epochSeconds);
        JSONObject o = new JSONObject();
        put(o, "time", epochSeconds);
        only(o, Set.of("time"), "");
        return o;
    }

    /** Lampenzeit aus dem Statustext; null, wenn nicht lesbar oder vor 2021. */
    public static LocalDateTime lampTime(String raw) {
        if (raw == null) return null;
        // Uses find rather than matches, so the time may sit anywhere in the status text. Month,
        // day and hour may have one or two digits.
        Matcher m = WLED_TIME.matcher(raw);
        if (!m.find()) return null;
        try {
            LocalDateTime lamp = LocalDateTime.of(
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
            return lamp.getYear() < 2021 ? null : lamp;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Abweichung der Lampenuhr von [now] in ganzen Minuten; null, wenn die Lampenzeit nicht lesbar ist. */
    public static Integer driftMinutes(String statusTime, LocalDateTime now) {
        LocalDateTime lamp = lampTime(statusTime);
        if (lamp == null) return null;
        // The result is positive when the lamp is ahead of now. Seconds are divided as a double
        // and rounded: 90 s ahead gives 2, 89 s gives 1, and 90 s behind gives Math.round(-1.5),
        // which is -1.
        return (int) Math.round(Duration.between(now, lamp).getSeconds() / 60.0);
    }

    /** Lampenzeit im Statustext, etwa `2026-5-28, 20:29:31`. */
    private static final Pattern WLED_TIME = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2}), (\\d{1,2}):(\\d{2}):(\\d{2})");

    /** Lässt in einem Konfigurations-Patch nur die erlaubten Felder für Uhr und Zeitschalter zu. */
    public static void checkConfig(JSONObject o) {
        only(o, CFG_TOP, "");
        JSONObject ifs = o.optJSONObject("if");
        // if must be an object holding only ntp, and ntp must itself be an object; a body with
        // "if" but no "ntp" is rejected.
        if (o.has("if")) {
            if (ifs == null) throw new IllegalArgumentException("if nur als Objekt");
            only(ifs, Set.of("ntp"), "if.");
            JSONObject ntp = ifs.optJSONObject("ntp");
            if (ntp == null) throw new IllegalArgumentException("if.ntp nur als Objekt");
            only(ntp, NTP_KEYS, "if.ntp.");
        }
        if (o.has("timers")) {
            JSONObject timers = o.optJSONObject("timers");
            if (timers == null) throw new IllegalArgumentException("timers nur als Objekt");
            only(timers, Set.of("ins"), "timers.");
            JSONArray ins = timers.optJSONArray("ins");
            if (ins == null) throw new IllegalArgumentException("timers.ins nur als Liste");
            // At most ten entries pass, so eight regular entries leave room for at most two
            // appended hour-255 entries; a merged body with more fails here.
            if (ins.length() > 10) throw new IllegalArgumentException("höchstens 10 Zeitpläne");
            for (int i = 0; i < ins.length(); i++) {
                JSONObject e = ins.optJSONObject(i);
                if (e == null) throw new IllegalArgumentException("timers.ins nur Objekte");
                only(e, TIMER_KEYS, "timers.ins.");
                for (String k : new String[]{"start", "end"}) {
                    if (!e.has(k)) continue;
                    JSONObject md = e.optJSONObject(k);
                    if (md == null) throw new IllegalArgumentException(k + " nur als Objekt");
                    only(md, MD_KEYS, "timers.ins." + k + ".");
                }
            }
        }
    }

    /** Lässt in einer Preset-Nutzlast nur die erlaubten Felder zu. */
    public static void checkPreset(JSONObject o) {
        only(o, PRESET_TOP, "");
        // A missing psave reads as 0 and is rejected, so every preset body must name a slot from 1
        // to 250.
        int ps = o.optInt("psave", 0);
        if (ps < 1 || ps > 250) throw new IllegalArgumentException("psave muss 1–250 sein");
        JSONObject seg = o.optJSONObject("seg");
        if (o.has("seg") && seg == null) throw new IllegalArgumentException("seg nur als Objekt");
        if (seg != null) only(seg, PRESET_SEG, "seg.");
        // nl, when present, is checked by SunFade.checkNl rather than by a local whitelist.
        if (o.has("nl")) SunFade.checkNl(o.opt("nl"));
    }

    /**
     * Throws on the first key not in allowed, with prefix giving its path, as in "nicht erlaubt:
     * timers.ins.foo". Only keys are checked, never values.
     */
    private static void only(JSONObject o, Set<String> allowed, String prefix) {
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (!allowed.contains(k)) throw new IllegalArgumentException("nicht erlaubt: " + prefix + k);
        }
    }

    /**
     * Wraps JSONException unchecked so the builders need no try blocks.
     */
    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wochentage für den Anstoß: ist die ganze Woche gesetzt, nur Bit 0, sonst die ganze Woche.
     * Keine Wochentage zählen wie 31.
     */
    public static int nudgeDow(int dow) {
        // Masks to seven bits first. Then 127 gives 1, 31 gives 127, and 0 is treated as 31 and so
        // also gives 127.
        int d = dow & 127;
        if (d == 0) d = 31;
        return d == 127 ? 1 : 127;
    }

    /** Wochentag-Bits um einen Tag zurück; Bit 0 wandert auf Bit 6. */
    static int previousDay(int days) {
        // Shifts every bit down one and carries bit 0 up to bit 6, so 1 gives 64 and 31 gives 79.
        return ((days & 1) << 6 | days >> 1) & 127;
    }
}
