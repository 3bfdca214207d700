/*
 * Builds the settings screen as one vertical stack of section headings and cards, each added to
 * the parent in the order the constructor creates it. The constructor reads current values from
 * the controller's prefs and wires every switch, slider and choice to write straight back to prefs
 * or call the controller. The lamp list and crash-log text are the only parts rebuilt later:
 * onShown redraws both, and the lamp-menu actions call renderLamps again after they change a lamp.
 * Edit dialogs validate input before saving, and asynchronous callbacks check whether the host is
 * finishing before touching the UI.
 */
package no.sollavan.nordlys.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.app.Prefs;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampStatus;
import no.sollavan.nordlys.core.WledException;
import no.sollavan.nordlys.core.WledInfo;

/** Settings screen: show lamps, auto-search, boot switch, fade, LED count, theme, widgets,
 *  change IP, and crash log. */
public final class SettingsScreen {

    /**
     * The activity that owns every view created here; it supplies strings, dialogs and navigation,
     * and is recreated when appearance or the setup LED count changes.
     */
    private final BaseActivity host;
    private final LinearLayout parent;
    /**
     * Taken from host.ctl once, so the screen always talks to the same controller the host holds.
     */
    private final Controller ctl;

    /**
     * Container emptied and refilled by renderLamps; it keeps no state of its own between renders.
     */
    private LinearLayout lampList;
    /**
     * Kept as a field because showFade writes its label and hint whenever the slider moves.
     */
    private SliderRow fade;

    /** Crash-log section: the latest report and its copy button. */
    private TextView crashText;
    /**
     * Shown only while a crash report exists; fillCrash sets it to GONE otherwise.
     */
    private View crashCopy;

    /**
     * Builds the whole screen once, top to bottom; because card() and group() append to parent as
     * they are called, the call order here is the on-screen order.
     */
    public SettingsScreen(BaseActivity host, LinearLayout parent) {
        this.host = host;
        this.ctl = host.ctl;
        this.parent = parent;

        // ── Lamps ──
        group(host.getString(R.string.settings_lamps));
        // The lamp card is built by hand rather than through card() so the reference can be kept
        // in lampList for later re-renders.
        lampList = T.column(host);
        lampList.setBackground(T.cardBg(20f, host));
        lampList.setClipToOutline(true);
        parent.addView(lampList, T.lp(MATCH_PARENT, WRAP_CONTENT));

        Button add = T.button(host, T.Btn.FILLED, host.getString(R.string.setup_new_lamp),
                R.drawable.ic_add);
        add.setTag("settings_setup");
        // Opens the setup flow for a new lamp; the list picks the new lamp up when onShown runs
        // again.
        add.setOnClickListener(v -> host.go(SetupActivity.class, null));
        parent.addView(add, T.lpMargins(host, MATCH_PARENT, T.dp(host, 56),
                0, 14, 0, 0));

        // Alternatives: search the LAN, or type the lamp's IP.
        TextView otherWays = T.text(host, T.Type.LABEL_L, T.PRIMARY,
                host.getString(R.string.setup_other_ways));
        otherWays.setTag("settings_other_ways");
        otherWays.setGravity(Gravity.CENTER_HORIZONTAL);
        otherWays.setPadding(0, T.dp(host, 8), 0, T.dp(host, 8));
        T.clickable(otherWays, T.rect(0, 8, host), 0f);
        // Opens a sheet with the two other ways to add a lamp, LAN search and typing an IP.
        otherWays.setOnClickListener(v -> showOtherWays());
        parent.addView(otherWays, T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT,
                0, 4, 0, 8));

        // ── Crash log: the latest captured crash, copyable. ──
        group(host.getString(R.string.crash_log));
        // crashBlock fills the text straight away, so the section is correct before onShown is
        // first called.
        card().addView(crashBlock());

        // ── Connection ──
        group(host.getString(R.string.settings_connection));
        LinearLayout conn = card();
        conn.addView(switchRow(host.getString(R.string.settings_auto_search),
                host.getString(R.string.settings_auto_search_sub), ctl.prefs.autoSearch(),
                on -> ctl.prefs.autoSearch(on)));

        // Unlike auto-search, which writes prefs directly, this goes through the controller so it
        // can act on the change as well as store it.
        conn.addView(switchRow(host.getString(R.string.settings_boot_nordlicht),
                host.getString(R.string.settings_boot_nordlicht_sub), ctl.prefs.bootNordlicht(),
                on -> ctl.setBootNordlicht(on)));
        conn.addView(T.divider(host));
        // The LED count used for setup, entered by the user.
        LinearLayout ledsRow = (LinearLayout) infoRow(host.getString(R.string.settings_setup_leds),
                host.getString(R.string.settings_setup_leds_sub, ctl.prefs.setupLedCount()),
                v -> editSetupLedCount());
        ledsRow.setTag("settings_setup_leds");
        conn.addView(ledsRow);

        // ── Light: fade + aurora events ──
        group(host.getString(R.string.settings_light));
        LinearLayout light = card();
        light.setPadding(T.dp(host, 18), T.dp(host, 14),
                T.dp(host, 18), T.dp(host, 14));
        fade = new SliderRow(host, host.getString(R.string.settings_fade));
        // The slider works in tenths of a second, so 0 to 30 covers 0 to 3.0 seconds of fade.
        fade.slider.setRange(0, 30);
        fade.slider.setValue(ctl.prefs.transition());
        fade.slider.setListener((slider, value, fromUser) -> {
            showFade(value);
            // Only user moves are persisted; programmatic changes still refresh the label through
            // showFade but are not written back.
            if (fromUser) ctl.prefs.transition(value);
        });
        // Sets the label for the stored value directly instead of relying on the listener having
        // fired for setValue.
        showFade(ctl.prefs.transition());
        light.addView(fade);

        light.addView(T.divider(host), T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT, 0, 12, 0, 12));
        light.addView(T.text(host, T.Type.TITLE_M, T.ON_SURFACE,
                host.getString(R.string.settings_aurora_events)));
        light.addView(T.text(host, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                host.getString(R.string.settings_aurora_events_sub)), T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 12));
        Choice interval = new Choice(host, Choice.Style.SEGMENTED, host.getString(R.string.settings_aurora_events));
        List<Choice.Option> events = new ArrayList<>();
        // One option per EventInterval value; the option key is the enum's key, so fromKey in the
        // listener maps the tapped option back to the same constant.
        for (CustomRecipes.EventInterval e : CustomRecipes.EventInterval.values()) {
            String label = host.getString(e.labelRes);
            events.add(Choice.Option.plain(e.key, label, label));
        }
        interval.setOptions(events, ctl.prefs.auroraInterval().key);
        interval.setListener(key -> {
            CustomRecipes.EventInterval next = CustomRecipes.EventInterval.fromKey(key);
            // Picking the already active interval returns early, so updateAuroraEvents runs only
            // on a real change.
            if (next == ctl.prefs.auroraInterval()) return;
            ctl.prefs.auroraInterval(next);
            ctl.updateAuroraEvents();
        });
        light.addView(interval, T.lp(MATCH_PARENT, WRAP_CONTENT));

        // ── Display + widgets ──
        group(host.getString(R.string.settings_display));
        LinearLayout app = card();
        app.setPadding(T.dp(host, 18), T.dp(host, 14),
                T.dp(host, 18), T.dp(host, 16));
        app.addView(T.text(host, T.Type.TITLE_M, T.ON_SURFACE,
                host.getString(R.string.settings_appearance)));
        app.addView(T.text(host, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                host.getString(R.string.settings_widgets_follow)), T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 12));
        Choice theme = new Choice(host, Choice.Style.SEGMENTED, host.getString(R.string.settings_appearance));
        // Option keys are the Appearance enum names, which is what lets Appearance.valueOf turn
        // the tapped key back into a constant.
        theme.setOptions(Arrays.asList(
                Choice.Option.plain(Prefs.Appearance.SYSTEM.name(),
                        host.getString(R.string.appearance_system), host.getString(R.string.appearance_system_spoken)),
                Choice.Option.plain(Prefs.Appearance.LIGHT.name(),
                        host.getString(R.string.appearance_light), host.getString(R.string.appearance_light)),
                Choice.Option.plain(Prefs.Appearance.DARK.name(),
                        host.getString(R.string.appearance_dark), host.getString(R.string.appearance_dark))),
                ctl.prefs.appearance().name());
        theme.setListener(key -> {
            Prefs.Appearance a = Prefs.Appearance.valueOf(key);
            // Skipping an unchanged pick avoids a needless recreate of the activity.
            if (a == ctl.prefs.appearance()) return;
            ctl.prefs.appearance(a);
            host.recreate();                                  // apply the mode now
        });
        app.addView(theme, T.lp(MATCH_PARENT, WRAP_CONTENT));

        // Move previews, widgets and language.
        LinearLayout lampFx = card();
        ((LinearLayout.LayoutParams) lampFx.getLayoutParams()).topMargin = T.dp(host, 12);
        // card() has already added lampFx to parent, so its layout params exist and the top margin
        // can be changed in place to separate it from the theme card.
        lampFx.addView(switchRow(host.getString(R.string.settings_move_previews),
                host.getString(R.string.settings_move_previews_sub),
                ctl.prefs.movePreviews(),
                on -> ctl.prefs.movePreviews(on)));
        lampFx.addView(T.divider(host));
        lampFx.addView(infoRow(host.getString(R.string.widgets_title),
                host.getString(R.string.widgets_how_short),
                v -> Looks.widgetInfo(host)));
        // ACTION_APP_LOCALE_SETTINGS exists only from API 33, so the row, and with it
        // openLanguageSettings, is offered only on those versions.
        if (Build.VERSION.SDK_INT >= 33) {                    // per-app language needs API 33
            lampFx.addView(T.divider(host));
            lampFx.addView(infoRow(host.getString(R.string.settings_language),
                    host.getString(R.string.settings_language_sub),
                    v -> openLanguageSettings()));
        }

        // ── About + licenses ──
        group(host.getString(R.string.settings_about));
        LinearLayout about = card();
        // A null action makes infoRow leave this row non-clickable; it is text only.
        about.addView(infoRow(host.getString(R.string.settings_local_only),
                host.getString(R.string.settings_local_only_sub), null));
        about.addView(T.divider(host));
        about.addView(infoRow(host.getString(R.string.settings_licenses),
                host.getString(R.string.settings_licenses_sub), v -> licenses()));

        // Fills the lamp card last, once every other section exists.
        renderLamps();
    }

    private void showFade(int tenths) {
        // Converts tenths to seconds for display: a stored 15 becomes 1.5f in the formatted
        // string.
        String text = host.getString(R.string.fade_seconds, tenths / 10f);
        fade.showText(text, host.getString(R.string.fade_seconds_spoken, tenths / 10f));
        // The hint reuses the visible text so the two never disagree.
        fade.setHint(host.getString(R.string.fade_hint, text));
    }

    /** Opens the per-app language screen; falls back to app info if it can't be opened. */
    private void openLanguageSettings() {
        // Both intents name this app's package so the system opens its own page rather than a
        // general list.
        try {
            host.startActivity(new Intent(
                    Settings.ACTION_APP_LOCALE_SETTINGS,
                    Uri.fromParts("package", host.getPackageName(), null)));
        } catch (ActivityNotFoundException e) {
            // Used when no activity handles the locale screen; this start call is not wrapped, so
            // a failure here propagates.
            host.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", host.getPackageName(), null)));
        }
    }

    /**
     * Called each time the screen becomes visible, so lamp rows reflect current status and the
     * crash text shows the latest report rather than what was read at construction.
     */
    void onShown() {
        if (lampList != null) renderLamps();
        fillCrash();
    }

    /**
     * Appends a section title to parent; the extra top margin of 24 separates it from the
     * preceding card.
     */
    private void group(String text) {
        TextView t = T.text(host, T.Type.LABEL_L, T.ON_SURFACE_VARIANT, text);
        Compat.heading(t);
        parent.addView(t, T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT,
                4, 24, 0, 10));
    }

    /**
     * Creates a card and appends it to parent at once; the caller only fills it, so calling card()
     * decides the card's position.
     */
    private LinearLayout card() {
        LinearLayout c = T.column(host);
        c.setBackground(T.cardBg(20f, host));
        c.setClipToOutline(true);
        parent.addView(c, T.lp(MATCH_PARENT, WRAP_CONTENT));
        return c;
    }

    /** A row with a title + description on the left and an {@link NSwitch} on the right. */
    private View switchRow(String title, String sub, boolean on, NSwitch.Listener listener) {
        // The right padding is smaller than the left because the switch carries its own touch
        // area.
        LinearLayout row = T.row(host);
        row.setPadding(T.dp(host, 18), T.dp(host, 12),
                T.dp(host, 10), T.dp(host, 12));

        LinearLayout text = T.column(host);
        text.addView(T.text(host, T.Type.TITLE_M, T.ON_SURFACE, title));
        text.addView(T.text(host, T.Type.BODY_M, T.ON_SURFACE_VARIANT, sub),
                T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 0));
        // Width 0 with weight 1 lets the text column take all space the switch leaves, so long
        // subtitles wrap instead of pushing the switch off screen.
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        NSwitch sw = new NSwitch(host);
        sw.setChecked(on);
        // The switch has no visible label of its own, so the row title is used as its
        // accessibility description.
        sw.setContentDescription(title);
        sw.setListener(listener);
        row.addView(sw);
        return row;
    }

    /** A simple informational row; optionally tappable. */
    private View infoRow(String title, String sub, View.OnClickListener act) {
        LinearLayout row = T.column(host);
        row.setPadding(T.dp(host, 18), T.dp(host, 14),
                T.dp(host, 18), T.dp(host, 14));
        row.addView(T.text(host, T.Type.TITLE_M, T.ON_SURFACE, title));
        row.addView(T.text(host, T.Type.BODY_M, T.ON_SURFACE_VARIANT, sub),
                T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 0));
        // Without an action the row gets neither a click listener nor the clickable treatment, so
        // it is plain text.
        if (act != null) {
            T.clickable(row, T.rect(T.SURFACE_LOW, 0, host), 0f);
            row.setOnClickListener(act);
        }
        return row;
    }

    /**
     * Rebuilds every lamp row from the controller's current lamps, status and memory; any earlier
     * rows are discarded first.
     */
    private void renderLamps() {
        lampList.removeAllViews();
        int n = 0;
        for (Lamp lamp : ctl.allLamps()) {
            // n counts rows; the post-increment puts a divider before every row except the first,
            // so 3 lamps give rows and dividers in the order row, divider, row, divider, row.
            if (n++ > 0) lampList.addView(T.divider(host));

            LinearLayout row = T.row(host);
            row.setPadding(T.dp(host, 18), T.dp(host, 12),
                    T.dp(host, 4), T.dp(host, 12));

            LinearLayout text = T.column(host);
            text.addView(T.text(host, T.Type.TITLE_M, T.ON_SURFACE, lamp.name));
            TextView addr = T.text(host, T.Type.BODY_M, T.ON_SURFACE_VARIANT, lamp.host);
            text.addView(T.tnum(addr),
                    T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 6));

            // Firmware line, when known.
            String fw = FirmwareDialog.line(host, ctl.session(lamp).info());
            if (fw != null) {
                text.addView(T.tnum(T.text(host, T.Type.BODY_M,
                                T.ON_SURFACE_VARIANT, fw)),
                        T.lpMargins(host, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 6));
            }

            LinearLayout st = T.row(host);
            StatusDot dot = new StatusDot(host);
            LampStatus status = ctl.status(lamp);
            // A lamp counts as reachable only if its status is not UNREACHABLE and its remembered
            // state also says reachable; either one failing makes it unreachable.
            boolean reachable = status != LampStatus.UNREACHABLE
                    && ctl.memory.get(lamp.id).reachable;
            // SEARCHING is checked first and overrides reachability, so a searching lamp shows the
            // searching word and dot even if its memory says reachable.
            String word = host.getString(status == LampStatus.SEARCHING ? R.string.status_searching
                    : reachable ? R.string.status_connected : R.string.status_unreachable);
            StatusDot.Kind kind = status == LampStatus.SEARCHING ? StatusDot.Kind.SEARCHING
                    : reachable ? StatusDot.Kind.LIGHT : StatusDot.Kind.GREY;
            // The dot colour comes from the lamp's remembered light state, passed along whatever
            // kind is chosen.
            dot.set(kind, LampSelectorView.lightColor(ctl, ctl.memory.get(lamp.id)));
            st.addView(dot, T.lpMargins(host, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8, 0));
            st.addView(T.text(host, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, word));
            text.addView(st);

            row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

            // Per-lamp actions live in one menu.
            row.setContentDescription(lamp.name + ", " + lamp.host + ", " + word);
            ImageButton more = T.iconButton(host, R.drawable.ic_more_vert,
                    host.getString(R.string.more_for, lamp.name), T.ON_SURFACE);
            more.setOnClickListener(v -> lampMenu(lamp));
            row.addView(more);
            lampList.addView(row);
        }
        // When the controller has no lamps the loop never runs, n stays 0, and a placeholder text
        // fills the card instead.
        if (n == 0) {
            TextView empty = T.text(host, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                    host.getString(R.string.no_lamp_saved));
            empty.setPadding(T.dp(host, 18), T.dp(host, 16),
                    T.dp(host, 18), T.dp(host, 16));
            lampList.addView(empty);
        }
    }

    /** The per-lamp actions sheet. */
    private void lampMenu(Lamp lamp) {
        // Every action either re-renders the list itself or passes renderLamps as a callback, so
        // rows stay in step with changes made from this menu.
        List<Dialogs.SheetItem> items = Arrays.asList(
                // "Test connection" = probe now and report in words.
                new Dialogs.SheetItem(R.drawable.ic_refresh, host.getString(R.string.test_connection), false, () ->
                        ctl.refresh(Collections.singletonList(lamp), () -> {
                            // Read inside the refresh callback, so it reflects the probe that just
                            // finished rather than the state before it.
                            if (host.isFinishing()) return;
                            boolean ok = ctl.memory.get(lamp.id).reachable;
                            Snack.show(host,
                                    host.getString(ok ? R.string.lamp_is_connected : R.string.lamp_is_unreachable, lamp.name),
                                    null, null);
                            renderLamps();
                        })),
                new Dialogs.SheetItem(R.drawable.ic_edit, host.getString(R.string.action_rename), false, () -> {
                    // The name field allows up to 32 characters; the validator rejects names that
                    // are blank once trimmed.
                    Dialogs.input(host, host.getString(R.string.action_rename), null,
                            host.getString(R.string.field_name), lamp.name, false, 32,
                            host.getString(R.string.action_save),
                            name -> name.trim().isEmpty()
                                    ? host.getString(R.string.error_name_empty) : null,
                            (name, d, err) -> {
                                // Saves the trimmed name, so leading and trailing spaces never
                                // reach the stored lamp.
                                ctl.lamps.rename(lamp.id, name.trim());
                                d.dismiss();
                                // Tells the controller the lamp set changed before redrawing the
                                // local list.
                                ctl.lampsChanged();
                                renderLamps();
                            });
                }),
                new Dialogs.SheetItem(R.drawable.ic_settings, host.getString(R.string.change_ip), false,
                        () -> Looks.ipDialog(host, lamp, l -> renderLamps())),
                new Dialogs.SheetItem(R.drawable.ic_tune, host.getString(R.string.led_count), false,
                        () -> editLedCount(lamp)),
                new Dialogs.SheetItem(R.drawable.ic_nav_relief, host.getString(R.string.choose_relief), false,
                        () -> ReliefChoice.show(host, ctl, Collections.singletonList(lamp),
                                this::renderLamps)),
                new Dialogs.SheetItem(R.drawable.ic_expand_less, host.getString(R.string.fw_title), false,
                        () -> FirmwareDialog.show(host, ctl, lamp)),
                new Dialogs.SheetItem(R.drawable.ic_wifi_off, host.getString(R.string.wifi_reset), true,
                        () -> confirmWifiReset(lamp)),
                new Dialogs.SheetItem(R.drawable.ic_delete, host.getString(R.string.action_remove), true, () ->
                        Dialogs.confirm(host,
                                host.getString(R.string.remove_lamp_q, lamp.name),
                                host.getString(R.string.remove_lamp_body),
                                host.getString(R.string.action_remove), true, () -> {
                                    // Runs only after the user confirms the removal prompt.
                                    ctl.forgetLamp(lamp.id);
                                    renderLamps();
                                })));
        Dialogs.sheet(host, lamp.name, items);
    }

    /** Reset one lamp's Wi-Fi after a warning. */
    private void confirmWifiReset(Lamp lamp) {
        // Delegates the warning and reset to Looks and passes renderLamps so the list refreshes
        // afterwards.
        Looks.confirmWifiReset(host, ctl, lamp, this::renderLamps);
    }

    /** Sheet listing other ways to add a lamp: LAN search, or typing the IP. */
    private void showOtherWays() {
        // Search opens its own activity; the manual IP option passes null as the lamp to ipDialog,
        // and its callback receives the lamp whose name goes into the added message.
        List<Dialogs.SheetItem> items = Arrays.asList(
                new Dialogs.SheetItem(R.drawable.ic_refresh, host.getString(R.string.setup_alt_search),
                        false, () -> host.go(SearchActivity.class, null)),
                new Dialogs.SheetItem(R.drawable.ic_edit, host.getString(R.string.enter_ip_manually),
                        false, () -> Looks.ipDialog(host, null, lamp -> {
                            renderLamps();
                            Snack.show(host, host.getString(R.string.lamp_added, lamp.name), null, null);
                        })));
        Dialogs.sheet(host, host.getString(R.string.setup_other_ways), items);
    }

    /** Edit a lamp's LED count: uses the known count when there is one, else reads it from the lamp. */
    private void editLedCount(Lamp lamp) {
        // A known count above zero is used directly; a null info or a count of 0 falls through to
        // reading it from the lamp.
        WledInfo cached = ctl.session(lamp).info();
        if (cached != null && cached.ledCount > 0) {
            showLedDialog(lamp, cached.ledCount);
            return;
        }
        ctl.readLedCount(lamp, (count, err) -> {
            // The read completes later, so if the activity is already closing the result is
            // dropped rather than shown.
            if (host.isFinishing()) return;
            if (err != null) {
                // Any read error is reported as the lamp being unreachable, without the detail
                // ledCountError would give.
                Snack.show(host, host.getString(R.string.lamp_is_unreachable, lamp.name), null, null);
                return;
            }
            showLedDialog(lamp, count);
        });
    }

    private void showLedDialog(Lamp lamp, int count) {
        // A count of 0 or less leaves the field empty instead of prefilling a meaningless zero.
        String prefill = count > 0 ? String.valueOf(count) : "";
        Dialogs.input(host, host.getString(R.string.led_count),
                host.getString(R.string.led_dialog_body),
                host.getString(R.string.led_field), prefill, true, 3,
                host.getString(R.string.action_save),
                (String raw) -> {
                    // Validation order: empty after trim, then non-integer, then outside 1 to 500;
                    // for example "0" gives the range error, "12a" the whole-number error, and "
                    // 60 " passes.
                    String s = raw.trim();
                    if (s.isEmpty()) return host.getString(R.string.error_number_empty);
                    try {
                        int n = Integer.parseInt(s);
                        if (n < 1 || n > 500) return host.getString(R.string.error_number_range, 1, 500);
                    } catch (NumberFormatException e) {
                        return host.getString(R.string.error_number_whole);
                    }
                    return null;
                },
                (raw, d, error) -> {
                    // Parses the same trimmed text the validator accepted.
                    int n = Integer.parseInt(raw.trim());
                    // The write completes asynchronously; on success the input closes and the list
                    // redraws, on failure it stays open with the mapped error shown under the
                    // field.
                    ctl.setLedCount(lamp, n, err -> {
                        if (host.isFinishing()) return;
                        if (err == null) {
                            d.dismiss();
                            Snack.show(host, host.getString(R.string.leds_saved, n), null, null);
                            renderLamps();
                        } else {
                            error.setText(ledCountError(err));
                            error.setVisibility(View.VISIBLE);
                        }
                    });
                });
    }

    /** Maps a LED-count error to a message; a firmware that refuses the config shows its own words. */
    private String ledCountError(Exception err) {
        // Checked first: an IllegalArgumentException with a message has that message placed into
        // the config-error text.
        if (err instanceof IllegalArgumentException && err.getMessage() != null) {
            return host.getString(R.string.err_led_config, err.getMessage());
        }
        // Only three WledException kinds get their own messages; other kinds, and any other
        // exception, fall through to the unreachable text.
        if (err instanceof WledException) {
            WledException w = (WledException) err;
            if (w.kind == WledException.Kind.BAD_RESPONSE) return host.getString(R.string.err_bad_response);
            if (w.kind == WledException.Kind.HTTP) return host.getString(R.string.err_http);
            if (w.kind == WledException.Kind.TIMEOUT) return host.getString(R.string.err_timeout);
        }
        return host.getString(R.string.err_unreachable);
    }

    /** Edit the LED count used for setup. */
    private void editSetupLedCount() {
        // Same 1 to 500 rules as the per-lamp dialog, prefilled with the stored setup count; this
        // one touches prefs only and never talks to a lamp.
        Dialogs.input(host, host.getString(R.string.settings_setup_leds),
                host.getString(R.string.settings_setup_leds_dialog),
                host.getString(R.string.led_field), String.valueOf(ctl.prefs.setupLedCount()),
                false, 3, host.getString(R.string.action_save),
                (String raw) -> {
                    String s = raw.trim();
                    if (s.isEmpty()) return host.getString(R.string.error_number_empty);
                    try {
                        int n = Integer.parseInt(s);
                        if (n < 1 || n > 500) return host.getString(R.string.error_number_range, 1, 500);
                    } catch (NumberFormatException e) {
                        return host.getString(R.string.error_number_whole);
                    }
                    return null;
                },
                (raw, d, error) -> {
                    ctl.prefs.setupLedCount(Integer.parseInt(raw.trim()));
                    d.dismiss();
                    // Recreating the host rebuilds this screen so the LED row's subtitle shows the
                    // new count.
                    host.recreate();               // the row's subtitle is set at bind time
                });
    }

    // ── Crash log ────────────────────────────────────────────────────────────────

    /** The crash block: the latest report (selectable) and a copy button. */
    private View crashBlock() {
        LinearLayout c = T.column(host);
        c.setPadding(T.dp(host, 18), T.dp(host, 14),
                T.dp(host, 18), T.dp(host, 14));

        crashText = T.text(host, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, "");
        // Selectable so the user can copy part of the report by hand as well as all of it with the
        // button.
        crashText.setTextIsSelectable(true);
        c.addView(crashText);
        crashCopy = T.button(host, T.Btn.OUTLINED, host.getString(R.string.crash_log_copy), 0);
        crashCopy.setOnClickListener(v -> {
            String r = CrashLog.last();
            // Reads the report fresh at tap time; with none, the tap does nothing.
            if (r == null || r.isEmpty()) return;
            ClipboardManager cm = (ClipboardManager)
                    host.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard service is checked for null, and the confirmation snack appears only
            // when the copy was made.
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("crash", r));
                Snack.show(host, host.getString(R.string.crash_log_copied), null, null);
            }
        });
        c.addView(crashCopy,
                T.lpMargins(host, WRAP_CONTENT, T.dp(host, 48), 0, 10, 0, 0));
        // Fills the text now that crashText and crashCopy both exist.
        fillCrash();
        return c;
    }

    /** Show the latest report, or the "none" text when there is none. */
    private void fillCrash() {
        // Returns quietly when crashBlock has not built the views yet.
        if (crashText == null) return;
        String r = CrashLog.last();
        // An empty report is treated like no report: the "none" text is shown and the copy button
        // is hidden.
        boolean has = r != null && !r.isEmpty();
        crashText.setText(has ? r : host.getString(R.string.crash_log_none));
        if (crashCopy != null) crashCopy.setVisibility(has ? View.VISIBLE : View.GONE);
    }

    // ── Licenses ────────────────────────────────────────────────────────────────

    /** Shows the bundled Geologica OFL text. */
    private void licenses() {
        String text;
        // try-with-resources closes the raw resource stream whether reading succeeds or fails.
        try (InputStream in = host.getResources()
                .openRawResource(R.raw.ofl_geologica)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies 4096-byte chunks until read returns 0 or -1, then decodes the collected bytes
            // as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            text = out.toString("UTF-8");
        } catch (IOException e) {
            // On a read failure the dialog still opens, showing only the licence name in place of
            // the full text.
            text = "SIL Open Font License 1.1";
        }
        TextView body = T.text(host, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                "Geologica \u2013 SIL Open Font License 1.1\n\n" + text);
        // A smaller size than the BODY_M default keeps the long licence text compact in the info
        // dialog.
        body.setTextSize(12f);
        body.setTextIsSelectable(true);
        Dialogs.info(host, host.getString(R.string.settings_licenses), body);
    }
}
