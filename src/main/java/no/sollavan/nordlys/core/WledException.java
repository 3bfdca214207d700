/*
 * A failed request to a lamp, by kind: UNREACHABLE (no connection: refused, no route, unknown
 * host), TIMEOUT (no answer in time), HTTP (the lamp answered with an error status, kept in
 * httpStatus; 401 means the lamp's settings are locked) and BAD_RESPONSE (the answer is not the
 * JSON a lamp gives). isNetwork and isTransient describe the cause; countsAsFailure says whether
 * the error speaks against the lamp being usable, which an HTTP 4xx answer does not.
 */
package no.sollavan.nordlys.core;

/** Error talking to a lamp. */
public final class WledException extends Exception {

    public enum Kind { UNREACHABLE, TIMEOUT, HTTP, BAD_RESPONSE }

    public final Kind kind;
    /** The HTTP status for kind HTTP, else 0. */
    public final int httpStatus;

    public WledException(Kind kind, String message, Throwable cause) {
        this(kind, 0, message, cause);
    }

    WledException(Kind kind, int httpStatus, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.httpStatus = httpStatus;
    }

    /** No connection or no answer in time. */
    public boolean isNetwork() {
        return kind == Kind.UNREACHABLE || kind == Kind.TIMEOUT;
    }

    /** May go away on its own: a timeout or a busy lamp (HTTP 5xx). */
    public boolean isTransient() {
        return kind == Kind.TIMEOUT || (kind == Kind.HTTP && httpStatus >= 500);
    }

    /** Everything but a 4xx answer, which shows the lamp is there and refused this one request. */
    public boolean countsAsFailure() {
        return kind != Kind.HTTP || httpStatus >= 500;
    }
}
