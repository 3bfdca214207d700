/*
 * Computes the size of the finder surface: the width starts as the full screen width and the
 * height follows from a fixed height-to-width ratio. When that height would exceed the available
 * height, both values shrink together.
 */
package no.sollavan.nordlys.app;

/**
 * Mål for søkeflaten: bredde og høyde ut fra skjermbredden og et fast
 * høyde/bredde-forhold, begrenset av tilgjengelig høyde.
 *
 * <p>Klassen bruker ikke Android og kan testes som vanlig Java.</p>
 */
public final class FinderAspect {

    /** Høyde/bredde i stående oppsett. */
    public static final float PORTRAIT_H_OVER_W = 4f / 3f;

    /** Høyde/bredde i liggende oppsett. */
    public static final float LANDSCAPE_H_OVER_W = 3f / 4f;

    private FinderAspect() {}

    /**
     * Beregner flatens bredde og høyde gitt skjermbredden.
     *
     * @param screenW            skjermens bredde
     * @param landscape          liggende eller stående oppsett
     * @param availableH         tilgjengelig høyde; 0 eller mindre uten begrensning
     * @return [bredde, høyde]
     */
    public static int[] measure(int screenW, boolean landscape, int availableH) {
        if (screenW <= 0) return new int[] {0, Math.max(0, availableH)};
        float wantedHOverW = landscape ? LANDSCAPE_H_OVER_W : PORTRAIT_H_OVER_W;
        // Portrait example: a width of 1080 gives a height of round(1080 × 4/3) = 1440, and
        // landscape gives round(1080 × 0.75) = 810.
        int h = Math.round(screenW * wantedHOverW);
        int w = screenW;
        if (availableH > 0 && h > availableH) {
            // For høy: bruk hele den tilgjengelige høyden og krymp bredden etter forholdet.
            w = Math.round(availableH / wantedHOverW);
            if (w > screenW) w = screenW;
            if (w < 1) w = 1;
            h = availableH;
        }
        if (h < 1) h = 1;
        return new int[] {w, h};
    }
}
