/*
 * Keeps one pending boot scene per lamp as a JSON string in prefs and writes it to the lamp later
 * as a boot preset plus boot config. remember() and rememberLegacy() store the string and arm a
 * timer. The timer hands flush() to ctl.io. flush() re-reads prefs, compares against the lamp's
 * current boot target, saves and verifies the preset, enables it, and then clears prefs only if
 * the string is unchanged. The prefs entry is shared state, and store() and clearIfUnchanged()
 * guard it with this object's monitor.
 */
package no.sollavan.nordlys.app;

import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import no.sollavan.nordlys.core.BootConfig;
import no.sollavan.nordlys.core.BootPreset;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSession;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.WledException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Nordlicht after boot": the remembered boot scene and one delayed
 * preset/config flush per lamp.
 *
 * <p>The pending JSON is kept in prefs; resume() re-arms the timer for it. The
 * whole-string compare on clear means a newer Nordlicht (changed before the timer
 * fires) wins. Presets and config are written together in one flush.
 */
final class LampBoot {
    static final int MAX_TRIES = 3;

    /** Single daemon thread that fires the delayed flushes. */
    private final ScheduledThreadPoolExecutor timer;
    /**
     * At most one live timer per lamp id, because schedule() cancels the previous future before
     * adding a new one.
     */
    private final Map<String, ScheduledFuture<?>> futures =
            new ConcurrentHashMap<>();
    /**
     * Failure count per lamp id; store() and a successful flush reset it.
     */
    private final Map<String, Integer> tries = new ConcurrentHashMap<>();
    private final Controller ctl;

    LampBoot(Controller ctl) {
        this.ctl = ctl;
        // One thread runs the timer callbacks one at a time; each callback only submits work to
        // ctl.io, so a slow flush never blocks the timer.
        timer = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "nordlys-bootsave");
            t.setDaemon(true); return t;
        });
        // Cancelled futures leave the queue at once, so repeated remember() calls do not pile up
        // dead tasks.
        timer.setRemoveOnCancelPolicy(true);
    }

    /**
     * Stores the scene to be saved as boot preset and schedules the delayed flush.
     * An invalid scene is logged and any pending one is dropped.
     */
    void remember(Lamp l, Object seg, JSONObject playlist) {
        if (l == null || seg == null || !ctl.prefs.bootNordlicht()) return;
        try {
            BootPreset.payload(1, seg, playlist); // validation before persistence
            JSONObject pending = new JSONObject();
            // Copies the caller's objects by reparsing their text, so later edits to them cannot
            // change the stored scene.
            pending.put("seg", seg instanceof JSONArray
                    ? new JSONArray(seg.toString()) : new JSONObject(seg.toString()));
            if (playlist != null) pending.put("playlist", new JSONObject(playlist.toString()));
            store(l, pending);
        } catch (IllegalArgumentException | JSONException ex) {
            CrashLog.record(ex); forget(l);
        }
    }

    /** Keep an existing legacy boot config alive without changing that scene. */
    void rememberLegacy(Lamp l) {
        if (l == null || !ctl.prefs.bootNordlicht()) return;
        // A legacy entry carries only the flag and no segments.
        try { store(l, new JSONObject().put("legacy", true)); }
        catch (JSONException ex) { CrashLog.record(ex); }
    }

    void forget(Lamp l) {
        if (l == null) return;
        // A flush already running still re-reads prefs, finds null and returns true.
        ctl.prefs.bootPending(l.id, null); cancel(l.id);
    }

    private void store(Lamp l, JSONObject pending) {
        // Persist first, then reschedule: the timer re-reads the stored value, so the
        // newest remember() is always what gets flushed.
        synchronized (this) { ctl.prefs.bootPending(l.id, pending.toString()); }
        // Resetting the count gives each new scene the full MAX_TRIES attempts.
        tries.remove(l.id); schedule(l, delayMs);
    }

    private void schedule(Lamp l, long delay) {
        // Under Robolectric nothing is scheduled unless timerInTests is set.
        if (!timerInTests && "robolectric".equals(Build.FINGERPRINT)) return;
        cancel(l.id);
        futures.put(l.id, timer.schedule(() -> ctl.io.execute(() -> flush(l)),
                delay, TimeUnit.MILLISECONDS));
    }

    private void cancel(String id) {
        ScheduledFuture<?> f = futures.remove(id);
        // Passing false lets a flush that is already running finish.
        if (f != null) f.cancel(false);
    }

    /** Re-arm the flush immediately for every lamp with a pending boot scene. */
    void resume() {
        if (!ctl.prefs.bootNordlicht()) return;
        for (Lamp l : ctl.allLamps())
            if (ctl.prefs.bootPending(l.id) != null) schedule(l, 0);
    }

    boolean flush(Lamp l) {
        String pending = ctl.prefs.bootPending(l.id);
        if (pending == null) return true;
        // If the feature was switched off, the pending scene is dropped instead of written.
        if (!ctl.prefs.bootNordlicht()) { ctl.prefs.bootPending(l.id, null); return true; }
        try {
            JSONObject p = new JSONObject(pending);
            LampSession session = ctl.session(l);
            JSONObject data = session.presets();
            int target = BootConfig.bootPresetId(session.config());
            int own = BootPreset.existingId(data);
            int legacy = NordlichtLangsam.existingPlaylistId(data);
            // Example: target 5, own 3, legacy 0 means the lamp boots into a foreign preset. A
            // target of 0 skips this check.
            if (target != 0 && target != own && target != legacy) {
                // The lamp already boots into another preset; a late timer
                // must never rewrite presets or retarget it.
                clearIfUnchanged(l, pending); return true;
            }
            if (p.optBoolean("legacy")) {
                // Retarget only the recorded legacy playlist id.
                if (legacy > 0 && target != legacy)
                    session.postBootConfig(BootConfig.enablePayload(legacy));
            } else {
                // Reuses this code's own preset slot if one exists; otherwise takes a free id.
                int id = own > 0 ? own : BootPreset.freeId(data);
                JSONObject preset = BootPreset.payload(id, p.get("seg"), p.optJSONObject("playlist"));
                if (!BootPreset.matches(data, id, preset)) {
                    Runnable before = beforeSaveHook;
                    if (before != null) before.run();
                    String latest = ctl.prefs.bootPending(l.id);
                    // A newer scene was stored, or the scene was dropped, during the work, so this
                    // run stops and leaves prefs as they are.
                    if (!pending.equals(latest)) return true;
                    session.saveBootPreset(preset);
                    // Re-reads the presets to confirm the write; a mismatch goes to the retry
                    // path.
                    if (!BootPreset.matches(session.presets(), id, preset))
                        throw new IllegalStateException("custom-presets-mismatch");
                    Runnable after = afterSaveHook;
                    if (after != null) after.run();
                    restoreIfOvertaken(l, session, pending);
                }
                // The boot config is posted only when the lamp does not already boot into this id.
                if (target != id)
                    session.postBootConfig(BootConfig.enablePayload(id));
            }
            clearIfUnchanged(l, pending); tries.remove(l.id); return true;
        } catch (WledException | RuntimeException | JSONException ex) {
            CrashLog.record(ex);
            // Bounded retries: give up after MAX_TRIES failures.
            if (tries.merge(l.id, 1, Integer::sum) < MAX_TRIES) schedule(l, retryMs);
            return false;
        }
    }

    private void clearIfUnchanged(Lamp l, String pending) {
        // Only clear if nothing newer has been stored meanwhile, as one atomic
        // compare-and-clear; store() takes the same monitor.
        synchronized (this) {
            if (pending.equals(ctl.prefs.bootPending(l.id))) ctl.prefs.bootPending(l.id, null);
        }
    }

    /** If a newer scene was stored during the save, re-send its segments to the lamp. */
    private void restoreIfOvertaken(Lamp l, LampSession session, String handled) throws JSONException {
        String latest = ctl.prefs.bootPending(l.id);
        if (latest == null || handled.equals(latest)) return;
        JSONObject p = new JSONObject(latest);
        // Legacy entries and entries without segments have nothing to re-send.
        if (p.optBoolean("legacy") || !p.has("seg")) return;
        // The payload is built only for its seg field; the playlist is left out.
        JSONObject restore = BootPreset.payload(1, p.get("seg"), null);
        JSONObject state = new JSONObject().put("seg", restore.get("seg"));
        ctl.sendWithRetry(l, session, state, false);
    }

    /**
     * A 20 s delay folds rapid remember() calls into one flush, and failed flushes retry after 60
     * s. These fields are static and volatile so tests can change them.
     */
    static volatile long delayMs = 20_000, retryMs = 60_000;
    static volatile boolean timerInTests;
    /**
     * Optional callbacks run just before and just after the preset save; they are null unless set.
     */
    static volatile Runnable beforeSaveHook, afterSaveHook;
}
