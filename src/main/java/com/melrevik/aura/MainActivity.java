package com.melrevik.aura;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the bridge that loads them.
        registerPlugin(MusicControlsPlugin.class);
        registerPlugin(AndroidJamHostPlugin.class);
        registerPlugin(VolumeObserverPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
