package ru.pelraro.mrgservice.example;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.stand.StandServer;

/**
 * Runs ExampleActivity under Robolectric (the device) against the stand-in server and prints what
 * the server received: mvn -B -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /** Fields the library adds to every request: left out of the print. */
    private static final List<String> DEVICE = Arrays.asList("openUDID", "odin1", "udid", "localizedModel", "IMEI",
            "memoryMax", "memoryUse", "reachability", "idfa", "testDevice");

    @Test
    public void run() throws Exception {
        // The server runs and its ServerData reply is set before the activity is built, so the
        // reply is ready when the started library asks.
        StandServer.start();
        StandServer.reply("ServerData", new MRGSMap("response", new MRGSMap("client",
                new MRGSMap("motd", "Welcome back!").addObject("maxLevel", 40))));

        ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Each await blocks until the server has received that action, running the main looper
        // meanwhile so work posted there is not stuck.
        await("HandleException");
        await("userCheater");
        game.pause().stop(); // the app goes to background: its start metric is sent
        await("addMetric");
        game.destroy();

        for (String action : StandServer.actions()) {
            for (MRGSMap request : StandServer.received(action)) {
                MRGSMap post = (MRGSMap) request.get("POST");
                // Only the request's own fields are left in the POST map, so the print shows what
                // the game sent.
                post.keySet().removeAll(DEVICE);
                System.out.println("stand-in server: " + action + " " + post);
            }
        }
    }

    private static void await(String action) throws InterruptedException {
        // Runs whatever is queued on the main looper, where the library's callbacks land.
        Runnable idle = () -> shadowOf(Looper.getMainLooper()).idle();
        // The test fails when the action has not reached the server within 20000 ms.
        assertFalse(action + " not received", StandServer.await(action, 20000, idle).isEmpty());
        // One more idle runs what the request's handling posted after it arrived.
        idle.run();
    }
}
