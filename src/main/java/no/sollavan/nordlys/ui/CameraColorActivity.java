/*
 * Runs a two-page color picker that lights a lamp while the user chooses. The camera page shows a
 * live finder; a photo can come from that finder, the gallery or the system camera. `present()`
 * copies the photo's pixels, asks `ImageColors` for six suggestions and switches to the pick page.
 * There, suggestion taps fill three slots, and each change goes through `liveNow()`, which sends
 * the snapshot recipe re-dyed with the slot colors to reachable lamps. `restoreLamp()` puts the
 * snapshot back, or powers off, unless `apply()` has set `applied` and returned the colors. `mode`
 * records which surface is showing, and the lifecycle callbacks stop or start the camera around
 * it.
 */
package no.sollavan.nordlys.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.CacheFileProvider;
import no.sollavan.nordlys.app.Controller;
import no.sollavan.nordlys.app.ImageColors;
import no.sollavan.nordlys.app.LiveCamera;
import no.sollavan.nordlys.app.Prefs;
import no.sollavan.nordlys.app.StillImages;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.EffectCatalog;
import no.sollavan.nordlys.core.Recipe;

/** Take or pick a photo, pull palette colors from it, and push them to the
 *  lamp live. */
public final class CameraColorActivity extends Activity {

    /**
     * Extra keys: `EXTRA_LAMP_ON` is read in `onCreate` to decide how `restoreLamp()` undoes live
     * colors, and `EXTRA_COLORS` carries the chosen hex strings in the result intent next to the
     * re-dyed "draft" JSON.
     */
    public static final String EXTRA_LAMP_ON = "lampOn";
    public static final String EXTRA_COLORS = "colors";

    /**
     * Request codes that tell the permission callback and the two activity results apart; they
     * must stay distinct from one another.
     */
    public static final int REQ_PERM = 81;
    public static final int REQ_GALLERY = 82;
    public static final int REQ_SYSTEM = 83;

    /**
     * `CAMERA` is the finder, `DENIED` the no-permission surface, `BUSY` the camera-error surface
     * and `PICK` the pick page. `onResume`, `onBackPressed` and the camera error callback branch
     * on it.
     */
    private enum Mode { CAMERA, DENIED, BUSY, PICK }

    private Controller ctl;
    private LiveCamera camera;
    private Bitmap bitmap;
    /**
     * Row-major ARGB copy of the presented photo with stride `pxW`. It stays null until the first
     * `present()`, so `shuffle()` does nothing before a photo exists.
     */
    private int[] pixels;
    private int pxW, pxH;

    /**
     * Recipe that live colors are layered onto and that `restoreLamp()` resends. When `snapOn` is
     * false, restoring powers the targets off instead.
     */
    private Recipe snapshot;
    private boolean snapOn = true;
    private boolean reduced;
    /**
     * Flash mode as `cycleFlash` steps it: 0 auto, 1 on, 2 off. It is loaded from and saved to
     * `Prefs`.
     */
    private int flash;
    /**
     * Set once a mix has reached a lamp; `restoreLamp()` only sends something while it is true,
     * and it resets the flag afterwards.
     */
    private boolean liveSent;
    /**
     * Set by `apply()` just before `finish()`, so the restore in `finish()` and `onDestroy()` is
     * skipped and the lamp keeps the applied mix.
     */
    private boolean applied;
    /**
     * Counts shuffles since the last `present()` and serves as the rotation offset in `shuffle()`.
     */
    private int shuffleSeed;
    private boolean fromGallery, fromSystem;
    private Mode mode = Mode.CAMERA;

    /** Three slots, filled in order, refilled when one is cleared. */
    private String[] slots = new String[3];
    /**
     * Source tag stored beside each slot's hex, passed to the circle dots. It is cleared together
     * with its slot.
     */
    private String[] orig = new String[3];
    /**
     * Slot the next suggestion fills; -1 when all three are full and none is selected.
     * `refreshCircles` shows -1 as slot 0.
     */
    private int active;
    /**
     * Suggestions from the current photo. Any whose boosted hex equals a slot color is left out of
     * the circles.
     */
    private List<ImageColors.Pick> suggestions = new ArrayList<>();

    private FrameLayout root, cameraPage, pickPage;
    private LinearLayout cameraCol, cameraBar, controls, denied, busy, pickCol, pickPanel;
    private FrameLayout finderBox, photoBox, lampBox;
    private TextView hint, cameraTitle, pickTitle, zoomPill, flashPill, livePill;
    private TextureView finder;
    private ImageView lampView, flashBtn, thumbView, photoView;
    private LinearLayout zoomRow;
    private View shutterInner, dimmer, prepPill, deniedSettings, deniedAllow;
    private PaletteCirclesView circles;
    private HorizontalScrollView circleScroll;
    private Button doneBtn, otherBtn;

    /**
     * Order matters here. The draft and lamp state are read first, the stale capture is dropped,
     * both pages are built, and only then does `enterCamera()` run, because it touches `denied`,
     * `busy`, `finderBox` and `controls`.
     */
    @Override protected void onCreate(Bundle b) {
        T.init(this);
        super.onCreate(b);
        ctl = Controller.get(this);
        reduced = T.reducedMotion(this);
        flash = Prefs.get(this).cameraFlash();
        // Fall back to a stock draft when none is passed or it does not parse.
        String draft = getIntent().getStringExtra("draft");
        if (draft != null) {
            try { snapshot = Recipe.fromJson(new org.json.JSONObject(draft)); }
            catch (Exception ignored) {}
        }
        if (snapshot == null) {
            snapshot = Recipe.withColors("draft", getString(R.string.own_color),
                    EffectCatalog.NONE.wledName, 0, "00D2C8", "2DE08F", "3FA9F5");
        }
        // A missing extra counts as "lamp on", so a restore resends the snapshot rather than
        // powering off.
        snapOn = getIntent().getBooleanExtra(EXTRA_LAMP_ON, true);
        // Drop a capture left over from an earlier round.
        StillImages.clearCapture(this);
        // False clears the light-bar appearance, giving light system icons over the dark
        // `SILHOUETTE` background.
        lightIcons(false);

        root = new FrameLayout(this);
        root.setBackgroundColor(T.SILHOUETTE);
        // The bar sizes are kept as the root's tag and handed to `applyInsets`, which pads the
        // bar, controls and pick column itself.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int[] bars = Compat.bars(insets);
            // The root takes no padding; each surface clears the bars itself
            // in applyInsets().
            v.setPadding(0, 0, 0, 0);
            v.setTag(bars);
            applyInsets(bars);
            return Compat.consumed(insets);
        });
        // Both pages exist before either is shown; the pick page starts hidden and only
        // `present()` reveals it.
        buildCamera();
        buildPick();
        root.addView(cameraPage, new FrameLayout.LayoutParams(-1, -1));
        root.addView(pickPage, new FrameLayout.LayoutParams(-1, -1));
        pickPage.setVisibility(View.GONE);
        setContentView(root);
        // Under reduced motion the entry uses fades; otherwise the platform default transition
        // runs.
        if (reduced) overridePendingTransition(R.anim.cam_fade_in, R.anim.cam_fade_out);
        enterCamera();
    }

    /**
     * Restores before `super.finish()`, so leaving by back or close undoes the live colors. A
     * second call from `onDestroy` finds `liveSent` false and sends nothing.
     */
    @Override public void finish() {
        if (!applied) restoreLamp();
        super.finish();
        // The exit animation matches the entry: fades under reduced motion, the pop pair
        // otherwise.
        if (reduced) overridePendingTransition(R.anim.cam_fade_in, R.anim.cam_fade_out);
        else overridePendingTransition(R.anim.cam_pop_enter, R.anim.cam_pop_exit);
    }

    /**
     * On return from the background, the camera restarts in `CAMERA`. In `DENIED`, a permission
     * granted meanwhile, for example in app settings, brings back the finder.
     */
    @Override protected void onResume() {
        super.onResume();
        T.init(this);
        if (mode == Mode.CAMERA && hasCameraPermission()) startCamera();
        else if (mode == Mode.DENIED && hasCameraPermission()) enterCamera();
    }

    /**
     * Stops the camera whenever the activity leaves the foreground; `onResume` starts it again.
     */
    @Override protected void onPause() {
        if (camera != null) camera.stop();
        super.onPause();
    }

    /**
     * Releases the camera, and undoes live colors if the activity is destroyed without `finish()`
     * having restored them.
     */
    @Override protected void onDestroy() {
        if (camera != null) camera.stop();
        if (!applied) restoreLamp();
        super.onDestroy();
    }

    /**
     * On the pick page, back returns to the finder (restoring the lamp and clearing slots) instead
     * of leaving the screen.
     */
    @Override public void onBackPressed() {
        if (mode == Mode.PICK) retake();
        else finish();
    }

    /** Shows a bitmap on the pick page as if it had just been captured. */
    public void showImage(Bitmap bmp) {
        present(bmp, false, false);
    }

    /** Shows the denied surface; {@code permanent} offers the settings button
     *  instead of asking again. */
    public void showDenied(boolean permanent) { showDeniedUi(permanent); }

    /** The slots in order, gap-free. */
    public String[] selectedColors() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String s : slots) if (s != null) out.add(s);
        return out.toArray(new String[0]);
    }

    /** Same as tapping the shuffle button. */
    public void shuffleSuggestions() { shuffle(); }

    public PaletteCirclesView circles() { return circles; }
    public Button doneButton() { return doneBtn; }

    // ---------------- camera surface --------------------------------------

    private void buildCamera() {
        cameraPage = new FrameLayout(this);
        cameraPage.setBackgroundColor(T.SILHOUETTE);
        cameraCol = T.column(this);

        // Top bar: back, title, flash.
        cameraBar = T.row(this);
        // Initial padding only; `applyInsets` replaces it with values that include the system bar
        // sizes.
        cameraBar.setPadding(T.dp(this, 4), 0, T.dp(this, 8), 0);
        cameraBar.setMinimumHeight(T.dp(this, 64));
        ImageButton back = T.iconButton(this, R.drawable.ic_arrow_back,
                getString(R.string.image_color_back_picker), T.ON_SURFACE);
        back.setOnClickListener(v -> finish());
        cameraBar.addView(back);
        cameraTitle = T.text(this, T.Type.HEADLINE_S, T.ON_SURFACE,
                getString(R.string.image_color_title));
        Compat.heading(cameraTitle);
        cameraTitle.setMaxLines(1);
        cameraTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ttl = new LinearLayout.LayoutParams(0, -2, 1f);
        ttl.setMarginStart(T.dp(this, 4));
        cameraBar.addView(cameraTitle, ttl);
        flashBtn = new ImageView(this);
        flashBtn.setImageResource(R.drawable.ic_flash_auto);
        flashBtn.setImageTintList(android.content.res.ColorStateList.valueOf(T.ON_SURFACE));
        flashBtn.setContentDescription(flashCd());
        T.clickable(flashBtn, T.rect(0, 999, this), 999);
        flashBtn.setOnClickListener(v -> cycleFlash());
        cameraBar.addView(flashBtn, T.lp(T.dp(this, 48), T.dp(this, 48)));
        // Disabled in onCameraStarted() for a front camera.
        cameraBar.setMinimumHeight(T.dp(this, 64));
        cameraBar.setTag("cam_bar");
        cameraCol.addView(cameraBar, T.lp(-1, -2));

        // The finder with its dimmer, zoom chips and pills.
        finderBox = new FrameLayout(this);
        finder = new TextureView(this);
        finder.setContentDescription(getString(R.string.image_color_finder_cd));
        finderBox.addView(finder, new FrameLayout.LayoutParams(-1, -1));

        // Full-finder scrim that `shoot()` fades in while a capture runs and hides when it ends.
        dimmer = new View(this);
        dimmer.setBackgroundColor(T.SCRIM_45);
        dimmer.setVisibility(View.GONE);
        dimmer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        finderBox.addView(dimmer, new FrameLayout.LayoutParams(-1, -1));

        // Left empty here; `rebuildZoomChips()` fills it once the camera reports its zoom range.
        zoomRow = T.row(this);
        zoomRow.setGravity(Gravity.CENTER);
        zoomRow.setPadding(T.dp(this, 6), T.dp(this, 4), T.dp(this, 6), T.dp(this, 4));
        zoomRow.setBackground(T.rect(T.SCRIM_72, 28, this));
        FrameLayout.LayoutParams zlp = new FrameLayout.LayoutParams(-2, T.dp(this, 56),
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        zlp.bottomMargin = T.dp(this, 12);
        finderBox.addView(zoomRow, zlp);

        // Brief zoom readout that `onZoomChanged` shows and `hideZoom` removes 800 ms later.
        zoomPill = pill(getString(R.string.image_color_zoom_pill, "1,0"));
        zoomPill.setVisibility(View.GONE);
        FrameLayout.LayoutParams zpl = new FrameLayout.LayoutParams(-2, T.dp(this, 32),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        zpl.topMargin = T.dp(this, 12);
        finderBox.addView(zoomPill, zpl);

        // "Preparing" notice that `shoot()` shows 150 ms into a capture.
        prepPill = prep();
        prepPill.setVisibility(View.GONE);
        finderBox.addView(prepPill, new FrameLayout.LayoutParams(-2, T.dp(this, 48),
                Gravity.CENTER));

        // Zero height with weight 1 lets the finder take whatever the bar, hint and controls
        // leave.
        cameraCol.addView(finderBox, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Focus hint between the finder and the controls.
        hint = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT,
                getString(R.string.image_color_focus_hint));
        hint.setGravity(Gravity.CENTER);
        cameraCol.addView(hint, T.lpMargins(this, -1, -2, 0, 8, 0, 8));

        controls = T.row(this);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(T.dp(this, 24), T.dp(this, 8),
                T.dp(this, 24), T.dp(this, 12));

        thumbView = new ImageView(this);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbView.setImageResource(R.drawable.ic_gallery);
        thumbView.setImageTintList(android.content.res.ColorStateList.valueOf(T.ON_SURFACE));
        thumbView.setBackground(T.outlined(T.SURFACE_HIGH, T.ON_SURFACE, 2, 14, this));
        thumbView.setContentDescription(getString(R.string.image_color_gallery_cd));
        T.clickable(thumbView, thumbView.getBackground(), 14);
        thumbView.setOnClickListener(v -> openGallery());
        thumbView.setTag("image_color_gallery");
        controls.addView(thumbView, T.lp(T.dp(this, 56), T.dp(this, 56)));
        // The two equal-weight gaps center the shutter and push the gallery and switch buttons to
        // the edges.
        View gap1 = new View(this);
        controls.addView(gap1, new LinearLayout.LayoutParams(0, 1, 1f));
        FrameLayout shutter = shutter();
        controls.addView(shutter, T.lp(T.dp(this, 80), T.dp(this, 80)));
        View gap2 = new View(this);
        controls.addView(gap2, new LinearLayout.LayoutParams(0, 1, 1f));
        ImageButton sw = T.iconButton(this, R.drawable.ic_cameraswitch,
                getString(R.string.image_color_switch_front), T.ON_SURFACE);
        sw.setBackground(T.rect(T.SURFACE_HIGH, 999, this));
        T.clickable(sw, T.rect(T.SURFACE_HIGH, 999, this), 999);
        sw.setOnClickListener(v -> switchCam());
        sw.setTag("image_color_switch");
        controls.addView(sw, T.lp(T.dp(this, 56), T.dp(this, 56)));
        cameraCol.addView(controls, T.lp(-1, -2));

        flashPill = pill(getString(R.string.image_color_flash_auto));
        flashPill.setVisibility(View.GONE);
        // The flash pill sits just below the top bar.
        cameraPage.addView(cameraCol, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-2, T.dp(this, 32),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // The 72 dp offset places the pill just under the bar, whose minimum height is 64 dp.
        flp.topMargin = T.dp(this, 72);
        cameraPage.addView(flashPill, flp);

        // The denied and busy panels cover the whole page and are added after the column, so they
        // draw above it.
        denied = deniedPanel();
        denied.setVisibility(View.GONE);
        cameraPage.addView(denied, new FrameLayout.LayoutParams(-1, -1));

        busy = busyPanel();
        busy.setVisibility(View.GONE);
        cameraPage.addView(busy, new FrameLayout.LayoutParams(-1, -1));

        // The camera renders into `finder`. Its callbacks reach the activity, and an error
        // switches to the busy panel only while the finder is the current surface.
        camera = new LiveCamera(this, finder, new LiveCamera.Listener() {
            @Override public void onStarted() { onCameraStarted(); }
            @Override public void onError() {
                // Only the camera page switches to the busy surface.
                if (mode == Mode.CAMERA) showBusy();
            }
            @Override public void onZoom(float value) { onZoomChanged(value); }
        });
        // Pinch and tap-to-focus on a plain touch listener.
        finder.setOnTouchListener(new FinderTouch());

        // Shows the thumbnail of the last photo, if one was saved, on the gallery button.
        loadThumb();
        layoutCameraChrome();
    }

    /**
     * Builds the pick page: the photo frame with close button and live pill, the lamp preview, and
     * the panel with circles and buttons. `layoutPickChrome()` then arranges them for the
     * orientation.
     */
    private void buildPick() {
        pickPage = new FrameLayout(this);
        pickPage.setBackgroundColor(T.BG);
        pickCol = T.column(this);

        // The analyzed frame: the circles describe exactly this.
        photoBox = new PhotoFrame(this);
        photoBox.setTag("image_color_photo_box");
        photoBox.setBackgroundColor(T.SILHOUETTE);
        photoBox.setClipToOutline(true);
        // Clips the photo to rounded corners. `Math.max(1, …)` keeps the outline rectangle
        // non-empty before the first layout, when width and height are still 0.
        photoBox.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                        T.dp(CameraColorActivity.this, 20));
            }
        });
        photoView = new ImageView(this);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setTag("image_color_pick");
        photoBox.addView(photoView, new FrameLayout.LayoutParams(-1, -1));
        // Close leaves without applying anything.
        ImageButton close = T.iconButton(this, R.drawable.ic_close,
                getString(R.string.color_start_close), T.ON_SURFACE);
        // Clears `applied` so `finish()` restores the lamp; closing never keeps the live colors.
        close.setOnClickListener(v -> { applied = false; finish(); });
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(T.dp(this, 48),
                T.dp(this, 48), Gravity.START | Gravity.TOP);
        clp.leftMargin = T.dp(this, 4);
        clp.topMargin = T.dp(this, 4);
        photoBox.addView(close, clp);
        // Hidden until a color is first sent; see liveNow().
        livePill = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT,
                getString(R.string.image_color_live_pill));
        livePill.setPadding(T.dp(this, 10), T.dp(this, 6),
                T.dp(this, 10), T.dp(this, 6));
        livePill.setBackground(T.outlined(0, T.OUTLINE_VARIANT, 1, 16, this));
        livePill.setVisibility(View.GONE);
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.TOP);
        ll.rightMargin = T.dp(this, 12);
        ll.topMargin = T.dp(this, 12);
        photoBox.addView(livePill, ll);
        pickCol.addView(photoBox, new LinearLayout.LayoutParams(-1, 0, 1f));

        // The lamp at the bottom of the preview — the user judges the light.
        lampBox = new FrameLayout(this);
        lampBox.setTag("image_color_lamp_box");
        lampView = new ImageView(this);
        lampView.setTag("image_color_lamp");
        lampView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        lampView.setContentDescription(getString(R.string.image_color_lamp_cd));
        lampBox.addView(lampView, new FrameLayout.LayoutParams(-1, -1));
        // The lamp preview paints in its view's pixel size; repaint whenever
        // that size becomes known or changes.
        lampView.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, orr, ob) -> {
            // Repaints only for a real new size. A first layout from 0×0 to a 1080×420 pixel view
            // repaints, while a relayout at the same size does not.
            int nw = r - l, nh = bo - t;
            if (nw > 1 && nh > 1 && (nw != orr - ol || nh != ob - ot)) refreshLamp();
        });
        // 140 dp in portrait; `layoutPickChrome` gives 120 dp in landscape.
        pickCol.addView(lampBox, new LinearLayout.LayoutParams(-1, T.dp(this, 140)));

        // Everything below the frame: the way to employ what we found.
        pickPanel = T.column(this);
        pickPanel.setBackgroundColor(T.BG);
        pickPanel.setPadding(T.dp(this, 20), T.dp(this, 16),
                T.dp(this, 16), T.dp(this, 16));
        LinearLayout head = T.row(this);
        pickTitle = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT,
                getString(R.string.image_color_farben));
        pickTitle.setAllCaps(true);
        pickTitle.setLetterSpacing(0.08f);
        head.addView(pickTitle, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageButton shuffle = T.iconButton(this, R.drawable.ic_shuffle,
                getString(R.string.image_color_shuffle_cd), T.ON_SURFACE);
        shuffle.setTag("image_color_shuffle");
        shuffle.setOnClickListener(v -> shuffle());
        head.addView(shuffle);
        pickPanel.addView(head, T.lp(-1, -2));

        circles = new PaletteCirclesView(this);
        circles.setTag("image_color_circles");
        // Slot taps go to `tapSlot()` for select or clear, and suggestion taps to `addColor()`,
        // which writes the active slot.
        circles.setListener(new PaletteCirclesView.Listener() {
            @Override public void onSlot(int slot) { tapSlot(slot); }
            @Override public void onSuggestion(String hex, String src) { addColor(hex, src); }
        });
        circleScroll = new HorizontalScrollView(this);
        circleScroll.setHorizontalScrollBarEnabled(false);
        circleScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // The circles keep their own width, so a row wider than the screen scrolls instead of
        // stretching.
        circleScroll.setFillViewport(false);
        circleScroll.setClipToPadding(false);
        circleScroll.addView(circles, new FrameLayout.LayoutParams(-2, -2));
        pickPanel.addView(circleScroll, T.lpMargins(this, -1, -2, 0, 12, 0, 16));

        LinearLayout row = T.row(this);
        otherBtn = T.button(this, T.Btn.OUTLINED,
                getString(R.string.image_color_other_photo), 0);
        otherBtn.setTag("image_color_other");
        otherBtn.setOnClickListener(v -> retake());
        doneBtn = T.button(this, T.Btn.FILLED,
                getString(R.string.image_color_done), 0);
        doneBtn.setTag("image_color_apply");
        doneBtn.setOnClickListener(v -> apply());
        // Equal weights split the row between the two 56 dp buttons around a 12 dp spacer.
        row.addView(otherBtn, new LinearLayout.LayoutParams(0, T.dp(this, 56), 1f));
        View sp = new View(this);
        row.addView(sp, T.lp(T.dp(this, 12), 1));
        row.addView(doneBtn, new LinearLayout.LayoutParams(0, T.dp(this, 56), 1f));
        pickPanel.addView(row, T.lp(-1, -2));

        pickCol.addView(pickPanel, T.lp(-1, -2));

        pickPage.addView(pickCol, new FrameLayout.LayoutParams(-1, -1));
        layoutPickChrome();
        // First pass with three empty slots and no suggestions, which also leaves the done button
        // disabled.
        refreshCircles();
    }

    /** Portrait height: 3:4 of the width, clamped to 160–300dp. */
    private final class PhotoFrame extends FrameLayout {
        PhotoFrame(Context c) { super(c); }
        /**
         * Portrait example: a width equal to 360 dp gives 270 dp; 480 dp would give 360 and is
         * capped at 300; 200 dp would give 150 and is raised to 160. Portrait layout gives this
         * frame wrap-content height, so only a landscape weight produces `EXACTLY`.
         */
        @Override protected void onMeasure(int ws, int hs) {
            // In landscape the column's weight owns the height.
            if (landscape() && android.view.View.MeasureSpec.getMode(hs)
                    == android.view.View.MeasureSpec.EXACTLY) {
                super.onMeasure(ws, hs);
                return;
            }
            int w = android.view.View.MeasureSpec.getSize(ws);
            int cap = T.dp(getContext(), 300);
            int h = Math.max(T.dp(getContext(), 160),
                    Math.min(cap, Math.round(w * 3f / 4f)));
            super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
        }
    }

    /**
     * Holds both the settings and the allow button. `showDeniedUi` shows exactly one, via the
     * `deniedSettings` and `deniedAllow` fields set below.
     */
    private LinearLayout deniedPanel() {
        LinearLayout col = T.column(this);
        col.setTag("image_color_fallback");
        col.setBackground(T.rect(T.SURFACE_LOW, 28, this));
        col.setPadding(T.dp(this, 24), T.dp(this, 40),
                T.dp(this, 24), T.dp(this, 24));
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout icwrap = new FrameLayout(this);
        ImageView ico = new ImageView(this);
        ico.setImageResource(R.drawable.ic_no_photography);
        ico.setImageTintList(android.content.res.ColorStateList.valueOf(T.ON_SURFACE_VARIANT));
        ico.setBackground(T.rect(T.SURFACE_HIGH, 999, this));
        ico.setScaleType(ImageView.ScaleType.CENTER);
        icwrap.addView(ico, T.lp(T.dp(this, 80), T.dp(this, 80)));
        col.addView(icwrap, T.lp(T.dp(this, 80), T.dp(this, 80)));
        TextView t = T.text(this, T.Type.HEADLINE_S, T.ON_SURFACE,
                getString(R.string.image_color_denied_title));
        t.setGravity(Gravity.CENTER);
        col.addView(t, T.lpMargins(this, -1, -2, 0, 24, 0, 0));
        TextView b = T.text(this, T.Type.BODY_L, T.ON_SURFACE_VARIANT,
                getString(R.string.image_color_denied_body));
        b.setGravity(Gravity.CENTER);
        col.addView(b, T.lpMargins(this, -1, -2, 0, 12, 0, 0));
        TextView b2 = T.text(this, T.Type.BODY_L, T.ON_SURFACE_VARIANT,
                getString(R.string.image_color_denied_body2));
        b2.setGravity(Gravity.CENTER);
        col.addView(b2, T.lpMargins(this, -1, -2, 0, 8, 0, 0));

        Button settings = T.button(this, T.Btn.FILLED,
                getString(R.string.image_color_open_settings), R.drawable.ic_open_in_new);
        settings.setTag("image_color_settings");
        settings.setOnClickListener(v -> openSettings());
        Button again = T.button(this, T.Btn.FILLED,
                getString(R.string.image_color_allow), R.drawable.ic_camera);
        again.setTag("image_color_allow");
        again.setOnClickListener(v -> requestPerm());
        col.addView(settings, T.lpMargins(this, -1, T.dp(this, 56), 0, 28, 0, 0));
        col.addView(again, T.lpMargins(this, -1, T.dp(this, 56), 0, 28, 0, 0));

        Button gallery = T.button(this, T.Btn.OUTLINED,
                getString(R.string.image_color_gallery_pick), R.drawable.ic_gallery);
        gallery.setTag("image_color_gallery_denied");
        gallery.setOnClickListener(v -> openGallery());
        col.addView(gallery, T.lpMargins(this, -1, T.dp(this, 56), 0, 12, 0, 0));
        // No-permission system camera: a text button.
        Button system = T.button(this, T.Btn.TEXT,
                getString(R.string.image_color_system_use), R.drawable.ic_camera);
        system.setTextColor(T.ON_SURFACE);
        system.setTag("image_color_system");
        system.setContentDescription(getString(R.string.image_color_system_cd));
        system.setOnClickListener(v -> openSystemCamera());
        col.addView(system, T.lpMargins(this, -1, T.dp(this, 48), 0, 8, 0, 0));
        TextView pm = T.text(this, T.Type.LABEL_M, T.ON_SURFACE_VARIANT,
                getString(R.string.image_color_gallery_no_perm));
        pm.setGravity(Gravity.CENTER);
        col.addView(pm, T.lpMargins(this, -1, -2, 0, 8, 0, 0));

        deniedSettings = settings;
        deniedAllow = again;
        return col;
    }

    /**
     * Shown after a camera error. Retry goes back through `enterCamera()`, which checks permission
     * again before starting the camera.
     */
    private LinearLayout busyPanel() {
        LinearLayout col = T.column(this);
        col.setBackground(T.rect(T.SURFACE_LOW, 28, this));
        col.setPadding(T.dp(this, 24), T.dp(this, 40),
                T.dp(this, 24), T.dp(this, 24));
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView t = T.text(this, T.Type.HEADLINE_S, T.ON_SURFACE,
                getString(R.string.image_color_cam_busy));
        t.setGravity(Gravity.CENTER);
        col.addView(t);
        Button retry = T.button(this, T.Btn.FILLED,
                getString(R.string.image_color_retry_cam), 0);
        retry.setOnClickListener(v -> enterCamera());
        col.addView(retry, T.lpMargins(this, -1, T.dp(this, 56), 0, 24, 0, 0));
        Button gallery = T.button(this, T.Btn.OUTLINED,
                getString(R.string.image_color_gallery_pick), R.drawable.ic_gallery);
        gallery.setOnClickListener(v -> openGallery());
        col.addView(gallery, T.lpMargins(this, -1, T.dp(this, 56), 0, 12, 0, 0));
        return col;
    }

    /**
     * Returning true on `ACTION_DOWN` keeps the gesture coming, so `ACTION_UP` can
     * shrink-and-restore the inner disc and call `performClick()`, which runs `shoot()`. A cancel
     * only restores the disc and fires no click.
     */
    private FrameLayout shutter() {
        FrameLayout wrap = new FrameLayout(this);
        wrap.setContentDescription(getString(R.string.image_color_shutter_cd));
        View ring = new View(this);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        g.setStroke(T.dp(this, 4), T.ON_SURFACE);
        g.setColor(Color.TRANSPARENT);
        ring.setBackground(g);
        wrap.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        shutterInner = new View(this);
        android.graphics.drawable.GradientDrawable ig = new android.graphics.drawable.GradientDrawable();
        ig.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        ig.setColor(T.ON_SURFACE);
        shutterInner.setBackground(ig);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(T.dp(this, 62),
                T.dp(this, 62), Gravity.CENTER);
        wrap.addView(shutterInner, ilp);
        wrap.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if (!reduced) shutterInner.animate().scaleX(0.88f).scaleY(0.88f).setDuration(100).start();
                return true;
            }
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (!reduced) shutterInner.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                v.performClick();
                return true;
            }
            if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                if (!reduced) shutterInner.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            }
            return false;
        });
        wrap.setOnClickListener(v -> shoot());
        wrap.setClickable(true);
        wrap.setTag("image_color_shutter");
        return wrap;
    }

    private TextView pill(String text) {
        TextView t = T.text(this, T.Type.LABEL_M, T.ON_SURFACE, text);
        T.tnum(t);
        t.setPadding(T.dp(this, 14), T.dp(this, 6),
                T.dp(this, 14), T.dp(this, 6));
        t.setBackground(T.rect(T.SCRIM_72, 16, this));
        return t;
    }

    private View prep() {
        LinearLayout row = T.row(this);
        row.setBackground(T.rect(T.SURFACE, 24, this));
        row.setPadding(T.dp(this, 16), T.dp(this, 8),
                T.dp(this, 16), T.dp(this, 8));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(T.text(this, T.Type.BODY_M, T.ON_SURFACE,
                getString(R.string.image_color_preparing)));
        return row;
    }

    // ---------------- modes -----------------------------------------------

    private void enterCamera() {
        mode = Mode.CAMERA;
        pickPage.setVisibility(View.GONE);
        cameraPage.setVisibility(View.VISIBLE);
        denied.setVisibility(View.GONE);
        busy.setVisibility(View.GONE);
        finderBox.setVisibility(View.VISIBLE);
        controls.setVisibility(View.VISIBLE);
        hint.setVisibility(View.VISIBLE);
        if (!hasCameraPermission()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showDeniedUi(false);
            } else {
                requestPerm();
            }
            return;
        }
        startCamera();
    }

    private void requestPerm() {
        requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_PERM);
    }

    /**
     * An empty result array, as from an interrupted request, counts as denied. If no rationale is
     * offered after a denial, the denial is taken as permanent and the settings button is shown.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_PERM) return;
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            enterCamera();
        } else {
            showDeniedUi(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
        }
    }

    /**
     * Stops the camera and hides the finder surfaces. The flash button becomes `INVISIBLE` rather
     * than `GONE`, so the top bar keeps its layout.
     */
    private void showDeniedUi(boolean permanent) {
        mode = Mode.DENIED;
        if (camera != null) camera.stop();
        finderBox.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        busy.setVisibility(View.GONE);
        denied.setVisibility(View.VISIBLE);
        if (deniedSettings != null) deniedSettings.setVisibility(permanent ? View.VISIBLE : View.GONE);
        if (deniedAllow != null) deniedAllow.setVisibility(permanent ? View.GONE : View.VISIBLE);
        flashBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Like the denied surface, but the flash button is left as it is.
     */
    private void showBusy() {
        mode = Mode.BUSY;
        finderBox.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        denied.setVisibility(View.GONE);
        busy.setVisibility(View.VISIBLE);
        if (camera != null) camera.stop();
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Brings the flash button back after a denied state hid it; `onCameraStarted` then refines it
     * for the actual camera.
     */
    private void startCamera() {
        flashBtn.setVisibility(View.VISIBLE);
        if (camera != null) camera.start();
    }

    /**
     * Runs after each start or switch. Without a flash the button is hidden; a front camera shows
     * it disabled and dimmed to 38% with the front-camera description; a back camera enables it
     * with the saved mode's icon. The zoom chips are then rebuilt from the new camera's range.
     */
    private void onCameraStarted() {
        if (camera == null) return;
        if (camera.hasFlash()) camera.isFront();
        if (!camera.hasFlash()) {
            flashBtn.setVisibility(View.INVISIBLE);
        } else if (camera.isFront()) {
            flashBtn.setVisibility(View.VISIBLE);
            flashBtn.setEnabled(false);
            flashBtn.setAlpha(0.38f);
            flashBtn.setImageResource(R.drawable.ic_flash_off);
            flashBtn.setContentDescription(getString(R.string.image_color_flash_cd_front));
        } else {
            flashBtn.setVisibility(View.VISIBLE);
            flashBtn.setEnabled(true);
            flashBtn.setAlpha(1f);
            applyFlashIcon();
        }
        rebuildZoomChips();
        loadThumb();
    }

    /**
     * Steps the mode auto → on → off → auto, saves it, hands it to the camera and confirms it with
     * a pill and an announcement. A front camera only gets a hint pill.
     */
    private void cycleFlash() {
        if (camera != null && camera.isFront()) {
            showFlashPill(getString(R.string.image_color_flash_front_hint));
            return;
        }
        flash = (flash + 1) % 3;
        Prefs.get(this).cameraFlash(flash);
        if (camera != null) camera.setFlash(flash);
        applyFlashIcon();
        String label = flash == 1 ? getString(R.string.image_color_flash_on)
                : flash == 2 ? getString(R.string.image_color_flash_off)
                : getString(R.string.image_color_flash_auto);
        showFlashPill(label);
        flashBtn.announceForAccessibility(flashCd());
    }

    private void applyFlashIcon() {
        int res = flash == 1 ? R.drawable.ic_flash_on
                : flash == 2 ? R.drawable.ic_flash_off : R.drawable.ic_flash_auto;
        flashBtn.setImageResource(res);
        flashBtn.setContentDescription(flashCd());
    }

    private String flashCd() {
        return flash == 1 ? getString(R.string.image_color_flash_cd_on)
                : flash == 2 ? getString(R.string.image_color_flash_cd_off)
                : getString(R.string.image_color_flash_cd);
    }

    /**
     * Kept in a field so `showFlashPill` can cancel a hide that is still pending.
     */
    private final Runnable hideFlash = () -> {
        if (reduced) { flashPill.setVisibility(View.GONE); }
        else flashPill.animate().alpha(0f).setDuration(100)
                .withEndAction(() -> flashPill.setVisibility(View.GONE)).start();
    };

    /**
     * Cancels a running fade and any pending hide, so rapid taps keep the pill up until 1200 ms
     * after the last one.
     */
    private void showFlashPill(String text) {
        flashPill.setText(text);
        flashPill.setVisibility(View.VISIBLE);
        flashPill.animate().cancel();
        flashPill.setAlpha(reduced ? 1f : 0f);
        if (!reduced) flashPill.animate().alpha(1f).setDuration(150).start();
        flashPill.removeCallbacks(hideFlash);
        flashPill.postDelayed(hideFlash, 1200);
    }

    /**
     * Offers 0.5× when the minimum is at most 0.6, always 1×, and 2× when the maximum reaches 2.
     * For example, min 0.5 and max 8 give three chips, while min 1 and max 1.5 give only 1×, and
     * the row is hidden. A chip counts as selected within 0.05, so a zoom of 1.02 highlights 1×.
     */
    private void rebuildZoomChips() {
        zoomRow.removeAllViews();
        if (camera == null) { zoomRow.setVisibility(View.GONE); return; }
        float lo = camera.minZoom(), hi = camera.maxZoom();
        List<Float> stops = new ArrayList<>();
        if (lo <= 0.6f) stops.add(0.5f);
        stops.add(1f);
        if (hi >= 2f) stops.add(2f);
        if (stops.size() <= 1) { zoomRow.setVisibility(View.GONE); return; }
        zoomRow.setVisibility(View.VISIBLE);
        for (float stop : stops) {
            TextView chip = T.text(this, T.Type.LABEL_M, T.ON_SURFACE, formatZoom(stop));
            T.tnum(chip);
            chip.setGravity(Gravity.CENTER);
            boolean sel = Math.abs(camera.zoom() - stop) < 0.05f;
            chip.setTextColor(sel ? T.BG : T.ON_SURFACE);
            chip.setBackground(T.rect(sel ? T.ON_SURFACE : Color.TRANSPARENT, 999, this));
            chip.setContentDescription(getString(sel
                            ? R.string.image_color_zoom_cd_sel : R.string.image_color_zoom_cd,
                    formatZoomPlain(stop)));
            T.clickable(chip, chip.getBackground(), 999);
            chip.setOnClickListener(v -> animateZoom(stop));
            LinearLayout.LayoutParams clp = T.lp(T.dp(this, 48), T.dp(this, 48));
            zoomRow.addView(chip, clp);
        }
    }

    /**
     * Tweens from the current zoom to the chip's value over 200 ms, setting the camera zoom on
     * every frame. Reduced motion jumps there directly and rebuilds the chips itself.
     */
    private void animateZoom(float target) {
        if (camera == null) return;
        if (reduced) { camera.setZoom(target); rebuildZoomChips(); return; }
        ValueAnimator a = ValueAnimator.ofFloat(camera.zoom(), target);
        a.setDuration(200);
        a.addUpdateListener(an -> camera.setZoom((Float) an.getAnimatedValue()));
        a.start();
    }

    /**
     * Each change refreshes the chip highlight and restarts the 800 ms timer for hiding the pill.
     */
    private void onZoomChanged(float value) {
        rebuildZoomChips();
        zoomPill.setText(getString(R.string.image_color_zoom_pill, formatZoomPlain(value)));
        zoomPill.setVisibility(View.VISIBLE);
        zoomPill.removeCallbacks(hideZoom);
        zoomPill.postDelayed(hideZoom, 800);
    }

    /** Whole steps without decimals, others with a decimal comma, plus "×". */
    private static String formatZoom(float value) {
        // Values within 0.05 of a whole number print without decimals, so 2.02 gives "2×". Others
        // use the German locale's comma, so 0.5 gives "0,5×".
        if (Math.abs(value - Math.round(value)) < 0.05f) {
            return Integer.toString(Math.round(value)) + "\u00d7";
        }
        return String.format(Locale.GERMAN, "%.1f\u00d7", value);
    }

    /** As formatZoom(), without the "×". */
    private static String formatZoomPlain(float value) {
        if (Math.abs(value - Math.round(value)) < 0.05f) {
            return Integer.toString(Math.round(value));
        }
        return String.format(Locale.GERMAN, "%.1f", value);
    }

    /**
     * Field form so `onZoomChanged` can cancel a pending hide.
     */
    private final Runnable hideZoom = () -> zoomPill.setVisibility(View.GONE);

    /**
     * Pinching multiplies the current zoom by the gesture's scale factor, so 1.0 with a factor of
     * 1.1 asks for 1.1. While a pinch runs, nothing else is handled. A single-finger lift focuses
     * at the touch point, given with the view size, and updates the hint. Every event is consumed.
     */
    private final class FinderTouch implements View.OnTouchListener {
        final ScaleGestureDetector scale = new ScaleGestureDetector(CameraColorActivity.this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        if (camera == null) return false;
                        camera.setZoom(camera.zoom() * d.getScaleFactor());
                        return true;
                    }
                });

        @Override public boolean onTouch(View v, MotionEvent e) {
            scale.onTouchEvent(e);
            if (scale.isInProgress()) return true;
            if (e.getAction() == MotionEvent.ACTION_UP && e.getPointerCount() == 1) {
                if (camera != null) camera.tapFocus(e.getX(), e.getY(), v.getWidth(), v.getHeight());
                hint.setText(getString(R.string.image_color_focus_set));
                v.performClick();
            }
            return true;
        }
    }

    /**
     * Switches only when both a front and a back camera exist; otherwise the tap does nothing.
     */
    private void switchCam() {
        if (camera != null && camera.hasFront() && camera.hasBack()) camera.switchCamera();
    }

    /**
     * Without a running camera, the failure snackbar is shown instead. The `CONFIRM` haptic
     * constant exists from API 30, so older releases get `VIRTUAL_KEY`. The preparing pill appears
     * after 150 ms only if the finder is still current, so a capture that finishes faster does not
     * flash it.
     */
    private void shoot() {
        if (camera == null || !camera.running()) { captureFail(); return; }
        if (Build.VERSION.SDK_INT >= 30) {
            shutterInner.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
        } else {
            shutterInner.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        }
        dimmer.setVisibility(View.VISIBLE);
        dimmer.setAlpha(reduced ? 1f : 0f);
        if (!reduced) dimmer.animate().alpha(1f).setDuration(120).start();
        shutterInner.announceForAccessibility(getString(R.string.image_color_captured_announce));
        Runnable showPrep = () -> {
            if (mode == Mode.CAMERA) prepPill.setVisibility(View.VISIBLE);
        };
        prepPill.postDelayed(showPrep, 150);
        java.io.File out = StillImages.captureFile(this);
        camera.capture(out, new LiveCamera.CaptureCallback() {
            // Success still fails when the file does not decode. A decoded photo becomes the
            // gallery thumbnail and is presented as an in-app capture.
            @Override public void onCaptured(java.io.File f) {
                prepPill.removeCallbacks(showPrep);
                prepPill.setVisibility(View.GONE);
                dimmer.setVisibility(View.GONE);
                Bitmap b = StillImages.decodeFile(f);
                if (b == null) { captureFail(); return; }
                StillImages.saveThumb(CameraColorActivity.this, b);
                present(b, false, false);
            }
            @Override public void onFailed() {
                prepPill.removeCallbacks(showPrep);
                prepPill.setVisibility(View.GONE);
                dimmer.setVisibility(View.GONE);
                captureFail();
            }
        });
    }

    /**
     * The snackbar's action calls `shoot()` again.
     */
    private void captureFail() {
        Snack.show(this, getString(R.string.image_color_capture_fail),
                getString(R.string.image_color_retry), this::shoot, 6000);
    }

    // ---------------- the engine ------------------------------------------

    private void present(Bitmap b, boolean gallery, boolean sys) {
        if (b == null) {
            // A failed import offers another photo.
            Snack.show(this, getString(R.string.image_color_fail),
                    getString(R.string.image_color_other_photo), this::openGallery, 6000);
            return;
        }
        if (camera != null) camera.stop();
        bitmap = b;
        pxW = bitmap.getWidth();
        pxH = bitmap.getHeight();
        pixels = new int[pxW * pxH];
        bitmap.getPixels(pixels, 0, pxW, 0, 0, pxW, pxH);
        fromGallery = gallery;
        fromSystem = sys;
        clearSlots();
        shuffleSeed = 0;
        suggestions = ImageColors.autoPicks(pixels, pxW, pxH, 6);
        mode = Mode.PICK;
        photoView.setImageBitmap(bitmap);
        cameraPage.setVisibility(View.GONE);
        pickPage.setVisibility(View.VISIBLE);
        // An in-app capture offers "retake"; gallery and system-camera photos offer "other photo".
        otherBtn.setText(gallery || sys ? R.string.image_color_other_photo : R.string.image_color_retake);
        refreshCircles();
    }

    /**
     * Restores the lamp first, so the live colors end before the finder returns.
     */
    private void retake() {
        restoreLamp();
        clearSlots();
        enterCamera();
    }

    /**
     * Fresh arrays with slot 0 active. The refresh turns the lamp preview off and disables done.
     */
    private void clearSlots() {
        slots = new String[3];
        orig = new String[3];
        active = 0;
        refreshCircles();
    }

    /**
     * Recomputes the picks from the same pixels and rotates them by the shuffle count. With six
     * picks, count 1 starts at pick 1 and ends with pick 0, and count 6 gives the original order
     * again.
     */
    private void shuffle() {
        if (pixels == null) return;
        shuffleSeed++;
        List<ImageColors.Pick> picks = ImageColors.autoPicks(pixels, pxW, pxH, 6);
        if (shuffleSeed > 0 && picks.size() > 1) {
            // Deterministic rotation: one flick, one predictable re-spread.
            int rot = shuffleSeed % picks.size();
            List<ImageColors.Pick> r = new ArrayList<>();
            for (int i = 0; i < picks.size(); i++) r.add(picks.get((i + rot) % picks.size()));
            picks = r;
        }
        suggestions = picks;
        refreshCircles();
        circles.announceForAccessibility(getString(R.string.image_color_shuffle_cd));
    }

    /**
     * Tapping the active slot while it holds a color clears it, keeps it active and pushes the
     * shorter mix live. Any other tap only selects the slot, even a filled one, so the next
     * suggestion overwrites it. Example: with the slots holding colors A and B plus one empty
     * slot, tapping slot 0 selects it; tapping slot 0 again clears it and sends only B.
     */
    private void tapSlot(int i) {
        if (i < 0 || i > 2) return;
        if (slots[i] != null && i == active) {
            slots[i] = null;
            orig[i] = null;
            announce(getString(R.string.image_color_field_cleared, i + 1));
            active = i;                  // the next tap fills it
            refreshCircles();
            liveNow(true);
            return;
        }
        active = i;
        refreshCircles();
    }

    /**
     * Writes into the active slot, or into the first free one when none is active. With all three
     * full and nothing selected, a suggestion is ignored until a slot is tapped.
     */
    private void addColor(String hex, String source) {
        int target = active;
        if (target < 0 || target > 2) {
            target = -1;
            for (int i = 0; i < 3; i++) if (slots[i] == null) { target = i; break; }
        }
        if (target < 0 || target > 2) return;        // no slot active and none free
        if (slots[0] != null && slots[1] != null && slots[2] != null && slots[target] == null) return;
        // Overwrites whatever the slot held, so a selected filled slot is replaced in place.
        slots[target] = hex;
        orig[target] = source;
        announce(getString(R.string.image_color_field_set, target + 1, hex));
        circles.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
        // Move on to the first free slot, or none when all three are taken.
        active = -1;
        // Example: A in slot 0 and B written to slot 1 leave slot 2 active; once all three are
        // full, `active` becomes -1.
        for (int i = 0; i < 3; i++) if (slots[i] == null) { active = i; break; }
        refreshCircles();
        liveNow(true);
    }

    /**
     * The first three dots are always the slots, with empty ones drawn as a placeholder and
     * flagged empty. After them come the suggestions not already in a slot, compared without case.
     * Done needs at least one color, and its description names how many will be applied.
     */
    private void refreshCircles() {
        List<PaletteCirclesView.Dot> dots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            boolean empty = slots[i] == null;
            dots.add(new PaletteCirclesView.Dot(empty ? "000000" : slots[i],
                    empty ? null : orig[i], true, empty));
        }
        for (ImageColors.Pick p : suggestions) {
            boolean used = false;
            for (String s : slots) if (s != null && s.equalsIgnoreCase(p.boosted)) used = true;
            if (!used) dots.add(new PaletteCirclesView.Dot(p.boosted, p.orig, false, false));
        }
        circles.setDots(dots, active < 0 ? 0 : active);
        int n = filled().size();
        T.enable(doneBtn, n >= 1);
        doneBtn.setContentDescription(n == 0 ? getString(R.string.image_color_done)
                : getResources().getQuantityString(R.plurals.image_color_apply_n, n, n));
        refreshLamp();
    }

    /**
     * Previews the mix at fixed brightness, off when no slot is filled. The scene comes from the
     * first target lamp, else the first known lamp, else null. Before layout the view reports 0 or
     * 1, so a 360×140 dp size stands in until the layout listener repaints.
     */
    void refreshLamp() {
        if (lampView == null) return;
        List<String> mix = filled();
        SkyPainter.Spec spec = new SkyPainter.Spec();
        spec.on = !mix.isEmpty();
        spec.bri = 0.9f;                  // the frame wants to see the color
        spec.auroraEvents = false;        // a picker is not a sky
        if (!mix.isEmpty()) {
            spec.colors = new int[mix.size()];
            for (int i = 0; i < mix.size(); i++) spec.colors[i] = T.parseHex(mix.get(i));
        }
        List<no.sollavan.nordlys.core.Lamp> targets = ctl.targets();
        no.sollavan.nordlys.core.Lamp l;
        if (targets != null && !targets.isEmpty()) {
            l = targets.get(0);
        } else {
            List<no.sollavan.nordlys.core.Lamp> all = ctl.allLamps();
            l = all != null && !all.isEmpty() ? all.get(0) : null;
        }
        spec.scene = ReliefChoice.current(ctl, l);
        int w = lampView.getWidth(), h = lampView.getHeight();
        if (w <= 1) w = T.dp(this, 360);
        if (h <= 1) h = T.dp(this, 140);
        lampView.setImageBitmap(LampPreview.get(this, spec, w, h));
    }

    private List<String> filled() {
        List<String> out = new ArrayList<>();
        for (String s : slots) if (s != null) out.add(s);
        return out;
    }

    // ---------------- delivery --------------------------------------------

    private void apply() {
        List<String> mix = filled();
        if (mix.isEmpty()) return;
        applied = true;
        Intent data = new Intent();
        data.putExtra(EXTRA_COLORS, mix.toArray(new String[0]));
        data.putExtra("draft", recipeWith(mix).toJson().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    /** The snapshot, re-dyed with the mix. Effect and speed carry over, and
     *  intensity and brightness where the snapshot sets them. */
    private no.sollavan.nordlys.core.Recipe recipeWith(List<String> mix) {
        no.sollavan.nordlys.core.Recipe r = no.sollavan.nordlys.core.Recipe.withColors(
                snapshot.id, snapshot.name, snapshot.effect, snapshot.speed,
                mix.toArray(new String[0]));
        if (snapshot.intensity != null) r = r.intensity(snapshot.intensity);
        if (snapshot.brightness != null) r = r.brightness(snapshot.brightness);
        return r;
    }

    /**
     * An emptied mix restores the lamp instead of sending. With no reachable target, the pill
     * reports that and `liveSent` stays unchanged. The announcement is made once per live session;
     * later updates only refresh the pill.
     */
    private void liveNow(boolean force) {
        List<String> mix = filled();
        if (mix.isEmpty()) { restoreLamp(); return; }
        List<no.sollavan.nordlys.core.Lamp> t = targets();
        if (t.isEmpty()) {
            // No reachable lamp: say so.
            livePill.setText(getString(R.string.image_color_live_unreachable));
            livePill.setVisibility(View.VISIBLE);
            return;
        }
        ctl.live(recipeWith(mix), t, force);
        if (!liveSent) announce(getString(R.string.image_color_live_announce));
        liveSent = true;
        livePill.setText(getString(R.string.image_color_live_pill));
        livePill.setContentDescription(getString(R.string.image_color_live_on_cd));
        livePill.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps only targets whose entry in `ctl.memory` is marked reachable, so live and restore
     * sends skip lamps that cannot be reached.
     */
    private List<no.sollavan.nordlys.core.Lamp> targets() {
        List<no.sollavan.nordlys.core.Lamp> out = new ArrayList<>();
        for (no.sollavan.nordlys.core.Lamp l : ctl.targets()) {
            boolean reachable = ctl.memory.get(l.id).reachable;
            if (reachable) out.add(l);
        }
        return out;
    }

    /**
     * Skips the send after `apply()` or when nothing went live, but still clears `liveSent`.
     * Otherwise it powers reachable targets off or resends the snapshot, depending on `snapOn`,
     * then hides the pill and announces the restore. With no reachable target, nothing is sent,
     * but the state is still reset.
     */
    private void restoreLamp() {
        if (applied || !liveSent) { liveSent = false; return; }
        List<no.sollavan.nordlys.core.Lamp> t = targets();
        if (!t.isEmpty()) {
            if (!snapOn) ctl.power(false, t);
            else ctl.live(snapshot, t, true);
        }
        liveSent = false;
        livePill.setVisibility(View.GONE);
        announce(getString(R.string.image_color_restore_announce));
    }

    // ---------------- gallery & system camera -----------------------------

    private void openGallery() {
        // The photo picker on API 33+, or on API 31+ when the R extension level
        // is at least 2; GET_CONTENT otherwise.
        try {
            android.content.Intent i;
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                i = new android.content.Intent(
                        android.provider.MediaStore.ACTION_PICK_IMAGES);
                i.setType("image/*");
            } else if (android.os.Build.VERSION.SDK_INT >= 31
                    && hasPhotoPickerExt()) {
                i = new android.content.Intent(
                        android.provider.MediaStore.ACTION_PICK_IMAGES);
                i.setType("image/*");
            } else {
                i = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            }
            startActivityForResult(i, REQ_GALLERY);
        } catch (android.content.ActivityNotFoundException e) {
            // No app handles the intent; the user is told and the current surface stays.
            Snack.show(this, getString(R.string.image_color_no_gallery), null, null);
        }
    }

    /**
     * Reads the extension level of API 30 (`R`). Any failure, including the call being
     * unavailable, counts as no picker.
     */
    private static boolean hasPhotoPickerExt() {
        try {
            return android.os.ext.SdkExtensions.getExtensionVersion(30) >= 2;
        } catch (Throwable t) { return false; }
    }

    void openSystemCamera() {
        try {
            // Delete a stale capture; the result is read back from this file.
            java.io.File out = StillImages.captureFile(this);
            if (out.exists()) out.delete();
            Uri uri = CacheFileProvider.uri(out);
            android.content.Intent i = new android.content.Intent(
                    android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
            i.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Also carry the URI as clip data so the grant flags apply to it.
            i.setClipData(android.content.ClipData.newUri(getContentResolver(), "photo", uri));
            // Grant the URI to every app that can handle the capture.
            for (android.content.pm.ResolveInfo ri : getPackageManager()
                    .queryIntentActivities(i, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)) {
                grantUriPermission(ri.activityInfo.packageName, uri,
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The result is read from the capture file in `onActivityResult`, not from the
            // returned intent.
            startActivityForResult(i, REQ_SYSTEM);
        } catch (SecurityException e) {
            Snack.show(this, getString(R.string.image_color_system_fail), null, null);
        } catch (android.content.ActivityNotFoundException e) {
            Snack.show(this, getString(R.string.image_color_no_camera), null, null);
        } catch (RuntimeException e) {
            CrashLog.record(e);
            Snack.show(this, getString(R.string.image_color_system_fail), null, null);
        }
    }

    /**
     * Opens this app's details page, where the permission can be granted; `onResume` then brings
     * back the finder.
     */
    private void openSettings() {
        startActivity(new android.content.Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * A cancelled pick or capture returns nothing and leaves the current surface as it was. A
     * thumbnail is saved only for a decoded photo, and a null decode still reaches `present()`,
     * which offers another photo.
     */
    @Override protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        if (res != RESULT_OK) return;
        if (code == REQ_GALLERY && data != null && data.getData() != null) {
            Bitmap b = StillImages.decode(this, data.getData());
            if (b != null) StillImages.saveThumb(this, b);
            present(b, true, false);                 // null offers another photo
        } else if (code == REQ_SYSTEM) {
            Bitmap b = StillImages.decodeFile(StillImages.captureFile(this));
            if (b != null) StillImages.saveThumb(this, b);
            present(b, false, true);                 // null offers another photo
        }
    }

    /**
     * Removing the tint lets the photo show in its own colors. Without a saved thumbnail, the
     * tinted gallery icon stays.
     */
    private void loadThumb() {
        Bitmap t = StillImages.decodeFile(StillImages.thumbFile(this));
        if (t == null) return;
        thumbView.setImageTintList(null);
        thumbView.setImageBitmap(t);
    }

    // ---------------- layout ----------------------------------------------

    private boolean landscape() {
        return getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A view can have only one parent, so it is detached from its current one first; this lets the
     * layouts move views between the column and the landscape rows. Null views or parents are
     * ignored.
     */
    private static void adopt(ViewGroup p, View v, ViewGroup.LayoutParams lp) {
        if (v != null && p != null) {
            if (v.getParent() instanceof ViewGroup)
                ((ViewGroup) v.getParent()).removeView(v);
            p.addView(v, lp);
        }
    }

    /** Arranges the camera page for the current orientation. */
    private void layoutCameraChrome() {
        if (cameraCol == null || finderBox == null
                || cameraBar == null || controls == null) return;
        boolean landscape = landscape();
        // Emptying the column detaches the portrait children; views inside an earlier landscape
        // row are detached by `adopt`.
        cameraCol.removeAllViews();
        if (landscape) {
            // In landscape the bar lies over the top of the finder and the
            // controls take a column on the right.
            LinearLayout row = T.row(this);
            row.setBaselineAligned(false);
            FrameLayout left = new FrameLayout(this);
            adopt(left, finderBox, new FrameLayout.LayoutParams(-1, -1));
            cameraBar.setBackgroundColor(T.SCRIM_60);
            adopt(left, cameraBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
            row.addView(left, new LinearLayout.LayoutParams(0, -1, 1f));
            LinearLayout right = T.column(this);
            right.setGravity(Gravity.CENTER_HORIZONTAL);
            if (hint != null) adopt(right, hint, T.lpMargins(this, -1, -2, 8, 8, 8, 8));
            right.addView(new View(this),
                    new LinearLayout.LayoutParams(-1, 0, 1f));
            controls.setOrientation(LinearLayout.VERTICAL);
            controls.setGravity(Gravity.CENTER_HORIZONTAL);
            adopt(right, controls, T.lp(-1, -2));
            // The right column is fixed at 128 dp and holds the hint, a flexible spacer and the
            // now-vertical controls.
            row.addView(right, new LinearLayout.LayoutParams(T.dp(this, 128), -1));
            cameraCol.addView(row, new LinearLayout.LayoutParams(-1, -1));
        } else {
            controls.setOrientation(LinearLayout.HORIZONTAL);
            controls.setGravity(Gravity.CENTER);
            cameraBar.setBackground(null);
            cameraBar.setMinimumHeight(T.dp(this, 64));
            adopt(cameraCol, cameraBar, T.lp(-1, -2));
            adopt(cameraCol, finderBox, new LinearLayout.LayoutParams(-1, 0, 1f));
            if (hint != null) adopt(cameraCol, hint, T.lpMargins(this, -1, -2, 0, 8, 0, 8));
            adopt(cameraCol, controls, T.lp(-1, -2));
        }
        // Padding depends on orientation, so the last bar sizes are applied again. The camera
        // transform is posted so it runs after the new layout.
        applyInsets(lastInsets);
        if (camera != null) finder.post(camera::applyTransform);
    }

    /** Arranges the pick page: photo beside lamp and panel in landscape,
     *  stacked in portrait. */
    private void layoutPickChrome() {
        if (pickCol == null || photoBox == null
                || lampBox == null || pickPanel == null) return;
        boolean landscape = landscape();
        // Rebuilds in the same way; in portrait, the photo frame's wrap-content height lets
        // `PhotoFrame` apply its 3:4 rule.
        pickCol.removeAllViews();
        if (landscape) {
            LinearLayout row = T.row(this);
            row.setBaselineAligned(false);
            adopt(row, photoBox, new LinearLayout.LayoutParams(0, -1, 1f));
            LinearLayout right = T.column(this);
            adopt(right, lampBox,
                    new LinearLayout.LayoutParams(-1, T.dp(this, 120)));
            adopt(right, pickPanel, T.lp(-1, -2));
            row.addView(right, new LinearLayout.LayoutParams(0, -1, 1f));
            pickCol.addView(row, new LinearLayout.LayoutParams(-1, -1));
        } else {
            adopt(pickCol, photoBox, new LinearLayout.LayoutParams(-1, -2));
            adopt(pickCol, lampBox,
                    new LinearLayout.LayoutParams(-1, T.dp(this, 140)));
            adopt(pickCol, pickPanel, T.lp(-1, -2));
        }
        photoBox.requestLayout();
        // Posted so the lamp repaints at the size the new layout gives it.
        if (lampView != null) lampView.post(this::refreshLamp);
    }

    /**
     * Rearranges both pages with the same views, so the photo, slots, mode and camera object stay
     * as they are.
     */
    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutCameraChrome();
        layoutPickChrome();
        if (camera != null) camera.applyTransform();
    }

    /**
     * Left, top, right and bottom bar sizes, all 0 until the first insets arrive. As a field
     * initializer it is set before `onCreate`, so the early call from `buildCamera` has an array
     * to read.
     */
    private int[] lastInsets = new int[4];

    /**
     * A null or short array keeps the previous sizes. Example in portrait: bars `[0, 80, 0, 48]`
     * give the top bar 80 px of top padding and the controls 12 dp + 48 px at the bottom. In
     * landscape the controls add only the right and bottom insets, because they sit in the
     * right-hand column.
     */
    private void applyInsets(int[] bars) {
        if (bars != null && bars.length >= 4) lastInsets = bars;
        int top = lastInsets[1], bottom = lastInsets[3];
        int left = lastInsets[0], right = lastInsets[2];
        boolean land = landscape();
        if (cameraBar != null) {
            cameraBar.setPadding(T.dp(this, 4) + left, top,
                    T.dp(this, 8) + right, 0);
        }
        if (controls != null) {
            if (land) {
                controls.setPadding(T.dp(this, 8), T.dp(this, 8),
                        T.dp(this, 8) + right, T.dp(this, 12) + bottom);
            } else {
                controls.setPadding(T.dp(this, 24) + left, T.dp(this, 8),
                        T.dp(this, 24) + right, T.dp(this, 12) + bottom);
            }
        }
        if (pickPage != null && pickPage.getChildCount() > 0) {
            // Pads the pick page's single column on all four sides, so both pick layouts clear the
            // bars.
            pickPage.getChildAt(0).setPadding(left, top, right, bottom);
        }
        if (camera != null) finder.post(camera::applyTransform);
    }

    private void lightIcons(boolean light) {
        android.view.View v = getWindow().getDecorView();
        // API 30 sets status and navigation bar icons through the insets controller. Older
        // releases use the view flag, which covers only the status bar.
        if (Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController c = v.getWindowInsetsController();
            if (c != null) c.setSystemBarsAppearance(light
                    ? android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    : 0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            v.setSystemUiVisibility(light ? android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(T.SILHOUETTE);
    }

    /**
     * Announcements go through the circles view; before it exists they are dropped.
     */
    private void announce(String text) {
        if (circles != null) circles.announceForAccessibility(text);
    }

}
