/*
 * Builds the wake alarm screen and, optionally, a sleep timer card above it, then keeps both in
 * step with the lamps. Every edit on screen goes only into the working copy `spec`, and `render()`
 * redraws from it. Nothing is written until `doSave()` sends the alarm to the chosen lamps, and
 * the alarm disabled to every other lamp. `done()` then either persists the spec and lamp
 * selection or rolls the screen back to the stored alarm. `renderLamps()` rebuilds one row per
 * lamp and, when asked, reads each lamp's alarm back into that row through `showStatus()`.
 * `tick()` and `onShown()` drive the timer text, and `onShown()` also re-reads the lamps.
 */
package no.sollavan.nordlys.ui;

import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.LampStatus;
import no.sollavan.nordlys.core.LampStore;
import no.sollavan.nordlys.core.Percent;
import no.sollavan.nordlys.core.SleepTimer;
import no.sollavan.nordlys.core.StageModel;
import no.sollavan.nordlys.core.UnknownNameException;
import no.sollavan.nordlys.core.WakeAlarm;
import no.sollavan.nordlys.core.WakeAlarmSync;
import no.sollavan.nordlys.core.WledException;

/** The sunrise wake alarm screen, optionally with the sleep timer above
 *  it. Seven day toggles edit the spec's day bitmask; the start time is
 *  computed by WakeAlarm. The lamps the alarm is written to are kept in
 *  the prefs; the default is all. */
public final class AlarmScreen {

    // Clock drift, in minutes, that is still reported as OK.
    private static final int CLOCK_DRIFT_TOLERANCE_MIN = 2;

    private final BaseActivity host;
    private final Controller ctl;

    /**
     * Working copy of the alarm, replaced as a whole by each edit (for example `spec =
     * spec.enabled(on)`). The prefs only receive it in `done()` after a save is kept.
     */
    private WakeAlarm.Spec spec;
    /** Lamp ids the next save writes to. */
    private final Set<String> chosen = new HashSet<>();

    /**
     * Views that `render()` and the rollback in `done()` must reach after construction, so they
     * are held as fields.
     */
    private NSwitch enabled;
    private TextView time, timeSub;
    private final List<TextView> dayViews = new ArrayList<>();
    private Choice duration;
    private SliderRow bri;
    private LinearLayout lampBox;
    /**
     * Disabled while a save is in flight and re-enabled in `done()`, so a second tap cannot start
     * an overlapping write.
     */
    private Button save;
    // -2 matches neither a minute count nor the "off" value -1, so the
    // first update always announces.
    private int lastAnnouncedMinute = -2;

    // The sleep timer, only built when the screen is created with
    // withSleepTimer; otherwise these stay null.
    private TextView timerState;
    private View timerAnnounce;
    private Choice timer;

    /**
     * Reads the stored alarm and lamp selection, builds every view, then draws the current spec.
     * The lamp rows start without a lamp read, because `renderLamps(false)` issues no `readAlarm`
     * calls.
     */
    public AlarmScreen(BaseActivity host, LinearLayout root, boolean withSleepTimer) {
        this.host = host;
        this.ctl = host.ctl;
        spec = ctl.prefs.alarm();

        // Default all lamps — but from the saved selection if there is
        // one.
        Set<String> saved = ctl.prefs.alarmLamps();
        // Iterating the current lamp list means stored ids of lamps that no longer exist are
        // dropped from `chosen`. A null selection means none was stored, and every lamp is chosen.
        for (Lamp l : ctl.allLamps()) {
            if (saved == null || saved.contains(l.id)) chosen.add(l.id);
        }

        // Built first so its card is added to `root` above the alarm card.
        if (withSleepTimer) buildSleepTimer(root);

        // --- the alarm --------------------------------------------------
        LinearLayout alarmCard = T.card(host, 18);
        LinearLayout head = T.row(host);
        LinearLayout headText = T.column(host);
        headText.addView(T.text(host,
                T.Type.TITLE_M, T.ON_SURFACE, host.getString(R.string.alarm_title)));
        headText.addView(T.text(host,
                        T.Type.BODY_M, T.ON_SURFACE_VARIANT, host.getString(R.string.alarm_sub)),
                T.lpMargins(host, -1, -2, 0, 2, 0, 0));
        head.addView(headText, new LinearLayout.LayoutParams(0, -2, 1));
        enabled = new NSwitch(host);
        enabled.setContentDescription(host.getString(R.string.alarm_title));
        enabled.setChecked(spec.enabled);
        // Toggling only changes the working copy and the greyed look; the lamps are untouched
        // until Save.
        enabled.setListener(on -> { spec = spec.enabled(on); render(); });
        head.addView(enabled);
        alarmCard.addView(head);

        time = T.tnum(T.text(host, T.Type.DISPLAY_S, T.ON_SURFACE, ""));
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        time.setGravity(Gravity.CENTER);
        // Makes the big time a tappable rounded surface that opens the time picker.
        T.clickable(time, T.rect(T.SURFACE_HIGH, 20, host), 20);
        time.setPadding(0, T.dp(host, 8), 0, T.dp(host, 8));
        time.setOnClickListener(v -> pickTime());
        alarmCard.addView(time, T.lpMargins(host, -1, -2, 0, 18, 0, 0));

        timeSub = T.tnum(T.text(host, T.Type.BODY_M, T.ON_SURFACE_VARIANT, ""));
        timeSub.setGravity(Gravity.CENTER);
        alarmCard.addView(timeSub, T.lpMargins(host, -1, -2, 0, 8, 0, 0));

        alarmCard.addView(T.text(host,
                T.Type.LABEL_L, T.ON_SURFACE, host.getString(R.string.alarm_days)),
                T.lpMargins(host, -1, -2, 0, 20, 0, 10));
        LinearLayout days = T.row(host);
        // Index `d` is used three ways: as bit `d` of `spec.days`, as the position in `dayViews`,
        // and, through `DayOfWeek.of(d + 1)`, as the weekday. So bit 0 is Monday and bit 6 is
        // Sunday.
        for (int d = 0; d < 7; d++) {
            TextView dv = dayToggle(d);
            dayViews.add(dv);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, T.dp(host, 44), 1);
            dp.setMargins(T.dp(host, 2), 0, T.dp(host, 2), 0);
            days.addView(dv, dp);
        }
        alarmCard.addView(days, T.lp(-1, -2));

        alarmCard.addView(T.text(host,
                T.Type.LABEL_L, T.ON_SURFACE, host.getString(R.string.alarm_duration)),
                T.lpMargins(host, -1, -2, 0, 20, 0, 10));
        duration = new Choice(host, Choice.Style.SEGMENTED, host.getString(R.string.alarm_duration));
        List<Choice.Option> durOpts = new ArrayList<>();
        for (int m : WakeAlarm.DURATIONS) {
            durOpts.add(Choice.Option.plain(String.valueOf(m),
                    host.getString(R.string.timer_minutes_short, m),
                    host.getResources().getQuantityString(R.plurals.minutes_spoken, m, m)));
        }
        // Option values are the minute counts as strings, so the stored duration selects its
        // option by the same `String.valueOf` form.
        duration.setOptions(durOpts, String.valueOf(spec.durationMin));
        duration.setListener(value -> {
            // The value parsed here is always one built by `String.valueOf(m)` above, so
            // `parseInt` gets a plain integer.
            spec = spec.duration(Integer.parseInt(value));
            render();
        });
        alarmCard.addView(duration, T.lp(-1, -2));

        bri = new SliderRow(host, host.getString(R.string.alarm_brightness)).stops(Percent.BRIGHTNESS_STOPS);
        bri.slider.setValue(spec.briPercent);
        bri.slider.setListener((slider, percent, fromUser) -> {
            // A slider at 0 is stored as 1, so a saved sunrise never has zero brightness. The
            // label is then redrawn from the clamped spec value, so it shows 1, not 0.
            spec = spec.brightness(Math.max(1, percent));
            bri.showPercent(spec.briPercent, false);
        });
        bri.showPercent(spec.briPercent, false);
        alarmCard.addView(bri, T.lpMargins(host, -1, -2, 0, 20, 0, 0));

        root.addView(alarmCard, T.lp(-1, -2));

        // --- which lamps ------------------------------------------------
        host.section(root, host.getString(R.string.alarm_lamps), null);
        lampBox = T.column(host);
        lampBox.setBackground(T.cardBg(20, host));
        lampBox.setClipToOutline(true);
        root.addView(lampBox, T.lp(-1, -2));

        save = T.button(host, T.Btn.FILLED, host.getString(R.string.alarm_save), 0);
        save.setOnClickListener(v -> doSave());
        root.addView(save, T.lpMargins(host, -1, T.dp(host, 56), 0, 20, 0, 0));
        // Previews the sunrise on the chosen lamps.
        Button test = T.button(host,
                T.Btn.OUTLINED, host.getString(R.string.alarm_test), 0);
        test.setOnClickListener(v -> {
            // Only the lamps switched on in the list are used; with none chosen, the preview is
            // skipped.
            List<Lamp> targets = lamps(true);
            if (!targets.isEmpty()) ctl.previewSunrise(spec, targets);
        });
        root.addView(test, T.lpMargins(host, -1, T.dp(host, 56), 0, 12, 0, 0));
        root.addView(T.text(host,
                T.Type.LABEL_M, T.ON_SURFACE_VARIANT, host.getString(R.string.alarm_hint)),
                T.lpMargins(host, -1, -2, 0, 14, 0, 8));

        // `render()` must run after the day toggles and time views exist, because it styles all of
        // them from `spec`.
        render();
        renderLamps(false);
    }

    /**
     * Called when the screen becomes visible: re-reads every lamp's alarm and clock, and refreshes
     * the timer text.
     */
    void onShown() { renderLamps(true); updateTimerTexts(); }

    /** Called every tick. */
    void tick() { updateTimerTexts(); }

    // --- the sleep timer -----------------------------------------------

    private void buildSleepTimer(LinearLayout root) {
        LinearLayout card = T.card(host, 18);
        LinearLayout head = T.row(host);
        head.addView(T.text(host,
                        T.Type.LABEL_L, T.ON_SURFACE, host.getString(R.string.sleep_timer)),
                new LinearLayout.LayoutParams(0, -2, 1));
        timerState = T.tnum(T.text(host,
                T.Type.BODY_M, T.ON_SURFACE_VARIANT, host.getString(R.string.timer_off_lower)));
        // Excluded from accessibility because the remaining time is
        // announced once per minute from a hidden live region below.
        timerState.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(timerState);
        timerAnnounce = new View(host);
        timerAnnounce.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        head.addView(timerAnnounce, T.lp(1, 1));
        card.addView(head, T.lpMargins(host, -1, -2, 0, 0, 0, 10));

        timer = new Choice(host, Choice.Style.BOXES, host.getString(R.string.sleep_timer));
        List<Choice.Option> opts = new ArrayList<>();
        // A step of 0 stands for "timer off" and gets the power-off label instead of a minute
        // count.
        for (int m : SleepTimer.steps()) {
            opts.add(Choice.Option.plain(String.valueOf(m),
                    m == 0 ? host.getString(R.string.power_off)
                            : host.getString(R.string.timer_minutes_short, m),
                    m == 0 ? host.getString(R.string.power_off)
                            : host.getResources().getQuantityString(R.plurals.minutes_spoken, m, m)));
        }
        // Starts on off; `updateTimerTexts()` at the end of this method then selects the step of
        // any running lamp timer.
        timer.setOptions(opts, "0");
        // The targets are worked out at tap time, so the command goes to whichever lamps are
        // reachable at that moment.
        timer.setListener(value -> ctl.timer(Integer.parseInt(value), sendTargets()));
        card.addView(timer);
        card.addView(T.text(host,
                T.Type.LABEL_M, T.ON_SURFACE_VARIANT, host.getString(R.string.timer_hint)),
                T.lpMargins(host, -1, -2, 0, 10, 0, 0));
        root.addView(card, T.lpMargins(host, -1, -2, 0, 0, 0, 16));
        updateTimerTexts();
    }

    /** The lamps a timer command goes to: the reachable ones among the
     *  targets, or all targets when none is reachable. */
    private List<Lamp> sendTargets() {
        List<Lamp> reachable = new ArrayList<>();
        // A lamp counts as reachable only if both the remembered flag and the current status
        // agree. When none pass, the full target list is returned, so a command is still
        // attempted.
        for (Lamp l : ctl.targets()) {
            if (ctl.memory.get(l.id).reachable
                    && ctl.status(l) != LampStatus.UNREACHABLE) reachable.add(l);
        }
        return reachable.isEmpty() ? ctl.targets() : reachable;
    }

    /** Shows the remaining sleep-timer time of the lamp that ends first;
     *  the spoken minute count changes only when the minute does. */
    void updateTimerTexts() {
        // Returns at once when the screen was built without the sleep timer.
        if (timerState == null) return;
        long now = System.currentTimeMillis();
        // The countdown shown is the one `StageModel` derives from the snapshots of the send
        // targets at this instant.
        int remSec = StageModel.timerRemainingSec(ctl.snaps(sendTargets()), now);
        boolean running = remSec > 0;
        // The last update showed a running countdown: only then was a minute (1 or more) announced.
        boolean wasRunning = lastAnnouncedMinute > 0;
        // The picker is enabled only while at least one lamp is reachable.
        boolean anyOn = false;
        // The picker is disabled when every target is unreachable, though a running countdown is
        // still shown.
        for (Lamp l : sendTargets()) {
            if (ctl.status(l) != LampStatus.UNREACHABLE && ctl.memory.get(l.id).reachable) anyOn = true;
        }
        if (timer != null) {
            // The Choice shows the step of the lamp whose timer ends first.
            LampSnapshot nearest = null;
            // Picks the snapshot with the smallest positive remaining time. Lamps with no running
            // timer (0 or less) are skipped, so with none running the picker falls back to 0,
            // meaning off.
            for (LampSnapshot s : ctl.snaps(sendTargets())) {
                if (s.timerRemainingSec(now) > 0
                        && (nearest == null
                                || s.timerRemainingSec(now) < nearest.timerRemainingSec(now))) {
                    nearest = s;
                }
            }
            // `stepFor` maps that lamp's timer settings back to the nearest picker step, so the
            // selection follows a timer started elsewhere.
            timer.select(String.valueOf(
                    nearest == null ? 0 : SleepTimer.stepFor(nearest.nlOn, nearest.nlDur)));
            timer.setEnabled(anyOn);
        }
        timerState.setText(running
                ? host.getString(R.string.timer_remaining, SleepTimer.mmss(remSec))
                : host.getString(R.string.timer_off_lower));
        timerState.setTextColor(running ? T.ON_PRIMARY_CONTAINER : T.ON_SURFACE_VARIANT);
        // Once per minute — never per tick.
        int minute = running ? (remSec + 59) / 60 : -1;
        if (minute != lastAnnouncedMinute) {
            lastAnnouncedMinute = minute;
            timerAnnounce.setContentDescription(running
                    ? host.getResources().getQuantityString(
                            R.plurals.timer_announce, minute, minute)
                    : host.getString(R.string.timer_announce_off));
        }
        // When a running countdown reaches zero, read the lamps back once.
        if (wasRunning && remSec == 0) ctl.refresh(sendTargets(), null);
    }

    private TextView dayToggle(int d) {
        // Uses the first locale of the current configuration, so weekday names follow the device
        // language.
        Locale loc = host.getResources().getConfiguration().getLocales().get(0);
        DayOfWeek dow = DayOfWeek.of(d + 1);
        // Dots are stripped from abbreviations that carry them, so the narrow toggle shows only
        // the letters.
        String shortName = dow.getDisplayName(TextStyle.SHORT_STANDALONE, loc).replace(".", "");
        TextView t = T.text(host, T.Type.LABEL_L, T.ON_SURFACE, shortName);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(1);
        t.setContentDescription(dow.getDisplayName(TextStyle.FULL_STANDALONE, loc));
        // The selected state is announced as a checkbox, not only shown
        // by colour.
        t.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                info.setClassName("android.widget.CheckBox");
                info.setCheckable(true);
                // The checked state is read from `spec` each time the node is built, so it follows
                // later toggles without keeping extra state.
                info.setChecked(((spec.days >> d) & 1) == 1);
            }
        });
        // XOR flips just bit `d`. For example, days `0b0000001` (Monday only) and a tap on `d = 2`
        // give `0b0000101` (Monday and Wednesday).
        t.setOnClickListener(v -> { spec = spec.days(spec.days ^ (1 << d)); render(); });
        return t;
    }

    private void pickTime() {
        // Opens at the current alarm time, in 12- or 24-hour style as the device is set; choosing
        // a time only updates the working copy.
        TimePickerDialog dlg = new TimePickerDialog(host, (tp, h, m) -> {
            spec = spec.time(h, m); render();
        }, spec.hour, spec.minute, DateFormat.is24HourFormat(host));
        dlg.show();
    }

    private static String hhmm(int h, int m) {
        // `Locale.ROOT` keeps plain ASCII digits and a fixed `HH:MM` form whatever the device
        // locale, for example `hhmm(6, 5)` gives `"06:05"`.
        return String.format(Locale.ROOT, "%02d:%02d", h, m);
    }

    private void render() {
        time.setText(hhmm(spec.hour, spec.minute));
        time.setContentDescription(host.getString(R.string.alarm_change_time) + ", " + hhmm(spec.hour, spec.minute));
        // `WakeAlarm` derives from the spec when the sunrise starts. The subtitle pairs the alarm
        // time with that start time.
        WakeAlarm.Start st = WakeAlarm.start(spec);
        timeSub.setText(host.getString(R.string.alarm_bright_at, hhmm(spec.hour, spec.minute), hhmm(st.hour, st.minute)));
        for (int d = 0; d < 7; d++) {
            boolean on = ((spec.days >> d) & 1) == 1;
            TextView t = dayViews.get(d);
            // Chosen days get the primary pill and unchosen days the plain surface. The same 999
            // radius makes each toggle fully rounded.
            T.clickable(t, T.rect(on ? T.PRIMARY : T.SURFACE_HIGH, 999, host), 999);
            t.setTextColor(on ? T.ON_PRIMARY : T.ON_SURFACE);
        }
        // A disabled alarm still shows its time, only dimmed.
        time.setAlpha(spec.enabled ? 1f : 0.6f);
        timeSub.setAlpha(spec.enabled ? 1f : 0.6f);
    }

    // --- summaries -----------------------------------------------------

    public static String daysText(Context ctx, int dow) {
        // 127 has all seven day bits set, so it reads as daily instead of as a list.
        if (dow == 127) return ctx.getString(R.string.alarm_daily);
        Locale loc = ctx.getResources().getConfiguration().getLocales().get(0);
        StringBuilder sb = new StringBuilder();
        // Each group is a first and last day index. Equal indexes print one day name; otherwise a
        // range with an en dash is printed, for example `{0, 4}` in English gives "Mon–Fri".
        // Groups are joined with commas.
        for (int[] g : WakeAlarm.dayGroups(dow)) {
            if (sb.length() > 0) sb.append(", ");
            String a = DayOfWeek.of(g[0] + 1).getDisplayName(TextStyle.SHORT_STANDALONE, loc).replace(".", "");
            if (g[0] == g[1]) sb.append(a);
            else sb.append(a).append('–').append(DayOfWeek.of(g[1] + 1)
                    .getDisplayName(TextStyle.SHORT_STANDALONE, loc).replace(".", ""));
        }
        return sb.toString();
    }

    public static String summary(Context ctx, WakeAlarm.Spec s) {
        // An alarm that is not active is summarised as off, whatever its time and days.
        if (!s.active()) return ctx.getString(R.string.power_off);
        return hhmm(s.hour, s.minute) + " · " + daysText(ctx, s.days);
    }

    // --- writing to the lamps ------------------------------------------

    private List<Lamp> lamps(boolean selectedOnly) {
        // With `selectedOnly` false it returns every lamp; with true, only those whose id is in
        // `chosen`, in the controller's lamp order.
        List<Lamp> out = new ArrayList<>();
        for (Lamp l : ctl.allLamps()) {
            if (!selectedOnly || chosen.contains(l.id)) out.add(l);
        }
        return out;
    }

    private void renderLamps(boolean refresh) {
        // The whole list is rebuilt each time, so removed lamps vanish and new ones appear.
        // Callbacks from an earlier rebuild still hold their own, now detached, views.
        lampBox.removeAllViews();
        List<Lamp> all = ctl.allLamps();
        int i = 0;
        for (Lamp l : all) {
            // Puts a divider before every row but the first.
            if (i++ > 0) lampBox.addView(T.divider(host));
            LinearLayout row = T.column(host);
            row.setPadding(T.dp(host, 18), T.dp(host, 12),
                    T.dp(host, 10), T.dp(host, 12));
            LinearLayout top = T.row(host);
            top.addView(T.text(host,
                    T.Type.TITLE_M, T.ON_SURFACE, l.name),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // With a single lamp there is no switch, and that lamp stays as the constructor chose
            // it.
            if (all.size() > 1) {
                NSwitch sw = new NSwitch(host);
                sw.setChecked(chosen.contains(l.id));
                sw.setContentDescription(host.getString(R.string.alarm_for_lamp, l.name));
                sw.setListener(on -> {
                    // Only edits the in-memory selection; it is stored by a kept save or by
                    // removing an unreachable lamp.
                    if (on) chosen.add(l.id); else chosen.remove(l.id);
                });
                top.addView(sw);
            }
            row.addView(top);
            // Last four hex digits of the MAC address.
            String mac = l.mac == null ? "–" : l.mac.replaceAll("[^0-9A-Fa-f]", "");
            if (mac.length() > 4) mac = mac.substring(mac.length() - 4);
            row.addView(T.text(host,
                    T.Type.LABEL_M, T.ON_SURFACE_VARIANT, host.getString(R.string.lamp_address, l.host, mac)),
                    T.lpMargins(host, -1, -2, 0, 2, 0, 0));

            TextView reading = T.text(host,
                    T.Type.BODY_M, T.ON_SURFACE_VARIANT, host.getString(R.string.alarm_reading));
            TextView drift = T.text(host,
                    T.Type.BODY_M, T.ON_SURFACE_VARIANT, "");
            row.addView(reading, T.lpMargins(host, -1, -2, 0, 4, 0, 0));
            row.addView(drift, T.lpMargins(host, -1, -2, 0, 2, 0, 0));

            Button fix = T.button(host, T.Btn.TONAL, host.getString(R.string.alarm_fix_clock), 0);
            fix.setVisibility(View.GONE);
            // The callback checks `isFinishing()` before touching the UI, then reports the outcome
            // and reads all lamps again, so the row shows the corrected clock.
            fix.setOnClickListener(v -> ctl.fixLampClock(l, err -> {
                if (host.isFinishing()) return;
                Snack.show(host, err == null ? host.getString(R.string.alarm_clock_fixed)
                        : host.getString(R.string.alarm_failed, l.name, errorText(err)), null, null);
                renderLamps(true);
            }));
            row.addView(fix, T.lpMargins(host, -2, T.dp(host, 48), 0, 10, 0, 0));
            TextView fixHint = T.text(host,
                    T.Type.LABEL_M, T.ON_SURFACE_VARIANT, host.getString(R.string.alarm_clock_help));
            fixHint.setVisibility(View.GONE);
            row.addView(fixHint, T.lpMargins(host, -1, -2, 0, 6, 0, 0));

            // Lets an unreachable lamp be removed right here.
            Button removeEntry =
                    T.button(host, T.Btn.OUTLINED, host.getString(R.string.alarm_remove_entry), 0);
            removeEntry.setVisibility(View.GONE);
            // After confirmation, the lamp is forgotten and dropped from the selection. The
            // selection is persisted right away, not at the next save, and the list is rebuilt.
            removeEntry.setOnClickListener(v ->
                    Dialogs.confirm(host, host.getString(R.string.remove_lamp_q, l.name),
                            host.getString(R.string.remove_lamp_body),
                            host.getString(R.string.alarm_remove_entry), true, () -> {
                        ctl.forgetLamp(l.id);
                        chosen.remove(l.id);
                        ctl.prefs.alarmLamps(chosen);
                        renderLamps(true);
                    }));
            row.addView(removeEntry, T.lpMargins(host, -2, T.dp(host, 48), 0, 10, 0, 0));

            // Shown when the alarm is on the lamp but not armed.
            TextView presetHint = T.text(host,
                    T.Type.BODY_M, T.ERROR, host.getString(R.string.alarm_unarmed_hint));
            presetHint.setVisibility(View.GONE);
            row.addView(presetHint, T.lpMargins(host, -1, -2, 0, 8, 0, 0));
            Button repair = T.button(host, T.Btn.FILLED, host.getString(R.string.alarm_repair), 0);
            repair.setVisibility(View.GONE);
            repair.setOnClickListener(v -> { if (save.isEnabled()) doSave(); }); // saves the alarm again
            row.addView(repair, T.lpMargins(host, -2, T.dp(host, 48), 0, 10, 0, 0));

            // The lamp's raw timer settings, shown for troubleshooting
            // and copyable.
            TextView timersLabel =
                    T.text(host, T.Type.LABEL_M, T.ON_SURFACE_VARIANT,
                            host.getString(R.string.alarm_timers_label));
            timersLabel.setVisibility(View.GONE);
            row.addView(timersLabel, T.lpMargins(host, -1, -2, 0, 8, 0, 0));
            TextView timersTxt = T.text(host, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, "");
            timersTxt.setTextIsSelectable(true);
            timersTxt.setVisibility(View.GONE);
            row.addView(timersTxt, T.lpMargins(host, -1, -2, 0, 2, 0, 0));
            Button copyTimers = T.button(host,
                    T.Btn.OUTLINED, host.getString(R.string.alarm_copy_timers), 0);
            copyTimers.setVisibility(View.GONE);
            row.addView(copyTimers, T.lpMargins(host, -2, T.dp(host, 48), 0, 10, 0, 0));

            lampBox.addView(row);

            // Worked out before the read, so the duplicate-name note can be shown even when the
            // lamp does not answer.
            boolean duplicate = LampStore.sameNameAsOther(l, all);
            // Only refreshing calls read the lamp. Otherwise the row keeps the placeholder
            // "reading" text with every status view hidden.
            if (refresh) {
                // The callback captures this row's views, so each answer updates only its own
                // lamp's row.
                ctl.readAlarm(l, (st, err) -> {
                    if (host.isFinishing()) return;
                    showStatus(st, err, reading, drift, fix, fixHint, removeEntry,
                            presetHint, repair, timersLabel, timersTxt, copyTimers, duplicate);
                });
            }
        }
    }

    private void showStatus(WakeAlarmSync.Status st, Exception err,
                            TextView reading, TextView drift, View fix, View fixHint, View removeEntry,
                            View presetHint, View repair,
                            View timersLabel, TextView timersTxt, View copyTimers,
                            boolean duplicate) {
        try {
            // Any read error is shown as unreachable. The clock text is left as it was, and only
            // the remove option is shown.
            if (err != null) {
                // The remove entry is offered exactly when the lamp cannot
                // be reached; the duplicate-name note needs no reading.
                reading.setText(host.getString(R.string.status_unreachable));
                drift.setText(duplicate ? host.getString(R.string.alarm_duplicate_hint) : "");
                removeEntry.setVisibility(View.VISIBLE);
                presetHint.setVisibility(View.GONE);
                repair.setVisibility(View.GONE);
                timersLabel.setVisibility(View.GONE);
                timersTxt.setVisibility(View.GONE);
                copyTimers.setVisibility(View.GONE);
                return;
            }
            removeEntry.setVisibility(View.GONE);
            // Whether the clock is acceptable comes from `st.clockOk()`. The `reason` text below
            // is chosen separately, in a fixed order.
            boolean ok = st.clockOk();
            // The first match wins: NTP off, then wrong time zone, then no drift known (clock
            // unset), then drift beyond 2 minutes, else OK. For example, `driftMin` -3 gives abs 3
            // > 2, so the drift text; `driftMin` 2 gives the OK text.
            String reason = st.clock == WakeAlarm.Clock.NTP_OFF
                    ? host.getString(R.string.alarm_ntp_off)
                    : st.clock == WakeAlarm.Clock.WRONG_ZONE
                    ? host.getString(R.string.alarm_wrong_zone)
                    : st.driftMin == null
                    ? host.getString(R.string.alarm_clock_unset)
                    : Math.abs(st.driftMin) > CLOCK_DRIFT_TOLERANCE_MIN
                    ? host.getString(R.string.alarm_clock_drift, Math.abs(st.driftMin), clockPart(st.lampTime))
                    : host.getString(R.string.alarm_clock_ok, clockPart(st.lampTime));
            reading.setText(reason);
            reading.setTextColor(ok ? T.ON_SURFACE_VARIANT : T.ERROR);
            fix.setVisibility(ok ? View.GONE : View.VISIBLE);
            fixHint.setVisibility(ok ? View.GONE : View.VISIBLE);
            // Describes what the lamp itself holds: no timer, a timer with no days, a timer
            // switched off, or its time and days.
            if (st.timer == null) {
                drift.setText(host.getString(R.string.alarm_not_on_lamp));
            } else if (st.timer.optInt("dow", 0) == 0) {
                drift.setText(host.getString(R.string.alarm_on_lamp_no_days));
            } else if (WakeAlarm.enOf(st.timer) == 0) {
                drift.setText(host.getString(R.string.alarm_on_lamp_off));
            } else {
                drift.setText(host.getString(R.string.alarm_on_lamp,
                        hhmm(st.timer.optInt("hour"), st.timer.optInt("min")),
                        daysText(host, st.timer.optInt("dow"))));
            }

            // An active alarm whose timer on the lamp is not armed.
            boolean unarmed = spec.active() && st.timer != null
                    && !WakeAlarm.timerArmed(st.timer);
            presetHint.setVisibility(unarmed ? View.VISIBLE : View.GONE);
            repair.setVisibility(unarmed ? View.VISIBLE : View.GONE);

            // A missing or empty timer dump is shown as `"{}"` so the field is never blank.
            String tim = (st.timersJson == null || st.timersJson.isEmpty())
                    ? "{}" : st.timersJson;
            timersTxt.setText(tim);
            timersLabel.setVisibility(View.VISIBLE);
            timersTxt.setVisibility(View.VISIBLE);
            copyTimers.setVisibility(View.VISIBLE);
            // The listener is set anew on every status and copies the text of this particular
            // read.
            copyTimers.setOnClickListener(v -> {
                ClipboardManager cb =
                        (ClipboardManager) host.getSystemService(
                                Context.CLIPBOARD_SERVICE);
                // If no clipboard service is returned, nothing is copied and no message is shown.
                if (cb != null) {
                    cb.setPrimaryClip(ClipData.newPlainText("timers", tim));
                    Snack.show(host, host.getString(R.string.alarm_timers_copied), null, null);
                }
            });
        } catch (RuntimeException e) {
            // Unexpected data from the lamp must not take the app down.
            CrashLog.record(e);
            // Only the reading text is reset; views already changed in this call keep their new
            // state.
            reading.setText(host.getString(R.string.status_unreachable));
        }
    }

    /**
     * Shows the hour and minute of the lamp's ISO time, or a dash when `WakeAlarm.lampTime` gives
     * null.
     */
    private static String clockPart(String iso) {
        LocalDateTime t = WakeAlarm.lampTime(iso);
        return t == null ? "–" : hhmm(t.getHour(), t.getMinute());
    }

    private void doSave() {
        // An enabled alarm needs at least one day.
        if (spec.enabled && spec.days == 0) {
            Snack.show(host, host.getString(R.string.alarm_need_day), null, null);
            return;
        }
        save.setEnabled(false);
        // The chosen lamps get the spec as it stands; every other known lamp is collected below.
        List<Lamp> targets = lamps(true);

        // The lamps left out get the alarm written disabled.
        List<Lamp> others = new ArrayList<>();
        for (Lamp l : ctl.allLamps()) if (!chosen.contains(l.id)) others.add(l);

        // The spec is captured now, so edits made while the writes run do not change what is saved
        // or persisted.
        WakeAlarm.Spec saving = spec;
        // Writes to the chosen lamps first. The disabled copy goes to the other lamps only from
        // inside this callback, so the two writes run one after the other.
        Controller.get(host).writeAlarm(saving, targets, errs -> {
            if (others.isEmpty()) {
                done(saving, targets, errs);
                return;
            }
            ctl.writeAlarm(saving.enabled(false), others, errs2 -> {
                // Both error maps are keyed by lamp id, so merging gives one map covering every
                // lamp written.
                errs.putAll(errs2);
                done(saving, targets, errs);
            });
        });
    }

    private void done(WakeAlarm.Spec saving, List<Lamp> targets, Map<String, Exception> errs) {
        // Nothing is touched once the activity is finishing.
        if (host.isFinishing()) return;
        save.setEnabled(true);
        // The save is kept when there are no targets, or when at least one
        // target took it and every other target was merely unreachable.
        boolean anyApplied = targets.isEmpty();
        boolean anyRealFailure = false;
        // For example, with lamps A (no error) and B (timeout), the save is applied and there is
        // no real failure, so it is kept. If A had an HTTP error instead, the screen would roll
        // back.
        for (Lamp l : targets) {
            Exception e = errs.get(l.id);
            if (e == null) anyApplied = true;
            else if (!unreachable(e)) anyRealFailure = true;
        }
        // Reloads the stored spec and pushes it into every control. `render()` redraws the time
        // and day toggles from it.
        if (!anyApplied || anyRealFailure) {
            // Roll the screen back to the persisted alarm.
            spec = ctl.prefs.alarm();
            enabled.setChecked(spec.enabled);
            List<Choice.Option> resetOpts = new ArrayList<>();
            for (int m : WakeAlarm.DURATIONS) {
                resetOpts.add(Choice.Option.plain(String.valueOf(m),
                        host.getString(R.string.timer_minutes_short, m),
                        host.getResources().getQuantityString(R.plurals.minutes_spoken, m, m)));
            }
            duration.setOptions(resetOpts, String.valueOf(spec.durationMin));
            bri.slider.setValue(spec.briPercent);
            bri.showPercent(spec.briPercent, false);
            render();
        } else {
            // The selection and the captured spec are stored only on this path.
            ctl.prefs.alarmLamps(chosen);
            ctl.prefs.alarm(saving);
        }
        // An empty map means every lamp, chosen or not, accepted its write.
        if (errs.isEmpty()) {
            Snack.show(host, host.getString(saving.active() ? R.string.alarm_saved : R.string.alarm_off_saved), null, null);
        } else {
            // One line per real failure, plus a sentence naming the lamps
            // that saved and those that were unreachable.
            StringBuilder msg = new StringBuilder();
            List<String> ok = new ArrayList<>();
            List<String> off = new ArrayList<>();
            // Sorts each target into saved, unreachable (name plus host) or a failure line with
            // its error text.
            for (Lamp l : targets) {
                Exception e = errs.get(l.id);
                if (e == null) ok.add(l.name);
                else if (unreachable(e)) off.add(l.name + " (" + l.host + ")");
                else {
                    if (msg.length() > 0) msg.append('\n');
                    msg.append(host.getString(R.string.alarm_failed, l.name, errorText(e)));
                }
            }
            // Real failures on deselected lamps are reported too.
            for (Lamp l : ctl.allLamps()) {
                Exception e = errs.get(l.id);
                if (e == null || targets.contains(l) || unreachable(e)) continue;
                if (msg.length() > 0) msg.append('\n');
                msg.append(host.getString(R.string.alarm_failed, l.name, errorText(e)));
            }
            // Without any saved target, the unreachable-only sentence is used; otherwise the
            // partial-save sentence names both groups.
            if (!off.isEmpty()) {
                if (msg.length() > 0) msg.append('\n');
                msg.append(ok.isEmpty()
                        ? host.getString(R.string.alarm_unreachable_only, String.join(", ", off))
                        : host.getString(R.string.alarm_saved_partial, String.join(", ", ok), String.join(", ", off)));
            }
            // Reached when the only errors came from unreachable lamps that were not targets, so
            // the normal success text is shown.
            if (msg.length() == 0) {
                msg.append(host.getString(saving.active() ? R.string.alarm_saved : R.string.alarm_off_saved));
            }
            Snack.show(host, msg.toString(), null, null);
        }
        // Reads all lamps again, so each row shows what the lamp now holds.
        renderLamps(true);
    }

    private static boolean unreachable(Exception e) {
        // Timeouts are treated like unreachable lamps, so neither counts as a real failure in
        // `done()`.
        return e instanceof WledException
                && ((WledException) e).kind == WledException.Kind.UNREACHABLE
                || e instanceof WledException
                && ((WledException) e).kind == WledException.Kind.TIMEOUT;
    }

    // Text for each kind of failure.
    private String errorText(Exception e) {
        // The checks run in order and the first match wins. Anything unmatched, including a
        // `WledException` of the unreachable kind, falls through to the generic unreachable text.
        if (e instanceof UnknownNameException) return Controller.unknownText((UnknownNameException) e);
        if (e instanceof IllegalStateException) return host.getString(R.string.alarm_err_not_taken);
        if (e instanceof IllegalArgumentException) {
            String m = e.getMessage() == null ? "" : e.getMessage();
            if ("timers-full".equals(m)) return host.getString(R.string.alarm_err_full);
            if ("no-free-preset".equals(m)) return host.getString(R.string.alarm_err_no_preset);
            return host.getString(R.string.msg_command_rejected, m);
        }
        if (e instanceof WledException) {
            WledException w = (WledException) e;
            if (w.kind == WledException.Kind.BAD_RESPONSE) return host.getString(R.string.err_bad_response);
            if (w.kind == WledException.Kind.HTTP) return host.getString(R.string.err_http);
            if (w.kind == WledException.Kind.TIMEOUT) return host.getString(R.string.err_timeout);
        }
        return host.getString(R.string.err_unreachable);
    }

}
