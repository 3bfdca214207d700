/*
 * Runs network service discovery for lamps and probes each newly seen host on the io executor,
 * recording a status string per host. found drives the listed rows, and lamps holds the hosts that
 * produced a Lamp, which decides whether Next is enabled. Every state change ends in render, which
 * rebuilds the body from scratch into one of three states: devices listed, still searching, or no
 * lamp found with troubleshooting hints. Discovery restarts on every onStartWork, which clears
 * found and rearms the timeout; the timeout only changes the screen while found is empty.
 */
package no.sollavan.nordlys.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSetup;
import no.sollavan.nordlys.core.NsdDiscovery;
import no.sollavan.nordlys.core.RecipeLook;
import no.sollavan.nordlys.core.WledClient;
import no.sollavan.nordlys.core.WledException;

// Searches the network for WLED lamps, probes each device as it is found and
// lists the outcome; the CTA is enabled once at least one lamp is connected.
public final class SearchActivity extends BaseActivity implements NsdDiscovery.Listener {

    // 12 s → "no lamp found" + troubleshoot
    private static final long EMPTY_AFTER_MS = 12_000;

    // host -> status text, null while probing
    private final Map<String, String> found = new LinkedHashMap<>();
    /**
     * Keyed by the same host strings as found, and filled by successful probes or manual entry.
     * Its entries for hosts in found give the connected count in the headline, and its size gates
     * Next. start never clears it.
     */
    private final Map<String, Lamp> lamps = new LinkedHashMap<>();

    /**
     * Bound to the main looper so the timeout runnable runs on the same thread that reads and
     * writes found and timedOut.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NsdDiscovery nsd;
    /**
     * Set by the timeout or by onError, and only consulted when found is empty.
     */
    private boolean timedOut;

    private SkyView hero;
    private TextView headline;
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        title(getString(R.string.search_lamps), ctl.allLamps().size() > 0, false);
        barAction(R.drawable.ic_settings, getString(R.string.settings),
                v -> go(SettingsActivity.class, null));

        // The frame clips the sky painter to its rounded card outline.
        FrameLayout heroFrame = new FrameLayout(this);
        heroFrame.setClipToOutline(true);
        heroFrame.setBackground(T.cardBg(28, this));
        hero = sky().nightWindow(22);
        heroFrame.addView(hero);
        content.addView(heroFrame, T.lpMargins(this,
                ViewGroup.LayoutParams.MATCH_PARENT, T.dp(this, 230), 0, 4, 0, 0));

        headline = T.text(this, T.Type.DISPLAY_S, T.ON_SURFACE, "");
        // keep the search state perceivable via talkback when it updates
        headline.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(headline, T.lpMargins(this,
                ViewGroup.LayoutParams.MATCH_PARENT, -2, 4, 24, 0, 16));

        body = T.column(this);
        content.addView(body, T.lp(ViewGroup.LayoutParams.MATCH_PARENT, -2));

        // Discovery is only created here. It starts in start(), so this render draws the searching
        // state, because found is empty and timedOut is false.
        nsd = new NsdDiscovery(this, this);
        render();
    }

    @Override protected void onStartWork() {
        // restart discovery every time the screen starts
        start();
    }

    private void start() {
        timedOut = false;
        found.clear();
        // Stopped before starting so that each call begins a fresh discovery.
        nsd.stop();
        nsd.start();
        // Passing a null token drops every pending callback, so a repeated start never leaves two
        // timeouts armed.
        handler.removeCallbacksAndMessages(null);
        // If found is still empty when this fires, render switches to the no-lamp-found state. If
        // devices were found, the list is simply redrawn.
        handler.postDelayed(() -> {
            timedOut = true;
            render();
        }, EMPTY_AFTER_MS);
        render();
    }

    @Override protected void onDestroy() {
        // Dropping the pending timeout here keeps it from rendering into a destroyed activity.
        if (nsd != null) nsd.stop();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---- NsdDiscovery.Listener ----------------------------------------------
    // Views are only touched on the main thread; errors are recorded, not thrown

    @Override public void onFound(String name, String host) {
        // All work on found and the views is posted to the main thread.
        runOnUiThread(() -> {
            try {
                if (isFinishing() || isDestroyed()) return;
                // Repeated reports of the same host are ignored, so each host is probed once per
                // search. After start clears found, a host can be probed again.
                if (found.containsKey(host)) return;
                // A null status marks the host as still being probed. It renders with a searching
                // dot and the checking label.
                found.put(host, null); // probing
                render();
                // probing is blocking network I/O, so it runs on the io executor
                ctl.io.execute(() -> {
                    Lamp lamp = null;
                    String status;
                    try {
                        // Failures map to statuses. BAD_RESPONSE becomes not WLED and any other
                        // WledException becomes unreachable. IllegalArgumentException becomes
                        // invalid address, and anything else is logged and shown as unreachable.
                        lamp = new LampSetup(ctl.lamps, WledClient::new).addByHost(host, name);
                        status = getString(R.string.status_connected);
                    } catch (WledException e) {
                        status = getString(e.kind == WledException.Kind.BAD_RESPONSE
                                ? R.string.search_no_wled : R.string.status_unreachable);
                    } catch (IllegalArgumentException e) {
                        status = getString(R.string.search_invalid_address);
                    } catch (Exception e) {
                        CrashLog.record(e);
                        status = getString(R.string.status_unreachable);
                    }
                    // lamp and status are reassigned inside the try, and a lambda can only capture
                    // effectively final variables, so they are copied first.
                    Lamp l = lamp;
                    String s = status;
                    runOnUiThread(() -> {
                        try {
                            // The activity may have finished while the probe ran; in that case the
                            // result is dropped.
                            if (isFinishing() || isDestroyed()) return;
                            // This replaces the null placeholder. If start cleared found
                            // meanwhile, the host is added again with this result.
                            found.put(host, s); // resolve the entry
                            if (l != null) {
                                lamps.put(host, l);
                                ctl.lampsChanged();
                            } else {
                                lamps.remove(host);
                            }
                            render();
                        } catch (RuntimeException e) { CrashLog.record(e); }
                    });
                });
            } catch (RuntimeException e) { CrashLog.record(e); }
        });
    }

    @Override public void onError(String message) {
        runOnUiThread(() -> {
            // An error is handled like the timeout. It only changes the screen while nothing has
            // been found.
            timedOut = true; // stop the spinner, offer "search again"
            render();
        });
    }

    // ---- render ---------------------------------------------------------------

    private void render() {
        // Rendering errors are recorded instead of crashing discovery callbacks.
        try { renderNow(); } catch (RuntimeException e) { CrashLog.record(e); }
    }

    private void renderNow() {
        // Every render discards and rebuilds all rows, so row views never carry state between
        // renders.
        body.removeAllViews();
        int known = 0;
        for (String h : found.keySet()) if (lamps.containsKey(h)) known++;

        if (!found.isEmpty()) {
            // at least one device found: list each with its probe status
            SkyPainter.Spec ambient = Looks.of(ctl.recipe("nordlicht_gruen"));
            ambient.pattern = RecipeLook.Pattern.BREATHE;
            ambient.bri = 0.25f;
            ambient.sx = 20;
            hero.setSpec(ambient);

            // The plural form is picked by found.size(), with the arguments connected and found;
            // for example 1 of 3 when one of three hosts produced a lamp.
            headline.setText(getResources().getQuantityString(
                    R.plurals.search_connected_of, found.size(), known, found.size()));

            LinearLayout list = T.column(this);
            list.setBackground(T.cardBg(20, this));
            int i = 0;
            for (Map.Entry<String, String> e : found.entrySet()) {
                // The index check puts a divider before every row except the first.
                if (i++ > 0) list.addView(T.divider(this));
                Lamp l = lamps.get(e.getKey());
                LinearLayout row = T.column(this);
                row.setPadding(T.dp(this, 18), T.dp(this, 12),
                        T.dp(this, 18), T.dp(this, 12));
                TextView name = T.text(this, T.Type.TITLE_M,
                        T.ON_SURFACE, l != null ? l.name : getString(R.string.wled_device));
                row.addView(name);
                TextView host = T.text(this, T.Type.BODY_M,
                        T.ON_SURFACE_VARIANT, e.getKey());
                row.addView(T.tnum(host), T.lpMargins(this,
                        ViewGroup.LayoutParams.MATCH_PARENT, -2, 0, 2, 0, 6));
                LinearLayout statusRow = T.row(this);
                StatusDot dot = new StatusDot(this);
                // A null status gives the searching dot. A resolved status with a Lamp gives
                // LIGHT, and a resolved status without one (a failed probe) gives GREY.
                dot.set(e.getValue() == null ? StatusDot.Kind.SEARCHING
                        : (l != null ? StatusDot.Kind.LIGHT : StatusDot.Kind.GREY),
                        T.PRIMARY);
                statusRow.addView(dot, T.lpMargins(this, -2, -2, 0, 0, 8, 0));
                statusRow.addView(T.text(this, T.Type.LABEL_M,
                        T.ON_SURFACE_VARIANT,
                        e.getValue() == null ? getString(R.string.checking) : e.getValue()));
                row.addView(statusRow);
                // one spoken unit for TalkBack, not three orphan text runs
                row.setContentDescription((l != null ? l.name : getString(R.string.wled_device))
                        + ", " + e.getKey() + ", "
                        + (e.getValue() == null ? getString(R.string.checking_spoken) : e.getValue()));
                list.addView(row);
            }
            body.addView(list, T.lp(ViewGroup.LayoutParams.MATCH_PARENT, -2));

            // Enabled once at least one lamp is connected.
            Button next = T.button(this, T.Btn.FILLED,
                    getString(R.string.action_next), 0);
            // Next stays disabled until lamps holds at least one entry, even if probes have
            // finished.
            T.enable(next, !lamps.isEmpty());
            next.setOnClickListener(v -> done());
            body.addView(next, T.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                    T.dp(this, 56), 0, 24, 0, 0));
            otherWays();
            return;
        }

        // Nothing found yet and no timeout or error, so the searching state is shown.
        if (!timedOut) {
            SkyPainter.Spec ambient = Looks.of(ctl.recipe("nordlicht_gruen"));
            ambient.pattern = RecipeLook.Pattern.BREATHE;
            ambient.bri = 0.15f;
            ambient.sx = 20;
            hero.setSpec(ambient);

            headline.setText(getString(R.string.searching_lamps));
            LinearLayout searching = T.row(this);
            StatusDot dot = new StatusDot(this);
            dot.set(StatusDot.Kind.SEARCHING, 0);
            searching.addView(dot, T.lpMargins(this, -2, -2, 4, 0, 10, 0));
            searching.addView(T.text(this, T.Type.BODY_M,
                    T.ON_SURFACE_VARIANT, getString(R.string.searching_wifi)));
            body.addView(searching,
                    T.lpMargins(this, -1, -2, 0, 0, 0, 24));
            otherWays();
            return;
        }

        // Reached only when found is empty and timedOut is set.
        SkyPainter.Spec ambient = Looks.of(ctl.recipe("nordlicht_gruen"));
        ambient.on = false;
        hero.setSpec(ambient);

        headline.setText(getString(R.string.no_lamp_found));

        String[] checks = {
                getString(R.string.check_power),
                getString(R.string.check_same_wifi),
                getString(R.string.check_24ghz)
        };
        LinearLayout list = T.column(this);
        for (String line : checks) {
            LinearLayout row = T.row(this);
            ImageView icon = new ImageView(this);
            icon.setImageResource(R.drawable.ic_check);
            icon.setImageTintList(ColorStateList
                    .valueOf(T.ON_SURFACE_VARIANT));
            row.addView(icon, T.lpMargins(this, T.dp(this, 20),
                    T.dp(this, 20), 0, 0, 12, 0));
            row.addView(T.text(this, T.Type.BODY_L,
                    T.ON_SURFACE, line),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            list.addView(row, T.lpMargins(this, -1, -2, 0, 0, 0, 10));
        }
        body.addView(list);

        Button again = T.button(this, T.Btn.FILLED,
                getString(R.string.search_again), R.drawable.ic_refresh);
        // start resets timedOut and found, so the screen returns to the searching state.
        again.setOnClickListener(v -> start());
        body.addView(again, T.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                T.dp(this, 56), 0, 14, 0, 0));
        otherWays();
    }

    /** The non-primary setup routes, one tap away on every state. */
    private void otherWays() {
        TextView ways = T.text(this, T.Type.LABEL_L,
                T.PRIMARY, getString(R.string.setup_other_ways));
        ways.setTag("search_other_ways");
        ways.setGravity(Gravity.CENTER_HORIZONTAL);
        ways.setPadding(0, T.dp(this, 16), 0, T.dp(this, 8));
        T.clickable(ways, T.rect(0, 8, this), 0f);
        // The guide route starts SetupActivity directly with the setup_start_guide extra, while
        // the new-lamp route goes through go without extras.
        ways.setOnClickListener(v -> Dialogs.sheet(this, getString(R.string.setup_other_ways),
                Arrays.asList(
                        new Dialogs.SheetItem(R.drawable.ic_add,
                                getString(R.string.setup_new_lamp), false,
                                () -> go(SetupActivity.class, null)),
                        new Dialogs.SheetItem(R.drawable.ic_settings,
                                getString(R.string.setup_alt_guide), false,
                                () -> startActivity(new Intent(this, SetupActivity.class)
                                        .putExtra("setup_start_guide", true))),
                        new Dialogs.SheetItem(R.drawable.ic_edit,
                                getString(R.string.enter_ip_manually), false, this::manual))));
        body.addView(ways, T.lpMargins(this, -1, -2, 0, 8, 0, 0));
    }

    private void manual() {
        // A lamp entered by hand goes into both maps with a connected status, so Next is enabled
        // on this render. Because the key is its host, a later discovery of the same host is
        // ignored.
        Looks.ipDialog(this, null, l -> {
            lamps.put(l.host, l);
            found.put(l.host, getString(R.string.status_connected));
            render();
        });
    }

    private void done() {
        // hand off to Home as a fresh task
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Intentionally empty: this screen re-renders only from its own discovery, probe and timeout
     * events.
     */
    @Override public void onChanged() { }
}
