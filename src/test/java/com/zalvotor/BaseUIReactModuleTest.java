/*
 * Checks BaseUIReactModule through its @ReactMethods against Robolectric's Android, a local params
 * folder, a root shell that records its arguments, and a mock token server. Every test gets a
 * fresh device layout, context and module from BaseUIExample. A test hands a RecordingPromise to a
 * call and waits up to 30 seconds for it to settle before asserting. Files named by the SU_LOG and
 * LSUSB_DEVICES environment variables connect the root shell and device list to the tests.
 * tearDown removes params and segment folders and the token URI property, so no test sees
 * another's state.
 */
package com.zalvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class BaseUIReactModuleTest {

    /**
     * setUp never creates this folder, so countUnuploadedFiles finds it missing unless a test
     * makes it.
     */
    private static final File SEGMENTS = new File("/sdcard/realdata");
    private static final String REDIRECT = BuildConfig.GOOGLE_REDIRECT_URI;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the emitter attached in the broadcast test, as name and data pairs.
     */
    private final List<Object[]> events = new ArrayList<>();
    private ReactApplicationContext context;
    private BaseUIReactModule module;

    @Before
    public void setUp() throws Exception {
        BaseUIExample.layOutDevice();
        context = new ReactApplicationContext(app);
        module = BaseUIExample.start(context);
    }

    @After
    public void tearDown() {
        // Only direct entries are deleted. That is enough here because params are plain files and
        // segments are empty folders.
        delete(new File(OpenpilotParams.PARAMS_PATH));
        delete(SEGMENTS);
        // The property is JVM-wide, so clearing it keeps one test's mock server URL from leaking
        // into the next.
        System.clearProperty("google.token.uri");
    }

    private static void delete(File folder) {
        File[] entries = folder.listFiles();
        for (int i = 0; entries != null && i < entries.length; i++) {
            entries[i].delete();
        }
        folder.delete();
    }

    /**
     * A null label keeps output quiet. The consumer can drive follow-up steps, such as a redirect,
     * before the wait begins.
     */
    private static RecordingPromise settled(Consumer<Promise> call) throws Exception {
        RecordingPromise promise = new RecordingPromise(null);
        call.accept(promise);
        assertTrue("the promise settles", promise.await());
        return promise;
    }

    /**
     * A rejected promise yields null here, so rejections are checked through settled instead.
     */
    private static Object resolved(Consumer<Promise> call) throws Exception {
        return settled(call).value;
    }

    @Test
    public void measureNetworkSpeedGivesKilobitsPerSecondOverTheSpan() throws Exception {
        // Received bytes start at 1000 when the sample begins.
        ShadowTrafficStats.setTotalRxBytes(1000);
        Object kbps = resolved(p -> {
            module.measureNetworkSpeed(200, p);
            // This raise happens after the call and before the 200 ms timer fires, so the sample
            // sees 25000 bytes.
            ShadowTrafficStats.setTotalRxBytes(1000 + 25000);
        });
        // 25000 bytes × 8 / 200 ms = 1000 kilobits per second.
        assertEquals(1000.0, (Double) kbps, 0.001);
    }

    @Test
    public void logLinesAfterLogInCarryTheDongle() throws Exception {
        module.onLogIn("0123abcd", "user@example.com");
        // Used only to produce a log line; the missing segment folder makes it log an event.
        settled(module::countUnuploadedFiles);
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(CloudLog.TAG);
        // The last CloudLog line is parsed as JSON; the dongle values are expected as a nested
        // object with id and email.
        JSONObject line = new JSONObject(lines.get(lines.size() - 1).msg);
        assertEquals("Root directory /sdcard/realdata/ not a dircetory", line.getString("event"));
        assertEquals("0123abcd", line.getJSONObject("dongle").getString("id"));
        assertEquals("user@example.com", line.getJSONObject("dongle").getString("email"));
    }

    @Test
    public void aWrittenParamReadsBackAndAnUnsetOneReadsNull() throws Exception {
        // The folder is emptied after every test, so an unwritten key has no file and reads null.
        assertNull(resolved(p -> module.readParam("DongleId", p)));
        module.writeParam("DongleId", "0123abcd");
        assertEquals("0123abcd", resolved(p -> module.readParam("DongleId", p)));
        // getDongleId is expected to return the same DongleId param.
        assertEquals("0123abcd", resolved(module::getDongleId));
    }

    @Test
    public void versionComesFromTheThreeParams() throws Exception {
        module.writeParam("Version", "0.5.8");
        module.writeParam("GitBranch", "release2");
        module.writeParam("GitCommit", "abc123");
        Map<?, ?> version = (Map<?, ?>) resolved(module::getOpenpilotVersion);
        assertEquals("0.5.8", version.get("versionString"));
        assertEquals("release2", version.get("gitBranch"));
        assertEquals("abc123", version.get("gitRevision"));
    }

    private static List<String> suCommands(int count) throws Exception {
        Path log = Paths.get(System.getenv("SU_LOG"));
        // Polls up to 100 times at 100 ms, about 10 seconds, until the log exists with at least
        // count lines. reboot and shutdown may return before su has written its line.
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.readAllLines(log).size() >= count); i++) {
            Thread.sleep(100);
        }
        return Files.readAllLines(log);
    }

    @Test
    public void rebootAndShutdownReachTheRootShell() throws Exception {
        Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
        module.reboot();
        assertEquals("-c service call power 16 i32 0 i32 0 i32 1", suCommands(1).get(0));
        module.shutdown();
        assertEquals("-c service call power 17 i32 0 i32 1", suCommands(2).get(1));
    }

    @Test
    public void boardIsConnectedOnlyWithABbaaDevice() throws Exception {
        Path devices = Paths.get(System.getenv("LSUSB_DEVICES"));
        // A device list with only the root hub must read as no board.
        Files.write(devices, "Bus 001 Device 002: ID 1d6b:0002 root hub\n".getBytes());
        assertEquals(false, resolved(module::isBoardConnected));
        // Adding a bbaa line must make the board read as connected.
        Files.write(devices, "Bus 001 Device 002: ID 1d6b:0002 root hub\nBus 001 Device 003: ID bbaa:ddcc\n".getBytes());
        assertEquals(true, resolved(module::isBoardConnected));
        Files.delete(devices);
    }

    @Test
    public void simStateNamesAbsentReadyAndElseUnknown() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("ABSENT", resolved(module::getSimState));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("READY", resolved(module::getSimState));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        // A state other than ABSENT and READY, here PIN_REQUIRED, is expected to read as UNKNOWN.
        assertEquals("UNKNOWN", resolved(module::getSimState));
    }

    @Test
    public void imeiIsTheDeviceId() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", resolved(module::getImei));
    }

    @Test
    public void serialNumberIsRoSerialno() throws Exception {
        ShadowSystemProperties.override("ro.serialno", "c0ffee42");
        assertEquals("c0ffee42", resolved(module::getSerialNumber));
    }

    @Test
    public void settingsOpenFromTheAppWithNewTaskOrFromTheCurrentActivity() {
        // With no current activity, the intent starts from the application. Android needs
        // FLAG_ACTIVITY_NEW_TASK when starting from a non-activity context.
        module.openWifiSettings();
        Intent wifi = shadowOf(app).getNextStartedActivity();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", wifi.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, wifi.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume sets the current activity, and later settings start from it without
        // NEW_TASK.
        context.onHostResume(activity);
        module.openTetheringSettings();
        Intent tethering = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.TetherSettings", tethering.getComponent().getClassName());
        assertEquals(0, tethering.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        module.openCellularSettings();
        assertEquals("android.settings.NETWORK_OPERATOR_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * signIn stays pending until the redirect arrives through onNewIntent, as a browser's return
     * would deliver it; the query is appended to the redirect URI.
     */
    private RecordingPromise signInThenRedirect(String query) throws Exception {
        return settled(p -> {
            module.signIn(p);
            context.onNewIntent(null, new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + query)));
        });
    }

    @Test
    public void signInResolvesWithTheTokenEndpointsBody() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"access_token\":\"t0k3n\"}"));
            // Points the module's token request at the mock server.
            System.setProperty("google.token.uri", server.url("/token").toString());
            assertEquals("{\"access_token\":\"t0k3n\"}", signInThenRedirect("?code=4/abc").value);
            // The form-encoded body is put behind a placeholder URL so HttpUrl can parse its
            // fields as query parameters.
            HttpUrl form = HttpUrl.get("http://form/?" + server.takeRequest().getBody().readUtf8());
            assertEquals(BuildConfig.GOOGLE_CLIENT_ID, form.queryParameter("client_id"));
            assertEquals("authorization_code", form.queryParameter("grant_type"));
            assertEquals("4/abc", form.queryParameter("code"));
            assertEquals(REDIRECT, form.queryParameter("redirect_uri"));
        }
    }

    @Test
    public void signInRejectsWithoutACodeOrWhenTheEndpointIsDown() throws Exception {
        // A redirect with an error and no code rejects before any token request, so no server is
        // needed.
        assertEquals("auth_code_null", signInThenRedirect("?error=access_denied").rejectCode);
        MockWebServer server = new MockWebServer();
        server.start();
        System.setProperty("google.token.uri", server.url("/token").toString());
        // Shutting the server down after taking its URL leaves an address that refuses
        // connections.
        server.shutdown();
        assertEquals("Token request failed", signInThenRedirect("?code=4/abc").rejectCode);
    }

    @Test
    public void unuploadedFilesLeaveOutLocksAndAMissingFolderRejects() throws Exception {
        assertTrue(settled(module::countUnuploadedFiles).rejectError instanceof IllegalArgumentException);
        // Two segment folders and one ending in .LOCK are expected to count as 2.
        for (String name : new String[]{"seg1", "seg2", "seg2.LOCK"}) {
            new File(SEGMENTS, name).mkdirs();
        }
        assertEquals(2, resolved(module::countUnuploadedFiles));
    }

    @Test
    public void wifiStateSaysEnabledConnectedAndTheState() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        Map<?, ?> state = (Map<?, ?>) resolved(module::getWifiState);
        assertEquals(true, state.get("isAvailable"));
        assertEquals(true, state.get("isConnected"));
        // state is the WifiManager int constant here, unlike the broadcast event, whose state is a
        // name.
        assertEquals(WifiManager.WIFI_STATE_ENABLED, state.get("state"));
    }

    private void broadcastWifiAndSim() {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"));
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receivers
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiAndSimBroadcastsReachJavaScriptOnceItIsAttached() {
        // The first pair is sent while no emitter is attached, so nothing must reach JavaScript.
        broadcastWifiAndSim();
        context.setDeviceEventEmitter((name, data) -> events.add(new Object[]{name, data}));
        assertTrue("nothing is emitted before the JavaScript side is attached", events.isEmpty());
        broadcastWifiAndSim();
        // Only the second pair is emitted: Wi-Fi first, then SIM.
        assertEquals(2, events.size());
        assertEquals("WIFI_STATE_CHANGED", events.get(0)[0]);
        // Map.equals compares entries, so the WritableNativeMap matches Map.of regardless of its
        // class.
        assertEquals(Map.of("isAvailable", true, "isConnected", true, "state", "CONNECTED"), events.get(0)[1]);
        assertEquals("SIM_STATE_CHANGED", events.get(1)[0]);
        assertEquals("READY", events.get(1)[1]);
    }
}
