/*
 * Reports media-stream volume to JavaScript as "volumeChange" events carrying the volume and a
 * muted flag. start registers a content observer on system settings, dispatched on the main
 * looper, and each change reads the music stream through the AudioManager set in load. stop and
 * destruction both go through one helper that clears the observer field, so start can register
 * again afterwards.
 */
package com.melrevik.aura;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VolumeObserver")
public class VolumeObserverPlugin extends Plugin {

    private ContentObserver volumeObserver;
    private AudioManager audioManager;

    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // A second start while already observing resolves without registering another observer, so
        // events are not doubled.
        if (volumeObserver != null) {
            call.resolve();
            return;
        }

        volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            // No stream volume equals -1, so the first change after start always emits an event.
            private int lastVolume = -1;

            @Override
            public void onChange(boolean selfChange) {
                // This runs on any change under system settings, not only volume changes, so an
                // event goes out only when the volume differs from the last one sent.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume == lastVolume) return;
                lastVolume = volume;
                // Muted is derived only from a volume of zero; for example, 0 gives muted true and
                // 3 gives false.
                boolean muted = (volume == 0);
                JSObject data = new JSObject();
                data.put("volume", volume);
                data.put("muted", muted);
                notifyListeners("volumeChange", data);
            }
        };

        // Volume changes are written to system settings, so watching them reports volume changes
        getContext().getContentResolver().registerContentObserver(
            Settings.System.CONTENT_URI, true, volumeObserver
        );
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        _unregister();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        _unregister();
    }

    private void _unregister() {
        if (volumeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(volumeObserver);
            // Clearing the field lets a later start register afresh and makes repeated stop calls
            // do nothing.
            volumeObserver = null;
        }
    }
}
