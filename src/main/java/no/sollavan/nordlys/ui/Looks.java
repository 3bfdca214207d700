/*
 * Turns recipes and lamp snapshots into SkyPainter specs for previews and tiles, and holds shared
 * dialog helpers. The preview path layers settings on the spec built by of(Recipe): of(Controller,
 * LampSnapshot) adds the saved speed, brightness and power, and lampSpec adds live colours and a
 * relief scene. ipDialog validates the typed host on the UI thread, probes the address on the
 * controller's io executor and returns to the UI thread to report the outcome. The remaining
 * helpers explain and pin widgets, join lamp names into a list phrase, and run the
 * confirm-then-offer flow that follows a Wi-Fi reset.
 */
package no.sollavan.nordlys.ui;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.BuiltInRecipes;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.HostInput;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSetup;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.LampStore;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeLook;
import no.sollavan.nordlys.core.WledClient;
import no.sollavan.nordlys.core.WledException;
import no.sollavan.nordlys.core.WledInfo;
import no.sollavan.nordlys.widget.Widget2x2;
import no.sollavan.nordlys.widget.Widget4x2;

/**
 * Sky previews for recipes and lamps, plus the small dialogs and the phrases
 * shared between screens.
 */
public final class Looks {
    private Looks() {}

    public static SkyPainter.Spec of(Recipe recipe) {
        // A missing recipe falls back to the default green preset.
        if (recipe == null) recipe = BuiltInRecipes.find("nordlicht_gruen");
        // Pattern, preview colours, speed and scene all come from RecipeLook, so every screen
        // draws a recipe the same way.
        SkyPainter.Spec spec = SkyPainter.Spec.of(RecipeLook.pattern(recipe),
                RecipeLook.previewColors(recipe), recipe.speed, RecipeLook.scene(recipe));
        // customId is set only for custom recipes; built-in ones leave it at whatever
        // SkyPainter.Spec.of gives.
        if (CustomRecipes.is(recipe)) spec.customId = recipe.id;
        return spec;
    }

    /** Home tiles keep the scene art lit even while the lamp is off. */
    public static SkyPainter.Spec tileSpec(Controller c, Recipe recipe) {
        // Tile art is forced on, at 0.9 brightness, with aurora events off, whatever the lamp's
        // real state.
        SkyPainter.Spec spec = of(recipe);
        spec.on = true;
        spec.bri = 0.9f;
        spec.auroraEvents = false;
        // Relief recipes keep their own scene; every other recipe gets the relief chosen for a
        // lamp.
        if (recipe != null && RecipeLook.isRelief(recipe.id)) return spec;
        Lamp relief = null;
        if (c != null) {
            // The relief lamp is the first target, else the first known lamp; with no controller
            // or no lamps it stays null.
            List<Lamp> targets = c.targets();
            if (targets != null && !targets.isEmpty()) relief = targets.get(0);
            else {
                List<Lamp> all = c.allLamps();
                if (all != null && !all.isEmpty()) relief = all.get(0);
            }
        }
        spec.scene = ReliefChoice.current(c, relief);
        return spec;
    }

    /** The look of a lamp's last known state. */
    public static SkyPainter.Spec of(Controller c, LampSnapshot lamp) {
        // Unknown recipe ids are drawn as the green preset instead of failing.
        Recipe recipe = c.recipe(lamp.recipeId);
        if (recipe == null) recipe = BuiltInRecipes.find("nordlicht_gruen");
        SkyPainter.Spec spec = of(recipe);
        // Snapshots marked custom lose the recipe's customId, and only non-custom snapshots of
        // custom recipes take the per-lamp speed and the aurora setting from prefs.
        if (lamp.custom) spec.customId = null;
        if (CustomRecipes.is(recipe) && !lamp.custom) {
            spec.customSpeed = c.prefs.customSpeed(lamp.lampId);
            spec.auroraEvents = c.prefs.auroraInterval().enabled();
        }
        // Frozen or still-shown lamps are drawn without motion.
        boolean haveSave = lamp.readAt > 0 || lamp.recipeId != null;
        if (haveSave) {
            spec.sx = (lamp.frz || c.stillShown(lamp.lampId)) ? 0 : lamp.sx;
        }
        // Brightness maps 0–255 onto 0–1, for example 128 becomes about 0.50, while zero or below
        // is drawn at full brightness rather than as black.
        spec.bri = lamp.bri <= 0 ? 1 : lamp.bri / 255f;
        // The spec is lit only when the lamp is both on and reachable, so an unreachable lamp
        // draws as off.
        spec.on = lamp.on && lamp.reachable;
        return spec;
    }

    /** Colours the lamp reports when no known recipe describes it; near-black ones are skipped. */
    public static int[] liveColors(Controller c, LampSnapshot lamp) {
        // Returns null whenever a known recipe already describes the lamp, so live colours apply
        // only to looks the app does not recognise.
        if (lamp == null || c.recipe(lamp.recipeId) != null || lamp.colors.isEmpty()) return null;
        List<Integer> out = new ArrayList<>();
        for (String hex : lamp.colors) {
            try {
                int color = T.parseHex(hex);
                // Colours with luminance at or below 0.01 are dropped so near-black entries do not
                // dim the preview.
                if (T.luminance(color) > .01) out.add(color);
            } catch (RuntimeException e) { /* Skip malformed entries. */ }
        }
        // Null rather than an empty array, so callers keep the recipe colours when nothing usable
        // was reported.
        if (out.isEmpty()) return null;
        int[] colors = new int[out.size()];
        for (int i = 0; i < colors.length; i++) colors[i] = out.get(i);
        return colors;
    }

    /** Saved look plus the lamp's reported colours and live relief scene. */
    public static SkyPainter.Spec lampSpec(Controller c, Lamp lamp, LampSnapshot state) {
        SkyPainter.Spec spec = of(c, state);
        int[] live = liveColors(c, state);
        if (live != null) spec.colors = live;
        // The "grat" scene is swapped for the relief chosen for this particular lamp; other scenes
        // stay as the recipe set them.
        if ("grat".equals(spec.scene)) {
            spec.scene = ReliefChoice.current(c, lamp);
        }
        return spec;
    }

    /* -- IP dialog ----------------------------------------------------- */

    /** Null when this is a plain IPv4, else the reason it is not. */
    public static String ipError(String host) {
        return HostInput.ipv4Error(host);
    }

    /** Callback after {@link #ipDialog} adds or confirms a lamp. */
    public interface Added { void added(Lamp lamp); }

    /**
     * Ask for an IP and verify it speaks WLED before keeping it. With
     * {@code existing} null it is an add; otherwise it points that lamp at a
     * new address, checked by MAC when one is known.
     */
    public static void ipDialog(Activity a, Lamp existing, Added onAdded) {
        Controller ctl = Controller.get(a);
        boolean repair = existing != null;
        String title = repair
                ? a.getString(R.string.ip_of, existing.name)
                : a.getString(R.string.lamp_by_ip);
        Dialogs.input(a, title, a.getString(R.string.ip_where),
                a.getString(R.string.ip_address), repair ? existing.host : "",
                true, 21,
                a.getString(R.string.action_connect), null,
                (host, d, err) -> {
                    // Checked on the UI thread first, so an invalid address never reaches the
                    // network task.
                    String invalid = ipError(host);
                    if (invalid != null) { show(a, d, err, invalid); return; }
                    String ip = HostInput.parse(host);
                    err.setText(a.getString(R.string.connecting));
                    err.setTextColor(T.ON_SURFACE_VARIANT);
                    err.setVisibility(View.VISIBLE);
                    // Network probing runs on the controller's io executor; its result is reported
                    // back through runOnUiThread below.
                    ctl.io.execute(() -> {
                        String msg; Lamp lamp = null;
                        try {
                            // With a known MAC, the address is accepted only when the device there
                            // identifies with the same MAC, and the lamp record is then updated in
                            // place.
                            if (existing != null && existing.mac != null) {
                                // Only accept the address if it answers with the same MAC.
                                WledInfo info = new WledClient(ip).identify();
                                if (!LampStore.macMatches(existing.mac, info.mac)) {
                                    msg = a.getString(R.string.ip_other_lamp);
                                } else {
                                    lamp = ctl.lamps.upsert(ip, info);
                                    msg = null;
                                }
                            } else {
                                // New lamps, and existing lamps without a known MAC.
                                lamp = new LampSetup(ctl.lamps, WledClient::new)
                                        .addByHost(ip);
                                // If setup produced a lamp with a different id from the one being
                                // repaired, the new entry takes the old name and the old entry is
                                // removed, leaving one lamp.
                                if (existing != null && lamp != null
                                        && !lamp.id.equals(existing.id)) {
                                    // Carry over the old lamp's name and drop the old entry.
                                    ctl.lamps.rename(lamp.id, existing.name);
                                    ctl.forgetLamp(existing.id);
                                }
                                msg = null;
                            }
                        }
                        catch (WledException e) {
                            // Either something other than WLED answered, or nothing did.
                            msg = e.kind == WledException.Kind.BAD_RESPONSE
                                    ? a.getString(R.string.ip_no_wled)
                                    : a.getString(R.string.ip_no_answer, ip);
                        }
                        catch (IllegalArgumentException e) {
                            msg = HostInput.ipv4ErrorText();
                        }
                        catch (Exception e) {
                            // Unexpected failures are recorded and shown as unreachable instead of
                            // escaping the executor task.
                            CrashLog.record(e);
                            msg = a.getString(R.string.status_unreachable);
                        }
                        // Final copies of msg and lamp, because the UI lambda can only capture
                        // effectively final locals.
                        String error = msg;
                        Lamp found = lamp;
                        a.runOnUiThread(() -> {
                            // When the screen or the dialog is gone, the result cannot be shown,
                            // but a successful save still notifies listeners.
                            if (a.isFinishing() || a.isDestroyed()
                                    || !d.isShowing()) {
                                // The lamp is saved; the UI can catch up later.
                                if (error == null) ctl.lampsChanged();
                                return;
                            }
                            if (error != null) {
                                show(a, d, err, error);
                                return;
                            }
                            // Success path: close the dialog, tell listeners, refresh only the new
                            // lamp, then run the caller's callback.
                            d.dismiss();
                            ctl.lampsChanged();
                            ctl.refresh(Collections.singletonList(found), null);
                            if (onAdded != null) onAdded.added(found);
                        });
                    });
                });
    }

    /** Put an error where the user typed, around whatever field is there. */
    private static void show(Activity a, Dialog d, TextView err, String text) {
        err.setTextColor(T.ERROR);
        // The error is attached to the first text field found in the dialog; without one, the
        // error view is just shown.
        EditText field = findField(d.getWindow().getDecorView());
        if (field != null) Dialogs.showError(a, field, err, text);
        else { err.setText(text); err.setVisibility(View.VISIBLE); }
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree
     * holds none.
     */
    private static EditText findField(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                EditText found = findField(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /* -- Widgets ------------------------------------------------------- */

    /**
     * Explains how to put the widgets on a Home screen, with pin buttons
     * where the launcher supports pinning.
     */
    public static void widgetInfo(Activity a) {
        LinearLayout body = T.column(a);
        body.addView(T.text(a, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                a.getString(R.string.widgets_how_long)));
        AppWidgetManager am = AppWidgetManager.getInstance(a);
        // Pin buttons appear only when the launcher supports pin requests; otherwise the dialog
        // holds just the text.
        if (am != null && am.isRequestPinAppWidgetSupported()) {
            Button add = T.button(a, T.Btn.FILLED,
                    a.getString(R.string.widgets_add_4x2), R.drawable.ic_widgets);
            add.setOnClickListener(v -> am.requestPinAppWidget(
                    new ComponentName(a, Widget4x2.class), null, null));
            body.addView(add, T.lpMargins(a, -2, T.dp(a, 52), 0, 16, 0, 0));
            Button small = T.button(a, T.Btn.TONAL,
                    a.getString(R.string.widgets_add_2x2), R.drawable.ic_widgets);
            small.setOnClickListener(v -> am.requestPinAppWidget(
                    new ComponentName(a, Widget2x2.class), null, null));
            body.addView(small, T.lpMargins(a, -2, T.dp(a, 52), 0, 10, 0, 0));
        }
        Dialogs.info(a, a.getString(R.string.widgets_title), body);
    }

    /* -- Phrases that only exist once there is more than one lamp ------ */

    /** "a, b and c", built from the app's list strings. */
    public static String names(Context c, List<Lamp> lamps) {
        // For [A] the result is "A"; for [A, B] list_last joins A and B; for [A, B, C] the loop
        // adds the separator and B after A, then list_last joins that with C.
        if (lamps.isEmpty()) return "";
        StringBuilder out = new StringBuilder(lamps.get(0).name);
        // The loop runs over the middle names only, from the second to the one before last, so the
        // last name is always joined through list_last.
        for (int i = 1; i < lamps.size() - 1; i++) {
            out.append(c.getString(R.string.list_sep)).append(lamps.get(i).name);
        }
        if (lamps.size() == 1) return out.toString();
        return c.getString(R.string.list_last, out.toString(),
                lamps.get(lamps.size() - 1).name);
    }

    /* -- Wi-Fi reset --------------------------------------------------- */

    /**
     * Asks before resetting the lamp's Wi-Fi. Afterwards it offers to start
     * setup, to remove the lamp, or to close.
     */
    public static void confirmWifiReset(Activity a, Controller ctl, Lamp lamp,
                                        Runnable after) {
        Dialogs.confirm(a, a.getString(R.string.wifi_reset_q, lamp.name),
                a.getString(R.string.wifi_reset_body),
                a.getString(R.string.wifi_reset_go), true, () ->
                ctl.resetWifi(lamp, err -> {
                    // Nothing is shown once the activity is going away, and after is not run
                    // either.
                    if (a.isFinishing() || a.isDestroyed()) return;
                    // after runs before any message, on success and on failure alike.
                    if (after != null) after.run();
                    if (err != null) {
                        Snack.show(a, a.getString(R.string.wifi_reset_failed, lamp.name),
                                null, null);
                        return;
                    }
                    // After a successful reset the user chooses between setup, removing the lamp,
                    // or closing.
                    Dialogs.actions(a, a.getString(R.string.wifi_reset_done),
                            a.getString(R.string.wifi_reset_done_body, lamp.name),
                            Arrays.asList(
                                    new Dialogs.Action(a.getString(R.string.setup_start),
                                            false, () -> {
                                        // BaseActivity screens navigate through go; any other
                                        // activity starts SetupActivity with a plain intent.
                                        if (a instanceof BaseActivity) {
                                            ((BaseActivity) a).go(SetupActivity.class, null);
                                        } else {
                                            a.startActivity(new Intent(a,
                                                    SetupActivity.class));
                                        }
                                    }),
                                    new Dialogs.Action(a.getString(R.string.wifi_reset_remove),
                                            true, () -> Dialogs.confirm(a,
                                            a.getString(R.string.remove_lamp_q, lamp.name),
                                            a.getString(R.string.remove_lamp_body),
                                            a.getString(R.string.action_remove), true, () -> {
                                        ctl.forgetLamp(lamp.id);
                                        // after runs again once the lamp is removed, so the caller
                                        // can refresh its list.
                                        if (after != null) after.run();
                                    })),
                                    new Dialogs.Action(a.getString(R.string.action_close),
                                            false, null)));
                }));
    }
}
