// Stand-in for the React Native Facebook SDK helper (served on npm only): a list to a JS array.
package com.facebook.reactnative.androidsdk;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import java.util.List;

public class Utility {
    public static WritableArray listToReactArray(List<?> list) {
        WritableArray array = Arguments.createArray();
        for (Object item : list) {
            array.pushString(String.valueOf(item));
        }
        return array;
    }
}
