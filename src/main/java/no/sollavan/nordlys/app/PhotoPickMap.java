/*
 * Coordinate math for a photo shown with centerCrop. cover builds a Fit (scale plus the offset of
 * the image's top-left corner in the view). viewToBitmap and bitmapToView use that Fit to map in
 * either direction, agreeing up to rounding and edge clamping. dropBody places a round marker next
 * to a touch point inside the view's inner margins.
 */
package no.sollavan.nordlys.app;

/** Bild↔Ansicht-Mathematik fuer ein {@code centerCrop} angezeigtes Foto.
 *
 * <p>Reine Koordinaten-Mathematik ohne View/Bitmap. */
public final class PhotoPickMap {

    private PhotoPickMap() {}

    public static final int SAMPLE_RADIUS = 2;

    /** centerCrop-Abbildung Bild→Ansicht: {@code vx = scale·bx + left}. */
    public static final class Fit {
        public final float scale;
        public final float left;
        public final float top;
        public Fit(float scale, float left, float top) {
            this.scale = scale; this.left = left; this.top = top;
        }
    }

    /** Unmessbar = Identitaet: ein 0-Bild wuerde sonst Inf/NaN liefern. */
    public static Fit cover(int vw, int vh, int iw, int ih) {
        if (vw <= 0 || vh <= 0 || iw <= 0 || ih <= 0) return new Fit(1, 0, 0);
        // The larger ratio makes the image cover the whole view. Example: view 1000×500, image
        // 400×400 gives k = max(2.5, 1.25) = 2.5, so the image is 1000×1000 with left = 0 and top
        // = (500 − 1000) / 2 = −250.
        float k = Math.max(vw / (float) iw, vh / (float) ih);
        return new Fit(k, (vw - k * iw) / 2f, (vh - k * ih) / 2f);
    }

    /** Ansicht→Bild, geklammert an den Rand. */
    public static int[] viewToBitmap(float x, float y, Fit f, int iw, int ih) {
        if (iw <= 0 || ih <= 0 || f == null || f.scale == 0) return new int[]{0, 0};
        // Inverse of the Fit. With the example above, view point (500, 250) maps to bx = 500 / 2.5
        // = 200 and by = (250 + 250) / 2.5 = 200.
        int bx = Math.round((x - f.left) / f.scale);
        int by = Math.round((y - f.top) / f.scale);
        // Clamped to valid pixel indices 0..iw−1 and 0..ih−1, so touches in cropped-off or
        // out-of-view areas land on the nearest edge pixel.
        if (bx < 0) bx = 0; else if (bx >= iw) bx = iw - 1;
        if (by < 0) by = 0; else if (by >= ih) by = ih - 1;
        return new int[]{bx, by};
    }

    /** Bild→Ansicht. */
    public static float[] bitmapToView(float bx, float by, Fit f) {
        if (f == null) return new float[]{bx, by};
        return new float[]{f.left + bx * f.scale, f.top + by * f.scale};
    }

    /** Mittelpunkt eines Koerpers UEBER dem Ankerpunkt (unter ihm, wenn oben kein
     *  Platz ist), geklammert an die Innenraender. */
    public static float[] dropBody(float pointX, float pointY,
                                   int vw, int vh,
                                   float radius, float gap, float margin) {
        float cx = pointX;
        // Example: pointY = 100, gap = 10, radius = 20, margin = 8 gives cy = 70, whose top edge
        // 50 is inside the margin; for pointY = 30, cy = 0 and its top −20 is above the margin, so
        // the body moves below to cy = 60.
        float cy = pointY - (gap + radius);
        if (cy - radius < margin) cy = pointY + (gap + radius);
        float minX = margin + radius, maxX = vw - margin - radius;
        float minY = margin + radius, maxY = vh - margin - radius;
        /** Auf einer zu kleinen Ansicht ist die Innenbox leer — dann zentriert. */
        cx = minX > maxX ? vw / 2f : clamp(cx, minX, maxX);
        cy = minY > maxY ? vh / 2f : clamp(cy, minY, maxY);
        return new float[]{cx, cy};
    }

    /** Begrenzt {@code v} auf {@code [lo, hi]}. */
    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
