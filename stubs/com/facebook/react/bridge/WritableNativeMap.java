/*
 * Stands in for React Native's WritableNativeMap: here a plain map of the values handed to
 * JavaScript.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap extends HashMap<String, Object> {
    public void putString(String key, String value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }
}
