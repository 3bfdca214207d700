/*
 * Lists the bottom navigation destinations, each with a label string and an icon, and maps a
 * stored name back to one of them.
 */
package no.sollavan.nordlys.ui;

import no.sollavan.nordlys.R;

/** Bottom navigation destinations. */
public enum Tab {
    START(R.string.nav_start, R.drawable.ic_nav_home),
    SCENES(R.string.nav_scenes, R.drawable.ic_nav_scenes),
    RELIEF(R.string.nav_relief, R.drawable.ic_nav_relief),
    ALARM(R.string.nav_alarm, R.drawable.ic_alarm),
    SETTINGS(R.string.nav_settings, R.drawable.ic_settings);

    public final int label, icon;

    Tab(int label, int icon) {
        this.label = label;
        this.icon = icon;
    }

    public static Tab from(String s) {
        // Null or unknown names fall back to START; valueOf is case-sensitive, so "scenes" also
        // yields START.
        if (s == null) return START;
        try { return valueOf(s); } catch (IllegalArgumentException e) { return START; }
    }
}
