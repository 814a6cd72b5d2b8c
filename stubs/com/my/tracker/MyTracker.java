// Stand-in for the tracker library's MyTracker (com.my.tracker), a library of this product's own
// maker, so never its published build. It keeps one tracker per process: createTracker makes it
// (with its params), initTracker starts it. Each call it accepts is recorded in order in received
// (method name, then its arguments); events given before initTracker are dropped.
package com.my.tracker;

import android.app.Activity;
import android.app.Application;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyTracker {

    public static final List<List<Object>> received = Collections.synchronizedList(new ArrayList<List<Object>>());

    private static MyTrackerParams sParams;
    private static boolean sInitialized;
    private static int sUnsent;

    private MyTracker() {
    }

    static void record(Object... call) {
        received.add(Arrays.asList(call));
    }

    public static void setDebugMode(boolean debugMode) {
        record("setDebugMode", debugMode);
    }

    public static synchronized void createTracker(String appId, Application application) {
        sParams = new MyTrackerParams();
        sInitialized = false;
        record("createTracker", appId, application);
    }

    public static synchronized MyTrackerParams getTrackerParams() {
        return sParams;
    }

    public static synchronized void initTracker() {
        sInitialized = sParams != null;
        record("initTracker");
    }

    public static void onStartActivity(Activity activity) {
        track("onStartActivity", activity);
    }

    public static void onStopActivity(Activity activity) {
        track("onStopActivity", activity);
    }

    public static void trackLaunchManually(Activity activity) {
        track("trackLaunchManually", activity);
    }

    public static void trackEvent(String name, Map<String, String> params) {
        track("trackEvent", name, params);
    }

    public static boolean trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String signature) {
        return track("trackPurchaseEvent", skuDetails.toString(), purchaseData.toString(), signature);
    }

    /**
     * Sends the events kept since the last flush; false while there is no started tracker.
     */
    public static synchronized boolean flush() {
        if (!sInitialized) {
            return false;
        }
        record("flush", sUnsent);
        sUnsent = 0;
        return true;
    }

    /**
     * An event reaches the tracker only once it is started; before that it is dropped.
     */
    private static synchronized boolean track(Object... call) {
        if (!sInitialized) {
            return false;
        }
        record(call);
        sUnsent++;
        return true;
    }
}
