/*
 * Writes each log line as one JSON object through android.util.Log under the tag CloudLog: the
 * message or event, the exception's text for exception, and every value bound so far, each under
 * its own key.
 */
package com.zalvotor;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class CloudLog {

    static final String TAG = "CloudLog";
    private static final Map<String, Object> boundValues = new LinkedHashMap<>();

    public static void log(String message) {
        write("msg", message, null);
    }

    public static void event(String event) {
        write("event", event, null);
    }

    public static void exception(String message, Exception e) {
        write("msg", message, e);
    }

    /** Keeps value under key for every later line. */
    public static synchronized void bind(String key, Object value) {
        boundValues.put(key, value);
    }

    private static synchronized void write(String kind, String text, Exception e) {
        JSONObject line = new JSONObject(boundValues);
        try {
            line.put(kind, text);
            if (e != null) {
                line.put("exception", e.toString());
            }
        } catch(JSONException err) {
            // a String value is always accepted
        }
        Log.i(TAG, line.toString());
    }
}
