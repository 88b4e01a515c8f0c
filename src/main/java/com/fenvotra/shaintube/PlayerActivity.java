/*
 * Plays one video in a screen with a video area on top, overlay controls over it, and a scrollable
 * details column below; in fullscreen the video fills the window. onCreate reads the intent extras
 * and either opens a local file at once or calls load, whose success callback stores the streams,
 * builds the details, opens playback through Play and binds the TextureView in attach. Play.player
 * is a static field read from many methods, so each use is null-checked; this activity registers
 * itself as its listener at most once and keeps the play icon, controls and progress in step
 * through the player callbacks and a 500 ms tick. Quality, speed and download choices open as
 * bottom-sheet dialogs, and onStop stores the current position through Prefs.setResume.
 */
package com.fenvotra.shaintube;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;
import java.util.Locale;

/**
 * The player: a video area on top and the video's details underneath.
 */
public class PlayerActivity extends Activity implements Player.Listener {

    /**
     * onCreate checks these in order: a local URI wins over a page URL, and an intent carrying
     * neither closes the activity straight away.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_LOCAL_URI = "local";
    public static final String EXTRA_LOCAL_TITLE = "localTitle";

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * scroll wraps info, the details column; applyLayout sets its top margin to videoH so the
     * details start just under the video box.
     */
    private ScrollView scroll;
    private LinearLayout info;
    private FrameLayout videoBox;
    private TextureView texture;

    /**
     * True while the video fills the window; read by applyLayout, the overlay back button and
     * onBackPressed to decide between leaving fullscreen and closing.
     */
    private boolean fullscreen;
    /**
     * Recomputed by every applyLayout call from the current display size.
     */
    private int videoH;

    private String pageUrl;
    private String localUri;
    private String localTitle;

    /**
     * Null until load succeeds, reset to null by onNewIntent, and never set for local playback;
     * qualitySheet and downloadSheet only show a toast while it is null.
     */
    private Yt.Streams streams;

    private FrameLayout controls;
    private LinearLayout topRow;
    private LinearLayout bottomRow;
    private TextView topTitle;
    private SeekBar seek;
    private TextView currentTime;
    private TextView totalTime;
    private TextView qualityBtn;
    private TextView descTxt;
    private TextView descToggle;
    private TextView downloadBtn;
    private Ico playIco;
    private Ico fullIco;
    private FrameLayout centerBtn;

    /**
     * Mirrors whether the overlay is shown; starts true because the controls are visible once
     * built.
     */
    private boolean controlsOn = true;
    /**
     * True between touching and releasing the seek bar; updateProgress then leaves the thumb and
     * current time alone so the 500 ms tick does not pull the thumb back under the finger.
     */
    private boolean dragging;
    /**
     * Guards addListener so the many attach calls (load, onStart, quality changes) register this
     * activity once; onDestroy removes it and clears the flag.
     */
    private boolean listenerAdded;

    /**
     * Bound to the main looper, so both runnables below run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checks Play.playing() when it fires, so a hide scheduled before the user paused leaves the
     * controls on screen.
     */
    private final Runnable hideControls = new Runnable() {
        @Override public void run() { if (Play.playing()) setControls(false); }
    };
    /**
     * Reposts itself every 500 ms until removed; attach removes it before posting so only one loop
     * runs, and onStop and onDestroy remove it to stop updates.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { updateProgress(); handler.postDelayed(this, 500); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        pageUrl = getIntent().getStringExtra(EXTRA_URL);
        localUri = getIntent().getStringExtra(EXTRA_LOCAL_URI);
        localTitle = getIntent().getStringExtra(EXTRA_LOCAL_TITLE);

        // Root container, always laid out left to right.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A0A0B);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Details sit under the video box (see applyLayout for the top margin).
        scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0A0A0B);
        info = Ui.col(this);
        info.setPadding(0, 0, 0, Ui.dp(this, 28));
        scroll.addView(info, new FrameLayout.LayoutParams(MATCH, WRAP));
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH, MATCH));

        // Added after scroll, so the FrameLayout draws the video box on top of the details; the
        // 220 dp height is only a start value that applyLayout replaces.
        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(Color.BLACK);
        root.addView(videoBox, new FrameLayout.LayoutParams(MATCH, Ui.dp(this, 220)));

        texture = new TextureView(this);
        videoBox.addView(texture, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Tapping the video flips the overlay on or off through setControls.
        texture.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setControls(!controlsOn); }
        });

        // buildControls adds its views into videoBox, so it has to run after videoBox exists.
        buildControls();

        setContentView(root);
        // applyLayout casts both views' layout params to FrameLayout.LayoutParams, which holds
        // because each was added to root with those params.
        applyLayout();

        // setAutoEnterEnabled needs API 31; with it set the system can switch to
        // picture-in-picture on its own when the user leaves, using a fixed 16:9 ratio whatever
        // the video's shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                PictureInPictureParams.Builder pb = new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(16, 9));
                pb.setAutoEnterEnabled(true);
                setPictureInPictureParams(pb.build());
            } catch (Throwable ignored) {
                // No built-in PiP or not configurable on this device; the manual PiP button still
                // works where the platform supports it.
            }
        }

        // Offline playback of a downloaded video: build the info block from the intent and play
        // the local file — no fetch, no quality choice, everything already on the phone.
        if (localUri != null) {
            // Local mode never sets streams, so the quality and download sheets stay unavailable
            // here; a missing title falls back to a generic label for both the info block and
            // Play.
            buildLocalInfo();
            Play.openLocal(this, localUri, localTitle == null ? "Video" : localTitle);
            attach();
        } else if (pageUrl != null) {
            // Placeholder row; both callbacks in load clear info before adding their own content.
            info.addView(Rows.loading(this, "Opening video…"));
            load();
        } else {
            finish();
        }
    }

    /**
     * Passes pageUrl to Yt.streams with a callback: ok builds the details and opens playback, err
     * replaces the details with an error row whose retry shows the loading row again and calls
     * load anew.
     */
    private void load() {
        Yt.streams(pageUrl, new Yt.Cb<Yt.Streams>() {
            @Override public void ok(Yt.Streams s) {
                // A screen closed before the details came starts no playback and binds nothing.
                if (isDestroyed()) return;
                streams = s;
                info.removeAllViews();
                buildInfo(s);
                // -1 stands for audio only, the same value the audio-only sheet row passes to
                // Play.open; otherwise the saved quality is used, where 0 or below reads as Auto
                // in qualityText.
                int q = Prefs.audioOnly(PlayerActivity.this) ? -1 : Prefs.quality(PlayerActivity.this);
                Play.open(PlayerActivity.this, s, q);
                // A new video's title replaces the previous one in the overlay.
                topTitle.setText(s.title);
                // Play.open may leave the static player unset, so speed and resume are only
                // applied when it exists.
                if (Play.player != null) {
                    Play.player.setPlaybackSpeed(Prefs.speed(PlayerActivity.this, s.url));
                    long resume = Prefs.resume(PlayerActivity.this, s.url);
                    // Only positions past 5000 ms resume: a stored 4200 starts from the beginning,
                    // while 93000 seeks to 1:33 and shows the toast.
                    if (resume > 5000) {
                        Play.player.seekTo(resume);
                        toast("Resuming where you stopped");
                    }
                }
                attach();
            }
            @Override public void err(String message) {
                info.removeAllViews();
                info.addView(Rows.error(PlayerActivity.this, message, new Runnable() {
                    @Override public void run() {
                        info.removeAllViews();
                        info.addView(Rows.loading(PlayerActivity.this, "Opening video…"));
                        load();
                    }
                }));
            }
        });
    }

    /** Bind the (possibly newly-created or recreated) TextureView to the shared player. */
    private void attach() {
        // Play.get returns the player to bind; the icon and progress are refreshed here rather
        // than waiting for the first tick.
        ExoPlayer p = Play.get(this);
        if (!listenerAdded) { p.addListener(this); listenerAdded = true; }
        p.setVideoTextureView(texture);
        updatePlayIcon();
        updateProgress();
        // attach is called repeatedly, and removing before posting keeps a single tick loop
        // instead of stacking a new one per call.
        handler.removeCallbacks(tick);
        handler.post(tick);
        scheduleHide();
    }

    /**
     * Unbinds the TextureView from the player; any error is swallowed because this runs during
     * onStop and onDestroy.
     */
    private void detachSurface() {
        if (Play.player != null) {
            try { Play.player.setVideoTextureView(null); } catch (Throwable ignored) { }
        }
    }

    /**
     * Local playback shows only a title and a note, with no quality, download or channel actions.
     */
    private void buildLocalInfo() {
        info.removeAllViews();
        TextView t = Ui.tv(this, localTitle == null ? "Downloaded video" : localTitle,
                16.5f, 0xFFF4F4F5, true);
        Ui.pad(t, 14, 16, 14, 4);
        info.addView(t);
        TextView note = Ui.tv(this, "From the downloads on your phone", 12f,
                0xFF9A9AA0, false);
        Ui.pad(note, 14, 0, 14, 8);
        info.addView(note);
    }

    /**
     * Appends title, meta line, action buttons, channel row and description to info, which the ok
     * callback has just cleared; qualityBtn, descTxt and descToggle are kept in fields for later
     * updates.
     */
    private void buildInfo(final Yt.Streams s) {
        TextView title = Ui.tv(this, s.title, 16.5f, 0xFFF4F4F5, true);
        Ui.pad(title, 14, 14, 14, 6);
        info.addView(title);

        // Joins the parts that exist: views "A" and date "B" give "A · B", only a date gives "B",
        // and when both are empty the meta row is skipped.
        String meta = s.views == null ? "" : s.views;
        if (s.date != null && !s.date.isEmpty()) meta = meta.isEmpty() ? s.date : meta + " · " + s.date;
        if (!meta.isEmpty()) {
            TextView m = Ui.tv(this, meta, 12f, 0xFF9A9AA0, false);
            Ui.pad(m, 14, 0, 14, 10);
            info.addView(m);
        }

        // Quality + Download actions.
        LinearLayout actions = Ui.row(this);
        Ui.pad(actions, 12, 6, 12, 10);
        info.addView(actions);

        // Kept as a field so applyQuality and the audio-only row can refresh its label after a
        // change.
        qualityBtn = Ui.ghostButton(this, qualityText(), 12.5f);
        actions.addView(qualityBtn);
        qualityBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { qualitySheet(); }
        });

        downloadBtn = Ui.goldButton(this, "Download", 12.5f);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(WRAP, WRAP);
        dlp.setMarginStart(Ui.dp(this, 8));
        actions.addView(downloadBtn, dlp);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { downloadSheet(); }
        });

        // Channel action: open the channel page. Only when we have its link, and guarded so a
        // malformed link can't break the info row.
        if (s.channelUrl != null && !s.channelUrl.isEmpty()) {
            TextView channelBtn = Ui.ghostButton(this, "Channel", 12.5f);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP, WRAP);
            cp.setMarginStart(Ui.dp(this, 8));
            actions.addView(channelBtn, cp);
            channelBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        startActivity(new Intent(PlayerActivity.this, ChannelActivity.class)
                                .putExtra(ChannelActivity.EXTRA_URL, s.channelUrl));
                    } catch (Exception ignored) { }
                }
            });
        }

        // Channel row.
        LinearLayout cl = Ui.row(this);
        Ui.pad(cl, 14, 4, 14, 10);
        cl.addView(Ico.of(this, "channel", 0xFFD4AF37, 18));
        TextView cname = Ui.tv(this, s.channel, 13f, 0xFFD8D8DC, true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP, WRAP);
        cp.setMarginStart(Ui.dp(this, 8));
        cl.addView(cname, cp);
        info.addView(cl);

        // Collapsible description.
        if (s.desc != null && !s.desc.trim().isEmpty()) {
            // The description box only appears when the text has something besides whitespace.
            LinearLayout dbox = Ui.col(this);
            dbox.setBackground(Ui.round(0xFF141417, 12, this));
            Ui.pad(dbox, 14, 12, 14, 12);
            LinearLayout.LayoutParams dbp = new LinearLayout.LayoutParams(MATCH, WRAP);
            dbp.setMargins(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), 0);
            info.addView(dbox, dbp);
            descTxt = Ui.tv(this, s.desc, 12.5f, 0xFFC9C9CE, false);
            descTxt.setMaxLines(4);
            descTxt.setLineSpacing(Ui.dp(this, 2), 1f);
            dbox.addView(descTxt);
            descToggle = Ui.tv(this, "More", 12.5f, 0xFFD4AF37, true);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
            tp.topMargin = Ui.dp(this, 8);
            dbox.addView(descToggle, tp);
            descToggle.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A max of 1000 lines serves as the expanded marker: collapsed shows 4 lines
                    // and "More"; a tap sets 1000 and "Less"; the next tap returns to 4 and
                    // "More".
                    boolean open = descTxt.getMaxLines() == 1000;
                    descTxt.setMaxLines(open ? 4 : 1000);
                    descToggle.setText(open ? "More" : "Less");
                }
            });
        }
    }

    /**
     * Audio only reads as such; otherwise a stored 0 or less reads as Auto and 720 gives
     * "Quality: 720p".
     */
    private String qualityText() {
        if (Prefs.audioOnly(this)) return "Quality: Audio only";
        int q = Prefs.quality(this);
        return q <= 0 ? "Quality: Auto" : "Quality: " + q + "p";
    }

    // -------------------------------------------------------------------------------- controls

    private void buildControls() {
        // Overlay children are stacked in the order added: scrim, top row, centre button, bottom
        // row, later ones drawn above earlier ones.
        controls = new FrameLayout(this);
        videoBox.addView(controls, new FrameLayout.LayoutParams(MATCH, MATCH));

        // Top/bottom shade so the controls read over bright video.
        View scrim = new View(this);
        // Four stops leave the top and bottom edges dark and the middle half clear.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x99000000, 0x00000000, 0x00000000, 0x99000000 }));
        controls.addView(scrim, new FrameLayout.LayoutParams(MATCH, MATCH));

        topRow = Ui.row(this);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP);
        Ui.pad(topRow, 6, 6, 6, 6);
        controls.addView(topRow, tlp);

        // Back leaves fullscreen first, otherwise closes the screen.
        topRow.addView(iconBtn("back", 22, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (fullscreen) setFull(false); else finish();
            }
        }));
        topTitle = Ui.tv(this, "", 13f, 0xFFFFFFFF, true);
        topTitle.setSingleLine(true);
        topTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tt = new LinearLayout.LayoutParams(0, WRAP, 1f);
        tt.setMarginStart(Ui.dp(this, 4));
        tt.setMarginEnd(Ui.dp(this, 4));
        topRow.addView(topTitle, tt);
        topRow.addView(iconBtn("quality", 21, new View.OnClickListener() {
            @Override public void onClick(View v) { qualitySheet(); }
        }));
        topRow.addView(iconBtn("download", 21, new View.OnClickListener() {
            @Override public void onClick(View v) { downloadSheet(); }
        }));
        topRow.addView(iconBtn("pip", 21, new View.OnClickListener() {
            @Override public void onClick(View v) { pip(); }
        }));
        topRow.addView(iconBtn("share", 20, new View.OnClickListener() {
            @Override public void onClick(View v) { copyLink(); }
        }));
        topRow.addView(iconBtn("close", 20, new View.OnClickListener() {
            @Override public void onClick(View v) { stopPlayback(); }
        }));
        // Fullscreen toggle; keep its icon so setFull can swap expand/shrink.
        View fullBtn = iconBtn("full", 21, new View.OnClickListener() {
            @Override public void onClick(View v) { setFull(!fullscreen); }
        });
        // Relies on iconBtn placing the Ico as child 0 of its frame.
        fullIco = (Ico) ((FrameLayout) fullBtn).getChildAt(0);
        topRow.addView(fullBtn);

        // Centre play/pause.
        centerBtn = new FrameLayout(this);
        centerBtn.setBackground(Ui.round(0xCC000000, 40, this));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                Ui.dp(this, 62), Ui.dp(this, 62), Gravity.CENTER);
        controls.addView(centerBtn, clp);
        // Starts as "pause"; attach calls updatePlayIcon to match the real player state.
        playIco = Ico.of(this, "pause", 0xFFD4AF37, 30);
        centerBtn.addView(playIco, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));
        centerBtn.setOnClickListener(new View.OnClickListener() {
            // Restarts the hide timer so the controls stay a full delay after the tap.
            @Override public void onClick(View v) { Play.toggle(); scheduleHide(); }
        });

        // Bottom seek bar with current and total time.
        bottomRow = Ui.row(this);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM);
        Ui.pad(bottomRow, 12, 2, 12, 8);
        controls.addView(bottomRow, blp);

        currentTime = Ui.tv(this, "0:00", 11.5f, 0xFFFFFFFF, false);
        bottomRow.addView(currentTime);
        seek = new SeekBar(this);
        // Progress runs in thousandths of the duration rather than milliseconds, so any length
        // fits the same 0 to 1000 range.
        seek.setMax(1000);
        seek.setProgressTintList(ColorStateList.valueOf(0xFFD4AF37));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
        seek.setThumbTintList(ColorStateList.valueOf(0xFFD4AF37));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        sp.setMarginStart(Ui.dp(this, 8));
        sp.setMarginEnd(Ui.dp(this, 8));
        bottomRow.addView(seek, sp);
        totalTime = Ui.tv(this, "0:00", 11.5f, 0xFFFFFFFF, false);
        bottomRow.addView(totalTime);

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser && Play.player != null) {
                    long d = Play.player.getDuration();
                    // Only the label moves while dragging: with d = 240000 ms and p = 250, the
                    // position is 60000 ms and Yt.dur receives 60.
                    if (d > 0) currentTime.setText(Yt.dur((d * p / 1000L) / 1000L));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {
                dragging = true;
                // Cancels any pending hide so the controls cannot vanish mid-drag.
                handler.removeCallbacks(hideControls);
            }
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                if (Play.player != null) {
                    long d = Play.player.getDuration();
                    // One seek per drag, made on release; with an unknown duration (0 or below)
                    // the drag is ignored.
                    if (d > 0) Play.player.seekTo(d * s.getProgress() / 1000L);
                }
                scheduleHide();
            }
        });
    }

    /**
     * Builds a 40 dp square frame with the icon centred; the params are LinearLayout ones because
     * every caller adds the result to topRow.
     */
    private View iconBtn(String ico, int size, View.OnClickListener c) {
        FrameLayout b = new FrameLayout(this);
        b.addView(Ico.of(this, ico, 0xFFFFFFFF, size), new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));
        b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        b.setOnClickListener(c);
        return b;
    }

    /**
     * The visibility changes at once, so the alpha animation shows on the way in; hiding also
     * cancels any pending hide.
     */
    private void setControls(boolean show) {
        controlsOn = show;
        controls.animate().alpha(show ? 1f : 0f).setDuration(180).start();
        controls.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) scheduleHide(); else handler.removeCallbacks(hideControls);
    }

    /**
     * Hides after 3.8 s only while playing; when paused, the timer is just cleared.
     */
    private void scheduleHide() {
        handler.removeCallbacks(hideControls);
        if (Play.playing()) handler.postDelayed(hideControls, 3800);
    }

    private void updatePlayIcon() {
        if (playIco == null) return;
        // The icon names the action the tap will take: "pause" while playing, "play" otherwise.
        playIco.name(Play.playing() ? "pause" : "play");
    }

    /**
     * Positions are milliseconds: c = 60000 and d = 240000 set progress to 60000 * 1000 / 240000 =
     * 250; the total label waits for a known duration, and a negative position shows as zero.
     */
    private void updateProgress() {
        if (Play.player == null || seek == null) return;
        long d = Play.player.getDuration();
        long c = Play.player.getCurrentPosition();
        if (d > 0) {
            if (!dragging) seek.setProgress((int) (c * 1000L / d));
            totalTime.setText(Yt.dur(d / 1000L));
        }
        if (!dragging) currentTime.setText(Yt.dur(Math.max(0, c) / 1000L));
        // Fills the overlay title once, the first time Play.title is known.
        if (topTitle != null && topTitle.getText().length() == 0 && Play.title != null) {
            topTitle.setText(Play.title);
        }
    }

    // ---------------------------------------------------------------------------- layout / modes

    private void applyLayout() {
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        // Height is 16:9 of the width, capped at 62% of the height: a 1080 x 2340 portrait gives
        // min(608, 1451) = 608, a 2340 x 1080 landscape gives min(1316, 670) = 670.
        videoH = Math.min(Math.round(w * 9f / 16f), Math.round(h * 0.62f));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoBox.getLayoutParams();
        FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams) scroll.getLayoutParams();
        // Fullscreen centres the video over the whole window and hides the details; otherwise the
        // video sits at the top with the details pushed below it.
        if (fullscreen) {
            lp.width = MATCH; lp.height = MATCH; lp.gravity = Gravity.CENTER;
            slp.topMargin = 0;
            scroll.setVisibility(View.GONE);
        } else {
            lp.width = MATCH; lp.height = videoH; lp.gravity = Gravity.TOP;
            slp.topMargin = videoH;
            scroll.setVisibility(View.VISIBLE);
        }
        videoBox.setLayoutParams(lp);
        scroll.setLayoutParams(slp);
    }

    /**
     * Sets the flag first because applyLayout reads it; the controls are then shown with a fresh
     * hide timer.
     */
    private void setFull(boolean on) {
        fullscreen = on;
        if (on) {
            // Sensor landscape lets either landscape side follow the device's rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            hideSystemUi();
            if (fullIco != null) fullIco.name("shrink");
        } else {
            // UNSPECIFIED hands the orientation choice back to the system.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            showSystemUi();
            if (fullIco != null) fullIco.name("full");
        }
        applyLayout();
        setControls(true);
    }

    private void hideSystemUi() {
        // API 30 and up hide bars through the insets controller; a swipe shows them briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Older devices use the legacy flags; IMMERSIVE_STICKY lets a swipe bring the bars
            // back briefly before they hide again.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void showSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) c.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Manual picture-in-picture from the overlay button, with a toast when the platform call
     * throws.
     */
    private void pip() {
        try {
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder();
            b.setAspectRatio(new Rational(16, 9));
            enterPictureInPictureMode(b.build());
        } catch (Throwable t) {
            toast("This phone doesn't support picture-in-picture");
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // In picture-in-picture the overlay is dropped at once, without the fade, and the hide
        // timer cleared; leaving it shows the controls again through setControls.
        if (inPip) { controls.setVisibility(View.GONE); controlsOn = false; handler.removeCallbacks(hideControls); }
        else setControls(true);
    }

    // ------------------------------------------------------------------------- sheets & actions

    private Dialog sheet;

    private void showSheet(View content) {
        // Opening a dialog can fail; tell the user instead of crashing.
        try {
            // Only one sheet exists at a time; opening a new one closes the previous one.
            if (sheet != null) sheet.dismiss();
            sheet = new Dialog(this);
            sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sheet.setContentView(content);
            Window w = sheet.getWindow();
            if (w != null) {
                // The window's own background is made clear so the rounded box from sheetBox shows
                // its corners; it spans full width at the bottom with the rest of the screen
                // dimmed.
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setLayout(MATCH, WRAP);
                w.setGravity(Gravity.BOTTOM);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setDimAmount(0.6f);
            }
            sheet.show();
        } catch (Throwable t) {
            toast("Can't open this menu");
        }
    }

    /**
     * The field is cleared even if dismiss throws, so later calls never see a stale dialog.
     */
    private void dismissSheet() {
        try { if (sheet != null) sheet.dismiss(); } catch (Throwable ignored) { }
        sheet = null;
    }

    /**
     * Rounded panel with a gold heading; callers append rows and pass it to showSheet.
     */
    private LinearLayout sheetBox(String title) {
        LinearLayout box = Ui.col(this);
        box.setBackground(Ui.round(0xFF141417, 18, this));
        Ui.pad(box, 10, 14, 10, 16);
        TextView t = Ui.tv(this, title, 15f, 0xFFD4AF37, true);
        Ui.pad(t, 8, 2, 8, 10);
        box.addView(t);
        return box;
    }

    /**
     * The active row is gold, bold and tinted; a tap dismisses the sheet before running the
     * action, so an action that opens another sheet, such as the Speed row, keeps it open.
     */
    private View sheetRow(String label, boolean active, final Runnable action) {
        TextView b = Ui.tv(this, label, 14f, active ? 0xFFD4AF37 : 0xFFF4F4F5, active);
        Ui.pad(b, 10, 13, 10, 13);
        b.setBackground(Ui.pressable(active ? 0x22D4AF37 : 0x00000000, 10, this));
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dismissSheet(); action.run(); }
        });
        return b;
    }

    private void copyLink() {
        try {
            // Falls back to the local URI; with neither, nothing is copied and no toast appears.
            String url = pageUrl != null ? pageUrl : (localUri != null ? localUri : "");
            if (!url.isEmpty()) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("Orchid Player", url));
                }
                toast("Link copied");
            }
        } catch (Throwable ignored) { }
    }

    private void speedSheet() {
        // Labels come from the float's text, so 1.5f shows "1.5x" and 2f shows "2.0x"; only 1f
        // gets the "normal" label.
        float[] speeds = new float[] { 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f };
        LinearLayout box = sheetBox("Speed");
        final float current = Prefs.speed(this, pageUrl);
        for (int i = 0; i < speeds.length; i++) {
            final float s = speeds[i];
            String label = s == 1f ? "1x (normal)" : s + "x";
            // Float comparison with a 0.01 tolerance so the saved speed marks its row despite
            // rounding.
            box.addView(sheetRow(label, Math.abs(current - s) < 0.01f, new Runnable() {
                @Override public void run() {
                    // Saved per page URL and applied to the player at once.
                    Prefs.setSpeed(PlayerActivity.this, pageUrl, s);
                    if (Play.player != null) Play.player.setPlaybackSpeed(s);
                }
            }));
        }
        showSheet(box);
    }

    private void qualitySheet() {
        if (streams == null) { toast("Still fetching the video details"); return; }
        LinearLayout box = sheetBox("Playback quality");
        final int current = Prefs.quality(this);

        // Auto is marked when the stored quality is exactly 0 and audio only is off.
        box.addView(sheetRow("Auto (up to 720p)", current == 0 && !Prefs.audioOnly(this), new Runnable() {
            @Override public void run() { applyQuality(0); }
        }));
        for (final Yt.Q q : streams.qualities) {
            // Rows match the stored quality by height, so 720 marks the 720 row.
            box.addView(sheetRow(q.label, current == q.height, new Runnable() {
                @Override public void run() { applyQuality(q.height); }
            }));
        }
        box.addView(sheetRow("Audio only (saves data)", Prefs.audioOnly(this), new Runnable() {
            @Override public void run() {
                // Clears the stored quality to 0 and reopens with -1 at the current position, then
                // rebinds the surface through attach.
                Prefs.setAudioOnly(PlayerActivity.this, true);
                Prefs.setQuality(PlayerActivity.this, 0);
                if (qualityBtn != null) qualityBtn.setText(qualityText());
                if (streams != null) {
                    long pos = Play.player != null ? Play.player.getCurrentPosition() : 0L;
                    Play.open(PlayerActivity.this, streams, -1);
                    if (Play.player != null) Play.player.seekTo(pos);
                    attach();
                }
            }
        }));
        box.addView(sheetRow("Speed: " + Prefs.speed(this, pageUrl) + "x", false, new Runnable() {
            @Override public void run() { speedSheet(); }
        }));
        // With an empty list only Auto, audio only and speed appear, so the note explains the
        // missing choices.
        if (streams.qualities.isEmpty()) {
            TextView note = Ui.tv(this,
                    "This video has no quality choice; it plays at whatever is available.",
                    12.5f, 0xFF9A9AA0, false);
            Ui.pad(note, 10, 8, 10, 8);
            box.addView(note);
        }
        showSheet(box);
    }

    /**
     * Turns audio-only off, stores the quality, then reopens the streams at the same position.
     */
    private void applyQuality(int q) {
        Prefs.setAudioOnly(this, false);
        Prefs.setQuality(this, q);
        if (qualityBtn != null) qualityBtn.setText(qualityText());
        if (streams == null) return;
        long pos = Play.player != null ? Play.player.getCurrentPosition() : 0L;
        // Position and play state are read before Play.open, so they can be put back on the
        // reopened player.
        boolean play = Play.playing();
        Play.open(this, streams, q);
        if (Play.player != null) {
            Play.player.seekTo(pos);
            Play.player.setPlayWhenReady(play);
        }
        attach();
    }

    private void downloadSheet() {
        if (streams == null) { toast("Still fetching the video details"); return; }
        LinearLayout box = sheetBox("Download to phone");
        // Offer the video streams with the audio track; fall back to the progressive stream when
        // there are no separate qualities.
        final List<Yt.Q> qs = streams.qualities;
        final String audio = streams.audioUrl;
        // Each quality must pass three filters: 1440p is skipped for height, a null codec is
        // skipped, and "avc1.4d401f" passes while "vp09" does not.
        for (final Yt.Q q : qs) {
            // Only AVC streams at or below 1080p are offered.
            if (q.height > 1080) continue;
            if (q.codec == null) continue;
            if (!q.codec.toLowerCase(Locale.US).startsWith("avc")) continue;
            box.addView(sheetRow("Video " + q.label + " with sound", false, new Runnable() {
                @Override public void run() {
                    startDownload(streams.title, q.url, audio, Dl.KIND_VIDEO, q.height);
                }
            }));
        }
        // The progressive stream is offered only when there are no separate qualities at all, and
        // its call passes no audio URL.
        if (qs.isEmpty() && streams.progressiveUrl != null) {
            box.addView(sheetRow("Video " + streams.progressiveLabel + " with sound", false,
                    new Runnable() {
                @Override public void run() {
                    startDownload(streams.title, streams.progressiveUrl, null, Dl.KIND_VIDEO, 0);
                }
            }));
        }
        // The audio row passes KIND_AUDIO with no video URL; video rows pass KIND_VIDEO with their
        // height.
        if (audio != null) {
            box.addView(sheetRow("Audio only (m4a)", false, new Runnable() {
                @Override public void run() { startDownload(streams.title, null, audio, Dl.KIND_AUDIO, 0); }
            }));
        }
        TextView note = Ui.tv(this, "Saved to Download/ShahinPlay",
                11.5f, 0xFF9A9AA0, false);
        Ui.pad(note, 10, 10, 10, 4);
        box.addView(note);
        showSheet(box);
    }

    /**
     * On API below 29 without the permission, the request is made with code 20 and this call
     * returns, so the user has to tap Download again once allowed.
     */
    private void startDownload(String title, String videoUrl, String audioUrl, int kind, int height) {
        // On Android 9 and below saving needs WRITE_EXTERNAL_STORAGE, requested at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 20);
            toast("Allow storage access, then press Download again");
            return;
        }
        toast(Dl.enqueue(this, title, videoUrl, audioUrl, kind, height)
                ? "Download started, follow it in the Downloads tab" : "The download could not start");
    }

    /**
     * Pauses, stops and clears the player, then stops PlayerService and closes the screen.
     */
    private void stopPlayback() {
        try {
            if (Play.player != null) { Play.player.pause(); Play.player.stop(); Play.player.clearMediaItems(); }
        } catch (Throwable ignored) { }
        PlayerService.stop(this);
        finish();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ------------------------------------------------------------------------- activity lifecycle

    @Override
    protected void onStart() {
        // Keeps the screen on while visible and rebinds the surface when coming back to an
        // existing player.
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Play.player != null) attach();
    }

    @Override
    protected void onStop() {
        // Persist where the video stands so reopening it continues right here. Pure local state.
        if (Play.player != null && pageUrl != null) {
            try { Prefs.setResume(this, pageUrl, Play.player.getCurrentPosition()); }
            catch (Throwable ignored) { }
        }
        // The keep-on flag is cleared and the tick removed while the activity is not visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacks(tick);
        // Detach the surface unless we're going to picture-in-picture (then keep it attached so
        // the visible PiP window has a live source).
        if (!isInPictureInPictureMode()) detachSurface();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only page-URL intents are handled here; streams is reset so the sheets wait until the
        // new load finishes.
        if (intent != null && intent.getStringExtra(EXTRA_URL) != null) {
            pageUrl = intent.getStringExtra(EXTRA_URL);
            streams = null;
            info.removeAllViews();
            info.addView(Rows.loading(this, "Opening video…"));
            load();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Reruns applyLayout so videoH follows the new display size.
        applyLayout();
    }

    @Override
    public void onBackPressed() {
        // Back leaves fullscreen first and only closes the screen when already windowed.
        if (fullscreen) setFull(false);
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops both runnables so none fires into a destroyed activity.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(hideControls);
        // Removes the listener only if this activity added it, then unbinds the surface.
        if (Play.player != null && listenerAdded) {
            Play.player.removeListener(this);
            listenerAdded = false;
        }
        detachSurface();
        // If nothing is playing, drop the service so the notification doesn't linger past the player.
        if (Play.player == null || !Play.player.isPlaying()) PlayerService.stop(this);
        super.onDestroy();
    }

    // ------------------------------------------------------------------------- player callbacks

    @Override public void onIsPlayingChanged(boolean isPlaying) {
        // On pause the controls are shown and stay, since hideControls does nothing while not
        // playing.
        updatePlayIcon();
        if (isPlaying) scheduleHide();
        else setControls(true);
    }

    @Override public void onPlaybackStateChanged(int state) {
        // Ready refreshes the duration labels and fills the overlay title if it is still empty.
        if (state == Player.STATE_READY) {
            updateProgress();
            if (topTitle != null && Play.title != null && topTitle.getText().length() == 0) {
                topTitle.setText(Play.title);
            }
        } else if (state == Player.STATE_ENDED) {
            // At the end the controls come back and PlayerService is stopped.
            setControls(true);
            PlayerService.stop(this);
        }
    }

    @Override public void onPlayerError(PlaybackException error) {
        // A null message still gives a toast, reading "Playback problem: " with nothing after it.
        toast("Playback problem: " + (error.getMessage() == null ? "" : error.getMessage()));
    }
}
