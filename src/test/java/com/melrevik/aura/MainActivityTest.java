/*
 * Checks that MainActivity registers all three plugins with the bridge under their ids and that
 * each one resolves a call from the page. Before any startServer, AndroidJamHost reports that it
 * is not running and has no buddies.
 */
package com.melrevik.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheThreePluginsAndEachAnswersThePage() throws Exception {
        Page page = new Page();
        assertTrue(page.plugin("MusicControls") instanceof MusicControlsPlugin);
        assertTrue(page.plugin("AndroidJamHost") instanceof AndroidJamHostPlugin);
        assertTrue(page.plugin("VolumeObserver") instanceof VolumeObserverPlugin);

        page.resolve("MusicControls", "setFavoriteState", "{\"isFavorite\":true}");
        JSONObject info = page.resolve("AndroidJamHost", "getServerInfo", "{}");
        assertFalse(info.getBoolean("running"));
        assertEquals(0, info.getInt("buddyCount"));
        page.resolve("VolumeObserver", "stop", "{}");
    }
}
