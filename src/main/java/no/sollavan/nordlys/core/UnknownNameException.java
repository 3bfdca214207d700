/*
 * Unchecked exception that records which kind of name was missing and the name itself. WakeAlarm
 * throws it when the effect named Solid cannot be resolved.
 */
package no.sollavan.nordlys.core;

/**
 * Programmierfehler beim Bau eines Payloads: Effekt oder Palette zum angefragten Namen ist
 * auf dem Controller nicht vorhanden. Bewusst eine unchecked Exception.
 */
public final class UnknownNameException extends RuntimeException {

    public enum Kind { EFFECT, PALETTE }

    public final Kind kind;
    public final String name;

    public UnknownNameException(Kind kind, String name) {
        super(kind + " not on device: " + name);
        this.kind = kind;
        this.name = name;
    }
}
