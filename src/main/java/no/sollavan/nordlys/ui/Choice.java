/*
 * Builds a single-choice control from a list of options, shown as a segmented pill, a row of
 * framed boxes or a scrolling row of chips, and tracks the selected option's key. The constructor
 * fixes the presentation and the container once. setOptions compares the incoming options with the
 * current ones, calls rebuild only when they differ, and always ends with select. select repaints
 * every item from the stored key. options and items are parallel lists, so index i of one always
 * pairs with index i of the other. A tap runs select before the listener; select on its own never
 * calls the listener.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-select button group. One component, three presentations:
 *
 * <ul>
 *   <li>{@link Style#SEGMENTED}: one row spanning its parent's width, equal columns separated by
 *       1dp hairlines inside a pill outline.</li>
 *   <li>{@link Style#BOXES}: the same full-width row of equal buttons, but each framed on its own,
 *       6dp apart.</li>
 *   <li>{@link Style#CHIPS}: a horizontal scroll of chips.</li>
 * </ul>
 *
 * Options may carry a {@link StatusDot} ahead of their label. Selected = filled primary-container +
 * on-container label; unselected segments are borderless; boxes and chips are outlined. The selected
 * option's {@link Option#key} is exposed via {@link #selected()}; {@link #setListener} fires on user
 * taps only, {@link #select} programmatically.
 */
public final class Choice extends FrameLayout
{
    /**
     * Fixed at construction, because style, chips and the container layout are all final.
     */
    public enum Style { SEGMENTED, BOXES, CHIPS }

    /** One selectable button: the value reported to callbacks, the label shown, and the spoken
     * description (defaults to the label). {@code dot}, when set, is rendered as a {@link StatusDot}
     * ahead of the label. */
    public static final class Option
    {
        public final String key;
        public final String label;
        public final String spoken;
        public final StatusDot.Kind dot;
        public final int dotColor;

        public Option(String key, String label, String spoken, StatusDot.Kind dot, int dotColor)
        {
            this.key    = key;
            this.label  = label;
            // A null spoken falls back to the label, so setOptions can compare spoken with equals.
            this.spoken = (spoken != null) ? spoken : label;
            this.dot    = dot;
            this.dotColor = dotColor;
        }

        /**
         * No dot, so the 0 colour is never drawn: rebuild only adds a StatusDot when dot is
         * non-null.
         */
        public static Option plain(String key, String label, String spoken)
        {
            return new Option(key, label, spoken, null, 0);
        }
    }

    public interface Listener { void onPick(String key); }

    private final Style style;
    private final boolean chips;
    private final LinearLayout row;
    /**
     * Holds the options in display order, index-aligned with items; rebuild is the only place it
     * is refilled.
     */
    private final List<Option> options = new ArrayList<>();
    private final List<View> items = new ArrayList<>();
    /**
     * May hold a key that no current option has; then nothing is highlighted, but selected() still
     * returns it.
     */
    private String selected;
    private Listener listener;

    public Choice(Context c, Style style, String spokenRow)
    {
        super(c);
        this.style = style;
        chips = (style == Style.CHIPS);
        row = T.row(c);
        if (chips)
        {
            // Chips get their natural widths inside a horizontal scroller, with the scroll bar
            // hidden.
            HorizontalScrollView scroll = new HorizontalScrollView(c);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            scroll.addView(row);
            addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        }
        else if (style == Style.BOXES)
        {
            // Boxes share the full width at a fixed height; each box draws its own frame in
            // select.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, T.dp(c, 52)));
        }
        else
        {
            // The row itself carries the pill outline, and clipping to that outline trims the
            // square fills of the end segments to the row's shape.
            row.setBackground(T.outlined(0, T.OUTLINE, 1, 999, c));
            row.setClipToOutline(true);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, T.dp(c, 48)));
        }
        setContentDescription(spokenRow);
        // One control, not N buttons: touch-exploration users get the item count.
        setAccessibilityDelegate(new AccessibilityDelegate()
        {
            @Override public void onInitializeAccessibilityNodeInfo(View hostView,
                                                                    AccessibilityNodeInfo info)
            {
                super.onInitializeAccessibilityNodeInfo(hostView, info);
                info.setClassName("android.widget.RadioGroup");
                // Read each time the node is initialised, so the column count follows the current
                // option list: one row by options.size() columns, single selection.
                info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(
                    1, options.size(), false, AccessibilityNodeInfo.CollectionInfo
                        .SELECTION_MODE_SINGLE));
            }
        });
    }

    public void setListener(Listener l) { listener = l; }

    /** The key of the currently selected segment, or null. */
    public String selected() { return selected; }

    /** Replace the options and mark {@code selected}. Rebuilds the segments only when the options
     * changed; otherwise only re-selects. */
    public void setOptions(List<Option> next, String selected)
    {
        // Options are the same only if the sizes match and every key, label, dot kind, dot colour
        // and spoken text matches at the same index. For example, the same keys with one renamed
        // label still trigger a rebuild, while two empty lists do not.
        boolean same = next.size() == options.size();
        for (int i = 0; same && i < next.size(); i++)
            same = next.get(i).key.equals(options.get(i).key)
                && next.get(i).label.equals(options.get(i).label)
                && next.get(i).dot == options.get(i).dot
                && next.get(i).dotColor == options.get(i).dotColor
                && next.get(i).spoken.equals(options.get(i).spoken);
        // Keeping the existing views when nothing changed avoids tearing down and re-adding every
        // item just to move the highlight.
        if (!same) rebuild(next);
        select(selected);
    }

    private void rebuild(List<Option> next)
    {
        Context c = getContext();
        // The list is copied before the views are built, so that options and items end up with the
        // same length and order.
        options.clear();
        options.addAll(next);
        row.removeAllViews();
        items.clear();
        for (int i = 0; i < next.size(); i++)
        {
            Option o = next.get(i);
            LinearLayout seg = T.row(c);
            seg.setGravity(Gravity.CENTER);
            // Chips get asymmetric padding: T.dp(c, 12) at the start and T.dp(c, 16) at the end.
            // The other styles use 8 on both sides, and BOXES overrides this further down.
            seg.setPadding(T.dp(c, chips ? 12 : 8), 0, T.dp(c, chips ? 16 : 8), 0);
            if (o.dot != null)
            {
                StatusDot dot = new StatusDot(c);
                dot.set(o.dot, o.dotColor);
                seg.addView(dot, T.lpMargins(c, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 0, 0, 8, 0));
            }
            TextView label = T.tnum(T.text(c, T.Type.LABEL_L,
                T.ON_SURFACE, o.label));
            // select finds the label through this tag and casts it to TextView, so the tag and the
            // view type must stay as they are.
            label.setTag("label");
            label.setMaxLines(1);
            seg.addView(label);
            seg.setContentDescription(o.spoken);
            final String key = o.key;
            // select runs before the listener, so selected() already returns the tapped key when
            // onPick is called.
            seg.setOnClickListener(v ->
            {
                select(key);
                if (listener != null) listener.onPick(key);
            });
            // A new item takes the control's enabled state, as setEnabled gave it to the old ones.
            seg.setEnabled(isEnabled());
            // idx counts options only, not the SEGMENTED dividers that are interleaved in row, so
            // the accessibility position matches the option's place in the list.
            final int idx = i;
            seg.setAccessibilityDelegate(new AccessibilityDelegate()
            {
                @Override public void onInitializeAccessibilityNodeInfo(View hostView,
                                                                        AccessibilityNodeInfo info)
                {
                    super.onInitializeAccessibilityNodeInfo(hostView, info);
                    info.setClassName("android.widget.RadioButton");
                    info.setCheckable(true);
                    // Computed when the node is initialised, from the current selected field
                    // rather than from the key selected at build time.
                    info.setChecked(key.equals(selected));
                    info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                        0, 1, idx, 1, false, key.equals(selected)));
                }
            });
            if (chips)
            {
                row.addView(seg, T.lpMargins(c, LayoutParams.WRAP_CONTENT,
                    T.dp(c, 48), 0, 0, 8, 0));
            }
            else if (style == Style.BOXES)
            {
                // Weight 1 with zero width gives every box an equal share of the row. Every box
                // after the first gets a start margin, which leaves the gaps between them.
                LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                if (i > 0) lp.setMarginStart(T.dp(c, 6));
                seg.setPadding(T.dp(c, 2), 0, T.dp(c, 2), 0);
                row.addView(seg, lp);
            }
            else
            {
                // A hairline goes before every segment except the first, so n options give n−1
                // dividers. Math.max keeps each divider at least 1 pixel wide.
                if (i > 0)
                {
                    View div = new View(c);
                    div.setBackgroundColor(T.OUTLINE);
                    row.addView(div, new LinearLayout.LayoutParams(
                        Math.max(1, T.dp(c, 1)), LayoutParams.MATCH_PARENT));
                }
                row.addView(seg, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            // Only the option views go into items, never the dividers, which keeps the index
            // pairing with options.
            items.add(seg);
        }
    }

    /** Programmatically highlight the option with this key (none is highlighted if no option has it). */
    public void select(String key)
    {
        // Stored as given, even when no option matches. For example, select(null) clears every
        // highlight, and selected() then returns null.
        selected = key;
        Context c = getContext();
        for (int i = 0; i < items.size(); i++)
        {
            View item = items.get(i);
            // Each option's key must be non-null, because equals is called on it.
            boolean on = options.get(i).key.equals(key);
            // Boxes and chips keep a bordered treatment; segments are only filled when selected.
            boolean outlined = (style != Style.SEGMENTED);
            // For a selected box or chip, fill and border are both PRIMARY_CONTAINER. Unselected,
            // the fill is transparent and the border is OUTLINE. A segment gets only a fill, with
            // no border.
            GradientDrawable bg = outlined
                ? T.outlined(on ? T.PRIMARY_CONTAINER : Color.TRANSPARENT,
                                   on ? T.PRIMARY_CONTAINER : T.OUTLINE, 1, 8, c)
                : T.rect(on ? T.PRIMARY_CONTAINER : Color.TRANSPARENT, 0, c);
            // The radius passed here matches the drawable's: 8 for outlined items, 0 for segment
            // rectangles.
            T.clickable(item, bg, outlined ? 8 : 0);
            ((TextView)item.findViewWithTag("label")).setTextColor(
                on ? T.ON_PRIMARY_CONTAINER : T.ON_SURFACE);
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Each item is disabled too, so taps stop reaching their click listeners; the whole
        // control is then drawn at 0.38 alpha.
        super.setEnabled(enabled);
        for (View v : items) v.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.38f);      // disabled opacity
    }

    /** Wrap-content layout params in both directions. */
    static ViewGroup.LayoutParams wrap() { return new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }
}
