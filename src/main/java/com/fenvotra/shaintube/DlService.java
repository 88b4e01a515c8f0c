/*
 * Runs a started service that turns each request intent into a job and downloads jobs one at a
 * time on a single background thread. Each job streams its URLs into cache files. When video and
 * audio come separately, Mux merges them. The result is then copied into the public Downloads
 * folder, through MediaStore on API 29+ or as a plain file on older versions. Progress goes into
 * the job fields and into one foreground notification refreshed by goForeground. After every job,
 * the temporary files are deleted and the service stops once no job in Dl.JOBS is queued,
 * downloading or merging.
 */
package com.fenvotra.shaintube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads streams directly inside the app, without the system download manager,
 * showing progress in its own low-importance notification channel.
 */
public class DlService extends Service {

    /**
     * Channel id shared by onCreate and goForeground; a notification built for a channel that was
     * never created would not show on API 26+.
     */
    static final String CH = "downloads";
    /**
     * One notification id for startForeground and notify, so each update replaces the same
     * notification instead of adding a new one.
     */
    static final int ID = 78;

    /**
     * A single thread runs jobs strictly in submission order, so a second request waits until the
     * first job has finished or failed.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private NotificationManager notificationManager;
    /**
     * True only after startForeground succeeded; it decides whether goForeground starts the
     * foreground state or just updates the notification, and stopIfIdle resets it.
     */
    private boolean foreground;
    /** The start id of the newest queued job, written after the job is in Dl.JOBS. */
    private volatile int lastStart;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without a manager no channel is created and goForeground can only attempt
        // startForeground, never notify.
        if (notificationManager != null) {
            // A low-importance channel without a badge: only the progress bar shows
            NotificationChannel ch = new NotificationChannel(CH, "Downloads",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            notificationManager.createNotificationChannel(ch);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * A negative progress leaves out the bar, as for "Ready" and failures; setOnlyAlertOnce keeps
     * the frequent progress updates from alerting again.
     */
    private void goForeground(String text, int progress) {
        Notification.Builder b = new Notification.Builder(this, CH);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle("Downloading from Shahin Tube")
                .setContentText(text).setOnlyAlertOnce(true).setShowWhen(false);
        if (progress >= 0) b.setProgress(100, progress, false);
        Notification n = b.build();
        if (!foreground) {
            try {
                // From API 29 the foreground start also passes the data-sync service type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    startForeground(ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                else startForeground(ID, n);
                foreground = true;
            } catch (Exception e) {
                // Even if the system refuses the foreground start, the download
                // itself keeps going - only the notification is lost
            }
        } else if (notificationManager != null) {
            // Once in the foreground, updates go through notify with the same id.
            notificationManager.notify(ID, n);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no request to read, so only the foreground notification is
        // shown.
        if (intent == null) {
            // Started without a request: only keep the foreground promise
            if (!foreground) goForeground("Ready", -1);
            return START_NOT_STICKY;
        }
        final String title = intent.getStringExtra("title");
        final String videoUrl = intent.getStringExtra("video");
        final String audioUrl = intent.getStringExtra("audio");
        // KIND_AUDIO means audio only and any other value means video; height defaults to 720 and
        // is used only in labels, titles and the file name.
        final int kind = intent.getIntExtra("kind", Dl.KIND_VIDEO);
        final int height = intent.getIntExtra("height", 720);
        // A missing title, or missing both URLs, drops the request without creating a job.
        if (title == null || (videoUrl == null && audioUrl == null)) return START_NOT_STICKY;

        final Dl.Job job = new Dl.Job();
        job.title = title;
        job.videoUrl = videoUrl;
        job.audioUrl = audioUrl;
        job.kind = kind;
        job.height = height;
        job.label = kind == Dl.KIND_AUDIO ? "Audio" : ("Video " + height + "p");
        job.state = Dl.QUEUED;
        // Inserting at index 0 keeps the newest job first in the shared list.
        Dl.JOBS.add(0, job);
        lastStart = startId;
        Dl.changed();
        // The notification starts at 0 before work is queued, since the job may wait behind
        // another one.
        goForeground("Starting: " + title, 0);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                work(job);
            }
        });
        return START_NOT_STICKY;
    }

    private void work(Dl.Job job) {
        // Temporary files live in the cache subfolder "dl" and carry the current time in their
        // names.
        File dir = new File(getCacheDir(), "dl");
        if (!dir.exists()) dir.mkdirs();
        File temp = null, temp2 = null, out = null;
        try {
            job.state = Dl.RUNNING;
            Dl.changed();
            if (job.kind == Dl.KIND_AUDIO) {
                // Audio only
                temp = new File(dir, "a_" + System.currentTimeMillis() + ".m4a");
                // An audio job falls back to the video URL when no audio URL was sent.
                String aurl = job.audioUrl != null ? job.audioUrl : job.videoUrl;
                download(aurl, temp, job, 0, 100);
                String uri = save(temp, safe(job.title) + ".m4a", "audio/mp4");
                finish(job, uri, temp.length(), "audio/mp4");
                return;
            }
            // With only one URL, that stream is saved as-is as an .mp4 with the video mime type,
            // whichever URL it came from.
            if (job.videoUrl == null || job.audioUrl == null) {
                // No separate audio: download the file as it is
                String url = job.videoUrl != null ? job.videoUrl : job.audioUrl;
                temp = new File(dir, "v_" + System.currentTimeMillis() + ".mp4");
                download(url, temp, job, 0, 100);
                String uri = save(temp, safe(job.title) + ".mp4", "video/mp4");
                finish(job, uri, temp.length(), "video/mp4");
                return;
            }
            // Video + audio: download both, then mux
            temp = new File(dir, "v_" + System.currentTimeMillis() + ".mp4");
            // The overall bar is split so that video covers 0 to 82 percent, audio 82 to 94,
            // merging shows 96, and a finished job shows 100.
            download(job.videoUrl, temp, job, 0, 82);
            temp2 = new File(dir, "a_" + System.currentTimeMillis() + ".m4a");
            download(job.audioUrl, temp2, job, 82, 94);

            job.state = Dl.MUXING;
            Dl.changed();
            goForeground("Merging: " + job.title, 96);
            out = new File(dir, "o_" + System.currentTimeMillis() + ".mp4");
            // A false result from Mux.merge is turned into an exception so it follows the same
            // failure path.
            if (!Mux.merge(temp, temp2, out))
                throw new Exception("Merging the audio with the video failed");
            // For example the title "My clip" at height 720 gives "My clip - 720p.mp4".
            String uri = save(out, safe(job.title) + " - " + job.height + "p.mp4", "video/mp4");
            finish(job, uri, out.length(), "video/mp4");
        } catch (Throwable e) {
            job.state = Dl.FAILED;
            job.error = Yt.msg(e);
            Dl.changed();
            goForeground("Download failed: " + job.title, -1);
        } finally {
            // The cache copies are deleted on success and on failure; save has already copied the
            // result to Downloads.
            if (temp != null) temp.delete();
            if (temp2 != null) temp2.delete();
            if (out != null) out.delete();
            stopIfIdle();
        }
    }

    /**
     * Marks the job done with the local file size as both total and done, and records a Done entry
     * through Dl.addDone.
     */
    private void finish(Dl.Job job, String uri, long size, String mime) {
        job.state = Dl.DONE;
        job.uri = uri;
        job.total = size;
        job.done = size;
        Dl.Done d = new Dl.Done();
        // The title gets " (audio)" for KIND_AUDIO, or the height such as " (720p)" otherwise.
        d.title = job.title + (job.kind == Dl.KIND_AUDIO ? " (audio)" : (" (" + job.height + "p)"));
        d.uri = uri;
        d.mime = mime;
        d.size = size;
        d.time = System.currentTimeMillis();
        d.kind = job.kind;
        Dl.addDone(this, d);
        Dl.changed();
        goForeground("Done: " + job.title, 100);
    }

    private void stopIfIdle() {
        // Read before the scan: a request that arrives after it has a newer id, so stopSelf(id)
        // leaves the service running for it.
        int id = lastStart;
        boolean busy = false;
        // Queued, running and merging count as busy; done and failed jobs do not, so finished
        // entries in the list never keep the service running.
        synchronized (Dl.JOBS) {
            // Downloading, queued or merging jobs keep the service alive
            for (Dl.Job j : Dl.JOBS)
                if (j.state == Dl.RUNNING || j.state == Dl.QUEUED
                        || j.state == Dl.MUXING) busy = true;
        }
        if (!busy) {
            try {
                // stopForeground(true) also removes the notification, so the last "Done" or
                // failure message disappears when nothing else is pending.
                stopForeground(true);
                foreground = false;
            } catch (Exception ignore) {
            }
            stopSelf(id);
        }
    }

    /**
     * pFrom and pTo map this file's byte fraction onto its share of the overall percentage.
     */
    private void download(String url, File file, Dl.Job job, int pFrom, int pTo)
            throws Exception {
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", Net.UA);
            // A status outside 200–299 throws with the code in the message.
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("The server refused the download (" + code + ")");
            // getContentLength gives -1 when the length is unknown; the bar then stays at pFrom
            // and the truncation check below is skipped.
            long total = c.getContentLength();
            job.total = total;
            in = c.getInputStream();
            fos = new FileOutputStream(file);
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            int n;
            long lastUi = 0;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                done += n;
                job.done = done;
                long now = System.currentTimeMillis();
                // Refresh at most every 400 ms so the ui does not choke
                if (now - lastUi > 400) {
                    lastUi = now;
                    int pct = pFrom;
                    // For example, the audio part (82 to 94) with 50 of 100 bytes done gives 82 +
                    // 12 × 0.5 = 88.
                    if (total > 0) pct = (int) (pFrom + (pTo - pFrom) * ((double) done / total));
                    goForeground("Downloading: " + job.title, pct);
                    Dl.changed();
                }
            }
            fos.flush();
            // Fewer bytes than the announced length means the connection ended early, so the job
            // fails instead of saving a cut file.
            if (total > 0 && done < total)
                throw new Exception("The download stopped before the end");
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (Exception ignore) {
            }
            if (in != null) try {
                in.close();
            } catch (Exception ignore) {
            }
            if (c != null) c.disconnect();
        }
    }

    private String safe(String s) {
        // Path separators, reserved characters and line breaks become spaces; for example "a/b: c"
        // turns into "a b  c". The result is trimmed, cut to 70 characters, and becomes "video"
        // when null or empty.
        String r = (s == null ? "video" : s).replaceAll("[\\\\/:*?\"<>|\\n\\r]", " ").trim();
        if (r.length() > 70) r = r.substring(0, 70);
        return r.isEmpty() ? "video" : r;
    }

    /** Copies the temporary file into the real Downloads folder. */
    private String save(File temp, String fileName, String mime) throws Exception {
        // The entry is inserted with IS_PENDING 1 so it stays hidden until the copy is complete,
        // then set to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ShahinPlay");
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("Can't create the file in Downloads");
            OutputStream os = getContentResolver().openOutputStream(uri);
            if (os == null) throw new Exception("Can't write the file");
            // copy closes the output stream itself.
            copy(temp, os);
            ContentValues done = new ContentValues();
            done.put(MediaStore.Downloads.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
            // The returned string is the content URI of the new Downloads entry.
            return uri.toString();
        } else {
            // Old android: copy straight into Downloads/ShahinPlay
            File dl = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ShahinPlay");
            if (!dl.exists()) dl.mkdirs();
            File out = new File(dl, fileName);
            // FileOutputStream replaces an existing file with the same name in this folder.
            copy(temp, new FileOutputStream(out));
            // The media scan lets the new file appear in other apps; the result is a file URI
            // rather than a content URI.
            MediaScannerConnection.scanFile(this, new String[]{out.getAbsolutePath()}, new String[]{mime}, null);
            return Uri.fromFile(out).toString();
        }
    }

    /**
     * Both streams are closed in finally even when the copy fails, so callers must not reuse the
     * output stream.
     */
    private void copy(File src, OutputStream os) throws Exception {
        InputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            os.flush();
        } finally {
            try {
                in.close();
            } catch (Exception ignore) {
            }
            try {
                os.close();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // shutdown takes no new tasks but does not interrupt a job that is already running.
        executor.shutdown();
        super.onDestroy();
    }
}
