/*
 * Looks up a per-scene sky drawable by building its resource name from a scene key, and fits a
 * decoded image into an ImageView the way centerCrop would, but with an adjustable vertical
 * anchor. drawableRes and has share one lookup, where 0 means no resource. applyCover only works
 * after layout, once the view has a size and a drawable is set.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import no.sollavan.nordlys.app.ResPkg;

/** Utility for the per-scene sky background. */
public final class SceneSky {
    /** Vertical anchor: 0 = top row of the image, 1 = bottom row. */
    public static final float POSITION_Y = 0.42f;

    private SceneSky() {
    }

    /** Drawable id for `scene_sky_<key>` in the resource package, or 0 if none. */
    public static int drawableRes(Context c, String sceneKey) {
        if (c == null || sceneKey == null || sceneKey.isEmpty()) {
            return 0;
        }
        return c.getResources().getIdentifier(
                "scene_sky_" + sceneKey, "drawable", ResPkg.of(c));
    }

    /** True if a sky exists for this key. */
    public static boolean has(Context c, String sceneKey) {
        return drawableRes(c, sceneKey) != 0;
    }

    /**
     * centerCrop by hand, anchored vertically at positionY.
     * No-op if the image isn't decoded yet or either the view or the
     * image has no size.
     */
    public static void applyCover(ImageView img, float positionY) {
        if (img == null) return;
        Drawable d = img.getDrawable();
        int vw = img.getWidth(), vh = img.getHeight();
        if (d == null || vw <= 0 || vh <= 0) return;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;
        // The larger ratio makes the image cover both sides of the view. For example, a 1000x500
        // view with a 500x500 image gives max(2, 1) = 2, so the image is drawn at 1000x1000.
        float scale = Math.max(vw / (float) dw,
                vh / (float) dh);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // The image is centred horizontally. The vertical offset equals positionY * (vh - scaled
        // height): at 0.42 with vh 500 and scaled height 1000 it is -210, so the image row 42%
        // down sits 42% down the view.
        m.postTranslate((vw - scale * dw) / 2f,
                positionY * vh - positionY * (scale * dh));
        // Android applies the image matrix only in MATRIX scale type, so the type is set along
        // with it.
        img.setScaleType(ImageView.ScaleType.MATRIX);
        img.setImageMatrix(m);
    }
}
