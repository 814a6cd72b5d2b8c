// Stand-in for the Flurry analytics library's FlurryAgent (com.flurry.android): no served version
// has the static members MRGSFlurry reaches by reflection, so this holds just those. It keeps the
// key it was started with, the open sessions and timed events, and records in received, in order,
// each call it is given (method name, then its arguments).
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {

    public static final List<List<Object>> received = Collections.synchronizedList(new ArrayList<List<Object>>());

    private static String sApiKey;
    private static int sSessions;
    private static final Set<String> sTimedEvents = new HashSet<>();

    private FlurryAgent() {
    }

    private static void record(Object... call) {
        received.add(Arrays.asList(call));
    }

    public static synchronized void init(Context context, String apiKey) {
        sApiKey = apiKey;
        record("init", context, apiKey);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        record("setCaptureUncaughtExceptions", capture);
    }

    public static void setLogEnabled(boolean enabled) {
        record("setLogEnabled", enabled);
    }

    public static void setLogEvents(boolean logEvents) {
        record("setLogEvents", logEvents);
    }

    public static void setUserId(String userId) {
        record("setUserId", userId);
    }

    /**
     * A session opens only once init has given a key; sessions of several activities nest.
     */
    public static synchronized void onStartSession(Context context) {
        if (sApiKey == null) {
            return;
        }
        sSessions++;
        record("onStartSession", context);
    }

    public static synchronized void onEndSession(Context context) {
        if (sSessions == 0) {
            return;
        }
        sSessions--;
        record("onEndSession", context);
    }

    public static void onError(String errorId, String message, Throwable error) {
        record("onError", errorId, message, error);
    }

    public static void logEvent(String name) {
        record("logEvent", name);
    }

    public static void logEvent(String name, Map<String, String> params) {
        record("logEvent", name, params);
    }

    public static synchronized void logEvent(String name, Map<String, String> params, boolean timed) {
        if (timed) {
            sTimedEvents.add(name);
        }
        record("logEvent", name, params, timed);
    }

    public static void endTimedEvent(String name) {
        endTimedEvent(name, null);
    }

    /**
     * Ends an event opened as timed; an event that is not open is ignored.
     */
    public static synchronized void endTimedEvent(String name, Map<String, String> params) {
        if (!sTimedEvents.remove(name)) {
            return;
        }
        if (params == null) {
            record("endTimedEvent", name);
        } else {
            record("endTimedEvent", name, params);
        }
    }
}
