/*
 * Tests local push notifications under Robolectric. start boots the game through Game.start with
 * the localPushNotifications option. It then installs two recording delegates that write every
 * callback into the static list heard, and clears that list. Each test adds pushes through
 * MRGSLocalPushService and checks two things: the shadow AlarmManager for an alarm whose
 * PendingIntent request code equals the push id, and the ids that getAllLocalPushes still holds.
 * fire triggers such an alarm and runs queued work, so the shown notification can be read from the
 * shadow NotificationManager.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local push: scheduled, fired, removed, re-armed after a reboot, grouped, or switched off. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    /**
     * Static and shared by all tests. start clears it after installing the delegates, so a test
     * sees only its own callbacks. Entries read like "received 501 Energy is full true", where the
     * last word is the local flag.
     */
    static final List<String> heard = new ArrayList<>();

    /**
     * Records clicks and receipts in the order they arrive, keeping only the id, the message and
     * the local flag; the title and payload are dropped.
     */
    static final MRGSPushNotificationHandler.MRGSPushNotificationExDelegate DELEGATE =
            new MRGSPushNotificationHandler.MRGSPushNotificationExDelegate() {
        @Override
        public void clickOnNotification(int id, String title, String msg, MRGSMap payload, boolean local) {
            heard.add("click " + id + " " + msg + " " + local);
        }

        @Override
        public void receivedNotification(int id, String title, String msg, MRGSMap payload, boolean local) {
            heard.add("received " + id + " " + msg + " " + local);
        }
    };

    private Activity game;

    @After
    public void stop() {
        // Tests that fire pushes already call onStop to put the game in the background, so the
        // check keeps onStop from being called a second time.
        if (MRGService.instance().isAppActive()) {
            MRGService.instance().onStop(game);
        }
    }

    /**
     * The delegates are set after Game.start, and heard is cleared last, so anything recorded
     * during startup or by an earlier test is gone.
     */
    private void start(boolean localPush) {
        Bundle options = new Bundle();
        options.putBoolean("localPushNotifications", localPush);
        game = Game.start(options, null);
        MRGSLocalPushService.setDelegateEx(DELEGATE);
        // A group tap is recorded with its group id, its push ids and the local flag, for example
        // "group 7 [506, 505, 504] true".
        MRGSLocalPushService.setGroupDelegateEx((group, ids, payloads, local) -> heard.add("group " + group + " " + ids + " " + local));
        heard.clear();
    }

    private static MRGSPushNotification push(int id, String message, long inMillis) {
        // The date is the current time plus inMillis, so 60000 schedules the push a minute ahead;
        // its alarm's trigger time must equal this date in milliseconds.
        return MRGSPushNotification.create(message, id, new Date(System.currentTimeMillis() + inMillis));
    }

    private static ShadowAlarmManager alarms() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The alarm set for the push, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(int id) {
        // Matches on the PendingIntent's request code, so this only finds alarms the service set
        // with the push id as that code. It returns the first match.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    private static List<Integer> savedIds() {
        List<Integer> ids = new ArrayList<>();
        for (Object note : MRGSLocalPushService.getAllLocalPushes()) {
            // Each element comes back as Object and is cast to MRGSPushNotification to read its
            // id.
            ids.add(((MRGSPushNotification) note).getId());
        }
        return ids;
    }

    /** The device fires the alarm: its broadcast reaches the app's receiver. */
    static void fire(int id) {
        // The shadow sends the alarm's PendingIntent; Game.idle then runs the queued work so the
        // app's receiver handles the broadcast.
        alarms().fireAlarm(alarmOf(id));
        Game.idle();
    }

    @Test
    public void pushFiresAtItsTimeAndShowsItsNotification() {
        start(true);
        MRGSPushNotification note = push(501, "Energy is full", 60000);
        // The custom layout and its text view are set before the push is added, so they are saved
        // with it.
        note.setCustomViewResId(R.layout.gc_dialog);
        note.setCustomTextString(R.id.accept, "Collect");
        MRGSLocalPushService.addLocalPush(note);

        assertTrue(savedIds().contains(501));
        assertEquals(note.getDate().getTime(), alarmOf(501).triggerAtTime);

        // The game is stopped before the alarm fires, so the push arrives while the game is in the
        // background.
        MRGService.instance().onStop(game);
        fire(501);

        // The notification is posted under the push id, so 501 finds it.
        Notification shown = notifications().getNotification(501);
        assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the game's layout shows its text, though the push sets no image
        View custom = shown.contentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("Collect", ((TextView) custom.findViewById(R.id.accept)).getText().toString());
        assertEquals("received 501 Energy is full true", heard.get(0));
        // A fired push is dropped from the saved list.
        assertTrue(!savedIds().contains(501));
    }

    @Test
    public void removedPushIsCancelled() {
        start(true);
        MRGSLocalPushService.addLocalPush(push(502, "Come back", 60000));
        MRGSLocalPushService.removeLocalPush(502);

        // Removing a push both deletes it from storage and cancels its alarm.
        assertTrue(!savedIds().contains(502));
        assertEquals(null, alarmOf(502));
    }

    /** The app's process starts anew (Robolectric keeps one for all tests, each with its own files). */
    private static void newProcess() throws Exception {
        // Clearing the static mInstance field means the next call builds a new service, which has
        // none of the old instance's state in memory.
        Field instance = MRGSLocalPushService.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void rebootArmsSavedPushesAgain() throws Exception {
        start(true);
        // Cleared first so the service used here is built under this test's files and not left
        // over from an earlier test.
        newProcess();
        MRGSLocalPushService.addLocalPush(push(503, "Harvest is ready", 60000));

        // the device reboots: its alarms are gone
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Each alarm is cancelled through the AlarmManager itself, leaving storage untouched, as a
        // reboot would.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            am.cancel(alarm.operation);
        }
        assertEquals(null, alarmOf(503));
        // Cleared again, so re-arming can only use what was saved, not what the old instance kept
        // in memory.
        newProcess();
        // Game.idle delivers the BOOT_COMPLETED broadcast to the app's receiver, which must set
        // the alarm for push 503 again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Game.idle();

        assertTrue(alarmOf(503) != null);
        assertTrue(savedIds().contains(503));
    }

    private static void addGroup(int groupId, int firstId, int lastId) {
        // Both ends are included, so addGroup(7, 504, 506) adds three pushes and addGroup(8, 510,
        // 517) adds eight. All of them share the group id, title and message.
        for (int id = firstId; id <= lastId; id++) {
            MRGSPushNotification note = push(id, "Friend " + id + " sent a gift", 60000);
            note.setGroupId(groupId);
            note.setGroupTitle("Gifts");
            note.setGroupMessage("Friends sent gifts");
            MRGSLocalPushService.addLocalPush(note);
        }
    }

    /** The inbox lines of a group notification, then its summary (null when there is none). */
    private static List<String> inbox(Notification group) {
        List<String> lines = new ArrayList<>();
        // Reads the notification's inbox-style text lines in order. The summary text, or null, is
        // appended last, so a group of eight reads as six lines followed by "+2 more".
        for (CharSequence line : group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        CharSequence summary = group.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        lines.add(summary == null ? null : summary.toString());
        return lines;
    }

    @Test
    public void pushesOfOneGroupShowOneNotification() throws Exception {
        start(true);
        addGroup(7, 504, 506);
        addGroup(8, 510, 517);
        // Stopped first, so every push arrives while the game is in the background.
        MRGService.instance().onStop(game);
        for (int id : new int[] {504, 505, 506, 510, 511, 512, 513, 514, 515, 516, 517}) {
            fire(id);
        }
        // The received callbacks from the eleven firings are dropped, so only the callbacks from
        // the tap are checked below.
        heard.clear();

        // one notification a group, under the id of its oldest push
        assertEquals(2, notifications().size());
        Notification group = notifications().getNotification(504);
        assertEquals("Gifts", group.extras.getString(Notification.EXTRA_TITLE));
        // each message once, newest first; at most six lines, the rest counted
        assertEquals(Arrays.asList("Friend 506 sent a gift", "Friend 505 sent a gift", "Friend 504 sent a gift", null),
                inbox(group));
        // Group 8 holds eight messages. The six newest, 517 down to 512, are listed, and the
        // remaining two (511 and 510) are counted in the summary.
        assertEquals(Arrays.asList("Friend 517 sent a gift", "Friend 516 sent a gift", "Friend 515 sent a gift",
                "Friend 514 sent a gift", "Friend 513 sent a gift", "Friend 512 sent a gift", "+2 more"),
                inbox(notifications().getNotification(510)));

        // the user taps it: the device starts the activity its intent names
        group.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(MRGSGCMActivity.class, started).setup().pause().stop();
        // The group callback comes first, with ids newest first, then a click for the newest push,
        // 506.
        assertEquals(Arrays.asList("group 7 [506, 505, 504] true", "click 506 Friend 506 sent a gift true"), heard);
    }

    @Test
    public void pushWithLocalPushOffSchedulesNothing() {
        // With local push off, addLocalPush neither saves the push nor sets an alarm.
        start(false);
        MRGSLocalPushService.addLocalPush(push(506, "Never", 60000));

        assertTrue(!savedIds().contains(506));
        assertEquals(null, alarmOf(506));
    }
}
