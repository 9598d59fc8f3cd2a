package com.jalmevia.missouri.host;

import android.content.res.AssetManager;

import com.sellelor.lib.FFTEngine;
import com.sellelor.lib.ShowControllerBridge;
import com.sellelor.lib.UpdateCheckBridgeImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native audio engine that FFTEngine loads, which is not rebuilt (registered in
 * robolectric.properties): initNative keeps the scores folder the Java side hands it and
 * getScoreFolder answers it, as the engine does. Every other native method keeps Robolectric's
 * default answer (0, false, null).
 */
@Implements(FFTEngine.class)
public class HostFFTEngine {
    private String scoresFolder;

    @Implementation
    protected void initNative(UpdateCheckBridgeImpl updateCheckBridge, String scoresFolder, ShowControllerBridge showControllerBridge, AssetManager assetManager) {
        this.scoresFolder = scoresFolder;
    }

    @Implementation
    protected String getScoreFolder() {
        return scoresFolder;
    }
}
