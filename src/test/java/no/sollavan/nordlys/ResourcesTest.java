/*
 * Checks the main Java sources against the compiled resources under Robolectric, by text scanning
 * rather than compiling. source() joins every main source, REF picks out each R.<type>.<name>
 * reference, id() resolves it through the generated R classes, and the first test confirms that
 * the id maps back to the same type and name before loading it with a loader suited to its type.
 * The second test finds each getString-style call, splits its arguments with args() and counts the
 * arguments its text needs with placeholders(). That count must equal the number the call passes,
 * and the text is then formatted with sample values.
 */
package no.sollavan.nordlys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.animation.AnimationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every resource the code names by R id resolves to the entry of that name (R.java's ids are
 * pinned), loads, and every string a call formats takes exactly the arguments the call passes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    /**
     * The lookbehind rejects a word character or a dot before R, so android.R.string.x or a name
     * such as FooR.string.x is not taken. Group 1 is the type and group 2 the entry name, and only
     * the listed types are matched.
     */
    private static final Pattern REF = Pattern.compile(
            "(?<![\\w.])R\\.(anim|string|plurals|color|dimen|bool|style|drawable|font|raw|mipmap)\\.(\\w+)");
    /**
     * The match ends with the opening parenthesis, so call.end() is the index just after it, which
     * is where args() starts.
     */
    private static final Pattern CALL = Pattern.compile(
            "\\b(getString|Txt\\.get|getQuantityString|Txt\\.plural)\\(");
    /**
     * Group 1 is an explicit index such as "2$", and group 3 is the conversion character. "%%"
     * matches with conversion '%'.
     */
    private static final Pattern FORMAT = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?([a-zA-Z%])");

    private final Context app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    /**
     * Paths are relative to the working directory. Path.endsWith compares whole name elements, so
     * only files named exactly R.java are skipped.
     */
    private static String source() throws IOException {
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            StringBuilder sb = new StringBuilder();
            for (Path p : files.filter(f -> f.toString().endsWith(".java")
                    && !f.endsWith("R.java")).collect(Collectors.toList())) {
                sb.append(new String(Files.readAllBytes(p), "UTF-8")).append('\n');
            }
            return sb.toString();
        }
    }

    private static int id(String type, String name) throws Exception {
        // Class.forName or getField throws when a referenced type or name has no R field, which
        // fails the test.
        return Class.forName("no.sollavan.nordlys.R$" + type).getField(name).getInt(null);
    }

    @Test public void everyReferencedResourceResolvesAndLoads() throws Exception {
        Matcher m = REF.matcher(source());
        while (m.find()) {
            String type = m.group(1), name = m.group(2);
            int id = id(type, name);
            // Expected and message are both type/name. An id that points at a different entry
            // reports another name and fails.
            assertEquals(type + "/" + name, type + "/" + name,
                    res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            if (type.equals("drawable") && name.startsWith("lamp_")) {
                // BitmapFactory returns null for anything it can't decode as a bitmap, so lamp_
                // drawables must be bitmap images, while other drawables may be anything
                // getDrawable loads.
                assertNotNull(name, BitmapFactory.decodeResource(res, id));
            } else if (type.equals("drawable") || type.equals("mipmap")) {
                assertNotNull(name, app.getDrawable(id));
            } else if (type.equals("anim")) {
                assertNotNull(name, AnimationUtils.loadAnimation(app, id));
            } else if (type.equals("font")) {
                assertNotNull(name, res.getFont(id));
            } else if (type.equals("raw")) {
                try (InputStream in = res.openRawResource(id)) {
                    // An empty raw file returns -1 on its first read.
                    assertNotEquals(name, -1, in.read());
                }
            } else if (type.equals("color")) {
                // Colours are only required to load without throwing. Strings, plurals, dimens,
                // bools and styles get only the name check above.
                res.getColor(id, null);
            }
        }
        // Names built at run time: the sky silhouettes, the setup posters and their descriptions.
        for (String scene : new String[] {"grat", "hamnoy", "haukland", "lyngen", "reinebringen",
                "skagsanden"}) {
            for (String n : new String[] {"sil_" + scene, "sil_" + scene + "_rim"}) {
                // getIdentifier returns 0 for a missing name, and getDrawable(0) throws, so a
                // missing silhouette fails the test.
                assertNotNull(n, app.getDrawable(res.getIdentifier(n, "drawable", app.getPackageName())));
            }
        }
        for (String key : new String[] {"1", "2", "2b", "3", "3b", "4", "5"}) {
            for (String theme : new String[] {"light", "dark"}) {
                // With seven keys and two themes this gives fourteen posters; key "2b" with theme
                // "dark" gives setup_clip2b_dark_poster_png.
                String n = "setup_clip" + key + "_" + theme + "_poster_png";
                assertNotNull(n, app.getDrawable(res.getIdentifier(n, "drawable", app.getPackageName())));
            }
            // Only existence is checked here; 0 means no string of that name.
            assertNotEquals(key, 0, res.getIdentifier("setup_clip" + key + "_cd", "string",
                    app.getPackageName()));
        }
    }

    @Test public void everyFormattedStringTakesTheArgumentsItsCallersPass() throws Exception {
        String src = source();
        Matcher call = CALL.matcher(src);
        int checked = 0;
        while (call.find()) {
            // The first argument may hold several references, as in a conditional, so each one
            // found in it is checked against the same count.
            List<String> args = args(src, call.end());
            Matcher ref = REF.matcher(args.get(0));
            // The substring tests cover both getQuantityString and Txt.plural.
            boolean plural = call.group(1).contains("lural") || call.group(1).contains("Quantity");
            // getQuantityString(id, quantity, args...) formats args; Txt.plural without args
            // formats the quantity.
            int passed = args.size() - (plural ? 2 : 1);
            if (call.group(1).equals("Txt.plural") && passed == 0) passed = 1;
            while (ref.find()) {
                int id = id(ref.group(1), ref.group(2));
                // Only the plural form that quantity 2 selects is read.
                String text = plural ? res.getQuantityText(id, 2).toString() : res.getString(id);
                String where = ref.group(2) + " in " + call.group(1) + args + ": " + text;
                // The count is the highest argument position plus one, not the number of
                // specifiers, so "%1$s and %1$s" needs 1.
                assertEquals(where, passed, placeholders(text).size());
                // Formatting throws when a conversion refuses its sample, for example %x given the
                // String "x".
                if (passed > 0) String.format(text, placeholders(text).toArray());
                checked++;
            }
        }
        // Fails if the scan found no call at all, so a CALL pattern that stops matching can't pass
        // silently.
        assertNotEquals(0, checked);
    }

    /** Sample arguments, one per argument the text formats, typed by its conversion. */
    private static List<Object> placeholders(String text) {
        // Holds one sample per argument position; a skipped position stays null but still counts.
        List<Object> out = new ArrayList<>();
        Matcher f = FORMAT.matcher(text);
        int next = 0;
        while (f.find()) {
            char c = f.group(3).charAt(0);
            // %% and %n consume no argument.
            if (c == '%' || c == 'n') continue;
            // "3$" maps to position 2. Unindexed specifiers take positions in order, and explicit
            // ones don't advance next.
            int at = f.group(1) != null ? Integer.parseInt(f.group(1).replace("$", "")) - 1 : next++;
            while (out.size() <= at) out.add(null);
            // "%1$s has %2$d" gives ["x", 1], and %f gets the Float 1.5.
            out.set(at, c == 'd' ? (Object) 1 : c == 'f' ? (Object) 1.5f : "x");
        }
        return out;
    }

    /** The top-level arguments of the call whose parenthesis opens just before from. */
    private static List<String> args(String s, int from) {
        // Splits at commas and at the closing parenthesis only at depth 0. A call with no
        // arguments yields one empty entry, which holds no reference.
        List<String> out = new ArrayList<>();
        int depth = 0, start = from;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            // String and char literals are skipped so that commas and parentheses inside them
            // don't count, and a backslash skips the character after it.
            if (c == '"' || c == '\'') {
                while (s.charAt(++i) != c) if (s.charAt(i) == '\\') i++;
            } else if (c == '(' || c == '{' || c == '[') {
                // Any opening bracket raises the depth and any closer lowers it; kinds are not
                // paired.
                depth++;
            } else if ((c == ',' || c == ')') && depth == 0) {
                out.add(s.substring(start, i).trim());
                start = i + 1;
                if (c == ')') return out;
            } else if (c == ')' || c == '}' || c == ']') {
                depth--;
            }
        }
        // Reached only when the text ends before the call closes.
        return out;
    }
}
