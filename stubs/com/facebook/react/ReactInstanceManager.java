// Stand-in for React Native's ReactInstanceManager. It builds the React context and the packages'
// native modules on the main thread (there is no JS engine), hands activity events to the
// modules, and routes the JS modules that native code calls to whoever plays the JS side.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();
    private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
    private ReactApplicationContext mCurrentReactContext;
    private Activity mResumedActivity;
    private boolean mCreating = false;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    /** The JS side registers what native code may call on it, e.g. RCTDeviceEventEmitter. */
    public <T> void setJSModule(Class<T> type, T module) {
        mJSModules.put(type, module);
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** Builds the context once, on a later turn of the main looper, as the real bridge loads JS. */
    public void createReactContextInBackground() {
        if (mCreating) {
            return;
        }
        mCreating = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReactApplicationContext context = new ReactApplicationContext(mApplication, mJSModules);
                List<NativeModule> modules = new ArrayList<>();
                for (ReactPackage reactPackage : mPackages) {
                    modules.addAll(reactPackage.createNativeModules(context));
                }
                context.setNativeModules(modules);
                context.setCurrentActivity(mResumedActivity);
                for (NativeModule module : modules) {
                    module.initialize();
                }
                mCurrentReactContext = context;
                for (ReactInstanceEventListener listener : new ArrayList<>(mListeners)) {
                    listener.onReactContextInitialized(context);
                }
            }
        });
    }

    public void onHostResume(Activity activity) {
        setResumedActivity(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (mResumedActivity == activity) {
            setResumedActivity(null);
        }
    }

    private void setResumedActivity(Activity activity) {
        mResumedActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.setCurrentActivity(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
