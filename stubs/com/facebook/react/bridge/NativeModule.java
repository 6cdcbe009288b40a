// Stand-in for React Native's NativeModule: what a package hands to the bridge.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();
}
