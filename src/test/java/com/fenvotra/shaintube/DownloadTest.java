package com.fenvotra.shaintube;

import static com.fenvotra.shaintube.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/** DlService runs instrumented, so its temp file names take Robolectric's clock, known to the test. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenvotra.shaintube.DlService")
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What MediaStore received, by the URI that insert handed out. */
    private final Map<Uri, ByteArrayOutputStream> saved = new HashMap<>();
    private final Downloads downloads = new Downloads();
    private String base;

    /**
     * MediaStore's Downloads collection as a device has it: Robolectric's own fake refuses video in
     * Download/, which a device's Downloads collection takes. Rows keep their values by id.
     */
    static class Downloads extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        @Override public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) {
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(v);
            return 1;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    }

    @Before public void start() throws Exception {
        base = site();
        Play.player = null;
        Dl.JOBS.clear();
        ShadowChoreographer.setFrameDelay(Duration.ZERO);  // frames leave the clock, which names the files
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, downloads);
        for (int id = 1; id <= 3; id++) {
            Uri u = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "" + id);
            saved.put(u, new ByteArrayOutputStream());
            shadowOf(app.getContentResolver()).registerOutputStreamSupplier(u, () -> saved.get(u));
        }
    }

    /** Runs the DlService request that the app started last, until its job has ended. */
    private void runDlService() {
        Intent it;
        do it = shadowOf(app).getNextStartedService();
        while (!it.getComponent().getClassName().equals(DlService.class.getName()));
        tracks("v_T.mp4", MediaFormat.createVideoFormat("video/avc", 1280, 720));
        tracks("a_T.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        Robolectric.buildService(DlService.class, it).create().startCommand(0, 1);
        waitFor(() -> Dl.JOBS.get(0).state >= Dl.DONE);
    }

    private void download(String id, String choice) {
        Play.player = null;
        View root = openPlayer(new Intent(app, PlayerActivity.class).putExtra("url", base + "/watch?v=" + id))
                .get().getWindow().getDecorView();
        click(root, "Download");
        click(sheet(), choice);
        runDlService();
    }

    /** The tracks that a device's MediaExtractor would find in the downloaded cache file. */
    private void tracks(String name, MediaFormat f) {
        f.setLong(MediaFormat.KEY_DURATION, 754_000_000L);
        File file = new File(new File(app.getCacheDir(), "dl"), name.replace("T", "" + ShadowSystem.currentTimeMillis()));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), f, new byte[4096]);
    }

    private View downloadsTab() {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        click(root, "Downloads");
        return root;
    }

    @Test public void eachDownloadChoiceEndsInTheDownloadsTabWherePlayOpenAndDeleteWork() {
        download("koshari01", "Video 720p with sound");
        assertEquals(Dl.DONE, Dl.JOBS.get(0).state);
        download("podcast07", "Video 360p with sound");
        download("koshari01", "Audio only (m4a)");

        ContentValues first = downloads.rows.get(0);
        assertEquals("Koshari the Egypt way - 720p.mp4", first.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/ShahinPlay", first.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(0, (int) first.getAsInteger(MediaStore.Downloads.IS_PENDING));  // shown once written
        Uri audio = Uri.parse(Dl.done(app).get(0).uri);
        assertEquals(32000, saved.get(audio).size());
        assertTrue(saved.get(Uri.parse(Dl.done(app).get(2).uri)).size() > 0);  // the merged file

        View tab = downloadsTab();
        assertTrue(shows(tab, "Downloads (3)"));
        assertTrue(shows(tab, "Koshari the Egypt way (720p)"));
        assertTrue(shows(tab, "Video · 59 KB"));  // the progressive stream, saved as it came
        assertTrue(shows(tab, "Koshari the Egypt way (audio)"));
        assertTrue(shows(tab, "Audio · 31 KB"));

        click(tab, "Play");  // the newest, the audio
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(audio.toString(), play.getStringExtra("local"));
        Play.player = null;
        View local = openPlayer(play).get().getWindow().getDecorView();
        assertTrue(shows(local, "From the downloads on your phone"));
        assertEquals(Arrays.asList(audio.toString()), Play.player.mediaSource().uris());

        click(tab, "Open");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(audio, view.getData());
        assertEquals("audio/mp4", view.getType());

        click(tab, "Del");
        assertTrue(shows(tab, "Downloads (2)"));
        assertFalse(shows(tab, "Koshari the Egypt way (audio)"));
    }

    @Test public void aRefusedAndACutDownloadEndAsFailedJobsWithTheirMessage() throws Exception {
        Dl.enqueue(app, "Gone", base + "/media/none.mp4", null, 0, 720);
        runDlService();
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    while (!request.readLine().isEmpty()) { }  // the request's head
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.write(new byte[100]);
                } catch (Exception ignore) {}
            }).start();
            Dl.enqueue(app, "Cut", "http://127.0.0.1:" + cut.getLocalPort() + "/cut.mp4", null, 1, 0);
            runDlService();
        }
        View tab = downloadsTab();
        assertTrue(shows(tab, "Video 720p · Failed: The server refused the download (404)"));
        assertTrue(shows(tab, "Audio · Failed: The download stopped before the end"));
        assertTrue(Dl.done(app).isEmpty());
    }
}
