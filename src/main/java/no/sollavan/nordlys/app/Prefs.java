/*
 * Singleton over the private SharedPreferences file "nordlys.ui". Each setting is a getter and
 * setter pair: the getter supplies a default when the key is absent, and many setters clamp their
 * value to a valid range first. Per-lamp and per-widget settings share one file by prefixing the
 * key with the device key or the widget id. All writes use apply(), which updates the in-memory
 * values at once and persists them in the background.
 */
package no.sollavan.nordlys.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.SetupLampDefaults;
import no.sollavan.nordlys.core.WakeAlarm;

/** UI-Zustand als Schluessel-Wert-Ablage in den SharedPreferences "nordlys.ui".
 *    • {@code selection} = aktive Auswahl (Standard "*")
 *    • {@code transition} = Uebergangsdauer in Schritten (Standard 7) */
public final class Prefs {

    /**
     * instance and appCtx are only accessed inside the synchronized get.
     */
    private static Prefs instance;
    private static android.content.Context appCtx;
    private final SharedPreferences prefs;

    private Prefs(Context ctx) {
        // The application context is used so that the instance never holds on to an activity.
        prefs = ctx.getApplicationContext()
                .getSharedPreferences("nordlys.ui", Context.MODE_PRIVATE);
    }

    public static synchronized Prefs get(Context ctx) {
        Context a = ctx.getApplicationContext();
        // A new instance is built whenever the application context differs from the cached one,
        // not only on first use.
        if (instance == null || appCtx != a) { appCtx = a; instance = new Prefs(a); }
        return instance;
    }

    /** Aktive Auswahl; Standard "*". */
    public String selection() { return prefs.getString("selection", "*"); }
    public void selection(String key) { prefs.edit().putString("selection", key).apply(); }

    /** Uebergangsdauer 0–30 Schritte. */
    public int transition() { return prefs.getInt("transition", 7); }
    public void transition(int steps) {
        // Example: 45 is stored as 30 and −3 as 0; the getter returns the stored value unchanged.
        prefs.edit().putInt("transition", Math.max(0, Math.min(30, steps))).apply();
    }

    /** Vorschau beim Bearbeiten mitbewegen. Default: an. */
    public boolean movePreviews() { return prefs.getBoolean("movePreviews", true); }
    public void movePreviews(boolean keep) {
        prefs.edit().putBoolean("movePreviews", keep).apply();
    }

    /** Automatisch suchen. Default: an. */
    public boolean autoSearch() { return prefs.getBoolean("autoSearch", true); }
    public void autoSearch(boolean on) {
        prefs.edit().putBoolean("autoSearch", on).apply();
    }

    /** Beim Einschalten das Nordlicht setzen. Default: an. */
    public boolean bootNordlicht() { return prefs.getBoolean("bootNordlicht", true); }
    public void bootNordlicht(boolean on) {
        prefs.edit().putBoolean("bootNordlicht", on).apply();
    }

    /** Letzte im Setup-Assistenten gewaehlte LED-Anzahl. */
    public int setupLedCount() {
        // The default of 13 passes through clampCount as well, so reads obey the same bounds as
        // writes.
        return SetupLampDefaults.clampCount(prefs.getInt("setupLedCount", 13));
    }

    public void setupLedCount(int count) {
        prefs.edit().putInt("setupLedCount", SetupLampDefaults.clampCount(count)).apply();
    }

    /** Ausstehender Startzustand je Lampe; null entfernt den Eintrag. */
    public String bootPending(String deviceKey) {
        return prefs.getString("bootPending." + deviceKey, null);
    }
    /**
     * A null state removes the key instead of storing a value, so bootPending returns null again.
     */
    public void bootPending(String deviceKey, String stateJson) {
        if (stateJson == null) {
            prefs.edit().remove("bootPending." + deviceKey).apply();
        } else {
            prefs.edit().putString("bootPending." + deviceKey, stateJson).apply();
        }
    }

    /** Gamma-Pruefung je Lampe bereits erfolgt? */
    public boolean gammaChecked(String deviceKey) {
        return prefs.getBoolean("gammaChecked." + deviceKey, false);
    }
    public void gammaChecked(String deviceKey, boolean done) {
        prefs.edit().putBoolean("gammaChecked." + deviceKey, done).apply();
    }

    /** UI-Farbschema (Hell/Dunkel/System); unbekannte Werte ergeben SYSTEM. */
    public Appearance appearance() {
        try {
            // valueOf throws IllegalArgumentException for any stored name that is not an enum
            // constant; this is caught and mapped to SYSTEM.
            return Appearance.valueOf(
                    prefs.getString("appearance", Appearance.SYSTEM.name()));
        } catch (IllegalArgumentException e) { return Appearance.SYSTEM; }
    }
    public void appearance(Appearance a) {
        prefs.edit().putString("appearance", a.name()).apply();
    }

    public enum Appearance { SYSTEM, LIGHT, DARK }

    /** Gewaehltes Relief je Lampe; null = keine Wahl gespeichert. */
    public String lampRelief(String deviceKey) {
        return prefs.getString("lampRelief." + deviceKey, null);
    }
    public void lampRelief(String deviceKey, String relief) {
        prefs.edit().putString("lampRelief." + deviceKey, relief).apply();
    }

    /** Geschwindigkeit eigener Rezepte je Lampe; Standard 10. */
    public int customSpeed(String deviceKey) {
        // The getter does not clamp; only values written through the setter pass through
        // clampSpeed.
        return prefs.getInt("customSpeed." + deviceKey, 10);
    }
    public void customSpeed(String deviceKey, int speed) {
        prefs.edit().putInt("customSpeed." + deviceKey,
                CustomRecipes.clampSpeed(speed)).apply();
    }

    /** Ereignisintervall der Aurora; null wird als NORMAL gespeichert. */
    public CustomRecipes.EventInterval auroraInterval() {
        return CustomRecipes.EventInterval.fromKey(prefs.getString("auroraInterval", null));
    }
    public void auroraInterval(CustomRecipes.EventInterval interval) {
        // Null is replaced by NORMAL before writing, so the stored key is always that of a real
        // constant.
        CustomRecipes.EventInterval selected =
                interval == null ? CustomRecipes.EventInterval.NORMAL : interval;
        prefs.edit().putString("auroraInterval", selected.key).apply();
    }

    /** Einzellampen-Bereich aufgeklappt? Default: zu. */
    public boolean perLampOpen() { return prefs.getBoolean("perLampOpen", false); }
    /**
     * The flag is stored as given: passing true makes perLampOpen() return true.
     */
    public void perLampOpen(boolean hidden) {
        prefs.edit().putBoolean("perLampOpen", hidden).apply();
    }

    /** Ziel eines Widgets; null = unbekannt. */
    public String widgetTarget(int appWidgetId) {
        // Keyed by widget id as "widget.<id>"; forgetWidget removes the same key.
        return prefs.getString("widget." + appWidgetId, null);
    }
    public void widgetTarget(int appWidgetId, String key) {
        prefs.edit().putString("widget." + appWidgetId, key).apply();
    }
    public void forgetWidget(int appWidgetId) {
        prefs.edit().remove("widget." + appWidgetId).apply();
    }

    /** Weckzeitpunkt + Licht. */
    public WakeAlarm.Spec alarm() { return WakeAlarm.Spec.fromJson(prefs.getString("alarm", null)); }
    public void alarm(WakeAlarm.Spec spec) {
        // Stored as the JSON string form of the spec; spec must not be null.
        prefs.edit().putString("alarm", spec.toJson().toString()).apply();
    }

    /** Vom Wecker genutzte Lampen; {@code null} = nie gespeichert. */
    public Set<String> alarmLamps() {
        // The set returned by SharedPreferences must not be modified by callers.
        return prefs.getStringSet("alarmLamps", null);
    }
    public void alarmLamps(Set<String> macs) {
        // Stored as a copy in a new HashSet; a null argument makes that constructor throw.
        prefs.edit().putStringSet("alarmLamps", new HashSet<>(macs)).apply();
    }

    /** Blitzmodus der Kamera, 0–2. */
    public int cameraFlash() { return prefs.getInt("cameraFlash", 0); }
    public void cameraFlash(int mode) {
        // Clamped to 0..2, e.g. 5 is stored as 2.
        prefs.edit().putInt("cameraFlash", Math.max(0, Math.min(2, mode))).apply();
    }
}
