/*
 * Stands in for React Native's ReactApplicationContext: a ContextWrapper over the app that keeps
 * the activity event listeners, the current activity and the JavaScript side's event emitter, and
 * hands the activity's new intents to the listeners.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    /** The host activity received a new intent, such as an OAuth redirect. */
    public void onNewIntent(Activity activity, Intent intent) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Attaches the JavaScript side, which then receives the emitted device events. */
    public void setDeviceEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public boolean hasActiveCatalystInstance() {
        return eventEmitter != null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(eventEmitter);
    }
}
