/*
 * Converts React Native bridge maps and arrays into org.json objects and back, recursing into
 * nested maps and arrays. Each of the four static methods handles one kind of container and calls
 * the matching method for nested values. Numbers are handled differently in each direction. Going
 * to JSON, a whole bridge number becomes an int and any other becomes a double. Going back to the
 * bridge, Float, Double and Long become doubles and other Number types become ints. The class is
 * abstract and holds no state, so callers use the static methods directly.
 */
package com.fenrotra.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonConvert {

    public static JSONObject reactToJSON(ReadableMap readableMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Keys are copied in the iterator's order; each value is written by its bridge type, and
        // the six cases cover Null, Boolean, Number, String, Map and Array.
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while(iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);

            switch(type) {
                case Null:
                    jsonObject.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // The int form is used when it holds the whole number; a fraction, or a number
                    // beyond int, is stored as a double instead.
                    if (readableMap.getInt(key) == readableMap.getDouble(key)) {
                        jsonObject.put(key, readableMap.getInt(key));
                    } else {
                        jsonObject.put(key, readableMap.getDouble(key));
                    }
                    break;
                case String:
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                case Map:
                    // Nested maps and arrays call the matching overload, so the whole tree is
                    // converted.
                    jsonObject.put(key, reactToJSON(readableMap.getMap(key)));
                    break;
                case Array:
                    jsonObject.put(key, reactToJSON(readableMap.getArray(key)));
                    break;
            }
        }

        return jsonObject;
    }

    public static JSONArray reactToJSON(ReadableArray a) throws JSONException {
        JSONArray array = new JSONArray();

        // Elements keep their index order; the type rules are the same as in the map version.
        for (int i = 0; i < a.size(); i++) {
            ReadableType type = a.getType(i);

            switch(type) {
                case Null:
                    array.put(JSONObject.NULL);
                    break;
                case Boolean:
                    array.put(a.getBoolean(i));
                    break;
                case Number:
                    // Same whole-number test as for maps: 7.0 is pushed as 7, while 7.25 stays a
                    // double.
                    if (a.getInt(i) == a.getDouble(i)) {
                        array.put(a.getInt(i));
                    } else {
                        array.put(a.getDouble(i));
                    }
                    break;
                case String:
                    array.put(a.getString(i));
                    break;
                case Map:
                    array.put(reactToJSON(a.getMap(i)));
                    break;
                case Array:
                    array.put(reactToJSON(a.getArray(i)));
                    break;
            }
        }

        return array;

    }

    public static WritableMap jsonToReact(JSONObject json) throws JSONException {
        WritableMap writableMap = Arguments.createMap();

        // The keys come in whatever order the JSONObject gives them.
        Iterator<String> iterator = json.keys();

        while(iterator.hasNext()) {
            String key = iterator.next();
            Object value = json.get(key);

            // Float, Double and Long are tested before the general Number check, so fractional
            // values and longs are not narrowed by putInt.
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                writableMap.putDouble(key, json.getDouble(key));
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, json.getBoolean(key));
            } else if (value instanceof Number) {
                // Number types not caught above, such as Integer, are written with putInt.
                writableMap.putInt(key, json.getInt(key));
            } else if (value instanceof String) {
                writableMap.putString(key, json.getString(key));
            } else if (value instanceof  JSONObject) {
                writableMap.putMap(key, jsonToReact(json.getJSONObject(key)));
            } else if (value instanceof  JSONArray) {
                writableMap.putArray(key, jsonToReact(json.getJSONArray(key)));
            } else if (value == JSONObject.NULL) {
                // A value that matches none of these types is not written, so its key is missing
                // from the result.
                writableMap.putNull(key);
            }
        }

        return writableMap;
    }

    public static WritableArray jsonToReact(JSONArray a) throws JSONException {
        WritableArray writableArray = Arguments.createArray();

        // Each element is tested in the same order as in the map version, so the int and double
        // results are the same.
        for(int i = 0; i < a.length(); i++) {
            Object value = a.get(i);

            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                writableArray.pushDouble(a.getDouble(i));
            } else if (value instanceof Boolean) {
                writableArray.pushBoolean(a.getBoolean(i));
            } else if (value instanceof Number) {
                writableArray.pushInt(a.getInt(i));
            } else if (value instanceof String) {
                writableArray.pushString(a.getString(i));
            } else if (value instanceof JSONObject) {
                writableArray.pushMap(jsonToReact(a.getJSONObject(i)));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(jsonToReact(a.getJSONArray(i)));
            } else if (value == JSONObject.NULL) {
                // Elements that match no case are dropped, so the result can be shorter than the
                // input.
                writableArray.pushNull();
            }

        }

        return writableArray;
    }

}
