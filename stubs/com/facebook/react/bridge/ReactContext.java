// Stand-in for React Native's ReactContext. There is no JS thread: work queued for it runs at
// once, and JS modules are whatever the JS side registered on the ReactInstanceManager.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> mJSModules;
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private List<NativeModule> mNativeModules = new ArrayList<>();
    /**
     * Held strongly, where React Native keeps a weak reference, so the activity stays reachable
     * until it is replaced or cleared.
     */
    private Activity mCurrentActivity;

    public ReactContext(Context base, Map<Class<?>, Object> jsModules) {
        super(base);
        mJSModules = jsModules;
    }

    public <T> T getJSModule(Class<T> type) {
        Object module = mJSModules.get(type);
        if (module == null) {
            throw new IllegalStateException("No JS side registered " + type.getName());
        }
        return type.cast(module);
    }

    public void runOnJSQueueThread(Runnable runnable) {
        runnable.run();
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public Collection<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public void setNativeModules(List<NativeModule> modules) {
        mNativeModules = modules;
    }
}
