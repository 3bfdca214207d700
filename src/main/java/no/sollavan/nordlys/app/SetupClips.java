/*
 * Decides which setup clip, poster and description to show for a setup step. The step is first
 * mapped to a key, and keysToTry expands a "b" key into the key and its base. resolve then looks
 * up the resources by generated name with getIdentifier, taking the first key that has an
 * animation or a poster. Assets carries the resulting ids, with 0 for any resource that is absent.
 * canAnimate tells callers whether to play the animation at all.
 */
package no.sollavan.nordlys.app;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Build;

import java.util.function.Predicate;

/** Aufloesung der Setup-Animationen, Poster und Beschreibungen je Setup-Schritt.
 *
 *  Schluessel "1" bis "5"; ein {@code b} am Ende bezeichnet eine Variante, die
 *  auf den Schluessel ohne {@code b} zurueckfaellt. */
public final class SetupClips {

    /** Ab dieser Plattform-Version wird animiert. */
    public static final int MIN_ANIM_SDK = 28;

    public static final int MAX_LOOPS = 3;
    public static final int RADIUS_DP = 28;
    public static final int MAX_WIDTH_DP = 280;

    private SetupClips() {}

    /** Ueberschreibung fuer Tests; {@code null} = Systemwert. */
    public static Boolean motionOverride = null;

    public static boolean motionEnabled() {
        if (motionOverride != null) return motionOverride;
        // areAnimatorsEnabled reports false when the system animator duration scale is set to
        // zero.
        return ValueAnimator.areAnimatorsEnabled();
    }

    public static boolean canAnimate() {
        // Example: on SDK 27 this is false even with animations enabled.
        return Build.VERSION.SDK_INT >= MIN_ANIM_SDK && motionEnabled();
    }

    /** Schritt → Clip-Schluessel. */
    public static String preferredKey(SetupFlow.Step step) {
        if (step == null) return null;
        // DONE shares key "4" with GUIDE_HOME; any other step gets null, and resolve then finds
        // nothing.
        switch (step) {
            case GUIDE_AP:      return "1";
            case GUIDE_WIFI:    return "2b";
            case CONNECT:       return "2";
            case GUIDE_PAGE:    return "3b";
            case CREDENTIALS:   return "3";
            case GUIDE_HOME:    return "4";
            case DONE:          return "4";
            case FAILED:        return "5";
            default:            return null;
        }
    }

    /** Fallkette: "3b" faellt auf "3" zurueck. */
    public static String[] keysToTry(String preferred) {
        if (preferred == null || preferred.isEmpty()) return new String[0];
        // A length above 1 is required so that "b" alone is not trimmed to an empty key; "2b"
        // yields {"2b", "2"}.
        if (preferred.length() > 1 && preferred.endsWith("b"))
            return new String[] { preferred, preferred.substring(0, preferred.length() - 1) };
        return new String[] { preferred };
    }

    /** Erster Schluessel, fuer den {@code exists} zutrifft (oder null). */
    public static String resolveKey(String preferred,
                                    Predicate<String> exists) {
        if (exists == null) return null;
        // Keys are tested in order, so the variant wins over its base whenever both exist.
        for (String k : keysToTry(preferred)) if (exists.test(k)) return k;
        return null;
    }

    public static String themeSuffix(boolean dark) { return dark ? "dark" : "light"; }

    public static String rawName(String key, boolean dark) {
        // Example: key "3b" in dark mode gives "setup_clip3b_dark", its poster
        // "setup_clip3b_dark_poster" and the PNG poster "setup_clip3b_dark_poster_png".
        return "setup_clip" + key + "_" + themeSuffix(dark);
    }

    public static String posterName(String key, boolean dark) {
        return rawName(key, dark) + "_poster";
    }

    public static String posterPngName(String key, boolean dark) {
        return rawName(key, dark) + "_poster_png";
    }

    /** Name der Beschreibung (String-Ressource) zum Clip. */
    public static String altName(String key) {
        return "setup_clip" + key + "_cd";
    }

    public static Assets resolve(Resources res, SetupFlow.Step step, boolean dark) {
        return resolve(res, ResPkg.of(res), step, dark);
    }

    public static Assets resolve(Resources res, String pkg,
                                 SetupFlow.Step step, boolean dark) {
        // pkg is null when ResPkg could not determine it, and then nothing is resolved.
        if (res == null || pkg == null) return null;
        for (String k : keysToTry(preferredKey(step))) {
            int raw = res.getIdentifier(rawName(k, dark), "raw", pkg);
            int pngPoster = res.getIdentifier(posterPngName(k, dark), "drawable", pkg);
            int drawPoster = res.getIdentifier(posterName(k, dark), "drawable", pkg);
            /** Das PNG-Poster hat Vorrang. */
            int poster = pngPoster != 0 ? pngPoster : drawPoster;
            /** Ersatz-Poster nur, wenn beide vorhanden sind. */
            int fallback = (pngPoster != 0 && drawPoster != 0) ? drawPoster : 0;
            // A key with neither an animation nor a poster moves on to the next key even if a
            // description exists for it.
            if (raw == 0 && poster == 0) continue;
            // The description search starts from the matched key, so after falling back to "3" it
            // never looks at "3b".
            int alt = altId(res, pkg, k);
            return new Assets(k, raw, poster, fallback, alt);
        }
        return null;
    }

    /** Beschreibung zum Schluessel, mit derselben Fallkette. */
    static int altId(Resources res, String pkg, String key) {
        for (String k : keysToTry(key)) {
            int id = res.getIdentifier(altName(k), "string", pkg);
            if (id != 0) return id;
        }
        return 0;
    }

    public static final class Assets {
        /** IDs sind jeweils 0, wenn die Ressource fehlt. */
        public final String key;
        public final int animId;               /** {@code R.raw.*} **/
        public final int posterId;
        public final int posterFallbackId;
        public final int altId;                /** {@code R.string.*} **/

        public Assets(String key, int animId, int posterId, int posterFallbackId, int altId) {
            this.key = key;
            this.animId = animId;
            this.posterId = posterId;
            this.posterFallbackId = posterFallbackId;
            this.altId = altId;
        }

        public boolean hasAnim() { return animId != 0; }
        public boolean hasPoster() { return posterId != 0 || posterFallbackId != 0; }
        public boolean usable() { return hasAnim() || hasPoster(); }

        /** Poster-IDs in Reihenfolge, ohne Nullen und Doppelte. */
        public int[] posterIds() {
            // The fallback is only listed when it is non-zero and differs from the main poster; a
            // fallback without a main poster yields just the fallback.
            if (posterFallbackId != 0 && posterFallbackId != posterId)
                return posterId != 0
                        ? new int[] { posterId, posterFallbackId }
                        : new int[] { posterFallbackId };
            return posterId != 0 ? new int[] { posterId } : new int[0];
        }
    }
}
