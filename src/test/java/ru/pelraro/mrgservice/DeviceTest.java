/*
 * Each test starts the game itself, since the location test must set up the permission and a GPS
 * fix before the service starts. The first test makes every analytics call with a null sdkBundle
 * and checks that the records BridgesTest relies on stay empty. The second asks twice for the open
 * UDID and compares the answers. The third checks that a GPS fix reaches StandServer as a
 * deviceLocation request.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.my.tracker.MyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Device identity and location, with the analytics bridges left as the settings file has them (off). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Activity game;

    @After
    public void stop() {
        // Ends the session of the activity the test started.
        MRGService.instance().onStop(game);
    }

    @Test
    public void bridgesLeftDisabledCallNothing() throws Exception {
        // Null options and a null sdkBundle leave every bridge as the settings file has it.
        game = Game.start(null, null);
        MRGService.instance().flurryEvent("x", Collections.singletonMap("a", "b"));
        MRGService.instance().sendGAEvent("battle", "won", "boss", 5L);
        MRGService.instance().sendAFEvent("level", "7");
        MRGSMetrics.addMetric(42);
        // Runs posted main-looper work so that anything a bridge would do on it has happened
        // before the empty checks.
        Game.idle();

        assertTrue(FlurryAgent.received.isEmpty());
        assertTrue(MyTracker.received.isEmpty());
        assertTrue(Chartboost.received.isEmpty());
        assertTrue(AdWordsAutomatedUsageReporter.enabled.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GAv4").isEmpty());
        // AppsFlyer keeps the last tracked event's name under this key, so its absence shows that
        // no event was tracked.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", 0).contains("prev_event_name"));
    }

    @Test
    public void openUDIDIsTheSameTwice() throws Exception {
        game = Game.start(null, null);
        final List<String> ids = new ArrayList<>();
        // Answers come through the callback, so await polls until both have arrived before they
        // are compared.
        MRGSDevice.instance().getOpenUDID(ids::add);
        MRGSDevice.instance().getOpenUDID(ids::add);
        BridgesTest.await(() -> ids.size() == 2);

        assertFalse(ids.get(0).isEmpty());
        assertEquals(ids.get(0), ids.get(1));
    }

    @Test
    public void locationFixIsSentAsDeviceLocation() throws Exception {
        // the device: the user allowed location, and GPS has a fix
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Bundle options = new Bundle();
        options.putBoolean("locations", true);
        game = Game.start(options, null);

        // Blocks, idling the main looper, until StandServer has received a deviceLocation request.
        MRGSMap sent = Game.await("deviceLocation").get(0);
        // Coordinates arrive as strings under POST, 55.75 as "55.75".
        assertEquals("55.75", sent.getFromPath("POST", "latitude"));
        assertEquals("37.62", sent.getFromPath("POST", "longitude"));
    }
}
