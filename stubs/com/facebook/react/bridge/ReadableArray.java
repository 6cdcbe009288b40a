// Stand-in for React Native's ReadableArray.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Unlike React Native's interface, no isNull here.
 */
public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    int getInt(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    ArrayList<Object> toArrayList();
}
