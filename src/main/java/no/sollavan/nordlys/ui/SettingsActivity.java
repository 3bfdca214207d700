/*
 * Hosts the settings screen in the base activity's content area and asks it to refresh through
 * onShown whenever onChanged fires.
 */
package no.sollavan.nordlys.ui;

import android.os.Bundle;

import no.sollavan.nordlys.R;

/**
 * The settings screen — a thin host for {@link SettingsScreen} that
 * refreshes the screen when the lamp set changes.
 */
public final class SettingsActivity extends BaseActivity {

    private SettingsScreen screen;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        title(getString(R.string.settings), true, false);
        screen = new SettingsScreen(this, content);
    }

    @Override public void onChanged() {
        // The null check covers onChanged arriving before onCreate has assigned screen.
        if (screen != null) screen.onShown();
    }
}
