/*
 * Foreground service showing a notification with Play/Pause and Close actions for Play's shared
 * player. Play starts it through start(). onCreate creates the channel and the listener and enters
 * the foreground. The notification's actions arrive back at this service in onStartCommand, which
 * toggles or tears down playback and otherwise reposts the notification. The player listener is
 * attached lazily in refresh and removed in onDestroy.
 */
package com.fenvotra.shaintube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.media3.common.Player;

/** Foreground service that hosts the media notification + play/pause + close
 *  controls. Started when playback begins; keeps the OS from killing background
 *  audio. Closing the notification fully stops playback and tears the service
 *  down. */
public class PlayerService extends Service {
    /**
     * These actions are matched in onStartCommand. Intents sent by start() carry no action.
     */
    public static final String ACT_TOGGLE = "com.fenvotra.shaintube.TOGGLE";
    public static final String ACT_STOP   = "com.fenvotra.shaintube.STOP";

    /** Channel id + notification id. */
    public static final String CH = "playback";
    /**
     * The same id is used for startForeground, notify and cancel, so every update replaces the
     * foreground notification.
     */
    private static final int ID = 77;

    /**
     * foreground records whether startForeground succeeded. attached keeps the listener from being
     * added twice.
     */
    private boolean foreground, attached;
    private Player.Listener listener;

    /** Start the service, falling back to a plain start if the foreground
     *  start is refused. */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, PlayerService.class);
        // A service started with startForegroundService must call startForeground shortly
        // afterwards, which is why onCreate does so at once.
        try { ctx.startForegroundService(i); }
        catch (Exception e) { try { ctx.startService(i); } catch (Exception ignore) {} }
    }

    public static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, PlayerService.class)); } catch (Exception ignore) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists under the same id is a no-op, so repeated
        // onCreate calls do no harm.
        if (nm != null) {
            // Low importance so the notification stays silent.
            NotificationChannel ch = new NotificationChannel(CH, "Playback",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        listener = new Player.Listener() {
            // Both callbacks rebuild the notification, so the button label and the ongoing flag
            // follow the player.
            @Override public void onIsPlayingChanged(boolean isPlaying) { refresh(); }
            @Override public void onPlaybackStateChanged(int state) { refresh(); }
        };
        // Enter the foreground state right away after the service starts.
        goForeground();
    }

    private void goForeground() {
        try {
            Notification n = build();
            // The service-type overload is available from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID, n);
            }
            foreground = true;
        } catch (Exception ignore) {
            // Swallowed so the process doesn't die; playback goes on without
            // the foreground state.
        }
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // Re-assert foreground if an earlier attempt didn't succeed.
        if (!foreground) goForeground();
        if (i != null && i.getAction() != null) {
            if (ACT_TOGGLE.equals(i.getAction())) Play.toggle();
            else if (ACT_STOP.equals(i.getAction())) { stopEverything(); return START_NOT_STICKY; }
        }
        refresh();
        return START_NOT_STICKY;
    }

    /** Rebuild the notification from the current player state, attaching the
     *  player listener so it updates on play/pause. */
    private void refresh() {
        // The listener is attached the first time refresh runs while the player exists.
        if (Play.player != null && listener != null && !attached) {
            Play.player.addListener(listener);
            attached = true;
        }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(ID, build());
        } catch (Exception ignore) {}
    }

    private Notification build() {
        // While playing, the notification is ongoing. Once paused, the user can swipe it away.
        boolean playing = Play.playing();
        // Tapping the notification body reopens PlayerActivity, passing the
        // current page URL when there is one.
        Intent open = new Intent(this, PlayerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Play.pageUrl != null && !Play.pageUrl.isEmpty())
            open.putExtra(PlayerActivity.EXTRA_URL, Play.pageUrl);
        // The distinct request codes 1, 2 and 3 keep the three PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes the url extra on every rebuild.
        PendingIntent openPI = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent togglePI = PendingIntent.getService(this, 2,
                new Intent(this, PlayerService.class).setAction(ACT_TOGGLE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopPI = PendingIntent.getService(this, 3,
                new Intent(this, PlayerService.class).setAction(ACT_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(Play.title.isEmpty() ? "Shahin Tube" : Play.title)
                .setContentText(Play.channel)
                .setContentIntent(openPI)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(
                        null, playing ? "Pause" : "Play", togglePI).build())
                .addAction(new Notification.Action.Builder(null, "Close", stopPI).build());
        return b.build();
    }

    private void stopEverything() {
        // Tear down playback + the foreground notification + this service, in
        // that order. Failures are swallowed; the service still self-stops.
        if (Play.player != null) {
            try {
                Play.player.pause();
                Play.player.stop();
                Play.player.clearMediaItems();
            } catch (Throwable ignore) {}
        }
        try { stopForeground(true); } catch (Throwable ignore) {}
        // Resetting the flag lets a later start enter the foreground again.
        foreground = false;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID);
        } catch (Throwable ignore) {}
        // The shared player is not released, only stopped and cleared.
        stopSelf();
    }

    @Override public void onDestroy() {
        // The listener is removed only if it was attached, and the flag is cleared so a new
        // service instance starts fresh.
        if (Play.player != null && listener != null && attached) {
            Play.player.removeListener(listener);
            attached = false;
        }
        super.onDestroy();
    }
}
