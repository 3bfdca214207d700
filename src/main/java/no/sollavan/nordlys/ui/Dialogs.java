/*
 * Builds every modal window of the UI in code. Each public method assembles a LinearLayout of
 * title, body and buttons, passes it to base() to be wrapped in a themed, dimmed Dialog, then
 * wires button listeners that capture that Dialog and shows it. Centred dialogs take their surface
 * from box() and their right-aligned button row from actions(Activity, LinearLayout). sheet()
 * builds its own column, rounded only at the top, and asks base() for full-width bottom placement.
 * input() adds a live validation loop: a Validator gates the OK button on every edit, and a Submit
 * callback receives the value, the dialog and the error line.
 */
package no.sollavan.nordlys.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import no.sollavan.nordlys.R;

/**
 * All dialogs are code-built: no XML, no Material widgets. Styling comes from the app theme
 * (`Nordlys.Dialog`) for windows and {@link T} for content. Content is ONE {@link LinearLayout}:
 * root, surface background, rounded corners.
 */
public final class Dialogs {

    /**
     * Only static helpers live here; the private constructor stops instantiation.
     */
    private Dialogs() {}

    /**
     * Wraps content in a titleless themed Dialog without showing it, so callers can first attach
     * listeners that reference the Dialog. The transparent window background lets the content's
     * own rounded background show at its corners. The dim flag plus the dim amount darken the
     * activity behind.
     */
    private static Dialog base(Activity a, View content, boolean bottomSheet) {
        Dialog d = new Dialog(a, R.style.Nordlys_Dialog);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(content);

        Window w = d.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(T.SCRIM_ALPHA);

        // Bottom sheets span the full width at the screen bottom with their own height; everything
        // else becomes a centred dialog of limited width.
        if (bottomSheet) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // The width is min(screen width − T.dp(a, 48), T.dp(a, 560)). For example, on a 1080
            // px screen where those calls return 144 and 1680, the width is 936 px.
            int maxW = a.getResources().getDisplayMetrics().widthPixels - T.dp(a, 48);
            w.setLayout(Math.min(maxW, T.dp(a, 560)), ViewGroup.LayoutParams.WRAP_CONTENT);
            // keep the dialog above the software keyboard so the input stays visible
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The caller must call show(). Soft-input mode is only set for centred dialogs, never for
        // sheets.
        return d;
    }

    /** Rounded surface box shared by dialogs. */
    private static LinearLayout box(Activity a) {
        // Bottom padding is 16 against 24 on the other sides; the action row below adds a 16 top
        // margin of its own.
        LinearLayout box = T.column(a);
        box.setBackground(T.rect(T.DIALOG_SURFACE, 28, a));
        box.setPadding(T.dp(a, 24), T.dp(a, 24), T.dp(a, 24), T.dp(a, 16));
        return box;
    }

    /** Right-aligned action row (Material dialog button row). */
    private static LinearLayout actions(Activity a, LinearLayout box) {
        // The row is appended at the end of box when this is called, so all body views must be
        // added first or they would land below the buttons.
        LinearLayout row = T.row(a);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        box.addView(row, T.lpMargins(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 0));
        return row;
    }

    /**
     * Shows a single-line prompt and returns the Dialog already shown. A null message omits the
     * body, maxLen ≤ 0 means no length limit, and a null v accepts every value. onOk is never
     * called for a value the validator rejects. The dialog stays open after onOk, so dismissing it
     * is the callback's job.
     */
    public static Dialog input(Activity a, String title, String message, String hint,
                               String initial, boolean numeric, int maxLen, String okLabel,
                               Validator v, Submit onOk) {
        LinearLayout box = box(a);

        box.addView(T.text(a, T.Type.HEADLINE_S, T.ON_SURFACE, title));
        if (message != null) {
            box.addView(T.text(a, T.Type.BODY_M, T.ON_SURFACE_VARIANT, message),
                    T.lpMargins(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 0));
        }

        // The hint is shown as a label above the field rather than inside it, and is also used as
        // the field's content description.
        TextView hintTv = T.text(a, T.Type.LABEL_M, T.ON_SURFACE_VARIANT, hint);
        box.addView(hintTv, T.lpMargins(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 4));

        EditText input = field(a, initial, numeric, maxLen);
        input.setContentDescription(hint);
        box.addView(input, T.lp(ViewGroup.LayoutParams.MATCH_PARENT, T.dp(a, 56)));

        // err starts empty and hidden. showError() fills and reveals it, and any edit hides it
        // again.
        TextView err = T.text(a, T.Type.LABEL_M, T.ERROR, "");
        // announced the moment it appears so a screen-reader user learns WHY OK is disabled
        err.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        err.setVisibility(View.GONE);
        box.addView(err, T.lpMargins(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));

        LinearLayout row = actions(a, box);
        Button cancel = T.button(a, T.Btn.TEXT,
                a.getString(R.string.action_cancel), 0);
        Button ok = T.button(a, T.Btn.TEXT, okLabel, 0);
        row.addView(cancel);
        row.addView(ok);

        // The Dialog is created before any listener so the submit and cancel lambdas can capture
        // it.
        Dialog d = base(a, box, false);

        // live validation, single source for both the OK gate and submit
        Runnable revalidate = () -> {
            // Runs on every change against the trimmed text, as submit does. A null from the
            // validator enables OK; any message disables it without showing it, so the error line
            // appears only after a submit attempt.
            String e = v == null ? null : v.error(input.getText().toString().trim());
            T.enable(ok, e == null);
        };
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a2) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Each edit clears a shown error and restores the normal outline before
                // revalidating. An error shown through err after submit therefore also disappears
                // at the next keystroke.
                err.setVisibility(View.GONE);
                input.setBackground(fieldBg(a, false));
                revalidate.run();
            }
        });

        // Shared by the OK button and the keyboard Done action. The text is trimmed before both
        // validation and submit, so "  12 " reaches onOk as "12". A rejected value shows the error
        // line and error outline instead of calling onOk.
        Runnable submit = () -> {
            String text = input.getText().toString().trim();
            String e = v == null ? null : v.error(text);
            if (e != null) {
                showError(a, input, err, e);
                return;
            }
            onOk.submit(text, d, err);
        };
        ok.setOnClickListener(v2 -> submit.run());
        // Only IME_ACTION_DONE, the option field() sets, submits; returning true consumes it. Done
        // still reaches submit while OK is disabled, but submit validates again, so an invalid
        // value only shows its error.
        input.setOnEditorActionListener((tv, action, ev) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                submit.run();
                return true;
            }
            return false;
        });
        cancel.setOnClickListener(v2 -> d.dismiss());

        // Runs once before show so that OK starts disabled when the initial value is already
        // invalid.
        revalidate.run();
        d.show();
        // focus the field with the cursor at the end
        input.requestFocus();
        // Places the cursor after the last character. SOFT_INPUT_STATE_VISIBLE from base()
        // requests the keyboard for the focused field.
        input.setSelection(input.getText().length());
        return d;
    }

    /**
     * Public so code holding the field and its error line can report a failure found after submit.
     * The thicker error outline and the message stay until the next edit.
     */
    public static void showError(Activity a, EditText input, TextView err, String error) {
        err.setText(error);
        err.setVisibility(View.VISIBLE);
        input.setBackground(fieldBg(a, true));
    }

    /**
     * Builds the styled single-line field used by input() and usable on its own. A null initial
     * becomes empty text. numeric selects the number keyboard with the decimal flag, and the key
     * listener limits accepted characters to digits, '.' and ':'. maxLen > 0 installs a length
     * filter; maxLen ≤ 0 leaves the filters untouched.
     */
    public static EditText field(Activity a, String initial, boolean numeric, int maxLen) {
        EditText input = new EditText(a);
        T.style(input, T.Type.BODY_L, T.ON_SURFACE);
        input.setHintTextColor(T.ON_SURFACE_VARIANT);
        input.setText(initial == null ? "" : initial);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (numeric) input.setKeyListener(DigitsKeyListener.getInstance("0123456789.:"));
        if (maxLen > 0) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        input.setBackground(fieldBg(a, false));
        input.setPadding(T.dp(a, 16), 0, T.dp(a, 16), 0);
        Compat.plainCursor(input);
        T.tnum(input);
        return input;
    }

    /** Rounded outlined field background; the stroke turns error-coloured when invalid. */
    static android.graphics.drawable.GradientDrawable fieldBg(Activity a, boolean error) {
        // The error state swaps the stroke to the error colour and doubles its width from 1 to 2.
        // Both states come from this one builder, so toggling only swaps the background.
        return T.outlined(0, error ? T.ERROR : T.OUTLINE,
                error ? 2 : 1, 12, a);
    }

    /**
     * Two-button confirmation; danger only recolours OK's text. OK dismisses first, so this dialog
     * is already closing when onYes runs, for example if onYes opens a follow-up dialog. Cancel
     * runs nothing.
     */
    public static void confirm(Activity a, String title, String msg, String okLabel,
                               boolean danger, Runnable onYes) {
        LinearLayout box = box(a);

        box.addView(T.text(a, T.Type.HEADLINE_S, T.ON_SURFACE, title));
        if (msg != null) {
            box.addView(T.text(a, T.Type.BODY_M, T.ON_SURFACE_VARIANT, msg),
                    T.lpMargins(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 0));
        }
        LinearLayout row = actions(a, box);
        Button cancel = T.button(a, T.Btn.TEXT, a.getString(R.string.action_cancel), 0);
        Button ok = T.button(a, T.Btn.TEXT, okLabel, 0);
        if (danger) ok.setTextColor(T.ERROR);
        row.addView(cancel);
        row.addView(ok);

        Dialog d = base(a, box, false);
        cancel.setOnClickListener(v -> d.dismiss());
        ok.setOnClickListener(v -> {
            d.dismiss();
            onYes.run();
        });
        d.show();
    }

    /**
     * Scrollable information panel. The close button stays pinned below the scroll area so it
     * is always reachable.
     */
    public static void info(Activity a, String title, View content) {
        LinearLayout box = box(a);
        box.addView(T.text(a, T.Type.HEADLINE_S, T.ON_SURFACE, title));

        // content must not already have a parent, because a view can be added to only one parent.
        ScrollView scroll = new ScrollView(a);
        scroll.addView(content);
        // The zero height plus the weight set next makes the scroll area take whatever height the
        // box has left after the title and the close row.
        box.addView(scroll, T.lpMargins(a, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 16, 0, 0));
        // weight: content scrolls, the close row keeps its height even below the 70% hard cap
        ((LinearLayout.LayoutParams) scroll.getLayoutParams()).weight = 1;

        LinearLayout row = actions(a, box);
        Button close = T.button(a, T.Btn.TEXT, a.getString(R.string.action_close), 0);
        row.addView(close);

        // base() set a wrap-content height. This replaces it with a fixed 70% of the display
        // height and keeps base()'s width, e.g. 1680 px on a 2400 px display.
        Dialog d = base(a, box, false);
        d.getWindow().setLayout(d.getWindow().getAttributes().width,
                Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.7f));
        close.setOnClickListener(v -> d.dismiss());
        d.show();
    }

    /** Vertical action list beneath an optional message. */
    public static void actions(Activity a, String title, String msg, List<Action> actions) {
        // Buttons are stacked in the box itself, each right-aligned with a 4 top margin. No cancel
        // button is added, and an empty list gives a title-only dialog.
        LinearLayout box = box(a);
        box.addView(T.text(a, T.Type.HEADLINE_S, T.ON_SURFACE, title));
        if (msg != null) {
            box.addView(T.text(a, T.Type.BODY_M, T.ON_SURFACE_VARIANT, msg),
                    T.lpMargins(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 0, 8));
        }
        // Created before the loop because every button's listener captures d. Buttons added to box
        // after setContentView still appear, since box is the content view.
        Dialog d = base(a, box, false);
        for (Action act : actions) {
            Button b = T.button(a, T.Btn.TEXT, act.label, 0);
            if (act.danger) b.setTextColor(T.ERROR);
            // Dismisses first, then runs the action. A null run makes the button a plain close.
            b.setOnClickListener(v -> {
                d.dismiss();
                if (act.run != null) act.run.run();
            });
            LinearLayout.LayoutParams lp = T.lpMargins(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0);
            lp.gravity = Gravity.END;
            box.addView(b, lp);
        }
        d.show();
    }

    /** Modal bottom sheet with icon actions. */
    public static Dialog sheet(Activity a, String title, List<SheetItem> items) {
        // Same sheet without a footer line.
        return sheet(a, title, items, null);
    }

    /** Variant with a trailing muted hint line under the action rows. */
    public static Dialog sheet(Activity a, String title, List<SheetItem> items, String footer) {
        LinearLayout sheet = T.column(a);
        sheet.setTag("bottom_sheet");
        android.graphics.drawable.GradientDrawable sheetBg = new android.graphics.drawable.GradientDrawable();
        sheetBg.setColor(T.SURFACE);
        float r = T.dp(a, 28);
        // Radii go in pairs for top-left, top-right, bottom-right and bottom-left, so only the two
        // top corners are rounded.
        sheetBg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        sheet.setBackground(sheetBg);
        sheet.setPadding(0, T.dp(a, 12), 0, T.dp(a, 16));

        View handle = new View(a);
        handle.setBackground(T.rect(T.OUTLINE, 999, a));
        handle.setContentDescription(a.getString(R.string.drag_handle));
        LinearLayout.LayoutParams hlp = T.lpMargins(a, T.dp(a, 32), T.dp(a, 4),
                0, 0, 0, 12);
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.addView(handle, hlp);

        TextView head = T.text(a, T.Type.TITLE_L, T.ON_SURFACE, title);
        head.setPadding(T.dp(a, 24), T.dp(a, 4), T.dp(a, 24), T.dp(a, 8));
        sheet.addView(head);

        // The bottom-placed Dialog is created before the rows, whose click listeners capture d.
        Dialog d = base(a, sheet, true);
        for (SheetItem it : items) {
            LinearLayout row = T.row(a);
            row.setPadding(T.dp(a, 24), 0, T.dp(a, 24), 0);

            ImageView icon = new ImageView(a);
            // A danger item tints both icon and label with the error colour; other items use the
            // regular colours.
            icon.setImageResource(it.icon);
            icon.setImageTintList(ColorStateList.valueOf(
                    it.danger ? T.ERROR : T.ON_SURFACE_VARIANT));
            row.addView(icon, T.lpMargins(a, T.dp(a, 24), T.dp(a, 24),
                    0, 0, 16, 0));
            row.addView(T.text(a, T.Type.BODY_L,
                    it.danger ? T.ERROR : T.ON_SURFACE, it.label));

            T.clickable(row, T.rect(0, 0, a), 0);
            // Same dismiss-then-run order as actions(); a null run only closes the sheet.
            row.setOnClickListener(v -> {
                d.dismiss();
                if (it.run != null) it.run.run();
            });
            sheet.addView(row, T.lp(ViewGroup.LayoutParams.MATCH_PARENT, T.dp(a, 56)));
        }
        // A null or empty footer omits the line.
        if (footer != null && !footer.isEmpty()) {
            TextView note = T.text(a, T.Type.BODY_M, T.ON_SURFACE_VARIANT, footer);
            note.setPadding(T.dp(a, 24), T.dp(a, 8), T.dp(a, 24), T.dp(a, 8));
            sheet.addView(note);
        }
        // spacer as tall as the navigation bar
        sheet.addView(new View(a), T.lp(1, navInset(a)));
        // The spacer added just above gets its height once, at build time, from navInset(); if
        // insets were unavailable it stays 0 tall.
        d.show();
        return d;
    }

    /** Bottom navigation-bar inset, 0 while the window insets are not available. */
    private static int navInset(Activity a) {
        // getRootWindowInsets() returns null while the decor view is not attached to a window,
        // which gives 0.
        WindowInsets wi = a.getWindow().getDecorView().getRootWindowInsets();
        return wi == null ? 0 : Compat.navBottom(wi);
    }

    /**
     * Returns null for an acceptable value and an error message otherwise. input() disables OK for
     * any non-null result but shows the message only on submit.
     */
    public interface Validator {
        String error(String v);
    }

    /**
     * Called only with a trimmed value the validator accepted. err is hidden at that point, so
     * setting its text alone shows nothing; showError() also reveals it.
     */
    public interface Submit {
        /** @param err error line for errors reported after submit */
        void submit(String value, Dialog d, TextView err);
    }

    /**
     * Sheet row data, read only by sheet(). icon is an image resource id, danger switches to error
     * colours, and run may be null.
     */
    public static final class SheetItem {
        final int icon;
        final String label;
        final boolean danger;
        final Runnable run;

        public SheetItem(int icon, String label, boolean danger, Runnable run) {
            this.icon = icon;
            this.label = label;
            this.danger = danger;
            this.run = run;
        }
    }

    /**
     * Button data for actions(). danger colours the label with the error colour, and run may be
     * null.
     */
    public static final class Action {
        final String label;
        final boolean danger;
        final Runnable run;

        public Action(String label, boolean danger, Runnable run) {
            this.label = label;
            this.danger = danger;
            this.run = run;
        }
    }
}
