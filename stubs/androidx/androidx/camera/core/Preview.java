/*
 * Stand-in for the camera device library (androidx.camera): the streaming use case. While bound,
 * the camera hands its frame to the surface provider (a PreviewView); unbinding hands null.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    /** Where the frames go; null frame = the camera stopped. */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider provider) { surfaceProvider = provider; }

    /** Called by the camera provider when it binds (frame) or unbinds (null). */
    public void deliver(Bitmap frame) {
        if (surfaceProvider != null) surfaceProvider.onFrame(frame);
    }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
