/*
 * Lets the user sample colours from a live camera preview, a frozen frame, a gallery image or a
 * system-camera capture, and passes the picked hex strings to the Host. The constructor builds the
 * views and the LiveCamera. The fragment must call onResume, onPause and onDestroy, and forward
 * permission and activity results. Every image source ends in presentStill, which takes ownership
 * of the bitmap, switches the stage from live preview to still view, sets frozen and recomputes
 * the suggestion strip. Live taps sample a one-shot snapshot instead. The frozen, visible and
 * asked flags decide which of these paths may run.
 */
package no.sollavan.nordlys.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.CacheFileProvider;
import no.sollavan.nordlys.app.ImageColors;
import no.sollavan.nordlys.app.LiveCamera;
import no.sollavan.nordlys.core.CrashLog;

/** Panel for picking colours from an image. Two entry points feed one image
 *  pipeline:
 *
 *  <ul>
 *    <li><b>Live camera.</b> A {@link LiveCamera} renders into a {@link TextureView};
 *        "Frys" freezes the current frame as a still in the shared
 *        {@link PhotoPickView}.</li>
 *    <li><b>Gallery (and system camera).</b> The Android photo picker
 *        ({@code ACTION_PICK_IMAGES}, with a {@code GET_CONTENT} fallback
 *        pre-API-33) is copied to the cache and decoded as a downsampled bitmap
 *        into the same still view. The {@code MediaStore.ACTION_IMAGE_CAPTURE}
 *        path is offered from the no-live-camera fallback.</li>
 *  </ul>
 *
 *  Sampled colours use {@link ImageColors}' 3×3 RGB average and flow into the
 *  editor through {@link Host#pickFromImage} (single picks) and
 *  {@link Host#fillSlots} ("Fyll alle slots"). {@link #suggestions()} is a
 *  transient preview of the dominant colours. */
public final class ImageColorPanel extends LinearLayout {

    /** Host wiring. */
    public interface Host {
        /** The hosting Activity (permission prompts + result forwarding). */
        Activity activity();

        /** Sample this hex colour into the editor. */
        void pickFromImage(String hex);

        /** Fill the slots with these sampled colours. */
        void fillSlots(List<String> hexes);
    }

    /** Preview height of the stage, dp. */
    private static final int PREVIEW_H = 200;

    /** Longest edge, px, that gallery/camera photos are downsampled towards. */
    private static final int MAX_EDGE = 1600;

    /**
     * Each request code is distinct so that onPermissionResult and handleActivityResult can tell
     * their own results apart; the host must forward results with these codes unchanged.
     */
    public static final int REQ_PERM = 41;
    public static final int REQ_GALLERY = 42;
    public static final int REQ_SYSTEM_CAMERA = 43;

    private final Host host;

    private final TextView hint;
    private final FrameLayout stage;
    private final TextureView liveView;
    private final PhotoPickView still;
    private final LinearLayout fallbackBox;
    private final Button allowBtn;
    private final LinearLayout liveBtns; // Frys · Galleri
    private final Button freezeBtn;
    private final LinearLayout suggestRow;
    /**
     * Stopped on pause, on destroy, when the fallback shows and before any still is presented;
     * started only through startLive.
     */
    private LiveCamera camera;

    private Bitmap stillBmp; // the bitmap the still view is showing (owned)
    /**
     * True from presentStill until toggleFreeze unfreezes. While true, startLive, the LiveCamera
     * callbacks and onLiveTouch all do nothing.
     */
    private boolean frozen;
    /**
     * Set only by onResume and onPause; startLive returns early while false, so a permission grant
     * that arrives while paused does not open the camera.
     */
    private boolean visible;
    /**
     * Once true, onResume no longer prompts for permission on its own, and the allow button is the
     * only way to ask again.
     */
    private boolean asked;

    /**
     * Always replaced with a new list, never edited in place, so a list returned by suggestions()
     * keeps its contents.
     */
    private List<String> suggestions = new ArrayList<>();
    /**
     * Set by openSystemCamera and read back when the REQ_SYSTEM_CAMERA result arrives.
     */
    private File captureFile;

    public ImageColorPanel(Activity a, Host host) {
        super(a);
        this.host = host;
        setOrientation(VERTICAL);
        setTag("image_color_panel");

        addView(T.text(a, T.Type.LABEL_L, T.ON_SURFACE, a.getString(R.string.image_color)),
                T.lpMargins(a, -1, -2, 0, 4, 0, 8));
        hint = T.text(a, T.Type.BODY_M, T.ON_SURFACE_VARIANT, a.getString(R.string.image_color_hint));
        hint.setTag("image_color_hint");
        addView(hint, T.lpMargins(a, -1, -2, 0, 0, 0, 10));

        // ---- Stage: live preview + frozen still ----
        stage = new FrameLayout(a);
        stage.setTag("image_color_stage");
        stage.setBackground(T.cardBg(20f, a));
        stage.setClipToOutline(true);
        stage.setPadding(T.dp(a, 4), T.dp(a, 4), T.dp(a, 4), T.dp(a, 4));

        liveView = new TextureView(a);
        liveView.setTag("image_color_live");
        liveView.setContentDescription(a.getString(R.string.image_color_live_cd));
        // The listener's return value decides whether the TextureView keeps getting the rest of
        // the gesture.
        liveView.setOnTouchListener((v, e) -> onLiveTouch(e));

        still = new PhotoPickView(a);
        still.setTag("image_color_pick");
        still.setPreferredHeightDp(PREVIEW_H);
        still.setContentDescription(a.getString(R.string.image_color_cd));
        still.setListener(new PhotoPickView.Listener() {
            @Override public void onPicking(String hex) { }
            // Only the finished pick reaches the host; intermediate onPicking updates are dropped.
            @Override public void onPicked(String hex) { host.pickFromImage(hex); }
        });
        // Hidden until presentStill has a bitmap to show.
        still.setVisibility(GONE);

        stage.addView(liveView, new FrameLayout.LayoutParams(-1, T.dp(a, PREVIEW_H)));
        stage.addView(still, new FrameLayout.LayoutParams(-1, T.dp(a, PREVIEW_H)));
        addView(stage, T.lp(-1, -2));

        // Fallback when the live camera cannot run: grant the permission, or
        // use the system camera app.
        fallbackBox = T.column(a);
        fallbackBox.setTag("image_color_fallback");
        fallbackBox.setVisibility(GONE);
        fallbackBox.addView(T.text(a, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                a.getString(R.string.image_color_denied)),
                T.lpMargins(a, -1, -2, 0, 8, 0, 8));
        allowBtn = T.button(a, T.Btn.TONAL, a.getString(R.string.image_color_allow), R.drawable.ic_camera);
        allowBtn.setTag("image_color_allow");
        allowBtn.setOnClickListener(v -> requestPermission());
        fallbackBox.addView(allowBtn, T.lp(-1, T.dp(a, 48)));
        Button sysBtn = T.button(a, T.Btn.OUTLINED, a.getString(R.string.image_color_system), R.drawable.ic_camera);
        sysBtn.setTag("image_color_system");
        sysBtn.setOnClickListener(v -> openSystemCamera());
        fallbackBox.addView(sysBtn, T.lpMargins(a, -1, T.dp(a, 48), 0, 8, 0, 0));
        addView(fallbackBox, T.lp(-1, -2));

        // ---- «Frys» + «Galleri», equal width via weight ----
        liveBtns = T.row(a);
        freezeBtn = T.button(a, T.Btn.TONAL, a.getString(R.string.image_color_freeze), R.drawable.ic_pause);
        freezeBtn.setTag("image_color_freeze");
        freezeBtn.setOnClickListener(v -> toggleFreeze());
        liveBtns.addView(freezeBtn, new LinearLayout.LayoutParams(0, T.dp(a, 48), 1f));
        Button galleryBtn = T.button(a, T.Btn.OUTLINED, a.getString(R.string.image_color_gallery), R.drawable.ic_gallery);
        galleryBtn.setTag("image_color_gallery");
        galleryBtn.setOnClickListener(v -> openGallery());
        LinearLayout.LayoutParams galP = new LinearLayout.LayoutParams(0, T.dp(a, 48), 1f);
        galP.setMarginStart(T.dp(a, 8));
        liveBtns.addView(galleryBtn, galP);
        addView(liveBtns, T.lpMargins(a, -1, -2, 0, 10, 0, 0));

        Button allBtn = T.button(a, T.Btn.FILLED, a.getString(R.string.image_color_all), 0);
        allBtn.setTag("image_color_all");
        allBtn.setOnClickListener(v -> fillAll());
        addView(allBtn, T.lpMargins(a, -1, T.dp(a, 56), 0, 10, 0, 0));

        addView(T.text(a, T.Type.LABEL_L, T.ON_SURFACE, a.getString(R.string.image_color_suggestions)),
                T.lpMargins(a, -1, -2, 0, 14, 0, 8));
        suggestRow = T.row(a);
        suggestRow.setTag("image_color_suggestions");
        addView(suggestRow, T.lp(-1, -2));

        // Live camera: a successful start shows the preview, an error shows the fallback.
        camera = new LiveCamera(a, liveView, new LiveCamera.Listener() {
            @Override public void onStarted() { if (!frozen) showLive(); }
            @Override public void onError() { if (!frozen) showFallback(true); }
        });
    }

    /** Fragment onResume: start the live preview when permitted, otherwise show
     *  the fallback and ask once; a frozen still is left as it is. */
    public void onResume() {
        visible = true;
        // A frozen flag without a bitmap does not count, so the live path is tried again.
        if (frozen && stillBmp != null) return; // the still keeps working as-is
        if (hasPermission()) {
            startLive();
        } else {
            showFallback(/*allowButton=*/true);
            // Auto-prompts only on the first resume without permission.
            if (!asked) requestPermission();
        }
    }

    /** Fragment onPause: release the camera. */
    public void onPause() {
        visible = false;
        if (camera != null) camera.stop();
    }

    /** Fragment onDestroy: release the camera, the cache files and the still. */
    public void onDestroy() {
        if (camera != null) camera.stop();
        CacheFileProvider.clear(getContext());
        recycleStill();
    }

    /** Show a bitmap as the still, as if it came from the picker. */
    public void showStill(Bitmap bmp) { presentStill(bmp, /*fromPicker=*/true); }

    public List<String> suggestions() { return suggestions; }

    public boolean isFrozen() { return frozen; }

    /** Forward {@code onRequestPermissionsResult}. */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes belong to the host and are ignored here.
        if (requestCode != REQ_PERM) return;
        asked = true;
        // Index 0 is CAMERA, the only permission requestPermission asks for; an empty or null
        // array counts as denied.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLive();
        } else {
            Snack.show(host.activity(), host.activity().getString(R.string.image_color_denied), null, null);
            showFallback(true);
        }
    }

    /** Forward {@code onActivityResult}. Returns true when the result was ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled gallery or camera result still returns true for those two codes so the host
        // stops there; for any other code, for example 41, it returns false.
        if (resultCode != Activity.RESULT_OK) return requestCode == REQ_GALLERY || requestCode == REQ_SYSTEM_CAMERA;
        if (requestCode == REQ_SYSTEM_CAMERA) {
            Bitmap bmp = null;
            // The capture normally lands in captureFile.
            if (captureFile != null && captureFile.isFile() && captureFile.length() > 0) {
                bmp = decodeFile(captureFile);
            }
            // Fallback: thumbnail in the data extra.
            if (bmp == null && data != null && data.getExtras() != null) {
                // This thumbnail is used as it comes, with no downsampling or EXIF rotation.
                Object thumb = data.getExtras().get("data");
                if (thumb instanceof Bitmap) bmp = (Bitmap) thumb;
            }
            presentStill(bmp, true);
            return true;
        }
        // A gallery result without a URI falls through and returns false.
        if (requestCode == REQ_GALLERY && data != null && data.getData() != null) {
            File copy = copyToCache(data.getData());
            Bitmap bmp = copy != null ? decodeFile(copy) : null;
            presentStill(bmp, true); // a null bitmap reports "image_color_fail"
            return true;
        }
        return false;
    }

    // ======================================================================
    // Permission + live lifecycle
    // ======================================================================

    private void requestPermission() {
        asked = true;
        host.activity().requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM);
    }

    private boolean hasPermission() {
        return host.activity().checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Kick off the live preview. */
    private void startLive() {
        // Ends here while paused or frozen, with no views changed.
        if (!visible || frozen) return;
        fallbackBox.setVisibility(GONE);
        liveBtns.setVisibility(VISIBLE);
        stage.setVisibility(VISIBLE);
        still.setVisibility(GONE);
        liveView.setVisibility(VISIBLE);
        // Resets the label and icon that presentStill switched to the unfreeze state.
        freezeBtn.setText(host.activity().getString(R.string.image_color_freeze));
        freezeBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);
        try {
            camera.start();
        } catch (RuntimeException e) {
            showFallback(true);
        }
    }

    private void showLive() {
        fallbackBox.setVisibility(GONE);
        stage.setVisibility(VISIBLE);
        still.setVisibility(GONE);
        liveView.setVisibility(VISIBLE);
    }

    /** Stops the camera; with showAllow and no still on screen, shows the
     *  fallback with the «Gi kameratilgang» action. */
    private void showFallback(boolean showAllow) {
        // The camera is stopped even when the fallback stays hidden.
        if (camera != null) camera.stop();
        // If a still is on screen, it stays visible and the fallback box is not shown.
        if (showAllow && stillBmp == null) {
            liveView.setVisibility(GONE);
            still.setVisibility(GONE);
            fallbackBox.setVisibility(VISIBLE);
            allowBtn.setVisibility(VISIBLE);
        }
    }

    private void toggleFreeze() {
        // frozen must be cleared before startLive, which returns early while it is true. The
        // suggestion strip keeps the still's colours until the next refresh.
        if (frozen) {
            frozen = false;
            recycleStill();
            still.setBitmap(null);
            startLive();
            return;
        }
        Bitmap snap = null;
        try {
            // getBitmap can return null or throw when the TextureView has no surface yet.
            snap = liveView.getBitmap();
        } catch (RuntimeException ignored) { }
        if (snap == null) { // no frame available — stay live, say so
            Snack.show(host.activity(), host.activity().getString(R.string.image_color_fail), null, null);
            return;
        }
        // The snapshot now belongs to the panel; it is recycled on the next presentStill, on
        // unfreeze or on destroy.
        presentStill(snap, /*fromPicker=*/false);
    }

    /** Put a bitmap (the panel takes ownership) into the still view + the
     *  suggestion strip. A null bitmap means something failed → say so. */
    private void presentStill(Bitmap bmp, boolean fromPicker) {
        // A null input leaves the current still, flags and suggestions as they were.
        if (bmp == null) {
            Snack.show(host.activity(), host.activity().getString(R.string.image_color_fail), null, null);
            return;
        }
        if (camera != null) camera.stop();
        // The previous still is recycled before the new one replaces it.
        recycleStill();
        stillBmp = bmp;
        frozen = true;
        fallbackBox.setVisibility(GONE);
        stage.setVisibility(VISIBLE);
        liveView.setVisibility(GONE);
        still.setVisibility(VISIBLE);
        still.setBitmap(bmp);
        freezeBtn.setText(host.activity().getString(R.string.image_color_unfreeze));
        freezeBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_play_arrow, 0, 0, 0);
        liveBtns.setVisibility(VISIBLE);
        // Each new still gets six suggestions, while fillAll sends only three.
        refreshSuggestions(bmp);
    }

    // ======================================================================
    // Suggestions — dominant colours
    // ======================================================================

    /** "Fyll alle slots": the three dominant colours go to the host. */
    private void fillAll() {
        // Reads the frozen still, or else a fresh live snapshot.
        Bitmap bmp = currentBitmap();
        if (bmp == null) {
            Snack.show(host.activity(), host.activity().getString(R.string.image_color_fail), null, null);
            return;
        }
        // The ranked result also replaces the suggestions, so the strip shows exactly the colours
        // sent to fillSlots.
        List<String> ranked = ImageColors.dominant(pixels(bmp), bmp.getWidth(), bmp.getHeight(), 3);
        // An empty ranking sends nothing and keeps the old suggestions.
        if (ranked.isEmpty()) return;
        suggestions = ranked;
        renderSuggestions();
        host.fillSlots(ranked);
    }

    private void refreshSuggestions(Bitmap bmp) {
        if (bmp == null) {
            suggestions = new ArrayList<>();
            renderSuggestions();
            return;
        }
        suggestions = ImageColors.dominant(pixels(bmp), bmp.getWidth(), bmp.getHeight(), 6);
        renderSuggestions();
    }

    private void renderSuggestions() {
        // The row is rebuilt from scratch each time, so old swatches and their listeners go away.
        suggestRow.removeAllViews();
        Activity a = host.activity();
        for (int i = 0; i < suggestions.size(); i++) {
            String hex = suggestions.get(i);
            View dot = Swatches.swatch(a, hex, false, 0, 40);
            // Equal weights share the row width; with six swatches each gets a sixth of the width
            // left after the five 8 dp gaps.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, T.dp(a, 40), 1f);
            if (i > 0) lp.setMarginStart(T.dp(a, 8));
            dot.setLayoutParams(lp);
            dot.setTag("image_color_swatch_" + i);
            dot.setContentDescription(a.getString(R.string.image_color_suggestion_cd, i + 1, hex));
            // Each lambda keeps its own hex from its loop pass.
            dot.setOnClickListener(v -> host.pickFromImage(hex)); // single sample
            suggestRow.addView(dot);
        }
    }

    // ======================================================================
    // Pixel sources — the single image pipeline
    // ======================================================================

    /** The bitmap sampling should read: the frozen still, else a snapshot of
     *  the live frame (null when none is available). */
    private Bitmap currentBitmap() {
        // Needs both the flag and the bitmap, as onResume does.
        if (frozen && stillBmp != null) return stillBmp;
        try {
            return liveView.getBitmap();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Tap on the live preview: snapshot the frame and sample a 3×3 RGB average
     *  at the tap position. */
    private boolean onLiveTouch(MotionEvent e) {
        if (frozen) return false;
        // Stops a scrolling parent from taking over the gesture while the finger is on the
        // preview; up or cancel releases it.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if ((e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Only ACTION_UP samples. Returning true for DOWN and MOVE keeps the rest of the gesture
        // coming here.
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
        Bitmap snap = null;
        try {
            snap = liveView.getBitmap();
        } catch (RuntimeException ignored) { }
        if (snap == null) return true;
        int w = snap.getWidth(), h = snap.getHeight();
        if (w <= 0 || h <= 0) { snap.recycle(); return true; }
        // Maps view coordinates to snapshot pixels. For a 540 px snapshot in a 1080 px view,
        // scaleX is 0.5, so a tap at x 1000 samples x 500. Math.max(1, …) avoids dividing by zero
        // before layout, and the clamps keep x and y inside the bitmap.
        float scaleX = (float) w / Math.max(1, liveView.getWidth());
        float scaleY = (float) h / Math.max(1, liveView.getHeight());
        int x = Math.max(0, Math.min(w - 1, Math.round(e.getX() * scaleX)));
        int y = Math.max(0, Math.min(h - 1, Math.round(e.getY() * scaleY)));
        int rgb = ImageColors.averageRgb(pixels(snap), w, h, x, y, 3);
        snap.recycle(); // one-shot snapshot — do not keep it
        host.pickFromImage(ImageColors.hex(rgb));
        return true;
    }

    // ======================================================================
    // Gallery + system camera
    // ======================================================================

    private void openGallery() {
        Activity a = host.activity();
        try {
            Intent pick;
            // API 33 and later use the system photo picker; older devices use GET_CONTENT.
            if (Build.VERSION.SDK_INT >= 33) {
                pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pick.setType("image/*");
            } else {
                pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
            }
            a.startActivityForResult(pick, REQ_GALLERY);
        } catch (ActivityNotFoundException e) {
            // Device without the OS picker: fall back to the legacy intent.
            try {
                Intent get = new Intent(Intent.ACTION_GET_CONTENT);
                get.setType("image/*");
                get.addCategory(Intent.CATEGORY_OPENABLE);
                a.startActivityForResult(get, REQ_GALLERY);
            } catch (ActivityNotFoundException e2) {
                Snack.show(a, a.getString(R.string.image_color_no_gallery), null, null);
            }
        }
    }

    /** The system camera app: the capture goes to a cache file behind a
     *  {@link CacheFileProvider} URI, whose read/write grants are given to every
     *  resolving camera app. The result lands in the shared still view. */
    private void openSystemCamera() {
        Activity a = host.activity();
        try {
            File dir = CacheFileProvider.dir(a);
            // The fixed name means each capture overwrites the last one.
            captureFile = new File(dir, "capture.jpg");
            // Deleting first makes sure a later length check can only see output from this
            // capture.
            if (captureFile.exists()) captureFile.delete();
            Uri out = CacheFileProvider.uri(captureFile);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, out);
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Intent grant flags also apply to URIs in ClipData, so this carries the read and
            // write grant for EXTRA_OUTPUT.
            capture.setClipData(ClipData.newUri(a.getContentResolver(), "photo", out));
            // Explicit grants are also given to every package that can resolve the intent,
            // whichever one the user chooses.
            for (ResolveInfo ri : a.getPackageManager().queryIntentActivities(capture, PackageManager.MATCH_DEFAULT_ONLY)) {
                a.grantUriPermission(ri.activityInfo.packageName, out,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            a.startActivityForResult(capture, REQ_SYSTEM_CAMERA);
        } catch (ActivityNotFoundException e) {
            Snack.show(a, a.getString(R.string.image_color_no_camera), null, null);
        } catch (RuntimeException e) {
            CrashLog.record(e);
            Snack.show(a, a.getString(R.string.image_color_fail), null, null);
        }
    }

    // ======================================================================
    // Plumbing
    // ======================================================================

    private File copyToCache(Uri src) {
        try {
            // A fixed file name, so each pick overwrites the last copy; the bytes are copied
            // whatever the image format.
            File dst = new File(CacheFileProvider.dir(getContext()), "gallery.jpg");
            try (InputStream in = getContext().getContentResolver().openInputStream(src);
                 FileOutputStream out = new FileOutputStream(dst)) {
                // openInputStream may return null; returning inside try-with-resources still
                // closes the output file, which stays empty.
                if (in == null) return null;
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return dst;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Bounded, orientation-corrected decode (never full-resolution). */
    private Bitmap decodeFile(File f) {
        try {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // The bounds-only pass reads the image size without allocating pixels.
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bo);
            int edge = Math.max(bo.outWidth, bo.outHeight);
            int sample = 1;
            while (edge / sample > MAX_EDGE) sample *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = Math.max(1, sample);
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            if (b == null) return null;
            int rot = exifRotation(f);
            if (rot == 0) return b;
            Matrix m = new Matrix();
            m.postRotate(rot);
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap came back.
            Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (rotated != b) b.recycle();
            return rotated;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Only the three plain rotations are mapped. Flipped, transposed and missing orientations, and
     * any EXIF read error, all give 0.
     */
    private static int exifRotation(File f) {
        try {
            int o = new ExifInterface(f.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Exception ignored) { }
        return 0;
    }

    /**
     * Returns ARGB ints row by row with stride w, so a 1000×750 bitmap gives 750000 ints; this is
     * the layout the ImageColors calls receive with the same width and height.
     */
    private static int[] pixels(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    private void recycleStill() {
        if (stillBmp != null) {
            stillBmp.recycle();
            stillBmp = null;
        }
    }
}
