/*
 * Drives BaseUIReactModule end to end and shares its device layout and module start with
 * BaseUIReactModuleTest. run lays out the params folder and root shell first. It then attaches a
 * printing emitter before the module starts, so the context reports an active JavaScript side from
 * the start. Each semicolon-separated call is either handed to the context as a redirect intent or
 * matched by reflection to a @ReactMethod. Promises are awaited only after all calls are made, so
 * a pending signIn can still receive a later redirect.
 */
package com.zalvotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Does React Native's part: joins the module through BaseUIReactPackage on Robolectric's app and
 * calls it by name as JavaScript would, from -Dcalls="method arg ...; redirect URI; ...", printing
 * what each call settles with, each activity it starts and each event emitted.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseUIExample {

    /** Lays out the device's params store and root shell on this machine. */
    static void layOutDevice() throws Exception {
        // OpenpilotParams reads and writes files in this folder, and writeParam only logs a
        // failure when it is missing, so it is made first.
        new File(OpenpilotParams.PARAMS_PATH).mkdirs();
        Files.createDirectories(Paths.get("/system/bin"));
        // REPLACE_EXISTING lets the layout run again before every test, and setExecutable(true,
        // false) grants execute to every user, not just the owner.
        Files.copy(Paths.get("stubs/su"), Paths.get("/system/bin/su"), StandardCopyOption.REPLACE_EXISTING);
        new File("/system/bin/su").setExecutable(true, false);
    }

    /** Takes the module from the package, as React Native does, and initializes it. */
    static BaseUIReactModule start(ReactApplicationContext context) {
        BaseUIReactModule module = (BaseUIReactModule) new BaseUIReactPackage().createNativeModules(context).get(0);
        // initialize runs once, before any call reaches the module.
        module.initialize();
        return module;
    }

    @Test
    public void run() throws Exception {
        layOutDevice();
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.setDeviceEventEmitter((name, data) -> System.out.println("event " + name + " " + data));
        BaseUIReactModule module = start(context);
        List<RecordingPromise> promises = new ArrayList<>();
        // An absent or empty property splits into a single empty call, which the isEmpty test
        // skips. Example: "signIn; redirect URI?code=x" starts signIn and then hands it the
        // redirect.
        for (String untrimmed : System.getProperty("calls", "").split(";")) {
            String call = untrimmed.trim();
            String[] words = call.split("\\s+");
            if (words[0].equals("redirect")) {
                // words[1] must be present; the URI reaches every activity event listener as a new
                // intent, with no activity given.
                context.onNewIntent(null, new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
            } else if (!words[0].isEmpty()) {
                promises.add(invoke(module, call, words));
            }
            // getNextStartedActivity removes what it returns, so each started activity is printed
            // once, after the call that started it.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println(call + " started " + started);
            }
        }
        for (RecordingPromise promise : promises) {
            // Null entries are calls without a Promise; await gives up after 30 seconds.
            if (promise != null && !promise.await()) {
                System.out.println("a call is still pending");
            }
        }
    }

    private static RecordingPromise invoke(BaseUIReactModule module, String call, String[] words) throws Exception {
        // getMethods includes inherited public methods, and the first one matching both the name
        // and @ReactMethod is used, so overloads are picked by reflection order.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(words[0]) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            RecordingPromise promise = null;
            // Parameter i takes words[i + 1]. A Promise takes a position but no word, and int
            // words go through parseInt. Example: "measureNetworkSpeed 200" gives (200, promise).
            // Fewer words than parameters throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    args[i] = promise = new RecordingPromise(call);
                } else if (types[i] == int.class) {
                    args[i] = Integer.parseInt(words[i + 1]);
                } else {
                    args[i] = words[i + 1];
                }
            }
            method.invoke(module, args);
            if (promise == null) {
                // Calls with a Promise print when it settles, under the call as its label.
                System.out.println(call + " done");
            }
            return promise;
        }
        throw new IllegalArgumentException("no @ReactMethod " + words[0]);
    }
}
