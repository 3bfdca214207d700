/*
 * Shows a per-lamp firmware panel inside Dialogs.info(): installed version, chip, a release check,
 * and links to release notes and the lamp's update page. Two mutable fields drive everything. info
 * is first taken from the session cache and then replaced by a fresh read from the lamp; latest is
 * set by a release check. render() rebuilds every text and visibility from those two whenever
 * either changes. Both asynchronous callbacks return early if the activity is finishing or
 * destroyed, so views of a closed screen are never touched.
 */
package no.sollavan.nordlys.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.app.Firmware;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.WledInfo;

/**
 * Firmware info for a lamp: shows the installed WLED version and the chip the lamp runs,
 * checks for a newer release and hands the release notes or the lamp's update page off to the
 * browser.
 */
final class FirmwareDialog {

    private final Activity activity;
    private final Controller ctl;
    private final Lamp lamp;

    /**
     * Created in open(); render() and runCheck() rely on open() having run first.
     */
    private TextView version, chip, status, major, hint, brand;
    private Button check, notes;
    /**
     * info stays null if neither the cache nor the read supplies one; latest is null until a check
     * returns a release.
     */
    private WledInfo info;
    private Firmware.Latest latest;

    private FirmwareDialog(Activity a, Controller c, Lamp lamp) {
        this.activity = a;
        this.ctl = c;
        this.lamp = lamp;
    }

    /**
     * The only way to open the panel; each call builds a fresh instance and dialog.
     */
    static void show(Activity a, Controller c, Lamp lamp) {
        new FirmwareDialog(a, c, lamp).open();
    }

    /** The panel-header line for a lamp, or null when no version is known. */
    static String line(Activity a, WledInfo info) {
        // A null info or a null or empty version gives null, so callers can skip the line.
        // Otherwise it formats the version with chipLabel().
        if (info == null || info.version == null || info.version.isEmpty()) return null;
        return a.getString(R.string.fw_line, info.version, chipLabel(a, info));
    }

    /** Published chip name, else the raw arch, else "unknown". */
    static String chipLabel(Activity a, WledInfo info) {
        // Fallback order is the name from Firmware.chip(arch), then arch as reported, then the
        // unknown string. A null info goes straight to the unknown string.
        String chip = info == null ? null : Firmware.chip(info.arch);
        if (chip != null) return chip;
        if (info != null && info.arch != null) return info.arch;
        return a.getString(R.string.fw_unknown);
    }

    private void open() {
        LinearLayout box = T.column(activity);
        version = T.text(activity, T.Type.BODY_L, T.ON_SURFACE,
                activity.getString(R.string.fw_reading));
        chip = T.text(activity, T.Type.BODY_M, T.ON_SURFACE_VARIANT, "");
        status = T.text(activity, T.Type.BODY_M, T.ON_SURFACE, "");
        hint = T.text(activity, T.Type.BODY_M, T.ON_SURFACE_VARIANT, "");
        brand = T.text(activity, T.Type.BODY_M, T.ON_SURFACE_VARIANT, "");
        major = T.text(activity, T.Type.BODY_M, T.ERROR, "");

        box.addView(version);
        box.addView(chip, T.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));

        check = T.button(activity, T.Btn.TONAL,
                activity.getString(R.string.fw_check), R.drawable.ic_refresh);
        box.addView(check, T.lpMargins(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 0));

        box.addView(status, T.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        box.addView(major, T.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

        notes = T.button(activity, T.Btn.TEXT,
                activity.getString(R.string.fw_open_notes), 0);
        box.addView(notes, T.lpMargins(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));

        Button open = T.button(activity, T.Btn.FILLED,
                activity.getString(R.string.fw_open_update), 0);
        box.addView(open, T.lpMargins(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 0));

        box.addView(hint, T.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        box.addView(brand, T.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

        // Lines that depend on a check result or on the brand start hidden; render() and
        // runCheck() reveal them.
        status.setVisibility(View.GONE);
        major.setVisibility(View.GONE);
        notes.setVisibility(View.GONE);
        brand.setVisibility(View.GONE);

        check.setOnClickListener(v -> runCheck());
        // notes is only visible once latest is set, yet the click still checks latest for null.
        notes.setOnClickListener(v -> { if (latest != null) browse(latest.url); });
        open.setOnClickListener(v -> browse(Firmware.updateUrl(lamp.host)));

        // first paint from the session's cached info, then refresh once the lamp answers
        info = ctl.session(lamp).info();
        render();
        // The dialog is shown before the fresh read starts, and box ends up inside info()'s scroll
        // area.
        Dialogs.info(activity, activity.getString(R.string.fw_title) + " · " + lamp.name, box);

        // A null result keeps the cached info, but the panel is still re-rendered.
        ctl.readFirmware(lamp, (r, err) -> {
            if (gone()) return;
            if (r != null) info = r;
            render();
        });
    }

    private boolean gone() {
        // Checked at the start of both asynchronous callbacks.
        return activity.isFinishing() || activity.isDestroyed();
    }

    /** Recompute chip name, suggested filename and the jump hint from current state. */
    private void render() {
        // A null and an empty version are both shown as unknown.
        String v = info != null && info.version != null && !info.version.isEmpty()
                ? info.version : null;
        version.setText(activity.getString(R.string.fw_installed,
                v != null ? v : activity.getString(R.string.fw_unknown)));

        // The raw arch is appended in parentheses only when a published name exists and differs
        // from it. A name "X" for arch "y" reads "X (y)"; an arch without a published name appears
        // once.
        chip.setText(activity.getString(R.string.fw_chip, chipLabel(activity, info)
                + (info != null && info.arch != null && Firmware.chip(info.arch) != null
                        && !Firmware.chip(info.arch).equals(info.arch)
                        ? " (" + info.arch + ")" : "")));

        // suggested asset name for the lamp's chip; ambiguous chips get an extra hint line
        String chipId = info != null ? Firmware.chip(info.arch) : null;
        // Before any check latest is null, so fileName receives a null version.
        String file = Firmware.fileName(latest != null ? latest.version : null, chipId);
        String line = file == null
                ? activity.getString(R.string.fw_hint_unknown)
                : activity.getString(R.string.fw_hint_file, file);
        if (Firmware.ambiguous(chipId)) {
            line += "\n" + activity.getString(R.string.fw_hint_variants);
        }
        hint.setText(line);

        // The brand line shows only for a non-blank brand other than WLED, compared trimmed and
        // ignoring case. " wled " hides it; any other name is shown trimmed.
        boolean reflsh = info != null && info.brand != null && !info.brand.trim().isEmpty()
                && !"WLED".equalsIgnoreCase(info.brand.trim());
        brand.setVisibility(reflsh ? View.VISIBLE : View.GONE);
        if (reflsh) brand.setText(activity.getString(R.string.fw_hint_brand, info.brand.trim()));

        // Warns only when both versions are known, the comparison gives UPDATE and majorJump
        // holds; a CURRENT result never warns.
        boolean jump = latest != null && v != null
                && Firmware.state(v, latest) == Firmware.Kind.UPDATE
                && Firmware.majorJump(v, latest.version);
        major.setVisibility(jump ? View.VISIBLE : View.GONE);
        if (jump) major.setText(activity.getString(R.string.fw_hint_major));

        notes.setVisibility(latest != null ? View.VISIBLE : View.GONE);
    }

    private void runCheck() {
        // The button stays disabled until the callback re-enables it, so a second check cannot
        // start meanwhile. If gone() returns true, it is never re-enabled.
        check.setEnabled(false);
        status.setVisibility(View.VISIBLE);
        status.setText(activity.getString(R.string.fw_checking));
        ctl.checkFirmware(info != null ? info.version : null, r -> {
            if (gone()) return;
            check.setEnabled(true);
            // latest is overwritten even when a failed check returns none, which hides notes again
            // and re-renders the file hint without a version.
            latest = r.latest;
            status.setText(statusText(activity, r));
            // re-render so the file hint and the jump warning use the latest release
            render();
        });
    }

    /** Human status line for a firmware check. */
    static String statusText(Activity a, Firmware.Check r) {
        // CURRENT and UPDATE read r.latest.version directly and rely on it being set. UNKNOWN
        // prints "?" when no release came back, and any other kind gives the generic error.
        switch (r.kind) {
            case CURRENT:
                return a.getString(R.string.fw_current, r.latest.version);
            case UPDATE:
                return a.getString(R.string.fw_new, r.latest.version);
            case UNKNOWN:
                return a.getString(R.string.fw_not_comparable,
                        r.latest != null ? r.latest.version : "?");
            case OFFLINE:
                return a.getString(R.string.fw_offline);
            case RATE_LIMIT:
                return a.getString(R.string.fw_rate_limit);
            default:
                return a.getString(R.string.fw_error);
        }
    }

    private void browse(String url) {
        // If no app can open the URL, a snackbar replaces the failed launch.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Snack.show(activity, activity.getString(R.string.fw_no_browser), null, null);
        }
    }
}
