/*
 * The shell every screen but the full-screen camera builds on, and the one place where screens
 * meet the Controller. attachBaseContext applies the stored appearance as a night-mode override,
 * onCreate loads T's tokens and lays out the frame the screens fill: a root with the lamp glow
 * behind, the top bar, a scrolling content column and the bottom navigation, hidden until
 * enableBottomNav. While a screen is started it is registered as a Controller listener, and
 * onStart runs onStartWork; onResume shows a queued snackbar and the crash prompt. The orb of the
 * home header shows the power state of the target lamps; the screen decides what a tap does.
 */
package no.sollavan.nordlys.ui;

import static no.sollavan.nordlys.ui.T.MATCH;
import static no.sollavan.nordlys.ui.T.WRAP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.app.Prefs;
import no.sollavan.nordlys.core.StageModel;

/** Base of the app's screens: shell views, Controller registration and navigation. */
public abstract class BaseActivity extends Activity implements Controller.Listener {

    protected Controller ctl;
    /** Window content: the glow view behind, the bar, scroll and navigation column on top. */
    protected FrameLayout root;
    /** Top bar; title() refills it, barAction() appends to it. */
    protected LinearLayout bar;
    protected ScrollView scroll;
    /** Vertical column inside the scroll view that each screen fills. */
    protected LinearLayout content;
    protected GlowDrawable glow;
    /** Power orb and its state label; title() shows them in the home header only. */
    protected Orb orb;
    protected TextView orbLabel;
    protected BottomNav bottomNav;
    /** True while the crash prompt is up on some screen, so screens resuming meanwhile add none. */
    private static boolean crashPromptUp;

    /** Light or dark as stored in the prefs; SYSTEM keeps the device's night mode. */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Prefs.Appearance a = Prefs.get(base).appearance();
        if (a == Prefs.Appearance.SYSTEM) return;
        // An empty Configuration overrides only the fields it sets, here the night bits.
        Configuration night = new Configuration();
        night.uiMode = (base.getResources().getConfiguration().uiMode
                & ~Configuration.UI_MODE_NIGHT_MASK)
                | (a == Prefs.Appearance.DARK ? Configuration.UI_MODE_NIGHT_YES
                                              : Configuration.UI_MODE_NIGHT_NO);
        applyOverrideConfiguration(night);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        T.init(this);
        ctl = Controller.get(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(T.BG);
        glow = new GlowDrawable(T.isNight(this));
        View behind = new View(this);
        behind.setBackground(glow);
        root.addView(behind, new FrameLayout.LayoutParams(MATCH, MATCH));

        LinearLayout frame = T.column(this);
        bar = T.row(this);
        bar.setMinimumHeight(T.dp(this, 64));
        bar.setPadding(T.dp(this, 4), 0, T.dp(this, 8), 0);
        frame.addView(bar, T.lp(MATCH, WRAP));

        scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        content = T.column(this);
        content.setPadding(T.dp(this, 16), 0, T.dp(this, 16), T.dp(this, 24));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        // Weight 1 gives the scroll view whatever height the bar and the navigation leave.
        frame.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        bottomNav = new BottomNav(this);
        bottomNav.setVisibility(View.GONE);
        frame.addView(bottomNav, T.lp(MATCH, WRAP));
        root.addView(frame, new FrameLayout.LayoutParams(MATCH, MATCH));

        orb = new Orb(this);
        orbLabel = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, "");
        setContentView(root);
    }

    /**
     * Registered only while started, so the newest started screen gets the messages; onChanged
     * once on registering shows the state as it is now.
     */
    @Override protected void onStart() {
        super.onStart();
        ctl.addListener(this);
        onChanged();
        onStartWork();
    }

    @Override protected void onStop() {
        ctl.removeListener(this);
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        Snack.showPending(this);
        if (!crashPromptUp) crashPromptUp = CrashPrompt.show(this, () -> crashPromptUp = false);
    }

    /** Work each time the screen starts; nothing by default. */
    protected void onStartWork() { }

    /** Controller messages show as a snackbar on this screen. */
    @Override public void onMessage(String text) {
        Snack.show(this, text, null, null);
    }

    /**
     * Refills the top bar: an optional back arrow, the title and, for the home header, the orb
     * label and the orb. Actions added before are dropped, so barAction goes after this call.
     */
    protected TextView title(String text, boolean back, boolean homeHeader) {
        bar.removeAllViews();
        if (back) {
            ImageButton b = T.iconButton(this, R.drawable.ic_arrow_back,
                    getString(R.string.action_back), T.ON_SURFACE);
            // Through onBackPressed, so screens that step back internally (setup) do so here too.
            b.setOnClickListener(v -> onBackPressed());
            bar.addView(b);
        }
        TextView t = T.text(this, homeHeader ? T.Type.DISPLAY_S : T.Type.HEADLINE_S,
                T.ON_SURFACE, text);
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        Compat.heading(t);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        lp.setMarginStart(T.dp(this, back ? 4 : 12));
        bar.addView(t, lp);
        setTitle(text);
        if (homeHeader) {
            bar.addView(orbLabel, T.lpMargins(this, WRAP, WRAP, 0, 0, 10, 0));
            bar.addView(orb, T.lp(T.dp(this, 48), T.dp(this, 48)));
        }
        return t;
    }

    /** Icon action at the end of the top bar. */
    protected ImageButton barAction(int icon, String desc, View.OnClickListener tap) {
        ImageButton b = T.iconButton(this, icon, desc, T.ON_SURFACE);
        b.setOnClickListener(tap);
        bar.addView(b);
        return b;
    }

    /** Shows the bottom navigation with `shown` selected; taps hand the tab to `pick`. */
    protected void enableBottomNav(Tab shown, Consumer<Tab> pick) {
        bottomNav.pick = pick;
        bottomNav.select(shown);
        bottomNav.setVisibility(View.VISIBLE);
    }

    /**
     * Section heading with an optional subline, added to parent. The returned row holds the
     * heading, so a caller can put an action next to it.
     */
    protected LinearLayout section(LinearLayout parent, String title, String sub) {
        LinearLayout row = T.row(this);
        LinearLayout texts = T.column(this);
        TextView head = T.text(this, T.Type.TITLE_L, T.ON_SURFACE, title);
        Compat.heading(head);
        texts.addView(head);
        if (sub != null) {
            texts.addView(T.text(this, T.Type.BODY_M, T.ON_SURFACE_VARIANT, sub),
                    T.lpMargins(this, MATCH, WRAP, 0, 2, 0, 0));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP, 1f));
        parent.addView(row, T.lpMargins(this, MATCH, WRAP, 0, 24, 0, 12));
        return row;
    }

    /** A new sky view for this screen. */
    protected SkyView sky() {
        return new SkyView(this);
    }

    /** Opens another screen; the intent carries its extras and may be null. */
    public void go(Class<? extends Activity> screen, Intent intent) {
        startActivity((intent != null ? intent : new Intent()).setClass(this, screen));
        if (!T.reducedMotion(this)) overridePendingTransition(R.anim.screen_in, R.anim.hold);
    }

    @Override public void finish() {
        super.finish();
        if (!T.reducedMotion(this)) overridePendingTransition(R.anim.hold, R.anim.screen_out);
    }

    /**
     * The power orb: a round button filled with the lamp colour while lit, a ring while off, grey
     * while no target lamp is reachable. Its description names the state and what it switches.
     */
    public static final class Orb extends ImageView {

        private StageModel.Power power = StageModel.Power.DISABLED;
        private String label = "";

        Orb(Context c) {
            super(c);
            setImageResource(R.drawable.ic_power_settings_new);
            setScaleType(ScaleType.CENTER);
            setTag("orb");
            setLight(power, T.PRIMARY, 1f);
        }

        /** What the orb switches, for example one lamp's name; part of its description. */
        public void setLabel(String label) {
            this.label = label;
            describe();
        }

        /** Power state, lamp colour and brightness 0..1; a dim lamp gives a darker fill. */
        public void setLight(StageModel.Power p, int color, float lumin) {
            power = p;
            boolean lit = p == StageModel.Power.ON || p == StageModel.Power.PARTIAL;
            // Brightness shades the fill down to the glow's floor, never to black.
            float share = GlowDrawable.BRI_FLOOR
                    + (1f - GlowDrawable.BRI_FLOOR) * Math.max(0f, Math.min(1f, lumin));
            int fill = !lit ? Color.TRANSPARENT : T.over(T.withAlpha(color, share), T.SURFACE);
            int ring = p == StageModel.Power.PARTIAL ? T.POWER_PARTIAL
                    : lit ? fill : p == StageModel.Power.OFF ? T.OUTLINE : T.OUTLINE_VARIANT;
            T.clickable(this, T.outlined(fill, ring, 2f, 999f, getContext()), 999f);
            setImageTintList(ColorStateList.valueOf(lit ? T.contrastInk(fill)
                    : p == StageModel.Power.OFF ? T.ON_SURFACE : T.ON_SURFACE_DISABLED));
            describe();
        }

        public StageModel.Power state() {
            return power;
        }

        private void describe() {
            int res = power == StageModel.Power.ON ? R.string.power_desc_on
                    : power == StageModel.Power.PARTIAL ? R.string.power_desc_partial
                    : power == StageModel.Power.OFF ? R.string.power_desc_off
                    : R.string.power_desc_offline;
            setContentDescription(getContext().getString(res, label));
        }
    }

    /** Bottom navigation over Tab: one icon and label per tab, tagged with its Tab. */
    public static final class BottomNav extends LinearLayout {

        private Consumer<Tab> pick;

        BottomNav(Context c) {
            super(c);
            setOrientation(HORIZONTAL);
            // Negative insets push the outline's sides and bottom out of view; the hairline on
            // top stays.
            int line = Math.max(1, T.dp(c, 1));
            setBackground(new InsetDrawable(T.outlined(T.NAV_FILL, T.NAV_HAIRLINE, 1f, 0f, c),
                    -line, 0, -line, -line));
            setPadding(T.dp(c, 4), T.dp(c, 6), T.dp(c, 4), T.dp(c, 10));
            setContentDescription(c.getString(R.string.nav_bar));
            for (Tab t : Tab.values()) {
                LinearLayout item = T.column(c);
                item.setGravity(Gravity.CENTER);
                item.setTag(t);
                ImageView icon = new ImageView(c);
                icon.setImageResource(t.icon);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                item.addView(icon, T.lp(T.dp(c, 56), T.dp(c, 32)));
                TextView label = T.text(c, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, c.getString(t.label));
                label.setMaxLines(1);
                item.addView(label, T.lpMargins(c, WRAP, WRAP, 0, 4, 0, 0));
                T.clickable(item, T.rect(Color.TRANSPARENT, 16f, c), 16f);
                item.setOnClickListener(v -> { if (pick != null) pick.accept(t); });
                addView(item, new LayoutParams(0, T.dp(c, 64), 1f));
            }
        }

        /** Marks the shown tab: a pill behind its icon and the stronger label colour. */
        public void select(Tab shown) {
            for (int i = 0; i < getChildCount(); i++) {
                LinearLayout item = (LinearLayout) getChildAt(i);
                boolean on = item.getTag() == shown;
                ImageView icon = (ImageView) item.getChildAt(0);
                icon.setBackground(on ? T.rect(T.PRIMARY_CONTAINER, 999f, getContext()) : null);
                icon.setImageTintList(ColorStateList.valueOf(
                        on ? T.ON_PRIMARY_CONTAINER : T.ON_SURFACE_VARIANT));
                ((TextView) item.getChildAt(1)).setTextColor(on ? T.ON_SURFACE : T.ON_SURFACE_VARIANT);
                item.setSelected(on);
            }
        }
    }
}
