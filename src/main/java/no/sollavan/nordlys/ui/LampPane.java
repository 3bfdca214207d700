/*
 * Fixed lamp-outline data: a start point and a list of six-float rows, each read as three x,y
 * pairs. Each row's last pair is where the next row begins; for example, the first row ends at
 * (2.8337, 15.9719), which is where the second row continues. The last row ends at (END_X, 0), the
 * same y as START_Y. The private constructor keeps the class from being instantiated, so its
 * members are used only through static access.
 */
package no.sollavan.nordlys.ui;

/** Lamp outline geometry: a path starting at (START_X, START_Y) made of the
 *  rows in {@link #SEGMENTS}, each holding three x,y points. */
final class LampPane {

    /**
     * Equals the final x of the last row in SEGMENTS; END_X − START_X is 213.3021.
     */
    static final float END_X = 216.3934f;
    static final float S = 3.8818183f;
    static final float START_X = 3.0913f;
    static final float START_Y = 0f;
    static final float WIDTH_MM = 220f;
    static final float X0 = 76f;
    static final float Y0 = 446f;

    static final float[][] SEGMENTS = {
            {3.0484f, 2.662f, 2.2756f, 11.249f, 2.8337f, 15.9719f},
            {3.3919f, 20.6948f, 4.3365f, 24.3872f, 6.4403f, 28.3372f},
            {8.5441f, 32.2873f, 11.6354f, 36.9243f, 15.4567f, 39.6721f},
            {19.2779f, 42.42f, 24.7307f, 44.1374f, 29.3677f, 44.8244f},
            {34.0047f, 45.5113f, 38.8993f, 44.2233f, 43.2787f, 43.7939f},
            {47.6581f, 43.3646f, 51.8657f, 40.5308f, 55.644f, 42.2482f},
            {59.4223f, 43.9657f, 62.5137f, 49.8048f, 65.9485f, 54.0984f},
            {69.3833f, 58.3919f, 72.0453f, 64.1452f, 76.2529f, 68.0094f},
            {80.4606f, 71.8735f, 85.7845f, 74.9649f, 91.1944f, 77.2834f},
            {96.6042f, 79.6019f, 103.3021f, 80.3747f, 108.7119f, 81.9204f},
            {114.1218f, 83.466f, 119.274f, 85.3552f, 123.6534f, 86.5574f},
            {128.0328f, 87.7596f, 131.7252f, 89.3911f, 134.9883f, 89.1335f},
            {138.2514f, 88.8759f, 140.9992f, 87.7596f, 143.2319f, 85.0117f},
            {145.4645f, 82.2639f, 146.4949f, 77.541f, 148.3841f, 72.6464f},
            {150.2732f, 67.7518f, 152.0765f, 60.4528f, 154.5667f, 55.644f},
            {157.057f, 50.8353f, 160.0625f, 46.4559f, 163.3255f, 43.7939f},
            {166.5886f, 41.1319f, 169.9375f, 40.5308f, 174.1452f, 39.6721f},
            {178.3528f, 38.8134f, 184.4496f, 39.3286f, 188.5714f, 38.6417f},
            {192.6932f, 37.9547f, 195.6987f, 37.6971f, 198.8759f, 35.5504f},
            {202.0531f, 33.4036f, 205.0585f, 30.1405f, 207.6347f, 25.7611f},
            {210.2108f, 21.3817f, 212.8728f, 13.5675f, 214.3326f, 9.274f},
            {215.7923f, 4.9805f, 216.05f, 1.5457f, 216.3934f, 0f}};

    private LampPane() {}
}
