/*
 * Puts the wake alarm on a lamp and reads it back, through WakeAlarm's payload builders. write
 * saves the sunrise preset in the alarm's slot, merges the timer entry that calls it into the
 * lamp's timers and reads the config back; an entry the lamp did not take is written once more
 * after a nudge (the same entry with other weekdays), and still missing it fails. A lamp that
 * cannot tell the time gets it set, since its timer would never fire. read reports the lamp's
 * clock setting, its drift from now, the alarm's timer entry and the raw timers. fixClock
 * switches the lamp to network time in the fixed zone and sets its clock.
 */
package no.sollavan.nordlys.core;

import java.time.Instant;
import java.time.LocalDateTime;

import org.json.JSONObject;

/** Wake alarm on the lamp: write, read back, fix the clock. */
public final class WakeAlarmSync {

    /** Drift in minutes that still counts as a right clock. */
    static final int DRIFT_OK_MIN = 2;

    /** What the lamp holds for the alarm. */
    public static final class Status {
        public final WakeAlarm.Clock clock;
        /** Lamp clock minus now in minutes; null when the lamp's time is unreadable. */
        public final Integer driftMin;
        /** The lamp's time text, e.g. "2026-5-28, 20:29:31"; null when it sent none. */
        public final String lampTime;
        /** The timer entry that starts the alarm preset; null when there is none. */
        public final JSONObject timer;
        /** The lamp's timers config as text. */
        public final String timersJson;

        Status(WakeAlarm.Clock clock, Integer driftMin, String lampTime, JSONObject timer,
               String timersJson) {
            this.clock = clock;
            this.driftMin = driftMin;
            this.lampTime = lampTime;
            this.timer = timer;
            this.timersJson = timersJson;
        }

        /** Network time in the right zone and a clock within DRIFT_OK_MIN of now. */
        public boolean clockOk() {
            return clock == WakeAlarm.Clock.OK && driftMin != null
                    && Math.abs(driftMin) <= DRIFT_OK_MIN;
        }
    }

    private WakeAlarmSync() {}

    public static Status read(WledClient client, LocalDateTime now) throws WledException {
        JSONObject cfg = client.config();
        String time = client.infoJson().optString("time", null);
        int slot = WakeAlarm.existingPresetId(client.presets());
        JSONObject timers = cfg.optJSONObject("timers");
        return new Status(WakeAlarm.clock(cfg), WakeAlarm.driftMinutes(time, now), time,
                WakeAlarm.findTimer(cfg, slot), timers == null ? "" : timers.toString());
    }

    /**
     * @throws IllegalArgumentException WakeAlarm.ERR_NO_PRESET or ERR_FULL when the lamp has no
     *     room for the preset or the timer entry
     */
    public static void write(WledClient client, NameResolver names, WakeAlarm.Spec spec,
                             Instant now) throws WledException {
        int slot = WakeAlarm.presetId(client.presets());
        if (slot < 0) throw new IllegalArgumentException(WakeAlarm.ERR_NO_PRESET);
        client.saveWakePreset(WakeAlarm.presetPayload(slot, spec, names));
        client.post("/json/cfg", WakeAlarm.timerPayload(client.config(), slot, spec));
        JSONObject cfg = client.config();
        if (!WakeAlarm.timerMatches(WakeAlarm.findTimer(cfg, slot), spec)) {
            client.post("/json/cfg", WakeAlarm.nudgePayload(cfg, slot, spec));
            client.post("/json/cfg", WakeAlarm.timerPayload(client.config(), slot, spec));
            if (!WakeAlarm.timerMatches(WakeAlarm.findTimer(client.config(), slot), spec)) {
                throw new WledException(WledException.Kind.BAD_RESPONSE,
                        "Wecker-Zeitplan nicht übernommen", null);
            }
        }
        if (WakeAlarm.lampTime(client.infoJson().optString("time", null)) == null) {
            client.post("/json/state", WakeAlarm.timePayload(now.getEpochSecond()));
        }
    }

    public static void fixClock(WledClient client, Instant now) throws WledException {
        client.post("/json/cfg", WakeAlarm.clockPayload());
        client.post("/json/state", WakeAlarm.timePayload(now.getEpochSecond()));
    }
}
