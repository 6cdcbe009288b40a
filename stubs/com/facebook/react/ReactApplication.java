// Stand-in for React Native's ReactApplication (the bridge is native code and cannot run on a JVM).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
