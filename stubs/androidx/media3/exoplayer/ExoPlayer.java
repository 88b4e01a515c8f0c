/*
 * Stand-in for androidx.media3's ExoPlayer (not served by the registries here). A player renders
 * to a device, which is not rebuilt: this one keeps the player's state so the app's code runs on
 * it. It holds the source set, prepared/ready, play-when-ready and playing, a position that moves
 * with the clock and the speed while playing and is set by seekTo, the duration when the media URI
 * carries one (a "dur" parameter in seconds, as the site's stream URLs do), the speed, the texture
 * view and the listeners, who are told of changes on the main looper.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final Runnable end = this::checkEnd;
    private MediaSource source;
    private TextureView texture;
    private AudioAttributes audioAttributes;
    private boolean handleNoisy, playWhenReady, playing;
    private int state = STATE_IDLE;
    private long duration = TIME_UNSET;
    /** Position at the last change, and the clock then; the position moves on from there. */
    private long base, since;
    private float speed = 1f;

    public static final class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        public ExoPlayer build() { return new ExoPlayer(); }
    }

    private ExoPlayer() {}

    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
        audioAttributes = attributes;
    }

    public void setHandleAudioBecomingNoisy(boolean handle) { handleNoisy = handle; }

    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }

    public void removeListener(Listener l) { listeners.remove(l); }

    public void setMediaSource(MediaSource s) {
        source = s;
        base = 0;
        duration = TIME_UNSET;
        String dur = s.uris().isEmpty() ? null : Uri.parse(s.uris().get(0)).getQueryParameter("dur");
        if (dur != null) duration = (long) (Double.parseDouble(dur) * 1000);
    }

    /** Nothing is loaded; a set source is ready on the next turn of the main looper. */
    public void prepare() {
        if (source == null) return;
        main.post(() -> { if (source != null && state == STATE_IDLE) setState(STATE_READY); });
    }

    public void stop() { setState(STATE_IDLE); }

    public void clearMediaItems() {
        stop();
        source = null;
        base = 0;
        duration = TIME_UNSET;
    }

    public int getMediaItemCount() { return source == null ? 0 : 1; }

    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        update();
    }

    public void play() { setPlayWhenReady(true); }

    public void pause() { setPlayWhenReady(false); }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public boolean isPlaying() { return playing; }

    public int getPlaybackState() { return state; }

    public void setVideoTextureView(TextureView view) { texture = view; }

    public void seekTo(long ms) {
        base = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
        since = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) setState(STATE_READY);
        schedule();
    }

    public long getCurrentPosition() {
        long p = base;
        if (playing) p += (long) ((SystemClock.elapsedRealtime() - since) * speed);
        return duration > 0 ? Math.min(p, duration) : p;
    }

    public long getDuration() { return duration; }

    public void setPlaybackSpeed(float s) {
        base = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        speed = s;
        schedule();
    }

    /** Stand-in only: what was set, for reading back. */
    public MediaSource mediaSource() { return source; }
    public TextureView videoTextureView() { return texture; }
    public float playbackSpeed() { return speed; }

    private void setState(int s) {
        if (s == state) return;
        state = s;
        tell(l -> l.onPlaybackStateChanged(s));
        update();
    }

    /** Playing means ready with play-when-ready set; listeners hear of each change. */
    private void update() {
        boolean now = state == STATE_READY && playWhenReady;
        if (now == playing) return;
        base = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        playing = now;
        tell(l -> l.onIsPlayingChanged(now));
        schedule();
    }

    private void schedule() {
        main.removeCallbacks(end);
        if (playing && duration > 0) {
            main.postDelayed(end, (long) Math.ceil((duration - getCurrentPosition()) / speed));
        }
    }

    private void checkEnd() {
        if (playing && duration > 0 && getCurrentPosition() >= duration) {
            base = duration;
            setState(STATE_ENDED);
        } else schedule();
    }

    private void tell(java.util.function.Consumer<Listener> call) {
        for (Listener l : new ArrayList<>(listeners)) main.post(() -> call.accept(l));
    }
}
