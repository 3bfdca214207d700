/*
 * Applies the slow-blend recipe to lamps concurrently and later changes its tempo. apply resolves
 * the Solid effect and, under the session lock, stops a running fade, makes sure the slow-blend
 * presets match, caches their slot ids per lamp in slowIds, and starts them with sendSlow.
 * sendTempo then sends only a tempo change to the cached ids, and reads them from the lamp when
 * none are cached. slowSavePauseMs is static and is also used by LampNordlicht between its preset
 * saves.
 */
package no.sollavan.nordlys.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSession;
import no.sollavan.nordlys.core.NameResolver;
import no.sollavan.nordlys.core.Percent;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.SlowBlend;
import no.sollavan.nordlys.core.SunFade;
import no.sollavan.nordlys.core.UnknownNameException;
import no.sollavan.nordlys.core.WledException;
import no.sollavan.nordlys.core.WledState;

import org.json.JSONObject;

/**
 * Applies and re-tunes {@link SlowBlend} on a lamp.
 *
 * <p>The slow-blend presets are saved only where they differ from what the lamp holds, and the
 * preset ids are cached per lamp so tempo changes can be sent without reading the presets again.
 */
final class LampSlowBlend {

    /** Pause after each preset save before the next request. */
    static long slowSavePauseMs = 150;

    /** Preset ids ensured this session, per lamp. */
    private final Map<String, int[]> slowIds = new ConcurrentHashMap<>();

    /**
     * Supplies sessions, name lookup, segment ids, lamp memory and user messages.
     */
    private final Controller ctl;

    LampSlowBlend(Controller ctl) { this.ctl = ctl; }

    /**
     * Apply {@code step} to {@code targets}, all concurrent. Returns whether any lamp accepted it;
     * a user-initiated apply also reports the running recipe.
     */
    boolean apply(Recipe step, List<Lamp> targets, boolean userInitiated) {
        // Same per-lamp scheme as LampNordlicht.apply: one Boolean per lamp, and failures stay
        // local to that lamp.
        List<Boolean> results = ctl.parallel(targets, (lamp, session) -> {
            NameResolver names = ctl.names(session);
            if (names == null) {                                       // an off lamp, not an error
                ctl.memory.unreachable(lamp.id, Controller.now());
                return false;
            }
            // Solid is the only name this recipe needs; there is no palette lookup, and 0 is
            // stored as the palette.
            int fxId = names.effectId("Solid");
            if (fxId < 0) {
                ctl.message(Controller.unknownText(new UnknownNameException(
                        UnknownNameException.Kind.EFFECT, "Solid")));
                return false;
            }
            try {
                List<Integer> ids = ctl.segIds(lamp, session);
                WledState state;
                // Read, save and start are serialized with other sends on this session.
                synchronized (session) {
                    // Stop a running fade before the presets are rewritten.
                    if (ctl.memory.get(lamp.id).fadeOn) session.send(SunFade.stop());
                    int[] slots = ensurePresets(session, fxId);
                    // The cache is refreshed on every apply before the start, so a later sendTempo
                    // uses the ids that were just checked.
                    slowIds.put(lamp.id, slots);
                    state = session.sendSlow(
                            SlowBlend.startPayload(slots, step.speed, step.brightness, fxId, ids));
                }
                ctl.seen(lamp.id, state);
                // The start payload gets the raw step.speed, but memory stores it snapped to
                // Percent.EVEN_STOPS.
                int snap = Percent.snap(Percent.EVEN_STOPS, step.speed);
                // An empty list is passed where the nordlicht path passes st.a.
                ctl.memory.recipeSent(lamp.id, step.id, fxId, 0, snap, new ArrayList<>(), Controller.now());
                ctl.memory.slowTempoChanged(lamp.id, snap);
                return true;
            } catch (Exception e) {
                ctl.message(errorText(e));
                return false;
            }
        });
        boolean anyOk = results.contains(true);
        if (userInitiated && anyOk) ctl.message(ctl.runningText(step, targets));
        ctl.changed(true);
        return anyOk;
    }

    /**
     * Make sure the slow-blend presets on the lamp match, saving the ones that differ and
     * re-verifying after any save, then return their ids.
     */
    private static int[] ensurePresets(LampSession session, int fxId) throws WledException {
        // Each slot is compared with the payload for its index; only differing slots are saved,
        // and each save is followed by a pause.
        JSONObject all = session.presets();
        int[] slots = SlowBlend.presetIds(all);
        boolean saved = false;
        for (int i = 0; i < slots.length; i++) {
            if (SlowBlend.presetMatches(all, slots[i], i, fxId)) continue;
            session.saveWakePreset(SlowBlend.presetPayload(slots[i], i, fxId));
            try {
                Thread.sleep(slowSavePauseMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            saved = true;
        }
        // Re-verify after any save.
        if (saved) {
            // One read after all saves; any slot that still differs fails the whole apply with
            // slow-presets-mismatch.
            JSONObject verify = session.presets();
            for (int i = 0; i < slots.length; i++) {
                if (!SlowBlend.presetMatches(verify, slots[i], i, fxId))
                    throw new IllegalStateException("slow-presets-mismatch");
            }
        }
        return slots;
    }

    /**
     * Send a new tempo to the lamp's slow-blend presets, reading their ids from the lamp when none
     * are cached.
     */
    void sendTempo(Lamp lamp, LampSession session, int tempo) {
        try {
            WledState state;
            // The same lock as apply, so a tempo change cannot interleave with a preset rewrite on
            // this session.
            synchronized (session) {
                int[] ids = slowIds.get(lamp.id);
                if (ids == null) {
                    // No cached ids: read them from the lamp.
                    ids = SlowBlend.existingIds(session.presets());
                    for (int pid : ids) {
                        // A non-positive id means a preset was not found; the call fails before
                        // the ids are cached, so a bad read is not kept.
                        if (pid <= 0) throw new IllegalStateException("slow-presets-mismatch");
                    }
                    slowIds.put(lamp.id, ids);
                }
                // Segment ids come from ctl.knownSegIds, without the lamp lookup that apply does.
                state = session.sendSlow(SlowBlend.tempoPayload(ids, tempo, ctl.knownSegIds(lamp.id)));
            }
            ctl.seen(lamp.id, state);
        } catch (WledException e) {
            // A failed request only marks the lamp unreachable, with no user message.
            ctl.memory.unreachable(lamp.id, Controller.now());
        } catch (Exception e) {
            ctl.message(errorText(e));
        }
    }

    private String errorText(Exception e) {
        // Maps the message codes to their strings; a WledException that carries neither code shows
        // as unreachable, and anything else shows its raw message.
        String d = e.getMessage() == null ? "" : e.getMessage();
        if ("slow-no-slots".equals(d)) {
            return ctl.app.getString(R.string.slow_err_slots, SlowBlend.PRESETS);
        }
        if ("slow-presets-mismatch".equals(d)) return ctl.app.getString(R.string.slow_err_presets);
        if (e instanceof WledException) return ctl.app.getString(R.string.status_unreachable);
        return ctl.app.getString(R.string.msg_command_rejected, d);
    }
}
