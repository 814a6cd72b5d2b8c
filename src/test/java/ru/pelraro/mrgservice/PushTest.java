/*
 * Plays the device's side of remote and local push under Robolectric: services are built from the
 * intents the platform would send, and notifications are read from the shadow notification
 * manager. Tests that expect a shown notification first put the game in background with
 * startInBackground. The last test keeps the game active and expects delegate calls with no
 * notification. DELEGATE writes each call into the shared heard list, which the tests clear before
 * reading it by index.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Remote push: token refresh, a received message, a click on its notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** What the game's push delegate heard: "received|click id title msg payload local". */
    static final List<String> heard = new ArrayList<>();

    /**
     * Writes each call as the event word, id, title, message, payload and local flag, so one
     * assertEquals checks them all; remote pushes come through with local false.
     */
    static final MRGSPushNotificationHandler.MRGSPushNotificationExDelegate DELEGATE =
            new MRGSPushNotificationHandler.MRGSPushNotificationExDelegate() {
        @Override
        public void clickOnNotification(int id, String title, String msg, MRGSMap payload, boolean local) {
            heard.add("click " + id + " " + title + " " + msg + " " + payload + " " + local);
        }

        @Override
        public void receivedNotification(int id, String title, String msg, MRGSMap payload, boolean local) {
            heard.add("received " + id + " " + title + " " + msg + " " + payload + " " + local);
        }
    };

    /**
     * Push params with a single chest key; the delegate prints them as {chest=gold}.
     */
    private static final String GOLD = "{\"chest\":\"gold\"}";

    private Activity game;

    /** Each test leaves the game in background, as the next one starts it anew. */
    @After
    public void stop() {
        // Guarded so a test whose game is already in background is not stopped twice.
        if (MRGService.instance().isAppActive()) {
            MRGService.instance().onStop(game);
        }
    }

    /** The game starts with push on, then goes to background, where pushes are shown. */
    private void startInBackground() {
        game = Game.start(null, null);
        // Push is set up before onStop, and heard is cleared afterwards so that earlier calls do
        // not shift the indexes read later.
        MRGService.instance().initPushEx(DELEGATE);
        MRGService.instance().onStop(game);
        heard.clear();
    }

    /** The device hands a push message to the app's listener service. */
    private static Notification receive(int ref, String params) {
        // The message carries the title and alert in aps, the notification id as a string in ref,
        // and the game's params; ref 77 becomes notification 77.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123456789")
                .putExtra("aps", "{\"title\":\"Gift\",\"alert\":\"A chest waits\"}")
                .putExtra("ref", String.valueOf(ref))
                .putExtra("params", params);
        // startCommand hands the intent to the service as the platform would; Game.idle then lets
        // its work finish before the notification is looked up.
        Robolectric.buildService(MRGSGCMIntentService.class, message).create().startCommand(0, 1);
        Game.idle();
        // Null when nothing was shown under that id, which the active-game test relies on.
        return notifications().getNotification(ref);
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void tokenRefreshSendsDeviceToken() throws Exception {
        game = Game.start(null, null);
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(MRGSFirebaseInstanceIdService.class, refresh).create().startCommand(0, 1);

        List<MRGSMap> sent = Game.await("deviceToken");
        // The server must get the same token the Firebase library reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), sent.get(0).getFromPath("POST", "deviceToken"));
    }

    @Test
    public void receivedMessageShowsNotificationAndReachesDelegate() throws Exception {
        startInBackground();
        Notification shown = receive(77, GOLD);

        assertNotNull(shown);
        assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A chest waits", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("received 77 Gift A chest waits {chest=gold} false", heard.get(0));

        // a push naming an icon the app lacks keeps the configured one
        Notification plain = receive(81, "{\"icon\":\"no_such_icon\"}");
        // The small icon stays the placeholder drawable when the named icon is missing.
        assertEquals(R.drawable.mrgs_advertising_placeholder, plain.getSmallIcon().getResId());
    }

    @Test
    public void clickOnNotificationReachesDelegate() throws Exception {
        startInBackground();
        Notification shown = receive(78, GOLD);
        // Clears the received call so heard.get(0) below is the click.
        heard.clear();

        // the user taps the notification: the device starts the activity its intent names
        shown.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MRGSGCMActivity.class.getName(), started.getComponent().getClassName());
        // The activity is run through setup, pause and stop before heard is checked.
        Robolectric.buildActivity(MRGSGCMActivity.class, started).setup().pause().stop();

        assertEquals("click 78 Gift A chest waits {chest=gold} false", heard.get(0));
    }

    @Test
    public void whileGameIsActivePushesReachDelegateButShowNothing() throws Exception {
        game = Game.start(null, null);
        MRGService.instance().initPushEx(DELEGATE);
        // The local push service gets the same delegate, so both kinds of push write into heard.
        MRGSLocalPushService.setDelegateEx(DELEGATE);
        heard.clear();

        assertNull(receive(79, GOLD));
        // The push is set a minute ahead and then fired at once by LocalPushTest.fire instead of
        // being waited for.
        MRGSLocalPushService.addLocalPush(MRGSPushNotification.create("Energy", 80, new Date(System.currentTimeMillis() + 60000)));
        LocalPushTest.fire(80);

        assertNull(notifications().getNotification(80));
        assertEquals("received 79 Gift A chest waits {chest=gold} false", heard.get(0));
        // The middle of the local line is left unchecked; it must end with the message Energy, an
        // empty payload and local true.
        assertTrue(heard.get(1).startsWith("received 80 ") && heard.get(1).endsWith(" Energy {} true"));
    }
}
