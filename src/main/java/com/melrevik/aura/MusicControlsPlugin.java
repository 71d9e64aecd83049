/*
 * Mirrors the app's player in Android's media controls. JS pushes track details, artwork,
 * position, play state and favourite state, and these are copied into a MediaSessionCompat and
 * into a media-style notification shown by the nested foreground service. Input runs the other
 * way: media buttons, notification buttons, audio becoming noisy, and headset or Bluetooth
 * connection all end in a controlEvent carrying an action string. load builds the channel, the
 * session and three receivers, and destroy undoes them. Plugin methods other than destroy run load
 * again when the session is gone. Cached fields let partial updates rebuild the whole
 * notification.
 */
package com.melrevik.aura;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MusicControls")
public class MusicControlsPlugin extends Plugin {

    // ─── Constants ────────────────────────────────────────────────────────────

    static final String ACTION_PLAY     = "com.melrevik.aura.PLAY";
    /**
     * These strings serve both as the notification's broadcast actions and as the action
     * receiver's filter, so each must stay identical in both roles. The receiver maps each one to
     * a controlEvent action.
     */
    static final String ACTION_PAUSE    = "com.melrevik.aura.PAUSE";
    static final String ACTION_NEXT     = "com.melrevik.aura.NEXT";
    static final String ACTION_PREV     = "com.melrevik.aura.PREV";
    static final String ACTION_FAVORITE = "com.melrevik.aura.FAVORITE";
    static final String ACTION_STOP     = "com.melrevik.aura.STOP";

    /**
     * Same value as MediaNotificationService.NOTIF_ID. destroy cancels by this id the notification
     * that the service posted under its own id, so the two must stay equal.
     */
    private static final int    NOTIF_ID      = 1;
    /**
     * Channels exist only from Android O; below that, the builder's priority takes the channel's
     * role.
     */
    private static final String CHANNEL_ID    = "aura_playback";
    private static final String CHANNEL_NAME  = "Aura Playback";

    // ─── State ────────────────────────────────────────────────────────────────

    private boolean isPlaying   = false;
    /**
     * These fields cache the last values from JS, so updatePlaybackState and setFavoriteState can
     * rebuild the full notification without the metadata being resent. isPlaying also decides
     * whether the connect receiver may auto-play.
     */
    private boolean isFavorite  = false;
    /**
     * Replaced on every setNowPlaying, so omitting artDataUrl clears it to null and removes the
     * artwork.
     */
    private Bitmap  currentArt   = null;
    private String  currentTitle = "";
    private String  currentArtist = "";
    private String  currentAlbum  = "";

    /**
     * Null after destroy and non-null after load. The plugin methods use this as the signal to run
     * load again.
     */
    private MediaSessionCompat mediaSession;
    private BroadcastReceiver  actionReceiver;
    private BroadcastReceiver  noisyReceiver;
    private BroadcastReceiver  connectReceiver;
    private NotificationManager notifManager;

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void load() {
        // notifManager is fetched first because createNotificationChannel and destroy both use it.
        notifManager = (NotificationManager)
            getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        createMediaSession();
        // Each register method stores its receiver in a field so that destroy can unregister it.
        registerActionReceiver();
        registerNoisyReceiver();
        registerConnectReceiver();
    }

    @Override
    protected void handleOnDestroy() {
        // Clean up if the plugin instance is being torn down
        destroy(null);
    }

    // ─── Plugin Methods ───────────────────────────────────────────────────────

    @PluginMethod
    public void setNowPlaying(PluginCall call) {
        // After destroy, the session and the receivers are set up again as at load.
        if (mediaSession == null) load();
        // A missing title or artist falls back to placeholder text. A missing album becomes empty,
        // which later hides the notification's sub-text.
        currentTitle  = call.getString("title",  "Unknown Title");
        currentArtist = call.getString("artist", "Unknown Artist");
        currentAlbum  = call.getString("album",  "");
        // Boolean.TRUE.equals turns a null from getBoolean into false rather than an unboxing
        // exception. isPlaying defaults to true here but to false in updatePlaybackState.
        isPlaying     = Boolean.TRUE.equals(call.getBoolean("isPlaying",  true));
        isFavorite    = Boolean.TRUE.equals(call.getBoolean("isFavorite", false));
        // Times arrive in seconds and are converted to milliseconds in the private update methods.
        double duration = call.getDouble("duration", 0.0);
        double elapsed  = call.getDouble("elapsed",  0.0);

        String artDataUrl = call.getString("artDataUrl", null);
        currentArt = decodeArtwork(artDataUrl);

        // The notification is built last, from the fields just cached.
        updateMediaSessionMetadata(duration);
        updatePlaybackState(elapsed, duration);
        postNotification();

        call.resolve();
    }

    @PluginMethod
    public void updatePlaybackState(PluginCall call) {
        // Only the play state and the position change here. Title, artist and art come from the
        // last setNowPlaying.
        if (mediaSession == null) load();
        isPlaying = Boolean.TRUE.equals(call.getBoolean("isPlaying", false));
        double elapsed  = call.getDouble("elapsed",  0.0);
        double duration = call.getDouble("duration", 0.0);

        // Calls the private overload of the same name that takes numbers, not this plugin method.
        updatePlaybackState(elapsed, duration);
        postNotification();

        call.resolve();
    }

    @PluginMethod
    public void setFavoriteState(PluginCall call) {
        if (mediaSession == null) load();
        // Only the notification changes, because the session's metadata and playback state carry
        // no favourite flag.
        isFavorite = Boolean.TRUE.equals(call.getBoolean("isFavorite", false));
        postNotification();
        call.resolve();
    }

    @PluginMethod
    public void destroy(PluginCall call) {
        // Each unregister sits in its own try, so one failure, such as a receiver already
        // unregistered, does not stop the rest of the teardown. The fields are nulled so a later
        // load registers fresh receivers.
        if (actionReceiver != null) {
            try { getContext().unregisterReceiver(actionReceiver); } catch (Exception ignored) {}
            actionReceiver = null;
        }
        if (noisyReceiver != null) {
            try { getContext().unregisterReceiver(noisyReceiver); } catch (Exception ignored) {}
            noisyReceiver = null;
        }
        if (connectReceiver != null) {
            try { getContext().unregisterReceiver(connectReceiver); } catch (Exception ignored) {}
            connectReceiver = null;
        }
        // cancel clears a notification shown outside the foreground service. The service stop
        // below removes the foreground one.
        notifManager.cancel(NOTIF_ID);
        if (mediaSession != null) {
            // The service leaves the foreground and takes its notification away, which cancel
            // cannot do while the service is in the foreground.
            getContext().startService(new Intent(getContext(), MediaNotificationService.class)
                .setAction(MediaNotificationService.ACTION_STOP));
            // Deactivating before release stops the session from receiving media buttons. Nulling
            // it makes the next plugin method call load again.
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        // call is null when handleOnDestroy invokes this, so there is nothing to resolve then.
        if (call != null) call.resolve();
    }

    // ─── Internal Setup ───────────────────────────────────────────────────────

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            // No sound, so reposting the notification on each state change stays silent. load may
            // run again after destroy, and creating a channel whose id already exists keeps the
            // importance the user has set.
            ch.setSound(null, null);
            notifManager.createNotificationChannel(ch);
        }
    }

    private void createMediaSession() {
        mediaSession = new MediaSessionCompat(getContext(), "AuraMediaSession");
        // These flags make the session receive media buttons and transport controls, which arrive
        // in the callback below.
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay()          { fireControlEvent("play");           }
            @Override public void onPause()         { fireControlEvent("pause");          }
            @Override public void onSkipToNext()    { fireControlEvent("next");           }
            @Override public void onSkipToPrevious(){ fireControlEvent("prev");           }
            // Seek positions arrive in milliseconds and are sent as seconds under a position key;
            // for example, 90500 ms becomes 90.5.
            @Override public void onSeekTo(long ms) {
                JSObject data = new JSObject();
                data.put("action",   "seekto");
                data.put("position", ms / 1000.0);
                notifyListeners("controlEvent", data);
            }
        });
        // The session has to be active for the system to route media buttons to it and show its
        // controls.
        mediaSession.setActive(true);
    }

    private void registerActionReceiver() {
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                // Actions not listed fall through the switch without an event.
                if (action == null) return;
                switch (action) {
                    case ACTION_PLAY:     fireControlEvent("play");   break;
                    case ACTION_PAUSE:    fireControlEvent("pause");  break;
                    case ACTION_NEXT:     fireControlEvent("next");   break;
                    case ACTION_PREV:     fireControlEvent("prev");   break;
                    // Nothing here flips isFavorite. The notification's heart changes only when JS
                    // calls setFavoriteState.
                    case ACTION_FAVORITE: fireControlEvent("toggleFavorite"); break;
                    case ACTION_STOP:     fireControlEvent("stop");   break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_PREV);
        filter.addAction(ACTION_FAVORITE);
        filter.addAction(ACTION_STOP);
        // From API 33 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out. The notification's intents still arrive because each names this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(actionReceiver, filter);
        }
    }

    private void registerNoisyReceiver() {
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    // Headphones/speaker disconnected — pause playback
                    fireControlEvent("pause");
                }
            }
        };
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered without an export flag, since the noisy intent is a system broadcast.
        getContext().registerReceiver(noisyReceiver, noisyFilter);
    }

    /**
     * Auto-play when a Bluetooth device connects or a wired headset is plugged in.
     * Only fires if nothing is already playing.
     */
    private void registerConnectReceiver() {
        connectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // isPlaying is the last value JS reported, not what is actually audible. The replay
                // of the sticky HEADSET_PLUG at registration is no plugging in.
                if (isPlaying || isInitialStickyBroadcast()) return;
                String action = intent.getAction();
                // Any ACL connection triggers play, with no check of the device's type.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    fireControlEvent("play");
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    // The "state" extra is 1 when plugged and 0 when unplugged, and a missing
                    // extra counts as 0.
                    if (intent.getIntExtra("state", 0) == 1) {
                        fireControlEvent("play");
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        getContext().registerReceiver(connectReceiver, filter);
    }

    /**
     * Button, notification and connection inputs end here as one controlEvent whose action names
     * the control. Seek sends its own event with an extra position.
     */
    private void fireControlEvent(String eventName) {
        JSObject data = new JSObject();
        data.put("action", eventName);
        notifyListeners("controlEvent", data);
    }

    // ─── Artwork Decoding ─────────────────────────────────────────────────────

    private Bitmap decodeArtwork(String dataUrl) {
        // Expects a data URL. Everything after the first comma is decoded as base64, and the
        // prefix is never checked. Null, empty or comma-less input gives no artwork.
        if (dataUrl == null || dataUrl.isEmpty()) return null;
        try {
            int comma = dataUrl.indexOf(',');
            if (comma < 0) return null;
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            // Decode with inSampleSize to limit memory use (at most 512px per side)
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the image size and allocates no pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            int sample = 1;
            while (opts.outWidth / sample > 512 || opts.outHeight / sample > 512) sample *= 2;
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (Exception e) {
            // Bad base64 or a decode error gives null, and the notification is then built without
            // a large icon.
            return null;
        }
    }

    // ─── MediaSession ─────────────────────────────────────────────────────────

    private void updateMediaSessionMetadata(double durationSecs) {
        // Seconds become milliseconds with the fraction dropped; for example, 215.7 s gives
        // 215700. The duration is 0 when JS omits it.
        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE,  currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,  currentAlbum)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (long)(durationSecs * 1000));
        if (currentArt != null) {
            // The bitmap is stored under both the album-art and art keys, so readers of either key
            // find it.
            meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArt);
            meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,       currentArt);
        }
        mediaSession.setMetadata(meta.build());
    }

    private void updatePlaybackState(double elapsedSecs, double durationSecs) {
        // Only playing or paused is ever reported.
        int state = isPlaying
            ? PlaybackStateCompat.STATE_PLAYING
            : PlaybackStateCompat.STATE_PAUSED;
        // A position in milliseconds with speed 1.0 lets the system advance the shown position
        // while playing. The listed actions enable the matching callbacks, including onSeekTo for
        // a seek bar.
        PlaybackStateCompat pbState = new PlaybackStateCompat.Builder()
            .setState(state, (long)(elapsedSecs * 1000), 1.0f)
            .setActions(
                PlaybackStateCompat.ACTION_PLAY  |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SEEK_TO)
            .build();
        mediaSession.setPlaybackState(pbState);
    }

    // ─── Notification ─────────────────────────────────────────────────────────

    private void postNotification() {
        Context ctx = getContext();

        // PendingIntents — use getBroadcast so action receiver picks them up
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request codes 0 to 4 and the package set on each intent make every PendingIntent a
        // distinct broadcast that reaches the not-exported receiver. FLAG_IMMUTABLE is required
        // from API 31, and UPDATE_CURRENT refreshes an existing intent.
        PendingIntent piPlay = PendingIntent.getBroadcast(ctx, 0,
            new Intent(ACTION_PLAY).setPackage(ctx.getPackageName()), piFlags);
        PendingIntent piPause = PendingIntent.getBroadcast(ctx, 1,
            new Intent(ACTION_PAUSE).setPackage(ctx.getPackageName()), piFlags);
        PendingIntent piNext = PendingIntent.getBroadcast(ctx, 2,
            new Intent(ACTION_NEXT).setPackage(ctx.getPackageName()), piFlags);
        PendingIntent piPrev = PendingIntent.getBroadcast(ctx, 3,
            new Intent(ACTION_PREV).setPackage(ctx.getPackageName()), piFlags);
        PendingIntent piFav = PendingIntent.getBroadcast(ctx, 4,
            new Intent(ACTION_FAVORITE).setPackage(ctx.getPackageName()), piFlags);

        // Open app when notification body tapped
        Intent openApp = ctx.getPackageManager()
            .getLaunchIntentForPackage(ctx.getPackageName());
        // Request code 0 repeats, but an activity PendingIntent does not collide with the
        // broadcast ones.
        PendingIntent piOpen = PendingIntent.getActivity(ctx, 0, openApp,
            PendingIntent.FLAG_IMMUTABLE);

        int favIcon = isFavorite
            ? R.drawable.ic_heart_filled
            : R.drawable.ic_heart_outline;

        // Action order matters: setShowActionsInCompactView(0, 1, 2) picks Previous, Play/Pause
        // and Next, leaving Favourite for the expanded view. Inserting an action shifts these
        // indexes.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setSubText(currentAlbum.isEmpty() ? null : currentAlbum)
            .setContentIntent(piOpen)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(android.R.drawable.ic_media_previous, "Previous", piPrev)
            .addAction(
                isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                isPlaying ? "Pause" : "Play",
                isPlaying ? piPause : piPlay)
            .addAction(android.R.drawable.ic_media_next, "Next", piNext)
            .addAction(favIcon, isFavorite ? "Unfavorite" : "Favorite", piFav)
            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));

        if (currentArt != null) {
            builder.setLargeIcon(currentArt);
        }

        Notification notif = builder.build();

        // Post the notification through the foreground service
        Intent svcIntent = new Intent(ctx, MediaNotificationService.class);
        // The built notification travels to the service as a parcelable extra, and the service,
        // not this class, shows it.
        svcIntent.setAction(MediaNotificationService.ACTION_START);
        svcIntent.putExtra(MediaNotificationService.EXTRA_NOTIF, notif);
        // From Android O a service started this way must soon call startForeground, which
        // onStartCommand does when the extra is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(svcIntent);
        } else {
            ctx.startService(svcIntent);
        }
    }

    // ─── MediaNotificationService ──────────────────────────────────────────────
    // Foreground service that shows the posted Notification.

    public static class MediaNotificationService extends Service {

        static final int    NOTIF_ID     = 1;
        static final String ACTION_START = "com.melrevik.aura.NOTIF_START";
        static final String ACTION_STOP  = "com.melrevik.aura.NOTIF_STOP";
        static final String EXTRA_NOTIF  = "notification";

        @Override
        public IBinder onBind(Intent intent) { return null; }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // A null intent comes from a START_STICKY restart after the process was killed. With
            // no notification to show, the service stops itself.
            if (intent == null) { stopSelf(); return START_STICKY; }
            if (ACTION_STOP.equals(intent.getAction())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // REMOVE takes the notification away as the service leaves the foreground.
                    // stopForeground(true) does the same on older versions.
                    stopForeground(STOP_FOREGROUND_REMOVE);
                } else {
                    stopForeground(true);
                }
                // stopSelf ends the service after it leaves the foreground, and the next
                // ACTION_START creates it anew.
                stopSelf();
            } else {
                Notification notif = intent.getParcelableExtra(EXTRA_NOTIF);
                // Each ACTION_START reposts under the same id, so later updates replace the shown
                // notification instead of adding another.
                if (notif != null) startForeground(NOTIF_ID, notif);
            }
            return START_STICKY;
        }
    }
}
