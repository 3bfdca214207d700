/*
 * Stand-in for the camera device library (androidx.camera): the still use case. takePicture writes
 * the frame the camera was bound with as a JPEG, cropped to the group's ViewPort, and reports on
 * the given executor; unbound, it reports an error.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private Bitmap frame;
    private ViewPort viewPort;

    private ImageCapture() {}

    /** The frame a run hands in is upright already, so the rotation changes nothing. */
    public void setTargetRotation(int rotation) {}

    /** Called by the camera provider: the frame and crop while bound, null when unbound. */
    public void bindFrame(Bitmap frame, ViewPort viewPort) {
        this.frame = frame;
        this.viewPort = viewPort;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback cb) {
        Bitmap source = frame;
        ViewPort crop = viewPort;
        executor.execute(() -> {
            if (source == null) {
                cb.onError(new ImageCaptureException("Camera is closed", null));
                return;
            }
            try (FileOutputStream os = new FileOutputStream(options.file)) {
                cropped(source, crop).compress(Bitmap.CompressFormat.JPEG, 95, os);
            } catch (IOException e) {
                cb.onError(new ImageCaptureException("Write failed", e));
                return;
            }
            cb.onImageSaved(new OutputFileResults());
        });
    }

    private static Bitmap cropped(Bitmap b, ViewPort vp) {
        if (vp == null || vp.width <= 0 || vp.height <= 0) return b;
        int w = b.getWidth(), h = b.getHeight();
        int cw = Math.min(w, Math.round(h * vp.width / (float) vp.height));
        int ch = Math.min(h, Math.round(w * vp.height / (float) vp.width));
        return Bitmap.createBitmap(b, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults results);
        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) { this.file = file; }

        public static final class Builder {
            private final File file;

            public Builder(File file) { this.file = file; }

            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class OutputFileResults {
    }

    /** Mode and rotation change nothing for a frame that is handed in. */
    public static final class Builder {
        public Builder setCaptureMode(int mode) { return this; }

        public Builder setTargetRotation(int rotation) { return this; }

        public ImageCapture build() { return new ImageCapture(); }
    }
}
