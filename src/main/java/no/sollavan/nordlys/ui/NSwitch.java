/*
 * An on/off switch drawn in code from T's tokens: a pill track with a round thumb, PRIMARY when
 * on, outlined when off. A tap flips the state and tells the listener; setChecked only sets it
 * and stays silent, so screens can mirror stored values without feeding them back. The view
 * measures a 48 dp touch height around the 32 dp track and reports itself as a switch to
 * accessibility services.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Switch;

/** Two-state switch; the listener hears user toggles only. */
public final class NSwitch extends View {

    /** Called after a tap changed the state. */
    public interface Listener {
        void onToggle(boolean on);
    }

    private boolean checked;
    private Listener listener;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NSwitch(Context c) {
        super(c);
        setClickable(true);
        setFocusable(true);
        T.focusRing(this, 999f);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /** Sets the state without calling the listener. */
    public void setChecked(boolean on) {
        if (checked == on) return;
        checked = on;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override public boolean performClick() {
        checked = !checked;
        invalidate();
        // The click listener and sound run first through super; the new state is then reported.
        boolean handled = super.performClick();
        if (listener != null) listener.onToggle(checked);
        return handled;
    }

    @Override protected void onMeasure(int ws, int hs) {
        setMeasuredDimension(T.dp(getContext(), 60), T.dp(getContext(), 48));
    }

    @Override protected void onDraw(Canvas canvas) {
        Context c = getContext();
        float w = T.dp(c, 52), h = T.dp(c, 32);
        float left = (getWidth() - w) / 2f, top = (getHeight() - h) / 2f;
        float r = h / 2f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(checked ? T.PRIMARY : T.SURFACE_HIGH);
        canvas.drawRoundRect(left, top, left + w, top + h, r, r, p);
        if (!checked) {
            // The off track carries a 2 dp outline, drawn inside its bounds.
            float s = T.dp(c, 2);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(s);
            p.setColor(T.OUTLINE);
            canvas.drawRoundRect(left + s / 2, top + s / 2, left + w - s / 2, top + h - s / 2,
                    r - s / 2, r - s / 2, p);
        }
        // The thumb grows from 8 dp to 12 dp radius when on and sits at the far end of the track.
        float tr = T.dp(c, checked ? 12 : 8);
        float cx = checked ? left + w - r : left + r;
        p.setStyle(Paint.Style.FILL);
        p.setColor(checked ? T.ON_PRIMARY : T.OUTLINE);
        canvas.drawCircle(cx, top + r, tr, p);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(Switch.class.getName());
        info.setCheckable(true);
        info.setChecked(checked);
    }
}
