/*
 * Runs wake-alarm work for lamps off the calling thread. Each method hands its body to ctl.io, and
 * where there is a callback it returns the outcome through ctl.main. read asks one lamp's session
 * for its alarm status at the current local time, and write sends one spec to many lamps and
 * collects failures per lamp id. The clock method sends the current instant, and previewSunrise
 * sends a preview without reporting back.
 */
package no.sollavan.nordlys.app;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.NameResolver;
import no.sollavan.nordlys.core.SunFade;
import no.sollavan.nordlys.core.UnknownNameException;
import no.sollavan.nordlys.core.WakeAlarm;
import no.sollavan.nordlys.core.WakeAlarmSync;
import no.sollavan.nordlys.core.WledException;

import org.json.JSONObject;

/**
 * Vekkealarmen på lampene: lese fra én lampe, skrive til flere, rette
 * klokka og forhåndsvise soloppgangen. Arbeidet gjøres i bakgrunnen.
 */
final class LampAlarm {
    /**
     * Threads, sessions, name lookups and lamp memory all come from this Controller; this class
     * holds nothing else.
     */
    private final Controller ctl;

    LampAlarm(Controller ctl) { this.ctl = ctl; }

    /** Leser vekkealarmen fra en lampe; svaret leveres på hovedtråden. */
    void read(Lamp lamp, BiConsumer<WakeAlarmSync.Status, Exception> done) {
        ctl.io.execute(() -> {
            WakeAlarmSync.Status st = null;
            Exception err = null;
            try { st = ctl.session(lamp).readAlarm(LocalDateTime.now()); }
            catch (Exception ex) { err = ex; }
            // These are copied into effectively final locals so the posted lambda can capture
            // them; st stays null when readAlarm throws.
            WakeAlarmSync.Status st0 = st;
            Exception err0 = err;
            ctl.main.post(() -> done.accept(st0, err0));
        });
    }

    /** Skriver vekkealarmen til alle lampene parallelt; feil samles per
     * lampe-id, og tilstanden hentes på nytt før svaret leveres. */
    void write(WakeAlarm.Spec spec, List<Lamp> targets,
               Consumer<Map<String, Exception>> done) {
        ctl.io.execute(() -> {
            // The map is keyed by lamp id with one entry per failed lamp, so an empty map means
            // every write went through. A concurrent map keeps the puts consistent if ctl.parallel
            // runs the callbacks on several threads.
            Map<String, Exception> errors = new ConcurrentHashMap<>();
            ctl.parallel(targets, (l, s) -> {
                try {
                    NameResolver names = ctl.names(s);
                    // A lamp without a name resolver is reported as an UNREACHABLE WledException
                    // for its host and is recorded like any other failure.
                    if (names == null) throw new WledException(WledException.Kind.UNREACHABLE, l.host, null);
                    s.writeAlarm(names, spec, Instant.now());
                } catch (Exception ex) { errors.put(l.id, ex); }
                return null;
            });
            // This runs on the background thread before posting, so done fires only after the
            // refresh has finished.
            ctl.refreshBlocking(targets); // henter lampetilstanden på nytt
            ctl.main.post(() -> done.accept(errors));
        });
    }

    /** Stiller lampens klokke til nåværende tid. */
    void fixClock(Lamp lamp, Consumer<Exception> done) {
        ctl.io.execute(() -> {
            Exception err = null;
            try { ctl.session(lamp).fixClock(Instant.now()); } catch (Exception ex) { err = ex; }
            final Exception err0 = err;
            ctl.main.post(() -> done.accept(err0));
        });
    }

    /** Forhåndsviser soloppgangen: stopper en pågående solfade og sender
     * forhåndsvisningen til hver lampe. Lamper uten navneoppslag merkes som
     * utilgjengelige. */
    void previewSunrise(WakeAlarm.Spec spec, List<Lamp> targets) {
        ctl.io.execute(() -> {
            ctl.parallel(targets, (l, s) -> {
                NameResolver names = ctl.names(s);
                // A lamp without a name resolver is marked unreachable in ctl.memory with the
                // current time and counts as failed.
                if (names == null) { ctl.memory.unreachable(l.id, Controller.now()); return false; }
                try {
                    JSONObject preview = WakeAlarm.previewPayload(spec, names);
                    // The stop result is ignored; only the preview send decides this lamp's
                    // result.
                    ctl.sendWithRetry(l, s, SunFade.stop(), false); // ren start
                    return ctl.sendWithRetry(l, s, preview, false);
                } catch (UnknownNameException ex) {
                    ctl.message(Controller.unknownText(ex));
                    return false;
                }
            });
            // Signals a change once, after ctl.parallel returns.
            ctl.changed(true);
        });
    }

}
