/*
 * Exposes device, network, parameter and sign-in functions to React Native JavaScript under the
 * name from getName, answering most calls through a Promise. Parameter reads and writes go through
 * OpenpilotParams, power actions and board detection run shell commands, and settings screens open
 * through startActivityWithIntent. A NetworkMonitor receiver, registered once in initialize, turns
 * wifi and SIM broadcasts into device events for JavaScript. Sign-in spans two calls: signIn only
 * stores its Promise in signInPromise, and a later redirect intent reaching onNewIntent exchanges
 * the authorization code over HTTP and settles that stored Promise, so signIn must run before the
 * redirect arrives.
 */
package com.zalvotor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUIReactModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    static final String OPENPILOT_ROOT = "/data/openpilot";
    Timer dimTimer;
    /**
     * JavaScript listeners subscribe to these names on the device event emitter;
     * notifyWifiStateChange and notifySimStateChange emit under them.
     */
    static final String WIFI_STATE_EVENT_NAME = "WIFI_STATE_CHANGED";
    static final String SIM_STATE_EVENT_NAME = "SIM_STATE_CHANGED";

    /**
     * Routes by action string and ignores any other action, so these cases must match the actions
     * added to the IntentFilter in initialize.
     */
    class NetworkMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    notifyWifiStateChange(intent);
                    break;
                case "android.intent.action.SIM_STATE_CHANGED":
                    notifySimStateChange(intent);
                    break;
            }
        }
    }

    NetworkMonitor networkMonitor;
    /**
     * Holds the Promise from the latest signIn; every settling path sets it back to null so it is
     * settled at most once, and a second signIn before then overwrites the first, which is never
     * settled.
     */
    Promise signInPromise;

    public BaseUIReactModule(ReactApplicationContext context) {
        super(context);
        // Registering as a listener is what lets onNewIntent receive redirect intents delivered to
        // the host activity.
        context.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "BaseUIJava";
    }

    @ReactMethod
    public void measureNetworkSpeed(int sampleDurationMillis, final Promise promise) {
        NetworkSpeedSampler networkSpeedSampler = new NetworkSpeedSampler();
        // Resolves with the kbps value the sampler reports after sampleDurationMillis; this method
        // has no rejection path of its own.
        networkSpeedSampler.requestSample(new NetworkSpeedSamplerCallback() {
            @Override
            public void onSpeedMeasured(double kbps) {
                promise.resolve(kbps);
            }
        }, sampleDurationMillis);
    }

    @ReactMethod
    public void onLogIn(String dongleId, String email) {
        CloudLog.log("BaseUIReactModule.onLogIn");
        // Binds the id and email under the "dongle" key in CloudLog; on a JSONException the
        // binding is skipped and only logged.
        JSONObject dongle = new JSONObject();
        try {
            dongle.put("id", dongleId);
            dongle.put("email", email);
            CloudLog.bind("dongle", dongle);
        } catch(JSONException err) {
            err.printStackTrace();
            CloudLog.exception("BaseUIReactModule.onLogIn", err);
        }
    }

    private void startActivityWithIntent(Intent intent) {
        Activity reactActivity = getCurrentActivity();
        // Without a current activity the application context starts the intent, and starting an
        // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if(reactActivity != null) {
            reactActivity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
        }
    }

    @ReactMethod
    public void readParam(String paramName, Promise promise) {
        // Resolves with whatever readParam returns, null included; nothing here rejects.
        promise.resolve(OpenpilotParams.readParam(paramName));
    }

    @ReactMethod
    public void writeParam(String paramName, String paramContent) {
        OpenpilotParams.writeParam(paramName, paramContent);
    }

    @ReactMethod
    public void reboot() {
        try {
            // Runs the command through su for root; exec does not wait for the process, so only a
            // failure to launch it is logged, never the command's outcome.
            Runtime.getRuntime().exec(new String[]{"/system/bin/su", "-c", "service call power 16 i32 0 i32 0 i32 1"});
        } catch(IOException e) {
            CloudLog.exception("BaseUIReactModule.reboot",e);
        }
    }

    @ReactMethod
    public void shutdown() {
        try {
            Runtime.getRuntime().exec(new String[]{"/system/bin/su", "-c", "service call power 17 i32 0 i32 1"});
        } catch(IOException e) {
            CloudLog.exception("BaseUIReactModule.shutdown",e);
        }
    }

    @ReactMethod
    public void isBoardConnected(Promise promise) {
        Process p = null;
        try {
            // Reads lsusb output line by line; the first line containing "bbaa" resolves true,
            // reaching the end resolves false, and an IOException also resolves false instead of
            // rejecting. Destroying the process in finally also closes its streams.
            p = Runtime.getRuntime().exec("lsusb");
            BufferedReader in =  new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while((line = in.readLine()) != null) {
                if (line.contains("bbaa")) {
                    promise.resolve(true);
                    return;
                }
            }
            promise.resolve(false);
        } catch (IOException err) {
            CloudLog.exception("BaseUIReactModule.isBoardConnected", err);
            promise.resolve(false);
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    @ReactMethod
    public void getSimState(Promise promise) {
        TelephonyManager tMgr =(TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Only ABSENT and READY are mapped; every other SIM state, such as PIN-locked or not
        // ready, resolves "UNKNOWN".
        switch(tMgr.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                promise.resolve("ABSENT");
                break;
            case TelephonyManager.SIM_STATE_READY:
                promise.resolve("READY");
                break;
            default:
                promise.resolve("UNKNOWN");
        }
    }

    @ReactMethod
    public void getImei(Promise promise) {
        TelephonyManager tMgr =(TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        promise.resolve(tMgr.getDeviceId());
    }

    @ReactMethod
    public void getSerialNumber(Promise promise) {
        try {
            // SystemProperties is reached by reflection; get(key, default) yields "" when
            // ro.serialno is unset, and any reflection or invocation failure rejects the promise.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class );
            String serialNumber = (String) (get.invoke(c, "ro.serialno", ""));

            promise.resolve(serialNumber);
        } catch(Exception e) {
            CloudLog.exception("BaseUIReactModule.getSerialNumber", e);
            promise.reject("couldn't get serial number", e);
        }
    }

    @ReactMethod
    public void getOpenpilotVersion(Promise promise) {
        try {
            String version = OpenpilotParams.readParam("Version");
            String branch = OpenpilotParams.readParam("GitBranch");
            String commit = OpenpilotParams.readParam("GitCommit");
            // Builds a map with keys versionString, gitBranch and gitRevision from the three
            // params; an exception while reading any of them rejects the whole call.
            WritableNativeMap vDict = new WritableNativeMap();
            vDict.putString("versionString", version);
            vDict.putString("gitBranch", branch);
            vDict.putString("gitRevision", commit);
            promise.resolve(vDict);
        } catch(Exception e) {
            CloudLog.exception("BaseUIReactModule.getOpenpilotVersion", e);
            promise.reject("couldn't get openpilot version", e);
        }
    }

    @ReactMethod
    public void getDongleId(Promise promise) {
        promise.resolve(OpenpilotParams.readParam("DongleId"));
    }

    @ReactMethod
    public void openWifiSettings() {
        Intent wireless = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
        wireless.putExtra("extra_prefs_show_button_bar", true);
        startActivityWithIntent(wireless);
    }

    @ReactMethod
    public void openTetheringSettings() {
        final Intent tethering = new Intent(Intent.ACTION_MAIN);
        // The tethering screen is addressed by explicit component in the settings package; if that
        // activity does not exist, startActivity throws ActivityNotFoundException.
        tethering.setComponent(new ComponentName("com.android.settings",  "com.android.settings.TetherSettings"));
        tethering.putExtra("extra_prefs_show_button_bar", true);
        startActivityWithIntent(tethering);
    }

    @ReactMethod
    public void openCellularSettings() {
        final Intent cellular = new Intent("android.settings.NETWORK_OPERATOR_SETTINGS");
        cellular.putExtra("extra_prefs_show_button_bar", true);
        startActivityWithIntent(cellular);
    }

    @ReactMethod
    public void signIn(Promise promise) {
        Log.v("baseui", "signIn");
        // Starts no flow itself; the Promise just waits until handleAuthorizationResponse settles
        // it.
        signInPromise = promise;
    }

    public void handleAuthorizationResponse(Intent intent) {
        Log.v("baseui", "handleAuthorizationResponse");
        Uri uri = intent.getData();
        // A redirect URI without a "code" query parameter rejects with auth_code_null, but only if
        // a signIn is pending.
        String authCode = uri.getQueryParameter("code");
        if(authCode == null) {
            if(signInPromise != null) {
                CloudLog.event("handleAuthorizationResponse auth_code_null");
                signInPromise.reject("auth_code_null", "Authorization code is null. User likely denied permissions.");
                signInPromise = null;
            }
        } else {
            // exchange the authorization code for an OAuth token
            final OkHttpClient client = new OkHttpClient();
            // Authorization-code grant form; the redirect_uri sent here must be the same one used
            // when the code was issued, so both values come from BuildConfig.
            RequestBody body = new FormBody.Builder()
                    .add("client_id", BuildConfig.GOOGLE_CLIENT_ID)
                    .add("grant_type", "authorization_code")
                    .add("code", authCode)
                    .add("redirect_uri", BuildConfig.GOOGLE_REDIRECT_URI)
                    .build();
            Request request = new Request.Builder()
                    .url(System.getProperty("google.token.uri", "https://www.googleapis.com/oauth2/v4/token"))
                    .method("POST", body)
                    .build();
            Call call = client.newCall(request);
            // enqueue returns at once and the callbacks run on an OkHttp worker thread, so
            // signInPromise is read and cleared from that thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    if(signInPromise != null) {
                        CloudLog.event("handleAuthorizationResponse token_request_failed");
                        signInPromise.reject("Token request failed", e);
                        signInPromise = null;
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if(signInPromise != null) {
                        // Resolves with the raw response body text, unparsed, whatever the HTTP
                        // status code, leaving JavaScript to read the token or error fields.
                        signInPromise.resolve(response.body().string());
                        signInPromise = null;
                    }
                    try {
                        // ignore an IllegalStateException on close
                        response.close();
                    } catch(IllegalStateException err) { }
                }
            });
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.v("baseui", "onNewIntent " + intent.getAction());
        Uri data = intent.getData();
        // Any new intent that carries a data URI is passed on as an authorization redirect.
        if(data != null) {
            // likely from OAuth redirect
            handleAuthorizationResponse(intent);
        }
    }

    @ReactMethod
    public void countUnuploadedFiles(final Promise promise) {
        // Counts entries whose names do not end in .lock, ignoring case; for example seg1, seg2
        // and seg2.LOCK give 2.
        File segmentRoot  = new File("/sdcard/realdata/");
        File[] segmentDirs = segmentRoot.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File parent, String name) {
                return !name.toLowerCase().endsWith(".lock");
            }
        });
        // listFiles returns null when the path is missing, not a directory or unreadable, and that
        // case rejects.
        if (segmentDirs != null) {
            promise.resolve(segmentDirs.length);
        } else {
            CloudLog.event("Root directory /sdcard/realdata/ not a dircetory");
            promise.reject(new IllegalArgumentException("Root directory /sdcard/realdata/ not a directory"));
        }
    }

    @Override
    public void initialize() {
        // The null check keeps the receiver from being registered twice if initialize runs again.
        if (networkMonitor == null) {
            networkMonitor = new NetworkMonitor();
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction("android.intent.action.SIM_STATE_CHANGED");
            getReactApplicationContext().registerReceiver(networkMonitor, filter);
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The module goes with its React instance, so its receiver goes too.
        if (networkMonitor != null) {
            getReactApplicationContext().unregisterReceiver(networkMonitor);
            networkMonitor = null;
        }
    }

    @ReactMethod
    public void getWifiState(Promise promise) {
        WifiManager wifiManager = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connInfo = wifiManager.getConnectionInfo();
        WritableNativeMap state = new WritableNativeMap();
        state.putBoolean("isAvailable", wifiManager.isWifiEnabled());
        // WifiManager reports "<unknown ssid>" when not connected, so any other SSID counts as
        // connected; "state" here is the integer wifi state, while change events send a state name
        // string.
        state.putBoolean("isConnected", !(connInfo.getSSID().equals("<unknown ssid>")));
        state.putInt("state", wifiManager.getWifiState());
        promise.resolve(state);
    }

    public WritableNativeMap wifiStateMapFromIntent(Intent intent) {
        WritableNativeMap state = new WritableNativeMap();
        // The NETWORK_STATE_CHANGED broadcast carries a NetworkInfo extra; its State enum name,
        // such as CONNECTED, becomes the "state" string.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        state.putBoolean("isAvailable", networkInfo.isAvailable());
        state.putBoolean("isConnected", networkInfo.isConnected());
        state.putString("state", networkInfo.getState().toString());
        return state;
    }

    public void notifyWifiStateChange(Intent intent) {
        // Events are emitted only while a JavaScript instance is active; broadcasts that arrive
        // earlier are dropped, not queued.
        if (getReactApplicationContext().hasActiveCatalystInstance()) {
            WritableNativeMap params = wifiStateMapFromIntent(intent);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(WIFI_STATE_EVENT_NAME, params);
        }
    }

    public void notifySimStateChange(Intent intent) {
        if (getReactApplicationContext().hasActiveCatalystInstance()) {
            // The SIM state string from the "ss" extra is forwarded unchanged and may be null.
            String simState = intent.getStringExtra("ss");
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(SIM_STATE_EVENT_NAME, simState);
        }
    }

}
