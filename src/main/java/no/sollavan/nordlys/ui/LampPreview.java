/*
 * Renders still bitmaps of a lamp spec through LampView and keeps them in one shared cache, so
 * repeated requests for the same spec and size reuse a single bitmap.
 */
package no.sollavan.nordlys.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import no.sollavan.nordlys.core.CustomRecipes;

/** Cached still previews of lamp recipes, keyed by spec and size. */
public final class LampPreview {
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(16);

    private LampPreview() {}

    public static Bitmap get(Context context, SkyPainter.Spec spec, int width, int height) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        String key = spec.key() + "|m|" + w + "x" + h;
        Bitmap cached = CACHE.get(key);
        // A cached bitmap that has since been recycled counts as a miss, so it is rendered again
        // and replaces the stale entry.
        if (cached != null && !cached.isRecycled()) return cached;
        Bitmap rendered = LampView.bitmap(context, spec, w, h, true,
                spec.customId != null ? CustomRecipes.stillSec(spec.customId) : 2.4f, true);
        CACHE.put(key, rendered);
        return rendered;
    }
}
