/*
 * A row of colour circles built in code: first the palette slots, then the suggestions. setDots
 * rebuilds the row from a list of Dots; slots are larger, the active slot carries a ring, empty
 * slots are dashed outlines. Taps report the slot index or the suggestion's colours to the
 * Listener. Each circle is its own clickable view with a spoken description.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import no.sollavan.nordlys.R;

/** Slot and suggestion circles of a photo palette. */
public final class PaletteCirclesView extends LinearLayout {

    public interface Listener {
        void onSlot(int index);
        void onSuggestion(String boosted, String original);
    }

    /** One circle: its colour, the colour it was taken from (may be null), slot or suggestion. */
    public static final class Dot {
        public final String hex;
        public final String orig;
        public final boolean slot;
        public final boolean empty;

        public Dot(String hex, String orig, boolean slot, boolean empty) {
            this.hex = hex;
            this.orig = orig;
            this.slot = slot;
            this.empty = empty;
        }
    }

    private Listener listener;

    public PaletteCirclesView(Context c) {
        super(c);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(T.dp(c, 4), T.dp(c, 4), T.dp(c, 4), T.dp(c, 4));
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /** Rebuilds the circles; `active` is the index of the ringed slot. */
    public void setDots(List<Dot> dots, int active) {
        removeAllViews();
        Context c = getContext();
        int slots = 0, suggestions = 0;
        for (Dot d : dots) {
            View v = new View(c);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            String hex = "#" + d.hex;
            final int n = d.slot ? slots++ : suggestions++;
            boolean ringed = d.slot && n == active;
            if (d.empty) {
                bg.setColor(Color.TRANSPARENT);
                bg.setStroke(T.dp(c, ringed ? 3 : 1.5f), ringed ? T.ON_SURFACE : T.OUTLINE,
                        T.dp(c, 5), T.dp(c, 4));
                v.setContentDescription(c.getString(ringed ? R.string.image_color_field_cd_empty_active
                        : R.string.image_color_field_cd_empty, n + 1));
            } else {
                bg.setColor(T.parseHex(d.hex));
                bg.setStroke(Math.max(1, T.dp(c, ringed ? 3 : 1)),
                        ringed ? T.ON_SURFACE : T.withAlpha(T.ON_SURFACE, 0.18f));
                v.setContentDescription(d.slot
                        ? c.getString(R.string.image_color_field_cd, n + 1, hex)
                        : c.getString(R.string.image_color_suggestion_cd, n + 1, hex));
            }
            v.setBackground(bg);
            v.setClickable(true);
            v.setFocusable(true);
            T.focusRing(v, 999f);
            v.setSelected(ringed);
            v.setOnClickListener(x -> {
                if (listener == null) return;
                if (d.slot) listener.onSlot(n);
                else listener.onSuggestion(d.hex, d.orig);
            });
            int size = T.dp(c, d.slot ? 48 : 40);
            LayoutParams lp = new LayoutParams(size, size);
            // A wider gap separates the last slot from the first suggestion.
            lp.setMarginStart(getChildCount() == 0 ? 0 : T.dp(c, !d.slot && n == 0 ? 20 : 10));
            addView(v, lp);
        }
    }
}
