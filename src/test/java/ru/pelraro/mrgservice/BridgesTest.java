/*
 * Starts the game with six bridges turned on through the sdkBundle, each with debug on and its
 * keys, then sends one call per test through the service and checks the library's side: recorded
 * calls on the Flurry, MyTracker, Chartboost and conversion classes, a GAv4 log line, or
 * AppsFlyer's saved preferences. Work a library does in the background is polled by await, which
 * idles the main looper between checks. After each test, onStop ends the session that Game.start
 * opened.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.my.tracker.MyTracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each analytics bridge, enabled through the sdkBundle (as in &lt;ExternalSDK&gt;), reaches its library. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private Activity game;

    /**
     * Settings are key and value pairs. Example: Chartboost with "appId", "cb-id", "appSignature",
     * "cb-sig" is stored under "Chartboost" as {enable=true, debug=true, appId=cb-id,
     * appSignature=cb-sig}.
     */
    private static void enable(Bundle sdk, String name, String... settings) {
        Bundle values = new Bundle();
        values.putString("enable", "true");
        values.putString("debug", "true");
        for (int i = 0; i < settings.length; i += 2) {
            values.putString(settings[i], settings[i + 1]);
        }
        sdk.putBundle(name, values);
    }

    /** Waits up to 10 s for a library's background work to show. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The loop stops at the first true or at the deadline. The final assertTrue calls done
        // once more, so a condition that turned true during the last sleep still passes and a
        // timeout fails the test.
        while (!done.call() && System.currentTimeMillis() < end) {
            Game.idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Before
    public void start() {
        // the device: installed apps get their normal permissions; GA's debug log is on
        // (adb shell setprop log.tag.GAv4 DEBUG)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Makes GAv4 debug logging pass its loggable check, so the hit lines read by
        // gaEventBuildsAndSendsAHit are captured.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        Bundle sdk = new Bundle();
        enable(sdk, "AppsFlyer", "app_key", "af-key");
        enable(sdk, "GoogleAnalytics", "trackingId", "UA-1-1");
        enable(sdk, "Flurry", "applicationKey", "flurry-key");
        enable(sdk, "MyTracker", "appId", "tracker-id");
        enable(sdk, "Chartboost", "appId", "cb-id", "appSignature", "cb-sig");
        enable(sdk, "GoogleConversion", "conversionId", "conv-id");
        // Null options leave billing, locations and the other options unset; only the bridges
        // differ from a plain start.
        game = Game.start(null, sdk);
    }

    @After
    public void stop() {
        MRGService.instance().onStop(game);
    }

    @Test
    public void flurryEventReachesFlurryAgent() {
        MRGService.instance().flurryEvent("x", Collections.singletonMap("a", "b"));
        // Flurry records each call as a list of the method name followed by its arguments.
        assertTrue(FlurryAgent.received.contains(Arrays.asList("logEvent", "x", Collections.singletonMap("a", "b"))));
    }

    @Test
    public void gaEventBuildsAndSendsAHit() throws Exception {
        MRGService.instance().sendGAEvent("battle", "won", "boss", 5L);
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                // The category, label and value given to sendGAEvent must appear as the single run
                // "ec=battle, el=boss, ev=5", while the action is matched on its own.
                if (item.msg.startsWith("Hit delivery requested") && item.msg.contains("t=event")
                        && item.msg.contains("ec=battle, el=boss, ev=5") && item.msg.contains("ea=won")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void afEventReachesAppsFlyerTrackEvent() throws Exception {
        MRGService.instance().sendAFEvent("level", "7");
        // what AppsFlyer keeps of the last event it tracked
        SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", 0);
        // AppsFlyer stores the event in the background, so the name is polled first; the value is
        // then read as JSON with "7" under af_param_1.
        await(() -> "level".equals(kept.getString("prev_event_name", null)));
        assertEquals("{\"af_param_1\":\"7\"}", kept.getString("prev_event_value", null));
    }

    @Test
    public void metricReachesTrackerEvent() {
        MRGSMetrics.addMetric(42, 3, 2);
        // addMetric(42, 3, 2) becomes trackEvent with id 42 and a map of level 2 and value 3, plus
        // objectId 0, which is not among the arguments.
        assertTrue(MyTracker.received.toString().contains("[trackEvent, 42, {level=2, objectId=0, value=3}]"));
    }

    @Test
    public void onStartReachesChartboost() {
        // Game.start calls onStart, which must hand Chartboost the very activity the game runs in.
        assertTrue(Chartboost.received.contains(Arrays.<Object>asList("onStart", game)));
    }

    @Test
    public void onStartEnablesConversionUsageReporting() {
        // The conversionId comes from the GoogleConversion settings set up in start.
        assertTrue(AdWordsAutomatedUsageReporter.enabled.contains("conv-id"));
    }
}
