/*
 * Wraps one lamp's client and tracks its connection status. Every call to the lamp is serialized
 * by the instance lock, while status and failure count are guarded by the separate statusLock, so
 * status(), noteReached and giveUp never wait on a network call. connect, send, readState and
 * setLedCount turn WledExceptions into counted failures, and a success resets the count. connect
 * also fills info lazily and fetches the effect and palette NameResolver, refetching it when the
 * firmware version changes. The remaining methods pass straight through to the client.
 */
package no.sollavan.nordlys.core;

import java.time.Instant;
import java.time.LocalDateTime;

import org.json.JSONObject;

/**
 * Holder WledClient + NameResolver for en lampe, sammen med forbindelsesstatusen.
 */
public final class LampSession {

	public final Lamp lamp;

	private final WledClient client;
	/**
	 * Clamped to at least 1; it serves both as connect's attempt count and as the
	 * consecutive-failure threshold for UNREACHABLE.
	 */
	private final int failuresUntilUnreachable;
	/**
	 * Volatile because the unsynchronized getters read values written inside synchronized methods.
	 */
	private volatile NameResolver names;     // null til effektlisten er hentet
	private volatile LampStatus status = LampStatus.SEARCHING;
	private final Object statusLock = new Object();
	/**
	 * Holds "?" when names were fetched while the version was empty, so a later real version
	 * differs and triggers a refetch.
	 */
	private String namesVersion;             // versjon effektnavnene ble hentet for
	private int nameFetches;                 // antall vellykkede navnehentinger
	private volatile WledInfo info;          // fra HostInfoCache eller cfg
	/**
	 * Consecutive counted failures, read and written only under statusLock.
	 */
	private int failures;

	public LampSession(Lamp lamp, WledClient client) {
		this(lamp, client, 2); // 2: en enkelt feil gjor ikke lampen utilgjengelig
	}

	public LampSession(Lamp lamp, WledClient client, int failuresUntilUnreachable) {
		this.lamp = lamp;
		this.client = client;
		// The clamp guarantees connect runs at least once, so its result is never null.
		this.failuresUntilUnreachable = Math.max(1, failuresUntilUnreachable);
	}

	public LampStatus status() {
		return status;
	}

	public WledInfo info() {
		return info;
	}

	public NameResolver names() {
		return names;
	}

	/** Prover opptil failuresUntilUnreachable ganger; gir forste vellykkede eller siste resultat. */
	public synchronized Result connect() {
		Result r = null;
		// With the default of 2, two failing attempts whose errors both count raise failures from
		// 0 to 2, which reaches the threshold and marks the lamp UNREACHABLE in a single connect
		// call.
		for (int i = 0; i < failuresUntilUnreachable; i++) {
			r = connectOnce();
			if (r.ok) return r;
		}
		return r;
	}

	private Result connectOnce() {
		try {
			// Uten info: bruk hurtigbufret info for verten, ellers en plassholder.
			if (info == null) {
				WledInfo cached = no.sollavan.nordlys.core.HostInfoCache.get(lamp.host);
				// The placeholder has an empty version, so names are fetched once and then not
				// refetched until info gets a real version.
				info = cached != null ? cached : new WledInfo(lamp.name, lamp.mac, "", 0, null);
			}
			WledState s = client.state();
			// Effekt- og palettnavn hentes pa nytt nar firmwareversjonen endres.
			if (names == null || (!info.version.isEmpty() && !info.version.equals(namesVersion))) {
				try {
					names = new NameResolver(client.effects(), client.palettes());
					namesVersion = info.version.isEmpty() ? "?" : info.version;
					nameFetches++;
				} catch (WledException ignoredToleratedAbove) {
					// Navnene forblir som de var; tilstanden leveres allikevel.
				}
			}
			succeeded();
			return new Result(lamp.id, null, s);
		} catch (WledException e) {
			// Errors that do not count are only logged, so the status is unchanged, but the Result
			// still carries the error.
			if (e.countsAsFailure()) failed(); else recordIgnoredFailure(e);
			return new Result(lamp.id, e);
		}
	}

	/** Send en state-patch. */
	public synchronized Result send(JSONObject patch) {
		try {
			WledState s = client.postState(patch);
			succeeded();
			return new Result(lamp.id, null, s);
		} catch (WledException e) {
			if (e.countsAsFailure()) failed(); else recordIgnoredFailure(e);
			return new Result(lamp.id, e);
		} catch (IllegalArgumentException e) {
			return new Result(lamp.id, e);
		}
	}

	/**
	 * This and the following pass-through methods hold the instance lock but never update status
	 * or failures; exceptions reach the caller directly.
	 */
	public synchronized WledState sendSlow(JSONObject plusmodus) throws WledException {
		return client.postSlowState(plusmodus);
	}

	public synchronized void savePlaylistPreset(JSONObject preset) throws WledException {
		client.savePlaylistPreset(preset);
	}

	public synchronized WledState sendPlaylist(JSONObject playlist) throws WledException {
		return client.postPlaylistState(playlist);
	}

	public synchronized WledState sendCustomPlaylist(JSONObject def) throws WledException {
		return client.postCustomState(def);
	}

	public synchronized JSONObject presets() throws WledException {
		return client.presets();
	}

	public synchronized no.sollavan.nordlys.core.WakeAlarmSync.Status readAlarm(
			LocalDateTime now) throws WledException {
		return no.sollavan.nordlys.core.WakeAlarmSync.read(client, now);
	}

	public synchronized void writeAlarm(no.sollavan.nordlys.core.NameResolver names,
			no.sollavan.nordlys.core.WakeAlarm.Spec spec, Instant nextFire)
			throws WledException {
		no.sollavan.nordlys.core.WakeAlarmSync.write(client, names, spec, nextFire);
	}

	public synchronized void fixClock(Instant instant) throws WledException {
		no.sollavan.nordlys.core.WakeAlarmSync.fixClock(client, instant);
	}

	public synchronized JSONObject config() throws WledException {
		return client.config();
	}

	public synchronized void saveWakePreset(JSONObject alarmPreset) throws WledException {
		client.saveWakePreset(alarmPreset);
	}

	public synchronized void saveLangsamPreset(JSONObject langsomPreset) throws WledException {
		client.saveLangsamPreset(langsomPreset);
	}

	/**
	 * Skriver oppsettsstandardene og venter til cfg bekrefter dem (gamma pa, og ved
	 * skrevet LED-antall ogsa lengden). Kaster WledException hvis de ikke bekreftes.
	 */
	public synchronized boolean applySetupDefaults(int planAntall) throws WledException {
		// Returns false without writing when the payload builder finds nothing to change.
		// Otherwise it posts and then polls cfg until the change is confirmed.
		JSONObject cfg = client.config();
		JSONObject p = no.sollavan.nordlys.core.SetupLampDefaults.payload(cfg, planAntall, true);
		if (p == null) return false; // ingenting a skrive
		client.postSetupDefaults(p, cfg);
		// The LED length is only verified when the payload actually writes hw.led.ins.
		boolean strip = (p.optJSONObject("hw") != null
				&& p.optJSONObject("hw").optJSONObject("led") != null
				&& p.optJSONObject("hw").optJSONObject("led").has("ins"));
		return verifyRecipe(strip, planAntall);
	}

	/** Leser cfg opptil fire ganger med pauser til standardene er bekreftet. */
	private boolean verifyRecipe(boolean strip, int planAntall) throws WledException {
		// Waits come before each read, totalling up to 2.4 seconds over four reads.
		final int[] vente = { 300, 700, 700, 700 };
		for (int i = 0; i < vente.length; i++) {
			try {
				Thread.sleep(vente[i]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupt ends polling early. The interrupt flag is restored, and the method
				// then throws the BAD_RESPONSE below.
				break;
			}
			try {
				JSONObject cfg = client.config();
				boolean ok = no.sollavan.nordlys.core.SetupLampDefaults.colorGammaOn(cfg);
				if (strip) {
					if (no.sollavan.nordlys.core.SetupLampDefaults.firstLen(cfg)
							!= no.sollavan.nordlys.core.SetupLampDefaults.clampCount(planAntall)) ok = false;
				}
				if (ok) return true;
			} catch (WledException e) {
				// Read errors on earlier attempts are swallowed and retried; only an error on the
				// last read propagates unchanged.
				if (i == vente.length - 1) throw e; // siste forsok: feilen gar til kalleren
			}
		}
		throw new WledException(WledException.Kind.BAD_RESPONSE,
				"Setup-Standardwerte nicht übernommen", null);
	}

	/**
	 * Slar pa fargegamma hvis lampen rapporterer gamma og den er av, og venter pa
	 * bekreftelse. Gir false nar ingenting matte skrives.
	 */
	public synchronized boolean ensureColorGamma() throws WledException {
		// Returns false when the lamp does not report gamma or gamma is already on. Otherwise it
		// writes and rechecks after 150, 500 and 500 ms. A config read error inside the loop
		// propagates at once.
		JSONObject cfg = client.config();
		boolean gammaHalt = no.sollavan.nordlys.core.SetupLampDefaults.gammaReported(cfg)
				&& !no.sollavan.nordlys.core.SetupLampDefaults.colorGammaOn(cfg);
		if (!gammaHalt) return false;
		JSONObject p = no.sollavan.nordlys.core.SetupLampDefaults.payload(cfg, 0, false);
		if (p == null) return false;
		client.postSetupDefaults(p, cfg);
		for (int i = 0; i < 3; i++) {
			try { Thread.sleep(i == 0 ? 150 : 500); }
			catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
			if (no.sollavan.nordlys.core.SetupLampDefaults.colorGammaOn(client.config()))
				return true;
		}
		throw new WledException(WledException.Kind.BAD_RESPONSE,
				"Gamma nicht übernommen", null);
	}

	public synchronized void postBootConfig(JSONObject payload) throws WledException {
		client.postBootConfig(payload);
	}

	public synchronized void saveBootPreset(JSONObject body) throws WledException {
		client.saveBootPreset(body);
	}

	public synchronized void saveCustomPreset(JSONObject body) throws WledException {
		client.saveCustomPreset(body);
	}

	public synchronized no.sollavan.nordlys.core.WledInfo identify(String correctionSinceISO)
			throws WledException {
		return client.identify(correctionSinceISO);
	}

	public synchronized no.sollavan.nordlys.core.WledInfo identify() throws WledException {
		return client.identify();
	}

	/** Skriver LED-antallet og oppdaterer info fra cfg nar den kan leses. */
	public synchronized Result setLedCount(int n) {
		try {
			client.setLedCount(n);
			try {
				no.sollavan.nordlys.core.WledInfo c = no.sollavan.nordlys.core.WledClient.identityFromCfg(client.config());
				// The config gives the name and the count; the lamp's own version, MAC and chip stay.
				if (c != null) info = info == null ? c
						: new WledInfo(c.name, info.mac, info.version, c.ledCount, info.arch, info.brand);
				succeeded();
			} catch (WledException ignoredCosmetic) { /* antallet er allerede skrevet */ }
			// The ok Result carries no state.
			return ok();
		} catch (IllegalArgumentException e) {
			return new Result(lamp.id, e);
		} catch (WledException e) {
			failed();
			return new Result(lamp.id, e);
		}
	}

	/**
	 * Uses the same failure accounting as connect but rethrows instead of wrapping the error in a
	 * Result.
	 */
	public synchronized WledState readState() throws WledException {
		try {
			WledState s = client.state();
			succeeded();
			return s;
		} catch (WledException e) {
			if (e.countsAsFailure()) failed(); else recordIgnoredFailure(e);
			throw e;
		}
	}

	private void succeeded() {
		// Both fields change together under statusLock, so readers never see a reset count with an
		// old status.
		synchronized (statusLock) {
			failures = 0;
			status = LampStatus.CONNECTED;
		}
	}

	/** Markerer en lampe som fortsatt soker som tilkoblet. */
	public void noteReached() {
		synchronized (statusLock) {
			// Only a lamp still SEARCHING is promoted; CONNECTED and UNREACHABLE are left as they
			// are.
			if (status == LampStatus.SEARCHING) {
				failures = 0;
				status = LampStatus.CONNECTED;
			}
		}
	}

	/** Markerer en lampe som fortsatt soker som utilgjengelig. */
	public void giveUp() {
		synchronized (statusLock) {
			if (status == LampStatus.SEARCHING) status = LampStatus.UNREACHABLE;
		}
	}

	private void failed() {
		synchronized (statusLock) {
			failures++;
			// Uses >=, so further failures after the threshold keep the lamp UNREACHABLE until a
			// success resets the count.
			if (failures >= failuresUntilUnreachable) status = LampStatus.UNREACHABLE;
		}
	}

	/** Feil som ikke teller mot statusen logges bare. */
	private void recordIgnoredFailure(WledException e) {
		CrashLog.record(e);
	}

	/**
	 * Package-private counter read without a lock; it increases once per successful name fetch.
	 */
	int nameFetches() {
		return nameFetches;
	}

	private Result ok() {
		return new Result(lamp.id, null);
	}

	/**
	 * ok is derived solely from error being null; state is null on errors and also for
	 * setLedCount's ok Result.
	 */
	public static final class Result {
		public final String lampId;
		public final boolean ok;
		public final Exception error;   // WledException eller IllegalArgumentException
		public final WledState state;   // tilstand ved suksess, ellers null

		Result(String lampId, Exception error) {
			this(lampId, error, null);
		}

		Result(String lampId, Exception error, WledState state) {
			this.lampId = lampId;
			this.ok = error == null;
			this.error = error;
			this.state = state;
		}
	}
}
