/*
 * Photo files for colours from a picture, kept in the cache folder that CacheFileProvider serves:
 * one capture file (overwritten by every shot) and the thumbnail of the last photo. decode and
 * decodeFile sample while decoding so the longest edge stays at most MAX_EDGE, then rotate by the
 * EXIF orientation; both give null for anything that does not decode. writeJpeg re-encodes a
 * bitmap into a file and downscale bounds a bitmap that is already in memory.
 */
package no.sollavan.nordlys.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Fotodateien im Cache: Aufnahme, Vorschaubild, Dekodieren mit Groessengrenze. */
public final class StillImages {

    /** Laengste Kante eines dekodierten Fotos. */
    private static final int MAX_EDGE = 1600;
    /** Laengste Kante des Vorschaubilds. */
    private static final int THUMB_EDGE = 256;
    private static final int QUALITY = 90;

    private StillImages() {}

    /** Eine Quelle, die sich mehrmals oeffnen laesst (Groesse, Pixel, EXIF). */
    private interface Source { InputStream open() throws IOException; }

    public static File captureFile(Context ctx) { return CacheFileProvider.photoFile(ctx); }

    public static File thumbFile(Context ctx) { return CacheFileProvider.thumbFile(ctx); }

    /** Loescht nur die Aufnahme; das Vorschaubild bleibt. */
    public static void clearCapture(Context ctx) { CacheFileProvider.clearPhotos(ctx); }

    public static Bitmap decodeFile(File f) {
        if (f == null || !f.isFile()) return null;
        return decode(() -> new FileInputStream(f));
    }

    /** Ein Bild vom ContentResolver, etwa aus der Galerie. */
    public static Bitmap decode(Context ctx, Uri uri) {
        return decode(() -> ctx.getContentResolver().openInputStream(uri));
    }

    private static Bitmap decode(Source src) {
        try {
            // The first pass reads only the size, so no full-resolution bitmap is ever made.
            BitmapFactory.Options b = new BitmapFactory.Options();
            b.inJustDecodeBounds = true;
            try (InputStream in = src.open()) { BitmapFactory.decodeStream(in, null, b); }
            if (b.outWidth <= 0 || b.outHeight <= 0) return null;
            int longest = Math.max(b.outWidth, b.outHeight);
            int sample = 1;
            while (longest / sample > MAX_EDGE) sample *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap bmp;
            try (InputStream in = src.open()) { bmp = BitmapFactory.decodeStream(in, null, o); }
            if (bmp == null) return null;
            int rot;
            try (InputStream in = src.open()) { rot = rotation(in); }
            return rotate(downscale(bmp), rot);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int rotation(InputStream in) {
        try {
            int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the plain rotations count; mirrored or unreadable orientations give 0.
            if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (IOException | RuntimeException ignored) {
        }
        return 0;
    }

    private static Bitmap rotate(Bitmap bmp, int degrees) {
        if (degrees == 0) return bmp;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        if (out != bmp) bmp.recycle();
        return out;
    }

    /** Verkleinert auf hoechstens {@link #MAX_EDGE}; kleinere Bilder kommen unveraendert zurueck. */
    public static Bitmap downscale(Bitmap bmp) { return bound(bmp, MAX_EDGE); }

    private static Bitmap bound(Bitmap bmp, int edge) {
        int longest = Math.max(bmp.getWidth(), bmp.getHeight());
        if (longest <= edge) return bmp;
        float f = edge / (float) longest;
        return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * f)),
                Math.max(1, Math.round(bmp.getHeight() * f)), true);
    }

    /** Speichert das Vorschaubild des letzten Fotos; ein Fehler wird nur verschluckt. */
    public static void saveThumb(Context ctx, Bitmap bmp) {
        try {
            Bitmap t = bound(bmp, THUMB_EDGE);
            writeJpeg(t, thumbFile(ctx));
            if (t != bmp) t.recycle();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public static void writeJpeg(Bitmap bmp, File out) throws IOException {
        File parent = out.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) throw new IOException("JPEG");
        }
    }
}
