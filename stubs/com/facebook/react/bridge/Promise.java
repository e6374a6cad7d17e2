/*
 * Stands in for React Native's Promise: how a @ReactMethod hands its result back to JavaScript.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(Throwable throwable);
}
