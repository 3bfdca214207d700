/*
 * Lets the user pick colors for a recipe draft from a camera photo or a gallery image, one color
 * slot at a time, and returns the edited draft to the caller. The draft and the selected slot come
 * from saved state or intent extras and are shown as slot swatches. An image comes back through
 * onActivityResult, is copied or captured into the cache, decoded at reduced size and handed to
 * present, which swaps the empty prompt for the picker and the suggestion chips. Dragging on the
 * picker only previews a color; releasing it or tapping a chip writes that color into the selected
 * slot. finishOk returns the draft JSON and the slot index, and the cache file's path is saved so
 * a recreated activity can show the same image.
 */
package no.sollavan.nordlys.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.CacheFileProvider;
import no.sollavan.nordlys.app.ImageColors;
import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.EffectCatalog;
import no.sollavan.nordlys.core.Recipe;
import no.sollavan.nordlys.core.RecipeEdit;

import org.json.JSONException;
import org.json.JSONObject;

/** Lets the user pick recipe colors from a photo. */
public final class ImageColorActivity extends BaseActivity {
  /**
   * Request codes that tell camera results from gallery results in onActivityResult.
   */
  private static final int REQ_CAMERA = 31;
  private static final int REQ_GALLERY = 32;
  /**
   * Upper bound in pixels for the longest edge of images decoded from files; decodeFile halves the
   * resolution until it fits.
   */
  private static final int MAX_EDGE = 1600;

  private PhotoPickView pick;
  private LinearLayout slotBox;
  private LinearLayout imageBox;
  private LinearLayout emptyBox;
  private LinearLayout suggestRow;
  private TextView pickedLabel;
  private Recipe draft;
  /**
   * Index of the slot that apply and finishOk write to; it is set from extras or saved state, by
   * tapping a slot, or by the add button.
   */
  private int slot;
  /**
   * Current candidate hex, normalized by each successful showPicked or apply; the initial value is
   * shown only until an image supplies a color.
   */
  private String picked = "00FF60";
  /**
   * Bitmap owned by this activity; each replacement recycles the previous one, so only one decoded
   * image is held at a time.
   */
  private Bitmap bitmap;
  /**
   * Cache file behind the current image; onSaveInstanceState records its path so a recreated
   * activity can decode it again.
   */
  private File captureFile;

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    // Saved state takes precedence over the launching intent, so edits made before a recreation
    // are not replaced by the original extra.
    String json = s != null ? s.getString("draft") : getIntent().getStringExtra("draft");
    // With no draft supplied, a three-color recipe with no effect is created; malformed JSON makes
    // json() throw, so onCreate fails instead of dropping the caller's draft.
    draft = json != null
        ? Recipe.fromJson(json(json))
        : Recipe.withColors("draft", getString(R.string.own_color), EffectCatalog.NONE.wledName,
                            0, "00D2C8", "2DE08F", "3FA9F5");
    // Taken from the same source as the draft, so the slot index always matches that draft.
    slot = s != null ? s.getInt("slot", 0) : getIntent().getIntExtra("slot", 0);

    title(getString(R.string.image_color_title), true, false);
    slotBox = T.column(this);
    content.addView(slotBox, T.lp(-1, -2));

    emptyBox = T.column(this);
    emptyBox.addView(T.text(this, T.Type.BODY_M, T.ON_SURFACE_VARIANT,
                            getString(R.string.image_color_body)),
                     T.lpMargins(this, -1, -2, 0, 8, 0, 16));
    Button camera = T.button(this, T.Btn.FILLED, getString(R.string.image_color_camera),
                             R.drawable.ic_camera);
    camera.setTag("image_color_camera");
    camera.setOnClickListener(v -> openCamera());
    emptyBox.addView(camera, T.lp(-1, T.dp(this, 56)));
    Button gallery = T.button(this, T.Btn.OUTLINED, getString(R.string.image_color_gallery),
                              R.drawable.ic_gallery);
    gallery.setTag("image_color_gallery");
    gallery.setOnClickListener(v -> openGallery());
    emptyBox.addView(gallery, T.lpMargins(this, -1, T.dp(this, 56), 0, 10, 0, 0));
    content.addView(emptyBox, T.lp(-1, -2));

    imageBox = T.column(this);
    imageBox.setVisibility(View.GONE);
    pick = new PhotoPickView(this);
    pick.setTag("image_color_pick");
    pick.setContentDescription(getString(R.string.image_color_cd));
    pick.setListener(new PhotoPickView.Listener() {
      // Previews the color in the label while dragging; the draft changes only when the pick is
      // released.
      @Override public void onPicking(String hex) { showPicked(hex, false); }
      // Commits the color to the selected slot without rebuilding the suggestion chips.
      @Override public void onPicked(String hex) { apply(hex, false); }
    });
    // Rounded card frame around the picker.
    LinearLayout frame = new LinearLayout(this);
    frame.setOrientation(LinearLayout.VERTICAL);
    frame.setBackground(T.cardBg(20, this));
    frame.setPadding(T.dp(this, 4), T.dp(this, 4), T.dp(this, 4), T.dp(this, 4));
    frame.setClipToOutline(true);
    frame.addView(pick, T.lp(-1, -2));
    imageBox.addView(frame, T.lpMargins(this, -1, -2, 0, 8, 0, 0));

    imageBox.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE,
                            getString(R.string.image_color_suggestions)),
                     T.lpMargins(this, -1, -2, 0, 16, 0, 8));
    suggestRow = T.row(this);
    imageBox.addView(suggestRow, T.lp(-1, -2));

    // Shows the selected hex as text.
    pickedLabel = T.text(this, T.Type.BODY_M, T.ON_SURFACE,
                         getString(R.string.image_color_picked, picked));
    pickedLabel.setTag("image_color_picked");
    imageBox.addView(pickedLabel, T.lpMargins(this, -1, -2, 0, 14, 0, 0));
    Button apply = T.button(this, T.Btn.FILLED, getString(R.string.image_color_apply), 0);
    apply.setTag("image_color_apply");
    apply.setOnClickListener(v -> finishOk());
    imageBox.addView(apply, T.lpMargins(this, -1, T.dp(this, 56), 0, 16, 0, 0));
    // Adds the picked color as a new slot and selects it.
    Button add = T.button(this, T.Btn.TONAL, getString(R.string.image_color_add), 0);
    add.setTag("image_color_add");
    add.setOnClickListener(v -> {
      // Adding does nothing once RecipeEdit.canAdd refuses. Because the new slot is appended, slot
      // becomes size minus one: three colors grow to four and slot becomes 3.
      if (!RecipeEdit.canAdd(draft)) return;
      draft = RecipeEdit.addSlot(draft, picked);
      slot = draft.colors.size() - 1;
      renderSlots();
    });
    imageBox.addView(add, T.lpMargins(this, -1, T.dp(this, 56), 0, 10, 0, 0));
    Button other = T.button(this, T.Btn.TEXT, getString(R.string.image_color_other), 0);
    other.setTag("image_color_other");
    // Recycles the image and shows the camera and gallery prompt again; colors already applied
    // stay in the draft.
    other.setOnClickListener(v -> showEmpty());
    imageBox.addView(other, T.lpMargins(this, -1, T.dp(this, 48), 0, 4, 0, 0));
    content.addView(imageBox, T.lp(-1, -2));

    // Runs only after imageBox exists, so renderSlots can find the add button and set its
    // visibility.
    renderSlots();

    // Reload a saved image on recreation, but only from our own cache.
    String cached = s != null ? s.getString("image_path") : null;
    if (cached != null) {
      File f = new File(cached);
      // inCache compares canonical paths, so a restored path that leads outside the cache
      // directory is not loaded.
      if (inCache(f)) {
        captureFile = f;
        if (f.isFile()) loadFromFile(f);
      }
    }
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putString("draft", draft.toJson().toString());
    out.putInt("slot", slot);
    // The path is recorded even before the camera has written the file, so a recreated activity
    // can still read the capture when the result arrives. A thumbnail-only result is not restored.
    if (captureFile != null) out.putString("image_path", captureFile.getAbsolutePath());
  }

  @Override protected void onDestroy() {
    // Drop the cache file unless a within-app recreation is about to restore it.
    if (isFinishing()) CacheFileProvider.clear(this);
    // Recycling frees the bitmap's pixel memory right away instead of waiting for the activity to
    // be collected.
    if (bitmap != null) { bitmap.recycle(); bitmap = null; }
    super.onDestroy();
  }

  /** Loads an already-decoded bitmap as if the user just picked it. */
  public void showImage(Bitmap bmp) { present(bmp, null); }

  public Recipe draft() { return draft; }
  public int slot() { return slot; }

  private void showEmpty() {
    if (bitmap != null) { bitmap.recycle(); bitmap = null; }
    // The picker is cleared as well, so it no longer refers to the bitmap that was just recycled.
    pick.setBitmap(null);
    emptyBox.setVisibility(View.VISIBLE);
    imageBox.setVisibility(View.GONE);
  }

  private void present(Bitmap bmp, File file) {
    // A null bitmap means decoding or copying failed; any image already on screen stays shown.
    if (bmp == null) {
      Snack.show(this, getString(R.string.image_color_fail), null, null);
      return;
    }
    // The identity check keeps the incoming bitmap from being recycled when the same instance is
    // presented again.
    if (bitmap != null && bitmap != bmp) bitmap.recycle();
    bitmap = bmp;
    captureFile = file;
    pick.setBitmap(bitmap);
    emptyBox.setVisibility(View.GONE);
    imageBox.setVisibility(View.VISIBLE);
    buildSuggestions();
    // The first candidate is the average color around the image center, for example around (800,
    // 600) for a 1600x1200 image, with 3 as the last argument. It is only previewed and is not
    // written to the draft.
    showPicked(ImageColors.hex(ImageColors.averageRgb(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight(),
                                                      bitmap.getWidth() / 2, bitmap.getHeight() / 2, 3)), false);
    renderSlots();
    View add = imageBox.findViewWithTag("image_color_add");
    if (add != null) add.setVisibility(RecipeEdit.canAdd(draft) ? View.VISIBLE : View.GONE);
  }

  private void buildSuggestions() {
    suggestRow.removeAllViews();
    if (bitmap == null) return;
    // Asks ImageColors.dominant for up to six colors; every chip gets an equal share of the row's
    // width, and each chip after the first gets a start margin.
    List<String> sug = ImageColors.dominant(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight(), 6);
    for (int i = 0; i < sug.size(); i++) {
      String hex = sug.get(i);
      // A chip is drawn as selected when its hex equals picked, ignoring case, so rebuilding after
      // apply moves the highlight to the new color.
      View chip = Swatches.swatch(this, hex, hex.equalsIgnoreCase(picked), 0, 48);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, T.dp(this, 48), 1f);
      if (i > 0) lp.setMarginStart(T.dp(this, 8));
      chip.setLayoutParams(lp);
      chip.setTag("image_color_swatch_" + i);
      chip.setContentDescription(getString(R.string.image_color_suggestion_cd, i + 1, hex));
      // A chip tap writes the color into the slot and rebuilds the row, so the highlight follows
      // the tap.
      chip.setOnClickListener(v -> apply(hex, true));
      suggestRow.addView(chip);
    }
  }

  /** Records and shows the candidate color; writes it to the draft only if fromTap is set. */
  private void showPicked(String hex, boolean fromTap) {
    // An invalid hex returns early, leaving picked and the label unchanged.
    try { picked = Recipe.normalizeHex(hex); }
    catch (IllegalArgumentException e) { return; }
    if (pickedLabel != null) pickedLabel.setText(getString(R.string.image_color_picked, picked));
    // apply normalizes the color again and then rebuilds the suggestion chips.
    if (fromTap) apply(picked, true);
  }

  private void apply(String hex, boolean rebuild) {
    try { picked = Recipe.normalizeHex(hex); }
    catch (IllegalArgumentException e) { return; }
    // RecipeEdit.withColor yields a new draft, which replaces the old one; the slots are then
    // redrawn so the swatch shows the change.
    draft = RecipeEdit.withColor(draft, slot, picked);
    if (pickedLabel != null) pickedLabel.setText(getString(R.string.image_color_picked, picked));
    renderSlots();
    if (rebuild) buildSuggestions();
  }

  private void renderSlots() {
    // Every change rebuilds all the swatches, so selection, labels and the add button's visibility
    // are all worked out here.
    slotBox.removeAllViews();
    slotBox.addView(T.text(this, T.Type.LABEL_L, T.ON_SURFACE,
                           getString(R.string.color_slots)),
                    T.lpMargins(this, -1, -2, 0, 4, 0, 10));
    LinearLayout row = T.row(this);
    EffectCatalog effect = EffectCatalog.byName(draft.effect);
    List<String> colors = RecipeEdit.slots(draft);
    for (int i = 0; i < colors.size(); i++) {
      // With the breathe effect the first slot is labelled light and every other slot ground; with
      // any other effect slots are numbered from 1.
      String label = effect == EffectCatalog.BREATHE
          ? getString(i == 0 ? R.string.slot_light : R.string.slot_ground)
          : getString(R.string.slot_color, i + 1);
      final int at = i;
      boolean sel = i == slot;
      row.addView(Swatches.slot(this, colors.get(i), label, sel,
                                getString(sel ? R.string.slot_desc_selected : R.string.slot_desc_change,
                                          label, colors.get(i)),
                                v -> { slot = at; renderSlots(); }),
                  T.lpMargins(this, -2, -2, 0, 0, 14, 0));
    }
    slotBox.addView(row);
    View add = imageBox == null ? null : imageBox.findViewWithTag("image_color_add");
    // Hides the add button once RecipeEdit.canAdd reports that the draft can take no more slots;
    // calling this after an add keeps the button in step.
    if (add != null) add.setVisibility(RecipeEdit.canAdd(draft) ? View.VISIBLE : View.GONE);
  }

  private void finishOk() {
    // Apply the shown color to the selected slot.
    try { draft = RecipeEdit.withColor(draft, slot, Recipe.normalizeHex(picked)); }
    catch (IllegalArgumentException ignored) {}
    // If picked fails to normalize, the draft stays as it was and the result is still OK. The
    // extras use the same "draft" and "slot" keys that onCreate reads.
    setResult(RESULT_OK, new Intent().putExtra("draft", draft.toJson().toString()).putExtra("slot", slot));
    finish();
  }

  // --- Image input -----------------------------------------------------------

  private void openCamera() {
    try {
      File dir = CacheFileProvider.dir(this);
      captureFile = new File(dir, "capture.jpg");
      // The fixed file name is reused for every capture. Deleting the old file first means
      // onActivityResult's length check only passes if the camera wrote a new image.
      if (captureFile.exists()) captureFile.delete();
      Uri uri = CacheFileProvider.uri(captureFile);
      Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      cam.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      // Write access travels with the intent through its flags and ClipData, and is also granted
      // explicitly to every package that can handle the intent.
      cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      cam.setClipData(ClipData.newUri(getContentResolver(), "photo", uri));
      for (ResolveInfo ri : getPackageManager()
              .queryIntentActivities(cam, PackageManager.MATCH_DEFAULT_ONLY)) {
        grantUriPermission(ri.activityInfo.packageName, uri,
                           Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
      startActivityForResult(cam, REQ_CAMERA);
    } catch (ActivityNotFoundException e) {
      // Shown when no app can take a picture; any other runtime failure is logged and reported as
      // a general failure.
      Snack.show(this, getString(R.string.image_color_no_camera), null, null);
    } catch (RuntimeException e) {
      CrashLog.record(e);
      Snack.show(this, getString(R.string.image_color_fail), null, null);
    }
  }

  private void openGallery() {
    try {
      Intent pick;
      // From API 33 the system photo picker action is used; older versions use the openable
      // content chooser, which is also the fallback if the picker is missing.
      if (Build.VERSION.SDK_INT >= 33) {
        pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
        pick.setType("image/*");
      } else {
        pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
      }
      startActivityForResult(pick, REQ_GALLERY);
    } catch (ActivityNotFoundException e) {
      // Fall back to the generic content picker.
      try {
        Intent fb = new Intent(Intent.ACTION_GET_CONTENT);
        fb.setType("image/*");
        fb.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(fb, REQ_GALLERY);
      } catch (ActivityNotFoundException e2) {
        Snack.show(this, getString(R.string.image_color_no_gallery), null, null);
      }
    }
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (res != RESULT_OK) return;
    if (req == REQ_CAMERA) {
      Bitmap bmp = null;
      File file = captureFile;
      // The full-size file is preferred; a missing or empty file falls back to the thumbnail in
      // the "data" extra, which is neither downsampled nor rotated.
      if (file != null && file.isFile() && file.length() > 0) bmp = decodeFile(file);
      if (bmp == null && data != null && data.getExtras() != null) {
        Object thumb = data.getExtras().get("data");     // fall back to the returned thumbnail
        if (thumb instanceof Bitmap) bmp = (Bitmap) thumb;
      }
      present(bmp, file);
    } else if (req == REQ_GALLERY && data != null && data.getData() != null) {
      // Copy into our cache, then decode downsampled from that file.
      File copy = copyToCache(data.getData());
      // A failed copy gives null, which present reports as a failure.
      present(copy != null ? decodeFile(copy) : null, copy);
    }
  }

  /** Copies the picked image into our cache so it can be decoded by file and cleaned up. */
  private File copyToCache(Uri uri) {
    try {
      File dir = CacheFileProvider.dir(this);
      // Each gallery pick overwrites the same cache file.
      File out = new File(dir, "gallery.jpg");
      try (InputStream in = getContentResolver().openInputStream(uri);
           FileOutputStream os = new FileOutputStream(out)) {
        // A null stream returns null, so present shows the failure message.
        if (in == null) return null;
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
      }
      return out;
    } catch (Exception e) {
      // Any exception during the copy, whether from the provider or from I/O, gives null.
      return null;
    }
  }

  private void loadFromFile(File f) {
    Bitmap bmp = decodeFile(f);
    if (bmp != null) present(bmp, f);
  }

  /**
   * Never materializes a full-resolution bitmap: sampled while decoding so its longest
   * edge is at most {@value #MAX_EDGE}px, then rotated per EXIF.
   */
  private Bitmap decodeFile(File f) {
    try {
      BitmapFactory.Options b = new BitmapFactory.Options();
      // This first pass reads only the dimensions and allocates no pixels.
      b.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(f.getAbsolutePath(), b);
      int longest = Math.max(b.outWidth, b.outHeight);
      int sample = 1;
      while (longest / sample > MAX_EDGE) sample *= 2;
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inSampleSize = Math.max(1, sample);
      Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
      // Undecodable data gives null here, which callers treat as a failed load.
      if (bmp == null) return null;
      int rot = exifRotation(f);
      if (rot == 0) return bmp;
      Matrix m = new Matrix();
      m.postRotate(rot);
      Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
      // createBitmap may return its source unchanged, so the source is recycled only when a new
      // bitmap was made.
      if (out != bmp) bmp.recycle();
      return out;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static int exifRotation(File f) {
    try {
      int o = new ExifInterface(f.getAbsolutePath())
          .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      // Only the three plain rotations are recognized; mirrored orientations and unreadable EXIF
      // give 0.
      if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
      if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
      if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
    } catch (Exception ignored) {}
    return 0;
  }

  private boolean inCache(File f) {
    try {
      // Canonical paths resolve ".." and symbolic links, and the trailing separator stops a
      // sibling directory whose name starts with the cache path from matching.
      return f.getCanonicalPath().startsWith(CacheFileProvider.dir(this).getCanonicalPath() + File.separator);
    } catch (Exception e) {
      return false;
    }
  }

  private static int[] pixels(Bitmap b) {
    int w = b.getWidth(), h = b.getHeight();
    // One int per pixel, w * h in all; ImageColors.averageRgb and ImageColors.dominant both get
    // this array together with the width and height.
    int[] px = new int[w * h];
    b.getPixels(px, 0, w, 0, 0, w, h);
    return px;
  }

  private static JSONObject json(String s) {
    // Turns the checked exception into an unchecked one, so onCreate can call this inside a
    // conditional expression.
    try { return new JSONObject(s); }
    catch (JSONException e) { throw new IllegalStateException(e); }
  }

  @Override public void onChanged() { }
}
