/*
 * Runs a CameraX preview and still capture in a PreviewView, using its own LifecycleRegistry so
 * binding follows start, stop and destroy rather than the Activity. start stores the lens, bumps
 * generation, moves the lifecycle to RESUMED, and fetches the camera provider asynchronously; its
 * listener then binds a Preview and an ImageCapture together. stop bumps generation and unbinds,
 * so any provider callback still pending sees a stale generation and does nothing. capture prefers
 * the bitmap the view is showing and falls back to ImageCapture, cropped to the view's aspect.
 * Provider and capture callbacks run on the main executor, so the views are touched on the UI
 * thread.
 */
package no.sollavan.nordlys.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * CameraX preview with its own lifecycle.
 *
 * <p>Every async bind tags itself with a generation and rechecks both that generation and
 * {@link #wanted} before mutating Activity-owned views.
 */
public final class LivePreview implements LifecycleOwner {

    public interface Listener {
        void onStarted();
        void onError();
    }

    public interface CaptureCallback {
        void onCaptured(File file);
        void onFailed();
    }

    private final Activity activity;
    private final PreviewView preview;
    private final Listener listener;
    /**
     * Main-thread executor for the provider listener and the capture callbacks.
     */
    private final Executor main;
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    /**
     * Set on the first successful provider fetch; until then unbindQuiet does nothing.
     */
    private ProcessCameraProvider provider;
    /**
     * Null whenever nothing is bound, which makes the capture fallback fail at once.
     */
    private ImageCapture imageCapture;
    private boolean wanted;
    /**
     * Can be flipped by selectorOrFallback when only the other lens exists.
     */
    private boolean front;
    /**
     * Bumped by every start and stop; each async callback compares the value it captured with it.
     */
    private int generation;

    public LivePreview(Activity activity, PreviewView preview, Listener listener) {
        this.activity = activity;
        this.preview = preview;
        this.listener = listener;
        this.main = ContextCompat.getMainExecutor(activity);
        // Fill and center-crop, like the capture path.
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    }

    @Override public Lifecycle getLifecycle() { return lifecycle; }

    /** Start using the last requested lens. */
    public void start() { start(front); }

    /** Start or switch lens with no stale binding from the previous request. */
    public void start(boolean front) {
        this.front = front;
        wanted = true;
        final int gen = ++generation;
        // A LifecycleRegistry cannot leave DESTROYED, so after destroy the state is left alone.
        if (lifecycle.getCurrentState() != Lifecycle.State.DESTROYED) {
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }
        ProcessCameraProvider.getInstance(activity).addListener(() -> {
            // For example, start(false) then start(true) before the provider is ready: the first
            // listener holds gen 1, sees generation 2, and returns, so only the second binds.
            if (gen != generation || !wanted) return;
            try {
                provider = ProcessCameraProvider.getInstance(activity).get();
                bind(gen);
            } catch (Exception e) {
                Log.w("NordlysCam", "CameraX provider failed", e);
                fail();
            }
        }, main);
    }

    /** Stop preview and cancel pending provider/bind callbacks. */
    public void stop() {
        wanted = false;
        generation++;
        unbindQuiet();
        Lifecycle.State s = lifecycle.getCurrentState();
        if (s.isAtLeast(Lifecycle.State.CREATED) && s != Lifecycle.State.DESTROYED) {
            // Dropping to CREATED stops the bound camera while keeping the owner usable for a
            // later start.
            lifecycle.setCurrentState(Lifecycle.State.CREATED);
        }
    }

    /** Final lifecycle edge for an Activity that is finishing. */
    public void destroy() {
        stop();
        Lifecycle.State s = lifecycle.getCurrentState();
        // A preview that was never started stays INITIALIZED.
        if (s != Lifecycle.State.INITIALIZED && s != Lifecycle.State.DESTROYED) {
            lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        }
    }

    public void switchCamera() {
        // A stopped preview ignores the switch; otherwise it restarts with the other lens and a
        // new generation.
        if (!wanted) return;
        start(!front);
    }

    public boolean wanted() { return wanted; }
    public boolean front() { return front; }
    public PreviewView previewView() { return preview; }

    /** Save one still to {@code out}. Prefer the visible preview bitmap, fallback to ImageCapture. */
    public void capture(final File out, final CaptureCallback cb) {
        if (cb == null) return;
        Bitmap bm = null;
        try {
            // getBitmap can return null before a frame is shown, and a throw is treated the same
            // way; both fall back to ImageCapture.
            bm = preview.getBitmap();
        } catch (RuntimeException ignored) {
        }
        if (bm == null) {
            if (imageCapture == null) {
                cb.onFailed();
                return;
            }
            try {
                imageCapture.setTargetRotation(displayRotation());
            } catch (Exception ignored) {
            }
            // The view size is taken now, at least 1, because the crop runs later in the saved
            // callback.
            final int viewW = Math.max(1, preview.getWidth());
            final int viewH = Math.max(1, preview.getHeight());
            ImageCapture.OutputFileOptions opts =
                    new ImageCapture.OutputFileOptions.Builder(out).build();
            imageCapture.takePicture(opts, main, new ImageCapture.OnImageSavedCallback() {
                @Override public void onImageSaved(ImageCapture.OutputFileResults r) {
                    try {
                        Bitmap saved = StillImages.decodeFile(out);
                        if (saved == null) {
                            cb.onFailed();
                            return;
                        }
                        Bitmap cropped = matchViewAspect(saved, viewW, viewH);
                        // The file is rewritten only when a crop was made; the decoded bitmap
                        // itself is not recycled here.
                        if (cropped != saved) {
                            StillImages.writeJpeg(cropped, out);
                            if (!cropped.isRecycled()) cropped.recycle();
                        }
                        cb.onCaptured(out);
                    } catch (Exception e) {
                        Log.w("NordlysCam", "ImageCapture crop failed", e);
                        cb.onFailed();
                    }
                }

                @Override public void onError(ImageCaptureException e) {
                    Log.w("NordlysCam", "ImageCapture failed", e);
                    cb.onFailed();
                }
            });
            return;
        }
        try {
            // The preview bitmap is written without cropping because it already matches what the
            // view shows.
            StillImages.writeJpeg(bm, out);
            if (!bm.isRecycled()) bm.recycle();
            cb.onCaptured(out);
        } catch (Exception e) {
            Log.w("NordlysCam", "preview bitmap save failed", e);
            cb.onFailed();
        }
    }

    /** Center-crop {@code bitmap} to {@code viewWidth:viewHeight}, without ever upscaling. */
    public static Bitmap matchViewAspect(Bitmap bitmap, int viewW, int viewH) {
        // For example, a 4000x3000 bitmap with a 1080x1920 view gives viewAspect 0.5625 against
        // 1.333. The width is cropped to round(3000*0.5625)=1688 at x=1156, giving 1688x3000. The
        // result is always a sub-rectangle, so it is never upscaled.
        if (bitmap == null || viewW <= 0 || viewH <= 0) return bitmap;
        float viewAspect = viewW / (float) viewH;
        float bitmapAspect = bitmap.getWidth() / (float) bitmap.getHeight();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int x = 0;
        int y = 0;
        if (bitmapAspect > viewAspect) {
            int cropW = Math.max(1, Math.round(h * viewAspect));
            x = Math.max(0, (w - cropW) / 2);
            w = cropW;
        } else {
            int cropH = Math.max(1, Math.round(w / viewAspect));
            y = Math.max(0, (h - cropH) / 2);
            h = cropH;
        }
        // Guards against rounding making the rectangle run past the bitmap edge.
        if (x + w > bitmap.getWidth()) w = bitmap.getWidth() - x;
        if (y + h > bitmap.getHeight()) h = bitmap.getHeight() - y;
        // The same instance is returned when no crop is needed; capture relies on that identity to
        // skip rewriting the file.
        if (w <= 0 || h <= 0 || (w == bitmap.getWidth() && h == bitmap.getHeight())) return bitmap;
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    // -- Internals -----------------------------------------------------------

    private void bind(int gen) {
        // The generation and wanted flag are checked again because stop or another start may have
        // happened after the provider arrived.
        if (provider == null || gen != generation || !wanted) return;
        try {
            // The previous binding is cleared first, so a lens switch never keeps the old use
            // cases bound.
            unbindQuiet();
            CameraSelector selector = selectorOrFallback();
            if (selector == null) {
                fail();
                return;
            }
            Preview prev = new Preview.Builder().build();
            prev.setSurfaceProvider(preview.getSurfaceProvider());
            imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(displayRotation())
                    .build();
            UseCaseGroup.Builder group = new UseCaseGroup.Builder()
                    .addUseCase(prev)
                    .addUseCase(imageCapture);
            // Share the PreviewView's viewport so preview and still use the same crop.
            ViewPort viewPort = preview.getViewPort();
            // The viewport may be null; the use cases are then bound without a shared crop.
            if (viewPort != null) group.setViewPort(viewPort);
            provider.bindToLifecycle(this, selector, group.build());
            // onStarted is called only after bindToLifecycle has returned without throwing.
            if (listener != null) listener.onStarted();
        } catch (Exception e) {
            Log.w("NordlysCam", "CameraX bind failed", e);
            fail();
        }
    }

    private CameraSelector selectorOrFallback() {
        CameraSelector wanted = front ? CameraSelector.DEFAULT_FRONT_CAMERA
                                      : CameraSelector.DEFAULT_BACK_CAMERA;
        CameraSelector other = front ? CameraSelector.DEFAULT_BACK_CAMERA
                                     : CameraSelector.DEFAULT_FRONT_CAMERA;
        try {
            if (provider.hasCamera(wanted)) return wanted;
            if (provider.hasCamera(other)) {
                // Flipping front makes later start() and front() reflect the lens actually in use.
                front = !front;                                   // fall back to the other lens
                return other;
            }
        } catch (Exception e) {
            Log.w("NordlysCam", "hasCamera failed", e);
        }
        // Null when neither lens exists or hasCamera throws; bind then reports an error.
        return null;
    }

    private void unbindQuiet() {
        imageCapture = null;
        if (provider == null) return;
        try {
            provider.unbindAll();
        } catch (Exception ignored) {
        }
    }

    private int displayRotation() {
        try {
            // From API 30 the Activity's own display is used; older releases use the window
            // manager. Any failure falls back to ROTATION_0.
            Display d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
            return d != null ? d.getRotation() : Surface.ROTATION_0;
        } catch (Exception ignored) {
            return Surface.ROTATION_0;
        }
    }

    private void fail() {
        // Errors arriving after stop are not reported, because wanted is false by then.
        if (wanted && listener != null) listener.onError();
    }
}
