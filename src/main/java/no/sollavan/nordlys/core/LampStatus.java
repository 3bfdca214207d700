package no.sollavan.nordlys.core;

/** Forbindelsestilstand for en lampe. */
public enum LampStatus {
	/** Ingen forbindelse bekreftet enna. */
	SEARCHING,
	/** Lampen svarte pa siste kontakt. */
	CONNECTED,
	/** Lampen svarer ikke. */
	UNREACHABLE
}
