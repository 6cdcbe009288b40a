/*
 * Supplies the native modules that MainApplication's React Native host registers. One method
 * builds every module the JavaScript side can call, each on the same React application context.
 */
package com.fenrotra;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fenrotra.Equalizer.EqualizerModule;
import com.fenrotra.analytics.AnalyticsModule;
import com.fenrotra.downloader.ConfigModule;
import com.fenrotra.iap.IAPModule;
import com.fenrotra.player.MusicPlayerModule;
import com.fenrotra.playlists.PlaylistsModule;
import com.fenrotra.preference.PreferenceModule;
import com.fenrotra.sideload.SongsModule;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the app's native modules for the React context.
 */
public class MusicBoxPackage implements ReactPackage {
    /**
     * React Native calls this when it builds a React context, so a new context gets a new set of
     * module instances.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Eight modules, each a new instance on the given context. AppTest expects exactly these
        // eight names, so adding or removing one here also changes that test.
        return Arrays.<NativeModule>asList(
                new AnalyticsModule(reactContext),
                new ConfigModule(reactContext),
                new EqualizerModule(reactContext),
                new IAPModule(reactContext),
                new MusicPlayerModule(reactContext),
                new PlaylistsModule(reactContext),
                new PreferenceModule(reactContext),
                new SongsModule(reactContext));
    }
}
