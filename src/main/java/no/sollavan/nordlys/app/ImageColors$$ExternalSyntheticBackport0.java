/*
 * Declares an empty final class with no fields or methods.
 */
package no.sollavan.nordlys.app;

public final class ImageColors$$ExternalSyntheticBackport0 {}
