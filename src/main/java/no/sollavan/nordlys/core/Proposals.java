/*
 * Collects fixed product settings used elsewhere in the app: timer choices, send and transition
 * defaults, color and palette choices, and widget favorites. Only customLabel() runs code, and it
 * reads a string resource through Txt.
 */
package no.sollavan.nordlys.core;

import java.util.List;

import no.sollavan.nordlys.R;

/** Festgelegte Produktkonstanten der App. */
public final class Proposals {

    private Proposals() {
    }

    /** Kurzname für die App-Oberfläche. */
    public static final String SHORT_NAME_REINEBRINGEN = "Reine";

    /** Bezeichnung der eigenen Einstellung aus den String-Ressourcen. */
    public static String customLabel() {
        return Txt.get(R.string.custom_setting);
    }

    /** Wählbare Timer-Stufen. */
    public static final int[] TIMER_STEPS = {0, 15, 30, 60, 90};

    public static final boolean TIMER_TURNS_ON_WITH_LAST_RECIPE = true;

    public static final int FAILURES_UNTIL_UNREACHABLE = 2;  // Fehlversuche, bis eine Lampe als unerreichbar gilt
    public static final long SEND_THROTTLE_MS = 150L;        // Mindestabstand zwischen Sends
    public static final int TRANSITION_DEFAULT = 7;          // WLED-Übergang in 100-ms-Einheiten (700 ms)
    public static final int NIGHTLIGHT_MODE = 1;             // WLED nl.mode
    public static final boolean SHARED_SLIDERS = true;       // die Regler gelten für alle Lampen
    public static final boolean SHOW_CUSTOM_SETTING = true;  // "eigene" als sichtbare Einstellung

    /** Max. Lampen bei segmentiertem Betrieb. */
    public static final int SEGMENTED_MAX_LAMPS = 3;

    /**
     * Six RRGGBB values without a leading #, the form Recipe.normalizeHex() returns. Entry i is
     * named by CURATED_NAMES[i], so both arrays must keep the same length and order.
     */
    public static final String[] CURATED_HEX = {"00FF60","2DE08F","00D2C8","3FA9F5","8C5CFF","E06BC8"};
    /** String-IDs der Farbnamen; Index passt zu CURATED_HEX. */
    public static final int[] CURATED_NAMES = {
            R.string.color_aurora_green,
            R.string.color_mint,
            R.string.color_turquoise,
            R.string.color_ice_blue,
            R.string.color_violet,
            R.string.color_polar_pink};

    /** Auswählbare WLED-Paletten. */
    public static final String[] PICKABLE_PALETTES =
            {"Aurora", "Aurora 2", "Ocean", "Atlantica", "Breeze", "Sunset"};

    /**
     * An immutable list built with List.of; adding or removing entries throws at runtime.
     */
    public static final List<String> WIDGET_FAVORITES =
            List.of("nordlicht_gruen", "nordlicht_violett", "nordlicht_baender");
}
