/*
 * Starts server-side custom recipe playlists on lamps and keeps their presets in step with the
 * recipe. apply runs per target in parallel: it resolves effect names, makes sure every step
 * preset (and, when enabled, an Aurora event preset) exists on the lamp, then sends one playlist
 * payload. sendTempo re-sends that payload with a new interval for the recipe the lamp last ran,
 * and reapplyAuroraEvents does so for every eligible lamp. Preset writes and the playlist send
 * happen while holding the session's monitor, so nothing else synchronizing on it interleaves.
 * Failures become user messages through errorText, which recognises the sentinel exception
 * messages the preset helpers throw.
 */
package no.sollavan.nordlys.app;

import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSession;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.NameResolver;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.SunFade;
import no.sollavan.nordlys.core.UnknownNameException;
import no.sollavan.nordlys.core.WledException;
import no.sollavan.nordlys.core.WledState;

import org.json.JSONObject;

/** Server-side custom recipe playlists and Aurora events. */
final class LampCustomRecipe {

    private final Controller ctl;

    LampCustomRecipe(Controller ctl) {
        this.ctl = ctl;
    }

    /**
     * Returns false at once for a recipe id with no custom spec; otherwise true if at least one
     * target accepted the playlist.
     */
    boolean apply(Recipe recipe, List<Lamp> targets, boolean notify) {
        final CustomRecipes.Spec spec = CustomRecipes.find(recipe.id);
        if (spec == null) return false;
        // Each target yields one Boolean; a lamp whose work fails only reports its own message and
        // returns false, so the other lamps still run.
        List<Boolean> outcomes = ctl.parallel(targets, (lamp, session) -> {
            NameResolver res = ctl.names(session);
            // With no name resolver the lamp is recorded as unreachable instead of being sent
            // anything.
            if (res == null) {
                ctl.memory.unreachable(lamp.id, Controller.now());
                return false;
            }
            final CustomRecipes.ResolvedEffect effect;
            try {
                // Resolved once per lamp, outside the session lock, because names come from that
                // lamp's own resolver.
                effect = CustomRecipes.resolveEffect(res);
            } catch (UnknownNameException e) {
                ctl.message(Controller.unknownText(e));
                return false;
            }
            try {
                List<Integer> segIds = ctl.segIds(lamp, session);
                JSONObject payload;
                WledState st;
                // Everything from stopping the fade to sending the playlist holds the session
                // monitor, so preset listing, writing and the send are not interleaved with other
                // work that locks the same session.
                synchronized (session) {
                    // A running sun fade is stopped first so that it does not keep driving the
                    // lamp after the playlist starts.
                    if (ctl.memory.get(lamp.id).fadeOn) session.send(SunFade.stop());
                    int[] presetIds = ensurePresets(session, spec, effect, segIds);
                    CustomRecipes.EventInterval eventInterval =
                            ctl.prefs.auroraInterval();
                    // 0 means no event preset: it is used when the spec has no Aurora event or the
                    // interval preference is disabled, and ensureEventPreset is then never called.
                    int eventPreset = CustomRecipes.hasAuroraEvent(spec)
                            && eventInterval.enabled()
                            ? ensureEventPreset(
                                    session, spec, effect, segIds, presetIds) : 0;
                    int speed = ctl.prefs.customSpeed(lamp.id);
                    payload = CustomRecipes.startPayload(
                            spec, presetIds, eventPreset, effect,
                            recipe.brightness, segIds, speed, eventInterval,
                            CustomRecipes.eventRandom(spec, eventInterval));
                    st = session.sendCustomPlaylist(payload);
                }
                // The segment and playlist parts of the exact payload sent are handed to
                // ctl.boot.remember.
                ctl.boot.remember(lamp, payload.opt("seg"),
                        payload.optJSONObject("playlist"));
                ctl.seen(lamp.id, st);
                // Memory records the recipe with an empty list as the last argument, after the
                // send succeeded.
                ctl.memory.recipeSent(lamp.id, recipe.id, effect.fx, effect.pal,
                        effect.sx, new ArrayList<>(), Controller.now());
                return true;
            } catch (Exception e) {
                ctl.message(errorText(spec, e));
                return false;
            }
        });
        // The running message appears only when asked for and at least one lamp succeeded;
        // ctl.changed below runs even if every lamp failed.
        if (notify && outcomes.contains(true)) {
            ctl.message(ctl.runningText(recipe, targets));
        }
        ctl.changed(true);
        return outcomes.contains(true);
    }

    /**
     * Returns one preset id per recipe step, writing only the slots whose stored content does not
     * match. An id of 250 aborts with custom-no-slots before anything further is written. After
     * any write the list is fetched again and every slot is re-checked, so a save the lamp
     * silently dropped surfaces as custom-presets-mismatch; with no writes there is no second
     * fetch.
     */
    static int[] ensurePresets(LampSession session, CustomRecipes.Spec spec,
            CustomRecipes.ResolvedEffect effect,
            List<Integer> segIds) throws WledException {
        JSONObject list = session.presets();
        int[] ids = CustomRecipes.presetIds(spec, list);
        boolean wrote = false;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 250) {
                throw new IllegalStateException("custom-no-slots");
            }
            if (!CustomRecipes.presetMatches(
                    list, ids[i], spec, i, effect, segIds)) {
                session.saveCustomPreset(CustomRecipes.presetPayload(
                        ids[i], spec, i, effect, segIds));
                wrote = true;
                // Between saves the thread pauses for LampSlowBlend.slowSavePauseMs when positive;
                // an interrupt only restores the flag and the loop continues.
                if (LampSlowBlend.slowSavePauseMs > 0) {
                    try { Thread.sleep(LampSlowBlend.slowSavePauseMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        if (wrote) {
            list = session.presets();
            for (int i = 0; i < ids.length; i++) {
                if (!CustomRecipes.presetMatches(
                        list, ids[i], spec, i, effect, segIds)) {
                    throw new IllegalStateException("custom-presets-mismatch");
                }
            }
        }
        return ids;
    }

    /**
     * Same write-then-verify rule as ensurePresets for the single event preset, whose id is chosen
     * from the current list and the step preset ids. Only a write triggers the re-read; a verified
     * mismatch throws custom-presets-mismatch.
     */
    static int ensureEventPreset(LampSession session,
            CustomRecipes.Spec spec,
            CustomRecipes.ResolvedEffect effect,
            List<Integer> segIds,
            int[] tempoPresetIds) throws WledException {
        JSONObject list = session.presets();
        int id = CustomRecipes.eventPresetId(spec, list, tempoPresetIds);
        if (id == 250) throw new IllegalStateException("custom-no-slots");
        if (!CustomRecipes.eventPresetMatches(list, id, spec, effect, segIds)) {
            session.saveCustomPreset(CustomRecipes.eventPresetPayload(
                    id, spec, effect, segIds));
            if (LampSlowBlend.slowSavePauseMs > 0) {
                try { Thread.sleep(LampSlowBlend.slowSavePauseMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!CustomRecipes.eventPresetMatches(
                    session.presets(), id, spec, effect, segIds)) {
                throw new IllegalStateException("custom-presets-mismatch");
            }
        }
        return id;
    }

    /**
     * Re-sends the playlist for the lamp's remembered recipe with intervalMs in the speed position
     * and no brightness. Name resolution happens inside the lock here. The lamp returns quietly if
     * the remembered recipe has no spec. WledException marks the lamp unreachable; any other
     * exception becomes a message.
     */
    void sendTempo(Lamp lamp, LampSession session, int intervalMs) {
        try {
            WledState st;
            synchronized (session) {
                NameResolver res = ctl.names(session);
                if (res == null) {
                    ctl.memory.unreachable(lamp.id, Controller.now());
                    return;
                }
                CustomRecipes.ResolvedEffect eff = CustomRecipes.resolveEffect(res);
                CustomRecipes.Spec spec =
                        CustomRecipes.find(ctl.memory.get(lamp.id).recipeId);
                if (spec == null) return;
                List<Integer> segIds = ctl.segIds(lamp, session);
                int[] presets = ensurePresets(session, spec, eff, segIds);
                CustomRecipes.EventInterval eventInterval =
                        ctl.prefs.auroraInterval();
                JSONObject payload = CustomRecipes.startPayload(
                        spec, presets,
                        CustomRecipes.hasAuroraEvent(spec)
                                && eventInterval.enabled()
                                ? ensureEventPreset(
                                        session, spec, eff, segIds, presets) : 0,
                        eff, null, segIds, intervalMs, eventInterval,
                        CustomRecipes.eventRandom(spec, eventInterval));
                st = session.sendCustomPlaylist(payload);
                ctl.boot.remember(lamp, payload.opt("seg"),
                        payload.optJSONObject("playlist"));
            }
            ctl.seen(lamp.id, st);
        } catch (WledException e) {
            ctl.memory.unreachable(lamp.id, Controller.now());
        } catch (Exception e) {
            ctl.message(errorText(CustomRecipes.find(ctl.memory.get(lamp.id).recipeId), e));
        }
    }

    /** Re-issues playlists to all live lamps running a recipe with an Aurora event. */
    void reapplyAuroraEvents() {
        // Skipped are lamps that are unreachable, off, have the custom flag set, or whose recipe
        // has no Aurora event; if none remain nothing is sent and no change is announced.
        List<Lamp> targets = new ArrayList<>();
        for (Lamp lamp : ctl.allLamps()) {
            LampSnapshot c = ctl.memory.get(lamp.id);
            if (!c.reachable || !c.on || c.custom
                    || !CustomRecipes.hasAuroraEvent(c.recipeId)) continue;
            targets.add(lamp);
        }
        if (targets.isEmpty()) return;
        ctl.parallel(targets, (lamp, session) -> {
            // Each lamp keeps its own stored speed as the interval.
            sendTempo(lamp, session, ctl.prefs.customSpeed(lamp.id));
            return null;
        });
        ctl.changed(true);
    }

    /**
     * Maps custom-no-slots to a message with the step count (0 when spec is null),
     * custom-presets-mismatch to the preset error, any other WledException to unreachable, and
     * everything else to a rejection text carrying the message, which is empty when the exception
     * has none.
     */
    private String errorText(CustomRecipes.Spec spec, Exception e) {
        String m = e.getMessage() == null ? "" : e.getMessage();
        if ("custom-no-slots".equals(m)) {
            return ctl.app.getString(R.string.slow_err_slots,
                    spec == null ? 0 : spec.steps.size());
        }
        if ("custom-presets-mismatch".equals(m)) {
            return ctl.app.getString(R.string.slow_err_presets);
        }
        if (e instanceof WledException) {
            return ctl.app.getString(R.string.status_unreachable);
        }
        return ctl.app.getString(R.string.msg_command_rejected, m);
    }
}
