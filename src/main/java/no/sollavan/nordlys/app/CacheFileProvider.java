/*
 * Serves cache files through content URIs of AUTHORITY. Files in "img" map to a single path
 * segment, and files in "farbe_aus_bild" map to that directory name plus the file name. uri builds
 * these URIs and fileFor maps them back, rejecting any other shape. openFile opens files read-only
 * unless the mode asks for writing, query reports name and size, and insert, update and delete do
 * nothing.
 */
package no.sollavan.nordlys.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class CacheFileProvider extends ContentProvider {
  public static final String AUTHORITY = "example.nordlys.files";

  /**
   * Creates the directory on demand and throws if it cannot.
   */
  public static File dir(Context context) {
    File dir = new File(context.getCacheDir(), "img");
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IllegalStateException("Cache-Ordner");
    return dir;
  }

  /**
   * Decided only by the parent directory's name. A file in any folder named farbe_aus_bild gets
   * two segments, and any other file gets one segment that fileFor resolves under img. For
   * example, img/a.png becomes the single segment a.png.
   */
  public static Uri uri(File file) {
    if (file.getParentFile() != null && "farbe_aus_bild".equals(file.getParentFile().getName()))
      return new Uri.Builder()
          .scheme("content").authority(AUTHORITY)
          .appendPath("farbe_aus_bild")
          .appendPath(file.getName()).build();
    return new Uri.Builder()
        .scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
  }

  public static final String PHOTO_DIR = "farbe_aus_bild";

  public static File photoDir(Context context) {
    File dir = new File(context.getCacheDir(), PHOTO_DIR);
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IllegalStateException("Cache-Ordner");
    return dir;
  }

  public static File photoFile(Context context) { return new File(photoDir(context), "aufnahme.jpg"); }

  public static File thumbFile(Context context) { return new File(photoDir(context), "thumb.jpg"); }

  /**
   * Deletes only the captured photo; the thumbnail is kept.
   */
  public static void clearPhotos(Context context) {
    File dir = new File(context.getCacheDir(), PHOTO_DIR);
    File[] files = dir.isDirectory() ? dir.listFiles() : null;
    if (files == null) return;
    for (File f : files) {
      if (f.isFile() && "aufnahme.jpg".equals(f.getName())) f.delete();
    }
  }

  /**
   * Removes plain files only; subdirectories stay.
   */
  public static void clear(Context context) {
    File dir = new File(context.getCacheDir(), "img");
    File[] files = dir.isDirectory() ? dir.listFiles() : null;
    if (files == null) return;
    for (File f : files) if (f.isFile()) f.delete();
  }

  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = fileFor(uri);
    int flags;
    // A 'w' anywhere in the mode, as in "w", "rw" or "wt", opens read-write and creates and
    // truncates the file; any other mode, or null, is read-only.
    flags = mode != null && mode.indexOf('w') >= 0
        ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
        : ParcelFileDescriptor.MODE_READ_ONLY;
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory()) parent.mkdirs();
    return ParcelFileDescriptor.open(file, flags);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
                                String[] args, String sort) {
    File file = fileFor(uri);
    // Without a projection, reports display name and size. Unknown columns are null and a missing
    // file has size 0; there is always exactly one row.
    String[] cols = projection != null && projection.length > 0
        ? projection : new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    Object[] row = new Object[cols.length];
    for (int i = 0; i < cols.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = file.getName();
      else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = file.exists() ? file.length() : 0L;
      else row[i] = null;
    }
    MatrixCursor cursor = new MatrixCursor(cols);
    cursor.addRow(row);
    return cursor;
  }

  @Override public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    if (name != null && name.endsWith(".png")) return "image/png";
    if (name != null && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) return "image/jpeg";
    if (name != null && name.endsWith(".webp")) return "image/webp";
    return "image/*";
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection,
                             String[] selectionArgs) { return 0; }

  /**
   * Every segment must be non-empty and free of slashes and "..", which also rejects names such as
   * "a..b". Two segments are allowed only under PHOTO_DIR and otherwise exactly one; a bad URI
   * throws IllegalArgumentException.
   */
  private File fileFor(Uri uri) {
    List<String> segs = uri.getPathSegments();
    if (segs == null || segs.isEmpty()) throw new IllegalArgumentException("Dateiname");
    for (String seg : segs) {
      if (seg == null || seg.isEmpty() || seg.contains("/") || seg.contains("\\")
          || seg.contains("..")) throw new IllegalArgumentException("Dateiname");
    }
    Context context = getContext();
    if (context == null) throw new IllegalStateException("Provider");
    if (segs.size() == 2 && PHOTO_DIR.equals(segs.get(0)))
      return new File(photoDir(context), segs.get(1));
    if (segs.size() != 1) throw new IllegalArgumentException("Dateiname");
    return new File(dir(context), segs.get(0));
  }
}
