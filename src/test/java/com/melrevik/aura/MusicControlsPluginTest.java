/*
 * Drives MusicControlsPlugin through the page's bridge calls under Robolectric and checks the
 * results by reading its MediaSessionCompat and the notifications it shows. The plugin starts
 * MediaNotificationService with ACTION_START or ACTION_STOP intents. The tests hand each started
 * intent to a Robolectric-built service and read its foreground notification, so every call that
 * shows controls must be followed by shownNotification to use up its intent in order. Control
 * events come back to a controlEvent listener from notification actions, the session's callback
 * stub and system broadcasts. Native graphics mode lets the artwork decode into real bitmaps.
 */
package com.melrevik.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicControlsPluginTest {

    private static final String MUSIC = "MusicControls";
    /**
     * A base64 PNG data URL that the plugin can turn into a bitmap;
     * artworkNeedsADataUrlThatDecodes breaks it by removing the comma.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";

    private Page page;
    private Application app;
    private MediaSessionCompat session;

    @Before
    public void open() {
        page = new Page();
        app = page.activity.getApplication();
        // Reads the plugin's private mediaSession field by reflection, so this name must match the
        // plugin's field.
        session = ReflectionHelpers.getField(page.plugin(MUSIC), "mediaSession");
    }

    @Test
    public void setNowPlayingSetsTheSessionAndShowsTheNotification() {
        // Times are sent in seconds and stored in milliseconds: duration 200 becomes 200_000, and
        // elapsed 90.5 becomes position 90_500.
        page.resolve(MUSIC, "setNowPlaying", "{\"title\":\"Song\",\"artist\":\"Singer\",\"album\":\"Record\","
            + "\"isPlaying\":true,\"isFavorite\":false,\"duration\":200,\"elapsed\":90.5,\"artDataUrl\":\"" + PNG + "\"}");
        MediaMetadataCompat meta = metadata();
        assertEquals("Song", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Singer", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Record", meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(200_000, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertNotNull(meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        assertEquals(90_500, state().getPosition());

        Notification notification = shownNotification();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // Labels are joined in action order: Pause appears because isPlaying is true, and Favorite
        // appears because isFavorite is false.
        assertEquals("Previous Pause Next Favorite", labels(notification));
    }

    @Test
    public void updatePlaybackStateChangesTheStateAndKeepsTheTrack() {
        page.resolve(MUSIC, "setNowPlaying", "{\"title\":\"Song\"}");
        // Uses up the start intent from setNowPlaying, so the next shownNotification sees the one
        // from updatePlaybackState.
        shownNotification();
        page.resolve(MUSIC, "updatePlaybackState", "{\"isPlaying\":false,\"elapsed\":12,\"duration\":200}");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        assertEquals(12_000, state().getPosition());
        Notification notification = shownNotification();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        // The title survives the state update, and the second button turns to Play because
        // playback is now paused.
        assertEquals("Previous Play Next Favorite", labels(notification));
    }

    @Test
    public void setFavoriteStateChangesTheFavoriteButton() {
        page.resolve(MUSIC, "setNowPlaying", "{\"title\":\"Song\"}");
        // The fourth action is the favorite button, with the outline heart while the track is not
        // a favorite.
        assertEquals(R.drawable.ic_heart_outline, shownNotification().actions[3].getIcon().getResId());
        page.resolve(MUSIC, "setFavoriteState", "{\"isFavorite\":true}");
        Notification notification = shownNotification();
        assertEquals("Unfavorite", notification.actions[3].title);
        assertEquals(R.drawable.ic_heart_filled, notification.actions[3].getIcon().getResId());
    }

    @Test
    public void destroyStopsTheServiceAndReleasesEverythingAndMayBeCalledTwice() throws Exception {
        String events = page.listen(MUSIC, "controlEvent");
        page.resolve(MUSIC, "setNowPlaying", "{\"title\":\"Song\"}");
        shownNotification();
        page.resolve(MUSIC, "destroy", "{}");
        // destroy stops the service by sending it an ACTION_STOP intent, which is handed to a new
        // service instance below.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(MusicControlsPlugin.MediaNotificationService.ACTION_STOP, stop.getAction());
        MusicControlsPlugin.MediaNotificationService service = Robolectric
            .buildService(MusicControlsPlugin.MediaNotificationService.class, stop).create().startCommand(0, 2).get();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue(!session.isActive());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // After destroy, the noisy broadcast must no longer reach the plugin as an event.
        page.assertNoEvent(events);
        // A second destroy must still resolve.
        page.resolve(MUSIC, "destroy", "{}");

        // Playing again after destroy brings the controls back.
        page.resolve(MUSIC, "setNowPlaying", "{\"title\":\"Again\"}");
        Notification again = shownNotification();
        assertEquals("Again", again.extras.getString(Notification.EXTRA_TITLE));
        // The second action is Pause because setNowPlaying defaults to playing, so it gives pause.
        again.actions[1].actionIntent.send();
        assertEquals("pause", page.event(events).getString("action"));
    }

    @Test
    public void artworkNeedsADataUrlThatDecodes() {
        // Without the comma the value no longer splits into header and data, so no icon is set.
        page.resolve(MUSIC, "setNowPlaying", "{\"artDataUrl\":\"" + PNG.replace(",", "") + "\"}");
        assertNull(shownNotification().getLargeIcon());
        // Valid base64 that is not an image also leaves the icon and the session artwork empty.
        page.resolve(MUSIC, "setNowPlaying", "{\"artDataUrl\":\"data:image/png;base64,AAAA\"}");
        assertNull(shownNotification().getLargeIcon());
        assertNull(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
    }

    @Test
    public void missingValuesTakeTheirDefaults() {
        page.resolve(MUSIC, "setNowPlaying", "{}");
        MediaMetadataCompat meta = metadata();
        assertEquals("Unknown Title", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Unknown Artist", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        // Unlike setNowPlaying, updatePlaybackState defaults isPlaying to false, and a missing
        // elapsed gives position 0.
        page.resolve(MUSIC, "updatePlaybackState", "{}");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
        assertEquals(0, state().getPosition());
    }

    @Test
    public void everyControlSourceGivesItsControlEvent() throws Exception {
        String events = page.listen(MUSIC, "controlEvent");
        page.resolve(MUSIC, "setNowPlaying", "{\"isPlaying\":true}");
        Notification notification = shownNotification();
        // Action i must give expected[i]; index 1 is pause because playback is on.
        String[] expected = {"prev", "pause", "next", "toggleFavorite"};
        for (int i = 0; i < expected.length; i++) {
            notification.actions[i].actionIntent.send();
            assertEquals(expected[i], page.event(events).getString("action"));
        }

        // What the system calls: the framework session's callback stub, with the caller's package, pid, uid.
        Object callbacks = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        ClassParameter<?>[] caller = {ClassParameter.from(String.class, "com.android.systemui"),
            ClassParameter.from(int.class, 1000), ClassParameter.from(int.class, 1000)};
        // Pairs of stub method and expected action, which is why the loop steps by 2.
        String[] transport = {"onPlay", "play", "onPause", "pause", "onNext", "next", "onPrevious", "prev"};
        for (int i = 0; i < transport.length; i += 2) {
            ReflectionHelpers.callInstanceMethod(callbacks, transport[i], caller);
            assertEquals(transport[i + 1], page.event(events).getString("action"));
        }
        // The seek arrives in milliseconds and the event reports seconds: 90_500 becomes 90.5,
        // compared with no tolerance.
        ReflectionHelpers.callInstanceMethod(callbacks, "onSeekTo", caller[0], caller[1], caller[2],
            ClassParameter.from(long.class, 90_500L));
        assertEquals(90.5, page.event(events).getDouble("position"), 0);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals("pause", page.event(events).getString("action"));

        // While playing, a device connecting gives nothing; while paused, it gives play.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // Plugging in a headset while playing gives nothing, just as the device connection before
        // it does.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        page.assertNoEvent(events);
        page.resolve(MUSIC, "updatePlaybackState", "{\"isPlaying\":false}");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertEquals("play", page.event(events).getString("action"));
        // An unplug, state 0, gives nothing even while paused; only a plug-in, state 1, resumes.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        page.assertNoEvent(events);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("play", page.event(events).getString("action"));
    }

    private MediaMetadataCompat metadata() {
        // mImpl and its fields are internal to the support library, so these names follow that
        // library's layout.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    private PlaybackStateCompat state() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mPlaybackState");
    }

    /** Hands the intent that the plugin started to the service, as Android does, and returns what it shows. */
    private Notification shownNotification() {
        // Takes the next started-service intent from Robolectric's queue and fails unless the
        // plugin's last call started the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MusicControlsPlugin.MediaNotificationService.ACTION_START, start.getAction());
        ServiceController<MusicControlsPlugin.MediaNotificationService> service = Robolectric
            .buildService(MusicControlsPlugin.MediaNotificationService.class, start).create().startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static String labels(Notification notification) {
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            // A space goes before every title except the first.
            labels.append(labels.length() == 0 ? "" : " ").append(action.title);
        }
        return labels.toString();
    }
}
