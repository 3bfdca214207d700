/*
 * Keeps the most recent crash, system ANR, main-thread block and handled error on disk, each in
 * its own file under the app's files directory. The crash and the handled error are also mirrored
 * into a KeyValueStore. All state is static and set by install, which must run first: before it
 * every file reference and the store are null, so writes do nothing and reads return null. Readers
 * prefer the file and fall back to the mirror. last joins all traces for display, while lastFatal,
 * hasUnshown and markShown use only the current version's crash and ANR traces and track through a
 * hash mark whether that text was already reported.
 */
package no.sollavan.nordlys.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Dauerhaft mitgeschriebenes Absturz-Protokoll. Der Absturz wird in eine
 * Datei der App geschrieben, der {@link KeyValueStore} spiegelt ihn zusätzlich.
 */
public final class CrashLog {

    /**
     * Preference keys of the mirror. An empty string stored under them counts as no entry, which
     * is how clear erases them.
     */
    public static final String KEY = "crash.last";
    public static final String SHOWN_KEY = "crash.shown";

    /** Der jüngste rohe Absturz. */
    static final String FILE = "crash.last.txt";
    /** Marker, dass dieser Absturz bereits gemeldet wurde. */
    static final String SHOWN_FILE = "crash.shown.txt";
    /** Letzter gemeldete Hauptthread-Block. */
    static final String BLOCK_FILE = "block.last.txt";
    /** Letzte vom System gemeldete ANR. */
    static final String ANR_FILE = "anr.last.txt";
    /**
     * Headings that last and lastFatal put before the ANR and block traces; the crash trace gets
     * none.
     */
    static final String ANR_TITLE = "— System-ANR —";
    static final String BLOCK_TITLE = "— Hauptthread blockiert / ANR —";
    /**
     * Letzter <em>behandelter</em> Fehler: eigene Spur, damit er nicht als
     * Absturz gemeldet wird.
     */
    static final String HANDLED_FILE = "handled.last.txt";
    static final String HANDLED_KEY = "crash.handled";
    static final String HANDLED_TITLE = "— Behandelter Fehler (kein Absturz) —";

    /** Persistenz-Ziel (für den Preference-Spiegel). */
    static KeyValueStore store;
    /** Datei-Pfade. */
    static File file;
    static File shownFile;
    static File blockFile;
    static File anrFile;
    static File handledFile;
    /** Versionsangabe der App, als Marker jeder Spur. */
    static String appVersion;

    private CrashLog() {}

    /** Auf den echten Prefs-Speicher verdrahten. */
    public static void install(Context context) {
        install(context, null);
    }

    /**
     * Auf den echten Prefs-Speicher und die Dateien verdrahten, einen vorhandenen
     * {@link #KEY}-Absturz nach {@link #FILE} migrieren und den Handler für
     * ungefangene Ausnahmen setzen.
     */
    public static void install(Context context, String appVersion) {
        Context app = context.getApplicationContext();
        store = new PrefsKeyValueStore(app);
        File dir = app.getFilesDir();
        file = new File(dir, FILE);
        shownFile = new File(dir, SHOWN_FILE);
        blockFile = new File(dir, BLOCK_FILE);
        anrFile = new File(dir, ANR_FILE);
        handledFile = new File(dir, HANDLED_FILE);
        CrashLog.appVersion = appVersion;
        // Runs before the handler is set, so a crash kept only in the preferences reaches the file
        // before a new crash can replace it.
        migratePrefsToFile();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The new handler records the crash and then passes it to the previously installed
        // handler, so any earlier handler still runs. Calling install twice chains the recording
        // twice.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            recordFatal(throwable);
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    /** Alle gespeicherten Absturzspuren (Datei + Prefs-Spiegel) löschen. */
    public static void clear() {
        if (file != null) file.delete();
        if (shownFile != null) shownFile.delete();
        if (blockFile != null) blockFile.delete();
        if (anrFile != null) anrFile.delete();
        if (handledFile != null) handledFile.delete();
        if (store != null) {
            try {
                // Entries are overwritten with empty strings rather than removed; every reader
                // treats an empty value as absent.
                store.put(KEY, "");
                store.put(SHOWN_KEY, "");
                store.put(HANDLED_KEY, "");
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Setzt auf den Ausgangszustand zurück (für Tests): löscht alle Spuren
     * und trennt Verdrahtung und Version.
     */
    public static void resetForTest() {
        // clear runs before the references are nulled, because it needs them to find the files.
        clear();
        store = null;
        file = null;
        shownFile = null;
        blockFile = null;
        anrFile = null;
        handledFile = null;
        appVersion = null;
    }

    /**
     * Protokolliert einen <em>behandelten</em> Fehler (gefangen, kein Absturz) unter
     * einer eigenen Spur ({@link #HANDLED_KEY}); überschreibt nur die letzte.
     */
    public static void record(Throwable throwable) {
        if (throwable == null) return;
        String text = format(throwable);
        // Handled errors go to their own file and key so that lastFatal never sees them; each call
        // replaces the previous one.
        writeFile(handledFile, text);
        if (store != null) {
            try {
                store.put(HANDLED_KEY, text);
            } catch (RuntimeException ignored) { }
        }
    }

    private static String lastHandled() {
        String t = readFile(handledFile);
        if (t != null && !t.isEmpty()) return t;
        if (store != null) {
            try {
                String s = store.get(HANDLED_KEY);
                if (s != null && !s.isEmpty()) return s;
            } catch (RuntimeException ignored) { }
        }
        return null;
    }

    /**
     * Protokolliert einen Absturz (ungefangene Ausnahme) in der
     * {@link #KEY}-Spur.
     */
    public static void recordFatal(Throwable throwable) {
        if (throwable == null) return;
        // Unlike record, this writes the KEY trace that lastFatal and hasUnshown inspect.
        write(format(throwable));
    }

    /**
     * Protokolliert eine vom System gemeldete ANR, auf 6000 Zeichen gekürzt.
     */
    public static void recordAnr(String dump) {
        if (dump == null || dump.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        // The version line lets isThisVersion recognise the trace. Without a version it is left
        // out, and then any non-empty trace counts.
        if (appVersion != null && !appVersion.isEmpty()) {
            sb.append("Nordlys ").append(appVersion).append('\n');
        }
        sb.append(new Date()).append('\n').append(dump);
        String text = sb.toString();
        if (text.length() > 6000) text = text.substring(0, 6000);
        // Capped at 6000 characters and written only to the file, never to the store.
        writeFile(anrFile, text);
    }

    /**
     * Protokolliert einen Hauptthread-Block, auf 6000 Zeichen gekürzt.
     */
    public static void recordBlock(String text) {
        if (text == null || text.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        if (appVersion != null && !appVersion.isEmpty()) {
            sb.append("Nordlys ").append(appVersion).append('\n');
        }
        sb.append(new Date()).append('\n').append(text);
        String out = sb.toString();
        if (out.length() > 6000) out = out.substring(0, 6000);
        writeFile(blockFile, out);
    }

    /**
     * Letzter Hauptthread-Block (oder {@code null}).
     */
    public static String lastBlock() {
        return readFile(blockFile, 6000);
    }

    /**
     * Schreibt den rohen Absturz dauerhaft in Datei und Prefs-Spiegel.
     */
    static void write(String text) {
        if (text == null) return;
        writeFile(file, text);
        if (store != null) {
            try {
                store.put(KEY, text);
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Alle Spuren (Absturz, ANR, Block, behandelter Fehler) als ein Text, oder
     * {@code null}, wenn keine vorliegt. Für den Warnhinweis zählt nur
     * {@link #lastFatal()}.
     */
    public static String last() {
        // Feste Reihenfolge der Spuren.
        StringBuilder sb = new StringBuilder();
        // Fixed order: the crash without a heading, then ANR, block and handled error with
        // headings, separated by blank lines. Missing or empty traces are skipped.
        append(sb, null, lastCrash());
        append(sb, ANR_TITLE, readFile(anrFile, 6000));
        append(sb, BLOCK_TITLE, lastBlock());
        append(sb, HANDLED_TITLE, lastHandled());
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void append(StringBuilder sb, String title, String block) {
        if (block == null || block.isEmpty()) return;
        // The separator goes only between blocks, never before the first one.
        if (sb.length() > 0) sb.append("\n\n");
        if (title != null) sb.append(title).append('\n');
        sb.append(block);
    }

    /**
     * Nur fatale Spuren — Absturz und System-ANR — und nur solche dieser
     * Version; {@code null}, wenn keine vorliegt.
     */
    public static String lastFatal() {
        StringBuilder sb = new StringBuilder();
        String crash = lastCrash();
        // Traces from another version are skipped, so a crash recorded under an earlier version no
        // longer counts.
        if (isThisVersion(crash)) append(sb, null, crash);
        String anr = readFile(anrFile, 6000);
        if (isThisVersion(anr)) append(sb, ANR_TITLE, anr);
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * True, wenn die Spur mit dem Marker der laufenden Version beginnt. Ohne
     * bekannte Version gilt jede nicht leere Spur.
     */
    static boolean isThisVersion(String block) {
        if (block == null || block.isEmpty()) return false;
        if (appVersion == null || appVersion.isEmpty()) return true;
        // Example: with appVersion V the first line must be exactly "Nordlys V". A trace written
        // while no version was known lacks that line and fails.
        int nl = block.indexOf('\n');
        String marker = nl >= 0 ? block.substring(0, nl) : block;
        return marker.equals("Nordlys " + appVersion);
    }

    /**
     * Der jüngste rohe Absturz — bevorzugt aus der Datei, sonst aus dem
     * Prefs-Spiegel.
     */
    private static String lastCrash() {
        String t = readFile(file);
        if (t != null && !t.isEmpty()) return t;
        if (store != null) {
            try {
                String s = store.get(KEY);
                if (s != null && !s.isEmpty()) return s;
            } catch (RuntimeException ignored) { }
        }
        return null;
    }

    /**
     * Gibt es einen Absturz, der noch nicht gemeldet wurde?
     */
    public static boolean hasUnshown() {
        // The mark covers the combined crash-and-ANR text, so a new ANR after a reported crash
        // changes the mark and counts as unshown again.
        String block = lastFatal();
        if (block == null || block.isEmpty()) return false;
        String mark = markOf(block);
        String shown = readFile(shownFile);
        // A match in either the file or the mirror is enough for the trace to count as shown.
        if (shown != null && shown.equals(mark)) return false;
        if (store != null) {
            try {
                String s = store.get(SHOWN_KEY);
                if (s != null && s.equals(mark)) return false;
            } catch (RuntimeException ignored) { }
        }
        return true;
    }

    /**
     * Markiert den Absturz als gemeldet.
     */
    public static void markShown() {
        String block = lastFatal();
        if (block == null || block.isEmpty()) return;
        String mark = markOf(block);
        writeFile(shownFile, mark);
        if (store != null) {
            try {
                store.put(SHOWN_KEY, mark);
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Marke eines Blocks: Hex des Hash-Codes.
     */
    static String markOf(String block) {
        // Only a hex hash is stored instead of the full block; hasUnshown and markShown compute it
        // the same way.
        return Integer.toHexString(block.hashCode());
    }

    /**
     * Formatiert einen Throwable als Block (Version + Zeitstempel + Stack),
     * auf 8000 Zeichen gekürzt.
     */
    public static String format(Throwable throwable) {
        if (throwable == null) return "";
        StringWriter sw = new StringWriter();
        if (appVersion != null && !appVersion.isEmpty()) {
            sw.append("Nordlys ").append(appVersion).append('\n');
        }
        sw.append(String.valueOf(new Date())).append('\n');
        // printStackTrace includes the cause chain, so the 8000-character cap can cut off the end
        // of a long chain.
        throwable.printStackTrace(new PrintWriter(sw));
        String text = sw.toString();
        if (text.length() > 8000) text = text.substring(0, 8000);
        return text;
    }

    /**
     * Migration: eine unter {@link #KEY} abgelegte Spur nach {@link #FILE}
     * übernehmen, falls die Datei fehlt oder leer ist.
     */
    private static void migratePrefsToFile() {
        // An existing non-empty file wins; the mirror is copied only when the file is missing or
        // empty.
        if (file != null && file.isFile() && file.length() > 0) return;
        if (store != null) {
            try {
                String legacy = store.get(KEY);
                if (legacy != null && !legacy.isEmpty()) writeFile(file, legacy);
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * In eine temporäre Datei schreiben, synchronisieren und umbenennen;
     * schlägt das Umbenennen fehl, direkt schreiben und die temporäre Datei löschen.
     */
    static void writeFile(File target, String text) {
        if (target == null || text == null) return;
        // Writing to a sibling .tmp file and then renaming means a reader sees either the old or
        // the new full text, as long as the rename succeeds.
        File tmp = new File(target.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // sync forces the bytes to storage before the rename, so the renamed file already
                // holds the full text.
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!tmp.renameTo(target)) {
                // Umbenennen fehlgeschlagen: direkt schreiben, temp löschen.
                FileOutputStream direct = new FileOutputStream(target);
                try {
                    direct.write(text.getBytes(StandardCharsets.UTF_8));
                    direct.flush();
                    direct.getFD().sync();
                } finally {
                    direct.close();
                }
                tmp.delete();
            }
        } catch (Exception ignored) {
            tmp.delete();
        }
    }

    /**
     * Liest höchstens 8000 Bytes als Text, oder {@code null}.
     */
    static String readFile(File target) {
        // Used for the crash, shown-mark and handled traces; the ANR and block traces are read
        // with a 6000-byte limit instead.
        return readFile(target, 8000);
    }

    /**
     * Liest höchstens {@code maxBytes} Bytes als Text, oder {@code null} (fehlt, leer, Fehler).
     */
    static String readFile(File target, int maxBytes) {
        if (target == null || !target.isFile()) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(target);
            // The buffer is the smaller of the file length and maxBytes, so a longer file yields
            // only its first maxBytes bytes. A zero-length file reads 0 bytes and returns null.
            byte[] data = new byte[(int) Math.min(target.length(), maxBytes)];
            int read = in.read(data);
            return read > 0 ? new String(data, 0, read, StandardCharsets.UTF_8) : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
