/*
 * Exposes the equalizer to React Native JavaScript: each bridge method forwards to the shared
 * TheEqualizerMgr instance, and GetEqualizerParms gathers the manager's whole state into one map
 * handed to a callback. Strengths travel as percents, and band levels are rescaled to 0–100 here.
 */
package com.fenrotra.Equalizer;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.reactnative.androidsdk.Utility;

import java.util.ArrayList;

/**
 * JS API layer for the equalizer
 */
public class EqualizerModule extends ReactContextBaseJavaModule {
    /**
     * Every module instance initializes the same manager, but init ignores calls after the first,
     * so only the first context is kept.
     */
    public EqualizerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        TheEqualizerMgr.GetInstance().init(reactContext);
    }

    @Override
    public String getName() {
        return "EqualizerModule";
    }

    /**
     * Despite its name, the callback receives the parameters map as its only argument; with a null
     * callback the map is built and dropped.
     */
    @ReactMethod
    public void GetEqualizerParms(@Nullable Callback error) {
        WritableMap params = new WritableNativeMap();
        params.putInt("selectedReverb", TheEqualizerMgr.GetInstance().getSelectedReverb());
        params.putInt("selectedPreset", TheEqualizerMgr.GetInstance().getSelectedPreset());
        params.putArray("presetNames", Utility.listToReactArray(TheEqualizerMgr.GetInstance().getPresetNames()));
        params.putBoolean("isBassSupported", TheEqualizerMgr.GetInstance().isBassSupported());
        params.putInt("bassStrength", TheEqualizerMgr.GetInstance().getBassStrengthPercent());
        params.putBoolean("isVirtualizerSupported", TheEqualizerMgr.GetInstance().isVirtualizerSupported());
        params.putInt("virtualizerStrength", TheEqualizerMgr.GetInstance().getVirtualizerStrengthPercent());
        ArrayList<TheEqualizerMgr.Band> bands = TheEqualizerMgr.GetInstance().getBands();
        int minRange = TheEqualizerMgr.GetInstance().getMinLevelRange();
        int maxRange = TheEqualizerMgr.GetInstance().getMaxLevelRange();
        WritableArray bandsArr = new WritableNativeArray();
        for(int i = 0; i < bands.size(); i++) {
            WritableMap band = new WritableNativeMap();
            TheEqualizerMgr.Band bandData = bands.get(i);
            band.putInt("low", bandData.mLow);
            band.putInt("high", bandData.mHigh);
            // Maps the band level from the device range to a percent: with a range of -1500 to
            // 1500 and a level of 0, 100*(0+1500)/3000 gives 50; integer division rounds toward
            // zero.
            band.putInt("level", 100*(bandData.mLevel - minRange)/(maxRange - minRange));
            bandsArr.pushMap(band);
        }
        params.putArray("bands", bandsArr);
        if(error != null) error.invoke(params);
    }

    @ReactMethod
    public void SetSelectedReverb(int selectedReverb) {
        // The int from JavaScript is narrowed to short, so values outside its range wrap before
        // the manager sees them.
        TheEqualizerMgr.GetInstance().setSelectedReverb((short)selectedReverb);
    }

    @ReactMethod
    public void SetSelectedPreset(int selectedPreset) {
        TheEqualizerMgr.GetInstance().setSelectedPreset((short)selectedPreset);
    }

    /**
     * The manager stores ten times this value and clamps it to 0–1000 only when applying it.
     */
    @ReactMethod
    public void setBassStrengthPercent(int percent) {
        TheEqualizerMgr.GetInstance().setBassStrengthPercent(percent);
    }

    @ReactMethod
    public void setVirtualizerStrengthPercent(int percent) {
        TheEqualizerMgr.GetInstance().setVirtualizerStrengthPercent(percent);
    }

    @ReactMethod
    public void resetEqualizer() {
        TheEqualizerMgr.GetInstance().resetEqualizer();
    }
}
