/*
 * Builds the home screen entirely in code. With no lamps it shows a setup prompt and opens the
 * setup; otherwise it stacks one hidden panel per tab and builds each panel the first time it is
 * shown. Widgets are kept in fields, and `update()` is the one redraw path: it reads the
 * controller's targets and snapshots and repaints the stage, status line, orb, glow, banner,
 * sliders, recipe tiles and own recipes. Slider moves go through `slide()`, which sends to
 * `sendTargets()` and mirrors speed between the start and scenes tabs. A main-looper ticker runs
 * once a second between `onResume` and `onPause` to refresh the timer texts.
 */
package no.sollavan.nordlys.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.app.Tempo;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.CustomRecipes;
import no.sollavan.nordlys.core.Lamp;
import no.sollavan.nordlys.core.LampSelector;
import no.sollavan.nordlys.core.LampSnapshot;
import no.sollavan.nordlys.core.LampStatus;
import no.sollavan.nordlys.core.NordlichtLangsam;
import no.sollavan.nordlys.core.Percent;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeLook;
import no.sollavan.nordlys.core.SleepTimer;
import no.sollavan.nordlys.core.SlowBlend;
import no.sollavan.nordlys.core.StageModel;

/** Home screen: hosts the tabs of the bottom navigation. */
public final class MainActivity extends BaseActivity {

    /** Intent extra and saved-state key naming the tab to show. */
    public static final String EXTRA_TAB = "tab";

    /**
     * Created with the start tab and null until then; `showTab`, `onChanged` and `updateNow` test
     * it, so no redraw happens before the start tab's views exist.
     */
    private LampSelectorView selector;

    /** The lamp stage of the start tab. In split mode every lamp gets its own numbered view. */
    private FrameLayout stageSky;
    /**
     * One `LampView` per stage cell. Its size is compared with the number of snapshots shown, so
     * the stage is rebuilt only when the cell count changes, not on every redraw.
     */
    private final List<LampView> stageLamps = new ArrayList<>();
    /**
     * Shows the lamp or group name, or the per-lamp recipe breakdown when split lamps run
     * different recipes; always followed by a separator.
     */
    private TextView overline;
    private TextView statusText;
    private StatusDot statusDot;
    private TextView stageTitle;
    private LinearLayout colorChip;
    private View chipDot;
    private TextView chipHex;
    private Button reliefBtn;
    private LinearLayout banner;
    private TextView bannerText;
    private TextView stageTimer;

    /**
     * Shared brightness row of the start tab. Its listener resolves `sendTargets()` at each
     * movement, so later target changes need no rebinding.
     */
    private SliderRow bri;
    private SliderRow homeSpeed;   // Start page and scenes page are separate instances of the same slider

    private LinearLayout perLampHead;
    private LinearLayout perLampBox;
    private ImageView perLampChevron;
    /**
     * One `{brightness, speed}` pair per target lamp, in the same order as the target list used to
     * build them; `updatePerLamp` indexes them in parallel with that list.
     */
    private final List<SliderRow[]> perLamp = new ArrayList<>();
    /**
     * Ids and names of the lamps the per-lamp rows were last built for. It starts empty, so the
     * first call with any lamps always builds.
     */
    private String perLampKey = "";

    /**
     * Speed row of the scenes tab. It stays null until that tab is built, which `bindSpeed` and
     * `slide` allow for.
     */
    private SliderRow speed;
    /**
     * Recipe tiles from both the scenes and the relief tab, each tagged with its recipe id;
     * `updateNow` looks the recipe up again by that tag and rebinds every tile.
     */
    private final List<RecipeTile> tiles = new ArrayList<>();

    /**
     * Visible tab: written to the saved state and read by back handling and `onChanged`.
     */
    private Tab tab = Tab.START;
    /**
     * One panel per `Tab` ordinal. All entries stay null when `onCreate` took the no-lamp path,
     * and `showTab` and `ensureTab` use that null as their signal to do nothing.
     */
    private final LinearLayout[] panels = new LinearLayout[Tab.values().length];
    /**
     * Null until the alarm tab is built. While non-null it receives `onShown` when the tab appears
     * and `tick` on every timer update.
     */
    private AlarmScreen alarmScreen;
    private SettingsScreen settingsScreen;

    private LinearLayout ownBox;
    /**
     * Content key of the user recipes at the last build of `ownBox`; see `updateOwn`.
     */
    private String ownKey = "";

    private long resumedAt;

    /** Set once the activity has been paused; onResume then refreshes the lamps
     *  (see needsResumeRefresh). */
    private boolean pausedInBackground;

    /**
     * Bound to the main looper, so the ticker and the view changes it makes run on the UI thread.
     */
    private final Handler tick = new Handler(Looper.getMainLooper());
    /**
     * True per ordinal once `ensureTab` has filled that panel, so no panel is built twice.
     */
    private final boolean[] tabBuilt = new boolean[Tab.values().length];
    /**
     * Self-reposting one-second tick. It is posted in `onResume` and removed in `onPause`, so it
     * only runs while the activity is in the foreground.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateTimerTexts();
            // Re-posting from inside `run` keeps the chain going; `removeCallbacks` in `onPause`
            // is what ends it.
            tick.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);

        // No lamps: show the empty home and open the setup
        if (ctl.allLamps().isEmpty()) {
            buildEmptyHome();
            go(SetupActivity.class, null);
            // Returning here leaves every panel null; `showTab` and `ensureTab` rely on that and
            // do nothing on this screen.
            return;
        }

        // The orb in the header switches the lamps on or off
        enableBottomNav(Tab.START, this::showTab);
        orb.setOnClickListener(v -> togglePower());

        // Panels live in a stack — the active one is visible, the others are hidden.
        FrameLayout stack = new FrameLayout(this);
        // The stack wraps its content, and a GONE child is not measured, so the stack's height
        // follows the one visible panel.
        content.addView(stack, T.lp(MATCH_PARENT, WRAP_CONTENT));
        // Panels are created empty; their content comes later from `ensureTab`, on first display.
        for (int i = 0; i < Tab.values().length; i++) {
            LinearLayout panel = T.column(this);
            panel.setVisibility(View.GONE);
            stack.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            panels[i] = panel;
        }
        // Which tab to start on: saved state takes priority over the intent
        Tab first = Tab.START;
        // The bundle key is the one `onSaveInstanceState` writes, so a recreated activity returns
        // to the tab it showed; a fresh start uses the intent's extra instead.
        first = s != null ? Tab.from(s.getString(EXTRA_TAB))
                          : Tab.from(getIntent().getStringExtra(EXTRA_TAB));
        // `showTab` builds the chosen panel and runs the first redraw.
        showTab(first);
    }

    /** Work on entering the foreground: refresh, discovery and, outside Robolectric,
     *  a boot check in the background. */
    @Override protected void onStartWork() {
        // Repeats the no-lamp guard: with an empty lamp list only the setup prompt exists, so no
        // refresh or discovery starts.
        if (isFinishing() || ctl.allLamps().isEmpty()) return;
        ctl.refreshAll();
        ctl.autoDiscover();
        // Skipped under the Robolectric test runtime
        if (!"robolectric".equals(android.os.Build.FINGERPRINT)) ctl.bootCheckInBackground(15_000);
    }

    /** A reused activity receives the new intent here — adopt it and switch to the requested tab. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // `setIntent` makes later `getIntent()` calls return this intent rather than the one that
        // first started the activity.
        setIntent(intent);
        // An intent without the tab extra leaves the current tab as it is.
        if (intent.getStringExtra(EXTRA_TAB) != null)
            showTab(Tab.from(intent.getStringExtra(EXTRA_TAB)));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores the enum constant's name, which `onCreate` turns back into a tab with `Tab.from`.
        out.putString(EXTRA_TAB, tab.name());
    }

    @Override public void onBackPressed() {
        // Back on any other tab first returns to the start tab; only from the start tab does the
        // default handler run.
        if (tab != Tab.START) { showTab(Tab.START); return; }
        super.onBackPressed();
    }

    /** Active tab. */
    public Tab currentTab() { return tab; }

    /**
     * Order matters: `ensureTab` builds the panel before visibility, title and navigation change,
     * and the closing `update()` fills freshly built views with the current lamp state.
     */
    public void showTab(Tab t) {
        // Without lamps onCreate builds no panels — there is nothing to show.
        if (panels[0] == null) return;
        ensureTab(t);
        tab = t;
        // Exactly one panel is visible: the one whose ordinal matches the requested tab.
        for (int i = 0; i < panels.length; i++)
            panels[i].setVisibility(Tab.values()[i] == t ? View.VISIBLE : View.GONE);
        // The start tab shows the app name; every other tab shows its own label resource.
        title(t == Tab.START ? getString(R.string.app_name) : getString(t.label), false, t == Tab.START);
        bottomNav.select(t);
        // The scroll container is shared by all tabs, so it is reset to the top for the newly
        // shown tab.
        scroll.scrollTo(0, 0);
        placeGlow(t);

        // The panel appears without an external change event — refresh it manually
        if (t == Tab.ALARM && alarmScreen != null) alarmScreen.onShown();
        if (t == Tab.SETTINGS && settingsScreen != null) settingsScreen.onShown();
        // Skipped until the start tab has created the selector. A session that opens on another
        // tab therefore gets no redraw until the start tab has been built.
        if (selector != null) update();
    }

    /** Center and radius of the glow per tab; the settings tab suppresses it. */
    private void placeGlow(Tab t) {
        // The second and third arguments are given in dp and scaled by density. At density 2 the
        // start tab passes 520 px and 720 px.
        float d = getResources().getDisplayMetrics().density;
        switch (t) {
            case START: glow.setCenter(0.5f, 260f * d, 360f * d); break;
            case SCENES:
            case RELIEF: glow.setCenter(0.5f, -40f * d, 380f * d); break;
            case ALARM: glow.setCenter(0.5f, 150f * d, 320f * d); break;
            // The settings tab falls through here, keeps the previous center and is suppressed
            // just below.
            default: break;
        }
        // Suppression is set on every call, so leaving the settings tab turns the glow back on.
        glow.setSuppressed(t == Tab.SETTINGS);
    }

    /** Tabs are only built when they are first shown. */
    private void ensureTab(Tab t) {
        int i = t.ordinal();
        // Returns when panels were never created (no-lamp mode) or this tab is already built.
        if (panels[i] == null || tabBuilt[i]) return;
        switch (t) {
            case START: buildStart(panels[i]); break;
            case SCENES: buildScenes(panels[i]); break;
            case RELIEF: buildRelief(panels[i]); break;
            // The alarm and settings screens fill the panel themselves. They are kept in fields
            // for the later `onShown` and `tick` calls.
            case ALARM: alarmScreen = new AlarmScreen(this, panels[i], true); break;
            case SETTINGS: settingsScreen = new SettingsScreen(this, panels[i]);
        }
        // Marked after the switch, so any later `showTab` for this tab only toggles visibility.
        tabBuilt[i] = true;
    }

    /** Before the first lamp is connected: a setup prompt with other ways to add a lamp. */
    private void buildEmptyHome() {
        // Only the header title and a settings action are set up here; the bottom navigation is
        // never enabled on the empty home.
        title(getString(R.string.setup_title), false, false);
        barAction(R.drawable.ic_settings, getString(R.string.settings),
                v -> go(SettingsActivity.class, null));
        content.addView(T.text(this, T.Type.HEADLINE_S, T.ON_SURFACE,
                getString(R.string.setup_new_lamp)), T.lpMargins(this, -1, -2, 0, 16, 0, 8));
        content.addView(T.text(this, T.Type.BODY_L, T.ON_SURFACE_VARIANT,
                getString(R.string.setup_empty_body)), T.lpMargins(this, -1, -2, 0, 4, 0, 16));
        Button primary = T.button(this, T.Btn.FILLED, getString(R.string.setup_new_lamp), R.drawable.ic_add);
        primary.setTag("empty_setup");
        // The primary button opens the setup again. `onCreate` already opened it once, so this is
        // the way back after leaving it.
        primary.setOnClickListener(v -> go(SetupActivity.class, null));
        content.addView(primary, T.lpMargins(this, -1, T.dp(this, 56), 0, 8, 0, 0));
        TextView other = T.text(this, T.Type.LABEL_L, T.PRIMARY,
                getString(R.string.setup_other_ways));
        other.setTag("empty_other_ways");
        other.setGravity(Gravity.CENTER_HORIZONTAL);
        other.setPadding(0, T.dp(this, 16), 0, T.dp(this, 8));
        T.clickable(other, T.rect(0, 8, this), 0f);

        // The sheet offers three other routes: a lamp search, manual IP entry, and the setup
        // opened at its guide.
        other.setOnClickListener(v -> Dialogs.sheet(this, getString(R.string.setup_other_ways),
                java.util.Arrays.asList(
                        new Dialogs.SheetItem(R.drawable.ic_refresh,
                                getString(R.string.setup_alt_search), false, () ->
                                        go(SearchActivity.class, null)),
                        new Dialogs.SheetItem(R.drawable.ic_edit,
                                getString(R.string.enter_ip_manually), false, () ->
                                        Looks.ipDialog(this, null, lamp -> {
                                            // a lamp exists now — restart on a fresh task
                                            startActivity(new android.content.Intent(this,
                                                    MainActivity.class)
                                                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                                            | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                            // With `FLAG_ACTIVITY_CLEAR_TASK` this replaces the
                                            // empty home with a new `MainActivity`. That
                                            // instance's `onCreate` finds a lamp and builds the
                                            // tabs; `finish()` ends this instance.
                                            finish();
                                        })),
                        new Dialogs.SheetItem(R.drawable.ic_settings,
                                getString(R.string.setup_alt_guide), false, () ->
                                        // the setup opens directly at its guide
                                        startActivity(new android.content.Intent(this,
                                                SetupActivity.class)
                                                .putExtra("setup_start_guide", true)))
                )));
        content.addView(other, T.lpMargins(this, -1, -2, 0, 8, 0, 0));
    }

    // ── Start tab: the stage and the controls ─────────────────────────────────


    private void buildStart(LinearLayout v) {
        // The selector is created first; once it exists, `update()` is allowed to run.
        v.addView(selector = new LampSelectorView(this),
                T.lpMargins(this, -1, -2, 0, 4, 0, 16));
        // Stage and controls assign the fields that `updateNow` writes. All of them exist before
        // the first redraw because `showTab` builds before it updates.
        buildStage(v);
        buildControls(v);
    }

    /** The lamp stage: status line, recipe title, color chip, relief choice, timer and banner. */
    private void buildStage(LinearLayout v) {
        LinearLayout meta = T.row(this);
        meta.addView(statusDot = new StatusDot(this), T.lpMargins(this, -2, -2, 0, 0, 8, 0));
        // At most one line, ellipsized
        overline = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, "");
        overline.setMaxLines(1);
        overline.setEllipsize(TextUtils.TruncateAt.END);
        // Added without weight, so the overline keeps its own width and the weighted status text
        // takes what remains.
        meta.addView(overline);
        meta.addView(statusText = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, ""),
                        T.lpMargins(this, 0, -2, 0, 0, 0, 0));
        ((LinearLayout.LayoutParams) statusText.getLayoutParams()).weight = 1;
        v.addView(meta, T.lpMargins(this, -1, -2, 2, 0, 0, 6));

        // Title
        LinearLayout titleRow = T.row(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        stageTitle = T.text(this, T.Type.DISPLAY_S, T.ON_SURFACE, "");
        // Chinese titles use a slightly smaller size
        boolean zh = getResources().getConfiguration().getLocales().get(0).getLanguage().equals("zh");
        // Sizes are in sp, so they follow the user's font scale.
        stageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, zh ? 32 : 34);
        // `setLineHeight` exists only from API 28; older devices keep the default line spacing.
        if (Build.VERSION.SDK_INT >= 28) stageTitle.setLineHeight(T.dp(this, 40));
        stageTitle.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NORMAL);
        Compat.heading(stageTitle);
        titleRow.addView(stageTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // `colorChip()` also assigns `chipDot` and `chipHex`, which every redraw writes.
        titleRow.addView(colorChip = colorChip(), T.lpMargins(this, -2, T.dp(this, 48), 8, 0, 0, 0));
        v.addView(titleRow, T.lp(MATCH_PARENT, WRAP_CONTENT));

        // Image: rounded window; in dark mode without its own background.
        stageSky = new FrameLayout(this);
        // Clipping follows the background's outline. In night mode no background is set, so the
        // lamp views are not clipped to a rounded shape.
        stageSky.setClipToOutline(true);
        if (!T.isNight(this))
            stageSky.setBackground(T.rect(T.LAMP_WINDOW, 28, this));
        v.addView(stageSky, T.lpMargins(this, -1,
                T.dp(this, T.isNight(this) ? 210 : 200), 0, 8, 0, 4));

        // Relief place choice, aligned to the end
        LinearLayout reliefRow = T.row(this);
        reliefRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The first label names a fixed place; `update()` replaces it with the choice for the
        // first send target.
        reliefBtn = chip(getString(R.string.relief_choice, getString(R.string.place_reinebringen)),
                R.drawable.ic_nav_relief, false);
        reliefBtn.setTag("relief_choice");
        // `sendTargets()` is evaluated at click time, and `this::update` redraws after a choice is
        // made.
        reliefBtn.setOnClickListener(v2 -> ReliefChoice.show(this, ctl, sendTargets(), this::update));
        reliefRow.addView(reliefBtn, T.lpMargins(this, -2, T.dp(this, 48), 0, 0, 0, 0));
        v.addView(reliefRow, T.lpMargins(this, -1, -2, 0, 0, 0, 0));

        // Timer chip — under the relief choice
        stageTimer = T.tnum(T.text(this, T.Type.LABEL_M, T.ON_PRIMARY_CONTAINER, ""));
        stageTimer.setBackground(T.rect(T.PRIMARY_CONTAINER, 999, this));
        stageTimer.setPadding(T.dp(this, 10), T.dp(this, 4), T.dp(this, 10), T.dp(this, 4));
        v.addView(stageTimer, T.lpMargins(this, -2, -2, 0, 4, 0, 4));

        // Unreachable banner: shown while any target lamp is unreachable, with
        // "Retry" and "Set IP". It is placed above the timer chip.
        banner = T.row(this);
        banner.setTag("reach_hint");
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackground(T.glass(16, this));
        banner.setPadding(T.dp(this, 12), T.dp(this, 2), T.dp(this, 4), T.dp(this, 2));
        ImageView wifiIcon = new ImageView(this);
        wifiIcon.setImageResource(R.drawable.ic_wifi_off);
        wifiIcon.setImageTintList(android.content.res.ColorStateList.valueOf(T.ON_SURFACE_VARIANT));
        wifiIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        banner.addView(wifiIcon, T.lpMargins(this, T.dp(this, 18), T.dp(this, 18), 0, 0, 8, 0));
        bannerText = T.text(this, T.Type.LABEL_L, T.ON_SURFACE, "");
        bannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        bannerText.setMaxLines(1);
        bannerText.setEllipsize(TextUtils.TruncateAt.END);
        banner.addView(bannerText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button retry = chip(getString(R.string.action_retry), R.drawable.ic_refresh, true);
        // Retry refreshes every target, not only the send targets, then redraws at once from the
        // state the controller holds at that moment.
        retry.setOnClickListener(v2 -> { ctl.refresh(ctl.targets(), null); update(); });
        banner.addView(retry, T.lpMargins(this, -2, T.dp(this, 48), 4, 0, 0, 0));
        Button ip = chip(getString(R.string.enter_ip), 0, false);
        // `firstUnreachable()` returns null when no target is unreachable any more by the time of
        // the click.
        ip.setOnClickListener(v2 -> Looks.ipDialog(this, firstUnreachable(), lamp -> update()));
        banner.addView(ip, T.lpMargins(this, -2, T.dp(this, 48), 4, 0, 0, 0));
        banner.setVisibility(View.GONE);
        // The timer chip is the last child added so far, so inserting at its index puts the banner
        // directly before it.
        v.addView(banner, v.indexOfChild(stageTimer), T.lpMargins(this, -1, -2, 0, 4, 0, 4));
    }

    /** A small chip button with a 48 dp touch height and an optional leading icon. */
    private Button chip(String lbl, int iconRes, boolean tonal) {
        // A tonal chip gets the tonal style and a filled surface shape; otherwise the text style
        // with a transparent shape.
        Button b = T.button(this, tonal ? T.Btn.TONAL : T.Btn.TEXT, lbl, iconRes);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        b.setMinHeight(T.dp(this, 48));
        // `TextView` and `View` each keep their own minimum height, so both are set; the zero
        // minimum widths clear the style's defaults, letting the chip shrink to its label.
        b.setMinimumHeight(T.dp(this, 48));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setSingleLine(true);
        int inset = T.dp(this, 8);
        android.graphics.drawable.GradientDrawable shape = tonal
                ? T.rect(T.SURFACE_HIGH, 999, this)
                : T.rect(android.graphics.Color.TRANSPARENT, 999, this);
        // The inset shrinks the visible shape; the view keeps its 48 dp touch height.
        T.clickable(b, new android.graphics.drawable.InsetDrawable(shape, 0, inset, 0, inset), 999);
        b.setPadding(T.dp(this, tonal ? 8 : 6), 0, T.dp(this, tonal ? 10 : 6), 0);
        if (iconRes != 0) {
            android.graphics.drawable.Drawable icon =
                    getDrawable(iconRes).mutate();
            int ics = T.dp(this, 14);
            // `setCompoundDrawablesRelative` draws the drawable at its own bounds, so a 14 dp
            // square is set first.
            icon.setBounds(0, 0, ics, ics);
            icon.setTint(T.ON_SURFACE);
            b.setCompoundDrawablesRelative(icon, null, null, null);
            b.setCompoundDrawablePadding(T.dp(this, 4));
        }
        return b;
    }

    /** Color shown for a snapshot: the first live color, else the lamp's light color. */
    private int liveColor(LampSnapshot snap) {
        // Uses the lamp's light color when `liveColors` returns null: a known recipe, no colors,
        // or none bright enough.
        int[] live = liveColors(snap);
        if (live != null) return live[0];
        return LampSelectorView.lightColor(ctl, snap);
    }

    /** Live colors of a snapshot without a known recipe; null for a known recipe, no colors,
     *  or only near-black colors. */
    private int[] liveColors(LampSnapshot snap) {
        // A non-null recipe means the snapshot shows a known recipe, so its reported colors are
        // ignored here.
        Recipe r = ctl.recipe(snap.recipeId);
        if (r == null && !snap.colors.isEmpty()) {
            List<Integer> bands = new ArrayList<>();
            // Each entry is parsed as hex. An entry that fails throws a `RuntimeException` and is
            // simply dropped, like a near-black one.
            for (String hex : snap.colors) try {
                int c = T.parseHex(hex);
                // skip near-black colors
                if (T.luminance(c) > 0.01) bands.add(c);
            } catch (RuntimeException ignored) {
            }
            // Null instead of an empty array, so callers check a single case.
            if (bands.isEmpty()) return null;
            int[] out = new int[bands.size()];
            for (int i = 0; i < out.length; i++) out[i] = bands.get(i);
            return out;
        }
        return null;
    }

    /** Stage chip: color dot and hex value; opens the color start screen. */
    private LinearLayout colorChip() {
        // Besides returning the chip, this assigns `chipDot` and `chipHex` for later redraws.
        LinearLayout chip = T.row(this);
        chip.setPadding(T.dp(this, 10), 0, T.dp(this, 10), 0);
        chipDot = new View(this);
        chip.addView(chipDot, T.lpMargins(this, T.dp(this, 18), T.dp(this, 18), 0, 0, 8, 0));
        chip.addView(chipHex = T.tnum(T.text(this, T.Type.LABEL_L, T.ON_SURFACE, "")));
        // Chevron: the chip leads onward
        TextView chev = T.text(this, T.Type.TITLE_M, T.ON_SURFACE_VARIANT, "\u203A");
        chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        chip.addView(chev, T.lpMargins(this, -2, -2, 6, 0, 0, 0));
        // The background is inset by 4 dp at top and bottom
        T.clickable(chip, new android.graphics.drawable.InsetDrawable(
                T.glass(999, this), 0, T.dp(this, 4), 0, T.dp(this, 4)), 999);
        // The chip only navigates; the color it shows is set in `updateNow`.
        chip.setOnClickListener(v -> go(ColorStartActivity.class, null));
        return chip;
    }

    // ─────────────────────────────────────────────────────── Controls

    private void buildControls(LinearLayout v) {
        // Brightness card with the collapsible per-lamp section, then a speed card.
        LinearLayout sliders = T.card(this, 18);

        bri = new SliderRow(this, getString(R.string.brightness))
                .stops(Percent.BRIGHTNESS_STOPS).big();
        // Each movement resolves `sendTargets()` anew and goes through `slide()`, which updates
        // the label and sends the value.
        bri.slider.setListener((s, x, u) ->
                slide(Controller.Kind.BRIGHTNESS, sendTargets(), x, u, bri));
        sliders.addView(bri);

        // Per lamp — only shown when several lamps are targeted
        perLampHead = T.column(this);
        perLampHead.addView(T.divider(this), T.lpMargins(this, -1, 1, 0, 16, 0, 0));
        LinearLayout header = T.row(this);
        header.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE, getString(R.string.per_lamp)),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        perLampChevron = new ImageView(this);
        perLampChevron.setImageTintList(android.content.res.ColorStateList.valueOf(T.ON_SURFACE_VARIANT));
        header.addView(perLampChevron, T.lp(T.dp(this, 24), T.dp(this, 24)));
        T.clickable(header, T.rect(0, 12, this), 12);
        // The open state lives in `ctl.prefs` and is read back in `updateNow`; this handler only
        // flips it and redraws.
        header.setOnClickListener(x -> { ctl.prefs.perLampOpen(!ctl.prefs.perLampOpen()); update(); });
        perLampHead.addView(header, T.lp(MATCH_PARENT, T.dp(this, 56)));
        perLampBox = T.column(this);
        perLampHead.addView(perLampBox);
        // `perLampHead` now holds the divider, the header row and the box, in that order.
        // `updateNow` reaches the header with `getChildAt(1)`, so this order must stay.
        sliders.addView(perLampHead);
        v.addView(sliders, T.lpMargins(this, -1, -2, 0, 16, 0, 0));

        LinearLayout speedCard = T.card(this, 18);
        homeSpeed = new SliderRow(this, getString(R.string.speed)).stops(Tempo.STOPS);
        // This row and the scenes tab's speed row mirror each other through `slide()`.
        homeSpeed.slider.setListener((s, x, u) ->
                slide(Controller.Kind.SPEED, sendTargets(), x, u, homeSpeed));
        speedCard.addView(homeSpeed);
        v.addView(speedCard, T.lpMargins(this, -1, -2, 0, 16, 0, 0));
    }

    // ─────────────────────────────────────────────────────── Scenes

    private void buildScenes(LinearLayout v) {
        // Speed slider of the scenes tab
        LinearLayout seg = T.card(this, 18);
        // Second instance of the speed slider. `updateNow` binds it with the same values as the
        // start tab's row whenever it exists.
        speed = new SliderRow(this, getString(R.string.speed)).stops(Tempo.STOPS);
        speed.slider.setListener((s, x, u) ->
                slide(Controller.Kind.SPEED, sendTargets(), x, u, speed));
        seg.addView(speed);
        v.addView(seg, T.lp(MATCH_PARENT, WRAP_CONTENT));

        // Built-in recipes
        section(v, getString(R.string.light_recipes), null);
        List<View> cells = new ArrayList<>();
        // The two slow scenes are not in the store: `Controller.recipe` makes them by id.
        List<Recipe> scenes = new ArrayList<>(ctl.recipes.all());
        scenes.add(ctl.recipe(NordlichtLangsam.ID));
        scenes.add(ctl.recipe(SlowBlend.ID));
        // Tiles are created unbound and tagged with the recipe id; `updateNow` binds them with the
        // recipe, the selection and the click handlers.
        for (Recipe r : scenes) {
            // Relief recipes have their own tab.
            if (!r.builtIn || RecipeLook.isRelief(r.id)) continue;
            RecipeTile tile = new RecipeTile(this, sky(), false);
            tiles.add(tile);
            tile.setTag(r.id);
            cells.add(tile);
        }
        // The own-color tile comes last, so with an odd number of recipes it fills the second
        // column of the last row.
        cells.add(ownColorTile());
        grid(v, cells);

        // Own
        LinearLayout oh = section(v, getString(R.string.own_recipes), null);
        Button add = T.button(this, T.Btn.TEXT, getString(R.string.action_new), R.drawable.ic_add);
        add.setContentDescription(getString(R.string.new_own_recipe));
        add.setOnClickListener(x -> go(ColorStartActivity.class, null));
        // The add button goes into the `LinearLayout` that `section` returns, next to the heading.
        oh.addView(add);
        ownBox = T.column(this);
        // Left empty here; `updateOwn` fills it on every redraw whose recipe key changed.
        v.addView(ownBox, T.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /** The relief tab: one full-width tile per relief recipe. */
    private void buildRelief(LinearLayout v) {
        section(v, getString(R.string.relief_scenes), getString(R.string.lofoten))
                .setContentDescription(getString(R.string.relief_scenes_desc));
        for (Recipe r : ctl.recipes.all()) {
            if (!RecipeLook.isRelief(r.id)) continue;
            // Relief tiles pass `true` and are stacked one per row at full width instead of going
            // through the grid.
            RecipeTile tile = new RecipeTile(this, sky(), true);
            tile.setTag(r.id);
            tiles.add(tile);
            v.addView(tile, T.lpMargins(this, -1, -2, 0, 0, 0, 12));
        }
    }

    /** Lays the cells out in two columns. */
    private void grid(LinearLayout host, List<View> cells) {
        // Takes two cells per row. With 5 cells the rows are (0,1), (2,3) and (4 plus a filler).
        for (int i = 0; i < cells.size(); i += 2) {
            LinearLayout r = new LinearLayout(this);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setBaselineAligned(false);
            r.setClipChildren(false);
            r.setClipToPadding(false);
            // Clipping is switched off on the row and the host so children may draw outside their
            // bounds.
            host.setClipChildren(false);
            host.setClipToPadding(false);
            boolean solitary = (i + 1 >= cells.size());
            r.addView(cells.get(i), cellLp(cells.get(i), solitary));
            // A 12 dp gap between the columns. It is added to solitary rows too, so a lone cell
            // has the same width as paired ones.
            r.addView(new View(this), T.lp(T.dp(this, 12), MATCH_PARENT));
            // In a solitary row a weight-1 filler takes the second column, keeping the lone cell
            // at half width.
            if (solitary) r.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            else r.addView(cells.get(i + 1), cellLp(cells.get(i + 1), false));
            host.addView(r, T.lpMargins(this, -1, -2, 0, 0, 0, 12));
        }
    }

    /**
     * Zero width with weight 1 gives every cell an equal share of the row.
     */
    private static LinearLayout.LayoutParams cellLp(View cell, boolean solitary) {
        // Recipe tiles and a lone cell wrap their content; other cells fill the row height.
        return new LinearLayout.LayoutParams(0,
                !solitary && !(cell instanceof RecipeTile) ? MATCH_PARENT : WRAP_CONTENT, 1);
    }

    private View ownColorTile() {
        LinearLayout b = T.column(this);
        b.setGravity(Gravity.CENTER);
        // Dashed outline instead of a fill
        float r = T.dp(this, 20);
        // Eight radii, an x/y pair for each corner, all 20 dp; the null inner rectangle makes it a
        // plain rounded rectangle.
        RoundRectShape shape = new RoundRectShape(new float[]{r,r,r,r,r,r,r,r}, null, null);
        android.graphics.drawable.ShapeDrawable dash =
                new android.graphics.drawable.ShapeDrawable(shape);
        dash.getPaint().setStyle(android.graphics.Paint.Style.STROKE);
        dash.getPaint().setStrokeWidth(T.dp(this, 1.5f));
        dash.getPaint().setColor(T.OUTLINE);
        // Dash pattern of 5 dp drawn and 4 dp skipped, starting at phase 0.
        dash.getPaint().setPathEffect(new android.graphics.DashPathEffect(
                new float[]{T.dp(this, 5), T.dp(this, 4)}, 0));
        T.clickable(b, dash, 20);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_water_drop);
        icon.setImageTintList(android.content.res.ColorStateList.valueOf(T.ON_SURFACE));
        b.addView(icon, T.lp(T.dp(this, 28), T.dp(this, 28)));
        b.addView(T.text(this, T.Type.TITLE_M, T.ON_SURFACE, getString(R.string.own_color)),
                T.lpMargins(this, -2, -2, 0, 10, 0, 0));
        b.setContentDescription(getString(R.string.own_color_mix));
        // In a shared grid row the tile stretches to the row's height, since it is not a
        // `RecipeTile`; alone it wraps content, with this minimum.
        b.setMinimumHeight(T.dp(this, 220));
        b.setOnClickListener(v -> go(ColorStartActivity.class, null));
        return b;
    }

    // ─────────────────────────────────────────────────────── Resume & refresh

    @Override protected void onResume() {
        super.onResume();

        // Starts the one-second chain; the first run happens when the main looper reaches the
        // posted message.
        tick.post(ticker);

        // Record the entry time.
        resumedAt = System.currentTimeMillis();

        // The refresh runs only when `needsResumeRefresh()` agrees; discovery is added only while
        // some lamp is reported unreachable.
        if (needsResumeRefresh()) {
            ctl.refreshAll();
            if (ctl.anyUnreachable()) ctl.autoDiscover();
        }
    }

    @Override protected void onPause() {
        // The flag is never cleared in this class, so after the first pause every later resume
        // refreshes.
        pausedInBackground = true;
        // Stops the ticker chain while the activity is not in the foreground.
        tick.removeCallbacks(ticker);
        super.onPause();
    }

    /** Whether onResume should refresh: after a pause, or while any lamp is unreachable. */
    public boolean needsResumeRefresh() {
        // Finishing or lamp-less activities never refresh, matching the guard in `onStartWork`.
        if (isFinishing() || ctl.allLamps().isEmpty()) return false;
        return pausedInBackground || ctl.anyUnreachable();
    }

    @Override public void onChanged() {
        try {
            if (selector != null) update();
            // The settings screen is refreshed only while its tab is visible; hidden tabs catch up
            // through `onShown` in `showTab`.
            if (tab == Tab.SETTINGS && settingsScreen != null) settingsScreen.onShown();
        } catch (RuntimeException e) {
            // Exceptions are recorded with `CrashLog` instead of propagating to the caller of
            // `onChanged`.
            CrashLog.record(e);
        }
    }

    // ─────────────────────────────────────────────────────── Update

    /** The lamps that the selection shows. */
    private List<Lamp> targets() {
        return ctl.targets();
    }

    /** The lamps that commands go to: the reachable targets, or all targets
     *  when none is reachable. */
    private List<Lamp> sendTargets() {
        // Same test as `reachable()`. Example: targets A (reachable) and B (unreachable) send only
        // to A; when both are unreachable, both are returned.
        List<Lamp> live = new ArrayList<>();
        for (Lamp lamp : targets())
            if (ctl.memory.get(lamp.id).reachable
                    && ctl.status(lamp) != LampStatus.UNREACHABLE) live.add(lamp);
        // The fallback means the result is empty only when `targets()` is empty.
        return live.isEmpty() ? targets() : live;
    }

    /** The first unreachable lamp for the "set IP" dialog. */
    private Lamp firstUnreachable() {
        // Returns the first target in list order; null when all targets are reachable.
        for (Lamp lamp : targets())
            if (!reachable(lamp)) return lamp;
        return null;
    }

    /** Reachable: the status is not UNREACHABLE and the memory says reachable. */
    private boolean reachable(Lamp lamp) {
        return ctl.status(lamp) != LampStatus.UNREACHABLE
                && ctl.memory.get(lamp.id).reachable;
    }

    private void update() {
        try {
            updateNow();
        } catch (RuntimeException e) {
            no.sollavan.nordlys.core.CrashLog.record(e);
        }
    }

    private void updateNow() {
        // Returns early without lamps or before the start tab exists. Tiles and sliders on other
        // tabs are refreshed only through this method.
        if (ctl.allLamps().isEmpty() || selector == null) return;
        selector.update();
        List<Lamp> tg = targets();
        // With no targets nothing below runs, and every view keeps its last state.
        if (tg.isEmpty()) return;
        List<LampSnapshot> snaps = ctl.snaps(tg);
        int total = ctl.allLamps().size();
        boolean multi = tg.size() > 1;
        String group = LampSelector.groupWord(total);

        // Stage: in split mode one numbered view per lamp, otherwise a single view.
        boolean split = StageModel.split(snaps);
        // Non-split mode shows only the first snapshot; `Math.min(1, size)` keeps `subList` valid,
        // giving an empty list for no snapshots.
        List<LampSnapshot> pads = split ? snaps : snaps.subList(0, Math.min(1, snaps.size()));
        // Cells are rebuilt only when their count changes. Going from one lamp to a split of three
        // builds three numbered cells; a value change with three cells only updates their specs.
        if (stageLamps.size() != pads.size()) {
            stageSky.removeAllViews();
            stageLamps.clear();
            LinearLayout field = new LinearLayout(this);
            for (int i = 0; i < pads.size(); i++) {
                FrameLayout cell = new FrameLayout(this);
                LampView cv = new LampView(this);
                stageLamps.add(cv);
                cell.addView(cv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                if (split) {
                    // Lamp number in the top-left corner
                    TextView num = T.text(this, T.Type.LABEL_M, T.SKY_ON, String.valueOf(i + 1));
                    num.setBackground(T.rect(T.SKY_TAG_BG, 6, this));
                    num.setPadding(T.dp(this, 7), T.dp(this, 2), T.dp(this, 7), T.dp(this, 2));
                    FrameLayout.LayoutParams nl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    nl.setMargins(T.dp(this, 12), T.dp(this, 12), 0, 0);
                    cell.addView(num, nl);
                }
                LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                // A 2 dp start margin separates neighbouring cells and follows the layout
                // direction.
                if (i > 0) cl.setMarginStart(T.dp(this, 2));
                field.addView(cell, cl);
            }
            stageSky.addView(field, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Relies on `snaps` being index-aligned with `tg`, as the loops below also do; `pads` is a
        // prefix of `snaps`.
        for (int i = 0; i < pads.size(); i++) stageLamps.get(i).setSpec(lampSpec(tg.get(i), pads.get(i)));

        // Overline: lamp name or group
        overline.setText((tg.size() == 1 ? tg.get(0).name : LampSelector.groupLamps(total)) + " · ");
        // Recipe labels of all targets, and the distinct ones of the reachable targets
        List<String> recipeNames = new ArrayList<>();
        List<String> lampRecipes = new ArrayList<>();
        // `recipeNames` keeps one entry per snapshot. `lampRecipes` deduplicates over reachable
        // lamps only, so an unreachable lamp with a different recipe does not make the title
        // mixed.
        for (int i = 0; i < snaps.size(); i++) {
            String name = ctl.label(snaps.get(i));
            recipeNames.add(name);
            if (reachable(tg.get(i))
                    && !lampRecipes.contains(name)) lampRecipes.add(name);
        }
        // The empty state reads as a dash.
        String recipe = snaps.isEmpty() ? "–"
                : split && lampRecipes.size() != 1
                ? getString(R.string.recipe_mixed)
                : !split ? recipeNames.get(0) : lampRecipes.get(0);
        // Mixed recipes: the overline lists the recipe per lamp number.
        if (!snaps.isEmpty() && split && lampRecipes.size() != 1)
            overline.setText(breakdown(tg, snaps) + " · ");

        List<Lamp> dead = new ArrayList<>();
        boolean searching = false;
        // Unreachable lamps are collected first; searching is only noted among reachable ones.
        for (Lamp lamp : tg) {
            if (!reachable(lamp)) dead.add(lamp);
            else if (ctl.status(lamp) == LampStatus.SEARCHING) searching = true;
        }
        StageModel.Power power = StageModel.power(snaps);
        // When every target is dead, power becomes DISABLED regardless of the snapshots. That
        // disables the sliders and makes the orb click do nothing.
        if (dead.size() == tg.size()) power = StageModel.Power.DISABLED;   // no target lamp reachable
        int lampColor = snaps.isEmpty() ? T.PRIMARY : liveColor(snaps.get(0));
        // Status line: unreachable lamps first, then searching, then connected.
        if (!dead.isEmpty()) {
            statusDot.set(StatusDot.Kind.GREY, 0);
            // One lamp, all dead: plain unreachable text. Several, all dead: the group word in the
            // named form. Only some dead: their names.
            statusText.setText(dead.size() == tg.size() && !multi
                    ? getString(R.string.status_unreachable)
                    : getString(R.string.unreachable_named,
                            dead.size() == tg.size() ? group : Looks.names(this, dead)));
        } else if (searching) {
            statusDot.set(StatusDot.Kind.SEARCHING, 0);
            statusText.setText(getString(R.string.status_searching));
        } else {
            statusDot.set(power == StageModel.Power.OFF ? StatusDot.Kind.RING : StatusDot.Kind.LIGHT, lampColor);
            statusText.setText(multi ? getString(R.string.status_connected_group, group)
                                     : getString(R.string.status_connected));
        }

        // Orb: names what it switches and shows the power state.
        orb.setLabel(multi ? getString(total == 2 ? R.string.light_of_both : R.string.light_of_all)
                           : getString(R.string.light_of_lamp, tg.get(0).name));
        LampSnapshot focus = snaps.isEmpty() ? null : snaps.get(0);
        // Brightness 0–255 maps to 0–1; bri 128 gives about 0.50. A zero brightness or no snapshot
        // passes 1.
        float lumin = focus != null && focus.bri > 0 ? focus.bri / 255f : 1f;
        orb.setLight(power, lampColor, lumin);
        orbLabel.setText(power == StageModel.Power.ON ? getString(R.string.power_on)
                       : power == StageModel.Power.PARTIAL ? getString(R.string.power_partial)
                       : power == StageModel.Power.OFF ? getString(R.string.power_off) : "–");
        glow.setLight(lampColor, lumin, power == StageModel.Power.ON || power == StageModel.Power.PARTIAL);

        // Color chip: dot and hex value of the lamp color.
        chipDot.setBackground(T.outlined(lampColor, T.GLASS_STROKE, 1, 999, this));
        // Masking drops the alpha byte, so 0xFF3366CC becomes "#3366CC"; `Locale.ROOT` keeps the
        // formatting independent of the user's locale.
        String hex = String.format(java.util.Locale.ROOT, "#%06X", 0xffffff & lampColor);
        chipHex.setText(hex);
        colorChip.setContentDescription(getString(R.string.color_chip_desc, hex));

        // Relief choice: names the place chosen for the first send target.
        if (reliefBtn != null) {
            // The button names the place chosen for the first send target only, and is hidden when
            // the list is empty.
            List<Lamp> relief = sendTargets();
            if (relief.isEmpty()) {
                reliefBtn.setVisibility(View.GONE);
            } else {
                reliefBtn.setVisibility(View.VISIBLE);
                String cur = ReliefChoice.current(ctl, relief.get(0));
                reliefBtn.setText(getString(R.string.relief_choice,
                        getString(ReliefChoice.placeRes(cur))));
            }
        }

        // `twoWeights` adds a line break, so the plain recipe name goes to the content description
        // for screen readers.
        stageTitle.setText(twoWeights(recipe));
        stageTitle.setContentDescription(recipe);

        // Banner: names the unreachable lamps.
        banner.setVisibility(dead.isEmpty() ? View.GONE : View.VISIBLE);
        if (!dead.isEmpty()) {
            String named = getString(
                    dead.size() == 1 ? R.string.banner_unreachable_one
                                     : R.string.banner_unreachable_many,
                    Looks.names(this, dead));
            // The reachable rest of the targets, named in the spoken tail; with none left the tail
            // asks the user to check instead.
            List<Lamp> alive = new ArrayList<>(tg);
            alive.removeAll(dead);
            String tail = alive.isEmpty()
                    ? getString(R.string.banner_tail_check)
                    : getString(R.string.banner_tail_only, Looks.names(this, alive));
            // A single lamp shows the capitalized status text instead of its name.
            String status = getString(R.string.status_unreachable);
            // A single unsplit lamp shows the status text with its first letter upper-cased:
            // "unreachable" becomes "Unreachable". Otherwise the banner names the dead lamps.
            String shown = !split && tg.size() <= 1
                    ? status.substring(0, 1).toUpperCase(java.util.Locale.getDefault())
                            + status.substring(1)
                    : named;
            bannerText.setText(shown);
            // One spoken sentence for the whole banner
            banner.setContentDescription(getString(R.string.banner_join, named, tail));
        }

        // Sliders show the values of the lamps that receive the commands.
        List<Lamp> tg2 = sendTargets();
        List<LampSnapshot> s2 = ctl.snaps(tg2);
        List<Integer> briVals = new ArrayList<>();
        List<Integer> spdVals = new ArrayList<>();
        // These flags start true only when snapshots exist and drop to false at the first lamp
        // that fails; with no snapshots all three stay false.
        boolean allSlowBlend = !s2.isEmpty();
        boolean allCustom = !s2.isEmpty();
        boolean frozen = !s2.isEmpty();
        for (int i = 0; i < s2.size(); i++) {
            frozen = frozen && ctl.runsNoEffect(tg2.get(i));
            LampSnapshot ls = s2.get(i);
            String eff = ctl.effectOf(tg2.get(i));
            briVals.add(Percent.ofBrightness(ls.bri));
            // Custom-recipe effects take speed from a per-lamp preference; every other effect
            // derives it from `sx` and `frz` through `Tempo.percent`.
            if (CustomRecipes.isEffect(eff))
                spdVals.add(ctl.prefs.customSpeed(tg2.get(i).id));
            else
                spdVals.add(Tempo.percent(eff, ls.sx, ls.frz));
            allSlowBlend = allSlowBlend && SlowBlend.isEffect(eff);
            allCustom = allCustom && CustomRecipes.isEffect(eff);
        }

        bri.setLabel(multi ? getString(R.string.label_with_group, getString(R.string.brightness), group)
                           : getString(R.string.brightness));
        showShared(bri, briVals, multi, group);

        // Controls are disabled while no target lamp is reachable; speed also when no effect runs.
        boolean active = power != StageModel.Power.DISABLED;
        bri.setEnabled(active);

        // Speed is also disabled when every send target runs no effect; both speed rows get the
        // same values and state.
        bindSpeed(homeSpeed, spdVals, allSlowBlend, allCustom, multi, group, active && !frozen);
        if (speed != null)
            bindSpeed(speed, spdVals, allSlowBlend, allCustom, multi, group, active && !frozen);

        // Per-lamp controls
        perLampHead.setVisibility(multi ? View.VISIBLE : View.GONE);
        boolean open = ctl.prefs.perLampOpen();
        perLampChevron.setImageResource(open ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
        // Child 1 is the header row added in `buildControls`; its description announces whether
        // the section is open.
        perLampHead.getChildAt(1).setContentDescription(
                getString(open ? R.string.per_lamp_expanded : R.string.per_lamp_collapsed));
        perLampBox.setVisibility(multi && open ? View.VISIBLE : View.GONE);
        // Per-lamp rows are updated only while visible; reopening the section triggers `update()`
        // and refreshes them.
        if (multi && open) updatePerLamp(tg);

        updateTimerTexts();

        // Recipe tiles: selected when every send target shows this recipe.
        for (RecipeTile tileView : tiles) {
            Recipe r = ctl.recipe((String) tileView.getTag());
            if (r == null) continue;
            boolean sel = !s2.isEmpty();
            for (LampSnapshot ls : s2) sel = sel && ls.on && !ls.custom && r.id.equals(ls.recipeId);
            // The first handler applies the recipe to the send targets resolved at tap time; the
            // second opens its detail page.
            tileView.bind(r, sel, Looks.tileSpec(ctl, r),
                    v -> ctl.applyRecipe(r, sendTargets()),
                    v -> detail(r));
            if (NordlichtLangsam.is(r)) tileView.setSubline(RecipeLook.langsamLine(ctl.langsam()));
        }

        updateOwn();
    }

    /** Speed slider: stops, label, shared value and enabled state. */
    private void bindSpeed(SliderRow s, List<Integer> spdVals,
                           boolean allSlowBlend, boolean allCustom, boolean multi, String group, boolean enabled) {
        if (s == null) return;
        // All slow-blend wins over all custom; any mix of effects gets the default `Tempo.STOPS`.
        s.stops(allSlowBlend ? Percent.EVEN_STOPS : allCustom ? Tempo.STOPS_MOVING : Tempo.STOPS);
        s.setLabel(multi ? getString(R.string.label_with_group, getString(R.string.speed), group)
                         : getString(R.string.speed));
        showShared(s, spdVals, multi, group);
        s.setEnabled(enabled);
    }

    /** Shows the shared value; with two or three differing values each lamp gets a numbered mark. */
    private void showShared(SliderRow row, List<Integer> vals, boolean multi, String group) {
        StageModel.Shared sv = StageModel.shared(vals);
        row.showPercent(sv.value, sv.mixed);
        row.slider.setValue(sv.value);
        // Two or three differing values get numbered marks: values 40 and 70 give marks "1" at 40
        // and "2" at 70. More than three values, or a shared value, clear the marks.
        if (sv.mixed && vals.size() <= 3) {
            int[] xs = new int[vals.size()];
            String[] labels = new String[vals.size()];
            for (int i = 0; i < xs.length; i++) { xs[i] = vals.get(i); labels[i] = String.valueOf(i + 1); }
            row.slider.setMarks(xs, labels);
        } else {
            row.slider.setMarks(new int[0], new String[0]);
        }
        // The hint appears only when several lamps differ and dragging would give them one value.
        row.setHint(sv.mixed && multi ? getString(R.string.drag_sets_same, group) : null);
    }

    /** Slider movement: updates the display, sends the value, and mirrors a speed value
     *  onto the other speed slider unless that one is being dragged. */
    private void slide(Controller.Kind k, List<Lamp> to, int x, boolean user, SliderRow own) {
        // Brightness displays at least 1, so a slider at 0 reads 1; the value sent to the lamps is
        // `x` unchanged.
        own.showPercent(k == Controller.Kind.BRIGHTNESS ? Math.max(1, x) : x, false);
        // Once the user drags, a single value replaces the mixed display, so marks and hint are
        // cleared.
        own.slider.setMarks(new int[0], new String[0]);
        own.setHint(null);
        ctl.slide(k, to, x, user);
        if (k == Controller.Kind.SPEED) {
            // Only the two tab speed rows are partners. A per-lamp speed row is neither of them,
            // so it gets no mirror.
            SliderRow other = own == homeSpeed ? speed : own == speed ? homeSpeed : null;
            // A partner that is being dragged is left alone, so it does not jump under the user's
            // finger.
            if (other != null && !other.slider.isDragging()) {
                other.showPercent(x, false);
                other.slider.setMarks(new int[0], new String[0]);
                other.setHint(null);
                other.slider.setValue(x);
            }
        }
    }

    /** Per-lamp sliders — rebuilt only when the lamps change; values refreshed every time. */
    private void updatePerLamp(List<Lamp> tg) {
        String key = "";
        // The key also contains names, so renaming a lamp rebuilds the rows. Lamps 1 "Desk" and 2
        // "Shelf" give "1Desk;2Shelf;".
        for (Lamp l : tg) key += l.id + l.name + ';';
        if (!key.equals(perLampKey)) {
            perLampKey = key;
            perLampBox.removeAllViews();
            perLamp.clear();
            for (Lamp lamp : tg) {
                TextView name = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, lamp.name);
                perLampBox.addView(name, T.lpMargins(this, -1, -2, 0, 8, 0, 4));
                SliderRow bri = new SliderRow(this, getString(R.string.brightness))
                        .stops(Percent.BRIGHTNESS_STOPS);
                SliderRow speed = new SliderRow(this, getString(R.string.speed))
                        .stops(Tempo.STOPS);
                bri.slider.setContentDescription(getString(R.string.label_for_lamp,
                        getString(R.string.brightness), lamp.name));
                speed.slider.setContentDescription(getString(R.string.label_for_lamp,
                        getString(R.string.speed), lamp.name));
                // Each row's listeners are bound to a one-lamp list, so its moves reach that lamp
                // alone, without the `sendTargets()` filtering.
                List<Lamp> only = Arrays.asList(lamp);
                bri.slider.setListener((s, x, u) ->
                        slide(Controller.Kind.BRIGHTNESS, only, x, u, bri));
                speed.slider.setListener((s, x, u) ->
                        slide(Controller.Kind.SPEED, only, x, u, speed));
                perLampBox.addView(bri);
                perLampBox.addView(speed, T.lpMargins(this, -1, -2, 0, 8, 0, 8));
                perLamp.add(new SliderRow[]{bri, speed});
            }
        }
        for (int i = 0; i < tg.size(); i++) {
            // Reads each lamp's snapshot straight from the memory map, per lamp id.
            LampSnapshot s = ctl.memory.get(tg.get(i).id);
            SliderRow[] pair = perLamp.get(i);
            String eff = ctl.effectOf(tg.get(i));
            int bv = Percent.ofBrightness(s.bri);
            int sv = CustomRecipes.isEffect(eff) ? ctl.prefs.customSpeed(tg.get(i).id)
                                                 : Tempo.percent(eff, s.sx, s.frz);
            // Speed stops follow the lamp's effect
            pair[1].stops(Tempo.stops(eff));
            pair[0].showPercent(bv, false);
            pair[0].slider.setValue(bv);
            pair[1].showPercent(sv, false);
            pair[1].slider.setValue(sv);
            // Unreachable lamps keep their rows, but the rows are disabled.
            boolean alive = reachable(tg.get(i));
            pair[0].setEnabled(alive);
            pair[1].setEnabled(alive);
        }
    }

    /** Sleep timer countdown on the stage, and the alarm screen's tick. */
    private void updateTimerTexts() {
        // `stageTimer` exists only after the start tab is built; until then each tick returns here
        // and the alarm screen is not ticked either.
        if (stageTimer == null) return;
        long now = System.currentTimeMillis();
        // Remaining seconds across the send targets at the current wall-clock time; zero or less
        // hides the chip and clears its text.
        int deadline = StageModel.timerRemainingSec(ctl.snaps(sendTargets()), now);
        boolean on = deadline > 0;
        // A countdown that reaches zero while its chip still shows reads the lamps back once.
        boolean ended = deadline == 0 && stageTimer.getVisibility() == View.VISIBLE;
        stageTimer.setVisibility(on ? View.VISIBLE : View.GONE);
        stageTimer.setText(on ? getString(R.string.timer_off_in, SleepTimer.mmss(deadline)) : "");
        if (ended) {
            ctl.refresh(sendTargets(), null);
        }
        // The alarm screen's per-second tick runs from here whenever it has been built.
        if (alarmScreen != null) alarmScreen.tick();
    }

    private void updateOwn() {
        // Rebuilt only when the recipes' content changes or the box is empty.
        if (ownBox == null) return;
        List<Recipe> own = ctl.recipes.userRecipes();
        String key = "";
        // The key joins id, name and JSON of each recipe, so any change in a recipe's content
        // causes a rebuild.
        for (Recipe r : own) key += r.id + r.name + r.toJson();
        // The child-count test forces the first build: with no recipes the key is "", which equals
        // the initial `ownKey`.
        if (key.equals(ownKey) && ownBox.getChildCount() > 0) return;
        ownKey = key;
        ownBox.removeAllViews();
        if (own.isEmpty()) {
            LinearLayout card = T.column(this);
            card.setBackground(T.cardBg(20, this));
            card.setPadding(T.dp(this, 18), T.dp(this, 16), T.dp(this, 8), T.dp(this, 8));
            card.addView(T.text(this, T.Type.BODY_M, T.ON_SURFACE_VARIANT, getString(R.string.no_own_recipes)));
            Button mix = T.button(this, T.Btn.TEXT, getString(R.string.own_color_mix), 0);
            mix.setPadding(T.dp(this, 0), 0, T.dp(this, 12), 0);
            mix.setOnClickListener(v -> go(ColorStartActivity.class, null));
            card.addView(mix, T.lpMargins(this, -2, T.dp(this, 48), 0, 4, 0, 0));
            ownBox.addView(card, T.lp(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        // One card with a row per recipe: preview, name, menu button; tapping the row applies it.
        LinearLayout list = T.column(this);
        list.setBackground(T.cardBg(20, this));
        list.setClipToOutline(true);
        for (int idx = 0; idx < own.size(); idx++) {
            Recipe r = own.get(idx);
            // Dividers go between rows, never before the first one.
            if (idx > 0) list.addView(T.divider(this));
            LinearLayout row = T.row(this);
            row.setPadding(T.dp(this, 16), 0, T.dp(this, 4), 0);

            // Thumbnail
            android.widget.FrameLayout thumb = new android.widget.FrameLayout(this);
            thumb.setClipToOutline(true);
            thumb.setBackground(T.rect(T.SILHOUETTE, 8, this));
            ImageView tv = new ImageView(this);
            tv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tv.setImageBitmap(LampPreview.get(this, Looks.tileSpec(ctl, r), T.dp(this, 56), T.dp(this, 40)));
            thumb.addView(tv, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            row.addView(thumb, T.lpMargins(this, T.dp(this, 56), T.dp(this, 40), 0, 0, 16, 0));

            LinearLayout col = T.column(this);
            col.addView(T.text(this, T.Type.TITLE_M, T.ON_SURFACE, r.name));
            col.addView(T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, RecipeLook.listLine(r)),
                    T.lpMargins(this, -1, -2, 0, 2, 0, 0));
            row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Recipe rr = r;
            ImageButton more = T.iconButton(this, R.drawable.ic_more_vert,
                    getString(R.string.more_for, r.name), T.ON_SURFACE);
            more.setOnClickListener(v -> ownMenu(rr));
            row.addView(more);
            // The whole row responds to the tap.
            T.clickable(row, T.rect(T.SURFACE_LOW, 0, this), 0);
            row.setContentDescription(getString(R.string.apply_named, r.name));
            // The tap applies the recipe to the send targets resolved at tap time; the menu button
            // offers the other actions.
            row.setOnClickListener(v -> ctl.applyRecipe(rr, sendTargets()));
            list.addView(row, T.lp(MATCH_PARENT, T.dp(this, 72)));
        }
        ownBox.addView(list, T.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    private void ownMenu(Recipe r) {
        Dialogs.sheet(this, r.name, java.util.Arrays.asList(
                new Dialogs.SheetItem(R.drawable.ic_play_arrow, getString(R.string.action_apply), false,
                        () -> ctl.applyRecipe(r, sendTargets())),
                new Dialogs.SheetItem(R.drawable.ic_tune, getString(R.string.action_edit), false, () -> detail(r)),
                new Dialogs.SheetItem(R.drawable.ic_edit, getString(R.string.action_rename), false, () -> rename(r)),
                new Dialogs.SheetItem(R.drawable.ic_delete, getString(R.string.action_delete), true,
                        () -> delete(r))
        ));
    }

    private void rename(Recipe r) {
        // The validator rejects empty and whitespace-only names with an error message; any other
        // input goes to the save handler.
        Dialogs.input(this, getString(R.string.action_rename), null,
                getString(R.string.field_name), r.name, false, 32, getString(R.string.action_save),
                v -> v.trim().isEmpty() ? getString(R.string.error_name_empty) : null,
                (v, d, btn) -> {
                    // `renamed` keeps `r.id`, so the save goes to the same recipe; the dialog
                    // closes and the list redraws with the new name.
                    ctl.recipes.save(r.renamed(r.id, v));
                    d.dismiss();
                    update();
                });
    }

    private void delete(Recipe r) {
        Dialogs.confirm(this, getString(R.string.delete_q, r.name),
                getString(R.string.delete_recipe_body), getString(R.string.action_delete), true, () -> {
                    // Delete and redraw first, then offer undo through the snackbar.
                    ctl.recipes.delete(r.id);
                    update();
                    Snack.show(this, getString(R.string.recipe_deleted), getString(R.string.action_undo),
                            () -> {   // undo restores the deleted recipe
                                // Undo saves the `Recipe` instance captured before the delete,
                                // then redraws.
                                ctl.recipes.save(r);
                                update();
                            });
                });
    }

    /** Opens the detail page of a recipe; the slow northern light has its own page. */
    private void detail(Recipe r) {
        // `NordlichtLangsam.is` picks the dedicated page; every other recipe's page receives its
        // id in the "recipe" extra.
        if (NordlichtLangsam.is(r)) {
            go(LangsamActivity.class, new Intent());
        } else {
            go(DetailActivity.class, new Intent().putExtra("recipe", r.id));
        }
    }

    /** Splits a title at its last space: the first part regular, the last word semibold on
     *  its own line. A title without a space is set semibold entirely. */
    private CharSequence twoWeights(String title) {
        // Example: "Light over fjord" splits at the last space; "Light over" stays regular and
        // "fjord" goes semibold on the next line. A space at index 0 counts as no space.
        int sp = title.lastIndexOf(' ');
        if (sp <= 0) {
            SpannableStringBuilder one = new SpannableStringBuilder(title);
            try { one.setSpan(Compat.fontSpan(
                    T.font(this, R.font.geologica_semibold_sharp)), 0, title.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch (RuntimeException e) { /* ohne Font bleibt der Systemschnitt */ }
            return one;
        }
        // The space becomes a newline, so the length is unchanged; index `sp` holds the line break
        // and the span bounds `sp` and `sp + 1` still match the title.
        SpannableStringBuilder sb = new SpannableStringBuilder(
                title.substring(0, sp) + "\n" + title.substring(sp + 1));
        try {
            sb.setSpan(Compat.fontSpan(
                    T.font(this, R.font.geologica_regular)), 0, sp,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(Compat.fontSpan(
                    T.font(this, R.font.geologica_semibold_sharp)), sp + 1, sb.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (RuntimeException e) { /* ohne Font bleibt der Systemschnitt */ }
        return sb;
    }

    /** Recipe per lamp number for the overline: built-in recipes by short name, custom ones as
     *  "own". */
    private String breakdown(List<Lamp> tg, List<LampSnapshot> snaps) {
        StringBuilder sb = new StringBuilder();
        // Three lamps give, for example, "1: X · 2: own · 3: Y", with parts in target order.
        for (int i = 0; i < tg.size(); i++) {
            if (i > 0) sb.append(" · ");
            // A custom snapshot or an unknown recipe id shows the own short label instead of a
            // recipe name.
            Recipe r = ctl.recipe(snaps.get(i).recipeId);
            sb.append(i + 1).append(": ").append(
                    !snaps.get(i).custom && r != null ? RecipeLook.shortName(r) : getString(R.string.own_short));
        }
        return sb.toString();
    }

    /** Painter spec of one stage view. */
    private SkyPainter.Spec lampSpec(Lamp lamp, LampSnapshot snap) {
        SkyPainter.Spec spec = Looks.of(ctl, snap);
        // Live colors: the stage paints what the lamp shows.
        int[] live = liveColors(snap);
        // Live colors replace the spec's colors only when the snapshot has no known recipe and at
        // least one color that is not near black.
        if (live != null) spec.colors = live;
        // "grat" shows the place chosen for the lamp; any other scene is recorded as its choice.
        if ("grat".equals(spec.scene)) {
            spec.scene = ReliefChoice.current(ctl, lamp);
        } else {
            // This branch writes the lamp's relief choice on each call, so drawing the stage also
            // updates that choice.
            ReliefChoice.apply(ctl, java.util.Collections.singletonList(lamp), spec.scene);
        }
        return spec;
    }

    private void togglePower() {
        // The orb's state decides the next power state; disabled does nothing.
        StageModel.Power cur = orb.state();
        // DISABLED means no target lamp is reachable, so a click does nothing.
        if (cur == StageModel.Power.DISABLED) return;
        // `nextOn()` gives the power flag for the current state; the command goes to the send
        // targets.
        ctl.power(cur.nextOn(), sendTargets());
    }

}
