/*
 * Stores string values in the app's private preferences file "nordlys". get returns null for a
 * missing key, and put uses apply(), so the write to disk happens asynchronously.
 */
package no.sollavan.nordlys.core;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistenz über SharedPreferences für Android. */
public final class PrefsKeyValueStore implements KeyValueStore {
    private final SharedPreferences prefs;

    public PrefsKeyValueStore(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences("nordlys", Context.MODE_PRIVATE);
    }

    @Override public String get(String key) { return prefs.getString(key, null); }

    @Override public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
