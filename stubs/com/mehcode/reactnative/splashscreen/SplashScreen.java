// Stand-in for the React Native splash screen (served on npm only): a plain solid-colour dialog
// over the activity, shown until the React context is ready.
package com.mehcode.reactnative.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

public class SplashScreen {
    public static void show(Activity activity, ReactInstanceManager instanceManager) {
        final Dialog splash = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        splash.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(0x12, 0x12, 0x2e)));
        splash.setCancelable(false);
        splash.show();
        instanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                splash.dismiss();
            }
        });
    }
}
