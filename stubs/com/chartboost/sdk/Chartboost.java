// Stand-in for the Chartboost ad SDK's Chartboost class (com.chartboost.sdk), which no registry
// serves; ad services are not rebuilt. It holds just the calls MRGSChartboost makes: it keeps the
// app id it was started with, and records each call it accepts in received (method name, then its
// arguments).
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Chartboost {

    public static final List<List<Object>> received = Collections.synchronizedList(new ArrayList<List<Object>>());

    private static String sAppId;

    private Chartboost() {
    }

    public static synchronized void startWithAppId(Context context, String appId, String appSignature) {
        sAppId = appId;
        received.add(Arrays.<Object>asList("startWithAppId", appId, appSignature));
    }

    /**
     * Activity calls count only once the SDK has been started.
     */
    public static synchronized void onStart(Activity activity) {
        if (sAppId == null) {
            return;
        }
        received.add(Arrays.<Object>asList("onStart", activity));
    }

    public static synchronized void onStop(Activity activity) {
        if (sAppId == null) {
            return;
        }
        received.add(Arrays.<Object>asList("onStop", activity));
    }
}
