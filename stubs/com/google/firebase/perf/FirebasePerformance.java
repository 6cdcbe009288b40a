// Stand-in for Firebase Performance (Google's service cannot be had here): it hands out traces
// that log their timing.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance sInstance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return sInstance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
