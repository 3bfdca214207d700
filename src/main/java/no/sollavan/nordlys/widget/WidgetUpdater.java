/*
 * Turns the controller's lamp state into RemoteViews for four home-screen widget sizes and pushes
 * them through AppWidgetManager. Each build resolves the lamps a widget instance targets, narrows
 * them to the reachable and recently read ones, and folds their snapshots into a WidgetModel. It
 * then picks a face: a size map of variants on API 31 and later, or a pair of faces chosen from
 * the launcher's size options before that. The faces share helpers for the header, the painted
 * lamp, recipe rows and the tinted power button. Every tap target is an activity or broadcast
 * PendingIntent keyed by widget id and slot, and each build also arms or cancels an alarm that
 * refreshes the widget when a running timer ends.
 */
package no.sollavan.nordlys.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.core.BuiltInRecipes;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.Proposals;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeLook;
import no.sollavan.nordlys.core.WidgetModel;
import no.sollavan.nordlys.core.WidgetVariant;
import no.sollavan.nordlys.ui.LampView;
import no.sollavan.nordlys.ui.Looks;
import no.sollavan.nordlys.ui.MainActivity;
import no.sollavan.nordlys.ui.ReliefChoice;
import no.sollavan.nordlys.ui.SkyPainter;
import no.sollavan.nordlys.ui.T;

/**
 * Builds widgets from a {@link WidgetModel}. API 31+ gets {@link RemoteViews}
 * size maps; older gets a portrait/landscape pair chosen from the launcher's
 * size options.
 */
public final class WidgetUpdater {

    /**
     * Broadcast actions that pending() addresses to the size's provider class; this class only
     * attaches them to views and never handles them itself.
     */
    public static final String ACTION_TOGGLE = "no.sollavan.nordlys.widget.TOGGLE";
    public static final String ACTION_RECIPE = "no.sollavan.nordlys.widget.RECIPE";
    public static final String ACTION_REFRESH = "no.sollavan.nordlys.widget.REFRESH";
    /**
     * Extra key for the recipe id on ACTION_RECIPE intents; pending() sets it only when a recipe
     * row passes a non-null id.
     */
    public static final String EXTRA_RECIPE = "recipe";
    /**
     * One day in milliseconds; displayLamps keeps only the lamps whose last read lies within this
     * span of the newest read.
     */
    static final long ACTIVE_WINDOW_MS = 86400000L;

    /**
     * Widget sizes, each tied to the provider class whose instances renderAll enumerates and whose
     * broadcasts the pending intents target.
     */
    public enum Size {
        S1X2(Widget1x2.class),
        S2X2(Widget2x2.class),
        S4X1(Widget4x1.class),
        S4X2(Widget4x2.class);

        final Class<?> provider;

        Size(Class<?> provider) {
            this.provider = provider;
        }
    }

    /**
     * Static helpers only; the class is never instantiated.
     */
    private WidgetUpdater() {
    }

    /**
     * Resources configured from the per-app locale. RemoteViews resolve in the
     * launcher process, so {@code MainActivity.attachBaseContext} is not enough.
     */
    static Context textContext(Context context) {
        // Null in gives null out; a real context always comes back as itself or as a
        // locale-overridden copy.
        if (context == null) return null;
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // The locales come from the application context, but the comparison and the override start
        // from the caller's configuration.
        android.os.LocaleList locales = appLocales(app);
        android.content.res.Configuration current =
                context.getResources().getConfiguration();
        // When no app locale is set, or it already matches the caller's locales, the caller is
        // returned unchanged, so no configuration context is created on every render.
        if (locales == null || locales.isEmpty()
                || locales.equals(current.getLocales())) {
            return context;
        }
        // Copies the current configuration and replaces only the locales, so density, orientation
        // and night mode stay as they are.
        android.content.res.Configuration override =
                new android.content.res.Configuration(current);
        override.setLocales(locales);
        return context.createConfigurationContext(override);
    }

    private static android.os.LocaleList appLocales(Context context) {
        // LocaleManager exists only from API 33; any runtime failure there falls through to the
        // resource configuration below.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                android.app.LocaleManager m = context.getSystemService(
                        android.app.LocaleManager.class);
                if (m != null) {
                    android.os.LocaleList l = m.getApplicationLocales();
                    if (l != null && !l.isEmpty()) return l;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // This fallback returns the app resources' own locales; when these equal the caller's,
        // textContext hands back the caller unchanged.
        return context.getResources().getConfiguration().getLocales();
    }

    /**
     * Repaints every placed instance of every size from stored state.
     */
    public static void renderAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (mgr == null) {
            return;
        }
        for (Size s : Size.values()) {
            int[] ids;
            try {
                // A failed lookup for one provider skips only that size; the other sizes are still
                // rendered.
                ids = mgr.getAppWidgetIds(new ComponentName(context, s.provider));
            } catch (RuntimeException e) {
                continue;
            }
            for (int id : ids) {
                try {
                    // Each instance is built on its own, and an exception for one id is swallowed
                    // so the remaining instances still update.
                    mgr.updateAppWidget(id, build(context, s, id));
                } catch (RuntimeException ignored) {
                    // keep updating the remaining instances
                }
            }
        }
    }

    /**
     * Repaints a single instance from stored state; unlike renderAll, it lets exceptions reach the
     * caller.
     */
    static void render(Context context, Size size, int widgetId) {
        AppWidgetManager.getInstance(context)
                .updateAppWidget(widgetId, build(context, size, widgetId));
    }

    /**
     * Repaints one instance from the given snapshots instead of the stored
     * ones, keeping only those of the lamps the widget shows.
     */
    static void renderOptimistic(Context context, Size size, int widgetId,
            List<LampSnapshot> snaps) {
        Controller ctl = Controller.get(context);
        List<Lamp> lamps = lampsFor(context, widgetId);
        lamps = displayLamps(ctl, lamps);
        List<String> names = new ArrayList<>();
        for (Lamp l : lamps) {
            names.add(l.name);
        }
        // Drops snapshots of lamps the widget does not display, so the model describes only the
        // displayed set even when the caller passes every lamp's snapshot.
        List<LampSnapshot> filtered = filterSnaps(snaps, lamps);
        // Built the same way as model(), except that the caller's snapshots replace ctl.snaps, so
        // the face can show a change before it is stored.
        WidgetModel m = WidgetModel.of(names, lamps.size(), filtered,
                ctl::recipe, System.currentTimeMillis(), TimeZone.getDefault());
        AppWidgetManager.getInstance(context)
                .updateAppWidget(widgetId, forModel(context, size, m, widgetId));
    }

    static List<Lamp> lampsFor(Context context, int widgetId) {
        Controller ctl = Controller.get(context);
        // An instance with no stored target falls back to the target string "*".
        String target = ctl.prefs.widgetTarget(widgetId);
        return ctl.targets(target == null ? "*" : target);
    }

    static List<Lamp> displayLamps(Controller ctl, List<Lamp> lamps) {
        // Null, empty and single-lamp lists are returned without filtering; null becomes a new
        // empty list, so callers can always read size() and test isEmpty().
        if (lamps == null || lamps.isEmpty() || lamps.size() == 1) {
            return lamps == null ? new ArrayList<Lamp>() : lamps;
        }
        // First pass keeps only the reachable lamps and records the newest read time among them.
        List<Lamp> active = new ArrayList<>();
        long newest = 0;
        for (Lamp lamp : lamps) {
            LampSnapshot snap = ctl.memory.get(lamp.id);
            if (!snap.reachable) continue;
            active.add(lamp);
            if (snap.readAt > newest) newest = snap.readAt;
        }
        // When no lamp is reachable, the full list is kept; newest then stays 0, so the next line
        // returns it unfiltered.
        if (!active.isEmpty()) lamps = active;
        if (lamps.size() <= 1 || newest <= 0) return lamps;

        // Second pass keeps lamps read within a day of the newest read. Example: A read at t and C
        // read at t plus two days, both reachable, gives only C, because A is more than
        // ACTIVE_WINDOW_MS older.
        List<Lamp> recent = new ArrayList<>();
        for (Lamp lamp : lamps) {
            long readAt = ctl.memory.get(lamp.id).readAt;
            if (readAt > 0 && newest - readAt <= ACTIVE_WINDOW_MS) {
                recent.add(lamp);
            }
        }
        return recent.isEmpty() ? lamps : recent;
    }

    private static List<LampSnapshot> filterSnaps(List<LampSnapshot> snaps,
            List<Lamp> lamps) {
        // Null snapshots or a null lamp list give an empty list rather than null.
        if (snaps == null || lamps == null) {
            return new ArrayList<LampSnapshot>();
        }
        // Lamp ids go into a set so that each snapshot test is one lookup; the snapshots keep
        // their incoming order.
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (Lamp lamp : lamps) ids.add(lamp.id);
        List<LampSnapshot> out = new ArrayList<>();
        for (LampSnapshot snap : snaps) {
            if (ids.contains(snap.lampId)) out.add(snap);
        }
        return out;
    }

    /** Builds the model for the given lamps at {@code nowMs}. */
    public static WidgetModel model(Context context, List<Lamp> lamps,
            long nowMs) {
        // Narrows the lamps first, so names, count and snapshots all describe the same displayed
        // set.
        Controller ctl = Controller.get(context);
        lamps = displayLamps(ctl, lamps);
        List<String> names = new ArrayList<>();
        for (Lamp l : lamps) {
            names.add(l.name);
        }
        // ctl::recipe lets the model resolve recipe ids through the controller; the default time
        // zone travels with nowMs.
        return WidgetModel.of(names, lamps.size(), ctl.snaps(lamps),
                ctl::recipe, nowMs, TimeZone.getDefault());
    }

    /**
     * Full pipeline for one instance: the target lamps, then the model at the current time, then
     * the size-specific face.
     */
    static RemoteViews build(Context context, Size size, int widgetId) {
        List<Lamp> lamps = lampsFor(context, widgetId);
        WidgetModel m = model(context, lamps, System.currentTimeMillis());
        return forModel(context, size, m, widgetId);
    }

    static RemoteViews forModel(Context context, Size size, WidgetModel m,
            int widgetId) {
        // Runs before any face is built, so the timer alarm follows every render, optimistic ones
        // included.
        scheduleTimerEnd(context, size, m, widgetId);
        // The 1x2 size uses the separate smallV2 face unless the boolean resource
        // nordlys_small_is_switch is true; in that case it falls through to SWITCH_STEPS below.
        if (size == Size.S1X2
                && !context.getResources().getBoolean(R.bool.nordlys_small_is_switch)) {
            return smallV2(context, m, widgetId);
        }
        if (size == Size.S4X2) {
            // On API 31 and later the launcher gets a size map and applies the entry that fits the
            // tile, so tiles narrower than 250dp get the compact square face and taller ones get
            // up to three recipe rows.
            if (Build.VERSION.SDK_INT >= 31) {
                // Compact face below 250dp wide, then one to three recipe rows
                // by height.
                java.util.Map<SizeF, RemoteViews> wide =
                        new android.util.ArrayMap<>();
                wide.put(new SizeF(140f, 110f),
                        variant(context, WidgetVariant.SQUARE_COMPACT, m,
                                widgetId, size));
                wide.put(new SizeF(250f, 110f),
                        wide4x2(context, m, widgetId, size, 1));
                wide.put(new SizeF(250f, 156f),
                        wide4x2(context, m, widgetId, size, 2));
                wide.put(new SizeF(250f, 224f),
                        wide4x2(context, m, widgetId, size, 3));
                return new RemoteViews(wide);
            }
            // Before API 31 the launcher's reported bounds choose the faces at build time. A
            // negative id reads no options, and the empty bundle makes every lookup default to
            // 280x160dp, which pick4x2 renders as the wide face with two rows.
            Bundle opts = widgetId >= 0
                    ? AppWidgetManager.getInstance(context)
                    .getAppWidgetOptions(widgetId) : new Bundle();
            // One face uses the maximum width with the minimum height, and the other uses the
            // minimum width with the maximum height.
            RemoteViews portrait = pick4x2(context, m, widgetId, size,
                    opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 280),
                    opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                            160));
            RemoteViews landscape = pick4x2(context, m, widgetId, size,
                    opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
                            280),
                    opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,
                            160));
            return new RemoteViews(portrait, landscape);
        }
        // Step table per size; S1X2 only reaches SWITCH_STEPS when the small-is-switch resource is
        // set.
        WidgetVariant[] steps = size == Size.S4X1 ? WidgetVariant.BAR_STEPS
                : size == Size.S2X2 ? WidgetVariant.SQUARE_STEPS
                        : WidgetVariant.SWITCH_STEPS;
        if (Build.VERSION.SDK_INT >= 31) {
            // Square tiles get their inset as padding from the current size.
            java.util.Map<SizeF, RemoteViews> map = new android.util.ArrayMap<>();
            // At 2x2, also add the 250x110 and 250x156 wide faces.
            int[] inset = size == Size.S2X2 ? currentSquareInsets(context,
                    widgetId) : new int[] {0, 0};
            // Each variant is keyed by its own minimum size, and the single inset pair taken from
            // the current options pads every square entry, whatever size it is later shown at.
            for (WidgetVariant v : steps) {
                map.put(new SizeF(v.minW, v.minH),
                        squared(variant(context, v, m, widgetId, size), v,
                                inset));
            }
            // These two entries let a stretched 2x2 tile show the 4x2 layout with one or two rows.
            if (size == Size.S2X2) {
                map.put(new SizeF(250f, 110f),
                        wide4x2(context, m, widgetId, size, 1));
                map.put(new SizeF(250f, 156f),
                        wide4x2(context, m, widgetId, size, 2));
            }
            return new RemoteViews(map);
        }
        // Missing options default to 0 on this path; a zero size gives no square inset and goes to
        // WidgetVariant.pick as it is.
        Bundle opts = widgetId >= 0
                ? AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId)
                : new Bundle();
        int portraitW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
        int portraitH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        int landscapeW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int landscapeH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        RemoteViews portrait;
        // A 2x2 tile stretched to at least 250x110dp switches to the wide layout, with two rows
        // from 156dp tall: 260x170 gives two rows, 260x120 gives one.
        if (size == Size.S2X2 && portraitW >= 250 && portraitH >= 110) {
            portrait = wide4x2(context, m, widgetId, size,
                    portraitH >= 156 ? 2 : 1);
        } else {
            // Otherwise the step that fits the bounds is built, and square variants are padded
            // down to a centred square of those same bounds.
            portrait = squared(context, size, variant(context,
                    WidgetVariant.pick(steps, portraitW, portraitH), m, widgetId,
                    size), WidgetVariant.pick(steps, portraitW, portraitH),
                    portraitW, portraitH);
        }
        RemoteViews small;
        if (size == Size.S2X2 && landscapeW >= 250 && landscapeH >= 110) {
            small = wide4x2(context, m, widgetId, size,
                    landscapeH >= 156 ? 2 : 1);
        } else {
            small = squared(context, size, variant(context,
                    WidgetVariant.pick(steps, landscapeW, landscapeH),
                    m, widgetId, size),
                    WidgetVariant.pick(steps, landscapeW, landscapeH), landscapeW,
                    landscapeH);
        }
        return new RemoteViews(portrait, small);
    }

    /** True for the variants that get square insets. */
    static boolean squaresTile(WidgetVariant v) {
        // Bar, switch and SQUARE_TALL variants keep their full frame.
        return v == WidgetVariant.SQUARE || v == WidgetVariant.SQUARE_COMPACT;
    }

    /**
     * Outer x/y padding (px) that trims a non-square tile to its largest
     * centered square. An unknown (non-positive) size gives {0,0}.
     */
    public static int[] squareInsetsPx(float tileWDp, float tileHDp, float density) {
        // Example: a 200x120dp tile at density 2 has side 120, giving insets {80, 0} px, that is
        // 40dp on each side horizontally and none vertically.
        if (tileWDp <= 0f || tileHDp <= 0f) return new int[] {0, 0};
        float side = Math.min(tileWDp, tileHDp);
        return new int[] {
                Math.round((tileWDp - side) / 2f * density),
                Math.round((tileHDp - side) / 2f * density)
        };
    }

    /** Pads a square variant's frame by {@code inset}; other variants are left as they are. */
    static RemoteViews squared(RemoteViews s, WidgetVariant v, int[] inset) {
        if (squaresTile(v)) {
            // The same inset on opposite sides keeps the square centred in the tile.
            s.setViewPadding(R.id.nl_frame, inset[0], inset[1],
                    inset[0], inset[1]);
        }
        return s;
    }

    static int[] currentSquareInsets(Context context, int widgetId) {
        // Negative ids and missing options give no inset.
        if (widgetId < 0) return new int[] {0, 0};
        Bundle opts = AppWidgetManager.getInstance(context)
                .getAppWidgetOptions(widgetId);
        if (opts == null) return new int[] {0, 0};
        // Anything but landscape counts as portrait; portrait reads the minimum width with the
        // maximum height, and landscape the maximum width with the minimum height.
        boolean portrait = context.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        return squareInsetsPx(
                opts.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                        : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0),
                opts.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                        : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0),
                context.getResources().getDisplayMetrics().density);
    }

    /** Applies the square insets for a 2x2 tile of the given dp size. */
    static RemoteViews squared(Context context, Size size, RemoteViews s,
            WidgetVariant v, int widthDp, int heightDp) {
        // On the pre-31 path only 2x2 tiles are squared; every other size is returned untouched.
        if (size != Size.S2X2) return s;
        return squared(s,
                v, squareInsetsPx(widthDp, heightDp,
                context.getResources().getDisplayMetrics().density));
    }

    public static RemoteViews variant(Context context, WidgetVariant v,
            WidgetModel m, int widgetId, Size size) {
        // Localizes before any string lookup; every branch below, switch1x1 included, receives
        // this context.
        context = textContext(context);
        if (v.isSwitch()) {
            return switch1x1(context, m, widgetId, size,
                    v == WidgetVariant.SWITCH_LARGE);
        }
        boolean bar = v.isBar();
        boolean compact = v == WidgetVariant.SQUARE_COMPACT;
        // Without a lamp, non-bar variants use a dedicated setup layout, while bars reuse the bar
        // layout with setup texts.
        if (m.state == WidgetModel.State.NO_LAMP && !bar) {
            RemoteViews inactive = new RemoteViews(context.getPackageName(),
                    R.layout.nordlys_widget_2x2_setup);
            // The compact setup face hides the sky and pads the background by 10dp horizontally
            // and 8dp vertically.
            if (compact) {
                inactive.setViewVisibility(R.id.nl_sky, View.GONE);
                int xPad = T.dp(context, 10), yPad = T.dp(context, 8);
                inactive.setViewPadding(android.R.id.background,
                        xPad, yPad, xPad, yPad);
            }
            inactive.setInt(android.R.id.background,
                    "setBackgroundResource", R.drawable.nordlys_w_bg_off);
            inactive.setContentDescription(R.id.nl_action, m.powerDescription());
            // Negative ids get no click handlers; otherwise both the background and the action
            // button open the app.
            if (widgetId >= 0) {
                inactive.setOnClickPendingIntent(android.R.id.background,
                        openApp(context));
                inactive.setOnClickPendingIntent(R.id.nl_action,
                        openApp(context));
            }
            inactive.setTextViewText(R.id.nl_setup_text,
                    context.getString(R.string.widget_no_lamp_setup));
            inactive.setTextViewText(R.id.nl_action_text,
                    context.getString(R.string.widget_setup));
            return inactive;
        }
        RemoteViews widget = new RemoteViews(context.getPackageName(),
                bar ? R.layout.nordlys_widget_bar
                : compact ? R.layout.nordlys_widget_2x2_compact
                : R.layout.nordlys_widget_2x2);
        // TIMER and PARTIAL use the lit background just like ON.
        boolean activeLook = m.state == WidgetModel.State.ON
                || m.state == WidgetModel.State.TIMER
                || m.state == WidgetModel.State.PARTIAL;
        widget.setInt(android.R.id.background,
                "setBackgroundResource",
                activeLook ? R.drawable.nordlys_w_bg_on : R.drawable.nordlys_w_bg_off);
        header(context, widget, m);
        boolean problem = m.state == WidgetModel.State.OFFLINE
                || m.state == WidgetModel.State.NO_LAMP;
        if (bar) {
            widget.setViewVisibility(R.id.nl_rows,
                    problem ? View.GONE : View.VISIBLE);
            widget.setViewVisibility(R.id.nl_action,
                    problem ? View.VISIBLE : View.GONE);
            // Bars at least as wide as BAR_2 get the longer tap-to labels; narrower bars get the
            // short words.
            boolean wide = v.minW >= WidgetVariant.BAR_2.minW;
            if (m.state == WidgetModel.State.NO_LAMP) {
                widget.setTextViewText(R.id.nl_action_text,
                        context.getString(wide ? R.string.widget_tap_setup
                                : R.string.widget_setup));
                widget.setTextViewText(R.id.nl_lamp_name,
                        context.getString(R.string.widget_no_lamp));
                widget.setTextViewText(R.id.nl_status_muted,
                        context.getString(R.string.widget_set_up_word));
                // Text column wraps its content.
                if (Build.VERSION.SDK_INT >= 31) {
                    // setViewLayoutWidth exists only from API 31; older releases keep the width
                    // the layout declares.
                    widget.setViewLayoutWidth(R.id.nl_textcol,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            TypedValue.COMPLEX_UNIT_PX);
                }
            } else if (problem) {
                widget.setTextViewText(R.id.nl_action_text,
                        context.getString(wide ? R.string.widget_tap_connect
                                : R.string.action_connect));
            }
            // BAR_0 has no room for the action button.
            if (problem && v == WidgetVariant.BAR_0) {
                widget.setViewVisibility(R.id.nl_action, View.GONE);
            }
            if (problem) {
                widget.setContentDescription(R.id.nl_action,
                        m.state == WidgetModel.State.NO_LAMP
                                ? m.powerDescription()
                                : context.getString(R.string.widget_connect_desc));
            } else {
                // Bars use chip-style entries, as many as the variant's recipes count allows.
                rows(context, widget, m, v.recipes, true, widgetId, size);
            }
        } else {
            widget.setViewVisibility(R.id.nl_offline,
                    problem ? View.VISIBLE : View.GONE);
            widget.setViewVisibility(R.id.nl_lamp_box,
                    problem ? View.GONE : View.VISIBLE);
            widget.setViewVisibility(R.id.nl_recipe_name,
                    problem ? View.GONE : View.VISIBLE);
            // Only the tall square shows a recipe row.
            boolean chips = !problem && v == WidgetVariant.SQUARE_TALL;
            widget.setViewVisibility(R.id.nl_rows, chips ? View.VISIBLE : View.GONE);
            if (problem) {
                // Compact faces skip the not-found text and set only the action label.
                if (!compact) widget.setTextViewText(R.id.nl_offline_text,
                        context.getString(R.string.widget_lamp_not_found));
                widget.setTextViewText(R.id.nl_action_text,
                        context.getString(R.string.action_connect));
                widget.setContentDescription(R.id.nl_action,
                        context.getString(R.string.widget_connect_desc));
            } else {
                // The lamp image for square faces is drawn at 210x130dp.
                bindLamp(context, widget, m, widgetId, 210, 130);
                // OFF shows the power-off word instead of a recipe name.
                String name = m.state == WidgetModel.State.OFF
                        ? context.getString(R.string.power_off)
                        : activeRecipeLabel(context, m);
                widget.setTextViewText(R.id.nl_recipe_name, name);
                textColor(context, widget, R.id.nl_recipe_name,
                        activeLook ? R.color.nordlys_on_surface
                                : R.color.nordlys_w_status_off);
                // Only the tall square adds one list-style row.
                if (chips) rows(context, widget, m, 1, false, widgetId, size);
            }
        }
        if (widgetId >= 0) {
            widget.setOnClickPendingIntent(android.R.id.background, openApp(context));
            if (problem) {
                // The action button gets a target only in problem states: refresh when offline and
                // open the app when there is no lamp, as connectAction decides.
                widget.setOnClickPendingIntent(R.id.nl_action,
                        connectAction(context, size, m, widgetId));
            }
            if (m.state != WidgetModel.State.NO_LAMP) {
                // Power taps send refresh while offline and toggle otherwise, both on slot 9;
                // without a lamp the power control gets no target.
                widget.setOnClickPendingIntent(R.id.nl_power,
                        pending(context, size, m.state == WidgetModel.State.OFFLINE
                                ? ACTION_REFRESH : ACTION_TOGGLE, widgetId, 9, null));
            }
        }
        return widget;
    }

    private static void header(Context context, RemoteViews widget, WidgetModel m) {
        boolean setup = m.state == WidgetModel.State.NO_LAMP;
        widget.setViewVisibility(R.id.nl_power_icon, setup ? View.GONE : View.VISIBLE);
        widget.setViewVisibility(R.id.nl_sky_small, setup ? View.VISIBLE : View.GONE);
        // Background and icon are set from the state first; for ON and TIMER, lampPower then
        // replaces both with a painted bitmap.
        widget.setInt(R.id.nl_power_icon,
                "setBackgroundResource", powerBg(m.state));
        widget.setImageViewResource(R.id.nl_power_icon, powerIcon(m.state));
        lampPower(context, widget, m, 44, true);
        // During setup the power description is cleared.
        widget.setContentDescription(R.id.nl_power,
                setup ? null : m.powerDescription());
        widget.setTextViewText(R.id.nl_lamp_name, m.lamp);

        boolean timer = m.state == WidgetModel.State.TIMER;
        boolean active = m.state == WidgetModel.State.ON
                || m.state == WidgetModel.State.PARTIAL;
        // Exactly one status text shows: the on text for ON and PARTIAL, the timer for TIMER, and
        // the muted text for every other state. The status dot is hidden for the timer and for
        // setup.
        widget.setViewVisibility(R.id.nl_status_mark,
                timer || setup ? View.GONE : View.VISIBLE);
        widget.setViewVisibility(R.id.nl_status_timer_icon,
                timer ? View.VISIBLE : View.GONE);
        widget.setViewVisibility(R.id.nl_status_on,
                active ? View.VISIBLE : View.GONE);
        widget.setViewVisibility(R.id.nl_status_timer,
                timer ? View.VISIBLE : View.GONE);
        widget.setViewVisibility(R.id.nl_status_muted,
                active || timer ? View.GONE : View.VISIBLE);
        widget.setImageViewResource(R.id.nl_status_mark,
                m.state == WidgetModel.State.ON ? R.drawable.nordlys_w_dot_on
                        : m.state == WidgetModel.State.PARTIAL
                                ? R.drawable.nordlys_w_dot_half
                        : m.state == WidgetModel.State.OFFLINE
                                ? R.drawable.nordlys_w_dot_ring : R.drawable.nordlys_w_dot_off);
        // The status text goes into whichever of the two text views the state made visible.
        if (active) widget.setTextViewText(R.id.nl_status_on, m.statusText());
        else widget.setTextViewText(R.id.nl_status_muted, m.statusText());
        if (timer) {
            // The chronometer base is the elapsed-realtime moment the timer ends, counting down;
            // 90 s remaining sets the base 90000 ms ahead of now.
            widget.setChronometer(R.id.nl_status_timer,
                    SystemClock.elapsedRealtime() + m.timerRemainingSec * 1000L,
                    "%s", true);
            widget.setChronometerCountDown(R.id.nl_status_timer, true);
        }
    }

    /**
     * NO_LAMP falls to the default off background here; switch1x1 overrides that case with the
     * offline one.
     */
    private static int powerBg(WidgetModel.State s) {
        switch (s) {
            case ON:
            case TIMER: return R.drawable.nordlys_w_power_bg_on;
            case PARTIAL: return R.drawable.nordlys_w_power_bg_half;
            case OFFLINE: return R.drawable.nordlys_w_power_bg_offline;
            default: return R.drawable.nordlys_w_power_bg_off;
        }
    }

    /**
     * TIMER shares the on icon, and OFFLINE shows retry, matching the refresh that power taps send
     * in that state.
     */
    private static int powerIcon(WidgetModel.State s) {
        switch (s) {
            case ON:
            case TIMER: return R.drawable.ic_nordlys_w_power_on;
            case PARTIAL: return R.drawable.ic_nordlys_w_power_half;
            case OFFLINE: return R.drawable.ic_nordlys_w_retry;
            case NO_LAMP: return R.drawable.ic_nordlys_w_plus;
            default: return R.drawable.ic_nordlys_w_power_off;
        }
    }

    private static RemoteViews pick4x2(Context context, WidgetModel m, int widgetId,
            Size size, int widthDp, int heightDp) {
        // Tiles under 240dp wide get the compact square face whatever their height; otherwise rows
        // follow the height. Example: 300x200dp gives two rows, and 300x230dp gives three.
        if (widthDp < 240) {
            return variant(context, WidgetVariant.SQUARE_COMPACT, m, widgetId, size);
        }
        int chips = heightDp >= 224 ? 3 : heightDp >= 156 ? 2 : 1;
        return wide4x2(context, m, widgetId, size, chips);
    }

    public static RemoteViews wide4x2(Context context, WidgetModel m, int widgetId,
            Size size, int chipCount) {
        // Localizes before any string lookup.
        context = textContext(context);
        RemoteViews widget = new RemoteViews(context.getPackageName(),
                R.layout.nordlys_widget_4x2);
        boolean activeLook = m.state == WidgetModel.State.ON
                || m.state == WidgetModel.State.TIMER
                || m.state == WidgetModel.State.PARTIAL;
        widget.setInt(android.R.id.background, "setBackgroundResource",
                activeLook ? R.drawable.nordlys_w_bg_on : R.drawable.nordlys_w_bg_off);
        header(context, widget, m);
        boolean setup = m.state == WidgetModel.State.NO_LAMP;
        boolean problem = m.state == WidgetModel.State.OFFLINE || setup;
        // The lamp is drawn at 240x149dp, and the returned spec also supplies the scene for the
        // place label.
        SkyPainter.Spec expressive = bindLamp(context, widget, m, widgetId, 240, 149);
        // Centre text is the setup word without a lamp, the status text when off or offline, and
        // otherwise the active recipe's label.
        String center = setup ? context.getString(R.string.widget_setup)
                : m.state == WidgetModel.State.OFF
                        || m.state == WidgetModel.State.OFFLINE ? m.statusText()
                        : activeRecipeLabel(context, m);
        widget.setTextViewText(R.id.nl_recipe_name, center);
        textColor(context, widget, R.id.nl_recipe_name, activeLook
                ? R.color.nordlys_on_surface : R.color.nordlys_w_status_off);
        // The place label is shown only when there are two or more rows.
        widget.setViewVisibility(R.id.nl_relief_label,
                chipCount > 1 ? View.VISIBLE : View.GONE);
        if (chipCount > 1) {
            widget.setTextViewText(R.id.nl_relief_label,
                    context.getString(
                            ReliefChoice.placeRes(expressive.scene)));
        }
        widget.setViewVisibility(R.id.nl_rows, problem ? View.GONE : View.VISIBLE);
        widget.setViewVisibility(R.id.nl_offline, problem ? View.VISIBLE : View.GONE);
        if (problem) {
            // The explanatory problem text is shown only when chipCount is above 1; the action
            // button shows either way.
            widget.setViewVisibility(R.id.nl_offline_text,
                    chipCount > 1 ? View.VISIBLE : View.GONE);
            widget.setTextViewText(R.id.nl_offline_text,
                    context.getString(setup ? R.string.widget_no_lamp_setup
                            : R.string.widget_lamp_not_found));
            widget.setTextViewText(R.id.nl_action_text,
                    context.getString(setup ? R.string.widget_setup
                            : R.string.action_connect));
            widget.setContentDescription(R.id.nl_action,
                    setup ? m.powerDescription()
                    : context.getString(R.string.widget_connect_desc));
        } else {
            // The row count is clamped to 1..3, so 0 still draws one row and 5 draws three.
            rows(context, widget, m, Math.max(1, Math.min(3, chipCount)),
                    false, widgetId, size);
        }
        if (widgetId >= 0) {
            widget.setOnClickPendingIntent(android.R.id.background, openApp(context));
            if (problem) {
                widget.setOnClickPendingIntent(R.id.nl_action,
                        connectAction(context, size, m, widgetId));
            }
            if (!setup) {
                widget.setOnClickPendingIntent(R.id.nl_power,
                        pending(context, size, m.state == WidgetModel.State.OFFLINE
                                ? ACTION_REFRESH : ACTION_TOGGLE, widgetId, 9, null));
            }
        }
        return widget;
    }

    /** Animated lamp frames when on and motion is allowed, a still image otherwise. */
    private static SkyPainter.Spec bindLamp(Context context, RemoteViews widget,
            WidgetModel m, int widgetId, int widthDp, int heightDp) {
        SkyPainter.Spec spec = lampSpec(context, widgetId, m);
        // Off lamps and reduced-motion settings get a single still bitmap instead of the
        // four-frame flipper.
        if (!spec.on || T.reducedMotion(context)) {
            widget.setViewVisibility(R.id.nl_lamp_static, View.VISIBLE);
            widget.setViewVisibility(R.id.nl_lamp_flipper, View.GONE);
            // Custom recipes are drawn at their own still time, built-in looks at time 0.
            float still = spec.customId != null
                    ? CustomRecipes.stillSec(spec.customId) : 0f;
            widget.setImageViewBitmap(R.id.nl_lamp_static,
                    LampView.bitmap(context, spec, widthDp, heightDp,
                            spec.on, still));
            return spec;
        }
        widget.setViewVisibility(R.id.nl_lamp_static, View.GONE);
        widget.setViewVisibility(R.id.nl_lamp_flipper, View.VISIBLE);
        // Four bitmaps at the frameTimes samples fill the flipper's four frame views, in order.
        float[] ts = frameTimes(spec);
        int[] ids = {R.id.nl_lamp_f0, R.id.nl_lamp_f1, R.id.nl_lamp_f2, R.id.nl_lamp_f3};
        for (int i = 0; i < ids.length; i++) {
            widget.setImageViewBitmap(ids[i],
                    LampView.bitmap(context, spec, widthDp, heightDp, true, ts[i]));
        }
        return spec;
    }

    /** Four sample times across one animation cycle. */
    private static float[] frameTimes(SkyPainter.Spec spec) {
        // Custom recipes start at their still time and spread over a 5.5 s cycle for sun recipes
        // and 7.5 s otherwise. Example: still 2 s with a 7.5 s cycle gives 2, 4.475, 6.95 and 9.5
        // s.
        if (spec.customId != null) {
            float still = CustomRecipes.stillSec(spec.customId);
            float cycle = CustomRecipes.isSun(spec.customId) ? 5.5f : 7.5f;
            return new float[] {still, still + cycle * 0.33f,
                    still + cycle * 0.66f, still + cycle};
        }
        // Built-in looks use fixed samples 2.25 s apart.
        return new float[] {0f, 2.25f, 4.5f, 6.75f};
    }

    static SkyPainter.Spec lampSpec(Context context, int widgetId, WidgetModel m) {
        Controller ctl = Controller.get(context);
        // Negative ids fall back to all lamps; after narrowing, the first displayed lamp supplies
        // the live state.
        List<Lamp> lamps = widgetId >= 0
                ? lampsFor(context, widgetId) : ctl.allLamps();
        lamps = displayLamps(ctl, lamps);
        Lamp lamp = lamps.isEmpty() ? null : lamps.get(0);
        Recipe active = resolvedLook(context, m);
        // The look comes from the resolved recipe, or from the default recipe id when nothing
        // resolves.
        SkyPainter.Spec spec = Looks.of(active != null ? active
                : BuiltInRecipes.find("nordlicht_gruen"));
        if (lamp != null) {
            LampSnapshot snap = ctl.memory.get(lamp.id);
            if (active == null) { // no resolved recipe: use the lamp's live colours
                int[] live = Looks.liveColors(ctl, snap);
                if (live != null) spec.colors = live;
            }
            // Custom recipes also take the lamp's speed and the aurora-interval switch from prefs.
            if (CustomRecipes.is(active)) {
                spec.customSpeed = ctl.prefs.customSpeed(lamp.id);
                spec.auroraEvents = ctl.prefs.auroraInterval().enabled();
            }
            // Brightness is scaled from 0..255 to 0..1, so 128 gives about 0.5; a zero reading
            // keeps the look's own value.
            if (snap.bri > 0) spec.bri = snap.bri / 255f;
            // The "grat" scene is replaced by the lamp's relief choice, or by "reinebringen" when
            // no lamp is shown.
            if ("grat".equals(spec.scene)) {
                spec.scene = ReliefChoice.current(ctl, lamp);
            }
        } else if ("grat".equals(spec.scene)) {
            spec.scene = "reinebringen";
        }
        // Only ON, TIMER and PARTIAL count as on; bindLamp uses this to choose between animation
        // and a still.
        spec.on = m.state == WidgetModel.State.ON
                || m.state == WidgetModel.State.TIMER
                || m.state == WidgetModel.State.PARTIAL;
        return spec;
    }

    private static String activeRecipeLabel(Context context, WidgetModel m) {
        // Fallback order: the model's label when the lamps are mixed, then the resolved recipe's
        // short name, then a non-empty model label, then the status text.
        if (m.mixed) return m.recipe;
        Recipe active = resolvedLook(context, m);
        if (active != null) return RecipeLook.shortName(active);
        if (m.recipe != null && !m.recipe.isEmpty()) return m.recipe;
        return m.statusText();
    }

    /** The recipe the model points at, or null. The default green recipe only
     *  counts when the model's recipe label is its name. */
    static Recipe resolvedLook(Context context, WidgetModel m) {
        Controller ctl = Controller.get(context);
        // An active chip wins outright, even when it resolves to nothing and null comes back.
        if (m.activeChip != null) return ctl.recipe(m.activeChip);
        if (m.lookRecipeId == null) return null;
        Recipe exact = ctl.recipe(m.lookRecipeId);
        if (exact == null) return null;
        // Example: a model whose label equals the default recipe's name resolves to it, while any
        // other label with that id gives null, so lampSpec and lampColor use live colours or the
        // primary colour instead.
        if ("nordlicht_gruen".equals(exact.id)
                && (exact.name == null || !exact.name.equals(m.recipe))) {
            return null;
        }
        return exact;
    }

    // --- recipe rows / chips (bar, 2x2 and 4x2) ---
    private static void rows(Context context, RemoteViews widget, WidgetModel m,
            int max, boolean chipStyle, int widgetId, Size size) {
        // Cleared first because the container is rebuilt on every render; without this, rows would
        // pile up.
        widget.removeAllViews(R.id.nl_rows);
        Controller ctl = Controller.get(context);
        float dp = context.getResources().getDisplayMetrics().density;
        // Ids come from the widget favorites, limited by max and given the active chip; ids the
        // controller cannot resolve are skipped below.
        List<String> ids = WidgetModel.visibleRecipes(Proposals.WIDGET_FAVORITES,
                max, m.activeChip);
        for (int i = 0; i < ids.size(); i++) {
            Recipe recipe = ctl.recipe(ids.get(i));
            if (recipe == null) continue;
            boolean active = ids.get(i).equals(m.activeChip);
            // Chip layouts serve bars, and row layouts serve squares and the 4x2, each with a
            // separate active form.
            int layout = chipStyle
                    ? (active ? R.layout.nordlys_widget_chip_active
                                    : R.layout.nordlys_widget_chip)
                    : (active ? R.layout.nordlys_widget_row_active
                                    : R.layout.nordlys_widget_row);
            RemoteViews row = new RemoteViews(context.getPackageName(), layout);
            row.setTextViewText(R.id.nl_row_name, RecipeLook.shortName(recipe));
            // The preview swatch is 4x18dp with a 2dp corner radius.
            row.setImageViewBitmap(R.id.nl_row_window, window(
                    RecipeLook.previewColors(recipe), Math.round(4 * dp),
                    Math.round(18 * dp), 2 * dp));
            row.setContentDescription(R.id.nl_row, context.getString(
                    R.string.row_desc_on_lamp,
                    WidgetModel.rowDescription(recipe.name, active), m.lamp));
            if (widgetId >= 0) {
                // Row i uses slot i + 1, which stays clear of the power slot 9, the timer slot 10
                // and the connect slot 11 as long as fewer than nine rows are shown.
                row.setOnClickPendingIntent(R.id.nl_row,
                        pending(context, size, ACTION_RECIPE, widgetId, i + 1, ids.get(i)));
            }
            widget.addView(R.id.nl_rows, row);
        }
    }

    /** Small rounded vertical gradient of up to three preview colours. */
    static Bitmap window(List<String> lux, int width, int height, float radius) {
        // At most three colours are used and at least two go to the gradient, because
        // LinearGradient needs two; a single colour is repeated. One colour gives [c, c], five
        // give their first three, and an empty list paints T.PRIMARY twice.
        int anchors = Math.max(1, Math.min(3, lux.size()));
        int used = Math.max(2, anchors);
        int[] colors = new int[used];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = lux.isEmpty() ? T.PRIMARY
                    : T.parseHex(lux.get(Math.min(i, anchors - 1)));
        }
        // Sizes below 1px are raised to 1, since createBitmap rejects zero.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, height, colors, null,
                Shader.TileMode.CLAMP));
        new Canvas(bmp).drawRoundRect(0, 0, width, height, radius, radius, paint);
        return bmp;
    }

    // --- power button tinted with the lamp's colour ---
    private static void lampPower(Context context, RemoteViews widget, WidgetModel m,
            int sizeDp, boolean halo) {
        // Only ON and TIMER count here, so PARTIAL keeps the half icon and background the caller
        // set.
        boolean on = m.state == WidgetModel.State.ON || m.state == WidgetModel.State.TIMER;
        int rgb = lampColor(context, m);
        if (halo) {
            widget.setViewVisibility(R.id.nl_glow, on ? View.VISIBLE : View.GONE);
            if (on) {
                // The glow is tinted with the lamp colour and drawn stronger at night, with alpha
                // 140 against 84 out of 255.
                widget.setInt(R.id.nl_glow, "setColorFilter", rgb);
                widget.setInt(R.id.nl_glow, "setImageAlpha",
                        T.isNight(context) ? 140 : 84);
            }
        }
        if (!on) return;
        // The background resource is cleared because the bitmap already paints its own filled
        // circle.
        widget.setInt(R.id.nl_power_icon, "setBackgroundResource", 0);
        widget.setImageViewBitmap(R.id.nl_power_icon, powerBitmap(context, rgb, sizeDp));
    }

    static int lampColor(Context context, WidgetModel m) {
        Recipe active = resolvedLook(context, m);
        // OR-ing 0xFF000000 makes the primary colour fully opaque; with a resolved recipe, its
        // first preview colour is used instead.
        if (active == null) return 0xFF000000 | T.PRIMARY;
        List<String> colors = RecipeLook.previewColors(active);
        if (colors.isEmpty()) return 0xFF000000 | T.PRIMARY;
        return T.parseHex(colors.get(0));
    }

    /** Filled circle in the lamp colour with a centred power icon. */
    static Bitmap powerBitmap(Context context, int rgb, int sizeDp) {
        int px = T.dp(context, sizeDp);
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An opaque fill comes first, then a semi-transparent white radial gradient centred just
        // below the bottom edge lightens the lower part of the circle.
        paint.setColor(0xFF000000 | rgb);
        canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint);
        paint.setShader(new RadialGradient(px / 2f, px * 1.05f,
                px * 0.62f, 0x73FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint);

        // mutate keeps the tint from changing state shared with other users of this drawable.
        android.graphics.drawable.Drawable icon =
                context.getDrawable(R.drawable.ic_power_settings_new).mutate();
        // The icon is half the button and centred: a 132px button gets a 66px icon starting 33px
        // in.
        int iconPx = Math.round(px * 0.50f);
        int left = (px - iconPx) / 2;
        icon.setBounds(left, left, left + iconPx, left + iconPx);
        // The icon colour comes from T.contrastInk for the fill colour.
        icon.setTint(T.contrastInk(rgb));
        icon.draw(canvas);
        return bitmap;
    }

    private static RemoteViews switch1x1(Context context, WidgetModel m, int widgetId,
            Size size, boolean large) {
        RemoteViews widget = new RemoteViews(context.getPackageName(),
                large ? R.layout.nordlys_widget_1x1_large : R.layout.nordlys_widget_1x1);
        boolean active = m.state == WidgetModel.State.ON
                || m.state == WidgetModel.State.TIMER
                || m.state == WidgetModel.State.PARTIAL;
        widget.setInt(android.R.id.background, "setBackgroundResource",
                active ? R.drawable.nordlys_w_bg_on : R.drawable.nordlys_w_bg_off);
        // NO_LAMP gets the offline background here instead of powerBg's default.
        widget.setInt(R.id.nl_power_icon, "setBackgroundResource",
                m.state == WidgetModel.State.NO_LAMP ? R.drawable.nordlys_w_power_bg_offline
                : powerBg(m.state));
        widget.setImageViewResource(R.id.nl_power_icon, powerIcon(m.state));
        // The power bitmap is 56dp on the large switch and 36dp on the small one, and neither gets
        // the glow.
        lampPower(context, widget, m, large ? 56 : 36, false);
        // Name line: the large switch shows the lamp name or a no-lamp word, while the small one
        // shows the offline word when offline and a generic lamp word without a lamp.
        String lamp = large ? (m.state == WidgetModel.State.NO_LAMP
                        ? context.getString(R.string.widget_no_lamp) : m.lamp)
                : m.state == WidgetModel.State.OFFLINE
                ? context.getString(R.string.status_offline)
                : m.state == WidgetModel.State.NO_LAMP
                        ? context.getString(R.string.widget_lamp_word) : m.lamp;
        // Only the large switch has a status line, and for TIMER it shows the power-on word rather
        // than a countdown.
        if (large) widget.setTextViewText(R.id.nl_switch_status,
                m.state == WidgetModel.State.NO_LAMP
                        ? context.getString(R.string.widget_setup)
                        : m.state == WidgetModel.State.TIMER
                                ? context.getString(R.string.power_on) : m.statusText());
        // Lit states use the normal name view, and all others use the muted one.
        widget.setTextViewText(active ? R.id.nl_lamp_name : R.id.nl_lamp_name_muted, lamp);
        widget.setViewVisibility(R.id.nl_lamp_name, active ? View.VISIBLE : View.GONE);
        widget.setViewVisibility(R.id.nl_lamp_name_muted, active ? View.GONE : View.VISIBLE);
        widget.setContentDescription(android.R.id.background,
                m.state == WidgetModel.State.ON || m.state == WidgetModel.State.TIMER
                        ? context.getString(R.string.switch_desc_on, m.lamp)
                        : m.state == WidgetModel.State.PARTIAL
                                ? context.getString(R.string.switch_desc_partial, m.lamp)
                        : m.state == WidgetModel.State.OFF
                                ? context.getString(R.string.switch_desc_off, m.lamp)
                        : m.state == WidgetModel.State.OFFLINE
                                ? context.getString(R.string.widget_connect_desc)
                        : m.powerDescription());
        if (widgetId >= 0) {
            // The whole tile toggles when the state allows it; offline and setup open the app
            // instead.
            boolean target = m.state != WidgetModel.State.OFFLINE
                    && m.state != WidgetModel.State.NO_LAMP;
            widget.setOnClickPendingIntent(android.R.id.background, target
                    ? pending(context, size, ACTION_TOGGLE, widgetId, 9, null)
                    : openApp(context));
        }
        return widget;
    }

    private static void scheduleTimerEnd(Context context, Size size, WidgetModel m,
            int widgetId) {
        // Negative ids have no placed instance to refresh.
        if (widgetId < 0) return;
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        // Built before the state check so the same slot-10 intent can both arm and cancel; the
        // matching request code and data let cancel find the earlier alarm.
        PendingIntent pending = pending(context, size, ACTION_REFRESH, widgetId, 10, null);
        if (alarm == null) return;
        if (m.state == WidgetModel.State.TIMER) {
            // Fires three seconds after the timer should end, so 60 s remaining arms it at now
            // plus 63 s; ELAPSED_REALTIME does not wake the device.
            alarm.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + m.timerRemainingSec * 1000L + 3000L,
                    pending);
        } else {
            // Any other state cancels a pending end-of-timer alarm.
            alarm.cancel(pending);
        }
    }

    public static RemoteViews smallV2(Context context, WidgetModel m, int widgetId) {
        context = textContext(context);
        Recipe active = resolvedLook(context, m);
        // Falls back to the default recipe so the sky always has a look.
        if (active == null) active = BuiltInRecipes.find("nordlicht_gruen");
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_1x2);
        // Grey overrides on and off for both the background and the power icon.
        v.setInt(R.id.w_root, "setBackgroundResource",
                m.grey ? R.drawable.w_bg_grey
                : (m.on ? R.drawable.w_bg_on : R.drawable.w_bg_off));
        v.setImageViewResource(R.id.w_power,
                m.grey ? R.drawable.w_power_dashed
                : (m.on ? R.drawable.w_power_on : R.drawable.w_power_off));
        v.setContentDescription(R.id.w_power, m.description);
        v.setTextViewText(R.id.w_lamp, m.lamp);
        v.setTextViewText(R.id.w_recipe, m.recipe);
        textColor(context, v, R.id.w_recipe, m.grey
                ? R.color.widget_text_stale : R.color.on_surface);
        // While grey, a present hint is replaced by the unreachable word; a null hint hides the
        // view.
        String hintShown = m.hint != null && m.grey
                ? context.getString(R.string.status_unreachable) : m.hint;
        v.setTextViewText(R.id.w_hint, hintShown == null ? "" : hintShown);
        v.setViewVisibility(R.id.w_hint, hintShown == null ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.w_sky_box, m.showSky ? View.VISIBLE : View.GONE);
        if (m.showSky) {
            float dp = context.getResources().getDisplayMetrics().density;
            SkyPainter.Spec spec = Looks.of(active);
            spec.on = m.on;
            // The sky is painted at 64x40dp.
            v.setImageViewBitmap(R.id.w_sky, SkyPainter.bitmap(context, spec,
                    Math.round(64 * dp), Math.round(40 * dp), 1f, 10 * dp));
        }
        if (widgetId >= 0) {
            v.setOnClickPendingIntent(R.id.w_root, openApp(context));
            // Power sends refresh while grey and toggle otherwise.
            v.setOnClickPendingIntent(R.id.w_power,
                    pending(context, Size.S1X2,
                            m.grey ? ACTION_REFRESH : ACTION_TOGGLE, widgetId, 9, null));
        }
        return v;
    }

    static PendingIntent connectAction(Context context, Size size, WidgetModel m,
            int widgetId) {
        // Offline uses slot 11, so it does not replace the power button's refresh intent on slot
        // 9.
        return m.state == WidgetModel.State.OFFLINE
                ? pending(context, size, ACTION_REFRESH, widgetId, 11, null)
                : openApp(context);
    }

    private static PendingIntent openApp(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same activity intent.
        // NEW_TASK is needed when starting an activity from outside one, and CLEAR_TOP brings an
        // existing MainActivity forward.
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Action, request code and a per-instance data URI keep each widget's intents apart. */
    private static PendingIntent pending(Context context, Size size, String action,
            int widgetId, int slot, String recipeId) {
        // The data URI differs per widget and slot, and intent matching ignores extras; without
        // it, intents of different widgets would count as one and FLAG_UPDATE_CURRENT would
        // overwrite their extras.
        Intent intent = new Intent(context, size.provider).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .setData(Uri.parse("nordlys://widget/" + widgetId + "/" + slot));
        if (recipeId != null) intent.putExtra(EXTRA_RECIPE, recipeId);
        // The request code packs id and slot: widget 5 with slot 9 gives 89, and slots below 16
        // keep the codes of neighbouring ids apart.
        return PendingIntent.getBroadcast(context,
                widgetId * 16 + slot,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sets a text colour resource; API 31+ passes it as a colour state list. */
    private static void textColor(Context context, RemoteViews widget,
            int viewId, int colorRes) {
        // API 31 and later get the resource id, so it is resolved when the views are applied;
        // older releases get a single colour resolved now from this context.
        if (Build.VERSION.SDK_INT >= 31) {
            widget.setColorStateList(viewId, "setTextColor",
                    colorRes);
        } else {
            widget.setTextColor(viewId, context.getColor(colorRes));
        }
    }
}
