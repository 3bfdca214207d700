/*
 * The string key-value backend that the stores persist through. PrefsKeyValueStore is the app's
 * implementation; LampStore, RecipeStore, LampMemory, CrashLog and NordlichtLangsam only see this
 * interface.
 */
package no.sollavan.nordlys.core;

/** Plain string persistence: one value per key. */
public interface KeyValueStore {
    /** The stored value, or null when the key is absent. */
    String get(String key);

    /** Stores the value; null removes the key. */
    void put(String key, String value);
}
