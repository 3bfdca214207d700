/*
 * Sets the process up at start in a fixed order: crash log with the version string, widget log,
 * text and UI helpers, the watchdog, and finally two background jobs on the controller's io
 * executor that gather ANR exit information and render all widgets. It remembers the night-mode
 * bits and the primary locale so that a configuration change re-renders the widgets only when one
 * of those two has changed.
 */
package no.sollavan.nordlys.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.PrefsKeyValueStore;
import no.sollavan.nordlys.core.Txt;
import no.sollavan.nordlys.ui.T;
import no.sollavan.nordlys.widget.WidgetLog;
import no.sollavan.nordlys.widget.WidgetUpdater;

/** Application: Crash-Log, Watchdog, ANR-Auswertung und Widget-Rendering beim Start. */
public final class NordlysApp extends Application {
    private int night;
    private Locale locale;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null when the package lookup fails; CrashLog.install then receives null.
        String appVersion = null;
        try {
            PackageInfo pi = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            appVersion = pi.versionName + " (" + pi.versionCode + ")";
        } catch (Exception ignored) {
        }
        // Installed before anything else that can fail, since the catch below records through
        // CrashLog.
        CrashLog.install(this, appVersion);
        WidgetLog.init(this);
        // Only the night-mode bits of uiMode are kept, for the comparison in
        // onConfigurationChanged.
        night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        locale = getResources().getConfiguration().getLocales().get(0);
        Txt.use(new AndroidTexts(this));
        T.init(this);
        /** Unter Robolectric keinen Watchdog starten. */
        if (!"robolectric".equals(Build.FINGERPRINT))
            MainWatchdog.start();
        // A failure to obtain the controller or to queue the jobs is recorded but does not stop
        // application start.
        try {
            Controller c = Controller.get(this);
            c.io.execute(() -> AnrExitInfo.collect(this, new PrefsKeyValueStore(this)));
            c.io.execute(() -> WidgetUpdater.renderAll(this));
        } catch (RuntimeException e) {
            CrashLog.record(e);
        }
    }

    /** Wechsel von Nachtmodus oder Sprache rendern die Widgets neu. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int nightNow = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Locale localeNow = newConfig.getLocales().get(0);
        // Other changes, such as rotation or font scale, return here without any widget work.
        if (nightNow == night && localeNow.equals(locale)) return;
        night = nightNow;
        locale = localeNow;
        Controller.get(this).io.execute(() -> WidgetUpdater.renderAll(this));
    }
}
