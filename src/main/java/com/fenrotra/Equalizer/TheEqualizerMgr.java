/*
 * Owns one set of Android audio effects (equalizer, preset reverb, bass boost, virtualizer) for a
 * single audio session and keeps the chosen preset, reverb and strengths in SharedPreferences.
 * init loads the saved choices once. setupAudioSessionId with a new id calls applyAudioEffect,
 * which releases every effect, tries to recreate each for the session, pushes the stored choices
 * into it and saves when it gets through. Each setter stores and saves a changed value before
 * applying it to the live effect, so choices made before a session exists still take effect later.
 * All state lives in the single instance returned by GetInstance.
 */
package com.fenrotra.Equalizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;

public class TheEqualizerMgr {
    private static final String TAG = "TheEqualizerMgr";
    private static final String SELECTED_PRESET = "SelectedPreset";
    private static final String SELECTED_REVERB = "SelectedReverb";
    private static final String BASS_STRENGTH = "BassStrength";
    private static final String VIRTUALIZER_STRENGTH = "VirtualizerStrength";

    /**
     * Created eagerly. The constructor's resetEqualizer runs with no session id, so it only clears
     * the not-yet-created effects and returns.
     */
    private static TheEqualizerMgr mEqualizerMgr= new TheEqualizerMgr();
    Equalizer mEqualizer = null;
    /**
     * Stays -1 until an equalizer reports its presets, so no preset index passes the range checks
     * before then.
     */
    int mPresetCount = -1;
    ArrayList<String> mPresetNames = new ArrayList<>();
    short mSelectedPreset = 3;
    /**
     * Band level bounds in millibels from getBandLevelRange; both remain 0 until an equalizer is
     * created.
     */
    short mMinLevelRange = 0;
    short mMaxLevelRange = 0;

    /**
     * One equalizer band: its frequency bounds in milliHertz from getBandFreqRange and its current
     * level in millibels.
     */
    class Band {
        public int mLow;
        public int mHigh;
        public short mLevel;

        Band(int aLow, int aHigh, short level) {
            mLow = aLow;
            mHigh = aHigh;
            mLevel = level;
        }
    };
    ArrayList<Band> mBands = new ArrayList<>();

    PresetReverb mReverb = null;
    short mSelectedReverb = 0;

    BassBoost mBass = null;
    /**
     * Both supported flags start true and change only when applyAudioEffect asks a created effect
     * via getStrengthSupported.
     */
    boolean mIsBassSupported = true;
    /**
     * Strengths are kept on the effects' 0–1000 scale, ten times the percent the JS side uses.
     */
    short mBassStrength = 0;

    Virtualizer mVirtualizer = null;
    boolean mIsVirtualizerSupported = true;
    short mVirtualizerStrength = 0;

    /**
     * Zero means no audio session; applyAudioEffect then releases the effects and creates none.
     */
    int mAudioSessionId = 0;

    SharedPreferences mSharedPref = null;
    ReactApplicationContext mReactContext = null;

    TheEqualizerMgr() {
        resetEqualizer();
    }

    /**
     * Only the first call takes effect. Loaded values are just stored; they reach the effects at
     * the next applyAudioEffect with a session.
     */
    public void init(ReactApplicationContext context) {
        if(mReactContext != null) {
            return;
        }
        mReactContext = context;
        mSharedPref = mReactContext.getSharedPreferences("EqualizerPrefs", Context.MODE_PRIVATE);
        mSelectedPreset = (short)mSharedPref.getInt(SELECTED_PRESET, 3);
        mSelectedReverb = (short)mSharedPref.getInt(SELECTED_REVERB, 0);
        mBassStrength = (short)mSharedPref.getInt(BASS_STRENGTH, 0);
        mVirtualizerStrength = (short)mSharedPref.getInt(VIRTUALIZER_STRENGTH, 0);
    }

    /**
     * Passing the current id does nothing, while a new id rebuilds all effects for that session.
     */
    public void setupAudioSessionId(int audioSessionId) {
        if(mAudioSessionId!=audioSessionId) {
            mAudioSessionId = audioSessionId;
            applyAudioEffect(true);
        }
    }

    public void setSelectedReverb(short reverb) {
        // The value is kept and saved even if out of range or not applied.
        if(mSelectedReverb!=reverb) {
            mSelectedReverb = reverb;
            saveSettings();
            if(mSelectedReverb>=PresetReverb.PRESET_NONE && mSelectedReverb<=PresetReverb.PRESET_PLATE) {
                Log.i(TAG, "Selected reverb: "+mSelectedReverb);
                try {
                    mReverb.setPreset(mSelectedReverb);
                }
                catch(Exception ex){ex.printStackTrace(); Log.i(TAG, ex.toString());};
            }
        }
    }

    public short getSelectedReverb() {
        return mSelectedReverb;
    }

    public void setSelectedPreset(short preset) {
        if(mSelectedPreset!=preset) {
            mSelectedPreset = preset;
            saveSettings();
            // Checked against the count from the device; before any equalizer exists mPresetCount
            // is -1, so the preset is only stored.
            if(mSelectedPreset>=0 && mSelectedPreset<mPresetCount) {
                Log.i(TAG, "Selected Preset: "+mSelectedPreset);
                try {
                    mEqualizer.usePreset(mSelectedPreset);
                    // The preset sets new band levels, so the bands are read again.
                    readBands();
                }
                catch(Exception ex){ex.printStackTrace(); Log.i(TAG, ex.toString());};
            }
        }
    }

    public short getSelectedPreset() {
        return mSelectedPreset;
    }

    public ArrayList<String> getPresetNames() {
        return mPresetNames;
    }

    public void setBassStrengthPercent(int percent) {
        // Example: 40 percent becomes 400. Values over 100 are stored unclamped, so 150 is kept as
        // 1500, applied as 1000 and read back as 150.
        short strength = (short)(percent*10);
        if(mBassStrength!=strength) {
            mBassStrength = strength;
            saveSettings();
            if(mIsBassSupported) {
                short appliedStrength = clamp(mBassStrength, (short) 0, (short) 1000);
                Log.i(TAG, "Bass strength : " + appliedStrength);
                try {
                    mBass.setStrength(appliedStrength);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.i(TAG, ex.toString());
                }
                ;
            }
        }
    }

    public boolean isBassSupported() {
        return mIsBassSupported;
    }

    public int getBassStrengthPercent() {
        return mBassStrength/10;
    }

    public void setVirtualizerStrengthPercent(int percent) {
        short strength = (short)(percent*10);
        if(mVirtualizerStrength!=strength) {
            mVirtualizerStrength=strength;
            saveSettings();
            if(mIsVirtualizerSupported) {
                short appliedStrength = clamp(mVirtualizerStrength, (short) 0, (short) 1000);
                Log.i(TAG, "Virtualizer strength : "+appliedStrength);
                try {
                    mVirtualizer.setStrength(appliedStrength);
                }
                catch(Exception ex){ex.printStackTrace(); Log.i(TAG, ex.toString());};
            }
        }
    }

    public int getMinLevelRange() {
        return mMinLevelRange;
    }

    public int getMaxLevelRange() {
        return mMaxLevelRange;
    }

    ArrayList<Band> getBands() {
        return mBands;
    }

    public boolean isVirtualizerSupported() {
        return mIsVirtualizerSupported;
    }

    public int getVirtualizerStrengthPercent() {
        return mVirtualizerStrength/10;
    }

    /**
     * Restores defaults, then rebuilds the effects; with no session, applyAudioEffect returns
     * before saving, so the defaults are not persisted.
     */
    public void resetEqualizer() {
        mSelectedPreset = 3;
        mSelectedReverb = 0;
        mBassStrength = 0;
        mVirtualizerStrength = 0;
        applyAudioEffect(false);
    }

    /**
     * Example: clamp(1500, 0, 1000) is 1000 and clamp(-20, 0, 1000) is 0.
     */
    public static short clamp(short val, short min, short max) {
        return (short)Math.max(min, Math.min(max, val));
    }

    private void applyAudioEffect(boolean isNewSession) {
        // Every effect is null after this, so each one below is recreated whether or not
        // isNewSession is set.
        clearEffects();
        if(mAudioSessionId==0)
            return;

        Log.i(TAG, "-- applyAudioEffect --");

        try{

            if(isNewSession || mEqualizer==null)
                mEqualizer = new Equalizer(0, mAudioSessionId);

            if(mEqualizer!=null){
                mEqualizer.setEnabled(true);
                // Holds the minimum and maximum band level; fewer than two entries is treated as
                // no equalizer support.
                short[] bandRange = mEqualizer.getBandLevelRange();
                // This return leaves applyAudioEffect itself, so reverb, bass and virtualizer are
                // not created and settings are not saved either.
                if(bandRange.length<2) {
                    clearEffects();
                    return;//equalizer is not supported !!
                }
                mMinLevelRange = bandRange[0];
                mMaxLevelRange = bandRange[1];


                mPresetCount = mEqualizer.getNumberOfPresets();
                // Names are rebuilt so their indexes match the preset numbers passed to usePreset.
                mPresetNames.clear();
                for (short i = 0; i < mPresetCount; i++) {
                    mPresetNames.add(mEqualizer.getPresetName(i));
                }

                // An out-of-range stored preset leaves the device's current band levels untouched.
                if(mSelectedPreset>=0 && mSelectedPreset<mPresetCount) {
                    Log.i(TAG, "Selected Preset: "+mSelectedPreset);
                    mEqualizer.usePreset(mSelectedPreset);
                }

                // Read after usePreset so the band list reflects the preset's levels.
                readBands();
            }//mEqualizer
        }
        catch(Exception ex){ex.printStackTrace(); Log.i(TAG, ex.toString());};

        // Each effect has its own try, so one that the device can't make leaves the others.
        try{
            if(isNewSession || mReverb==null)
                mReverb = new PresetReverb(0, mAudioSessionId);
            if(mSelectedReverb>=PresetReverb.PRESET_NONE && mSelectedReverb<=PresetReverb.PRESET_PLATE) {
                Log.i(TAG, "Selected reverb: "+mSelectedReverb);
                mReverb.setPreset(mSelectedReverb);
            }
        }
        catch(Exception ex){ex.printStackTrace(); Log.i(TAG, ex.toString());};

        try{
            if(isNewSession || mBass==null) {
                mBass = new BassBoost(0, mAudioSessionId);
                mBass.setEnabled(true);
            }
            // Refreshed on each apply, so the setters' checks follow what the current device
            // effect reports.
            mIsBassSupported = mBass.getStrengthSupported();
            if(mIsBassSupported) {
                short appliedStrength = clamp(mBassStrength, (short) 0, (short) 1000);
                Log.i(TAG, "Bass strength : "+appliedStrength);
                mBass.setStrength(appliedStrength);
            }
        }
        catch(Exception ex){ex.printStackTrace(); Log.i(TAG, ex.toString());};

        try{
            if(isNewSession || mVirtualizer==null) {
                mVirtualizer = new Virtualizer(0, mAudioSessionId);
                mVirtualizer.setEnabled(true);
            }
            mIsVirtualizerSupported = mVirtualizer.getStrengthSupported();
            if(mIsVirtualizerSupported) {
                short appliedStrength = clamp(mVirtualizerStrength, (short) 0, (short) 1000);
                Log.i(TAG, "Virtualizer strength : "+appliedStrength);
                mVirtualizer.setStrength(appliedStrength);
            }

            // Logs every effect the device offers; it shares the virtualizer's try, so a
            // virtualizer failure skips it.
            for (AudioEffect.Descriptor effect : AudioEffect.queryEffects()) {
                Log.d(TAG, effect.name.toString() + ", type: "
                        + effect.type.toString());
            }
        }
        catch(Exception ex){ex.printStackTrace(); Log.i(TAG, ex.toString());};

        // Reached even when individual effects failed, since each failure is caught above.
        saveSettings();
    }

    /**
     * Needs a non-null mEqualizer; callers reach it only after creating one or calling usePreset
     * on it. Bands without a two-entry frequency range are skipped, so list positions can differ
     * from band numbers.
     */
    private void readBands() {
        short numBands = mEqualizer.getNumberOfBands();
        mBands.clear();
        for(short band=0; band<numBands; band++) {
            short level = mEqualizer.getBandLevel(band);
            int[] range = mEqualizer.getBandFreqRange(band);
            if(range.length<2)
                continue;
            mBands.add(new Band(range[0], range[1], level));
        }
    }

    private void saveSettings() {
        // Settings are persisted on every change and every apply. It is skipped before init.
        if(mSharedPref!=null){
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putInt(SELECTED_PRESET, mSelectedPreset);
            editor.putInt(SELECTED_REVERB, mSelectedReverb);
            editor.putInt(BASS_STRENGTH, mBassStrength);
            editor.putInt(VIRTUALIZER_STRENGTH, mVirtualizerStrength);
            // commit writes synchronously, on the calling thread.
            editor.commit();
        }//mSharedPrefs
    }

    /**
     * Releases the native effect objects and nulls them; setter calls that follow then throw
     * inside their try blocks and are only logged until the effects are rebuilt.
     */
    public void clearEffects() {
        if(mEqualizer!=null) {
            mEqualizer.release(); mEqualizer = null;
        }
        if(mReverb!=null) {
            mReverb.release(); mReverb = null;
        }
        if(mBass!=null) {
            mBass.release(); mBass = null;
        }
        if(mVirtualizer!=null) {
            mVirtualizer.release(); mVirtualizer = null;
        }
    }

    public static TheEqualizerMgr GetInstance() {
        return mEqualizerMgr;
    }

}//class
