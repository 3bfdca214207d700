/*
 * A rounded card shows a static poster in one ImageView and, when the assets have an animation and
 * SetupClips.canAnimate() allows it, decodes that animation into the same ImageView and plays it
 * before going back to the poster. bind() is the entry point. It retires any live drawable, picks
 * the first poster id that yields a non-empty drawable, decides whether the card is live, wires
 * tap handling and starts playback. startAnim, showPoster and stopAnim swap the ImageView between
 * poster and animation. The gen counter ties each end callback to the drawable that registered it.
 * pause, resume and release give the host control, and detaching always releases.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Outline;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import no.sollavan.nordlys.R;
import no.sollavan.nordlys.app.SetupClips;

/**
 * One-shot clip viewport card.
 *
 * Poster-first: the static poster is loaded through setImageResource and validated by its
 * intrinsic size. The animation plays with a repeat count of 2, then the card returns to the
 * static poster; a tap replays it. contentDescription carries the alt text. Anything the
 * animation cannot decode stays on the poster; animation failure never blocks setup.
 */
public final class SetupClipView extends FrameLayout {

    /**
     * Every diagnostic in this class logs at warning level under this tag.
     */
    private static final String TAG = "NordlysClip";

    /**
     * The only child, and it holds either the poster or the live AnimatedImageDrawable, never
     * both, because startAnim installs the animation into it.
     */
    private final ImageView poster;

    /**
     * Set by the last bind. It is null before any bind or after bind(null), and startAnim,
     * showPoster and hideEmpty read their resource ids from it.
     */
    private SetupClips.Assets assets;
    /**
     * Non-null only between a successful startAnim and the next stopAnim. ended is the callback
     * registered on this same drawable, kept so stopAnim can unregister it.
     */
    private AnimatedImageDrawable anim;
    private Animatable2.AnimationCallback ended;
    /**
     * Set true only by startAnim once playback is set up. Every stopAnim, release and the end
     * callback clear it, and pause leaves it, which is how resume knows to restart.
     */
    private boolean wantPlay;
    /** Bumped on every stop so a late-delivered onAnimationEnd from a dead drawable is inert. */
    private int gen;
    /** True between pause and the next resume or stop, so the end fired by pausing is inert. */
    private boolean paused;

    /**
     * The outline radius is recomputed from the current size whenever the outline is requested, so
     * the poster and the animation both get rounded corners at any size.
     */
    public SetupClipView(Context context) {
        super(context);
        setTag("setup_clip");
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline out) {
                out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), T.dp(v.getContext(), 28.0F));
            }
        });

        poster = new ImageView(context);
        poster.setTag("setup_clip_poster");
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The card itself carries the content description, so the child is kept out of the
        // accessibility tree to avoid a second, unlabelled node.
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(poster, new FrameLayout.LayoutParams(-1, -1));
    }

    // --- binding ----------------------------------------------------------------------------

    public void bind(SetupClips.Assets a) {
        // Stopping first retires the previous clip's drawable and bumps gen before assets is
        // replaced, so the old animation cannot keep running or end onto the new clip.
        stopAnim();
        assets = a;
        // Null or unusable assets hide the whole card (GONE) rather than leaving an empty frame.
        if (a == null || !a.usable()) {
            hideEmpty("unusable");
            return;
        }
        // The card is hidden only when no poster decodes and no animation can run. For example, a
        // clip with an animation but no valid poster, on a device where canAnimate is false,
        // disappears.
        boolean poster42 = applyPoster(a);
        boolean live = a.hasAnim() && SetupClips.canAnimate();
        if (!poster42 && !live) {
            hideEmpty("no poster");
            return;
        }
        if (poster42) {
            setBackgroundColor(getContext().getColor(R.color.sky_bg));
            poster.setVisibility(VISIBLE);
        } else {
            // Animation-only card: no surface and no poster until startAnim installs the
            // live drawable.
            setBackgroundColor(Color.TRANSPARENT);
            poster.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
        // Alt text always rides contentDescription, with or without an animation.
        setContentDescription(a.altId != 0 ? getContext().getString(a.altId) : null);
        // Tap and focus are given only to live cards. updateA11y at the end applies the same rule
        // and adds button semantics.
        setClickable(live);
        setFocusable(live);
        setOnClickListener(live ? v -> onTap() : null);
        Log.w(TAG, "bind key=" + a.key + " animId=" + a.animId + " posterId=" + a.posterId
                + " fallbackId=" + a.posterFallbackId + " hasPoster=" + poster42
                + " motion=" + live
                + " sdk=" + Build.VERSION.SDK_INT + " pkg=" + getContext().getPackageName());
        // Live cards start playing as soon as they are bound. Below API 28, which lacks
        // ImageDecoder and AnimatedImageDrawable, a clip with an animation keeps its poster and
        // only logs.
        if (live) {
            startAnim();
        } else if (a.hasAnim() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.w(TAG, "sdk " + Build.VERSION.SDK_INT + " < 28, poster only key=" + a.key);
        }
        updateA11y();
    }

    /**
     * Tries each id from a.posterIds() in order and returns true at the first drawable with
     * positive intrinsic width and height. If the first id throws or decodes to 0x0, the next is
     * tried. It returns false with the ImageView cleared when none qualifies, including an empty
     * id list.
     */
    private boolean applyPoster(SetupClips.Assets a) {
        // A successful setImageResource does not prove a usable drawable: validate by intrinsic
        // size and fall over to the next poster id.
        poster.setImageDrawable(null);
        for (int id : a.posterIds()) {
            try {
                poster.setImageResource(id);
            } catch (RuntimeException e) {
                // Missing / unreadable resource. Poster failure is never setup-fatal.
                Log.w(TAG, "poster load failed id=" + id + " key=" + a.key, e);
                poster.setImageDrawable(null);
                continue;
            }
            android.graphics.drawable.Drawable d = poster.getDrawable();
            int w = d == null ? 0 : d.getIntrinsicWidth();
            int h = d == null ? 0 : d.getIntrinsicHeight();
            if (d != null && w > 0 && h > 0) {
                Log.w(TAG, "poster ok id=" + id + " key=" + a.key + " intrinsic=" + w + "x" + h);
                return true;
            }
            Log.w(TAG, "poster decode empty id=" + id + " key=" + a.key
                    + " intrinsic=" + w + "x" + h);
            // The zero-sized drawable is dropped before the next id so it is not left showing if
            // the loop runs out.
            poster.setImageDrawable(null);
        }
        return false;
    }

    /**
     * Puts the card in its fully inert state: no drawable, no surface, no click or focus. assets
     * is kept, so key() still reports the hidden clip.
     */
    private void hideEmpty(String why) {
        Log.w(TAG, "hiding empty clip: " + why + (assets == null ? "" : " key=" + assets.key));
        stopAnim();
        // A hidden card holds no bitmap and no surface.
        poster.setImageDrawable(null);
        poster.setVisibility(GONE);
        setBackgroundColor(Color.TRANSPARENT);
        setVisibility(GONE);
        setOnClickListener(null);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * False after pause, after the end callback, and on poster-only cards.
     */
    public boolean isPlaying()        { return anim != null && anim.isRunning(); }
    /** True when the card has no live animation and is not meant to play. */
    public boolean posterOnly()       { return anim == null && !wantPlay; }
    public String key()               { return assets == null ? null : assets.key; }
    /** The live drawable, or null on a poster-only card. */
    public AnimatedImageDrawable animation() { return anim; }

    // --- lifecycle --------------------------------------------------------------------------

    /** Stops a running animation without clearing it. */
    public void pause() {
        // anim and wantPlay are kept, so a later resume restarts this same drawable. Stopping only
        // a running drawable avoids a needless accessibility refresh.
        if (anim != null && anim.isRunning()) {
            paused = true;
            anim.stop();
            updateA11y();
        }
    }

    public void resume() {
        // Does nothing once the clip has ended, been tapped off, been released or never started,
        // because each of those paths clears wantPlay or anim.
        if (!wantPlay || anim == null) {
            return;
        }
        paused = false;
        try {
            if (!anim.isRunning()) {
                anim.start();
            }
        } catch (RuntimeException e) {
            // Fall back to the static poster rather than leave a blank card.
            Log.w(TAG, "resume failed", e);
            // showPoster runs stopAnim, which clears anim and wantPlay, so later resume calls
            // become no-ops until a tap or bind.
            showPoster();
            return;
        }
        updateA11y();
    }

    /** Drops the live drawable and falls back to the poster. */
    public void release() {
        wantPlay = false;
        stopAnim();
        // The card is left on its poster (if one decodes) with no drawable, so only a tap or a new
        // bind plays again.
        showPoster();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing before super stops the animation and queues the callback unregistration while
        // the view is still attached.
        release();
        super.onDetachedFromWindow();
    }

    // --- sizing -----------------------------------------------------------------------------

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // 4:5 card, width-bound. Fixed size, never content-measured.
        int side = T.dp(getContext(), 280.0F);
        // The width is the smaller of the fixed size and the offered width, and hSpec is ignored.
        // An offered 200 px below the fixed size gives 200x250. Integer division truncates, so 201
        // gives 251.
        int maxW = MeasureSpec.getSize(wSpec);
        if (maxW > 0) {
            side = Math.min(side, maxW);
        }
        int h = side * 5 / 4;
        super.onMeasure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    // Logs the real on-screen geometry once per layout change.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Logs only when the bounds changed and the view has a width, so repeated layouts with the
        // same bounds stay quiet.
        if (!changed || getWidth() <= 0) {
            return;
        }
        android.graphics.drawable.Drawable d = poster.getDrawable();
        int iw = d == null ? 0 : d.getIntrinsicWidth();
        int ih = d == null ? 0 : d.getIntrinsicHeight();
        Log.w(TAG, "layout key=" + (assets == null ? "-" : assets.key)
                + " parent=" + getWidth() + "x" + getHeight()
                + " poster=" + poster.getWidth() + "x" + poster.getHeight()
                + " measured=" + poster.getMeasuredWidth() + "x" + poster.getMeasuredHeight()
                + " intrinsic=" + iw + "x" + ih
                + " vis=" + poster.getVisibility() + " alpha=" + poster.getAlpha()
                + " scale=" + poster.getScaleType() + " running=" + isPlaying()
                + " night=" + T.isNight(getContext()));
    }

    // --- play / poster switching ------------------------------------------------------------

    private void onTap() {
        // A tap while playing returns to the poster. Otherwise (not started, paused or ended),
        // startAnim decodes the animation afresh, so a paused clip restarts from the beginning
        // instead of resuming.
        if (isPlaying()) {
            wantPlay = false;
            showPoster();
        } else {
            startAnim();
        }
        updateA11y();
    }

    private void startAnim() {
        // Repeats bind's liveness test, so a tap or a later call on a card that cannot animate
        // does nothing.
        if (assets == null || !assets.hasAnim() || !SetupClips.canAnimate()) {
            return;
        }
        stopAnim();
        // stopAnim has already bumped gen. Incrementing again and capturing the value gives this
        // drawable's callback a generation that any later stopAnim will invalidate.
        final int myGen = ++gen;
        try {
            ImageDecoder.Source src = ImageDecoder.createSource(getResources(), assets.animId);
            android.graphics.drawable.Drawable d = ImageDecoder.decodeDrawable(src);
            // A still image decodes to a plain drawable. The poster is redrawn and anim stays
            // null, so the card behaves as poster-only.
            if (!(d instanceof AnimatedImageDrawable)) {
                // Not animated: stay on the static poster.
                Log.w(TAG, "not animated, staying on poster key=" + assets.key
                        + " type=" + d.getClass().getName());
                applyPoster(assets);
                poster.setVisibility(VISIBLE);
                return;
            }
            AnimatedImageDrawable ad = (AnimatedImageDrawable) d;
            anim = ad;
            // On end the card returns to the static poster.
            ad.setRepeatCount(2);
            ended = new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(android.graphics.drawable.Drawable drawable) {
                    if (myGen != gen) {
                        return; // a newer play / stop superseded this drawable
                    }
                    if (paused || (anim != null && anim.isRunning())) {
                        return; // end fired by pause; resume restarts this drawable
                    }
                    wantPlay = false;
                    Log.w(TAG, "anim ended, poster key="
                            + (assets == null ? "-" : assets.key));
                    showPoster();
                    updateA11y();
                }
            };
            // The callback is registered and the drawable installed before start(), so the end of
            // even a very short animation is caught.
            ad.registerAnimationCallback(ended);
            poster.setImageDrawable(ad);
            poster.setVisibility(VISIBLE);
            // A previously hidden or animation-only card restores its surface here.
            setBackgroundColor(getContext().getColor(R.color.sky_bg));
            setVisibility(VISIBLE);
            wantPlay = true;
            ad.start();
            Log.w(TAG, "anim start key=" + assets.key + " animId=" + assets.animId
                    + " repeats=2 intrinsic="
                    + ad.getIntrinsicWidth() + "x" + ad.getIntrinsicHeight());
        } catch (IOException | RuntimeException e) {
            // Malformed / undecodable: static poster only.
            Log.w(TAG, "anim decode failed, staying on poster key="
                    + (assets == null ? "-" : assets.key), e);
            // If anything threw after anim was assigned, this clears it and bumps gen, so a
            // registered callback stays inert.
            stopAnim();
            if (assets != null) {
                applyPoster(assets);
            }
            poster.setVisibility(VISIBLE);
        }
    }

    /** Swap back to the static poster and clear any live drawable. */
    private void showPoster() {
        stopAnim();
        // With no decodable poster, the ImageView is left empty (applyPoster cleared it), and
        // visibility and background stay as they were.
        if (assets != null && applyPoster(assets)) {
            poster.setVisibility(VISIBLE);
            // Restore the surface a hidden or animation-only card may have cleared.
            setBackgroundColor(getContext().getColor(R.color.sky_bg));
        }
        updateA11y();
    }

    private void stopAnim() {
        // Fields are cleared before the drawable is stopped, so isPlaying reads false even if stop
        // throws. Because gen is bumped first, an end callback triggered by stop returns early
        // instead of re-entering showPoster.
        wantPlay = false;
        paused = false;
        gen++;
        AnimatedImageDrawable old = anim;
        Animatable2.AnimationCallback cb = ended;
        anim = null;
        ended = null;
        if (old == null) {
            return;
        }
        try {
            if (old.isRunning()) {
                old.stop();
            }
        } catch (RuntimeException ignored) {
            // already finalized
        }
        // Unregistration is deferred to a posted runnable; a queued end callback finds gen
        // already bumped and stays inert.
        post(() -> {
            // The runnable uses the captured locals, not the fields, so it unregisters the retired
            // callback even if a new animation has been installed by then.
            if (cb != null) {
                try {
                    old.unregisterAnimationCallback(cb);
                } catch (RuntimeException ignored) {
                    // old drawable already detached
                }
            }
        });
    }

    // --- accessibility ----------------------------------------------------------------------

    private void updateA11y() {
        // Only an animation-backed card wears button semantics; a failed/absent clip is a static
        // picture and must not announce actions it cannot perform.
        boolean live = assets != null && assets.hasAnim() && SetupClips.canAnimate();
        // Liveness comes from assets, not from anim, so a live card keeps button semantics while
        // paused or after its clip has ended, and a tap then replays it.
        setClickable(live);
        setFocusable(live);
        if (!live) {
            setAccessibilityDelegate(null);
            return;
        }
        // A fresh delegate is set on each call. The label is chosen when the node is built:
        // setup_clip_pause while playing, setup_clip_replay otherwise.
        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                int label = isPlaying() ? R.string.setup_clip_pause : R.string.setup_clip_replay;
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_CLICK, getContext().getString(label)));
            }
        });
    }
}
