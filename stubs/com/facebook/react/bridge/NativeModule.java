/*
 * Stands in for React Native's NativeModule: a module that JavaScript reaches under getName.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();
}
