/*
 * Stands in for React Native's NativeModule: a module that JavaScript reaches under getName, set up
 * by initialize and let go by onCatalystInstanceDestroy when its React instance is torn down.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void onCatalystInstanceDestroy();
}
