/*
 * Exposes one React Native bridge method, registered as "AnalyticsModule", that logs a
 * "selected_tab" Firebase Analytics event carrying the tab string JavaScript passes in.
 */
package com.fenrotra.analytics;

import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsModule extends ReactContextBaseJavaModule {

  private FirebaseAnalytics mFirebaseAnalytics;

  public AnalyticsModule(ReactApplicationContext context) {
    super(context);
    // The Firebase instance is fetched once here and reused by every logSelectedTab call.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }

  @ReactMethod
  public void logSelectedTab(String tab) {
    Bundle params = new Bundle();
    params.putString("tab", tab);
    mFirebaseAnalytics.logEvent("selected_tab", params);
  }

  @Override
  public String getName() {
    return "AnalyticsModule";
  }
}
