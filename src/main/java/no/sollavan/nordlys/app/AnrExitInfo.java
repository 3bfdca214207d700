/*
 * On Android R and later, reads up to 8 recent exit records. It picks the newest ANR whose
 * timestamp is later than the one stored under SEEN_KEY and records a text report through
 * CrashLog.recordAnr. The report holds a header line, an excerpt of the main thread's stack, up to
 * 8 threads named "nordlys-..." and the widget log. Runtime errors are swallowed, so a call at
 * startup never throws them.
 */
package no.sollavan.nordlys.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import no.sollavan.nordlys.core.CrashLog;
import no.sollavan.nordlys.core.KeyValueStore;
import no.sollavan.nordlys.widget.WidgetLog;

final class AnrExitInfo {
  static final String SEEN_KEY = "anr.seen";

  private AnrExitInfo() { }

  static void collect(Context context, KeyValueStore prefs) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    try {
      ActivityManager am = (ActivityManager)
          context.getSystemService(Context.ACTIVITY_SERVICE);
      if (am == null) return;
      List<ApplicationExitInfo> exits =
          am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
      long seen = 0L;
      try {
        String stored = prefs.get(SEEN_KEY);
        // An unparsable stored value leaves seen at 0, so every listed ANR counts as new.
        if (stored != null && !stored.isEmpty()) seen = Long.parseLong(stored);
      } catch (NumberFormatException ignored) { }
      ApplicationExitInfo newest = null;
      long newestSeen = seen;
      for (ApplicationExitInfo exit : exits) {
        if (exit.getReason() != ApplicationExitInfo.REASON_ANR) continue;
        if (exit.getTimestamp() <= seen) continue;
        if (newest == null || exit.getTimestamp() > newest.getTimestamp()) newest = exit;
        newestSeen = Math.max(newestSeen, exit.getTimestamp());
      }
      if (newest == null) return;
      // The timestamp is stored before reporting, so an ANR is reported at most once even if
      // recordAnr throws.
      prefs.put(SEEN_KEY, String.valueOf(newestSeen));
      CrashLog.recordAnr(describe(newest));
    } catch (RuntimeException e) {
    }
  }

  private static String describe(ApplicationExitInfo exit) {
    StringBuilder sb = new StringBuilder("System-ANR am ")
        .append(new Date(exit.getTimestamp()))
        .append(", Prozess ").append(exit.getProcessName())
        .append(", ").append(exit.getDescription() == null ? "" : exit.getDescription())
        .append('\n');
    String trace = trace(exit);
    String mainThread = mainThreadOf(trace);
    sb.append(mainThread == null ? "(no ANR trace available)\n" : mainThread);
    String appThreads = appThreadsOf(trace);
    if (!appThreads.isEmpty()) sb.append("\nApp threads at ANR time:\n").append(appThreads);
    String widget = WidgetLog.read();
    if (widget != null) {
      sb.append("\nWidget log (goAsync start/finish):\n").append(widget).append('\n');
    }
    return sb.toString();
  }

  /**
   * Stops once 400000 bytes are read, so up to 400000 plus one 8192-byte buffer is decoded as
   * UTF-8; any failure gives null.
   */
  private static String trace(ApplicationExitInfo exit) {
    try {
      try (InputStream in = exit.getTraceInputStream()) {
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        int total = 0;
        while ((read = in.read(buffer)) > 0 && total < 400_000) {
          out.write(buffer, 0, read);
          total += read;
        }
        return out.toString(StandardCharsets.UTF_8.name());
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Finds thread blocks whose line starts with "nordlys-" in quotes, up to 8 of them. idx += 1
   * skips the leading newline, and a block ends at the next blank line. Without a blank line it is
   * cut 3000 characters from the newline, and that ends the scan. Only the first 14 lines of each
   * block are kept; a null trace gives "".
   */
  static String appThreadsOf(String trace) {
    if (trace == null) return "";
    StringBuilder sb = new StringBuilder();
    int start = 0;
    int seen = 0;
    while (seen < 8) {
      int idx = trace.indexOf("\n\"nordlys-", start);
      if (idx < 0) break;
      idx += 1;
      int end = trace.indexOf("\n\n", idx);
      String block = trace.substring(idx, end < 0
          ? Math.min(trace.length(), (idx - 1) + 3000) : end);
      String[] lines = block.split("\n");
      for (int i = 0; i < Math.min(lines.length, 14); i++) sb.append(lines[i]).append('\n');
      seen++;
      start = end < 0 ? trace.length() : end;
    }
    return sb.toString();
  }

  /**
   * Takes the main thread block from its header to the next blank line, or at most 6000
   * characters, and keeps 45 lines. Null if there is no trace or no main thread.
   */
  static String mainThreadOf(String trace) {
    if (trace == null) return null;
    int start = trace.indexOf("\"main\" prio=");
    if (start < 0) return null;
    int end = trace.indexOf("\n\n", start);
    String block = trace.substring(start, end < 0
        ? Math.min(trace.length(), start + 6000) : end);
    String[] lines = block.split("\n");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < Math.min(lines.length, 45); i++) sb.append(lines[i]).append('\n');
    return sb.toString();
  }
}
