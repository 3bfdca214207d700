/*
 * Stand-in for the camera device library (androidx.camera), which no reachable registry serves.
 * The camera is a device: a run hands it the picture the lens sees with setFrame (null = no
 * camera). Binding hands that frame to the group's Preview (its PreviewView shows it) and to its
 * ImageCapture (takePicture writes it); unbindAll takes it back from both.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static volatile Bitmap frame;

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {}

    /** The picture both lenses see from now on; null leaves the phone without a camera. */
    public static void setFrame(Bitmap picture) { frame = picture; }

    /** The provider is ready at once; listeners run on their executor. */
    public static Pending getInstance(Context context) { return new Pending(); }

    public static final class Pending {
        public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }

        public ProcessCameraProvider get() { return INSTANCE; }
    }

    public boolean hasCamera(CameraSelector selector) { return frame != null; }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
        Bitmap f = frame;
        if (f == null) throw new IllegalArgumentException("No camera for the selector");
        for (UseCase u : group.useCases) {
            if (u instanceof Preview) ((Preview) u).deliver(f);
            if (u instanceof ImageCapture) ((ImageCapture) u).bindFrame(f, group.viewPort);
            bound.add(u);
        }
    }

    public void unbindAll() {
        for (UseCase u : bound) {
            if (u instanceof Preview) ((Preview) u).deliver(null);
            if (u instanceof ImageCapture) ((ImageCapture) u).bindFrame(null, null);
        }
        bound.clear();
    }
}
