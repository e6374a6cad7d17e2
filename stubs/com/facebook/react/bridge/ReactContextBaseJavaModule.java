/*
 * Stands in for React Native's ReactContextBaseJavaModule: a native module that keeps the
 * ReactApplicationContext it was made with.
 */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
