/*
 * Holds one process-wide ExoPlayer along with static metadata that PlayerService reads for its
 * notification. open resolves streams through source, then stops and clears the player, sets the
 * new source, prepares it and starts playing. It then records the metadata and starts the service.
 * openLocal does the same for a file URI. source picks a quality and combines separate video and
 * audio streams into a MergingMediaSource.
 */
package com.fenvotra.shaintube;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;

/** Single shared ExoPlayer that outlives the Activity so audio keeps playing
 *  when the user minimizes. Plays a chosen quality; merges audio and video
 *  when they come as separate streams. Also tracks the video title/channel so
 *  the foreground service can show a notification with play/pause + close
 *  controls. */
public class Play {
    /**
     * Stays null until the first get(). PlayerService reads this field directly.
     */
    public static ExoPlayer player;

    // Currently-playing metadata, used by the notification. Populated whenever
    // open() or openLocal() sets the source.
    public static String title = "";
    public static String channel = "";
    /** Watch page URL for online playback; empty for local files. */
    public static String pageUrl = "";
    /** Requested/picked playback height; -1 = audio-only, 0 = auto, else px. */
    public static int height = 0;

    /** Process-wide singleton shared by the activity and the service. */
    public static synchronized ExoPlayer get(Context ctx) {
        // The method is synchronized, so concurrent first calls create only one player. The
        // application context keeps the player from holding onto an activity it outlives.
        if (player == null) {
            player = new ExoPlayer.Builder(ctx.getApplicationContext()).build();
            // Media usage with audio focus handling; becomingNoisy = audio
            // pauses when headphones unplug.
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build(), /* handleAudioFocus = */ true);
            player.setHandleAudioBecomingNoisy(true);
        }
        return player;
    }

    /**
     * A new factory is built per call. DefaultDataSource serves file and content URIs locally and
     * sends network URIs through the http factory.
     */
    private static DefaultMediaSourceFactory factory(Context ctx) {
        // Browser User-Agent, long timeouts, and cross-protocol redirects allowed.
        DefaultHttpDataSource.Factory http =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(Net.UA)
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(20000)
                        .setReadTimeoutMs(30000);
        return new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(
                        ctx.getApplicationContext(), http));
    }

    /**
     * For example, with qualities 360, 720 and 1080: want 0 picks 720, want 1080 picks 1080, and
     * want 480 finds no match, so it falls back to the first entry, 360. For want -1 the loop
     * still runs an auto pick, but that pick is used only when there is neither an audio nor a
     * progressive URL.
     */
    public static MediaSource source(Context ctx, Yt.Streams s, int want) {
        DefaultMediaSourceFactory f = factory(ctx);
        Yt.Q pick = null;
        for (Yt.Q q : s.qualities) {
            if (want <= 0) {  // auto → best up to 720
                if (q.height <= 720 && (pick == null || q.height > pick.height)) pick = q;
            } else if (q.height == want) { pick = q; break; }
        }
        // Audio-only mode (want == -1): play the audio stream alone, or fall
        // back to the progressive stream.
        if (want == -1) {
            if (s.audioUrl != null) return f.createMediaSource(MediaItem.fromUri(s.audioUrl));
            if (s.progressiveUrl != null) return f.createMediaSource(MediaItem.fromUri(s.progressiveUrl));
        }
        // This covers an explicit height that is not listed and auto mode when every height is
        // above 720.
        if (pick == null && !s.qualities.isEmpty()) pick = s.qualities.get(0);
        if (pick == null) {
            if (s.progressiveUrl != null) return f.createMediaSource(MediaItem.fromUri(s.progressiveUrl));
            if (s.audioUrl != null) return f.createMediaSource(MediaItem.fromUri(s.audioUrl));
            return null;
        }
        MediaSource v = f.createMediaSource(MediaItem.fromUri(pick.url));
        if (s.audioUrl == null) return v;
        MediaSource a = f.createMediaSource(MediaItem.fromUri(s.audioUrl));
        // The video and audio sources are combined into one item that plays both together.
        return new MergingMediaSource(v, a);
    }

    /** Start playing an extracted online video. {@code height}: <=0 auto (best
     *  up to 720), -1 audio-only, or an explicit quality height. */
    public static void open(Context ctx, Yt.Streams s, int height) {
        ExoPlayer p = get(ctx);
        // The old item is stopped and cleared before the source is resolved. If source returns
        // null, the player is left empty, the metadata is unchanged and the service is not
        // started.
        p.stop();
        p.clearMediaItems();
        MediaSource ms = source(ctx, s, height);
        if (ms == null) return;
        p.setMediaSource(ms);
        p.prepare();
        p.setPlayWhenReady(true);
        title = s.title == null ? "" : s.title;
        channel = s.channel == null ? "" : s.channel;
        pageUrl = s.url == null ? "" : s.url;
        // The class name is needed because the parameter hides the field. openLocal does not
        // change height.
        Play.height = height;
        // The service starts after the metadata is set, so its first notification shows the new
        // title.
        PlayerService.start(ctx);
    }

    /** Play a downloaded file from disk. */
    public static void openLocal(Context ctx, String fileUri, String title) {
        ExoPlayer p = get(ctx);
        p.stop();
        p.clearMediaItems();
        MediaSource ms = factory(ctx).createMediaSource(MediaItem.fromUri(fileUri));
        p.setMediaSource(ms);
        p.prepare();
        p.setPlayWhenReady(true);
        Play.title = title == null ? "" : title;
        Play.channel = "";
        Play.pageUrl = "";
        PlayerService.start(ctx);
    }

    /**
     * Both methods return false before the player exists.
     */
    public static boolean playing() { return player != null && player.isPlaying(); }
    public static boolean hasMedia() { return player != null && player.getMediaItemCount() > 0; }

    /** Pause without releasing the player. */
    public static void pause() {
        if (player != null) player.pause();
    }

    /** Toggle from the notification. */
    public static void toggle() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else player.play();
    }
}
