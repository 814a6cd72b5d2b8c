/*
 * Covers work that runs once the service has started: the uncaught exception handler, the install
 * referrer, promo codes, promo banners and the retry of a failed request. Each test first sets up
 * its input through the thread handler, a broadcast or a canned server reply. It then starts or
 * drives the game and waits on the stand server or a delegate.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.stand.StandServer;

/** Jobs that rest on a started service; each test starts it (the tests share the service's statics). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Test
    public void uncaughtExceptionIsQueuedAsHandleException() throws Exception {
        // Collects what the handler set before start receives; the library must pass the exception
        // on to it.
        List<Throwable> platform = new ArrayList<>();
        Thread main = Thread.currentThread();
        // Set before Game.start so that this handler is the one in place when the library starts.
        main.setUncaughtExceptionHandler((thread, e) -> platform.add(e)); // the platform's handler
        Game.start(null, null);
        // the JVM's part: it hands a thread's uncaught exception to the thread's handler
        Throwable boom = new IllegalStateException("boom");
        // Fetched after start, so this is the handler the library installed.
        main.getUncaughtExceptionHandler().uncaughtException(main, boom);
        MRGSMap post = (MRGSMap) Game.await("HandleException").get(0).get("POST");
        assertEquals("UncaughtException", post.get("Reason"));
        assertEquals("boom", post.get("ExceptionReason"));
        // The earlier handler still got the same exception, once.
        assertEquals(List.of(boom), platform);
    }

    @Test
    public void installReferrerIsSentAsTracking() throws Exception {
        // Set before the broadcast, since the game itself is started only after it.
        MRGService.setAppContext(RuntimeEnvironment.getApplication());
        // the device's part: the store's broadcast after the install
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=ads&utm_campaign=spring%20sale"));
        Game.start(null, null);
        MRGSMap tracking = (MRGSMap) Game.await("Tracking").get(0).getFromPath("POST", "tracking");
        assertEquals("ads", tracking.get("utm_source"));
        // The referrer is URL-decoded: %20 becomes a space.
        assertEquals("spring sale", tracking.get("utm_campaign"));
    }

    @Test
    public void promoCodeRequestsReachTheServerAndTheirRepliesTheDelegate() throws Exception {
        Game.start(null, null);
        List<String> heard = new ArrayList<>();
        MRGSPromoCodes.instance().setDelegate(new MRGSPromoCodes.MRGSPromoCodesDelegate() {
            @Override
            public void promoCodesRequestSuccess(MRGSMap reply) {
                heard.add("codes " + reply.get("response") + " " + onMainThread());
            }

            @Override
            public void promoCodesRequestFail(String error) {
                heard.add("error " + error + " " + onMainThread());
            }
        });
        // Replies are set before the requests go out: a response map for the list, an errorText
        // for create.
        StandServer.reply("getAllPromoCodes", new MRGSMap("response", new MRGSMap("SPRING", "used")));
        StandServer.reply("createPromoCode", new MRGSMap("errorText", "limit reached"));
        MRGSPromoCodes.instance().getAllPromoCodes();
        MRGSPromoCodes.instance().createPromoCode();
        Game.until(() -> heard.size() == 2);
        // The two callbacks may come in either order, so heard is sorted through a TreeSet before
        // the compare; each entry also shows the callback ran on the main looper.
        assertEquals("[codes {SPRING=used} true, error limit reached true]", new TreeSet<>(heard).toString());
    }

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void promoBannersReachTheServiceDelegate() throws Exception {
        Game.start(null, null);
        // The client section of the reply is what reaches Game.promoBanners.
        StandServer.reply("PromoBanners", new MRGSMap("response", new MRGSMap("client", new MRGSMap("banner", "spring"))));
        MRGSServerData.instance().loadPromoBanners();
        Game.until(() -> !Game.promoBanners.isEmpty());
        assertEquals("[{banner=spring}]", Game.promoBanners.toString());
    }

    @Test
    public void failedSendNowRequestIsRetriedBeforeTheOthers() throws Exception {
        Game.start(null, null);
        // The ServerData request from start is awaited first, so the failures below hit only the
        // request made by loadData.
        Game.await("ServerData");
        StandServer.status("ServerData", 500);
        long start = System.currentTimeMillis();
        MRGSServerData.instance().loadData();
        // Queued after the failing request; no userCheater may arrive while ServerData keeps
        // failing.
        MRGService.markUserAsCheater(100, 5);
        // At least three ServerData requests: the one from start plus at least two tries of
        // loadData.
        Game.until(() -> StandServer.received("ServerData").size() >= 3);
        // a failed request waits for the next send round rather than being resent at once
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(0, StandServer.received("userCheater").size());
        // Once ServerData succeeds the queue moves on, and userCheater goes out.
        StandServer.status("ServerData", 200);
        Game.await("userCheater");
    }
}
