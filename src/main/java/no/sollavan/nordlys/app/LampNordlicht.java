/*
 * Applies the nordlicht recipe to lamps concurrently. For each lamp that answers, it resolves the
 * Flow effect and Color Gradient palette ids and, under the session lock, makes sure the saved
 * step presets and the playlist preset match the current slow settings. It then starts the
 * playlist and, when the preference asks for it, makes the lamp boot into that playlist.
 * ensurePresets must run before ensurePlaylistPreset because the playlist is built from the step
 * slot ids it returns. Failures are raised as exceptions with short message codes, which errorText
 * turns into user messages.
 */
package no.sollavan.nordlys.app;

import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.BootConfig;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSession;
import no.sollavan.nordlys.core.NameResolver;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.SunFade;
import no.sollavan.nordlys.core.UnknownNameException;
import no.sollavan.nordlys.core.WledException;
import no.sollavan.nordlys.core.WledState;

import org.json.JSONObject;

/**
 * Applies a recipe to a lamp as a repeating nordlicht playlist built from saved step presets, and
 * optionally keeps that playlist as the lamp's boot preset.
 */
final class LampNordlicht {

    /**
     * Supplies sessions, name lookup, slow settings, segment ids, lamp memory, preferences and
     * user messages.
     */
    private final Controller ctl;

    LampNordlicht(Controller ctl) { this.ctl = ctl; }

    /** Apply {@code entry} to {@code targets}. Same contract as {@link LampSlowBlend#apply}. */
    boolean apply(Recipe entry, List<Lamp> targets, boolean userInitiated) {
        // The lambda runs once per target lamp with that lamp's session, and its Boolean says
        // whether that lamp accepted the recipe; one lamp failing does not stop the others.
        List<Boolean> results = ctl.parallel(targets, (lamp, session) -> {
            NameResolver names = ctl.names(session);
            if (names == null) {                                       // an off lamp, not an error
                ctl.memory.unreachable(lamp.id, Controller.now());
                return false;
            }
            // A negative id means the lamp's effect list has no Flow; it is reported as an unknown
            // name and only this lamp counts as failed.
            int fxId = NordlichtLangsam.flowId(names);
            if (fxId < 0) {
                ctl.message(Controller.unknownText(new UnknownNameException(
                        UnknownNameException.Kind.EFFECT, "Flow")));
                return false;
            }
            int palId = NordlichtLangsam.paletteId(names);
            if (palId < 0) {
                ctl.message(Controller.unknownText(new UnknownNameException(
                        UnknownNameException.Kind.PALETTE, "Color Gradient")));
                return false;
            }
            try {
                NordlichtLangsam.Settings st = ctl.langsam();
                List<Integer> ids = ctl.segIds(lamp, session);
                WledState state;
                // Holding the session lock keeps fade stop, preset rewrite, playlist start and
                // boot config together, so other sends on this session cannot slip between them.
                synchronized (session) {
                    // Stop a running fade before the presets are rewritten.
                    if (ctl.memory.get(lamp.id).fadeOn) session.send(SunFade.stop());
                    // The returned step slot ids feed both the start payload and the boot playlist
                    // preset.
                    int[] slots = ensurePresets(session, fxId, palId, st, ids);
                    state = session.sendPlaylist(
                            NordlichtLangsam.startPayload(slots, fxId, palId, st, ids));
                    if (ctl.prefs.bootNordlicht()) {
                        int bootPreset = ensurePlaylistPreset(session, slots, st, fxId, palId, ids);
                        int selected = BootConfig.bootPresetId(session.config());
                        // The boot config is posted only when BootConfig agrees and the lamp does
                        // not already boot into this playlist, so an unchanged setup sends no
                        // config request.
                        if (BootConfig.shouldEnable(selected, bootPreset)
                                && selected != bootPreset) {
                            session.postBootConfig(BootConfig.enablePayload(bootPreset));
                        }
                    }
                }
                ctl.seen(lamp.id, state);
                // Memory keeps the settings speed and st.a that were sent, not the recipe's own
                // values.
                ctl.memory.recipeSent(lamp.id, entry.id, fxId, palId,
                        st.sx, st.a, Controller.now());
                return true;
            } catch (Exception e) {
                ctl.message(errorText(e));
                return false;
            }
        });
        boolean anyOk = results.contains(true);
        if (userInitiated && anyOk) ctl.message(ctl.runningText(entry, targets));
        // The change notice is sent even when every lamp failed.
        ctl.changed(true);
        return anyOk;
    }

    // -- Preset slots -------------------------------------------------------------------------

    /**
     * Make sure every step preset on the lamp matches the current settings, saving the ones that
     * differ and re-verifying after any save, and return the step preset ids in order.
     */
    static int[] ensurePresets(LampSession session, int flowId, int palId,
                               NordlichtLangsam.Settings st, List<Integer> ids)
            throws WledException {
        // All presets are read once; each slot is compared with the payload for its own step index
        // i.
        JSONObject all = session.presets();
        int[] slots = NordlichtLangsam.presetIds(all);
        boolean saved = false;
        for (int i = 0; i < slots.length; i++) {
            // A slot id of 250 aborts with nl-no-slots; slots earlier in the array may already
            // have been saved by then.
            if (slots[i] == 250) throw new IllegalStateException("nl-no-slots");
            if (NordlichtLangsam.presetMatches(all, slots[i], i, flowId, palId, st, ids)) continue;
            session.saveLangsamPreset(NordlichtLangsam.presetPayload(slots[i], i, flowId, palId, st, ids));
            try {
                // On interrupt the flag is restored and the loop goes on without the pause; the
                // save still counts.
                Thread.sleep(LampSlowBlend.slowSavePauseMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            saved = true;
        }
        // The presets are read again only after a save, and one mismatch fails the whole call. For
        // example, with three slots where only the second differs, there is one save, one pause,
        // then a second read that checks all three.
        if (saved) {
            JSONObject verify = session.presets();
            for (int i = 0; i < slots.length; i++) {
                if (!NordlichtLangsam.presetMatches(verify, slots[i], i, flowId, palId, st, ids)) {
                    throw new IllegalStateException("nl-presets-mismatch");
                }
            }
        }
        return slots;
    }

    /**
     * Finds the playlist preset id for these step slots, saves the playlist there when it differs,
     * and returns that id.
     */
    static int ensurePlaylistPreset(LampSession session, int[] slots, NordlichtLangsam.Settings st,
                                    int flowId, int palId, List<Integer> ids)
            throws WledException {
        JSONObject all = session.presets();
        int id = NordlichtLangsam.playlistPresetId(all, slots);
        if (id == 250) throw new IllegalStateException("nl-no-slots");
        if (!NordlichtLangsam.playlistPresetMatches(all, id, slots, st, flowId, palId, ids)) {
            session.savePlaylistPreset(
                    NordlichtLangsam.playlistPresetPayload(id, slots, st, flowId, palId, ids));
            try {
                Thread.sleep(LampSlowBlend.slowSavePauseMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            JSONObject verify = session.presets();
            // After a save, the id is accepted if the content now matches or if the re-read
            // presets report it as the existing playlist id.
            if (!NordlichtLangsam.playlistPresetMatches(verify, id, slots, st, flowId, palId, ids)
                    && NordlichtLangsam.existingPlaylistId(verify) != id) {
                throw new IllegalStateException("nl-presets-mismatch");
            }
        }
        return id;
    }

    /**
     * Maintain the lamp's boot preset for the Nordlicht playlist and return the playlist preset id,
     * or 0 when nothing was built.
     */
    int ensureBoot(Lamp lamp, LampSession session, boolean switchNow) throws WledException {
        // Enabling the boot preset follows switchNow.
        return ensureBoot(lamp, session, switchNow, switchNow);
    }

    int ensureBoot(Lamp lamp, LampSession session, boolean switchNow, boolean enableNow)
            throws WledException {
        NameResolver names = ctl.names(session);
        // An off lamp throws here, where apply would only mark the lamp unreachable.
        if (names == null) throw new WledException(WledException.Kind.UNREACHABLE, "Lampe nicht erreichbar", null);
        int fxId = NordlichtLangsam.flowId(names);
        int palId = NordlichtLangsam.paletteId(names);
        if (fxId < 0 || palId < 0) throw new IllegalStateException("Flow oder Palette fehlt");
        int selected = BootConfig.bootPresetId(session.config());
        int existing = NordlichtLangsam.existingPlaylistId(session.presets());
        // When not switching, a lamp that already boots into some other preset is left as it is.
        // For example, selected 5 and existing 12 returns 12 with nothing sent; with no playlist,
        // it returns 0.
        if (!switchNow && selected != 0 && (existing == 0 || selected != existing)) return existing;
        // Reached only when nothing is selected or the existing playlist is already selected, so
        // the boot config is posted only when it is not yet chosen.
        if (!switchNow && existing > 0) {
            if (BootConfig.shouldEnable(selected, existing) && selected != existing) {
                session.postBootConfig(BootConfig.enablePayload(existing));
            }
            return existing;
        }
        // No playlist exists and nothing is asked for, so nothing is built and 0 means no
        // playlist.
        if (!switchNow && !enableNow) return 0;
        NordlichtLangsam.Settings st = ctl.langsam();
        List<Integer> ids = ctl.segIds(lamp, session);
        int[] slots = ensurePresets(session, fxId, palId, st, ids);
        int bootPreset = ensurePlaylistPreset(session, slots, st, fxId, palId, ids);
        // switchNow forces the boot preset even when BootConfig.shouldEnable declines.
        if ((BootConfig.shouldEnable(selected, bootPreset) || switchNow) && selected != bootPreset) {
            session.postBootConfig(BootConfig.enablePayload(bootPreset));
        }
        // The playlist is started on the lamp only when switching now; otherwise it is just saved.
        if (switchNow) {
            WledState running = session.sendPlaylist(
                    NordlichtLangsam.startPayload(slots, fxId, palId, st, ids));
            ctl.seen(lamp.id, running);
        }
        return bootPreset;
    }

    private String errorText(Exception e) {
        // The code strings are checked before the WledException case; any other error shows its
        // raw message, or an empty string when it has none.
        String d = e.getMessage() == null ? "" : e.getMessage();
        if ("nl-no-slots".equals(d)) {
            return ctl.app.getString(R.string.slow_err_slots, 2);
        }
        if ("nl-presets-mismatch".equals(d)) return ctl.app.getString(R.string.slow_err_presets);
        if (e instanceof WledException) return ctl.app.getString(R.string.status_unreachable);
        return ctl.app.getString(R.string.msg_command_rejected, d);
    }
}
