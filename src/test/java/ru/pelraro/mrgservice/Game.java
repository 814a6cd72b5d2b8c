package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import ru.pelraro.mrgservice.stand.StandServer;

/** The game's part in tests: starts the stand-in server, then the service as a game does. */
public final class Game {
    /**
     * The app id and secret are passed to MRGService.service in start().
     */
    public static final String APP_ID = "12";
    public static final String SECRET = "game-secret";
    /**
     * These static lists keep growing across tests, because start() does not clear them.
     */
    public static final List<MRGSMap> serverData = new ArrayList<>();
    /** The promo banners the game was handed, each only if it came on the main thread. */
    public static final List<MRGSMap> promoBanners = new ArrayList<>();

    public static final MRGSServerData.MRGSServerDataDelegate DELEGATE = new MRGSServerData.MRGSServerDataDelegate() {
        @Override
        public void loadServerDataDidFinished(MRGSMap data) {
            serverData.add(data);
        }

        @Override
        public void loadPromoBannersDidFinished(MRGSMap banners) {
            // Banners delivered off the main thread are not recorded, so a test sees them only
            // when they arrive on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                promoBanners.add(banners);
            }
        }
    };

    public static Activity start(Bundle options, Bundle sdkBundle) {
        // The server is cleared before the service starts, so what it records from here on comes
        // after this start.
        StandServer.start();
        StandServer.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app context is set before service().
        MRGService.setAppContext(activity.getApplication());
        MRGService.service(activity, DELEGATE, APP_ID, SECRET, options, sdkBundle);
        // Called as a game's activity would call it. The tests' @After calls onStop to match.
        MRGService.instance().onStart(activity);
        // Runs the main-thread work that was posted during start.
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (idling the main looper) until the stand-in server got the action. */
    public static List<MRGSMap> await(String action) throws InterruptedException {
        // Gives up after 10 s.
        return StandServer.await(action, 10000, Game::idle);
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The AssertionError fails the calling test.
                throw new AssertionError("condition not met in 20 s");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** The first WebView in the view's tree, or null. */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // A view that is not a group ends the loop at once. The search is depth-first in child
        // order, so the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
