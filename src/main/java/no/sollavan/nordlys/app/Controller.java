/*
 * Coordinates every lamp operation in the app. It owns the lamp, recipe and memory stores, which
 * share one preferences-backed key-value store, plus one cached LampSession per lamp id and three
 * thread pools. Public calls usually hop onto the io pool. Multi-lamp work fans out through
 * parallel on the fanout pool, state reads are recorded through seen, and results reach the UI
 * through changed and message, which post to the main thread. The domain services receive this
 * instance and call back into its package-private helpers. Boot-default progress is shared through
 * bootChecked under its own lock, and the static fields clients, networkRetryPauseMs, wifiWaitMs
 * and quickBackoffBaseMs are process-wide settings.
 */
package no.sollavan.nordlys.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.BootConfig;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.EffectCatalog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampMemory;
import no.sollavan.nordlys.core.LampSelector;
import no.sollavan.nordlys.core.LampSession;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.LampStatus;
import no.sollavan.nordlys.core.LampStore;
import no.sollavan.nordlys.core.NameResolver;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.PrefsKeyValueStore;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeStore;
import no.sollavan.nordlys.core.SafeExecutors;
import no.sollavan.nordlys.core.SlowBlend;
import no.sollavan.nordlys.core.StatePayloads;
import no.sollavan.nordlys.core.Txt;
import no.sollavan.nordlys.core.UnknownNameException;
import no.sollavan.nordlys.core.WakeAlarm;
import no.sollavan.nordlys.core.WakeAlarmSync;
import no.sollavan.nordlys.core.WifiSetup;
import no.sollavan.nordlys.core.WledClient;
import no.sollavan.nordlys.core.WledException;
import no.sollavan.nordlys.core.WledInfo;
import no.sollavan.nordlys.core.WledState;
import no.sollavan.nordlys.widget.WidgetUpdater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide facade for LampStore, LampMemory and per-lamp sessions.
 */
public final class Controller {

  /**
   * Callbacks always run on the main thread, because changed and message post them through the
   * main Handler. onChanged goes to every listener, while onMessage goes only to the most recently
   * added one.
   */
  public interface Listener {
    /** Fires after a data change. */
    void onChanged();
    /** User-facing status message. */
    void onMessage(String text);
  }

  /**
   * Passed unchanged through slide to LampCommands to say which value the slider target applies
   * to.
   */
  public enum Kind { BRIGHTNESS, SPEED }

  /**
   * Maps a host to a client; session and quickOne both build clients through this static hook.
   * resetWifi and readFirmware construct WledClient directly instead.
   */
  public static Function<String, WledClient> clients = WledClient::new;
  /**
   * Total pause before the single network retry in refreshBlocking; time already spent in
   * waitForValidatedWifi is subtracted from it.
   */
  public static long networkRetryPauseMs = 400;
  /**
   * A value of zero or less makes waitForValidatedWifi return at once.
   */
  public static long wifiWaitMs = 1500; // capped wait for validated Wi-Fi

  public final Context app;
  public final LampStore lamps;
  public final RecipeStore recipes;
  public final LampMemory memory;
  public final Prefs prefs;
  private final PrefsKeyValueStore kv;
  /**
   * Runs the async public operations on four threads, so a fifth concurrent request queues until
   * one of them finishes.
   */
  public final ExecutorService io = SafeExecutors.fixed(4, "nordlys-io");
  /**
   * Kept apart from io: refreshBlocking runs on io and blocks on futures submitted here, so
   * sharing the four io threads could leave those futures with no thread to run on.
   */
  final ExecutorService fanout = SafeExecutors.cached("nordlys-fanout");
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keyed by lamp id; session replaces an entry whose lamp host no longer matches.
   */
  final Map<String, LampSession> sessions = new ConcurrentHashMap<>();
  /**
   * Copy-on-write, so the main-thread loops in changed and message can iterate while other threads
   * add or remove listeners.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private static Controller instance;

  // Domain services.
  final LampCommands commands;
  final LampSlowBlend slow;
  final LampAlarm alarm;
  final LampDiscovery discovery;
  final LampNordlicht nordlicht;
  final LampCustomRecipe customRecipe;
  final LampBoot boot;

  /**
   * Stores only the application context, so holding the singleton never keeps the caller's
   * activity alive. The stores and prefs are assigned before the services receive this, so a
   * service that reads them during construction sees them set.
   */
  private Controller(Context context) {
    app = context.getApplicationContext();
    kv = new PrefsKeyValueStore(app);
    lamps = new LampStore(kv);
    recipes = new RecipeStore(kv);
    memory = new LampMemory(kv);
    prefs = Prefs.get(app);
    commands = new LampCommands(this);
    slow = new LampSlowBlend(this);
    alarm = new LampAlarm(this);
    discovery = new LampDiscovery(this);
    nordlicht = new LampNordlicht(this);
    customRecipe = new LampCustomRecipe(this);
    boot = new LampBoot(this);
  }

  /** App-wide controller. */
  public static synchronized Controller get(Context context) {
    // Only the first caller's context is ever used; later contexts are ignored.
    if (instance == null) instance = new Controller(context);
    return instance;
  }

  /**
   * No duplicate check; a listener added twice receives onChanged twice.
   */
  public void addListener(Listener listener) { listeners.add(listener); }
  public void removeListener(Listener listener) { listeners.remove(listener); }

  /**
   * Listener callbacks are posted to the main thread. Widget rendering, however, runs
   * synchronously on the calling thread, which is often an io or fanout thread. Each listener's
   * RuntimeException is logged so that it cannot stop the remaining listeners or the widget
   * render.
   */
  void changed(boolean postWidgets) {
    main.post(() -> {
      for (Listener l : listeners) {
        try { l.onChanged(); } catch (RuntimeException e) { CrashLog.record(e); }
      }
    });
    if (postWidgets) {
      try { WidgetUpdater.renderAll(app); } catch (RuntimeException e) { CrashLog.record(e); }
    }
  }

  void message(String text) {
    // Only the newest listener gets the message.
    main.post(() -> {
      // Emptiness is checked when the posted runnable runs, so a message is silently dropped if no
      // listener remains by then.
      if (!listeners.isEmpty()) listeners.get(listeners.size() - 1).onMessage(text);
    });
  }

  // ---- Lookups and list state -------------------------------------------------------

  public List<Lamp> allLamps() { return lamps.all(); }

  /** Lamps whose boot config has been checked. */
  private final Set<String> bootChecked = new HashSet<>();
  /** Segment ids last seen per lamp. */
  private final Map<String, List<Integer>> segIds = new ConcurrentHashMap<>();
  private final ExecutorService quick = SafeExecutors.cached("nordlys-quick");
  /** Per-lamp consecutive failed-probe count and timestamp. */
  private final Map<String, long[]> quickFails = new ConcurrentHashMap<>();
  /** Quick-probe back-off base. */
  static long quickBackoffBaseMs = 5_000;

  /** Set once the background boot check has been started. */
  private final java.util.concurrent.atomic.AtomicBoolean
      bootCheckStarted = new java.util.concurrent.atomic.AtomicBoolean();

  // ---- Reads ------------------------------------------------------------------------

  // Lamps whose gamma check is running.
  private final Set<String> gammaChecking = ConcurrentHashMap.newKeySet();

  /** Record a state read and its segment ids. */
  void seen(String lampId, WledState state) {
    // A null state is ignored, so callers can pass read results straight through.
    if (state == null) return;
    memory.stateRead(lampId, state, now());
    // An empty id list leaves the previously cached ids in place rather than erasing them.
    if (!state.segIds.isEmpty()) segIds.put(lampId, state.segIds);
  }

  /** Per-lamp segment ids, read on demand and cached. */
  List<Integer> segIds(Lamp lamp, LampSession session) {
    // Returns the cached list itself, not a copy. A failed read is logged and yields a fresh empty
    // list, so callers never receive null.
    List<Integer> cached = segIds.get(lamp.id);
    if (cached != null) return cached;
    try {
      seen(lamp.id, session.readState());
    } catch (WledException | RuntimeException e) {
      CrashLog.record(e);
    }
    List<Integer> fetched = segIds.get(lamp.id);
    return fetched != null ? fetched : new ArrayList<>();
  }

  /** Cached segment ids without a read. */
  List<Integer> knownSegIds(String lampId) {
    List<Integer> cached = segIds.get(lampId);
    return cached != null ? cached : new ArrayList<>();
  }

  /**
   * False for a custom recipe that memory does not mark as custom; otherwise true
   * when the session's names resolve the remembered effect to "Solid Pattern".
   */
  public boolean stillShown(String lampId) {
    // Example: a snapshot whose recipeId names a custom recipe but whose custom flag is false
    // returns false at once. Otherwise the result needs a live session with names, fx of zero or
    // more, and that effect resolving to exactly "Solid Pattern".
    LampSnapshot snap = memory.get(lampId);
    if (CustomRecipes.is(recipe(snap.recipeId)) && !snap.custom) return false;
    LampSession session = sessions.get(lampId);
    NameResolver names = session == null ? null : session.names();
    return names != null && snap.fx >= 0
        && "Solid Pattern".equals(names.effectName(snap.fx));
  }

  /** Slow-blend settings. */
  public NordlichtLangsam.Settings langsam() { return NordlichtLangsam.load(kv); }
  /** Persist slow-blend settings. */
  public void saveLangsam(NordlichtLangsam.Settings s) { NordlichtLangsam.save(kv, s); }
  /** Restore default slow-blend settings. */
  public void resetLangsam() { NordlichtLangsam.reset(kv); }

  /** Lamp selection; a deleted concrete id falls back to all ("*"). */
  public String selection() {
    // Example: a stored selection of a deleted lamp id yields "*", but the stored preference
    // itself is not rewritten.
    String value = prefs.selection();
    return !"*".equals(value) && lamps.find(value) == null ? "*" : value;
  }

  /** Store a lamp selection and notify UI state. */
  public void select(String selection) { prefs.selection(selection); changed(false); }

  public List<Lamp> targets() { return targets(selection()); }

  /**
   * The result follows the order of lamps.all(), not the selector's order, and an id repeated by
   * the selector still contributes its lamp only once.
   */
  public List<Lamp> targets(String selection) {
    List<Lamp> all = lamps.all();
    List<String> all_ids = new ArrayList<>();
    for (Lamp lamp : all) all_ids.add(lamp.id);
    List<String> ids = LampSelector.targets(selection, all_ids);
    List<Lamp> result = new ArrayList<>();
    for (Lamp lamp : all) if (ids.contains(lamp.id)) result.add(lamp);
    return result;
  }

  /**
   * One memory snapshot per target, in target order.
   */
  public List<LampSnapshot> snaps(List<Lamp> targets) {
    List<LampSnapshot> result = new ArrayList<>();
    for (Lamp lamp : targets) result.add(memory.get(lamp.id));
    return result;
  }

  /**
   * The lock-free get is the fast path. compute re-checks atomically, so two threads cannot both
   * install a session for the same id. Example: if lamp x moves from one host to another, the old
   * session is dropped and a new one with a client for the new host takes its place.
   */
  public LampSession session(Lamp lamp) {
    LampSession current = sessions.get(lamp.id);
    if (current != null && current.lamp.host.equals(lamp.host)) return current;
    return sessions.compute(lamp.id, (id, previous) -> {
      if (previous != null && previous.lamp.host.equals(lamp.host)) return previous;
      return new LampSession(lamp, clients.apply(lamp.host));
    });
  }

  public LampStatus status(Lamp lamp) {
    LampSession session = sessions.get(lamp.id);
    if (session == null) {
      // Without a session, a lamp remembered as reachable is still being searched.
      return memory.get(lamp.id).reachable ? LampStatus.SEARCHING : LampStatus.UNREACHABLE;
    }
    // Once a session exists, the session decides the status and the remembered reachable flag is
    // no longer consulted.
    return session.status();
  }

  /** Remove a lamp together with its memory and session. */
  public void forgetLamp(String id) {
    // Removes the lamp from the store, memory and session map in that order, so a later session
    // call for this id builds a fresh session.
    lamps.remove(id);
    memory.forget(id);
    sessions.remove(id);
    changed(true); // refresh widgets and selection
  }

  /** Notify about lamp-directory changes. */
  public void lampsChanged() {
    changed(true); // refresh widgets and selection
  }

  /** Reapply aurora events. */
  public void updateAuroraEvents() {
    // changed is posted immediately, before the reapply queued on io has run.
    io.execute(customRecipe::reapplyAuroraEvents);
    changed(false);
  }

  /** Resolve a recipe id. Slow blend uses current settings; other ids use the store. */
  public Recipe recipe(String id) {
    // A stored recipe always wins. The two built-in ids are synthesised only when the store has no
    // entry for them. Any recipe that NordlichtLangsam recognises, stored or synthesised, is
    // rebuilt from the current slow-blend settings, so saved settings take effect without
    // re-saving the recipe.
    if (id == null) return null;
    Recipe fresh = recipes.find(id);
    if (fresh == null && "nordlicht_langsam".equals(id)) {
      fresh = Recipe.withColors("nordlicht_langsam", "Nordlicht langsam",
          "Nordlys Playlist", 1, NordlichtLangsam.COLOR_A).asBuiltIn();
    } else if (fresh == null && "langsam_test".equals(id)) {
      fresh = Recipe.withColors("langsam_test", "Langsam (Test)", "Nordlys Fade",
          10, SlowBlend.COLORS).asBuiltIn();
    }
    if (NordlichtLangsam.is(fresh)) return NordlichtLangsam.recipe(fresh, langsam());
    return fresh;
  }

  /** Resolve a snapshot label. */
  public String label(LampSnapshot snapshot) { return snapshot.recipeLabel(this::recipe); }

  // ---- Refresh and power ------------------------------------------------------------

  /** Refresh on IO without blocking the UI. */
  public void refresh(List<Lamp> targets, Runnable done) {
    io.execute(() -> {
      try {
        refreshBlocking(targets);
        // Unreachable-lamp recovery starts only when the refresh left at least one target
        // unreachable.
        if (discovery.anyUnreachable(targets)) recoverUnreachable();
      } catch (Exception e) {
        CrashLog.record(e);
      }
      // done is posted even when the refresh threw, so callers can always clear their busy state.
      if (done != null) main.post(done);
    });
  }

  /** Refresh all lamps on IO so the UI thread stays responsive. */
  public void refreshAll() { refresh(lamps.all(), null); }

  /** Read the LED count of a lamp. */
  public void readLedCount(Lamp lamp, java.util.function.BiConsumer<Integer, Exception> done) {
    io.execute(() -> {
      // The count comes from the session info after connecting; identify is tried only when the
      // connection succeeded but reported no positive count. Example: if connect fails while
      // cached info says 60, the callback receives 60 together with the connect error.
      LampSession.Result result = session(lamp).connect();
      WledInfo info = session(lamp).info();
      int ledCount = info == null ? 0 : info.ledCount;
      Exception problem = result.ok ? null : result.error;
      if (ledCount <= 0 && result.ok) {
        try {
          ledCount = session(lamp).identify().ledCount;
        } catch (Exception failure) {
          if (problem == null) problem = failure; // keep UI report
        }
      }
      int reported = ledCount;
      Exception finalProblem = problem;
      main.post(() -> done.accept(reported, finalProblem));
    });
  }

  /** Reset the lamp's Wi-Fi settings, then reboot it. */
  public void resetWifi(Lamp lamp, java.util.function.Consumer<Exception> done) {
    io.execute(() -> {
      Exception problem = null;
      try {
        // Uses a fresh client on the stored host instead of the session. The one-second sleep
        // separates the config post from the reboot request, and an interrupt there restores the
        // thread's interrupt flag and continues.
        WledClient client = new WledClient(lamp.host);
        client.postWifiConfig(WifiSetup.resetPayload());
        try { Thread.sleep(1000); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        client.rebootForWifi();
        // Reached only when both requests succeeded; any exception skips this and goes to the
        // callback.
        memory.unreachable(lamp.id, now());
      } catch (Exception e) {
        problem = e;
      }
      Exception finalProblem = problem;
      // Here changed runs on the main thread, so the widget render also happens there.
      main.post(() -> { done.accept(finalProblem); changed(true); });
    });
  }

  /** Read firmware data from the lamp. */
  public void readFirmware(Lamp lamp, java.util.function.BiConsumer<WledInfo, Exception> done) {
    io.execute(() -> {
      WledClient client = null;
      WledInfo info;
      Exception problem = null;
      try {
        // A live read is tried first. On failure, the session's cached info is used, and the error
        // is reported only when no cached info exists either.
        client = new WledClient(lamp.host);
        info = client.info();
      } catch (Exception e) {
        problem = e;
        // Fall back to the session's cached info.
        info = session(lamp).info();
      }
      WledInfo finalInfo = info;
      Exception finalProblem = info == null ? problem : null;
      main.post(() -> done.accept(finalInfo, finalProblem));
    });
  }

  /** Check for a newer firmware than the installed one. */
  public void checkFirmware(String installed,
      java.util.function.Consumer<Firmware.Check> done) {
    io.execute(() -> {
      Firmware.Check result = Firmware.fetch(installed);
      main.post(() -> done.accept(result));
    });
  }

  /** Set the LED count of a lamp. */
  public void setLedCount(Lamp lamp, int count, java.util.function.Consumer<Exception> done) {
    io.execute(() -> {
      LampSession.Result result = session(lamp).setLedCount(count);
      // The callback receives the result's error field; changed then runs on the io thread after
      // the post is queued.
      main.post(() -> done.accept(result.error));
      changed(true);
    });
  }

  /** Read alarm settings. */
  public void readAlarm(Lamp lamp,
      java.util.function.BiConsumer<WakeAlarmSync.Status, Exception> done) {
    alarm.read(lamp, done);
  }

  /** Write alarm settings; the callback gets per-lamp errors. */
  public void writeAlarm(WakeAlarm.Spec spec, List<Lamp> targets,
      java.util.function.Consumer<Map<String, Exception>> done) {
    // The result map is keyed per lamp so that one lamp's failure can be reported without hiding
    // the others.
    alarm.write(spec, targets, done);
  }

  /** Correct the lamp clock. */
  public void fixLampClock(Lamp lamp, java.util.function.Consumer<Exception> done) {
    alarm.fixClock(lamp, done);
  }

  /** Preview a sunrise schedule. */
  public void previewSunrise(WakeAlarm.Spec spec, List<Lamp> targets) {
    alarm.previewSunrise(spec, targets);
  }

  /** True when a remembered host is unreachable. */
  public boolean anyUnreachable() { return discovery.anyUnreachable(lamps.all()); }

  public void refreshBlocking(List<Lamp> targets) {
    // Do not start timeout clocks while Wi-Fi validates.
    waitForValidatedWifi(wifiWaitMs);
    // Every target is probed concurrently and the call blocks until all have finished; the
    // per-lamp null results are ignored.
    parallel(targets, (lamp, session) -> {
      try {
        if (!probeLamp(lamp, session)) {
          // Retry once only for network failures.
          waitBeforeNetworkRetry();
          if (!retryKnownHost(lamp, session)) {
            // A lamp is marked unreachable only when both the probe and the single retry failed.
            memory.unreachable(lamp.id, now());
          }
        }
      } catch (RuntimeException e) {
        CrashLog.record(e); // keep fanout alive
      } finally {
        // Settle a lamp that is still marked as searching.
        if (session.status() == LampStatus.SEARCHING) {
          if (memory.get(lamp.id).reachable) session.noteReached();
          else session.giveUp();
        }
      }
      return null;
    });
    changed(true);
  }

  /**
   * Quick state pass: one request per lamp within one deadline; no retry and no discovery.
   * Lamps that failed recently are skipped during back-off unless forced.
   * Returns true when at least one lamp was probed.
   */
  public boolean refreshQuick(List<Lamp> targets, long deadlineMs, boolean force) {
    // Example with the default 5000 ms base: after 1 failure a lamp is skipped for 5 s, after 2
    // for 10 s, 3 for 20 s, 4 for 40 s. From 5 failures on the shift stops at 4 (80 s), which the
    // 60 s cap cuts to 60 s. force ignores the back-off.
    long deadline = now() + deadlineMs;
    List<Future<?>> futures = new ArrayList<>();
    for (Lamp l : targets) {
      long[] f = quickFails.get(l.id);
      if (!force && f != null && f[0] > 0) {
        long backoff = Math.min(60_000L, quickBackoffBaseMs << Math.min(f[0] - 1, 4));
        if (now() - f[1] < backoff) continue; // back off
      }
      // Each probe gets the time left until the shared deadline, but never less than 500 ms, so a
      // lamp submitted late still gets a usable timeout.
      futures.add(quick.submit(() -> quickOne(l, Math.max(500, deadline - now()))));
    }
    for (Future<?> f : futures) {
      // Each wait lasts at most until the shared deadline, minimum 1 ms. A timeout cancels that
      // probe with an interrupt, and an interrupt of this thread stops waiting on the rest while
      // leaving them running.
      try { f.get(Math.max(1, deadline - now()), TimeUnit.MILLISECONDS); }
      catch (java.util.concurrent.TimeoutException e) { f.cancel(true); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
      catch (Exception ignore) { } // a failed probe leaves the tile as is
    }
    if (!futures.isEmpty()) changed(true);
    // True means at least one probe was submitted, not that any succeeded.
    return !futures.isEmpty();
  }

  private void quickOne(Lamp lamp, long timeout) {
    try {
      // Uses a fresh client from the factory rather than the session's client. A successful read
      // clears the lamp's back-off record.
      WledState state = clients.apply(lamp.host).stateQuick(timeout);
      if (state != null) {
        seen(lamp.id, state);
        session(lamp).noteReached(); // keep poll and status in step
        quickFails.remove(lamp.id);
      }
    } catch (WledException e) {
      // Only errors that count as failures mark the lamp unreachable and grow the back-off; other
      // WledExceptions are just logged.
      if (e.countsAsFailure()) {
        memory.unreachable(lamp.id, now()); // the widget must change state
        // Slot 0 is the consecutive failure count and slot 1 the time of the last failure, both
        // read by refreshQuick.
        long[] f = quickFails.computeIfAbsent(lamp.id, k -> new long[2]);
        f[0]++; f[1] = now();
      } else CrashLog.record(e); // not a reachability failure
    } catch (RuntimeException e) { CrashLog.record(e); }
  }

  /**
   * Background boot check, started at most once and only when the boot default is on.
   * Waits the given delay first.
   */
  public void bootCheckInBackground(long timeoutMs) {
    // The preference is checked before the compare-and-set, so a call made while the default is
    // off does not use up the single start.
    if (!prefs.bootNordlicht()) return;
    if (!bootCheckStarted.compareAndSet(false, true)) return;
    Thread t = new Thread(() -> {
      // timeoutMs is a delay before starting work, not a limit on the work itself.
      sleepQuietly(timeoutMs);
      // Check color gamma on reachable lamps first.
      try {
        // Gamma checks, boot-default writes and boot.resume each have their own try, so a failure
        // in one step does not skip the next.
        for (Lamp lamp : lamps.all()) {
          if (memory.get(lamp.id).reachable) ensureColorGamma(lamp, session(lamp));
        }
      } catch (RuntimeException e) { CrashLog.record(e); }
      try {
        maybeEnsureNordlichtBoot(lamps.all());
      } catch (RuntimeException e) { CrashLog.record(e); }
      try {
        boot.resume();
      } catch (RuntimeException e) { CrashLog.record(e); }
    }, "nordlys-boot");
    // Daemon, so this thread never keeps the process alive.
    t.setDaemon(true);
    t.start();
  }

  /** Runs the lamp's color-gamma check once, unless one is already running. */
  void ensureColorGamma(Lamp lamp, LampSession session) {
    if (lamp == null || session == null) return;
    // The persisted flag limits the check to one success per lamp, and gammaChecking stops
    // concurrent duplicate checks. The flag is set only after success, so a failed check runs
    // again on a later call.
    if (prefs.gammaChecked(lamp.id) || !gammaChecking.add(lamp.id)) return;
    try {
      session.ensureColorGamma();
      prefs.gammaChecked(lamp.id, true);
    } catch (WledException | RuntimeException e) {
      // Logs runtime errors and failure-counting WledExceptions only; non-failure WledExceptions
      // are dropped silently.
      if (!(e instanceof WledException) || ((WledException) e).countsAsFailure()) {
        CrashLog.record(e);
      }
    } finally {
      gammaChecking.remove(lamp.id);
    }
  }

  /**
   * True means the lamp counts as reachable. A connect error that does not count as a failure
   * still means the lamp answered. After a successful connect, dedupe may merge duplicate hosts.
   */
  private boolean probeLamp(Lamp lamp, LampSession session) {
    NameResolver names = session.names();
    if (names == null) {
      LampSession.Result result = session.connect();
      if (!result.ok) {
        // Errors that do not count as failures still mean the lamp answered.
        if (result.error instanceof WledException
            && !((WledException) result.error).countsAsFailure()) {
          CrashLog.record(result.error);
          return true;
        }
        return false;
      }
      dedupe(lamp, session);
    }
    // Read state up to twice.
    WledException last = null;
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        seen(lamp.id, session.readState());
        return true;
      } catch (WledException e) {
        last = e;
        if (!last.countsAsFailure()) {
          CrashLog.record(last);
          return true;
        }
      }
    }
    // Errors other than network or transient ones count as reachable.
    return last != null && !last.isNetwork() && !last.isTransient();
  }

  /** One more state read on the known host. True means reachable. */
  private boolean retryKnownHost(Lamp lamp, LampSession session) {
    try {
      seen(lamp.id, session.readState());
      // Names are fetched only after a successful read. A failed connect here is ignored, and the
      // lamp still counts as reachable.
      if (session.names() == null && session.connect().ok) dedupe(lamp, session);
      return true;
    } catch (WledException e) {
      if (!e.countsAsFailure()) CrashLog.record(e);
      // Reachable unless the error counts as a failure and is also a network or transient error.
      return !e.countsAsFailure() || !(e.isNetwork() || e.isTransient());
    }
  }

  /** Wait for validated Wi-Fi, then for the rest of the configured retry pause. */
  void waitBeforeNetworkRetry() {
    long started = now();
    waitForValidatedWifi(wifiWaitMs);
    // Example: with a 400 ms pause and 300 ms spent waiting for Wi-Fi, it sleeps 100 ms more. A
    // 1500 ms wait leaves a negative pause, which sleepQuietly ignores.
    long pause = networkRetryPauseMs - (now() - started);
    sleepQuietly(pause);
  }

  /**
   * If the active Wi-Fi is not yet validated, wait up to the cap for it to become
   * validated.
   */
  void waitForValidatedWifi(long capMs) {
    // Blocks the calling thread, polling every 50 ms. It returns at once when there is no manager,
    // the network is already validated, there is no active network, or the active network is not
    // Wi-Fi.
    if (capMs <= 0) return;
    try {
      android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
      if (cm == null || wifiValidated(cm)) return;
      android.net.Network active = cm.getActiveNetwork();
      android.net.NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
      // No Wi-Fi transport: nothing can validate; do not burn the cap.
      if (caps == null || !caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
          || caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
      long deadline = now() + capMs;
      while (now() < deadline && !wifiValidated(cm)) sleepQuietly(50);
    } catch (RuntimeException e) { CrashLog.record(e); }
  }

  /**
   * Requires the active network itself to be Wi-Fi and validated; a validated non-Wi-Fi network
   * returns false.
   */
  static boolean wifiValidated(android.net.ConnectivityManager cm) {
    android.net.Network net = cm.getActiveNetwork();
    if (net == null) return false;
    android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(net);
    return caps != null
        && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  /**
   * Restores the interrupt flag instead of throwing, so callers keep running and can still see the
   * interrupt.
   */
  static void sleepQuietly(long millis) {
    if (millis <= 0) return;
    try { Thread.sleep(millis); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  // ---- Commands ---------------------------------------------------------------------

  /** Async recipe apply. */
  public void applyRecipe(Recipe recipe, List<Lamp> targets) {
    // Always applies with a transition, and the boolean result of the blocking call is discarded.
    io.execute(() -> applyRecipeBlocking(recipe, targets, true));
  }

  /** Blocking recipe apply. */
  public boolean applyRecipeBlocking(Recipe recipe, List<Lamp> targets, boolean withTransition) {
    return commands.applyRecipe(recipe, targets, withTransition);
  }

  /** Async power command. */
  public void power(boolean on, List<Lamp> targets) {
    io.execute(() -> powerBlocking(on, targets));
  }

  /** Blocking power command. */
  public void powerBlocking(boolean on, List<Lamp> targets) {
    commands.power(on, targets);
  }

  public void timer(int minutes, List<Lamp> targets) {
    // Runs on the calling thread, unlike power and applyRecipe.
    commands.timer(minutes, targets);
  }

  /** Effect name for a lamp; the still effect while the remembered look is still shown. */
  public String tempoEffect(Lamp lamp) {
    // Example: while the remembered effect is still shown as "Solid Pattern", the lamp's still
    // effect from commands is returned instead of that name.
    if (stillShown(lamp.id)) return commands.stillEffect(lamp);
    return effectOf(lamp);
  }

  /** True when memory says the lamp runs no effect. */
  public boolean runsNoEffect(Lamp lamp) {
    LampSnapshot snap = memory.get(lamp.id);
    Recipe remembered = recipe(snap.recipeId);
    // False when the remembered recipe is unknown or the snapshot is marked custom.
    return remembered != null && !snap.custom && EffectCatalog.isNone(remembered.effect);
  }

  public String effectOf(Lamp lamp) {
    LampSnapshot snap = memory.get(lamp.id);
    Recipe remembered = recipe(snap.recipeId);
    // The built-in recipe families map to fixed effect names unless the snapshot is marked custom.
    // After that, the device's own name for fx wins, and the recipe's effect field is the last
    // fallback.
    if (SlowBlend.is(remembered) && !snap.custom) return "Nordlys Fade";
    if (NordlichtLangsam.is(remembered) && !snap.custom)
      return "Nordlys Playlist";
    if (CustomRecipes.is(remembered) && !snap.custom) return "Nordlys Gradient";
    LampSession session = sessions.get(lamp.id);
    NameResolver names = session == null ? null : session.names();
    String name = names == null ? null : names.effectName(snap.fx);
    if (name != null) return name;
    Recipe built = recipe(snap.recipeId);
    return built == null ? null : built.effect;
  }

  public void slide(Kind kind, List<Lamp> targets, int target, boolean withTransition) {
    commands.slide(kind, targets, target, withTransition);
  }

  /** Live color/program change. */
  public void live(Recipe recipe, List<Lamp> targets, boolean withTransition) {
    commands.live(recipe, targets, withTransition);
  }

  // ---- Identity and persistence -----------------------------------------------------

  /** Session names, connecting first when none are known. */
  NameResolver names(LampSession session) {
    // Connects only when no names are known, merges duplicates after a successful connect, and
    // returns null when the connect failed.
    if (session.names() == null && session.connect().ok) dedupe(session.lamp, session);
    return session.names();
  }

  /** One info read; merges duplicate hosts only for the same confirmed MAC. */
  private void dedupe(Lamp lamp, LampSession session) {
    WledInfo info = session.info();
    // Merging needs a MAC reported by the lamp and a MAC already stored on the lamp. The merge is
    // keyed on this host and the reported MAC.
    if (info == null || info.mac == null || lamp.mac == null) return;
    List<String> removed = lamps.mergeSameMac(lamp.host, info.mac);
    if (removed.isEmpty()) return;
    // Merged-away ids lose their memory and session as well, so no stale session keeps addressing
    // them.
    for (String id : removed) { memory.forget(id); sessions.remove(id); }
    changed(true); // pruned lamps must leave widgets immediately
  }

  /** Send with one retry; a rejected payload is reported and not retried. */
  boolean sendWithRetry(Lamp lamp, LampSession session, JSONObject payload, boolean withTransition) {
    // The transition is merged in once. Each attempt then sends its own copy, so the retry starts
    // from the same body whatever the first send did with its object.
    JSONObject body = withTransition ? StatePayloads.withTransition(payload, prefs.transition()) : payload;
    for (int attempt = 0; attempt < 2; attempt++) {
      LampSession.Result result = session.send(copy(body));
      if (result.ok) {
        // Use the POST response for memory.
        if (result.state != null) seen(lamp.id, result.state);
        return true;
      }
      // A rejected payload is reported and not retried, and the lamp is not marked unreachable.
      if (result.error instanceof IllegalArgumentException) {
        message(app.getString(R.string.msg_command_rejected, result.error.getMessage()));
        return false;
      }
    }
    // Reached only after two failures that were not rejections.
    memory.unreachable(lamp.id, now());
    return false;
  }

  /** Reflect the sent payload in memory. */
  void noteRecipe(String lampId, Recipe recipe, JSONObject payload) {
    LampSnapshot snap = memory.get(lampId);
    JSONObject seg = StatePayloads.firstSeg(payload);
    // fx becomes -1 when there is no first segment or it has no fx. pal and sx keep their
    // remembered values when absent. Colors are uppercased with Locale.ROOT, so "ff8800" is stored
    // as "FF8800" whatever the device locale.
    int fx = seg == null ? -1 : seg.optInt("fx", -1);
    int pal = seg == null ? snap.pal : seg.optInt("pal", snap.pal);
    int sx = seg == null ? snap.sx : seg.optInt("sx", snap.sx);
    List<String> hex = new ArrayList<>();
    JSONArray colors = seg == null ? null : seg.optJSONArray("col");
    if (colors != null) {
      for (int i = 0; i < colors.length(); i++) hex.add(colors.optString(i).toUpperCase(Locale.ROOT));
    }
    memory.recipeSent(lampId, recipe.id, fx, pal, sx, hex, now());
  }

  // ---- Internals --------------------------------------------------------------------

  interface LampTask<T> { T run(Lamp lamp, LampSession session); }

  /** Run across the fanout pool and preserve list order. */
  <T> List<T> parallel(List<Lamp> targets, LampTask<T> task) {
    // The session is obtained inside the pool thread. Results keep target order, and a task
    // exception or a failed get becomes null in that slot. There is no timeout, so one hung lamp
    // holds up the caller.
    List<Future<T>> futures = new ArrayList<>();
    for (Lamp lamp : targets) {
      futures.add(fanout.submit(() -> {
        try { return task.run(lamp, session(lamp)); }
        catch (Exception e) { CrashLog.record(e); return null; }
      }));
    }
    List<T> results = new ArrayList<>();
    for (Future<T> f : futures) {
      try { results.add(f.get()); } catch (Exception e) { results.add(null); }
    }
    return results;
  }

  private static JSONObject copy(JSONObject source) {
    // The string round trip makes a deep, independent copy of the whole object tree.
    try { return new JSONObject(source.toString()); }
    catch (org.json.JSONException e) { throw new IllegalStateException(e); }
  }

  String runningText(Recipe recipe, List<Lamp> targets) {
    // With several targets, the "both" text depends on the store holding exactly two lamps, not on
    // the target count. Example: 3 lamps with 2 targets uses the "all" text.
    if (targets.size() == 1) {
      return app.getString(R.string.msg_recipe_running_on, recipe.name, targets.get(0).name);
    }
    return app.getString(lamps.all().size() == 2
        ? R.string.msg_recipe_running_both : R.string.msg_recipe_running_all, recipe.name);
  }

  /** Message text for an unknown effect or palette name. */
  public static String unknownText(UnknownNameException error) {
    return Txt.get(error.kind == UnknownNameException.Kind.EFFECT
        ? R.string.unknown_effect : R.string.unknown_palette, error.name);
  }

  /**
   * Wall-clock time, so back-off and deadline arithmetic shifts if the system clock is changed.
   */
  static long now() { return System.currentTimeMillis(); }

  /** Run on the main thread. */
  public void post(Runnable action) { main.post(action); }

  // ---- Discovery and boot defaults --------------------------------------------------

  public void autoDiscover() { discovery.autoDiscover(); }

  public void recoverUnreachable() { discovery.recoverUnreachable(); }

  public List<Lamp> recoverNow(List<String> candidates) {
    return discovery.recoverNow(candidates);
  }

  /**
   * Static, so it can be called without the singleton.
   */
  public static List<String> recoverCandidates(List<Lamp> knownLamps) {
    return LampDiscovery.recoverCandidates(knownLamps);
  }

  public void adoptDiscovered(String host) { discovery.adoptDiscovered(host); }

  public void adoptDiscovered(String host, String name) { discovery.adoptDiscovered(host, name); }

  Lamp lampAt(String host) { return discovery.lampAt(host); }

  /** Mark a host unreachable. */
  void markHostUnreachable(String host) { discovery.markHostUnreachable(host); }

  static boolean sameEndpoint(String host, String other) {
    return LampDiscovery.sameEndpoint(host, other);
  }

  // ---- Startup boot default ---------------------------------------------------------

  /** Ensure the boot default once per reachable lamp. */
  private void maybeEnsureNordlichtBoot(List<Lamp> allLamps) {
    if (!prefs.bootNordlicht()) return;
    for (Lamp lamp : allLamps) {
      if (!memory.get(lamp.id).reachable) continue;
      // Claiming the id under the lock means two concurrent passes never write the same lamp; a
      // lamp already marked is skipped.
      synchronized (bootChecked) {
        if (!bootChecked.add(lamp.id)) continue;
      }
      try {
        ensureNordlichtBootBlocking(lamp, false);
      } catch (RuntimeException e) {
        // On a runtime exception the claim is released before rethrowing, which also ends the loop
        // for the remaining lamps.
        synchronized (bootChecked) { bootChecked.remove(lamp.id); }
        throw e;
      }
    }
  }

  public void setBootNordlicht(boolean enabled) {
    io.execute(() -> setBootNordlichtBlocking(enabled));
  }

  /**
   * Write the boot default to every reachable lamp. The previous setting is restored
   * when every write failed, or when enabling reached no lamp although lamps exist.
   */
  public void setBootNordlichtBlocking(boolean enabled) {
    // The preference is written before the lamps so other readers see the new value during the
    // writes. Examples: one reachable lamp fails and one succeeds, so the value is kept with a
    // message. Every write fails, so the value is restored. Enabling while lamps exist but none is
    // reachable also restores it. Disabling with none reachable keeps the value silently.
    boolean previous = prefs.bootNordlicht();
    prefs.bootNordlicht(enabled);
    if (enabled) {
      synchronized (bootChecked) { bootChecked.clear(); } // a retry must write again
    }
    boolean writeFailed = false;
    boolean writeSucceeded = false;
    boolean entriesExist = false;
    for (Lamp lamp : lamps.all()) {
      if (!memory.get(lamp.id).reachable) continue;
      entriesExist = true;
      try {
        // Enabling forces the write even when the lamp already looks set, while disabling posts
        // the disable payload through the session.
        if (enabled) ensureNordlichtBootOrThrow(lamp, false, true);
        else session(lamp).postBootConfig(BootConfig.disablePayload());
        writeSucceeded = true;
      }
      catch (WledException e) { CrashLog.record(e); writeFailed = true; }
      catch (RuntimeException e) { CrashLog.record(e); writeFailed = true; }
    }
    if (writeFailed && !writeSucceeded) {
      prefs.bootNordlicht(previous);
      message(app.getString(R.string.settings_boot_save_failed));
    } else if (writeFailed) {
      message(app.getString(R.string.settings_boot_save_failed));
    } else if (enabled && !entriesExist && !lamps.all().isEmpty()) {
      // No reachable lamp took the setting.
      prefs.bootNordlicht(previous);
      message(app.getString(R.string.settings_boot_save_failed));
    }
    changed(false);
  }

  public void ensureNordlichtBoot(Lamp lamp, boolean force) {
    // force is passed as the discovered flag, and the two-argument overload uses it for both
    // discovered and force.
    io.execute(() -> ensureNordlichtBootBlocking(lamp, force));
  }

  public boolean ensureNordlichtBootBlocking(Lamp lamp, boolean discovered) {
    return ensureNordlichtBootBlocking(lamp, discovered, discovered);
  }

  /** A 401 marks the lamp as checked without logging; other failures clear the mark. */
  public boolean ensureNordlichtBootBlocking(Lamp lamp, boolean discovered, boolean force) {
    try {
      ensureNordlichtBootOrThrow(lamp, discovered, force);
      return true;
    } catch (WledException e) {
      // A 401 marks the lamp as checked without logging, so later boot passes skip it instead of
      // retrying. Every other failure clears the mark so that a later pass tries again.
      if (e.kind == WledException.Kind.HTTP && e.httpStatus == 401) {
        synchronized (bootChecked) { bootChecked.add(lamp.id); }
        return false;
      }
      synchronized (bootChecked) { bootChecked.remove(lamp.id); }
      CrashLog.record(e);
      return false;
    } catch (RuntimeException e) {
      synchronized (bootChecked) { bootChecked.remove(lamp.id); }
      CrashLog.record(e);
      return false;
    }
  }

  /** Apply setup defaults with the configured LED count. */
  public boolean applySetupDefaultsBlocking(Lamp lamp) {
    if (lamp == null) return false;
    try {
      // Uses the LED count from the setup preference; any failure is logged and reported as false.
      session(lamp).applySetupDefaults(prefs.setupLedCount());
      return true;
    } catch (WledException | RuntimeException e) {
      CrashLog.record(e);
      return false;
    }
  }

  void ensureNordlichtBootOrThrow(Lamp lamp, boolean discovered) throws WledException {
    ensureNordlichtBootOrThrow(lamp, discovered, discovered);
  }

  void ensureNordlichtBootOrThrow(Lamp lamp, boolean discovered, boolean force) throws WledException {
    if (lamp == null) return;
    nordlicht.ensureBoot(lamp, session(lamp), discovered, force);
    // The mark is added only after ensureBoot returns normally, so a thrown error leaves the lamp
    // unmarked here.
    synchronized (bootChecked) { bootChecked.add(lamp.id); }
  }
}
