/*
 * Schedules, stores and shows local notifications. The public static methods all reach a lazily
 * created singleton, whose creation reloads the JSON strings saved in localPush.buf. _addLocalPush
 * turns a notification into a broadcast intent carrying every display value, sets an RTC_WAKEUP
 * alarm for it when its date is ahead, then appends its JSON to notificationsList and saves the
 * file. When the alarm fires, the broadcast receiver calls showNotification, which informs the
 * delegate, posts a single or grouped notification only while the app is inactive, and then
 * removes the entry by id. getNotificationBuilder builds each notification from intent extras
 * alone and, on API 26+, finds or creates its channel and channel group.
 */
package ru.pelraro.mrgservice;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Map;

public class MRGSLocalPushService {

    /**
     * Fallback channel values used on API 26+ when the intent carries no channel id, channel name,
     * group id or group name; the inbox-style group path always ends up here because its intent
     * carries no channel extras.
     */
    static final String DEFAULT_CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";
    static final String DEFAULT_CHANNEL_NAME = "Default";

    static final String DEFAULT_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";
    static final String DEFAULT_GROUP_NAME = "Default";

    /**
     * JSON strings of the scheduled notifications in the order they were added; the file at
     * mSavePath is rewritten after every add and after every single removal.
     */
    private final MRGSList notificationsList = new MRGSList();
    /**
     * Set once by initPath and reused afterwards; any context passed later is ignored.
     */
    private String mSavePath = null;
    /**
     * setDelegate and setDelegateEx both store into this one wrapper, and the two group setters
     * into mGroupDelegate; showNotification passes fired notifications to mSingleDelegate.
     */
    private MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter mSingleDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter();
    private MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper mGroupDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper();

    private static MRGSLocalPushService mInstance = null;

    /**
     * Creates the singleton on the first call and loads the saved list using
     * MRGService.getAppContext(), so the app context has to be set before that call. mInstance is
     * assigned before loading, so the nested instance() calls that loadLocalPush makes through
     * addLocalPush return this object instead of creating another.
     */
    static synchronized MRGSLocalPushService instance() {
        if (mInstance == null) {
            MRGSLog.v("MRGSLocalPushService create new instance");
            mInstance = new MRGSLocalPushService();
            mInstance.loadLocalPush(MRGService.getAppContext());
        }

        return mInstance;
    }

    // Base offset for request codes of the notification click intents.
    private final static int REQUEST_CODE_BASE = 1000;

    /**
     * Joins the writable app directory with the file name localPush.buf.
     */
    private void initPath(Context aCtx) {
        if (mSavePath == null) {
            mSavePath = MRGSFileManager.getWritableAppPath(aCtx) + "localPush.buf";
        }
    }

    /**
     * Rebuilds notificationsList from the saved file. Each non-null saved entry is parsed and
     * passed back through addLocalPush, so its alarm is set again when its date is still ahead,
     * its JSON is appended again and the file is rewritten after each one. When open returns null,
     * the list stays empty.
     */
    private void loadLocalPush(final Context aCtx) {

        MRGSLog.v("MRGSLocalPushService loadLocalPush");

        initPath(aCtx);

        MRGSList localPushList = MRGSList.open(mSavePath);

        // Re-adding appends to this list, so it has to start empty for each saved entry to appear
        // once.
        notificationsList.clear();

        if (localPushList != null) {
            for (Object anArrayObject : localPushList) {
                if (anArrayObject != null) {
                    String anArrayObjectString = anArrayObject.toString();
                    MRGSPushNotification local = MRGSPushNotification.create(anArrayObjectString);
                    addLocalPush(local);
                }
            }
        }
        MRGSLog.v("MRGSLocalPushService loadLocalPush = " + notificationsList);
    }

    /**
     * Returns the wrapper, not the delegate object the app passed in.
     */
    MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getDelegate() { return mSingleDelegate; }

    /**
     * <p>Set delegate to receiving notifications</p>
     * @param delegate you delegate object
     */
    public static void setDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate){
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        instance.mSingleDelegate.setDelegate(delegate);
    }

    /**
     * <p>Set group delegate to receiving notifications</p>
     * @param delegate you delegate object
     */
    public static void setGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate){
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        instance.mGroupDelegate.setDelegate(delegate);
    }

    /**
     * <p>Set extended delegate to receiving notifications</p>
     * @param delegate you delegate object
     */
    public static void setDelegateEx(MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate){
        // Stored in the same wrapper as the plain delegate from setDelegate.
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        instance.mSingleDelegate.setDelegate(delegate);
    }

    /**
     * <p>Set extended group delegate to receiving notifications</p>
     * @param delegate you delegate object
     */
    public static void setGroupDelegateEx(MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate) {
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        instance.mGroupDelegate.setDelegate(delegate);
    }

    MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getGroupDelegate() {
        return mGroupDelegate;
    }

    /**
     * <p>An indication of whether notifications can be posted on Android. This is based not only on user settings toggles, but also on app importance and Do Not Disturb rules.</p>
     * @return true if notifications can be posted
     */
    public static boolean areNotificationsEnabled(Context aCtx) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(aCtx);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * <p>This function sends local push</p>
     * @param activity_ unused context
     * @param note local push object
     */
    @Deprecated
    public static void addLocalPush(Context activity_, MRGSPushNotification note) {
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        instance._addLocalPush(note);
    }

    /**
     * <p>This function sends local push. Use instead of addLocalPush(Context, MRGSPushNotification)</p>
     * @param note local push object
     */
    public static void addLocalPush(MRGSPushNotification note) {
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        instance._addLocalPush(note);
    }

    /**
     * Does nothing when local push is disabled in MRGService. Otherwise it resolves the icon, the
     * title and the intent extras, and sets an alarm only when the date lies in the future. In
     * every enabled case it then appends the notification's JSON and saves the list, so a
     * past-dated notification is stored but gets no alarm.
     */
    private void _addLocalPush(MRGSPushNotification note) {

        if (!MRGService.instance()._isLocalPushEnabled) {
            MRGSLog.v("MRGSLocalPushService is disabled. So addLocalPush does nothing.");
            return;
        }

        MRGSLog.v("MRGSLocalPushService addLocalPush");

        // Needs the app context already set; initPath uses it to build the save path on the first
        // add.
        Context aCtx = MRGService.getAppContext();

        int notificationId = note.getId();
        String msg = note.getMessage();

        initPath(aCtx);
        String bundleId = aCtx.getPackageName();

        // Stays the package name when the package manager is null or the label lookup throws
        // NameNotFoundException.
        String bundleDisplayName = aCtx.getPackageName();

        try {
            PackageManager packageManager = aCtx.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(bundleId, PackageManager.GET_META_DATA);
                bundleDisplayName = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
            Log.e(MRGSLog.LOG_TAG, ex.getMessage(), ex);
        }

        // The icon name is looked up first among drawables, then among mipmaps; 0 after both means
        // no such resource, and that 0 is passed on as the small icon.
        int nIcon = aCtx.getResources().getIdentifier(note.getIcon(),"drawable", bundleId);
        if (nIcon == 0) {
            nIcon = aCtx.getResources().getIdentifier(note.getIcon(), "mipmap", bundleId);
        }

        String title = note.getTitle();
        if (null == title) {
            title = bundleDisplayName;
        }

        // getDate().getTime() is already the alarm time in milliseconds, as every create() and
        // setDate() keep it.
        long when = note.getDate().getTime();

        String sound = note.getSound();

        int badgeNumber = note.getBadgeNumber();

        AlarmManager am = (AlarmManager) aCtx.getSystemService(Context.ALARM_SERVICE);

        // The receiver rebuilds the notification from these extras alone, so every value that
        // showNotification and getNotificationBuilder read has to be copied in here.
        Intent notificationIntent = new Intent(aCtx, MRGSLocalPushBroadcastReceiver.class);
        notificationIntent.putExtra("MRGSNotificationTitle", title);
        notificationIntent.putExtra("MRGSNotificationMessage", msg);
        notificationIntent.putExtra("MRGSNotificationId", notificationId);
        notificationIntent.putExtra("MRGSNotificationIcon", nIcon);
        notificationIntent.putExtra("MRGSNotificationSound", sound);
        notificationIntent.putExtra("MRGSNotificationBadgeNumber", badgeNumber);
        notificationIntent.putExtra("MRGSNotificationGroupId", note.getGroupId());
        notificationIntent.putExtra("MRGSNotificationGroupMessage", note.getGroupMessage());
        notificationIntent.putExtra("MRGSNotificationGroupTitle", note.getGroupTitle());

        notificationIntent.putExtra("MRGSNotificationCustomViewId", note.getCustomViewId());
        notificationIntent.putExtra("MRGSNotificationCustomGroupCounterId", note.getCustomGroupCounterId());

        // customImage, customText and customTextStrings are read without null checks, unlike
        // developerPayload, so these getters must return maps.
        MRGSMap customImage = note.getCustomImage();
        MRGSMap customText = note.getCustomText();
        MRGSMap customTextStrings = note.getCutomTextStrings();
        MRGSMap developerPayload = note.getDeveloperPayload();

        // Each map is added as a JSON string and only when it is non-empty; the reading side
        // treats an absent extra as empty.
        if ((developerPayload != null) && developerPayload.size() > 0) {
            notificationIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayload.asJsonString());
        }

        if (customImage.size() > 0) {
            notificationIntent.putExtra("MRGSNotificationCustomImage", customImage.asJsonString());
        }

        if (customText.size() > 0) {
            notificationIntent.putExtra("MRGSNotificationCustomText", customText.asJsonString());
        }

        if (customTextStrings.size() > 0) {
            notificationIntent.putExtra("MRGSNotificationCustomTextStrings", customTextStrings.asJsonString());
        }

        if (note.getLargeIcon() != null) {
            // Only drawables are searched for the large icon. An unknown name stores 0, which
            // getNotificationBuilder treats as no large icon.
            int largeIcon = aCtx.getResources().getIdentifier(note.getLargeIcon(),"drawable", bundleId);
            notificationIntent.putExtra("MRGSLargeNotificationIcon", largeIcon);
        }

        // Channel extras are added only when set; getNotificationBuilder replaces each missing one
        // with its default.
        if (note.getChannelId() != null) {
            notificationIntent.putExtra("MRGSLargeNotificationChannelId", note.getChannelId());
        }

        if (note.getChannelName() != null) {
            notificationIntent.putExtra("MRGSLargeNotificationChannelName", note.getChannelName());
        }

        if (note.getChannelGroupId() != null) {
            notificationIntent.putExtra("MRGSLargeNotificationChannelGroupId", note.getChannelGroupId());
        }

        if (note.getChannelGroupName() != null) {
            notificationIntent.putExtra("MRGSLargeNotificationChannelGroupName", note.getChannelGroupName());
        }

        long currentTime = System.currentTimeMillis();

        // A date at or before now schedules nothing. The request code is the notification id, so
        // adding again with the same id matches the earlier PendingIntent: FLAG_UPDATE_CURRENT
        // updates its extras, and set() replaces the earlier alarm with the new time.
        if (when > currentTime) {
            PendingIntent contentIntent = PendingIntent.getBroadcast(aCtx, notificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

            am.set(AlarmManager.RTC_WAKEUP, when, contentIntent);
        }

        // Stored even when no alarm was set, and without any check for the id, so adding the same
        // id twice leaves two entries.
        notificationsList.add(note.getJson());
        notificationsList.save(mSavePath);
    }

    /**
     * <p>This function removes local push</p>
     * @param activity_ unused context
     * @param notificationId local push object's id
     */
    @Deprecated
    public static void removeLocalPush(Context activity_, int notificationId) {
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        instance._removeLocalPush(notificationId);
    }

    /**
     * <p>This function removes local push. Use instead of removeLocalPush(activity, notificationId)</p>
     * @param notificationId local push object's id
     */
    public static void removeLocalPush(int notificationId) {
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        instance._removeLocalPush(notificationId);
    }

    /**
     * Scans the whole list and, for every entry whose id matches, cancels the alarm and deletes
     * the entry, saving after each deletion; so every duplicate of an id goes. An entry that fails
     * to parse or throws is logged and skipped.
     */
    private void _removeLocalPush(int notificationId) {
        Context aCtx = MRGService.getAppContext();

        initPath(aCtx);

        int i = 0;
        while (i < notificationsList.size()) {
            Object anArrayObject = null;
            try {
                anArrayObject = notificationsList.get(i);
                String anArrayObjectString = anArrayObject.toString();
                MRGSPushNotification local = MRGSPushNotification.create(anArrayObjectString);
                if (local != null) {
                    int nId = local.getId();
                    if (nId == notificationId) {
                        AlarmManager am = (AlarmManager) aCtx.getSystemService(Context.ALARM_SERVICE);

                        // The cancel intent only has to match the scheduled one by component and
                        // request code, since extras are ignored in PendingIntent matching; a bare
                        // intent therefore finds the alarm.
                        Intent notificationIntent = new Intent(aCtx, MRGSLocalPushBroadcastReceiver.class);
                        PendingIntent contentIntent =
                            PendingIntent.getBroadcast(aCtx, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        am.cancel(contentIntent);
                        // The index is not advanced after a removal, because the next element has
                        // moved into slot i.
                        notificationsList.remove(i);
                        notificationsList.save(mSavePath);
                        MRGSLog.v("Local Notification Manager removed notification by id " + notificationId);
                        // the next element has shifted to index i
                        continue;
                    }
                }
            } catch (Throwable tr) {
                Log.e(MRGSLog.LOG_TAG, tr.getMessage(), tr);
            }
            i++;
        }
    }

    /**
     * <p>Returns local push with the selected id</p>
     * @param notificationId id to find
     * @return local push object with the selected id
     */
    public static MRGSPushNotification getLocalPush(int notificationId) {
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        return instance._getLocalPush(notificationId);
    }

    /**
     * Parses every entry and keeps the last one with a matching id, so when an id was added twice
     * the later add is returned; null when none matches.
     */
    private MRGSPushNotification _getLocalPush(int notificationId) {

        MRGSPushNotification retVal = null;

        for (int i = 0; i < notificationsList.size(); i++) {
            MRGSPushNotification local = MRGSPushNotification.create(notificationsList.get(i).toString());
            int nId = local.getId();
            if (nId == notificationId) {
                retVal = local;
            }
        }

        return retVal;
    }

    /**
     * <p>Returns array of local push objects</p>
     * @return array of local push objects
     */
    public static MRGSList getAllLocalPushes() {
        MRGSLocalPushService instance = MRGSLocalPushService.instance();
        return instance._getAllLocalPushes();
    }

    /**
     * A new list is built on each call, so adding to or removing from the returned list leaves the
     * stored list and the saved file unchanged.
     */
    private MRGSList _getAllLocalPushes() {

        MRGSList retVal = new MRGSList();

        for (int i = 0; i < notificationsList.size(); i++) {
            Object anArrayObject = notificationsList.get(i);
            if (anArrayObject != null) {
                MRGSPushNotification local = MRGSPushNotification.create(anArrayObject.toString());
                retVal.add(local);
            }
        }
        return retVal;
    }

    /**
     * <p>Show notification in user's gaming device.</p>
     * <p>This function starts when local push is sent.</p>
     * @param context context that wake the function
     * @param intent {@link Intent}'s object
     */
    void showNotification(Context context, Intent intent) {
        // Declared outside the try so that the removal at the end uses the id even when a later
        // step throws; when nothing was read yet, id 0 is removed.
        int notifId = 0;
        try {
            MRGSLog.v("MRGSLocalPush showNotification");
            notifId = intent.getIntExtra("MRGSNotificationId", 0);
            int groupId = intent.getIntExtra("MRGSNotificationGroupId", 0);
            String msg = intent.getStringExtra("MRGSNotificationMessage");

            String title = intent.getStringExtra("MRGSNotificationTitle");

            String developerPayloadString = intent.getStringExtra("MRGSNotificationDeveloperPayload");

            MRGSMap developerPayload = (developerPayloadString != null) ?
                MRGSJson.mapWithString(developerPayloadString) : new MRGSMap();

            // The delegate hears of every fired notification, including those not shown because
            // the app is active.
            if (null != mSingleDelegate) {
                mSingleDelegate.receivedNotification(notifId, title, msg, developerPayload, true);
            }

            // Notification showing code
            if (!MRGService.instance()._isAppActive) {
                // Setup intent endpoint to be opened on notification click
                Intent notificationIntent = new Intent(context, MRGSGCMActivity.class);
                notificationIntent.putExtra("MRGSNotificationTitle", title);
                notificationIntent.putExtra("MRGSNotificationMessage", msg);
                notificationIntent.putExtra("MRGSNotificationId", notifId);
                notificationIntent.putExtra("MRGSNotificationIsLocal", true);
                if (developerPayloadString != null) {
                    notificationIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayloadString);
                }
                notificationIntent.putExtra("MRGSNotificationGroupId", groupId);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Click intents use REQUEST_CODE_BASE plus the id, so they never share a request
                // code with the alarm broadcasts, which use the bare id; for id 7 the request code
                // is 1007. With FLAG_UPDATE_CURRENT, two notifications with the same id share one
                // click intent, and the later extras win.
                PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_BASE + notifId,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // groupping
                MRGSPushNotificationGrouping.instance(context).add(
                        groupId,
                        notifId,
                        developerPayload,
                        msg);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // When the grouping store reports the group as visible, the group notification is
                // posted under the id that the store gives for the group, so each new message
                // updates that one notification. Otherwise a single notification is posted under
                // notifId. Both carry a delete intent keyed by the group id.
                if (MRGSPushNotificationGrouping.instance(context).isGroupVisible(groupId)) {
                    Notification groupNotification = getGroupNotification(context, intent, contentIntent);
                    groupNotification.deleteIntent = getDeleteIntent(context, groupId);
                    notificationManager.notify(MRGSPushNotificationGrouping.instance(context).getNotificationId(groupId), groupNotification);
                } else {
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder(context, intent, contentIntent);
                    Notification notification = notificationBuilder.build();
                    notification.deleteIntent = getDeleteIntent(context, groupId);
                    notificationManager.notify(notifId, notification);
                }

                // Counted only when a notification was actually posted.
                MRGSMetrics.addMetric(MRGSMetrics.NOTIFICATION_SHOW, 1, 0, notifId);
            } else {
                MRGSLog.v("App is active. Local push will not be shown.");
            }
        } catch (Throwable tr) {
            MRGSLog.error(tr);
        }
        // Runs after success, after a caught failure and when the app is active, so in each of
        // these cases a fired notification leaves the saved list and its alarm is cancelled.
        removeLocalPush(notifId);
    }

    /**
     * Builds the group notification in one of two ways. With a custom counter view, the original
     * alarm intent gets the group's message count and is built like a single custom notification.
     * Otherwise a reduced intent swaps in the group title and group message and the group's stored
     * messages are listed in an InboxStyle.
     */
    private static Notification getGroupNotification(Context context, Intent notificationData, PendingIntent pi) {
        Intent i = new Intent();
        i.putExtra("MRGSNotificationMessage", notificationData.getStringExtra("MRGSNotificationGroupMessage"));
        i.putExtra("MRGSNotificationIcon", notificationData.getIntExtra("MRGSNotificationIcon", 0));
        i.putExtra("MRGSLargeNotificationIcon", notificationData.getIntExtra("MRGSLargeNotificationIcon", 0));
        i.putExtra("MRGSNotificationTitle", notificationData.getStringExtra("MRGSNotificationGroupTitle"));
        i.putExtra("MRGSNotificationSound", notificationData.getStringExtra("MRGSNotificationSound"));

        int customGroupResId = notificationData.getIntExtra("MRGSNotificationCustomGroupCounterId", 0);
        int groupId = notificationData.getIntExtra("MRGSNotificationGroupId", 0);
        if(customGroupResId != 0){
            List<String> list = MRGSPushNotificationGrouping.instance(context).getGroupMessages(groupId);
            // Written into the alarm intent itself, where getNotificationBuilder reads it back for
            // the counter text.
            notificationData.putExtra("MRGSNotificationGroupCount", list.size());
            NotificationCompat.Builder builder = getNotificationBuilder(context, notificationData, pi);
            return builder.build();
        }else {

            // The reduced intent has no custom view id, badge number or channel extras, so this
            // notification has no custom layout or number and, on API 26+, goes to the default
            // channel.
            NotificationCompat.Builder builder = getNotificationBuilder(context, i, pi);

            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(builder);

            int count = 0;
            int diff = 0;
            List<String> groupMessages = MRGSPushNotificationGrouping.instance(context).getGroupMessages(groupId);
            // The messages come in the order returned by the grouping store.
            for(String groupMessage: groupMessages){
                // The stored messages, the current one first, fill at most six lines (count <= 5).
                // Each extra one is counted into the "+N more" summary; for example, 9 stored
                // messages show 6 lines and "+3 more".
                if(count <= 5) {
                    // The first six messages (count 0 to 5) each get a line, and each further one
                    // is counted into the "+N more" summary; for example, 9 messages show 6 lines
                    // and "+3 more".
                    inbox.addLine(groupMessage);
                }else{
                    diff ++;
                }
                count++;
            }

            if(diff > 0){
                inbox.setSummaryText("+" + diff + " more");
            }

            Notification notification = inbox.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            return notification;
        }

    }

    /**
     * The request code is the group id, so all notifications with the same group id, 0 included,
     * share one delete PendingIntent, and FLAG_UPDATE_CURRENT keeps its extra up to date.
     */
    private static PendingIntent getDeleteIntent(Context context, int groupId){
        Intent intent = new Intent(context, MRGSNotificationDeleteReceiver.class);
        intent.putExtra("group_id", groupId);
        return PendingIntent.getBroadcast(context,
                groupId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reads only intent extras, so the same code serves the alarm intent and the reduced group
     * intent. Missing ints default to 0, which here means no large icon, no badge number, no
     * custom view and no counter view.
     */
    private static NotificationCompat.Builder getNotificationBuilder(
            Context context,
            Intent intent,
            PendingIntent pendingIntent) {

        String msg = intent.getStringExtra("MRGSNotificationMessage");
        int nIcon = intent.getIntExtra("MRGSNotificationIcon", 0);

        int largeIconInt = intent.getIntExtra("MRGSLargeNotificationIcon", 0);
        Bitmap icon = null;
        if (largeIconInt != 0) {
            icon = BitmapFactory.decodeResource(
                context.getResources(),
                largeIconInt);
        }

        String title = intent.getStringExtra("MRGSNotificationTitle");

        String sound = intent.getStringExtra("MRGSNotificationSound");

        int badgeNumber = intent.getIntExtra("MRGSNotificationBadgeNumber", 0);

        int customViewId = intent.getIntExtra("MRGSNotificationCustomViewId", 0);

        // In API > 25 we need to set notification Channel.
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationCompat.Builder mBuilder;
        // On API 26+ missing channel extras fall back to the defaults, and the channel and its
        // group are found or created before the builder gets the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = intent.getStringExtra("MRGSLargeNotificationChannelId");
            String channelName = intent.getStringExtra("MRGSLargeNotificationChannelName");
            String channelGroupId = intent.getStringExtra("MRGSLargeNotificationChannelGroupId");
            String channelGroupName = intent.getStringExtra("MRGSLargeNotificationChannelGroupName");

            // set all values to default
            if (channelId == null) {
                channelId = DEFAULT_CHANNEL_ID;
            }
            if (channelName == null) {
                channelName = DEFAULT_CHANNEL_NAME;
            }
            if (channelGroupId == null) {
                channelGroupId = DEFAULT_GROUP_ID;
            }
            if (channelGroupName == null) {
                channelGroupName = DEFAULT_GROUP_NAME;
            }

            // getChannelId returns null when the notification manager is unavailable, and the
            // builder then gets a null channel id.
            String id = getChannelId(
                context,
                channelId,
                channelName,
                channelGroupId,
                channelGroupName
            );
            mBuilder = new NotificationCompat.Builder(context, id);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        // The group path later wraps this builder in an InboxStyle, which replaces this
        // BigTextStyle.
        mBuilder.setSmallIcon(nIcon)
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(msg)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        // The JSON maps use view ids as string keys. Image values are drawable ids, customText
        // values are string resource ids that are resolved here, and customTextStrings values are
        // literal text; for example, the key "12" with image value 34 sets view 12 to drawable 34.
        if(customViewId != 0) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), customViewId);
            if (intent.hasExtra("MRGSNotificationCustomImage")) {
                String customImageString = intent.getStringExtra("MRGSNotificationCustomImage");

                if (!TextUtils.isEmpty(customImageString)) {
                    MRGSMap customImages = MRGSJson.mapWithString(customImageString);
                    // Keys must parse as Strings holding integers and values as Integers;
                    // otherwise the cast or parse throws, which ends showNotification in its catch
                    // without posting.
                    for (Map.Entry<Object, Object> entry : customImages.entrySet()) {
                        String resIdString = (String) entry.getKey();
                        rv.setImageViewResource(Integer.valueOf(resIdString), (Integer) entry.getValue());
                    }
                }
            }

                String customTextString = intent.getStringExtra("MRGSNotificationCustomText");

                if (!TextUtils.isEmpty(customTextString)) {
                    MRGSMap customTexts = MRGSJson.mapWithString(customTextString);
                    for (Map.Entry<Object, Object> entry : customTexts.entrySet()) {
                        String resIdString = (String) entry.getKey();
                        String resValue = context.getResources().getString(((Integer) entry.getValue()).intValue());
                        rv.setTextViewText(Integer.valueOf(resIdString), resValue);
                    }
                }

                String customTextStringsString = intent.getStringExtra("MRGSNotificationCustomTextStrings");

                if (!TextUtils.isEmpty(customTextStringsString)) {
                    MRGSMap customTexts = MRGSJson.mapWithString(customTextStringsString);
                    for (Map.Entry<Object, Object> entry : customTexts.entrySet()) {
                        String resIdString = (String) entry.getKey();
                        String message = (String) entry.getValue();
                        rv.setTextViewText(Integer.valueOf(resIdString), message);
                    }
                }

            // The counter view shows the count only for 2 or more messages; with 0 or 1 it is
            // hidden. For example, 3 group messages set the text "3".
            int notificationCount = intent.getIntExtra("MRGSNotificationGroupCount", 0);
            int countResId = intent.getIntExtra("MRGSNotificationCustomGroupCounterId", 0);

            if(countResId != 0){
                if(notificationCount > 1){
                    rv.setTextViewText(countResId, String.valueOf(notificationCount));
                    rv.setViewVisibility(countResId, View.VISIBLE);
                }else{
                    rv.setViewVisibility(countResId, View.GONE);
                }
            }

            mBuilder.setCustomContentView(rv);
            mBuilder.setCustomBigContentView(rv);
        }

        if (icon != null) {
            mBuilder.setLargeIcon(icon);
        }
        if (badgeNumber > 0) {
            mBuilder.setNumber(badgeNumber);
        }

        int defaults = Notification.DEFAULT_VIBRATE;

        if (sound != null) {
            if (sound.equals("default")) {
                // Standard android sound
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                // Custom resource sound
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                mBuilder.setSound(soundUri);
            }
        } else {
            // Just in case when sound is not set use android default sound
            defaults |= Notification.DEFAULT_SOUND;
        }

        mBuilder.setDefaults(defaults);
        return mBuilder;
    }

    /**
     * In API 26+ we need to set notification Channel.
     * Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library
     @param context - current context
     @param channelId - channel ID to be returned if such channel exists, or to be created otherwise
     @param channelName - channel Name to be created
     @param channelGroupId - channel Group ID to be returned if such group exists, or to be created otherwise
     @param channelGroupName - channel Group Name to be created
     @return channel ID, or null if the notification manager is unavailable
     */
    @TargetApi(Build.VERSION_CODES.O)
    static String getChannelId(
        Context context,
        String channelId,
        String channelName,
        String channelGroupId,
        String channelGroupName
    ) {
        // An existing channel with the same id is reused as it is, without comparing its name or
        // group, so a different name or group for that id changes nothing. Otherwise the group is
        // found or created first and the channel is created at default importance with lights and
        // vibration off.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            List<NotificationChannel> channels = nm.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                // Do not create anything if specified channelId found
                if (channel.getId().equals(channelId)) {
                    return channel.getId();
                }
            }

            String group = getNotificationChannelGroupId(context, channelGroupId, channelGroupName);

            // create new Channel
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationChannel.setGroup(group);
            nm.createNotificationChannel(notificationChannel);
            return channelId;
        }
        return null;
    }

    /**
     * <p>Check if requested notification channel group exist. If yes, return its id, if not create it and return the id, or return null if the notification manager is unavailable</p>
     *
     * @param context - current context
     * @return channel group id if it has been created / found, or null if the notification manager is unavailable
     */
    @TargetApi(Build.VERSION_CODES.O)
    static String getNotificationChannelGroupId(Context context, String groupId, String name) {
        // Same find-or-create steps for the channel group; an existing group keeps its old name.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            List<NotificationChannelGroup> groups = nm.getNotificationChannelGroups();
            for (NotificationChannelGroup group : groups) {
                if (group.getId().equals(groupId)) {
                    return group.getId();
                }
            }
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, name);
            nm.createNotificationChannelGroup(notificationChannelGroup);
            return groupId;
        }
        return null;
    }

}
