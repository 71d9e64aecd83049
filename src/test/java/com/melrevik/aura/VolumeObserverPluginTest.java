/*
 * Tests, under Robolectric, that the VolumeObserver plugin sends a volumeChange event for each
 * music volume change after start, and none after stop. Each test builds a fresh page and listens
 * before acting. Volume changes go through setVolume, which also sends the settings notification.
 */
package com.melrevik.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeObserverPluginTest {

    private static final String VOLUME = "VolumeObserver";

    private Page page;
    private AudioManager audio;
    private String events;

    @Before
    public void open() {
        page = new Page();
        audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        // Listening starts before any plugin call, so no event can come before it.
        events = page.listen(VOLUME, "volumeChange");
    }

    @Test
    public void startGivesOneEventForEachChangeOfTheMusicVolume() throws Exception {
        page.resolve(VOLUME, "start", "{}");
        // A second start must not double the events; the check for no further event after one
        // change would catch that.
        page.resolve(VOLUME, "start", "{}");
        setVolume(5);
        JSONObject change = page.event(events);
        assertEquals(5, change.getInt("volume"));
        assertFalse(change.getBoolean("muted"));
        page.assertNoEvent(events);

        // Setting the same volume again must give no event.
        setVolume(5);
        page.assertNoEvent(events);
        // Volume 0 must be reported as muted.
        setVolume(0);
        assertTrue(page.event(events).getBoolean("muted"));
    }

    @Test
    public void stopEndsTheEventsAndNeedsNoStart() {
        // Stop with no earlier start must be accepted.
        page.resolve(VOLUME, "stop", "{}");
        page.resolve(VOLUME, "start", "{}");
        page.resolve(VOLUME, "stop", "{}");
        setVolume(7);
        page.assertNoEvent(events);
    }

    /** Robolectric writes no system setting: the test does the system's part. */
    private void setVolume(int volume) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        page.activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
    }
}
