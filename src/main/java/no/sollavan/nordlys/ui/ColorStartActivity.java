/*
 * Presents two tappable cards for starting from a colour: entering one by hand, or sampling one
 * with the camera. onCreate replaces the inherited top bar with a close button and a title, then
 * adds both cards to the inherited content area. row builds each card as one accessible unit with
 * an icon, two text lines and a chevron. The camera card opens ColorActivity with the "openCamera"
 * extra set and closes this screen.
 */
package no.sollavan.nordlys.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.sollavan.nordlys.R;

/**
 * The "start from a color" screen: entering a color by hand, or sampling one with the camera.
 */
public final class ColorStartActivity extends BaseActivity
{
    @Override protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        // The inherited bar is emptied first, so that only this screen's close button and title
        // are shown.
        bar.removeAllViews();
        ImageButton close = T.iconButton(this, R.drawable.ic_close,
            getString(R.string.color_start_close), T.ON_SURFACE);
        close.setOnClickListener(v -> finish());
        bar.addView(close);

        TextView title = T.text(this, T.Type.HEADLINE_S, T.ON_SURFACE,
            getString(R.string.color_start_title));
        title.setMaxLines(2);                    // wrap rather than truncate
        Compat.heading(title);
        // Zero width with weight 1 makes the title take whatever space the close button leaves.
        LinearLayout.LayoutParams tlp =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.setMarginStart(T.dp(this, 4));
        bar.addView(title, tlp);
        // The window title gets the same text as the visible heading.
        setTitle(getString(R.string.color_start_title));

        content.setPadding(T.dp(this, 16), T.dp(this, 12), T.dp(this, 16),
            T.dp(this, 32));
        content.addView(row(R.drawable.ic_edit, getString(R.string.color_start_own),
            getString(R.string.color_start_own_sub),
            v -> go(ColorActivity.class, null)));
        // The second card gets a top margin of 12, which separates it from the first.
        content.addView(row(R.drawable.ic_camera, getString(R.string.color_start_photo),
                getString(R.string.color_start_photo_sub), v -> openCamera()),
            T.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));
    }

    private LinearLayout row(int icon, String title, String sub, View.OnClickListener tap)
    {
        LinearLayout card = T.row(this);
        card.setMinimumHeight(T.dp(this, 72));
        card.setPadding(T.dp(this, 12), 0, T.dp(this, 8), 0);
        card.setBackground(T.outlined(T.SURFACE_LOW, T.OUTLINE_VARIANT,
            1, 20, this));
        // The card's own outlined background is passed on, with the same radius of 20 that it was
        // built with.
        T.clickable(card, card.getBackground(), 20);
        card.setOnClickListener(tap);

        ImageView img = new ImageView(this);
        img.setImageResource(icon);
        img.setImageTintList(ColorStateList.valueOf(T.ON_PRIMARY_CONTAINER));
        img.setBackground(T.rect(T.PRIMARY_CONTAINER, 999, this));
        img.setScaleType(ImageView.ScaleType.CENTER);
        // The icon and the chevron are decorative; the card's description already covers them.
        img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(img, T.lp(T.dp(this, 48), T.dp(this, 48)));

        LinearLayout texts = T.column(this);
        texts.setPadding(T.dp(this, 12), 0, 0, 0);
        texts.addView(T.text(this, T.Type.TITLE_M, T.ON_SURFACE, title));
        texts.addView(T.text(this, T.Type.BODY_M, T.ON_SURFACE_VARIANT, sub),
            T.lpMargins(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0));
        card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView chevron = new ImageView(this);
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setImageTintList(ColorStateList.valueOf(T.ON_SURFACE_VARIANT));
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);   // the row announces itself
        card.addView(chevron, T.lp(T.dp(this, 24), T.dp(this, 24)));

        // Title and subtitle are joined into one description, so a screen reader speaks the whole
        // card in a single stop.
        card.setContentDescription(title + ". " + sub);
        // Tagging with the title lets a card be found through findViewWithTag(title).
        card.setTag(title);
        return card;
    }

    /** Nothing on this screen follows shared state. */
    @Override public void onChanged() { }

    /** The camera is opened by the color editor, asked for through an intent extra. */
    private void openCamera()
    {
        Intent i = new Intent(this, ColorActivity.class);
        i.putExtra("openCamera", true);
        startActivity(i);
        // Finishing here means that leaving the editor does not return to this chooser.
        finish();
    }
}
