/*
 * Turns a packed pixel array (one int per pixel, row-major, alpha ignored) into colour suggestions
 * for lights. dominant samples a sparse grid of non-dark pixels and clusters them with k-means,
 * seeded by farthest-point picks. It then orders the clusters by size, drops tiny or
 * near-duplicate ones, and returns hex strings. autoPicks box-averages the image down to a 60×80
 * grid, clusters it into ten colours, favours vivid and mutually distant clusters, and places each
 * one on a grid cell as a Pick. boost brightens and saturates a colour through hsv and hsvToRgb;
 * every method is static and keeps no state between calls.
 */
package no.sollavan.nordlys.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finn dominante farger i et bilde og gjør dem klare til lys: samplingsgitter,
 * k-means i RGB, mørkefilter, sortering etter antall med fargeavstand, samt
 * «mer-lys»-heving (HSV). Tar imot bildpunktene som et ARGB/RGB-array.
 */
public final class ImageColors {

    /** Samplingsgitter: slik mange som passer ned til dette. */
    private static final int MAX_SAMPLES = 4096;
    /** Bildpunkt under denne lysstyrken regnes som nesten svarte (ikke lys). */
    private static final int MIN_LUMA = 12;
    /** Fargene henger sammen hvis RGB-avstanden² er under dette. */
    private static final int MERGE_DIST2 = 28 * 28;
    /** Standard antall fargeforslag. */
    public static final int SUGGESTIONS = 6;
    public static final int DEFAULT_RADIUS = 3;
    public static final int SAMPLE_RADIUS = 2;

    private ImageColors() {}

    /** En foreslått farge: original + mer-lys-versjon som heks, posisjon 0..1. */
    public static final class Pick {
        public final String orig;
        public final String boosted;
        /**
         * x and y are the centre of the chosen cell in the 60×80 grid divided by the grid size, so
         * they lie strictly inside 0..1; cell 0 of 60 gives 0.5/60 ≈ 0.0083.
         */
        public final float x;
        public final float y;

        public Pick(String orig, String boosted, float x, float y) {
            this.orig = orig;
            this.boosted = boosted;
            this.x = x;
            this.y = y;
        }
    }

    /** Gjennomsnittlig RGB i en kvadratisk pikselrute rundt (x,y) med gitt radius. */
    public static int averageRgb(int[] pixels, int width, int height, int x, int y, int radius) {
        // This precondition is shared with dominant and autoPicks: the array must hold at least
        // width×height row-major pixels, otherwise IllegalArgumentException is thrown.
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
            throw new IllegalArgumentException("Bildpunkte ung\u00fcltig");
        }
        // The centre is clamped into the image rather than rejected, and a negative radius acts as
        // 0, meaning a single pixel.
        int cx = Math.max(0, Math.min(width - 1, x));
        int cy = Math.max(0, Math.min(height - 1, y));
        int r = Math.max(0, radius);
        long red = 0, green = 0, blue = 0;
        int n = 0;

        // Rows and columns outside the image are skipped, so at the corner (0,0) with radius 2
        // only a 3×3 block of 9 pixels is averaged instead of 25.
        for (int py = cy - r; py <= cy + r; py++) {
            if (py < 0 || py >= height) continue;

            int row = py * width;
            for (int px = cx - r; px <= cx + r; px++) {
                if (px < 0 || px >= width) continue;

                int color = pixels[row + px];
                // Channels are summed in longs so a very large radius cannot overflow the sums;
                // the alpha byte is never read.
                red += (color >> 16) & 0xFF;
                green += (color >> 8) & 0xFF;
                blue += color & 0xFF;
                n++;
            }
        }

        if (n == 0) {
            return 0;
        }

        red /= n;
        green /= n;
        blue /= n;
        return ((int) red << 16) | ((int) green << 8) | (int) blue;
    }

    /**
     * Masks off alpha and prints exactly six zero-padded uppercase hex digits, and Locale.ROOT
     * keeps the digits ASCII whatever the default locale is; 0xFF1A2B3C gives "1A2B3C" and 0xFF
     * gives "0000FF".
     */
    public static String hex(int rgb) {
        return String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF);
    }

    /**
     * Dominante farger, største først, maks {@code maxColors} (1..8), som
     * heksstrenger "RRGGBB". Mørke bildpunkter filtreres bort; samsvarer
     * fargene med hverandre under {@link #MERGE_DIST2} slås de sammen.
     */
    public static List<String> dominant(int[] pixels, int width, int height, int maxColors) {
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
            throw new IllegalArgumentException("Bildpunkte ung\u00fcltig");
        }
        // maxColors is forced into 1..8, so 0 becomes 1 and 20 becomes 8; it also sets the number
        // of k-means clusters.
        maxColors = Math.max(1, Math.min(8, maxColors));

        int[] samples = samples(pixels, width, height);
        // No pixel passed the darkness filter. A radius of max(width, height) around the middle
        // covers the whole image, so the single suggestion is the mean of all pixels.
        if (samples.length == 0) {
            // Nesten svart bilde: oppgi gjennomsnittlig RGB som reserveforslag.
            return List.of(hex(averageRgb(pixels, width, height, width / 2, height / 2, Math.max(width, height))));
        }
        // With no more samples than clusters there is nothing to cluster, so samples come back in
        // scan order with duplicates dropped and the list can be shorter than maxColors. This
        // branch also ensures initCenters below gets more samples than centres.
        if (samples.length <= maxColors) {
            List<String> out = new ArrayList<>();
            for (int c : samples) {
                String h = hex(c);
                if (!out.contains(h)) out.add(h);
            }
            return out;
        }

        int[] center = initCenters(samples, maxColors);
        int[] assign = new int[samples.length];
        int[] count = new int[maxColors];
        long[] sr = new long[maxColors];
        long[] sg = new long[maxColors];
        long[] sb = new long[maxColors];
        // k-means is capped at 12 passes. Each pass assigns every sample to the nearest centre by
        // squared RGB distance, with ties going to the lower index, then moves each centre to the
        // truncated mean of its samples.
        for (int it = 0; it < 12; it++) {
            java.util.Arrays.fill(count, 0);
            java.util.Arrays.fill(sr, 0L);
            java.util.Arrays.fill(sg, 0L);
            java.util.Arrays.fill(sb, 0L);
            boolean changed = false;
            for (int i = 0; i < samples.length; i++) {
                int px = samples[i];
                int best = Integer.MAX_VALUE, bi = 0;
                for (int k = 0; k < maxColors; k++) {
                    int d = dist2(px, center[k]);
                    if (d < best) {
                        best = d;
                        bi = k;
                    }
                }
                // assign starts as all zeros, so a sample that first lands in cluster 0 is never
                // counted as changed.
                if (assign[i] != bi) {
                    assign[i] = bi;
                    changed = true;
                }
                count[bi]++;
                sr[bi] += (px >> 16) & 0xFF;
                sg[bi] += (px >> 8) & 0xFF;
                sb[bi] += px & 0xFF;
            }
            // A cluster that received no samples keeps its previous centre instead of dividing by
            // zero.
            for (int k = 0; k < maxColors; k++)
                if (count[k] > 0)
                    center[k] = ((int) (sr[k] / count[k]) << 16) | ((int) (sg[k] / count[k]) << 8)
                            | (int) (sb[k] / count[k]);
            // The loop stops once no assignment moved, but never after the first pass: that pass
            // may report no change only because assign began at 0, while its centres have just
            // moved and need another assignment pass.
            if (!changed && it > 0) break;
        }

        // Sorter klyngene etter antall, og slå sammen nærtliggende farger.
        Integer[] order = new Integer[maxColors];
        for (int k = 0; k < maxColors; k++)
            order[k] = k;
        // Largest cluster comes first; Arrays.sort on objects is stable, so equal counts keep
        // cluster index order.
        java.util.Arrays.sort(order, (a, b) -> Integer.compare(count[b], count[a]));

        List<String> out = new ArrayList<>();
        int[] merged = new int[maxColors];
        int mergedN = 0;
        // Clusters smaller than 1/80 of the samples are ignored once something is kept. With 3948
        // samples the floor is 49, and with fewer than 160 samples it is 1; the size check below
        // means the largest cluster is always kept.
        int minCount = Math.max(1, samples.length / 80);
        for (int oi = 0; oi < maxColors; oi++) {
            int k = order[oi];
            if (count[k] < minCount && out.size() >= 1) continue;
            int c = center[k];
            boolean near = false;
            for (int i = 0; i < mergedN; i++)
                if (dist2(c, merged[i]) < MERGE_DIST2) {
                    near = true;
                    break;
                }
            if (near) continue;
            merged[mergedN++] = c;
            out.add(hex(c));
            if (out.size() >= maxColors) break;
        }
        if (out.isEmpty()) out.add(hex(center[order[0]]));
        return out;
    }

    /**
     * «Gjør den mer fremtredende»: heving i HSV. Umettet farge får farge, mørk
     * farge løftes til synlig lys, allerede lys og sterk farge blir bare litt
     * mer levende — tonen holdes der brukeren valgte den.
     */
    public static int boost(int rgb) {
        // The hue h passes through unchanged; only saturation and value are rewritten. The
        // branches are tried in order, so a colour matching an earlier one never reaches a later
        // one.
        float[] hsv = hsv(rgb);
        float h = hsv[0], s = hsv[1], v = hsv[2];
        float ns, nv;
        // Near-grey: saturation under 0.06 is zeroed, otherwise it is cut by 30%, and value is
        // raised to at least 0.70; grey (128,128,128) has v ≈ 0.502 and comes out as B3B3B3.
        if (s < 0.10f) {
            ns = s < 0.06f ? 0f : s * 0.7f;
            nv = Math.min(1f, Math.max(v, 0.55f) + 0.15f);
        } else if (v < 0.08f) {
            ns = Math.min(s, 0.45f);
            nv = 0.58f;
        } else if (s < 0.28f) {
            ns = s + 0.08f;
            nv = Math.min(1f, Math.max(v + 0.18f, 0.62f));
        } else {
            ns = Math.min(0.88f, s + (1f - s) * 0.18f);
            float floor = Math.max(v, 0.72f);
            nv = Math.min(1f, floor + (1f - floor) * 0.12f);
        }
        return hsvToRgb(h, ns, nv);
    }

    /** RGB → HSV; h i grader 0..360, s/v i 0..1. */
    public static float[] hsv(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float v = max;
        float s = max == 0 ? 0 : (max - min) / max;
        float h;
        float d = max - min;
        // Grey (max equal to min) gets hue 0. Otherwise the hue is measured from the largest
        // channel; with red largest, % 6 can leave a negative value, so (255,0,128) gives about
        // −30.1, and the lines below wrap it to about 329.9 and keep h under 360.
        if (d == 0) h = 0;
        else if (max == r) h = 60f * (((g - b) / d) % 6f);
        else if (max == g) h = 60f * (((b - r) / d) + 2f);
        else h = 60f * (((r - g) / d) + 4f);
        if (h < 0) h += 360f;
        return new float[] {h >= 360f ? h - 360f : h, s, v};
    }

    /** Korteste vinkelavstand mellom to fargetoner, 0..180. */
    public static float hueDelta(float a, float b) {
        // Inputs are reduced mod 360 first; 350 and 10 give 340, which is above 180, so the result
        // is 20.
        float d = Math.abs(a - b) % 360f;
        return d > 180f ? 360f - d : d;
    }

    /** Heksdelen "RRGGBB" for {@code boost(rgb)}. */
    public static String boostHex(int rgb) {
        return hex(boost(rgb));
    }

    /** {@link #boostHex(int)} fra heksfargestreng "#RRGGBB"/"RRGGBB". */
    public static String boostHex(String hexColor) {
        // Every '#' is removed, so both forms work. parseInt throws NumberFormatException on
        // non-hex text or on values above 7FFFFFFF such as FFFF0000; "#FF0000" returns "FF1F1F".
        return hex(boost(Integer.parseInt(hexColor.replace("#", ""), 16)));
    }

    /**
     * Standardforslaget: inntil tre levende toner spredt over ulike fargetoner,
     * hver posisjonert der fargen ligger mest samlet i bildet.
     */
    public static List<Pick> autoPicks(int[] pixels, int width, int height, int maxPicks) {
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height) {
            throw new IllegalArgumentException("Bildpunkte ung\u00fcltig");
        }
        // Gives at least one and at most three picks, whatever maxPicks is.
        int picks = Math.max(1, Math.min(3, maxPicks));

        // Ned til et lite nett → k-means på alle bildpunktene i nettet.
        int sw = 60, sh = 80;
        // Any input size is box-averaged to a fixed 60×80 grid, so clustering cost and the
        // position penalty below do not depend on resolution.
        int[] small = resizeBox(pixels, width, height, sw, sh);
        int[] px = new int[sw * sh];
        for (int i = 0; i < px.length; i++)
            px[i] = small[i] & 0xFFFFFF;
        // Ten clusters are formed over all 4800 grid cells. Unlike in dominant, dark cells are not
        // filtered beforehand; the score removes them instead.
        int k = 10;
        int[] center = initCenters(px, k);
        int[] assign = new int[px.length];
        int[] count = new int[k];
        long[] sr = new long[k], sg = new long[k], sb = new long[k];
        // This is the same k-means loop as in dominant, with up to 25 passes, and the it > 0 rule
        // exists for the same reason.
        for (int it = 0; it < 25; it++) {
            java.util.Arrays.fill(count, 0);
            java.util.Arrays.fill(sr, 0L);
            java.util.Arrays.fill(sg, 0L);
            java.util.Arrays.fill(sb, 0L);
            boolean changed = false;
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                int best = Integer.MAX_VALUE, bi = 0;
                for (int c = 0; c < k; c++) {
                    int d = dist2(p, center[c]);
                    if (d < best) {
                        best = d;
                        bi = c;
                    }
                }
                if (assign[i] != bi) {
                    assign[i] = bi;
                    changed = true;
                }
                count[bi]++;
                sr[bi] += (p >> 16) & 0xFF;
                sg[bi] += (p >> 8) & 0xFF;
                sb[bi] += p & 0xFF;
            }
            for (int c = 0; c < k; c++)
                if (count[c] > 0)
                    center[c] = ((int) (sr[c] / count[c]) << 16) | ((int) (sg[c] / count[c]) << 8)
                            | (int) (sb[c] / count[c]);
            if (!changed && it > 0) break;
        }

        // Poeng = størrelse × levende farge × ikke-mørk: gråtoner/mørk stein
        // faller bort. Spredt utvalg av levende toner først, av det som er igjen
        // fylles opp på vekt.
        double[] sat = new double[k], val = new double[k], sc = new double[k];
        for (int c = 0; c < k; c++) {
            int r = (center[c] >> 16) & 0xFF, g = (center[c] >> 8) & 0xFF, b = center[c] & 0xFF;
            int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
            // These match the s and v that hsv would give for the centre colour.
            sat[c] = mx == 0 ? 0 : (mx - mn) / (double) mx;
            val[c] = mx / 255.0;
            // Clusters with saturation at most 0.25 or value at most 0.2 (greys, near-black) score
            // exactly 0.
            double alive = (sat[c] > 0.25 && val[c] > 0.2) ? 1.0 : 0.0;
            // Score grows with the square root of size but with the square of saturation: 400
            // cells at (200,50,50) have sat 0.75 and val ≈ 0.784, giving 20 × 0.5625 × 0.784 ≈
            // 8.8.
            sc[c] = Math.sqrt(count[c]) * sat[c] * sat[c] * val[c] * alive;
        }
        Integer[] order = new Integer[k];
        for (int c = 0; c < k; c++)
            order[c] = c;
        java.util.Arrays.sort(order, (a, b) -> Double.compare(sc[b], sc[a]));
        List<Integer> sel = new ArrayList<>();
        for (int i = 0; i < k && sel.size() < picks; i++) {
            int c = order[i];
            // The top-scoring cluster is always taken, even with score 0, because farEnough passes
            // for an empty selection. Later zero-score clusters are skipped, and vivid ones are
            // kept only if they are more than 90 away in RGB from every pick.
            if (sc[c] <= 0 && !sel.isEmpty()) continue;
            if (farEnough(center, sel, c, 90)) sel.add(c);
        }
        // Fyll opp med de største gjenværende klyngene (nokså distinkte).
        Integer[] bySize = new Integer[k];
        for (int c = 0; c < k; c++)
            bySize[c] = c;
        // Remaining slots go by size weighted by saturation plus 0.3, so 1000 grey cells (300)
        // rank below 500 cells at saturation 0.5 (400); the distance floor here is the looser 60.
        java.util.Arrays.sort(bySize, (a, b) -> Double.compare(count[b] * (sat[b] + 0.3), count[a] * (sat[a] + 0.3)));
        for (int i = 0; i < k && sel.size() < picks; i++) {
            int c = bySize[i];
            if (sel.contains(c)) continue;
            if (farEnough(center, sel, c, 60)) sel.add(c);
        }
        if (sel.isEmpty()) sel.add(order[0]);

        // Posisjon: punktet i nettet som ligner mest på klyngefargen, med et
        // straffeledd for avstand fra bildets sentrum.
        List<Pick> out = new ArrayList<>();
        for (int c : sel) {
            int cc = center[c];
            int bx = 0, by = 0;
            double best = Double.MAX_VALUE;
            for (int y = 0; y < sh; y++)
                for (int x = 0; x < sw; x++) {
                    // Each cell costs its squared RGB distance to the cluster colour plus half its
                    // squared distance in cells from the grid centre. The cheapest cell wins, and
                    // on ties the first one scanned is kept.
                    double d = dist2(small[y * sw + x] & 0xFFFFFF, cc);
                    double cx = x - sw / 2.0, cy = y - sh / 2.0;
                    // The corner cell (0,0) is 30 and 40 cells off-centre, which adds
                    // (900+1600)×0.5 = 1250, as much as a colour error of about 35.
                    d += (cx * cx + cy * cy) * 0.5;
                    if (d < best) {
                        best = d;
                        bx = x;
                        by = y;
                    }
                }
            out.add(new Pick(hex(cc), hex(boost(cc)), (bx + 0.5f) / sw, (by + 0.5f) / sh));
            if (out.size() >= picks) break;
        }
        return out;
    }

    /**
     * Returns true only if cluster c is more than minDist (Euclidean RGB) from every selected
     * centre; an empty selection always passes.
     */
    private static boolean farEnough(int[] center, List<Integer> sel, int c, int minDist) {
        for (int s : sel)
            if (Math.sqrt(dist2(center[c], center[s])) <= minDist) return false;
        return true;
    }

    /** Tar til gjennomsnittet av originalutsnittet, sammenlignbart på tvers av oppløsning. */
    public static int[] resizeBox(int[] src, int sw, int sh, int dw, int dh) {
        // There is no size check here, so src must hold at least sw×sh pixels. Output cells hold
        // RGB only, with alpha dropped, and each channel is a truncated mean.
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            // Output row y covers source rows y0 up to y1, with y1 excluded. Shrinking 1080 rows
            // to 80 gives [0,13) and then [13,27); when enlarging, y0+1 keeps at least one row, so
            // source rows repeat.
            int y0 = y * sh / dh, y1 = Math.max(y0 + 1, (y + 1) * sh / dh);
            for (int x = 0; x < dw; x++) {
                int x0 = x * sw / dw, x1 = Math.max(x0 + 1, (x + 1) * sw / dw);
                long r = 0, g = 0, b = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy++)
                    for (int xx = x0; xx < x1; xx++) {
                        int p = src[yy * sw + xx];
                        r += (p >> 16) & 0xFF;
                        g += (p >> 8) & 0xFF;
                        b += p & 0xFF;
                        n++;
                    }
                if (n == 0) n = 1;
                out[y * dw + x] = ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
            }
        }
        return out;
    }

    private static int hsvToRgb(float h, float s, float v) {
        // c is the chroma, x the middle component, and m the offset added to all three channels.
        float c = v * s, x = c * (1 - Math.abs((h / 60f) % 2 - 1)), m = v - c;
        float r, g, b;
        // floor followed by % 6 maps h to a 60° sector 0..5: h = 360 falls back to sector 0, and a
        // negative h is shifted up by 6.
        int sector = (int) Math.floor(h / 60f) % 6;
        if (sector < 0) sector += 6;
        switch (sector) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        // Channels are rounded to 0..255 when s and v are in 0..1; 0.12 × 255 = 30.6 rounds to 31.
        return (Math.round((r + m) * 255) << 16) | (Math.round((g + m) * 255) << 8)
                | Math.round((b + m) * 255);
    }

    /** Jevnt spredte lyse bildpunkter (utelatt mørke/nesten-svarte). */
    private static int[] samples(int[] pixels, int width, int height) {
        int total = width * height;
        // step is the ceiling of sqrt(total/4096). 1920×1080 = 2,073,600 pixels gives sqrt(506.25)
        // = 22.5 and step 23, visiting 84×47 = 3948 pixels; images with at most 4096 pixels use
        // every pixel.
        int step = total > MAX_SAMPLES ? (int) Math.ceil(Math.sqrt((double) total / MAX_SAMPLES)) : 1;
        // (width/step+1) × (height/step+1) is an upper bound on the pixels visited, so buf cannot
        // overflow.
        int[] buf = new int[(width / step + 1) * (height / step + 1)];
        int n = 0;
        for (int y = 0; y < height; y += step) {
            int row = y * width;
            for (int x = 0; x < width; x += step) {
                int p = pixels[row + x] & 0xFFFFFF;
                // This is a weighted luma with weights 3, 6 and 1 summing to 10, compared against
                // 120, which means brightness 12 on a 0..255 scale. (10,10,10) gives 100 and is
                // dropped, while pure blue gives 255 and is kept.
                int l = ((p >> 16) & 0xFF) * 3 + ((p >> 8) & 0xFF) * 6 + (p & 0xFF);
                if (l >= MIN_LUMA * 10) buf[n++] = p;
            }
        }
        return n == buf.length ? buf : java.util.Arrays.copyOf(buf, n);
    }

    /** Avstandsviktet (k-means++-lignende) oppstartssenter. */
    private static int[] initCenters(int[] samples, int k) {
        // Seeding is deterministic farthest-point: the first sample is the first centre, and each
        // next centre is the sample farthest from its nearest chosen centre. This needs at least
        // one sample.
        int[] center = new int[k];
        center[0] = samples[0];
        int[] minD = new int[samples.length];
        java.util.Arrays.fill(minD, Integer.MAX_VALUE);
        for (int c = 1; c < k; c++) {
            int last = center[c - 1], bestI = 0, bestD = -1;
            for (int i = 0; i < samples.length; i++) {
                int d = dist2(samples[i], last);
                // minD holds each sample's distance to its nearest centre so far, so only the
                // newest centre is measured each round. Ties go to the lowest index, and if all
                // samples are equal every centre is samples[0].
                if (d < minD[i]) minD[i] = d;
                if (minD[i] > bestD) {
                    bestD = minD[i];
                    bestI = i;
                }
            }
            center[c] = samples[bestI];
        }
        return center;
    }

    /**
     * Squared Euclidean distance on the RGB bytes, ignoring alpha; the maximum, 3×255² = 195075,
     * fits in an int.
     */
    private static int dist2(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return dr * dr + dg * dg + db * db;
    }
}
