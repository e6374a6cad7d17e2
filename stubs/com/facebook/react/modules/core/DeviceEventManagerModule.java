/*
 * Stands in for React Native's DeviceEventManagerModule: only its RCTDeviceEventEmitter, the
 * JavaScript side that device events are emitted to.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
