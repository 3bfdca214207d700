/*
 * Keeps the most recent widget breadcrumbs in memory and mirrors them to one file. init binds the
 * file once and loads earlier lines. add timestamps the message, trims the list and rewrites the
 * whole file. read prefers memory and falls back to disk. All public entry points synchronize on
 * the class, so memory and file stay in step.
 */
package no.sollavan.nordlys.widget;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** Size-capped ring log of widget lifecycle breadcrumbs, persisted to
    {@code files/widget.log.txt}. Append-only, last {@code MAX_LINES} kept;
    writes rewrite the small file synchronously. */
public final class WidgetLog {

  static final int MAX_LINES = 40;
  private static final ArrayDeque<String> LINES = new ArrayDeque<>();
  private static File file;

  private WidgetLog() {}

  /** Restore history from disk — call before any add() so earlier entries are kept. */
  public static synchronized void init(Context c) {
    // Later calls are no-ops, so the file binding and the loading of history happen only once
    // until resetForTest.
    if (file != null) return;
    file = new File(c.getApplicationContext().getFilesDir(), "widget.log.txt");
    String prev = read(file);
    if (prev != null)
      for (String ln : prev.split("\n"))
        if (!ln.isEmpty()) LINES.addLast(ln);
  }

  /** Test seam: forget the singleton so the next {@link #init} logs to a fresh dir. */
  static synchronized void resetForTest() { file = null; LINES.clear(); }

  /** Append a breadcrumb (auto-timestamped) to memory + disk. */
  public static synchronized void add(String msg) {
    String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    String line = ts + " " + msg;
    LINES.addLast(line);
    while (LINES.size() > MAX_LINES) LINES.removeFirst();
    // Before init there is no file, so the line is kept only in memory.
    if (file == null) return;
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(String.join("\n", LINES).getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) { /* logging must never throw */ }
  }

  /** The current log, from memory or else from disk. */
  public static synchronized String read() {
    if (!LINES.isEmpty()) return String.join("\n", LINES);
    return read(file);
  }

  private static String read(File f) {
    if (f == null || !f.isFile()) return null;
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[(int) Math.min(f.length(), 8000)];   // at most the first 8000 bytes
      int n = in.read(buf);
      // A single read may return fewer bytes than requested; only those n are decoded, and an
      // empty file gives null.
      return n <= 0 ? null : new String(buf, 0, n, StandardCharsets.UTF_8);
    } catch (Exception e) { return null; }
  }
}
