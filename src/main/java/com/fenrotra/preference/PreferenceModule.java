/*
 * Stores user settings in the private "CommonPrefs" shared preferences and gives React a setter
 * and a callback-based getter for each key. Each setter commits its one value at once. Each getter
 * reads with a fixed default, so a key that was never written still returns a value. The
 * constructor also counts launches: it increments a stored counter once per module instance and
 * keeps the new value in mLaunchCount.
 */
package com.fenrotra.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Preference module
 */

public class PreferenceModule extends ReactContextBaseJavaModule {

    /**
     * Stored count of module constructions; only the constructor reads and increments it.
     */
    private final String LAUNCH_COUNT_KEY = "launchCount";
    private final String RENDERER_KEY = "renderer";
    private final String NUX_KEY = "nux";
    private final String USE_ALBUM_ARTIST_KEY = "use_album_artist";
    private final String USE_COVER_EFFECT_KEY = "use_cover_effect";
    private final String THEME_KEY = "theme";
    private final String SORTING_KEY = "sorting";
    private final String HIDE_TITLE_KEY = "hide_title";
    private final String HIDE_TABS_KEY = "hide_tabs";
    private final String HIDE_TABS_INDICATOR_KEY = "hide_tabs_indicator";
    private final String DYNAMIC_MESSAGE_KEY = "dynamic_message";
    private final String LANGUAGE_KEY = "language";

    private SharedPreferences mSharedPref = null;
    /**
     * Launch count including the current one, fixed at construction; e.g. a stored 4 becomes 5,
     * and getLaunchCountPref reports 5.
     */
    private int mLaunchCount = 0;

    public PreferenceModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mSharedPref = reactContext.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        mLaunchCount = mSharedPref.getInt(LAUNCH_COUNT_KEY, 0);
        ++mLaunchCount;
        //Save launchCount in shared preferences
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(LAUNCH_COUNT_KEY, mLaunchCount);
        // commit writes synchronously, so the incremented count is in storage before the
        // constructor returns; its boolean result is ignored.
        editor.commit();
    }

    @Override
    public String getName() {
        return "PreferenceModule";
    }

    @ReactMethod
    void setRendererPref(int renderer) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(RENDERER_KEY, renderer);
        editor.commit();
    }

    @ReactMethod
    void getRendererPref(Callback successCallback, Callback errorCallback) {
        // -1 marks an unset renderer and routes the call to errorCallback with no arguments; an
        // explicitly stored -1 takes the same path.
        int ret = mSharedPref.getInt(RENDERER_KEY, -1);

        if (ret == -1)
            errorCallback.invoke();
        else
            successCallback.invoke(ret);
    }

    @ReactMethod
    void setNuxPref(boolean boolValue) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(NUX_KEY, boolValue);
        editor.commit();
    }

    @ReactMethod
    void getNuxPref(Callback boolCallback) {
        // Show NUX by default
        boolean ret = mSharedPref.getBoolean(NUX_KEY, true);

        boolCallback.invoke(ret);
    }

    @ReactMethod
    void setUseAlbumArtist(boolean boolValue) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(USE_ALBUM_ARTIST_KEY, boolValue);
        editor.commit();
    }
    @ReactMethod
    void getUseAlbumArtist(Callback boolCallback) {
        // Do not use album artist by default
        boolean ret = mSharedPref.getBoolean(USE_ALBUM_ARTIST_KEY, false);

        boolCallback.invoke(ret);
    }

    @ReactMethod
    void setUseCoverEffect(boolean boolValue) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(USE_COVER_EFFECT_KEY, boolValue);
        editor.commit();
    }

    @ReactMethod
    void getUseCoverEffect(Callback boolCallback) {
        // Do not use cover effect by default
        boolean ret = mSharedPref.getBoolean(USE_COVER_EFFECT_KEY, false);
        boolCallback.invoke(ret);
    }

    @ReactMethod
    void setThemePref(int themeIndex) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(THEME_KEY, themeIndex);
        editor.commit();
    }

    @ReactMethod
    void getThemePref(Callback numCallback) {
        // Theme 1 is the default
        int ret = mSharedPref.getInt(THEME_KEY, 1);

        // The default is 1, so the callback is skipped only when -1 was stored explicitly, and
        // then the caller gets no reply.
        if(ret != -1)
            numCallback.invoke(ret);
    }

    @ReactMethod
    void setThemeUnlockValue(String theme, boolean locked) {
        //Saves the theme's unlock value under the theme name as key
        SharedPreferences.Editor editor = mSharedPref.edit();
        // The theme name itself is the key, so these flags share the key space of the fixed keys
        // above; a theme string equal to one of them would read or replace that entry.
        editor.putBoolean(theme, locked);
        editor.commit();
    }

    @ReactMethod
    void getThemeUnlockValue(String theme, Callback boolCallback) {
        //Defaults to false
        boolean ret = mSharedPref.getBoolean(theme, false);
        // The callback receives the theme name first, then the flag.
        boolCallback.invoke(theme, ret);
    }

    @ReactMethod
    void setSortingPref(int sortValue) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(SORTING_KEY, sortValue);
        editor.commit();
    }

    @ReactMethod
    void getSortingPref(Callback numCallback) {
        //Sorting 1 is the default
        int ret = mSharedPref.getInt(SORTING_KEY, 1);

        // As with the theme, 1 is the default, and only an explicitly stored -1 suppresses the
        // reply.
        if(ret != -1)
            numCallback.invoke(ret);
    }

    @ReactMethod
    void getLaunchCountPref(Callback numCallback) {
        numCallback.invoke(mLaunchCount);
    }

    @ReactMethod
    void checkDynamicMessagePref(String message, Callback messageCallback){
        //If the message is different from what is on the file, write it and allow the message to be sent
        // Otherwise, overwrite the inputted message to be a blank string (aka old message received)
        if(mSharedPref.getString(DYNAMIC_MESSAGE_KEY, "").compareTo(message) != 0) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString(DYNAMIC_MESSAGE_KEY, message);
            editor.commit();
        } else {
            message = "";
        }
        messageCallback.invoke(message);
    }

    @ReactMethod
    void setHideTitle(boolean boolValue) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(HIDE_TITLE_KEY, boolValue);
        editor.commit();
    }

    @ReactMethod
    void getHideTitle(Callback boolCallback) {
        boolean ret = mSharedPref.getBoolean(HIDE_TITLE_KEY, false);
        boolCallback.invoke(ret);
    }

    @ReactMethod
    void setHideTabs(boolean boolValue) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(HIDE_TABS_KEY, boolValue);
        editor.commit();
    }

    @ReactMethod
    void getHideTabs(Callback boolCallback) {
        boolean ret = mSharedPref.getBoolean(HIDE_TABS_KEY, false);
        boolCallback.invoke(ret);
    }

    @ReactMethod
    void setHideTabsIndicator(boolean boolValue) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(HIDE_TABS_INDICATOR_KEY, boolValue);
        editor.commit();
    }

    @ReactMethod
    void getHideTabsIndicator(Callback boolCallback) {
        boolean ret = mSharedPref.getBoolean(HIDE_TABS_INDICATOR_KEY, false);
        boolCallback.invoke(ret);
    }

    @ReactMethod
    void setLanguage(String language) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(LANGUAGE_KEY, language);
        editor.commit();
    }

    @ReactMethod
    void getLanguage(Callback stringCallback) {
        // Defaults to "en_us" until setLanguage stores a value.
        String ret = mSharedPref.getString(LANGUAGE_KEY, "en_us");
        stringCallback.invoke(ret);
    }
}
