/*
 * Shows a photo the way centerCrop would and samples the colour under the finger. setBitmap copies
 * the pixels once; touches map back to the bitmap through PhotoPickMap and average a small square
 * with ImageColors. While the finger moves the listener hears onPicking with each sample, and on
 * lift performClick reports the last point through onPicked, so a plain click picks as well (the
 * centre when nothing was touched). A ring marks the point and a drop above it shows the colour.
 * Accessibility services get nine actions that pick the centres of a 3x3 grid.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.ImageColors;
import no.sollavan.nordlys.app.PhotoPickMap;

/** A photo to pick colours from by touch. */
public final class PhotoPickView extends View {

    /** onPicking follows the finger; onPicked is the finished pick. Hex is "RRGGBB". */
    public interface Listener {
        void onPicking(String hex);
        void onPicked(String hex);
    }

    /** Grid actions in reading order; each action's id is its label's resource id. */
    private static final int[] GRID = {
            R.string.photo_grid_tl, R.string.photo_grid_tc, R.string.photo_grid_tr,
            R.string.photo_grid_ml, R.string.photo_grid_mc, R.string.photo_grid_mr,
            R.string.photo_grid_bl, R.string.photo_grid_bc, R.string.photo_grid_br};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private int[] pixels;
    private Listener listener;
    private int preferredHeightDp = 240;
    /** Last touched point in view pixels; negative while nothing is marked. */
    private float px = -1, py = -1;
    private String hex;

    public PhotoPickView(Context c) {
        super(c);
        setClickable(true);
        setFocusable(true);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /** Height asked for when the parent leaves it open. */
    public void setPreferredHeightDp(int dp) {
        preferredHeightDp = dp;
        requestLayout();
    }

    /** The photo to show; null clears it. The pixels are copied, the mark is dropped. */
    public void setBitmap(Bitmap b) {
        bitmap = b;
        pixels = null;
        if (b != null) {
            pixels = new int[b.getWidth() * b.getHeight()];
            b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }
        px = py = -1;
        hex = null;
        invalidate();
    }

    @Override protected void onMeasure(int ws, int hs) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), ws),
                resolveSize(T.dp(getContext(), preferredHeightDp), hs));
    }

    private PhotoPickMap.Fit fit() {
        return PhotoPickMap.cover(getWidth(), getHeight(), bitmap.getWidth(), bitmap.getHeight());
    }

    /** Average colour around a view point, or null without a photo. */
    private String sample(float x, float y) {
        if (pixels == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] b = PhotoPickMap.viewToBitmap(x, y, fit(), w, h);
        px = x;
        py = y;
        hex = ImageColors.hex(ImageColors.averageRgb(pixels, w, h, b[0], b[1],
                PhotoPickMap.SAMPLE_RADIUS));
        invalidate();
        return hex;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (pixels == null) return super.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag on the photo picks; the scrolling parent must not take it over.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                String h = sample(e.getX(), e.getY());
                if (listener != null) listener.onPicking(h);
                return true;
            case MotionEvent.ACTION_UP:
                sample(e.getX(), e.getY());
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }

    /** Reports the marked point as the pick, or the centre when nothing is marked yet. */
    @Override public boolean performClick() {
        boolean handled = super.performClick();
        if (pixels == null) return handled;
        String h = px < 0 ? sample(getWidth() / 2f, getHeight() / 2f) : hex;
        if (listener != null) listener.onPicked(h);
        return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (pixels == null) return;
        for (int i = 0; i < GRID.length; i++) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(GRID[i],
                    getContext().getString(GRID[i])));
        }
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        int i = 0;
        while (i < GRID.length && GRID[i] != action) i++;
        if (pixels == null || i == GRID.length) {
            return super.performAccessibilityAction(action, args);
        }
        // Cell centres sit at 1/6, 3/6 and 5/6 of each side.
        sample(getWidth() * (i % 3 * 2 + 1) / 6f, getHeight() * (i / 3 * 2 + 1) / 6f);
        if (listener != null) listener.onPicked(hex);
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        PhotoPickMap.Fit f = fit();
        canvas.save();
        canvas.translate(f.left, f.top);
        canvas.scale(f.scale, f.scale);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
        if (px < 0 || hex == null) return;
        Context c = getContext();
        // Ring at the point in two inks, so it reads on light and dark photos.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(T.dp(c, 3));
        paint.setColor(0xFF000000);
        canvas.drawCircle(px, py, T.dp(c, 10), paint);
        paint.setStrokeWidth(T.dp(c, 1.5f));
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(px, py, T.dp(c, 10), paint);
        // The drop with the sampled colour sits above the finger, or below it near the top edge.
        float r = T.dp(c, 22);
        float[] d = PhotoPickMap.dropBody(px, py, getWidth(), getHeight(), r, T.dp(c, 14), T.dp(c, 8));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(T.parseHex(hex));
        canvas.drawCircle(d[0], d[1], r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(T.dp(c, 3));
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(d[0], d[1], r, paint);
    }
}
