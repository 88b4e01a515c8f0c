/*
 * Drives PlayerActivity and PlayerService under Robolectric against the local test site from
 * TestKit.site, and checks both the screen's texts and what the shared static Play.player was
 * given. Most tests open the screen through openPlayer, which waits until Play.player exists and
 * is playing. They then read back the player's media source URIs, speed and item count. Choices
 * saved through Prefs by one activity instance are checked on a fresh one. Queued main-looper work
 * runs only when a test idles the looper or moves its clock.
 */
package com.fenvotra.shaintube;

import static com.fenvotra.shaintube.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * base is the same for every test in the JVM, because TestKit keeps it in a system property;
     * url is the video page most tests open.
     */
    private String base, url;

    @Before public void start() throws Exception {
        base = site();
        url = base + "/watch?v=koshari01";
        // Play.player is static, so without this reset openPlayer's wait could pass on the player
        // left by an earlier test before this screen has loaded anything.
        Play.player = null;
    }

    /**
     * Hands the page over as the "url" extra and returns only once playback has started.
     */
    private ActivityController<PlayerActivity> open(String page) {
        return openPlayer(new Intent(app, PlayerActivity.class).putExtra("url", page));
    }

    private static View root(ActivityController<PlayerActivity> c) { return c.get().getWindow().getDecorView(); }

    /**
     * Moves the main looper's clock forward and runs the delayed posts that fall due; the player's
     * position grows with that clock times the speed.
     */
    private static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /**
     * A speed of 1.5 and a resume point of 60 000 ms saved for this url must both be applied on
     * open, announced by the resume toast.
     */
    @Test public void videoScreenShowsDetailsAndPlaysWithSavedSpeedAndResume() {
        Prefs.setSpeed(app, url, 1.5f);
        Prefs.setResume(app, url, 60_000);
        View root = root(open(url));
        assertTrue(shows(root, "Koshari the Egypt way"));
        assertTrue(shows(root, "2.5M views · 18 Dec 2026"));
        assertTrue(shows(root, "Cairo Kitchen"));
        assertEquals("Resuming where you stopped", ShadowToast.getTextOfLatestToast());
        // Auto picks the tallest avc stream up to 720p, merged with the AAC audio.
        assertEquals(Arrays.asList(base + "/media/koshari01-720.mp4?dur=754", base + "/media/koshari01-aac.m4a?dur=754"),
                Play.player.mediaSource().uris());
        // A delta of 0 demands exactly the saved float.
        assertEquals(1.5f, Play.player.playbackSpeed(), 0f);

        idleFor(3);  // the controls' times move with the position, at 1.5x
        assertTrue(shows(root, "1:03"));
        // The duration comes from dur=754 in the stream URI: 754 s is 12 min 34 s.
        assertTrue(shows(root, "12:34"));

        click(root, "More");
        assertTrue(shows(root, "Less"));
        // Expanding lifts the description's line cap to 1000.
        assertEquals(1000, ((android.widget.TextView) find(root, "Rice, lentils, pasta and a sharp tomato sauce.\nIngredients below.")).getMaxLines());
    }

    @Test public void qualityAudioOnlyAndSpeedChoicesAreKeptAcrossARestart() {
        ActivityController<PlayerActivity> c = open(url);
        click(root(c), "Quality: Auto");
        click(sheet(), "Audio only (saves data)");
        // Audio only leaves just the AAC URI, with no video part merged in.
        assertEquals(Arrays.asList(base + "/media/koshari01-aac.m4a?dur=754"), Play.player.mediaSource().uris());
        assertTrue(Prefs.audioOnly(app));

        click(root(c), "Quality: Audio only");
        click(sheet(), "1080p");
        assertEquals(base + "/media/koshari01-1080.mp4?dur=754", Play.player.mediaSource().uris().get(0));
        click(root(c), "Quality: 1080p");
        click(sheet(), "Speed: 1.0x");
        click(sheet(), "1.5x");
        assertEquals(1.5f, Play.player.playbackSpeed(), 0f);
        // Lets playback run for a while before the first screen is torn down, so the second open
        // has a position to resume from.
        idleFor(8);
        c.pause().stop().destroy();

        ActivityController<PlayerActivity> again = open(url);
        // Play.player is not reset between the two screens, so openPlayer may return on the first
        // screen's player; waiting for the toast makes sure the new screen's own load has run.
        waitFor(() -> "Resuming where you stopped".equals(ShadowToast.getTextOfLatestToast()));  // its own load has run
        assertTrue(shows(root(again), "Quality: 1080p"));
        assertEquals(base + "/media/koshari01-1080.mp4?dur=754", Play.player.mediaSource().uris().get(0));
        assertEquals(1.5f, Play.player.playbackSpeed(), 0f);
        assertEquals("Resuming where you stopped", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The page fetch is held back until the screen is destroyed; the details that arrive
     * afterwards must not create a player.
     */
    @Test public void closingTheScreenBeforeTheDetailsComeStartsNoPlayback() {
        Downloader net = NewPipe.getDownloader();
        CountDownLatch hold = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        // Wraps the real downloader so each request blocks on the latch, then records its thread
        // once the answer has been fetched.
        NewPipe.init(new Downloader() {
            @Override public Response execute(Request r) throws IOException, ReCaptchaException {
                try { hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
                Response answer = net.execute(r);
                worker.set(Thread.currentThread());
                return answer;
            }
        }, NewPipe.getPreferredLocalization(), null);
        // Built without openPlayer, since nothing is expected to play.
        Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("url", url))
                .setup().pause().stop().destroy();
        // Releases the fetch only after the activity is gone.
        hold.countDown();
        // Back waiting in its pool, the fetching thread has posted the details to the main looper.
        waitFor(() -> worker.get() != null && worker.get().getState() == Thread.State.WAITING);
        shadowOf(Looper.getMainLooper()).idle();
        // Still null from start(), so no player was made.
        assertNull(Play.player);
    }

    @Test public void liveVideoPlaysItsHlsStreamWithoutQualities() {
        View root = root(open(base + "/watch?v=nilelive04"));
        // A live page yields one HLS URI with no dur parameter, so there is no duration to read.
        assertEquals(Arrays.asList(base + "/media/nilelive04.m3u8"), Play.player.mediaSource().uris());
        click(root, "Quality: Auto");
        assertTrue(shows(sheet(), "This video has no quality choice; it plays at whatever is available."));
    }

    @Test public void unknownVideoShowsTheErrorWithRetry() {
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("url", base + "/watch?v=nope")).setup().get();
        View root = a.getWindow().getDecorView();
        waitShows(root, "The site answered 404: No video nope");
        find(root, "Retry").performClick();
        // The loading text shows while the retried fetch runs, and the same 404 brings Retry back.
        assertTrue(shows(root, "Opening video…"));
        waitShows(root, "Retry");
    }

    @Test public void playerExtrasFullscreenPipCopyAndClose() {
        ActivityController<PlayerActivity> c = open(url);
        PlayerActivity a = c.get();
        View root = root(c);
        click(root, "Full");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertFalse(shows(root, "2.5M views · 18 Dec 2026"));
        // Back leaves fullscreen instead of finishing, which brings the details back.
        a.onBackPressed();
        assertTrue(shows(root, "Full"));
        assertTrue(shows(root, "2.5M views · 18 Dec 2026"));

        click(root, "PiP");
        assertTrue(a.isInPictureInPictureMode());

        click(root, "Link");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        click(root, "Close");
        // Close empties the player and finishes the screen.
        assertEquals(0, Play.player.getMediaItemCount());
        assertTrue(a.isFinishing());
    }

    @Test public void notificationTogglesClosesAndReopensTheVideo() {
        open(url);
        // Opening the screen starts PlayerService; that intent is reused to create the service
        // under a ServiceController.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        ServiceController<PlayerService> s = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("Koshari the Egypt way", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", n.actions[0].title);
        assertEquals("Close", n.actions[1].title);
        assertEquals(url, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));

        // Each command gets its own start id: 1, then 2, then 3.
        s.withIntent(new Intent(PlayerService.ACT_TOGGLE)).startCommand(0, 2);
        assertFalse(Play.player.isPlaying());
        // The refreshed notification is posted to the looper, so it must run before the action
        // title is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification paused = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(77);
        assertEquals("Play", paused.actions[0].title);

        s.withIntent(new Intent(PlayerService.ACT_STOP)).startCommand(0, 3);
        assertEquals(0, Play.player.getMediaItemCount());
        // Stop clears the player and stops the service itself.
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }
}
