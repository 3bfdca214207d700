/*
 * Drives a camera2 device behind a TextureView. start marks the camera as wanted, creates a
 * background HandlerThread and opens the device once the view's surface exists; the opened device
 * gets a session with two outputs, the preview surface and a JPEG ImageReader. A generation
 * counter, bumped by every open and release, lets late device and session callbacks notice they
 * belong to a torn-down attempt and bail. Zoom, flash and tap-focus all mutate one preview builder
 * and re-send it as the repeating request, while stills flow through the reader into onJpeg,
 * falling back to saving the current preview bitmap when no session is ready or a capture fails.
 */
package no.sollavan.nordlys.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

// camera2 live preview + jpeg stills.
// lifecycle = start(front) / stop()
// preview = TextureView -> fix aspect ratio in a matrix
// stills = ImageReader jpeg -> write the file, then re-encode through StillImages

public final class LiveCamera {

    // flash modes
    public static final int FLASH_AUTO = 0;
    /**
     * setFlash only keeps these three values; anything outside 0..2 is turned into FLASH_AUTO.
     */
    public static final int FLASH_ON = 1;
    public static final int FLASH_OFF = 2;

    // the view we draw into
    private final TextureView view;

    // callbacks
    public interface Listener {
        /**
         * onStarted and onError are always posted through runOnUiThread; onZoom is called directly
         * on whatever thread called setZoom.
         */
        void onStarted();
        void onError();
        default void onZoom(float zoom) {}
    }
    /**
     * onCaptured and onFailed come on the UI thread from onJpeg and fallbackOrFail, but on the
     * caller's thread when capture saves the preview frame directly.
     */
    public interface CaptureCallback {
        void onCaptured(File file);
        void onFailed();
    }

    private final Activity activity;
    private final CameraManager manager;
    private final Listener listener;

    // state
    private boolean front;
    /**
     * set by start and cleared only by stop; releaseHardware leaves it alone, so a
     * destroyed-then-recreated surface reopens the camera on its own.
     */
    private boolean wanted;
    /**
     * open captures the bumped value as gen, and onOpened, onConfigured, onConfigureFailed and
     * onError compare against it.
     */
    private int generation; // bumped on every open/close so old callbacks bail
    private CameraDevice device;
    private CameraCaptureSession session;
    /**
     * The one builder reused for every repeating preview request, replaced per session; whatever
     * tapFocus or applyZoomAndFlash last wrote into it is what the next setRepeatingRequest sends.
     */
    private CaptureRequest.Builder preview;
    private ImageReader reader;
    private String cameraId;

    /**
     * open forces this false for front cameras, so flash is never used there even if the hardware
     * reports a unit.
     */
    private boolean hasFlashUnit;
    private int flash = FLASH_AUTO;
    private float zoom = 1f;
    /**
     * Both stay 1 until readZoom runs in open, so setZoom before the first open always clamps to
     * 1.
     */
    private float minZoom = 1f, maxZoom = 1f;
    private Rect sensorArray;
    /**
     * Default until open reads SENSOR_ORIENTATION, and the fallback when that characteristic is
     * absent.
     */
    private int sensorOrientation = 90;
    /**
     * Preview buffer size chosen in open; while null, tap mapping and the transform use the view's
     * own dimensions.
     */
    private Size size;

    // pending capture
    private CaptureCallback pendingCapture;
    private File pendingFile;

    /**
     * Camera device, session and ImageReader callbacks run on this thread; it is created lazily in
     * start and torn down in stop.
     */
    private HandlerThread thread;
    private Handler handler;

    /**
     * The surface listener lets a start issued before the texture exists complete later, when
     * onSurfaceTextureAvailable calls open.
     */
    public LiveCamera(Activity activity, TextureView view, Listener listener) {
        this.activity = activity;
        this.view = view;
        this.listener = listener;
        this.manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                scheduleTransform();
                if (wanted) open();
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                scheduleTransform();
            }
            // Hardware is released first because the session's preview Surface is built from this
            // texture; wanted is kept, so availability later reopens.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                releaseHardware();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
        // Runs before layout as well; applyTransform then sees zero size and only resets the
        // scale.
        applyTransform();
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Reacts only to width or height changes, not to moves that keep the size.
            if ((r - l) != (orr - ol) || (b - t) != (ob - ot)) scheduleTransform();
        });
    }

    public void start() { start(front); }

    /**
     * Repeated calls reuse the existing thread, and open's guard makes a call while already open a
     * no-op for the hardware.
     */
    public void start(boolean frontFacing) {
        front = frontFacing;
        wanted = true;
        scheduleTransform();
        if (thread == null) {
            thread = new HandlerThread("nordlys-cam");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        if (view.isAvailable()) open();
    }

    /**
     * releaseHardware bumps generation before the thread quits, so callbacks still queued on it
     * find a stale gen. join waits at most 400 ms and the thread may outlive it.
     */
    public void stop() {
        wanted = false;
        releaseHardware();
        HandlerThread ht = thread;
        thread = null;
        handler = null;
        if (ht != null) {
            ht.quitSafely();
            try { ht.join(400); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * Each field is nulled before its close so running() and open treat the camera as gone even if
     * close throws; a pending capture is dropped without any callback.
     */
    private void releaseHardware() {
        generation++;
        pendingCapture = null;
        pendingFile = null;
        CameraCaptureSession s = session; session = null;
        if (s != null) try { s.close(); } catch (RuntimeException ignored) {}
        CameraDevice d = device; device = null;
        if (d != null) try { d.close(); } catch (RuntimeException ignored) {}
        ImageReader r = reader; reader = null;
        if (r != null) try { r.close(); } catch (RuntimeException ignored) {}
    }

    /**
     * True only after onConfigured has stored the session and sent the repeating request.
     */
    public boolean running() { return session != null; }
    public boolean wanted() { return wanted; }
    public boolean isFront() { return front; }
    public boolean hasFlash() { return hasFlashUnit; }
    /**
     * Queried from the manager on every call by scanning all camera ids.
     */
    public boolean hasFront() { return hasFacing(CameraCharacteristics.LENS_FACING_FRONT); }
    public boolean hasBack() { return hasFacing(CameraCharacteristics.LENS_FACING_BACK); }
    public int flash() { return flash; }
    public float zoom() { return zoom; }
    public float minZoom() { return minZoom; }
    public float maxZoom() { return maxZoom; }

    public void setFlash(int value) {
        // For example setFlash(5) stores FLASH_AUTO.
        if (value < FLASH_AUTO || value > FLASH_OFF) value = FLASH_AUTO;
        flash = value;
        // Without a session this only stores the value; startSession and capture pick it up later
        // through applyZoomAndFlash.
        applyRepeating();
    }

    public void setZoom(float value) {
        // For example with a 1..8 range, setZoom(10) stores 8 and reports 8 to the listener.
        zoom = clamp(value, minZoom, maxZoom);
        applyRepeating();
        if (listener != null) listener.onZoom(zoom);
    }

    public void switchCamera() {
        // Returns silently unless both a front and a back camera exist.
        if (!hasFront() || !hasBack()) return;
        boolean next = !front;
        // stop also ends the handler thread, so start(next) builds a fresh one and opens if the
        // view is available.
        stop();
        start(next);
    }

    /**
     * Maps a view tap to active-array coordinates, fires one autofocus trigger on a metering
     * region there, then restores the repeating preview with the trigger idle.
     */
    public void tapFocus(float tx, float ty, int vw, int vh) {
        if (session == null || preview == null || sensorArray == null || vw <= 0 || vh <= 0) return;
        int[] sensor = new int[2];
        mapTapToSensor(tx, ty, vw, vh, sensor);
        int sw = sensorArray.width();
        int sh = sensorArray.height();
        // Scales the buffer-space point to the array; for example x=640 in a 1280-wide buffer on a
        // 4000-wide array gives cx=2000, clamped to 0..sw-1.
        int cx = Math.max(0, Math.min(sw - 1, Math.round((float) sensor[0] / Math.max(1, size != null ? size.getWidth() : vw) * sw)));
        int cy = Math.max(0, Math.min(sh - 1, Math.round((float) sensor[1] / Math.max(1, size != null ? size.getHeight() : vh) * sh)));
        // One eighth of the array per side, e.g. 500x375 on 4000x3000; the Rect clamps to the
        // array edges, so taps near a border get a smaller region.
        int regionWidth = Math.max(1, sw / 8);
        int regionHeight = Math.max(1, sh / 8);
        Rect region = new Rect(
                Math.max(sensorArray.left, cx - regionWidth / 2),
                Math.max(sensorArray.top, cy - regionHeight / 2),
                Math.min(sensorArray.right, cx + regionWidth / 2),
                Math.min(sensorArray.bottom, cy + regionHeight / 2));
        try {
            // 1000 is the highest metering weight a MeteringRectangle accepts.
            MeteringRectangle[] rect = new MeteringRectangle[]{new MeteringRectangle(region, 1000)};
            preview.set(CaptureRequest.CONTROL_AF_REGIONS, rect);
            preview.set(CaptureRequest.CONTROL_AE_REGIONS, rect);
            // This stays on the shared builder, so the repeating preview remains in AUTO focus
            // instead of continuous-picture until startSession builds a new builder.
            preview.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            preview.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            applyZoomAndFlash(preview);
            // START goes out once as a single capture; resetting to IDLE before re-sending the
            // repeating request keeps every later frame from re-firing it.
            session.capture(preview.build(), null, handler);
            preview.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            applyRepeating();
        } catch (CameraAccessException | RuntimeException ignored) {}
    }

    /**
     * Snapshot of the TextureView's current content at view size, or null when it cannot be read.
     */
    public Bitmap previewFrame() {
        try {
            return view.getBitmap();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Null arguments return without any callback. With no live session, the preview-bitmap path
     * runs synchronously on the caller's thread.
     */
    public void capture(File out, CaptureCallback cb) {
        if (cb == null || out == null) return;
        if (session == null || device == null || reader == null) {
            if (!captureFromView(out, cb)) cb.onFailed();
            return;
        }
        // Stored before the request is sent so onJpeg, running on the handler thread, finds them
        // when the image arrives.
        pendingCapture = cb;
        pendingFile = out;
        try {
            CaptureRequest.Builder req = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            req.addTarget(reader.getSurface());
            req.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            applyZoomAndFlash(req);
            // Only back cameras with a flash unit and FLASH_ON get a single flash;
            // applyZoomAndFlash has already set always-flash AE for that case.
            if (flash == FLASH_ON && hasFlashUnit && !front) {
                req.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
            // Computed from the display rotation at the moment of capture.
            req.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            session.capture(req.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                    fallbackOrFail();
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            fallbackOrFail();
        }
    }

    /**
     * Takes and clears the pending slot, so a JPEG arriving later for this request is dropped by
     * onJpeg. On the UI thread it tries the preview frame and calls onFailed only if that fails;
     * with an empty slot it does nothing.
     */
    private void fallbackOrFail() {
        CaptureCallback cb = pendingCapture;
        File out = pendingFile;
        pendingCapture = null;
        pendingFile = null;
        activity.runOnUiThread(() -> {
            if (cb != null && (out == null || !captureFromView(out, cb))) {
                cb.onFailed();
            }
        });
    }

    /**
     * Front frames are flipped horizontally; createBitmap may hand back the same bitmap, so the
     * source is recycled only when a new one was made. Any exception yields false and leaves
     * reporting to the caller.
     */
    private boolean captureFromView(File out, CaptureCallback cb) {
        Bitmap frame = previewFrame();
        if (frame == null) return false;
        try {
            Bitmap out2 = frame;
            if (front) {
                Matrix m = new Matrix(); m.preScale(-1f, 1f);
                out2 = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), m, true);
                if (out2 != frame) frame.recycle();
            }
            StillImages.writeJpeg(StillImages.downscale(out2), out);
            cb.onCaptured(out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // internals

    private void open() {
        // Skips when not wanted or when a device or session already exists, so start can be called
        // repeatedly.
        if (!wanted || manager == null || session != null || device != null) return;
        try {
            cameraId = pickId(front);
            // pickId returns null only when the device lists no cameras.
            if (cameraId == null) { fail(); return; }
            CameraCharacteristics ch = manager.getCameraCharacteristics(cameraId);
            Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            // Re-read from the chosen camera, because pickId may fall back to a camera facing the
            // other way.
            front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            Boolean flashAvailable = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            hasFlashUnit = flashAvailable != null && flashAvailable && !front;
            sensorArray = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            readZoom(ch);
            StreamConfigurationMap smap = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // preview up to ~1280x720, still up to ~3MP
            size = choose(smap, SurfaceTexture.class, 1280 * 720);
            // The bound is 3145728 pixels, but choose caps its closeness target at 1280x960, so a
            // 1280x960 JPEG size scores 0 and beats 2048x1536.
            Size still = choose(smap, ImageFormat.JPEG, 2048 * 1536);
            SurfaceTexture st = view.getSurfaceTexture();
            // Without a texture it returns before opening; onSurfaceTextureAvailable calls open
            // again while wanted is still true.
            if (st == null) return;
            st.setDefaultBufferSize(size.getWidth(), size.getHeight());
            if (reader != null) { try { reader.close(); } catch (RuntimeException ignored) {} }
            // The JPEG reader holds at most two images at once, so onJpeg must close each one.
            reader = ImageReader.newInstance(still.getWidth(), still.getHeight(), ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(this::onJpeg, handler);
            Integer sensor = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = sensor != null ? sensor : 90;
            scheduleTransform();
            // Any releaseHardware before onOpened makes this gen stale.
            final int gen = ++generation;
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice d) {
                    // A device that opens after stop, a restart or surface loss is closed at once
                    // instead of being kept.
                    if (gen != generation || !wanted || view.getSurfaceTexture() == null) { d.close(); return; }
                    device = d;
                    startSession(d, gen);
                }
                // Clears the field only when it is the current device; the listener is not told.
                @Override public void onDisconnected(CameraDevice d) { d.close(); if (device == d) { device = null; session = null; } }
                @Override public void onError(CameraDevice d, int err) {
                    Log.w("NordlysCam", "CameraDevice error " + err);
                    d.close(); if (device == d) device = null;
                    // Errors from a stale attempt are logged but not reported.
                    if (gen == generation) fail();
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.w("NordlysCam", "openCamera failed", e);
            fail();
        }
    }

    /**
     * Builds the preview request on a new Surface from the texture and asks for a session with
     * both the preview and reader surfaces as outputs.
     */
    private void startSession(CameraDevice d, final int gen) {
        try {
            SurfaceTexture st = view.getSurfaceTexture();
            if (st == null || gen != generation || !wanted) return;
            Surface surface = new Surface(st);
            if (!surface.isValid()) { surface.release(); return; }
            preview = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            preview.addTarget(surface);
            preview.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            preview.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyZoomAndFlash(preview);
            final CameraCaptureSession.StateCallback cb = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // Rechecked because releaseHardware or stop may run between
                    // createCaptureSession and this callback.
                    if (gen != generation || device == null || !wanted) { s.close(); return; }
                    session = s;
                    try {
                        // Once frames are flowing the transform is reapplied, since size was set
                        // during open, and onStarted is posted.
                        s.setRepeatingRequest(preview.build(), null, handler);
                        activity.runOnUiThread(() -> {
                            scheduleTransform();
                            if (wanted && listener != null) listener.onStarted();
                        });
                    } catch (CameraAccessException | RuntimeException e) {
                        Log.w("NordlysCam", "setRepeatingRequest failed", e);
                        fail();
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) {
                    Log.w("NordlysCam", "session configure failed");
                    if (gen == generation) fail();
                }
            };
            // From API 28 the session takes an Executor; it posts onto the handler, or runs inline
            // when stop has already cleared it.
            if (Build.VERSION.SDK_INT >= 28) {
                List<OutputConfiguration> outs = Arrays.asList(
                        new OutputConfiguration(surface),
                        new OutputConfiguration(reader.getSurface()));
                d.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                        outs, task -> { Handler h = handler; if (h != null) h.post(task); else task.run(); }, cb));
            } else {
                d.createCaptureSession(Arrays.asList(surface, reader.getSurface()), cb, handler);
            }
        } catch (CameraAccessException | RuntimeException e) {
            Log.w("NordlysCam", "startSession failed", e);
            fail();
        }
    }

    // still jpeg -> write to the pending file, then hand it to the callback.
    private void onJpeg(ImageReader r) {
        // The slot is cleared before any checks, so an image with no pending capture, such as one
        // arriving after a fallback, is only closed.
        Image image = null;
        CaptureCallback taken = null;
        try {
            image = r.acquireLatestImage();
            CaptureCallback cb = pendingCapture;
            taken = cb;
            File out = pendingFile;
            pendingCapture = null;
            pendingFile = null;
            if (image == null || cb == null || out == null) return;

            // A JPEG Image has a single plane holding the compressed bytes; remaining() is their
            // length.
            ByteBuffer buf = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buf.remaining()];
            buf.get(jpeg);
            File parent = out.getParentFile();
            // The mkdirs result is not checked; if the directory is still missing,
            // FileOutputStream throws into the catch below.
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(jpeg);
            }
            // re-encode through StillImages
            Bitmap bmp = StillImages.decodeFile(out);
            if (bmp != null) StillImages.writeJpeg(bmp, out);
            activity.runOnUiThread(() -> cb.onCaptured(out));
        } catch (Exception e) {
            CaptureCallback cb = taken != null ? taken : pendingCapture;
            pendingCapture = null;
            activity.runOnUiThread(() -> { if (cb != null) cb.onFailed(); });
        } finally {
            // Closed on every path so the two-image reader does not run out of buffers.
            if (image != null) image.close();
        }
    }

    // re-send the repeating preview request with current zoom/flash applied
    private void applyRepeating() {
        // Without a session the settings only take effect when startSession next builds the
        // preview.
        if (session == null || preview == null) return;
        try {
            applyZoomAndFlash(preview);
            session.setRepeatingRequest(preview.build(), null, handler);
        } catch (CameraAccessException | RuntimeException ignored) {}
    }

    // wraps zoom + flash writes for both preview and still reqs
    private void applyZoomAndFlash(CaptureRequest.Builder b) {
        // zoom
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the ratio is passed straight to the camera.
            b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
        } else if (sensorArray != null) {
            // Centered crop of the active array; for example 4000x3000 at zoom 2 gives a 2000x1500
            // crop, Rect(1000,750,3000,2250) when the array starts at 0,0.
            int cx = sensorArray.centerX(), cy = sensorArray.centerY();
            int crop_w = Math.max(1, Math.round(sensorArray.width() / zoom));
            int crop_h = Math.max(1, Math.round(sensorArray.height() / zoom));
            b.set(CaptureRequest.SCALER_CROP_REGION,
                    new Rect(cx - crop_w / 2, cy - crop_h / 2, cx + crop_w / 2, cy + crop_h / 2));
        }
        // flash
        if (front || !hasFlashUnit) {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        } else if (flash == FLASH_OFF) {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        } else if (flash == FLASH_ON) {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    }

    private void readZoom(CameraCharacteristics ch) {
        // Reset first so a previous camera's range never carries over.
        minZoom = 1f; maxZoom = 1f;
        if (Build.VERSION.SDK_INT >= 30) {
            Range<Float> range = ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (range != null) { minZoom = range.getLower(); maxZoom = range.getUpper(); }
        } else {
            Float z = ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // Before API 30 the minimum stays 1 and only the maximum digital zoom is read.
            if (z != null && z > 1f) maxZoom = z;
        }
        // An out-of-range zoom resets to max(minZoom, 1); for example 5x on a camera whose maximum
        // is 4 becomes 1.
        if (zoom < minZoom || zoom > maxZoom) zoom = Math.max(minZoom, 1f);
    }

    /**
     * Returns the first id with the wanted facing, otherwise the first listed id, or null when the
     * list is empty.
     */
    private String pickId(boolean wantFront) throws CameraAccessException {
        if (manager == null) return null;
        int want = wantFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String fallback = null;
        for (String id : manager.getCameraIdList()) {
            if (fallback == null) fallback = id;
            Integer f = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (f != null && f == want) return id;
        }
        return fallback;
    }

    /**
     * A CameraAccessException counts as not having that facing.
     */
    private boolean hasFacing(int facing) {
        if (manager == null) return false;
        try {
            for (String id : manager.getCameraIdList()) {
                Integer f = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == facing) return true;
            }
        } catch (CameraAccessException ignored) {}
        return false;
    }

    /**
     * Picks, among sizes between 320x240 and targetArea pixels, the lowest score; 640x480 is
     * returned when the map is null or nothing qualifies. For a 921600 target, 1280x720 scores
     * 9600 (aspect term only) and beats 960x720 at 230400 (area term only).
     */
    private Size choose(StreamConfigurationMap map, Object klassOrFormat, int targetArea) {
        Size best = new Size(640, 480);
        if (map == null) return best;
        Size[] sizes = klassOrFormat instanceof Integer
                ? map.getOutputSizes((Integer) klassOrFormat)
                : map.getOutputSizes((Class<?>) klassOrFormat);
        if (sizes == null || sizes.length == 0) return best;
        int minArea = 320 * 240;
        int bestScore = Integer.MAX_VALUE;
        for (Size size : sizes) {
            int area = size.getWidth() * size.getHeight();
            if (area < minArea || area > targetArea) continue;
            // prefer ~4:3, sized close to target (capped at 1280x960)
            int score = Math.abs(size.getWidth() * 3 - size.getHeight() * 4) * 10
                    + Math.abs(area - Math.min(targetArea, 1280 * 960));
            if (score < bestScore) { bestScore = score; best = size; }
        }
        return best;
    }

    // orientation helpers live in CameraPreviewTransform

    private int jpegOrientation() {
        // Falls back to 90 if the display lookup or the helper throws.
        try {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            return CameraPreviewTransform.jpegOrientation(sensorOrientation, CameraPreviewTransform.displayDegrees(rotation), front);
        } catch (Exception e) {
            return 90;
        }
    }

    // fix textureview aspect + rotation in matrix.

    public void scheduleTransform() {
        applyTransform();
        if (view != null) view.post(this::applyTransform);
    }

    public void applyTransform() {
        if (view == null) return;
        // View transforms must be set on the main thread, so other threads re-post the call there.
        if (Looper.myLooper() != Looper.getMainLooper()) { activity.runOnUiThread(this::applyTransform); return; }
        int vw = view.getWidth(), vh = view.getHeight();
        // With no size yet there is nothing to fit.
        if (vw <= 0 || vh <= 0) { view.setScaleX(1f); return; }
        int bufW = size != null ? size.getWidth() : vw;
        int bufH = size != null ? size.getHeight() : vh;

        int rotation;
        try {
            int display = activity.getWindowManager().getDefaultDisplay().getRotation();
            rotation = CameraPreviewTransform.bufferRotation(sensorOrientation, CameraPreviewTransform.displayDegrees(display), front);
        } catch (Exception e) { rotation = 0; }

        previewMatrix.set(CameraPreviewTransform.textureViewMatrix(vw, vh, bufW, bufH, rotation, front));
        view.setScaleX(1f);
        view.setTransform(previewMatrix);
    }

    /**
     * Shared with mapTapToSensor, which always inverts whatever matrix was last applied.
     */
    private final Matrix previewMatrix = new Matrix();

    /**
     * Undoes the view transform, then scales view coordinates to buffer pixels. With an identity
     * matrix, a tap at x=540 in a 1080-wide view on a 1280-wide buffer gives 640; a non-invertible
     * matrix leaves the tap unmapped.
     */
    void mapTapToSensor(float tx, float ty, int vw, int vh, int[] out) {
        float[] pt = new float[]{ tx, ty };
        Matrix inverse = new Matrix();
        if (previewMatrix.invert(inverse)) inverse.mapPoints(pt);
        int bw = size != null ? size.getWidth() : Math.max(1, vw);
        int bh = size != null ? size.getHeight() : Math.max(1, vh);
        out[0] = Math.max(0, Math.min(bw - 1, Math.round(pt[0] / Math.max(1, vw) * bw)));
        out[1] = Math.max(0, Math.min(bh - 1, Math.round(pt[1] / Math.max(1, vh) * bh)));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Logs and posts onError only; closing the hardware is left to stop or a later release.
     */
    private void fail() {
        Log.w("NordlysCam", "camera failed wanted=" + wanted);
        activity.runOnUiThread(() -> { if (listener != null) listener.onError(); });
    }
}
