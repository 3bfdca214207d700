/*
 * Turns user actions into lamp payloads sent through the Controller: applying a recipe, power, the
 * sleep timer, brightness and speed slider moves, and a live recipe preview. applyRecipe hands
 * special recipe kinds to their own appliers and otherwise builds a state payload per lamp, sends
 * it through ctl.parallel, and checks the result against the fresh read. Slider values are written
 * to memory at once and then go through a per-key Throttle. Values the throttle holds back are
 * picked up by a poll posted on the main handler. dispatch runs at most one send loop per key on
 * the io executor and keeps only the newest waiting value.
 */
package no.sollavan.nordlys.app;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.EffectCatalog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSession;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.NameResolver;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.Percent;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.SleepTimer;
import no.sollavan.nordlys.core.SlowBlend;
import no.sollavan.nordlys.core.StatePayloads;
import no.sollavan.nordlys.core.SunFade;
import no.sollavan.nordlys.core.Throttle;
import no.sollavan.nordlys.core.UnknownNameException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LampCommands {

    private final Controller ctl;
    /**
     * One Throttle per key of the form lamp id, colon, kind name (for example "abc:BRIGHTNESS").
     * Each is created on first use while holding the map's lock.
     */
    private final Map<String, Throttle> throttles = new HashMap<>();
    /**
     * The newest value that arrived while a send for the key was running; put replaces, so values
     * in between are dropped.
     */
    private final Map<String, Integer> inflightNext = new HashMap<>();
    /**
     * True while a dispatch loop owns the key; it is read and written only under its own lock.
     */
    private final Map<String, Boolean> inflight = new HashMap<>();
    /**
     * Stops more than one poll per key from being posted; it is cleared when the poll runs.
     */
    private final Map<String, Boolean> pollScheduled = new HashMap<>();
    /**
     * Effect id a lamp ran before its speed was taken to still. This is a ConcurrentHashMap,
     * whereas the other maps rely on synchronized blocks.
     */
    private final Map<String, Integer> stillFrom = new ConcurrentHashMap<>();
    /**
     * One throttle shared by every live preview, whatever its targets; it only decides timing.
     */
    private final Throttle liveThrottle = new Throttle(150);
    /**
     * The latest preview recipe. A delayed poll reads it when it fires, so the newest recipe is
     * sent, not the one that scheduled the poll.
     */
    private Recipe livePending;
    private boolean liveScheduled;

    LampCommands(Controller controller) {
        this.ctl = controller;
    }

    /**
     * Returns true when at least one target accepted the payload. Special recipe kinds are checked
     * first and never reach the generic path. After a successful send, boot memory is forgotten
     * for slow blends and sunrise, kept as legacy for Nordlicht Langsam, and left untouched for
     * custom recipes.
     */
    boolean applyRecipe(Recipe recipe, List<Lamp> targets, boolean userInitiated) {
        if (SlowBlend.is(recipe)) {
            boolean sent = ctl.slow.apply(recipe, targets, userInitiated);
            if (sent) for (Lamp lamp : targets) ctl.boot.forget(lamp);
            return sent;
        }
        if (NordlichtLangsam.is(recipe)) {
            boolean sent = ctl.nordlicht.apply(recipe, targets, userInitiated);
            if (sent) for (Lamp lamp : targets) ctl.boot.rememberLegacy(lamp);
            return sent;
        }
        if (CustomRecipes.is(recipe)) {
            return ctl.customRecipe.apply(recipe, targets, userInitiated);
        }
        if (SunFade.isProfile(recipe)) {
            boolean sent = applySun(recipe, targets, userInitiated);
            if (sent) for (Lamp lamp : targets) ctl.boot.forget(lamp);
            return sent;
        }
        // The per-lamp callbacks passed to parallel append to this list, so it is wrapped as a
        // synchronized list.
        List<String> notTaken = Collections.synchronizedList(new ArrayList<String>());
        List<Boolean> results = ctl.parallel(targets, (lamp, session) -> {
            NameResolver names = ctl.names(session);
            if (names == null) {
                // Without a name resolver the lamp is marked unreachable at the current time and
                // counts as a failure.
                ctl.memory.unreachable(lamp.id, Controller.now());
                return false;
            }
            ctl.ensureColorGamma(lamp, session);
            List<Integer> segIds = ctl.segIds(lamp, session);
            JSONObject payload;
            JSONObject restart;
            try {
                payload = ReliefPayloads.adjust(recipe, StatePayloads.recipe(recipe, names, segIds));
                // A user-initiated apply restarts the effect when the lamp
                // already runs the same one.
                if (userInitiated) {
                    restart = restartIfSameEffect(ctl.memory.get(lamp.id),
                            recipe, names, segIds, payload);
                } else {
                    restart = null;
                }
            } catch (UnknownNameException unknown) {
                // An effect or palette name the lamp does not know aborts only this lamp, with a
                // message to the user.
                ctl.message(Controller.unknownText(unknown));
                return false;
            }
            if (ctl.memory.get(lamp.id).fadeOn) {
                // Cancel the running fade within the same command.
                putQuiet(payload, "nl", StatePayloads.cancelSleepTimer().opt("nl"));
            }
            if (restart != null) {
                // The restart goes out before the recipe payload and its result is ignored; only
                // the main send decides success.
                ctl.sendWithRetry(lamp, session, restart, false);
            }
            // readAt is captured before sending. If the send leaves it unchanged, no fresh read
            // exists and the lamp is not checked or flagged.
            long readAt = ctl.memory.get(lamp.id).readAt;
            boolean applied = ctl.sendWithRetry(lamp, session, payload, true);
            if (applied) {
                LampSnapshot after = ctl.memory.get(lamp.id);
                // A fresh read that does not show the sent state means the
                // recipe was not taken.
                if (after.readAt != readAt && !tookOver(after, payload)) {
                    notTaken.add(lamp.name);
                }
                // The recipe is recorded for every applied lamp, including one added to notTaken.
                ctl.noteRecipe(lamp.id, recipe, payload);
                ctl.boot.remember(lamp, payload.opt("seg"), null);
            }
            return applied;
        });
        // The success message needs at least one applied lamp and no flagged ones. When nothing
        // was applied, neither message is shown, but listeners are still told of the change.
        if (userInitiated && results.contains(true) && notTaken.isEmpty()) {
            ctl.message(ctl.runningText(recipe, targets));
        }
        if (userInitiated && !notTaken.isEmpty()) {
            ctl.message(ctl.app.getString(R.string.msg_recipe_not_taken,
                    String.join(", ", notTaken)));
        }
        ctl.changed(true);
        return results.contains(true);
    }

    // Returns a restart payload when the lamp is on, reachable and already runs
    // the payload's (non-still) effect; otherwise null.
    static JSONObject restartIfSameEffect(LampSnapshot state, Recipe recipe,
                                          NameResolver names, List<Integer> segIds,
                                          JSONObject payload) {
        // Example: the lamp is on and reachable with fx 9, and the payload's first segment also
        // has fx 9. If 9 is not the still effect, a restart payload is returned. A segment without
        // "fx" gives -1 and returns null.
        JSONObject seg = StatePayloads.firstSeg(payload);
        if (seg == null || !state.on || !state.reachable) return null;
        int fx = seg.optInt("fx", -1);
        if (fx < 0 || state.fx != fx) return null;
        return fx == StatePayloads.stillFx(names)
                ? null
                : StatePayloads.restart(recipe, names, segIds);
    }

    // Whether the lamp's remembered state matches the effect, palette and
    // colours of the payload's first segment.
    static boolean tookOver(LampSnapshot after, JSONObject payload) {
        // Keys missing from the segment are not checked. Remembered colours beyond the payload's
        // count are ignored.
        JSONObject seg = StatePayloads.firstSeg(payload);
        if (seg == null) return true; // on/off only — nothing to take over
        if (seg.has("fx") && after.fx != seg.optInt("fx")) return false;
        if (seg.has("pal") && after.pal != seg.optInt("pal")) return false;
        JSONArray colors = seg.optJSONArray("col");
        if (colors == null) return true;
        if (after.colors == null || after.colors.size() < colors.length()) return false;
        for (int i = 0; i < colors.length(); i++) {
            // Comparison drops "#" and ignores case, so a wanted "#FF0000" matches a remembered
            // "ff0000".
            String wanted = colors.optString(i).replace("#", "");
            String got = after.colors.get(i);
            if (got == null || !got.replace("#", "").equalsIgnoreCase(wanted)) return false;
        }
        return true;
    }

    private boolean applySun(Recipe recipe, List<Lamp> targets, boolean userInitiated) {
        // Sunrise is a fade on the Solid effect.
        List<Boolean> results = ctl.parallel(targets, (lamp, session) -> {
            NameResolver names = ctl.names(session);
            if (names == null) {
                ctl.memory.unreachable(lamp.id, Controller.now());
                return false;
            }
            int solidFx = names.effectId("Solid");
            if (solidFx < 0) {
                ctl.message(Controller.unknownText(new UnknownNameException(
                        UnknownNameException.Kind.EFFECT, "Solid")));
                return false;
            }
            LampSnapshot state = ctl.memory.get(lamp.id);
            // Target brightness is the recipe's brightness, else the current brightness when above
            // 0, else Percent.toBrightness(80). For example, a lamp with bri 0 and a recipe
            // without brightness fades toward the value for 80 percent.
            int target = recipe.brightness != null
                    ? recipe.brightness
                    : (state.bri > 0 ? state.bri : Percent.toBrightness(80));
            // Stop any running fade first.
            ctl.sendWithRetry(lamp, session, SunFade.stop(), false);
            boolean sent = ctl.sendWithRetry(lamp, session,
                    SunFade.payload(target, 15, solidFx), true);
            // Record the recipe only for lamps that received the fade.
            if (sent) ctl.memory.recipeSent(lamp.id, recipe.id, solidFx, 0, -1,
                    new ArrayList<>(), Controller.now());
            return sent;
        });
        if (userInitiated && results.contains(true)) {
            ctl.message(ctl.app.getString(R.string.msg_sunrise_running, 15));
        }
        ctl.changed(true);
        return results.contains(true);
    }

    /**
     * Memory is updated before sending, and changed(false) lets listeners show the new state at
     * once. Memory is not rolled back for lamps whose send fails.
     */
    void power(boolean on, List<Lamp> targets) {
        for (Lamp lamp : targets) ctl.memory.powerChanged(lamp.id, on);
        ctl.changed(false);
        ctl.parallel(targets, (lamp, session) ->
                ctl.sendWithRetry(lamp, session, StatePayloads.power(on), true));
        ctl.changed(true);
    }

    void timer(int minutes, List<Lamp> targets) {
        // All work runs on the io executor, so the two passes below happen in order on one task.
        ctl.io.execute(() -> {
            Set<String> timerAlreadyApplied = new HashSet<>();
            if (minutes > 0) {
                // Lamps that are off and whose recipe lives in its own effect
                // get that recipe reapplied before the timer is set.
                for (Lamp lamp : targets) {
                    LampSnapshot existing = ctl.memory.get(lamp.id);
                    if (!existing.on) {
                        Recipe preset = ctl.recipe(existing.recipeId);
                        if (SlowBlend.is(preset) || NordlichtLangsam.is(preset)
                                || CustomRecipes.is(preset)) {
                            // Applied as not user-initiated, so no messages are shown. Lamps where
                            // it succeeds are treated as on in the second pass and get only the
                            // timer.
                            boolean sent = applyRecipe(preset,
                                    java.util.Collections.singletonList(lamp), false);
                            if (sent) timerAlreadyApplied.add(lamp.id);
                        }
                    }
                }
            }
            ctl.parallel(targets, (lamp, session) -> {
                LampSnapshot before = ctl.memory.get(lamp.id);
                boolean on = before.on || timerAlreadyApplied.contains(lamp.id);
                // Only a lamp that is off gets its recipe; recipes with their
                // own effect are never sent with the timer.
                Recipe timerRecipe = on ? null : ctl.recipe(before.recipeId);
                if (SlowBlend.is(timerRecipe)
                        || NordlichtLangsam.is(timerRecipe)
                        || CustomRecipes.is(timerRecipe)) {
                    timerRecipe = null;
                }
                // A lamp without a timer recipe uses the session's names directly and no segment
                // ids.
                NameResolver names = timerRecipe == null ? session.names() : ctl.names(session);
                List<Integer> segIds = timerRecipe == null ? null : ctl.segIds(lamp, session);
                Recipe effective = timerRecipe;
                // A running fade is stopped only when a positive timer is set. Zero or less sends
                // the timer payload alone and shows no message.
                if (minutes > 0 && (before.nlOn || before.fadeOn)) {
                    ctl.sendWithRetry(lamp, session, SunFade.stop(), false);
                }
                JSONObject payload;
                try {
                    payload = SleepTimer.payload(minutes, on, timerRecipe, names, segIds);
                } catch (UnknownNameException unknown) {
                    ctl.message(Controller.unknownText(unknown));
                    // On an unknown name the timer still goes out, without the recipe. effective
                    // is cleared so no recipe is recorded for this lamp.
                    effective = null;
                    payload = SleepTimer.payload(minutes, on, null, null);
                }
                boolean sent = ctl.sendWithRetry(lamp, session, payload, true);
                // A recipe is recorded only when the payload actually carries segments.
                if (sent && effective != null && payload.has("seg")) {
                    ctl.noteRecipe(lamp.id, effective, payload);
                }
                return sent;
            });
            if (minutes > 0) {
                ctl.message(ctl.app.getString(R.string.msg_timer_set, minutes));
            }
            ctl.changed(true);
        });
    }

    /**
     * Speed moves are skipped for Nordlicht Langsam and for lamps running no effect. Custom and
     * slow-blend speeds skip the throttle and are sent only when settled. Every other value is
     * written to memory before the throttle decides whether to send it now.
     */
    void slide(Controller.Kind kind, List<Lamp> targets, int sx, boolean settled) {
        long now = SystemClock.uptimeMillis();
        for (Lamp lamp : targets) {
            // Speed does not apply to Nordlicht Langsam.
            if (kind == Controller.Kind.SPEED
                    && NordlichtLangsam.isEffect(ctl.effectOf(lamp))) {
                continue;
            }
            if (kind == Controller.Kind.SPEED && ctl.runsNoEffect(lamp)) continue;
            if (kind == Controller.Kind.SPEED && CustomRecipes.isEffect(ctl.effectOf(lamp))) {
                // Custom recipes store the clamped speed and send it once settled.
                int cents = CustomRecipes.clampSpeed(sx);
                ctl.prefs.customSpeed(lamp.id, cents);
                if (settled) {
                    // The ":CUSTOM" suffix makes dispatch send through the custom-recipe tempo
                    // path.
                    dispatch(lamp.id + ":CUSTOM", kind, lamp, cents, true);
                }
                continue;
            }
            if (kind == Controller.Kind.SPEED && SlowBlend.isEffect(ctl.effectOf(lamp))) {
                // Slow blends snap the tempo to even stops and send it once settled.
                int cents = Percent.snap(Percent.EVEN_STOPS, sx);
                ctl.memory.slowTempoChanged(lamp.id, cents);
                if (settled) dispatch(lamp.id + ":SLOW", kind, lamp, cents, true);
                continue;
            }
            // Memory stores exactly the value that is sent.
            int value = kind == Controller.Kind.BRIGHTNESS
                    ? Percent.toBrightness(sx)
                    : Tempo.sx(ctl.tempoEffect(lamp), sx);
            if (kind == Controller.Kind.BRIGHTNESS) {
                ctl.memory.brightnessChanged(lamp.id, value);
            } else {
                ctl.memory.speedChanged(lamp.id, value);
            }
            // Kind contributes its enum name, so brightness and speed for one lamp throttle
            // separately.
            String key = lamp.id + ":" + kind;
            Throttle throttle;
            synchronized (throttles) {
                throttle = throttles.get(key);
                if (throttle == null) {
                    throttle = new Throttle(150);
                    throttles.put(key, throttle);
                }
            }
            // A settled move calls release, the other moves call offer. null means the value was
            // held back, and a poll is scheduled to send it later.
            Integer send = settled ? throttle.release(now, value) : throttle.offer(now, value);
            if (send != null) {
                dispatch(key, kind, lamp, send, settled);
            } else {
                schedulePoll(key, kind, lamp, throttle);
            }
        }
        ctl.changed(false);
    }

    private void schedulePoll(String key, Controller.Kind kind, Lamp lamp, Throttle throttle) {
        synchronized (pollScheduled) {
            // A poll is already pending for this key and will read the throttle's newest value
            // when it runs.
            if (Boolean.TRUE.equals(pollScheduled.get(key))) return;
            pollScheduled.put(key, true);
        }
        ctl.main.postAtTime(() -> {
            // The flag is cleared before polling, so a slide during or after this run can schedule
            // a new poll.
            synchronized (pollScheduled) { pollScheduled.put(key, false); }
            Integer send = throttle.poll(SystemClock.uptimeMillis());
            if (send != null) dispatch(key, kind, lamp, send, false);
        }, throttle.dueAt() + 1);
    }

    private void dispatch(String key, Controller.Kind kind, Lamp lamp, int value, boolean settled) {
        synchronized (inflight) {
            // A loop is already sending for this key. The value is left for that loop, replacing
            // any older waiting value.
            if (Boolean.TRUE.equals(inflight.get(key))) {
                inflightNext.put(key, value);
                return;
            }
            inflight.put(key, true);
        }
        ctl.io.execute(() -> {
            Integer next = value;
            while (next != null) {
                try {
                    if (key.endsWith(":SLOW")) {
                        ctl.slow.sendTempo(lamp, ctl.session(lamp), next);
                    } else if (key.endsWith(":CUSTOM")) {
                        ctl.customRecipe.sendTempo(lamp, ctl.session(lamp), next);
                    } else if (kind == Controller.Kind.BRIGHTNESS
                            && ctl.memory.get(lamp.id).fadeOn) {
                        ctl.sendWithRetry(lamp, ctl.session(lamp),
                                SunFade.brightnessDuringFade(next), false);
                    } else if (kind == Controller.Kind.BRIGHTNESS) {
                        ctl.sendWithRetry(lamp, ctl.session(lamp),
                                StatePayloads.brightness(next), false);
                    } else {
                        ctl.sendWithRetry(lamp, ctl.session(lamp),
                                speedPayload(lamp, ctl.session(lamp), next), false);
                    }
                } catch (RuntimeException e) {
                    // A failing send is recorded, and the loop goes on to any waiting value
                    // instead of leaving inflight stuck at true.
                    CrashLog.record(e);
                }
                synchronized (inflight) {
                    // Taking the next value and clearing inflight under one lock means a value
                    // stored between the send and this check is never lost.
                    next = inflightNext.remove(key);
                    if (next == null) inflight.put(key, false);
                }
                if (next != null) {
                    // Memory is set to the value about to be sent, so it matches what the lamp
                    // receives.
                    if (key.endsWith(":SLOW")) ctl.memory.slowTempoChanged(lamp.id, next);
                    else if (key.endsWith(":CUSTOM")) ctl.prefs.customSpeed(lamp.id, next);
                    else if (kind == Controller.Kind.BRIGHTNESS) ctl.memory.brightnessChanged(lamp.id, next);
                    else ctl.memory.speedChanged(lamp.id, next);
                }
            }
            // Listeners are told once, after the loop, using the settled flag of the call that
            // started the loop, not of later values.
            ctl.changed(settled);
        });
    }

    // The effect a stopped lamp resumes: the effect it ran when speed was first
    // stopped, else the effect of its recipe, else Flow.
    String stillEffect(Lamp lamp) {
        // Reads the session map directly. Without a session, the remembered effect is ignored.
        LampSession session = ctl.sessions.get(lamp.id);
        NameResolver names = session == null ? null : session.names();
        Integer fx = stillFrom.get(lamp.id);
        if (fx != null && names != null) {
            String name = names.effectName(fx);
            // A remembered "Solid Pattern" is skipped, so the recipe's effect or Flow is returned
            // instead.
            if (name != null && !"Solid Pattern".equals(name)) return name;
        }
        Recipe preset = ctl.recipe(ctl.memory.get(lamp.id).recipeId);
        return preset != null ? preset.effect : "Flow";
    }

    // Builds the payload for a speed change, handling the transitions into and
    // out of a stopped (still) lamp.
    JSONObject speedPayload(Lamp lamp, LampSession session, int sx) {
        List<Integer> segIds = ctl.knownSegIds(lamp.id);
        boolean still = ctl.stillShown(lamp.id);
        // The common case: a nonzero speed on a lamp that is not shown as still sends a plain
        // speed change.
        if (sx > 0 && !still) return StatePayloads.speed(sx, segIds);
        LampSnapshot snapshot = ctl.memory.get(lamp.id);
        NameResolver names = session.names();
        if (names == null) {
            // Without names no still or resume payload can be built. Max(1, sx) turns a stop
            // request of 0 into speed 1.
            return StatePayloads.speed(Math.max(1, sx), segIds);
        }
        // Remember the running effect before the lamp is stopped.
        if (!still && snapshot.fx >= 0) stillFrom.put(lamp.id, snapshot.fx);
        Recipe preset = ctl.recipe(snapshot.recipeId);
        if (sx > 0) {
            // Resume the remembered effect, else the recipe's effect, else Flow.
            Integer fx = stillFrom.get(lamp.id);
            // Example: nothing remembered and no recipe; the lamp's id for "Flow" is looked up. If
            // that lookup is below 0, fx stays null and a plain speed payload is sent.
            if (fx == null) {
                int flow = names.effectId(EffectCatalog.lampEffectName(
                        preset != null && !SlowBlend.is(preset)
                                && !NordlichtLangsam.is(preset)
                                && !CustomRecipes.is(preset)
                                && !SunFade.isProfile(preset)
                        ? preset.effect : "Flow"));
                if (flow >= 0) fx = flow;
            }
            return fx == null
                    ? StatePayloads.speed(sx, segIds)
                    : StatePayloads.resume(fx, sx, segIds);
        }
        // Stopping: freeze the remembered colours, or the plain recipe at the
        // new speed when no colours are known.
        boolean coloured = snapshot.colors != null && !snapshot.colors.isEmpty();
        // Colours take priority: the recipe path runs only when no colours are remembered and the
        // recipe is a plain one.
        if (!coloured && preset != null && !SlowBlend.is(preset)
                && !NordlichtLangsam.is(preset)
                && !CustomRecipes.is(preset)
                && !SunFade.isProfile(preset)) {
            try {
                return ReliefPayloads.adjust(preset.speed(sx),
                        StatePayloads.recipe(preset.speed(sx), names, segIds));
            } catch (UnknownNameException unknown) {
                // Falls back to a plain speed payload.
            }
        }
        if (coloured) {
            try {
                return StatePayloads.stillFromLamp(
                        snapshot.colors, snapshot.pal, names, segIds);
            } catch (IllegalArgumentException | UnknownNameException malformed) {
                // Falls back to a plain speed payload.
            }
        }
        // All paths failed. Speed 0 becomes 1 here as well.
        return StatePayloads.speed(Math.max(1, sx), segIds);
    }

    void live(Recipe recipe, List<Lamp> targets, boolean settled) {
        long now = SystemClock.uptimeMillis();
        synchronized (liveThrottle) {
            // Stored before the throttle check, so a poll that is already pending sends this
            // recipe.
            livePending = recipe;
        }
        Integer send = settled
                ? liveThrottle.release(now, 1)
                : liveThrottle.offer(now, 1);
        if (send != null) {
            ctl.io.execute(() -> applyRecipe(recipe, targets, false));
            return;
        }
        synchronized (liveThrottle) {
            // Only one poll is pending at a time. Targets from later calls are ignored until it
            // fires, because the poll keeps the targets of the call that scheduled it.
            if (liveScheduled) return;
            liveScheduled = true;
        }
        ctl.main.postAtTime(() -> {
            Recipe pending;
            synchronized (liveThrottle) {
                liveScheduled = false;
                pending = livePending;
            }
            // A null poll means nothing is due, and the pending recipe is not sent.
            if (liveThrottle.poll(SystemClock.uptimeMillis()) != null) {
                ctl.io.execute(() -> applyRecipe(pending, targets, false));
            }
        }, liveThrottle.dueAt() + 1);
    }

    /**
     * Converts JSONException from put into an unchecked exception, so callers inside lambdas need
     * no try block.
     */
    private static void putQuiet(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
