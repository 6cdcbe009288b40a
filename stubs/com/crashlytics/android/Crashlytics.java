// Stand-in for Crashlytics (Google's crash reporting service cannot be had here): its log goes
// to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
