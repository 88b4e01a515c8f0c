/*
 * Collects timestamped breadcrumbs in one shared in-memory buffer and turns them into a plain-text
 * report together with device details and an optional stack trace. Callers mark() steps as they
 * run, then call report() and write() when something fails. Nothing in this class clears the
 * buffer, so every report carries all the steps logged since the process started. write()
 * overwrites a private copy of crash.txt and replaces a public copy, using MediaStore or direct
 * file access depending on the API level.
 */
package com.fenvotra.shaintube;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Diagnostic logger that survives crashes.
 *
 * Writes a full report to TWO places:
 *   1) App-specific external files dir (diag/crash.txt)
 *   2) Public Download/VistaTube/crash.txt:
 *        API 29+ : via MediaStore
 *        older   : via the legacy public Downloads folder
 *
 * Any failure to write is silently swallowed — the reporter must never itself
 * crash. The report contains every breadcrumb logged via mark() plus the full
 * exception stack.
 */
public class Diag {

    /**
     * Shared across threads; it is read or changed only inside the synchronized mark() and log(),
     * which both lock on the class.
     */
    private static final StringBuilder LOG = new StringBuilder();

    /** Append a timestamped breadcrumb to the in-memory trace. */
    public static synchronized void mark(String s) {
        LOG.append(ts()).append("  ").append(s).append('\n');
    }

    public static synchronized String log() { return LOG.toString(); }

    /** Render a throwable (including its cause chain) as text. */
    public static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace also prints the "Caused by" and suppressed sections, so the whole cause
        // chain ends up in the string.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The full report: device info + breadcrumb trail + optional exception. */
    public static String report(Context ctx, String where, Throwable t) {
        StringBuilder b = new StringBuilder();
        b.append("Vista Tube 3.0 diagnostic report\n");
        b.append("time: ").append(ts()).append('\n');
        b.append("where: ").append(where).append('\n');
        b.append("device: ").append(Build.MANUFACTURER).append(' ')
         .append(Build.MODEL).append(" | Android ").append(Build.VERSION.RELEASE)
         .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        b.append("package: ").append(ctx.getPackageName()).append('\n');
        // report() itself holds no lock; log() takes a snapshot, so steps marked on other threads
        // after this point are left out.
        b.append("--- steps ---\n").append(log());
        b.append("--- exception ---\n");
        // A null throwable is accepted for reports that carry no exception.
        if (t == null) b.append("(none)\n");
        else b.append(stack(t));
        return b.toString();
    }

    /** Write the report to both locations. Never throws. */
    public static void write(Context ctx, String report) {
        // (1) app-specific external files dir
        try {
            File dir = new File(ctx.getExternalFilesDir(null), "diag");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "crash.txt");
            // append=false truncates the file, so only the latest report is kept there.
            FileOutputStream fo = new FileOutputStream(f, false);
            fo.write(report.getBytes("UTF-8"));
            fo.close();
        } catch (Throwable ignore) {}

        // (2) public Download/VistaTube/crash.txt
        try {
            // From API 29 (Q) the public Downloads folder is written through MediaStore rather
            // than direct file paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri col = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                // drop any previous crash.txt so only the latest remains
                try {
                    // The LIKE pattern with a trailing % matches the folder path however it is
                    // stored; the old row is deleted first, otherwise the insert would add a
                    // second entry instead of replacing the file.
                    ctx.getContentResolver().delete(col,
                            MediaStore.Downloads.DISPLAY_NAME + "=? AND " +
                            MediaStore.Downloads.RELATIVE_PATH + " LIKE ?",
                            new String[]{"crash.txt", Environment.DIRECTORY_DOWNLOADS + "/VistaTube%"});
                } catch (Throwable ignore) {}
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, "crash.txt");
                v.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VistaTube");
                // insert can return null, and then nothing is written to the public copy.
                Uri u = ctx.getContentResolver().insert(col, v);
                if (u != null) {
                    OutputStream os = ctx.getContentResolver().openOutputStream(u);
                    if (os != null) { os.write(report.getBytes("UTF-8")); os.close(); }
                }
            } else {
                // older versions: legacy public Downloads folder
                File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VistaTube");
                if (!d.exists()) d.mkdirs();
                File f = new File(d, "crash.txt");
                FileOutputStream fo = new FileOutputStream(f, false);
                fo.write(report.getBytes("UTF-8"));
                fo.close();
            }
        } catch (Throwable ignore) {}
    }

    private static String ts() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
