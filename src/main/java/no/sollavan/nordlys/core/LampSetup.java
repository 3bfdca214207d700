/*
 * Adds a lamp from user-typed host text. The input is normalized by HostInput.parse, and a client
 * created for that host identifies the device, optionally with a password. The identity is then
 * stored through store.upsert, and the stored Lamp is returned. Identification errors propagate
 * before anything is stored.
 */
package no.sollavan.nordlys.core;

/**
 * Legger til lamper fra manuelt oppgitt host og lagrer dem via upsert.
 */
public final class LampSetup {

	/** Lager en WledClient mot en host. */
	public interface ClientFactory {
		WledClient create(String host);
	}

	private final LampStore store;
	private final ClientFactory clients;

	public LampSetup(LampStore store, ClientFactory clients) {
		this.store = store;
		this.clients = clients;
	}

	public Lamp addByHost(String input) throws WledException {
		return addByHost(input, null);
	}

	/** Tolker hosten, identifiserer lampen og lagrer den. */
	public Lamp addByHost(String input, String passord) throws WledException {
		String host = no.sollavan.nordlys.core.HostInput.parse(input);
		WledInfo info = clients.create(host).identify(passord);
		return store.upsert(host, info);
	}
}
