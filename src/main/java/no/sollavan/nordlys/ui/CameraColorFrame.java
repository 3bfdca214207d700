/*
 * Lets the user take colors from a live camera preview, a captured still or a gallery image, and
 * passes them to a Host as previews, as one applied color, or as three slot fills. A viewport
 * stacks the camera finder, the still, an idle placeholder and a message overlay. Below it sit a
 * scrolling circle palette and an action area that showChrome rebuilds for each Mode. Mode and
 * resumeLive are shared state that every state method sets together with overlay visibility. The
 * host must route permission results, activity results and pause, resume and destroy calls here. A
 * sampled color only becomes pending, and is sent as applied only when Use is pressed.
 */
package no.sollavan.nordlys.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.CacheFileProvider;
import no.sollavan.nordlys.app.FinderAspect;
import no.sollavan.nordlys.app.ImageColors;
import no.sollavan.nordlys.app.LivePreview;
import no.sollavan.nordlys.app.PreviewGate;
import no.sollavan.nordlys.app.StillImages;
import no.sollavan.nordlys.core.Recipe;

/**
 * Picks colors from the camera or a gallery image: live preview, capture, tap-to-sample,
 * a circle palette and an explicit Use button. {@link #onHostResume()} re-checks the
 * CAMERA permission before resuming the live preview.
 */
public final class CameraColorFrame extends LinearLayout {

    /**
     * Request codes passed to requestPermissions and startActivityForResult;
     * onRequestPermissionsResult and handleActivityResult act only on these values, so the host must
     * forward results with them and keep its own codes distinct.
     */
    public static final int REQ_PERM = 85;
    public static final int REQ_GALLERY = 86;
    public static final int REQ_SYSTEM = 87;

    /**
     * IDLE shows the placeholder, LIVE streams the camera, PICK shows a still for sampling, and
     * DENIED and ERROR show the message overlay; showChrome lays out buttons from this value, and
     * DENIED and ERROR get the same buttons as IDLE.
     */
    public enum Mode {IDLE, LIVE, PICK, DENIED, ERROR}

    /**
     * onColorPreview receives a normalized hex for accepted samples and suggestion taps,
     * onColorApply receives it once when Use is pressed, and onFillSlots receives up to three
     * boosted suggestions from All; with a null host none of these are called.
     */
    public interface Host {
        void onColorPreview(String hex);
        void onColorApply(String hex);
        void onFillSlots(List<String> boosted);
    }

    private final Activity activity;
    private final Host host;
    private final Viewport viewport;
    private final PreviewView finder;
    private final PhotoPickView photo;
    private final LinearLayout placeholder;
    private final LinearLayout message;
    private final TextView messageTitle;
    private final TextView messageBody;
    private final Button messageAction;
    private final PaletteCirclesView circles;
    private final HorizontalScrollView circleScroll;
    private final LinearLayout actions;
    private final ImageButton switchBtn;
    private final ImageButton shutter;
    private final ImageButton galleryIcon;
    private final Button openBtn;
    private final Button retakeBtn;
    private final Button galleryBtn;
    private final Button allBtn;                 // "All" — fill the 3 slots
    private final LinearLayout applyBtn;         // color dot + "Use" label
    private final View applyDot;
    private final TextView applyLabel;

    private Mode mode = Mode.IDLE;
    private LivePreview camera;
    private Bitmap bitmap;
    /**
     * ARGB pixels of bitmap in row-major order, pxW by pxH, filled by showImage and read by
     * ImageColors.autoPicks.
     */
    private int[] pixels;
    private int pxW;
    private int pxH;
    /**
     * Picks for the current still, requested as 6 from autoPicks; drawn after the slot circles and
     * read by fillAll.
     */
    private List<ImageColors.Pick> suggestions = new ArrayList<>();
    /**
     * Three palette slots holding boosted hex strings, with orig holding the matching unboosted
     * hex at the same index; null means empty, and active selects one slot and is kept within 0 to
     * 2 by clearSlots, tapSlot and fillAll.
     */
    private final String[] slots = new String[3];
    private final String[] orig = new String[3];
    private int active;
    private String pending;      // last previewed color, not yet applied
    private final PreviewGate previewGate = new PreviewGate();
    /**
     * True while the frame should be streaming; only startLive and enterLive set it, every other
     * state change clears it, and onHostResume restarts the camera only when it is set and mode is
     * LIVE.
     */
    private boolean resumeLive;

    /**
     * Builds every child view once; later code only shows, hides or re-parents them. The
     * LivePreview is created last and showIdle runs at the end, so the frame always starts IDLE
     * with the camera stopped.
     */
    public CameraColorFrame(final Activity activity, final Host host) {
        super(activity);
        this.activity = activity;
        this.host = host;
        setOrientation(VERTICAL);
        setBackground(T.outlined(T.SURFACE_LOW, T.OUTLINE_VARIANT,
                1f, 20f, activity));
        setPadding(T.dp(activity, 12f), T.dp(activity, 12f),
                T.dp(activity, 12f), T.dp(activity, 12f));
        setTag("image_color_row");
        setContentDescription(activity.getString(R.string.image_color_row_cd));

        viewport = new Viewport(activity);
        viewport.setTag("image_color_frame");
        viewport.setClipToOutline(true);
        viewport.setBackground(T.rect(T.SURFACE_LOW, 16f, activity));
        // Clips every stacked child, the camera surface included, to one rounded rectangle;
        // getOutline reads the current size, so the corners follow whatever size
        // Viewport.onMeasure sets.
        viewport.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), T.dp(activity, 16f));
            }
        });

        // CameraX preview surface (FILL_CENTER, COMPATIBLE).
        finder = new PreviewView(activity);
        finder.setTag("image_color_finder");
        finder.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        finder.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        finder.setBackgroundColor(T.SURFACE_LOW);
        // Viewport children are added in stacking order (finder, photo, placeholder, message), so
        // any visible overlay covers the finder below it.
        viewport.addView(finder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Captured or picked still; touching it samples a color.
        photo = new PhotoPickView(activity);
        photo.setTag("image_color_photo");
        photo.setPreferredHeightDp(160);
        // Dragging on the still calls onPicking, which goes through the preview gate; lifting
        // calls onPicked, which previews immediately. Both pass a boosted copy as the color and
        // the raw hex as the original.
        photo.setListener(new PhotoPickView.Listener() {
            @Override public void onPicking(String hex) {
                previewColor(ImageColors.boostHex(hex), hex, false);
            }

            @Override public void onPicked(String hex) {
                previewColor(ImageColors.boostHex(hex), hex, true);
            }
        });
        photo.setVisibility(INVISIBLE);
        viewport.addView(photo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Idle placeholder; tapping it starts the live preview.
        placeholder = T.column(activity);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(T.dp(activity, 16f), T.dp(activity, 16f),
                T.dp(activity, 16f), T.dp(activity, 16f));
        placeholder.setTag("image_color_placeholder");
        ImageView phIcon = new ImageView(activity);
        phIcon.setImageResource(R.drawable.ic_camera);
        phIcon.setImageTintList(ColorStateList.valueOf(T.ON_SURFACE_VARIANT));
        phIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        placeholder.addView(phIcon, T.lp(T.dp(activity, 40f), T.dp(activity, 40f)));
        TextView phText = T.text(activity, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                activity.getString(R.string.image_color_idle_hint));
        phText.setGravity(Gravity.CENTER_HORIZONTAL);
        placeholder.addView(phText, T.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        // Goes through startLive rather than enterLive, so a missing CAMERA permission is
        // requested before the camera opens.
        placeholder.setOnClickListener(v -> startLive());
        viewport.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Denied / error overlay.
        message = T.column(activity);
        message.setGravity(Gravity.CENTER);
        message.setPadding(T.dp(activity, 16f), T.dp(activity, 16f),
                T.dp(activity, 16f), T.dp(activity, 16f));
        message.setTag("image_color_error");
        message.setBackgroundColor(0xE6070D14);
        messageTitle = T.text(activity, T.Type.TITLE_M, T.ON_SURFACE,
                activity.getString(R.string.image_color_error_title));
        messageTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        messageBody = T.text(activity, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                activity.getString(R.string.image_color_cam_busy));
        messageBody.setGravity(Gravity.CENTER_HORIZONTAL);
        messageAction = T.button(activity, T.Btn.TONAL,
                activity.getString(R.string.image_color_retry_cam), 0);
        messageAction.setTag("image_color_retry");
        message.addView(messageTitle, T.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        message.addView(messageBody, T.lpMargins(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
        message.addView(messageAction, T.lpMargins(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));
        message.setVisibility(INVISIBLE);
        viewport.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutParams vp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vp.gravity = Gravity.CENTER_HORIZONTAL;
        // The finder size is set by Viewport.onMeasure.
        addView(viewport, vp);

        // Circle palette: 3 slot circles followed by suggestion circles.
        circles = new PaletteCirclesView(activity);
        circles.setTag("image_color_circles");
        circles.setListener(new PaletteCirclesView.Listener() {
            // Slot taps go to tapSlot, which selects the slot or clears it.
            @Override public void onSlot(int index) {
                tapSlot(index);
            }

            @Override public void onSuggestion(String boosted, String original) {
                // Tapping a suggestion circle previews it immediately.
                previewColor(boosted, original, true);
            }
        });
        circleScroll = new HorizontalScrollView(activity);
        circleScroll.setHorizontalScrollBarEnabled(false);
        circleScroll.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        circleScroll.setFillViewport(false);
        circleScroll.setClipToPadding(false);
        circleScroll.setTag("image_color_circle_scroll");
        circleScroll.addView(circles, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        circleScroll.setVisibility(GONE);
        addView(circleScroll, T.lpMargins(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));
        circleScroll.setVisibility(GONE);

        actions = T.column(activity);
        switchBtn = T.iconButton(activity, R.drawable.ic_cameraswitch,
                activity.getString(R.string.image_color_switch_back), T.ON_SURFACE);
        switchBtn.setTag("image_color_switch");
        // Guarded because camera may be null; the button itself is only laid out in LIVE.
        switchBtn.setOnClickListener(v -> {
            if (camera != null) camera.switchCamera();
        });
        shutter = T.iconButton(activity, R.drawable.ic_camera,
                activity.getString(R.string.image_color_shutter_cd), T.ON_PRIMARY);
        shutter.setTag("image_color_shutter");
        shutter.setBackground(T.rect(T.PRIMARY, 999f, activity));
        shutter.setOnClickListener(v -> capture());
        galleryIcon = T.iconButton(activity, R.drawable.ic_gallery,
                activity.getString(R.string.image_color_gallery_cd), T.ON_SURFACE);
        galleryIcon.setTag("image_color_gallery_icon");
        galleryIcon.setOnClickListener(v -> openGallery());

        openBtn = T.button(activity, T.Btn.FILLED,
                activity.getString(R.string.image_color_open), 0);
        openBtn.setTag("image_color_open");
        openBtn.setOnClickListener(v -> startLive());
        retakeBtn = T.button(activity, T.Btn.OUTLINED,
                activity.getString(R.string.image_color_retake), 0);
        retakeBtn.setTag("image_color_retake");
        retakeBtn.setOnClickListener(v -> retake());
        galleryBtn = T.button(activity, T.Btn.OUTLINED,
                activity.getString(R.string.image_color_gallery), 0);
        galleryBtn.setTag("image_color_gallery");
        galleryBtn.setOnClickListener(v -> openGallery());
        allBtn = T.button(activity, T.Btn.TEXT, activity.getString(R.string.image_color_all), 0);
        allBtn.setTag("image_color_all");
        allBtn.setOnClickListener(v -> fillAll());

        // Use is a row holding a color dot and a label rather than a Button, so setApplyReady
        // restyles it and sets its enabled state and description whenever pending changes.
        applyBtn = T.row(activity);
        applyBtn.setGravity(Gravity.CENTER_VERTICAL);
        applyBtn.setTag("image_color_use");
        applyBtn.setPadding(T.dp(activity, 12f), T.dp(activity, 8f),
                T.dp(activity, 16f), T.dp(activity, 8f));
        applyBtn.setMinimumHeight(T.dp(activity, 40f));
        applyDot = new View(activity);
        applyDot.setTag("image_color_use_dot");
        applyBtn.addView(applyDot, T.lpMargins(activity, T.dp(activity, 16f),
                T.dp(activity, 16f), 0, 0, 8, 0));
        applyLabel = T.text(activity, T.Type.LABEL_L, T.ON_PRIMARY,
                activity.getString(R.string.image_color_use));
        applyBtn.addView(applyLabel, T.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        applyBtn.setOnClickListener(v -> commitPending());
        // Run once here so Use starts disabled, with a faded dot, before any color exists.
        setApplyReady(null);

        addView(actions, T.lpMargins(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));

        // Runs after the views it touches exist. An error from the camera goes to showError, which
        // also stops it.
        camera = new LivePreview(activity, finder, new LivePreview.Listener() {
            @Override public void onStarted() {
                // Only refresh the controls if the flow is still LIVE.
                if (mode == Mode.LIVE) showChrome();
            }

            @Override public void onError() {
                showError();
            }
        });
        showIdle();
    }

    // ---- public state ----

    public Mode mode() {
        return mode;
    }

    public PaletteCirclesView circles() {
        return circles;
    }

    public View applyButton() {
        return applyBtn;
    }

    public String pendingHex() {
        return pending;
    }

    public PhotoPickView photo() {
        return photo;
    }

    public View finder() {
        return finder;
    }

    public LivePreview camera() {
        return camera;
    }

    /** Throttle gate for live color previews. */
    public PreviewGate previewGate() {
        return previewGate;
    }

    /**
     * Every state method sets the finder VISIBLE, so the overlays stacked above it decide what is
     * actually seen.
     */
    public int finderVisibility() {
        return finder.getVisibility();
    }

    // ---- lifecycle / flow ----

    public void startLive() {
        // resumeLive is set even when the permission is missing; mode stays IDLE, so onHostResume
        // will not open the camera until onRequestPermissionsResult calls enterLive on a grant.
        resumeLive = true;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Without CAMERA, stay idle and ask for it.
            mode = Mode.IDLE;
            placeholder.setVisibility(VISIBLE);
            photo.setVisibility(INVISIBLE);
            message.setVisibility(INVISIBLE);
            circleScroll.setVisibility(GONE);
            // The idle buttons are redrawn before requestPermissions, so the frame sits in IDLE
            // while the dialog is up; the answer returns through onRequestPermissionsResult with
            // REQ_PERM.
            showChrome();
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM);
            return;
        }
        enterLive();
    }

    /** Drops the picked image and slots, then returns to the live preview. */
    public void retake() {
        // Slots, pending and pixel data are dropped before startLive; clearSlots redraws the
        // circles and setApplyReady(null) disables Use, so a color from the old still cannot be
        // applied.
        clearSlots();
        pending = null;
        setApplyReady(null);
        bitmap = null;
        pixels = null;
        startLive();
    }

    /** Idle state: camera stopped, placeholder shown. */
    public void showIdle() {
        // Clearing resumeLive means a later onHostResume leaves the frame idle instead of
        // reopening the camera.
        mode = Mode.IDLE;
        resumeLive = false;
        if (camera != null) camera.stop();
        placeholder.setVisibility(VISIBLE);
        message.setVisibility(INVISIBLE);
        photo.setVisibility(INVISIBLE);
        finder.setVisibility(VISIBLE);
        circleScroll.setVisibility(GONE);
        showChrome();
    }

    /** CAMERA denied: offer the gallery instead. */
    public void showDenied() {
        mode = Mode.DENIED;
        resumeLive = false;
        if (camera != null) camera.stop();
        placeholder.setVisibility(INVISIBLE);
        photo.setVisibility(INVISIBLE);
        finder.setVisibility(VISIBLE);
        message.setVisibility(VISIBLE);
        messageTitle.setText(R.string.image_color_denied_title);
        messageBody.setText(R.string.image_color_denied_body);
        messageAction.setText(R.string.image_color_gallery);
        // The action is rebound on every call because the same button also serves the error
        // overlay, where it retries the camera.
        messageAction.setOnClickListener(v -> openGallery());
        circleScroll.setVisibility(GONE);
        showChrome();
    }

    /**
     * Sets the camera-busy texts and a retry through startLive. Callers that failed for other
     * reasons overwrite title, body or action after this call, so that order must be kept.
     */
    public void showError() {
        mode = Mode.ERROR;
        resumeLive = false;
        if (camera != null) camera.stop();
        placeholder.setVisibility(INVISIBLE);
        photo.setVisibility(INVISIBLE);
        finder.setVisibility(VISIBLE);
        message.setVisibility(VISIBLE);
        messageTitle.setText(R.string.image_color_error_title);
        messageBody.setText(R.string.image_color_cam_busy);
        messageAction.setText(R.string.image_color_retry_cam);
        messageAction.setOnClickListener(v -> startLive());
        circleScroll.setVisibility(GONE);
        showChrome();
    }

    /**
     * Enters PICK for a decoded still: stops the camera, copies its pixels, recomputes up to six
     * suggestions, clears slots and pending, and shows the photo above the finder.
     */
    public void showImage(Bitmap bmp) {
        // A null still goes to the error overlay with the failure text and a gallery action
        // instead of a camera retry.
        if (bmp == null) {
            showError();
            messageTitle.setText(R.string.image_color_fail);
            messageBody.setText(R.string.image_color_fail);
            messageAction.setText(R.string.image_color_gallery);
            messageAction.setOnClickListener(v -> openGallery());
            return;
        }
        if (camera != null) camera.stop();       // freeze: close the streaming camera
        // Clearing resumeLive keeps the still on screen across pause and resume instead of
        // reopening the camera.
        resumeLive = false;
        mode = Mode.PICK;
        bitmap = bmp;
        pxW = bmp.getWidth();
        pxH = bmp.getHeight();
        // The buffer holds width times height ints; a 4000 by 3000 still needs 12,000,000 ints,
        // about 48 MB.
        pixels = new int[pxW * pxH];
        // Stride pxW with offset 0 copies the whole bitmap, so row y starts at pixels[y * pxW].
        bmp.getPixels(pixels, 0, pxW, 0, 0, pxW, pxH);
        // clearSlots redraws with the previous suggestions; refreshCircles below redraws again
        // once the new suggestions are in place.
        clearSlots();
        suggestions = ImageColors.autoPicks(pixels, pxW, pxH, 6);
        photo.setBitmap(bmp);
        photo.setVisibility(VISIBLE);
        placeholder.setVisibility(INVISIBLE);
        message.setVisibility(INVISIBLE);
        finder.setVisibility(VISIBLE);
        circleScroll.setVisibility(GONE);
        // Dropped so that a color sampled from the previous image or camera run cannot be applied
        // to this still.
        pending = null;
        setApplyReady(null);
        refreshCircles();
        showChrome();
    }

    /** Call from host onPause: close the streaming camera. */
    public void onHostPause() {
        // Only the camera is stopped; mode and resumeLive are kept so onHostResume can restart a
        // LIVE preview.
        if (camera != null) camera.stop();
    }

    /** Call from host onResume: restart the live preview if it was running and CAMERA is granted. */
    public void onHostResume() {
        // All three conditions must hold, so a still in PICK or an overlay state is never
        // replaced. If CAMERA was revoked while paused, nothing is started here.
        if (resumeLive && mode == Mode.LIVE
                && activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            enterLive();
        }
    }

    public void onHostDestroy() {
        // resumeLive is cleared first so no later onHostResume tries to start a destroyed camera.
        resumeLive = false;
        if (camera != null) camera.destroy();
    }

    /** Host routes REQ_PERM here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQ_PERM) return;
        // A null or empty result array counts as a denial and shows the DENIED overlay with a
        // gallery action.
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enterLive();
        } else {
            showDenied();
        }
    }

    /** Host routes gallery + system-camera results here; true when consumed. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery result is always consumed, even when cancelled or missing data, and a
        // cancelled pick leaves the current state untouched.
        if (requestCode == REQ_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // On decode failure the error overlay offers the gallery again; on success a
                // thumbnail is saved before showImage switches to PICK.
                Bitmap hq = StillImages.decode(activity, data.getData());
                if (hq == null) {
                    showError();
                    messageTitle.setText(R.string.image_color_fail);
                    messageBody.setText(R.string.image_color_fail);
                    messageAction.setText(R.string.image_color_gallery);
                    messageAction.setOnClickListener(v -> openGallery());
                } else {
                    StillImages.saveThumb(activity, hq);
                    showImage(hq);
                }
            }
            return true;
        }
        // The system camera writes into the capture file prepared by openSystemCamera, so the
        // result Intent is not read; a cancelled shot returns with the state unchanged.
        if (requestCode == REQ_SYSTEM) {
            if (resultCode != Activity.RESULT_OK) return true;
            Bitmap full = StillImages.decodeFile(StillImages.captureFile(activity));
            // Only title and body are replaced here, so the action keeps the camera retry that
            // showError set.
            if (full == null) {
                showError();
                messageTitle.setText(R.string.image_color_fail);
                messageBody.setText(R.string.image_color_fail);
            } else {
                StillImages.saveThumb(activity, full);
                showImage(full);
            }
            return true;
        }
        return false;
    }

    /** Saves the mode and, while picking, the photo so they survive recreation. */
    public void save(Bundle out) {
        // The mode name is always saved. The photo is written and its path stored only in PICK; if
        // writing throws, the path is left out and restore falls back to the mode.
        out.putString("cam_mode", mode.name());
        File f = StillImages.thumbFile(activity);
        if (mode == Mode.PICK && bitmap != null && f != null) {
            try {
                StillImages.writeJpeg(bitmap, f);
                out.putString("cam_photo", f.getAbsolutePath());
            } catch (Exception ignored) {
            }
        }
    }

    public void restore(Bundle in) {
        if (in == null) return;
        // A saved photo wins over the mode: if it decodes, the frame goes straight to PICK with
        // fresh suggestions, empty slots and nothing pending.
        String path = in.getString("cam_photo");
        if (path != null) {
            Bitmap thumb = StillImages.decodeFile(new File(path));
            if (thumb != null) {
                showImage(thumb);
                return;
            }
        }
        // A live camera is never restored.
        if (Mode.DENIED.name().equals(in.getString("cam_mode"))) {
            showDenied();
        }
    }

    /** Launches the system camera app, writing into the capture file. */
    void openSystemCamera() {
        try {
            // The capture file is shared as a content URI from CacheFileProvider, granted both
            // through Intent flags with ClipData and through explicit grantUriPermission calls, so
            // the camera app can write the full-size image into it.
            File out = StillImages.captureFile(activity);
            // Delete a stale capture so a cancelled shot is never read back.
            if (out.exists()) out.delete();
            Uri uri = CacheFileProvider.uri(out);
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cam.setClipData(ClipData.newUri(activity.getContentResolver(), "photo", uri));
            // Every activity that can handle ACTION_IMAGE_CAPTURE gets read and write access to
            // the URI before launch.
            for (ResolveInfo ri : activity.getPackageManager()
                    .queryIntentActivities(cam, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(ri.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            activity.startActivityForResult(cam, REQ_SYSTEM);
        } catch (SecurityException se) {
            Snack.show(activity, activity.getString(R.string.image_color_system_fail), null, null);
        } catch (ActivityNotFoundException e) {
            Snack.show(activity, activity.getString(R.string.image_color_no_camera), null, null);
        } catch (RuntimeException re) {
            Snack.show(activity, activity.getString(R.string.image_color_system_fail), null, null);
        }
    }

    // ---- internals ----

    private void enterLive() {
        // Expects CAMERA to be granted; it is reached from startLive and onHostResume after their
        // checks and from onRequestPermissionsResult on a grant. The LIVE controls are laid out
        // before camera.start, and onStarted lays them out again if still LIVE.
        mode = Mode.LIVE;
        resumeLive = true;
        placeholder.setVisibility(INVISIBLE);
        message.setVisibility(INVISIBLE);
        photo.setVisibility(INVISIBLE);
        finder.setVisibility(VISIBLE);
        circleScroll.setVisibility(GONE);
        showChrome();
        if (camera != null) camera.start();
    }

    private void capture() {
        // Without a LivePreview the frame goes straight to ERROR.
        if (camera == null) {
            showError();
            return;
        }
        // The same capture file as the system camera is used, so each shot replaces the previous
        // file.
        File out = StillImages.captureFile(activity);
        camera.capture(out, new LivePreview.CaptureCallback() {
            // A capture that decodes is thumbnailed and passed to showImage, which also stops the
            // camera. A file that fails to decode is handled like onFailed: capture-failure texts
            // and a retry through startLive.
            @Override public void onCaptured(File file) {
                Bitmap hq = StillImages.decodeFile(file);
                if (hq == null) {
                    showError();
                    messageTitle.setText(R.string.image_color_capture_fail);
                    messageBody.setText(R.string.image_color_capture_fail);
                    messageAction.setText(R.string.image_color_retry);
                    messageAction.setOnClickListener(v -> startLive());
                } else {
                    StillImages.saveThumb(activity, hq);
                    showImage(hq);
                }
            }

            @Override public void onFailed() {
                showError();
                messageTitle.setText(R.string.image_color_capture_fail);
                messageBody.setText(R.string.image_color_capture_fail);
                messageAction.setText(R.string.image_color_retry);
                messageAction.setOnClickListener(v -> startLive());
            }
        });
    }

    private void openGallery() {
        try {
            Intent pick;
            // ACTION_PICK_IMAGES is used on API 33 and up, and on API 31 or 32 when the R
            // extension level is at least 2; otherwise ACTION_GET_CONTENT with CATEGORY_OPENABLE
            // is used. For example, API 30 always gets GET_CONTENT.
            if (Build.VERSION.SDK_INT >= 33) {
                pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pick.setType("image/*");
            } else {
                // The photo picker is also available on 31+ with extension level 2.
                boolean extension = false;
                if (Build.VERSION.SDK_INT >= 31) {
                    // Any Throwable from the extension query leaves extension false, so the
                    // GET_CONTENT picker is used.
                    try {
                        extension = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
                    } catch (Throwable ignored) {
                    }
                }
                if (extension) {
                    pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    pick.setType("image/*");
                } else {
                    pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                }
            }
            // The picked image returns with REQ_GALLERY to handleActivityResult.
            activity.startActivityForResult(pick, REQ_GALLERY);
        } catch (ActivityNotFoundException e) {
            Snack.show(activity, activity.getString(R.string.image_color_no_gallery), null, null);
        }
    }

    /**
     * Opens this app's details page in system settings; when no activity handles it, nothing
     * happens.
     */
    void openSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * addView throws IllegalStateException for a view that still has a parent, so each reused
     * button is removed from its old row before being placed in a new one.
     */
    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /**
     * Rebuilds the action area from scratch for the current mode, re-parenting the same button
     * instances into new rows. Every button is detached first because the previous layout may hold
     * any of them.
     */
    private void showChrome() {
        detach(switchBtn);
        detach(shutter);
        detach(galleryIcon);
        detach(openBtn);
        detach(retakeBtn);
        detach(galleryBtn);
        detach(allBtn);
        detach(applyBtn);
        actions.removeAllViews();
        LinearLayout row = T.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // LIVE uses one row: switch, a weighted 64dp shutter centered between margins, and the
        // gallery icon.
        if (mode == Mode.LIVE) {
            row.addView(switchBtn, T.lp(T.dp(activity, 48f), T.dp(activity, 48f)));
            LayoutParams sp = new LayoutParams(T.dp(activity, 64f), T.dp(activity, 64f));
            sp.gravity = Gravity.CENTER;
            sp.weight = 1f;
            sp.setMarginStart(T.dp(activity, 8f));
            sp.setMarginEnd(T.dp(activity, 8f));
            row.addView(shutter, sp);
            row.addView(galleryIcon, T.lp(T.dp(activity, 48f), T.dp(activity, 48f)));
            actions.addView(row, T.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else if (mode == Mode.PICK) {
            row.addView(retakeBtn, new LayoutParams(0, T.dp(activity, 48f), 1f));
            row.addView(galleryBtn, T.lpMargins(activity, 0, T.dp(activity, 48f), 8, 0, 0, 0));
            ((LayoutParams) galleryBtn.getLayoutParams()).weight = 1f;
            actions.addView(row, T.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LinearLayout second = T.row(activity);
            second.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams ap = T.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ap.topMargin = T.dp(activity, 10f);
            second.addView(applyBtn, ap);
            LayoutParams ag = T.lp(LayoutParams.WRAP_CONTENT, T.dp(activity, 40f));
            ag.setMarginStart(T.dp(activity, 12f));
            ag.topMargin = T.dp(activity, 10f);
            second.addView(allBtn, ag);
            actions.addView(second, T.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            circleScroll.setVisibility(VISIBLE);
        } else {
            row.addView(openBtn, new LayoutParams(0, T.dp(activity, 48f), 1f));
            row.addView(galleryBtn, T.lpMargins(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                    T.dp(activity, 48f), 8, 0, 0, 0));
            actions.addView(row, T.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Empties all three slots and their originals, selects slot 0 and redraws the circles.
     */
    private void clearSlots() {
        for (int i = 0; i < 3; i++) {
            slots[i] = null;
            orig[i] = null;
        }
        active = 0;
        refreshCircles();
    }

    /**
     * Tapping an empty slot or an inactive one only selects it; tapping the active filled slot
     * empties it and keeps it selected. For example, with slots [A, B, null] and active 0, tapping
     * 1 selects it and tapping 1 again empties it.
     */
    private void tapSlot(int index) {
        if (index < 0 || index > 2) {
            return;
        }
        if (slots[index] == null || index != active) {
            active = index;
            refreshCircles();
            return;
        }
        slots[index] = null;
        orig[index] = null;
        active = index;
        refreshCircles();
    }

    /** Set {@link #pending}, refresh Apply label, and (throttled) push a live preview. */
    private void previewColor(String boosted, String original, boolean immediate) {
        String normalized;
        try {
            // If normalizeHex throws IllegalArgumentException, the sample is dropped and pending
            // stays unchanged.
            normalized = Recipe.normalizeHex(boosted);
        } catch (IllegalArgumentException e) {
            return;
        }
        pending = normalized;
        setApplyReady(normalized);
        if (host != null) {
            long now = SystemClock.uptimeMillis();
            // Immediate previews (finger lift or suggestion tap) release the gate and are always
            // sent. Drag samples reach the host only when previewGate.offer accepts the uptime,
            // but every sample still updates pending and the Use button.
            if (immediate) {
                previewGate.release(now);
                host.onColorPreview(normalized);
            } else if (previewGate.offer(now)) {
                host.onColorPreview(normalized);
            }
        }
    }

    private void commitPending() {
        // Does nothing without a pending color or a host. Afterwards pending is cleared and Use is
        // disabled, so one pick is applied at most once.
        if (pending == null || host == null) {
            return;
        }
        previewGate.release(SystemClock.uptimeMillis());
        host.onColorApply(pending);
        pending = null;
        setApplyReady(null);
    }

    /**
     * With a hex like "3A7BD5", parseInt gives 0x3A7BD5 and ORing 0xFF000000 makes it opaque,
     * 0xFF3A7BD5; a value that does not parse leaves the dot at ON_PRIMARY. With no hex the dot is
     * faded to 0.35 alpha and the button to 0.45.
     */
    private void setApplyReady(String hex) {
        boolean ready = hex != null;
        applyBtn.setEnabled(ready);
        applyBtn.setAlpha(ready ? 1f : 0.45f);
        int dotColor = T.ON_PRIMARY;
        if (ready) {
            try {
                dotColor = 0xFF000000 | Integer.parseInt(hex, 16);
            } catch (RuntimeException ignored) {
            }
        } else {
            dotColor = T.withAlpha(T.ON_PRIMARY, 0.35f);
        }
        applyDot.setBackground(T.rect(dotColor, 999f, activity));
        // Background and content description are reapplied on every call, so the look and the
        // spoken label track the current pending color.
        T.clickable(applyBtn, T.rect(T.PRIMARY, 999f, activity), 999f);
        applyBtn.setContentDescription(ready
                ? activity.getString(R.string.image_color_use_cd, hex)
                : activity.getString(R.string.image_color_use));
    }

    /** Which slot a selection fills: the active slot if valid, else the first empty one, else 0. */
    private int targetSlot() {
        if (active >= 0 && active <= 2) {
            return active;
        }
        for (int i = 0; i < 3; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Takes at most the first three suggestions in order and writes boosted and original hex into
     * slots from 0 upward. active lands on the last filled slot; for example, two suggestions fill
     * slots 0 and 1 and make 1 active. The host hears only when at least one color was taken.
     */
    private void fillAll() {
        List<String> boosted = new ArrayList<>();
        for (int i = 0; i < suggestions.size() && boosted.size() < 3; i++) {
            boosted.add(suggestions.get(i).boosted);
        }
        for (int i = 0; i < boosted.size(); i++) {
            slots[i] = boosted.get(i);
            orig[i] = suggestions.get(i).orig;
        }
        active = boosted.isEmpty() ? 0 : Math.min(2, boosted.size() - 1);
        refreshCircles();
        if (host != null && !boosted.isEmpty()) {
            host.onFillSlots(boosted);
        }
    }

    /**
     * Always builds three slot dots first, with empty ones drawn as "000000" with no original.
     * Then it adds each suggestion whose boosted hex is not already in a slot, compared
     * case-insensitively. With six suggestions, two of which sit in slots, the view gets 3 + 4 = 7
     * dots.
     */
    private void refreshCircles() {
        List<PaletteCirclesView.Dot> dots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            boolean empty = slots[i] == null;
            dots.add(new PaletteCirclesView.Dot(empty ? "000000" : slots[i],
                    empty ? null : orig[i], true, empty));
        }
        for (ImageColors.Pick p : suggestions) {
            boolean inSlot = false;
            for (String s : slots) {
                if (s != null && s.equalsIgnoreCase(p.boosted)) {
                    inSlot = true;
                }
            }
            if (!inSlot) {
                dots.add(new PaletteCirclesView.Dot(p.boosted, p.orig, false, false));
            }
        }
        // A negative active is passed as 0 so the view always gets a valid slot index.
        circles.setDots(dots, active >= 0 ? active : 0);
    }

    // ---- orientation-aware viewport ----

    /** Sized by FinderAspect from the available width and orientation; height capped at 180dp landscape, 480dp portrait. */
    static final class Viewport extends FrameLayout {
        Viewport(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int avail = MeasureSpec.getSize(widthMeasureSpec);
            boolean landscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            int[] fit = FinderAspect.measure(avail, landscape,
                    T.dp(getContext(), landscape ? 180f : 480f));
            int w = MeasureSpec.makeMeasureSpec(fit[0], MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(fit[1], MeasureSpec.EXACTLY);
            // Every child is measured with the same exact specs, so the finder, still, placeholder
            // and message overlay all cover the same rounded area.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(w, h);
            }
            setMeasuredDimension(fit[0], fit[1]);
        }
    }

}
