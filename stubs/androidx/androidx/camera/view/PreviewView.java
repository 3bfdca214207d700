/*
 * Stand-in for the camera device library (androidx.camera): the view that shows the camera's
 * frames. It draws the frame it holds (FILL_CENTER: scaled to cover the view, centre cropped) and
 * redraws when a new one arrives; getBitmap gives the frame as the view shows it, or null while no
 * camera streams into it or the view has no size.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_CENTER }

    public enum ImplementationMode { COMPATIBLE }

    private Bitmap frame;

    public PreviewView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** FILL_CENTER is the only scale type there is. */
    public void setScaleType(ScaleType type) {}

    /** The frame is a bitmap, so every mode draws it the same way. */
    public void setImplementationMode(ImplementationMode mode) {}

    public Preview.SurfaceProvider getSurfaceProvider() {
        return f -> { frame = f; postInvalidate(); };
    }

    public ViewPort getViewPort() {
        return getWidth() > 0 && getHeight() > 0 ? new ViewPort(getWidth(), getHeight()) : null;
    }

    public Bitmap getBitmap() {
        int w = getWidth(), h = getHeight();
        if (frame == null || w <= 0 || h <= 0) return null;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(out));
        return out;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
    }

    /** The frame scaled to cover the view and centred; nothing without a frame. */
    private void drawFrame(Canvas canvas) {
        Bitmap f = frame;
        int w = getWidth(), h = getHeight();
        if (f == null || w <= 0 || h <= 0) return;
        float scale = Math.max(w / (float) f.getWidth(), h / (float) f.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - f.getWidth() * scale) / 2f, (h - f.getHeight() * scale) / 2f);
        canvas.drawBitmap(f, m, null);
    }
}
