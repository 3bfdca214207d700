/*
 * Checks a device's installed WLED firmware against the latest stable release on GitHub and picks
 * out the release files for a chip. fetch downloads the release JSON and parseLatest turns it into
 * a Latest. state then compares that version with the installed one through compare, which relies
 * on parse splitting a version into four numbers and a suffix. chip turns a chip hint into the
 * name used in file names, and fileName and assetsFor use that name to build or filter asset
 * names. All methods are static and share no state, and fetch reports failures as a Kind instead
 * of throwing.
 */
package no.sollavan.nordlys.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import no.sollavan.nordlys.core.CrashLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sjekker om det finnes en nyere WLED-utgivelse på GitHub.
 *
 * <ul>
 *   <li>{@link #fetch} fanger IO-feil og andre unntak og svarer med en
 *       {@link Kind}.</li>
 *   <li>{@link #compare} gir null når en versjon ikke kan leses.</li>
 *   <li>{@link #state} gir da {@link Kind#UNKNOWN}.</li>
 * </ul>
 */
public final class Firmware {

    private Firmware() {}

    /** GitHub-API: siste utgivelse med filene sine. */
    public static String LATEST_URL =
            "https://api.github.com/repos/wled/WLED/releases/latest";

    /** Tidsavbrudd for tilkobling og lesing, i millisekunder. */
    static final int TIMEOUT_MS = 8000;

    /** Største svar som leses, i byte. */
    static final int MAX_BYTES = 512 * 1024;

    /** Resultat av en versjonssjekk. */
    public enum Kind {
        /** Installert versjon er like ny eller nyere. */
        CURRENT,
        /** En nyere versjon finnes. */
        UPDATE,
        /** Ingen utgivelse, eller versjonene kan ikke sammenlignes. */
        UNKNOWN,
        /** Ingen forbindelse: nettverksfeil eller tidsavbrudd. */
        OFFLINE,
        /** GitHub svarte 403 eller 429. */
        RATE_LIMIT,
        /** Uventet svarkode, uleselig svar eller annen feil. */
        ERROR
    }

    /** Siste stabile utgivelse. */
    public static final class Latest {
        /** Versjonen uten ledende {@code v}, f.eks. 0.15.3. */
        public final String version;
        /** Utgivelsessiden på github.com. */
        public final String url;
        /** Filnavnene i utgivelsen. */
        public final List<String> assets;

        Latest(String version, String url, List<String> assets) {
            this.version = version;
            this.url = url;
            // The list is wrapped, not copied, so callers cannot change it through Latest;
            // parseLatest always passes a fresh list.
            this.assets = Collections.unmodifiableList(assets);
        }
    }

    /** Resultatet av {@link #fetch}. */
    public static final class Check {
        public final Kind kind;
        /** Satt bare når svaret kunne leses; ellers null. */
        public final Latest latest;

        Check(Kind kind, Latest latest) {
            this.kind = kind;
            this.latest = latest;
        }
    }

    /** {@code [int[4], suffiks]} for en versjonsstreng, eller null hvis den ikke kan leses.
     *
     * <p>Ledende {@code v} fjernes. Tall og punktum foran leses som inntil fire
     * deler; resten blir suffikset, i små bokstaver og uten ledende skilletegn.</p>*/
    static Object[] parse(String version) {
        if (version == null) return null;
        String v = version.trim();
        // Only one leading v is removed, so "vv1.0" becomes "v1.0" and then fails the digit check
        // below.
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int i = 0;
        // Scans the leading run of digits and dots, and i marks where the suffix starts. Example:
        // "0.15.3-b2" stops at '-' with i = 6.
        while (i < v.length()) {
            char c = v.charAt(i);
            if (!(Character.isDigit(c) || c == '.')) break;
            i++;
        }
        String nums = v.substring(0, i);
        while (nums.endsWith(".")) nums = nums.substring(0, nums.length() - 1);
        // Versjonen må begynne med et siffer.
        if (nums.isEmpty() || !Character.isDigit(nums.charAt(0))) return null;
        String[] parts = nums.split("\\.");
        int n = Math.min(4, parts.length);
        int[] t = new int[4];
        for (int j = 0; j < n; j++) {
            // Tomme deler ("1..2") gjør versjonen ugyldig.
            if (parts[j].isEmpty()) return null;
            try {
                t[j] = Integer.parseInt(parts[j]);
            } catch (NumberFormatException e) {
                // A part too large for an int makes the whole version unreadable.
                return null;
            }
        }
        // Leading separators are trimmed from the suffix, so "0.15.3-b2" yields [0, 15, 3, 0] and
        // "b2".
        return new Object[] {t, v.substring(i).replaceFirst("^[-_.+]+", "").toLowerCase(Locale.ROOT)};
    }

    /** Sammenligner to versjoner: negativ, 0 eller positiv.
     * Null når en av versjonene ikke kan leses. */
    public static Integer compare(String a, String b) {
        Object[] pa = parse(a);
        Object[] pb = parse(b);
        // A null or unreadable version on either side gives null instead of an order, and state
        // maps that to UNKNOWN.
        if (pa == null || pb == null) return null;
        int[] ta = (int[]) pa[0];
        int[] tb = (int[]) pb[0];
        for (int i = 0; i < 4; i++) {
            // The numbers decide first, part by part, and the result here is always -1 or 1.
            if (ta[i] != tb[i]) return ta[i] < tb[i] ? -1 : 1;
        }
        String ea = (String) pa[1];
        String eb = (String) pb[1];
        if (ea.equals(eb)) return 0;
        // Uten suffiks regnes som nyere enn samme versjon med suffiks.
        if (ea.isEmpty()) return 1;
        if (eb.isEmpty()) return -1;
        return naturalCompare(ea, eb);
    }

    /** Sammenligner suffikser: først teksten foran avsluttende sifre, så
     * sifrene som tall (høyst de ni første). */
    private static int naturalCompare(String a, String b) {
        // Stripping the trailing digit run leaves the text part of each suffix, so "b10" gives
        // "b".
        String ba = a.replaceAll("\\d+$", "");
        String bb = b.replaceAll("\\d+$", "");
        // Different text parts are ordered by String.compareTo, so "rc1" ranks above "b9" because
        // "rc" sorts after "b".
        if (!ba.equals(bb)) return Integer.signum(ba.compareTo(bb));
        String da = a.substring(ba.length());
        String db = b.substring(bb.length());
        // Digit runs longer than nine are cut to nine digits before parseLong, and a missing run
        // counts as 0. Example: "b2" against "b10" compares 2 with 10 and gives -1.
        long na = da.isEmpty() ? 0 : Long.parseLong(da.length() > 9 ? da.substring(0, 9) : da);
        long nb = db.isEmpty() ? 0 : Long.parseLong(db.length() > 9 ? db.substring(0, 9) : db);
        return Long.compare(na, nb);
    }

    /** Om hovedversjonen er ulik; false når en versjon ikke kan leses. */
    public static boolean majorJump(String a, String b) {
        Object[] pa = parse(a);
        Object[] pb = parse(b);
        if (pa == null || pb == null) return false;
        // Only the first number is compared, so 0.15.3 against 1.0 is a jump while 0.14 against
        // 0.15 is not.
        return ((int[]) pa[0])[0] != ((int[]) pb[0])[0];
    }

    /** Tilstanden for installert versjon mot siste utgivelse.
     *
     * @param installed installert versjon, eller null.
     * @param latest    siste utgivelse, eller null; da {@link Kind#UNKNOWN}. */
    public static Kind state(String installed, Latest latest) {
        if (latest == null) return Kind.UNKNOWN;
        // latest comes first, so a positive result means the release is newer than the installed
        // version.
        Integer c = compare(latest.version, installed);
        if (c == null) return Kind.UNKNOWN;
        // Equal versions count as CURRENT, and so does an installed version newer than the
        // release.
        return c > 0 ? Kind.UPDATE : Kind.CURRENT;
    }

    /** Normaliserer en brikkebetegnelse til navnet som brukes i WLED-filnavnene.
     *
     * @return brikkenavnet, eller null for ukjente brikker og for
     *         ESP32-C6, -C5, -C2, -H2 og -P4. */
    public static String chip(String hint) {
        if (hint == null) return null;
        // Case, dashes, underscores and spaces are removed, so "ESP32-S3", "esp32_s3" and
        // "esp32s3" all reach the same branch.
        String c = hint.trim().toLowerCase(Locale.ROOT)
                .replace("-", "").replace("_", "").replace(" ", "");
        if (c.isEmpty()) return null;
        // Both esp8266 and esp8285 hints map to the ESP8266 build name.
        if (c.startsWith("esp8266") || c.startsWith("esp8285")) return "ESP8266";
        if (!c.startsWith("esp32")) return null;
        String v = c.substring(5);
        if (v.startsWith("c3")) return "ESP32-C3";
        if (v.startsWith("s3")) return "ESP32-S3";
        if (v.startsWith("s2")) return "ESP32-S2";
        if (v.startsWith("c6") || v.startsWith("c5") || v.startsWith("c2")
                || v.startsWith("h2") || v.startsWith("p4")) {
            // Ikke støttet
            return null;
        }
        // Any other esp32 variant, plain "esp32" included, maps to the generic ESP32 build.
        return "ESP32";
    }

    /** Forventet filnavn for versjon og brikke; null uten brikke. */
    public static String fileName(String version, String chip) {
        if (chip == null) return null;
        String v = version == null || version.trim().isEmpty()
                ? "x.y.z" : version.trim().replaceFirst("^[vV]", "");
        return "WLED_" + v + "_" + chip + ".bin";
    }

    /** Filene i utgivelsen for brikken.
     *
     *  <p>Navnet må begynne med {@code WLED_<versjon>_<brikke>} og slutte på
     *  {@code .bin}; tegnet etter prefikset må være {@code .} eller {@code _}
     *  (for ESP32-C3 også {@code -}), så {@code ESP32} ikke treffer
     *  {@code ESP32-S3}.</p> */
    public static List<String> assetsFor(Latest latest, String chip) {
        List<String> out = new ArrayList<>();
        if (latest != null && chip != null) {
            // parseLatest has already removed the v from latest.version, so the prefix matches
            // names such as WLED_0.15.3_ESP32.
            String prefix = "WLED_" + latest.version + "_" + chip;
            for (String a : latest.assets) {
                if (!a.startsWith(prefix) || !a.endsWith(".bin")) continue;
                // The character after the prefix separates the generic build from a variant. For
                // ESP32, WLED_0.15.3_ESP32.bin ('.') and WLED_0.15.3_ESP32_Ethernet.bin ('_')
                // match, but WLED_0.15.3_ESP32-S3.bin ('-') does not.
                char next = a.charAt(prefix.length());
                if (next == '.' || next == '_'
                        || ("ESP32-C3".equals(chip) && next == '-')) out.add(a);
            }
        }
        return out;
    }

    /** ESP32-S3 og ESP8266 regnes som tvetydige. */
    public static boolean ambiguous(String chip) {
        return "ESP32-S3".equals(chip) || "ESP8266".equals(chip);
    }

    /** Leser svaret fra {@link #LATEST_URL}. Null for forhåndsversjoner, utkast,
     * uleselig tag eller ugyldig JSON. */
    public static Latest parseLatest(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            // Pre-releases and drafts are rejected, so only stable releases are offered.
            if (o.optBoolean("prerelease", false)) return null;
            if (o.optBoolean("draft", false)) return null;
            String tag = o.optString("tag_name", "").trim()
                    .replaceFirst("^[vV]", "");
            // A tag that parse cannot read gives null, so every returned Latest has a version that
            // compare can use.
            if (parse(tag) == null) return null;
            List<String> assets = new ArrayList<>();
            JSONArray arr = o.optJSONArray("assets");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject a = arr.optJSONObject(i);
                // Asset entries that are not objects or have no name are skipped.
                if (a != null && !a.optString("name", "").isEmpty()) {
                    assets.add(a.optString("name"));
                }
            }
            String url = o.optString("html_url", "");
            if (!url.startsWith("https://github.com/")) {
                // Bare lenker til github.com brukes.
                url = "https://github.com/wled/WLED/releases";
            }
            return new Latest(tag, url, assets);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Henter siste utgivelse og sammenligner med installert versjon.
     *
     * <p>IO-feil gir {@link Kind#OFFLINE}; andre unntak logges og gir
     * {@link Kind#ERROR}. Forbindelsen kobles alltid ned.</p>
     *
     * @param installed installert versjon, eller null.
     */
    public static Check fetch(String installed) {
        HttpURLConnection c = null;
        try {
            // A failure to open the connection is an IOException and ends up as OFFLINE below.
            c = (HttpURLConnection) new URL(LATEST_URL).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Accept", "application/vnd.github+json");
            c.setRequestProperty("User-Agent", "Nordlys-App");
            // getResponseCode sends the request, and a timeout here throws IOException, which also
            // ends as OFFLINE.
            int code = c.getResponseCode();
            // 403 og 429 behandles begge som for mange kall.
            if (code == HttpURLConnection.HTTP_FORBIDDEN
                    || code == 429) {
                return new Check(Kind.RATE_LIMIT, null);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new Check(Kind.ERROR, null);
            }
            // A read failure or a body larger than MAX_BYTES throws IOException, so both report
            // OFFLINE rather than ERROR.
            Latest latest = parseLatest(read(c.getInputStream()));
            // A readable HTTP 200 answer that is a pre-release, a draft or has an unreadable tag
            // is reported as ERROR.
            if (latest == null) return new Check(Kind.ERROR, null);
            return new Check(state(installed, latest), latest);
        } catch (IOException e) {
            return new Check(Kind.OFFLINE, null);
        } catch (RuntimeException e) {
            CrashLog.record(e);
            return new Check(Kind.ERROR, null);
        } finally {
            // Runs after every return and catch above, so the connection is disconnected on each
            // path.
            if (c != null) c.disconnect();
        }
    }

    /** Leser hele strømmen som UTF-8 og lukker den.
     *
     * @throws IOException ved lesefeil eller når svaret overstiger {@link #MAX_BYTES}.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            // The size check runs after each chunk is written, so at most one 8192-byte chunk
            // beyond MAX_BYTES is buffered before the exception.
            while ((n = s.read(b)) > 0) {
                bo.write(b, 0, n);
                if (bo.size() > MAX_BYTES) throw new IOException("Antwort zu groß");
            }
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** {@code http://host/update}: WLEDs oppdateringsside for verten. */
    public static String updateUrl(String host) {
        String h = host == null ? "" : host.trim();
        if (h.startsWith("http://")) h = h.substring(7);
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        return "http://" + h + "/update";
    }
}
