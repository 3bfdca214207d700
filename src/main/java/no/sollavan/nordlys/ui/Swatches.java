/*
 * Static factories build the colour-deck controls: filled swatches, captioned slots, an empty slot
 * and an add button, all on 56 dp squares with a corner radius of 12, plus a gradient band bitmap.
 * Each control gets its background through clickable with that same radius, and takes its click
 * handler and accessible description from the caller. Captions are hidden from accessibility
 * because the square carries the name. Colours arrive as hex strings and are parsed by T.parseHex.
 */
package no.sollavan.nordlys.ui;

import static no.sollavan.nordlys.ui.T.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import no.sollavan.nordlys.R;

/** Swatch primitives and the band renderer. */
public final class Swatches {

    private Swatches() {
    }

    /** Filled swatch rectangle, optionally in its selected state (3 dp ring in ON_SURFACE). */
    public static View swatch(Context c, String hex, boolean selected, int sizeDp, int heightDp) {
        View v = new View(c);
        // The hex string must be in a form that T.parseHex accepts.
        GradientDrawable bg = rect(T.parseHex(hex), 12f, c);
        if (selected) {
            bg.setStroke(dp(c, 3), ON_SURFACE);
        } else {
            // At least 1 px so the hairline never rounds away.
            bg.setStroke(Math.max(1, dp(c, 1)), T.withAlpha(ON_SURFACE, 0.18f));
        }
        // clickable receives the same 12 radius as the drawable's corners.
        clickable(v, bg, 12f);
        // Width and height are separate parameters, so swatches need not be square; slot passes 56
        // for both.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, heightDp)));
        return v;
    }

    /** Deck cell: swatch square + caption beneath. */
    public static View slot(Context c, String hex, String caption, boolean active,
                            String desc, View.OnClickListener go) {
        LinearLayout col = column(c);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // The active flag becomes the swatch's selected ring.
        View sw = swatch(c, hex, active, 56, 56);
        sw.setContentDescription(desc);
        sw.setOnClickListener(go);
        col.addView(sw);
        TextView cap = text(c, Type.LABEL_M, ON_SURFACE_VARIANT, caption);
        cap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // named by the swatch
        // -2 is the framework value of WRAP_CONTENT, used here for both width and height.
        col.addView(cap, lpMargins(c, -2, -2, 0, 4, 0, 0));
        return col;
    }

    /** Empty deck slot with a caption. Active = the selected empty slot, drawn with the same 3 dp
     *  ring as a selected filled slot. */
    public static View emptySlot(Context c, String label, boolean active,
                                 String desc, View.OnClickListener go) {
        LinearLayout col = column(c);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // At rest: an unfilled square with a dashed OUTLINE border (1.5 dp, dash 5/4 on→off).
        ImageView sq = new ImageView(c);
        sq.setImageResource(R.drawable.ic_add);
        sq.setScaleType(ImageView.ScaleType.CENTER);
        sq.setImageTintList(ColorStateList.valueOf(ON_SURFACE_VARIANT));
        GradientDrawable dashed = dashed(0, OUTLINE, 1.5f, 5, 4, 12f, c);
        // An active empty slot swaps the dashed border for a solid 3 dp ON_SURFACE outline with a
        // transparent fill, matching a selected swatch's ring.
        clickable(sq, active ? outlined(0, ON_SURFACE, 3, 12f, c) : dashed, 12f);
        sq.setContentDescription(desc);
        sq.setOnClickListener(go);
        col.addView(sq, lp(dp(c, 56), dp(c, 56)));
        TextView cap = text(c, Type.LABEL_M, ON_SURFACE_VARIANT, label);
        cap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // named by the slot
        col.addView(cap, lpMargins(c, -2, -2, 0, 4, 0, 0));
        return col;
    }

    /** The "add color" affordance in a deck row. */
    public static View add(Context c, View.OnClickListener go) {
        LinearLayout col = column(c);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView add = new ImageView(c);
        add.setImageResource(R.drawable.ic_add);
        add.setScaleType(ImageView.ScaleType.CENTER);
        add.setImageTintList(ColorStateList.valueOf(ON_SURFACE));
        // A solid 1 dp OUTLINE border, unlike the dashed border of an empty slot.
        clickable(add, outlined(0, OUTLINE, 1, 12f, c), 12f);
        add.setContentDescription(c.getString(R.string.add_color));
        add.setOnClickListener(go);
        col.addView(add, lp(dp(c, 56), dp(c, 56)));
        col.addView(text(c, Type.LABEL_M, ON_SURFACE_VARIANT, " "), // keeps alignment with labeled slots
            lpMargins(c, -2, -2, 0, 4, 0, 0));
        return col;
    }

    /** A pill-shaped horizontal gradient of up to three hex stops (PRIMARY when the list is empty);
     *  `muted` desaturates and dims it. */
    public static Bitmap band(List<String> stops, int w, int h, boolean muted) {
        // The stop count is clamped to 1..3, so extra stops are ignored and an empty list counts
        // as 1.
        int n = Math.max(1, Math.min(3, stops.size()));
        // LinearGradient needs at least two colours, so a single stop is written twice and gives a
        // solid band.
        int[] arr = new int[Math.max(2, n)];
        for (int i = 0; i < arr.length; i++) {
            // Indexes past the last stop repeat that stop: one stop X gives [X, X]. An empty list
            // gives [PRIMARY, PRIMARY] without ever calling get.
            arr[i] = stops.isEmpty() ? T.PRIMARY : T.parseHex(stops.get(Math.min(i, n - 1)));
        }
        // The bitmap is at least 1 px on each side, but the gradient and rounded rect still use w
        // and h as given.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Null positions spread the colours evenly, so three stops fall at 0, 0.5 and 1 of the
        // width.
        p.setShader(new LinearGradient(0, 0, w, 0, arr, null, Shader.TileMode.CLAMP));
        if (muted) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0.25f);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            // 0.55 alpha rounds to 140 out of 255.
            p.setAlpha(Math.round(255 * 0.55f));
        }
        Canvas canvas = new Canvas(bmp);
        // A corner radius of half the height gives semicircular ends whenever w ≥ h.
        canvas.drawRoundRect(0, 0, w, h, h / 2f, h / 2f, p);
        // Each call returns a new bitmap, which the caller owns.
        return bmp;
    }
}
