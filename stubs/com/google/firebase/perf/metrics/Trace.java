// Stand-in for a Firebase Performance trace: logs how long it ran under the tag FirebasePerf.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String mName;
    private long mStart;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStart = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("FirebasePerf", mName + " took " + (SystemClock.elapsedRealtime() - mStart) + " ms");
    }
}
