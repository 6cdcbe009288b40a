/*
 * Builds a fresh app under Robolectric and drives it as the JavaScript side would. start resets
 * the app's singletons. The constructor then points external storage at the test folder, binds the
 * playback service and the store to the intents the app uses, and records device events. It then
 * starts MainActivity and settles the loopers before collecting the modules by name. call turns
 * one text line into a reflective call on a module's @ReactMethod, settles, answers any new
 * purchase screen and returns the output lines the call added.
 */
package com.fenrotra;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.android.vending.billing.InAppBillingStandIn;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fenrotra.Equalizer.TheEqualizerMgr;
import com.fenrotra.permissions.ThePermissionState;
import com.fenrotra.player.MusicBrowserService;
import com.fenrotra.player.TheMusicController;
import com.fenrotra.player.TheMusicProvider;
import com.fenrotra.sideload.TheSongDB;
import com.fenrotra.utils.JsonConvert;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFileIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device and the JS app around the app under Robolectric, for the start and the tests: the
 * storage folder, the playback and billing services bound, the media session service, media
 * decoding, and the JS side, which calls the modules' methods and records what comes back.
 */
public final class Host {
    /** What the JS side received, a line each: "event NAME JSON" or "callback PARAMETER JSON". */
    public final List<String> output = new ArrayList<>();
    /**
     * Filled once the activity has started, keyed by each module's getName; restart replaces an
     * entry.
     */
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final ActivityController<MainActivity> activity;
    public final MusicBrowserService playback;
    private final InAppBillingStandIn store;
    /**
     * The last purchase request already answered, compared by identity so that one request is not
     * answered twice.
     */
    private ShadowActivity.IntentSenderRequest purchaseScreen;

    /** Starts the app with a store that sells nothing. */
    public static Host start(File storage, boolean storageGranted) {
        return start(storage, storageGranted, new InAppBillingStandIn(RuntimeEnvironment.getApplication()));
    }

    /** A fresh process: the app's singletons start anew, then MainActivity starts. */
    public static Host start(File storage, boolean storageGranted, InAppBillingStandIn store) {
        // The singletons are replaced before the activity exists, because the app reaches them
        // through these static fields. Without this, one test's songs, queue or permission would
        // show up in the next. ReflectionHelpers can call a constructor that is not public.
        ReflectionHelpers.setStaticField(TheSongDB.class, "mSongsDB", new TheSongDB());
        ReflectionHelpers.setStaticField(TheMusicProvider.class, "mMusicProvider", new TheMusicProvider());
        ReflectionHelpers.setStaticField(TheMusicController.class, "mMusicController", new TheMusicController());
        ReflectionHelpers.setStaticField(TheEqualizerMgr.class, "mEqualizerMgr",
                ReflectionHelpers.callConstructor(TheEqualizerMgr.class));
        ReflectionHelpers.setStaticField(ThePermissionState.class, "mPermissionState", new ThePermissionState());
        return new Host(storage, storageGranted, store);
    }

    private Host(File storage, boolean storageGranted, InAppBillingStandIn store) {
        this.store = store;
        Application app = RuntimeEnvironment.getApplication();
        // Files a test writes under storage are what the app finds on external storage.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Without this grant, the app's permission check fails at start, which is the case
        // storagePermissionDeniedAsksForIt tests.
        if (storageGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        SessionBridge.install(app);
        // Durations come from the file itself: the precise track length in seconds times 1000. A
        // 96-frame mp3 of 2.5 s reports 2500 ms, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
                return new ShadowMediaPlayer.MediaInfo(
                        (int) (AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000), 0);
            } catch (Exception e) {
                return null; // not a file the device can decode
            }
        });
        // The same action and component that a MediaBrowserCompat binds with, so the app's browser
        // receives this service's binder.
        Intent playback = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, MusicBrowserService.class));
        // One service instance is created here and shared, and tests read its state through
        // playback.
        this.playback = Robolectric.buildService(MusicBrowserService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                playback, playback.getComponent(), this.playback.onBind(playback));
        // With a null store no billing service is registered, so binding to it finds nothing.
        if (store != null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        ReactInstanceManager react = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        // Every device event the app emits becomes an "event NAME JSON" line.
        react.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> output.add("event " + name + " " + toJS(data)));
        // setup runs create, start and resume. settle then lets the React context and the service
        // connection finish before the modules are listed.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        for (NativeModule module : react.getCurrentReactContext().getNativeModules()) {
            modules.put(module.getName(), module);
        }
    }

    /**
     * One JS call, "Module.method arg..." with JSON arguments (a Callback parameter gets a callback
     * that records its arguments), or "wait MS" to let playing time pass. Returns what came back.
     */
    public List<String> call(String line) throws Exception {
        int from = output.size();
        // At most two parts: the command and the rest. For example,
        // "PreferenceModule.setThemeUnlockValue \"blue\" true" gives the tokens "blue" then true.
        String[] words = line.trim().split("\\s+", 2);
        JSONTokener tokens = new JSONTokener(words.length > 1 ? words[1].trim() : "");
        if (words[0].equals("wait")) {
            // Only the main looper's clock moves, by the given milliseconds, which lets playing
            // time pass.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(((Number) tokens.nextValue()).longValue()));
        } else {
            String[] names = words[0].split("\\.");
            NativeModule module = modules.get(names[0]);
            Method method = null;
            // Only methods declared on the module's own class are searched. Among several with
            // that name and @ReactMethod, the last one found is used.
            for (Method m : module.getClass().getDeclaredMethods()) {
                if (m.getName().equals(names[1]) && m.isAnnotationPresent(ReactMethod.class)) {
                    method = m;
                }
            }
            Parameter[] parameters = method.getParameters();
            Object[] args = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                // The label is the parameter name that reflection reports, such as numCallback,
                // which relies on parameter names being kept in the class files.
                String name = parameters[i].getName();
                // A Callback parameter takes no token, while every other parameter takes the next
                // JSON value in order, so a line lists its arguments without the callbacks.
                args[i] = parameters[i].getType() == Callback.class
                        ? (Callback) values -> output.add("callback " + name + " " + toJS(values))
                        : fromJS(tokens.nextValue(), parameters[i].getType());
            }
            // Lets the call go through even when the method or its class is not public.
            method.setAccessible(true);
            method.invoke(module, args);
        }
        // Work the call posted runs first; only then is any purchase screen it started answered.
        settle();
        playPurchaseScreen();
        // A copy of only this call's lines, so later output does not change it.
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /** The store's purchase screen, when the app started one, ends as the store says. */
    private void playPurchaseScreen() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity.get()).getLastIntentSenderRequest();
        if (request != null && request != purchaseScreen) {
            purchaseScreen = request;
            // The result code is the one the store gives for its purchase screen, with an empty
            // Intent as data.
            shadowOf(activity.get()).callOnActivityResult(request.requestCode, store.finishPurchaseScreen(), new Intent());
            settle();
        }
    }

    /** The app's React context, for a module made anew. */
    public static ReactApplicationContext context() {
        return (ReactApplicationContext) ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** The module as a new process creates it, over the same files. */
    public void restart(NativeModule module) {
        // Later calls go to the new module, which reads the files the old one wrote.
        modules.put(module.getName(), module);
    }

    /** Runs the main looper and waits for background loopers until both have nothing to do. */
    public static void settle() {
        // Returns only after three passes in a row find every looper idle. A busy pass resets the
        // count and waits 10 ms for background threads, and a quiet pass waits 1 ms. So busy,
        // quiet, quiet, quiet ends after the fourth pass.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(getMainLooper()).idle();
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= !shadowOf(looper).isIdle();
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 10 : 1);
            } catch (InterruptedException e) {
                // settle declares no checked exceptions, so an interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    private static Object fromJS(Object value, Class<?> type) throws Exception {
        if (type == ReadableArray.class) return JsonConvert.jsonToReact((JSONArray) value);
        if (type == ReadableMap.class) return JsonConvert.jsonToReact((JSONObject) value);
        // JSON null becomes a Java null String; any other value is turned into text.
        if (type == String.class) return value == JSONObject.NULL ? null : value.toString();
        // Any JSON number becomes an int, dropping a fraction. Other types, such as booleans, pass
        // through as parsed.
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        return value;
    }

    /** A value from the bridge as JSON. */
    private static Object toJSON(Object value) {
        try {
            if (value instanceof ReadableMap) return JsonConvert.reactToJSON((ReadableMap) value);
            if (value instanceof ReadableArray) return JsonConvert.reactToJSON((ReadableArray) value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // null becomes JSONObject.NULL, so a callback given null prints [null].
        return value == null ? JSONObject.NULL : value;
    }

    private static String toJS(Object value) {
        Object json = toJSON(value);
        // Strings are quoted and escaped; maps, arrays, numbers and booleans print as their JSON
        // text.
        return json instanceof String ? JSONObject.quote((String) json) : json.toString();
    }

    private static String toJS(Object[] values) {
        // Each callback argument is converted on its own, so callback("blue", true) prints
        // ["blue",true] and a call with no arguments prints [].
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(toJSON(value));
        }
        return array.toString();
    }
}
