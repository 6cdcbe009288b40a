// Stand-in for React Native's ReactContextBaseJavaModule: a native module that keeps its context.
package com.facebook.react.bridge;

import android.app.Activity;

/**
 * Unlike React Native's class, this stub has no getReactApplicationContext, only
 * getCurrentActivity.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    @Override
    public void initialize() {
    }

    public void onCatalystInstanceDestroy() {
    }
}
