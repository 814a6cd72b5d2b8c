/*
 * Turns an incoming push message into a system notification, reports that it arrived, and keeps
 * push-related values in shared preferences. onMessageReceived records the application context and
 * passes the message map to generateNotification. That method parses the JSON under "aps" for
 * title, text, sound, badge and channel, and the optional JSON under "params" for icon overrides,
 * a custom layout and a developer payload. When a push delegate is registered, receipt is tracked
 * and the delegate may be called; the notification is posted only while the service does not flag
 * the app as active. The static datastore methods share the "pushNotifications" preferences file,
 * reached through MRGService.getAppContext().
 */
package ru.pelraro.mrgservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.Map;
import java.util.Set;

import ru.pelraro.mrgservice.utils.MRGSResources;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGCMImpl {

    /**
     * Source of resources, the package name, system services and the activity intent; all lookups
     * in generateNotification go through it.
     */
    private final Context mContext;

    MRGSGCMImpl(Context context) {
        mContext = context;
    }

    public void onMessageReceived(String from, Map<String, String> data) {
        // Runs before generateNotification so that the static datastore methods reached through
        // trackNotificationReceive can get a context from MRGService.getAppContext().
        MRGService.setAppContext(mContext.getApplicationContext());
        MRGSLog.v("Received new remote message");
        generateNotification(data);
    }

    /* package */ void generateNotification(Map<String, String> msgBundle) {

        // "aps" is required and holds the display fields as JSON; "params" is optional JSON
        // carrying icon overrides, the developer payload and "custom_notification".
        String aps = msgBundle.get("aps");
        String developerPayloadString = msgBundle.get("params");
        final Set<String> keys = msgBundle.keySet();
        MRGSLog.v("Keyset is: " + keys);

        // Messages without "aps" are dropped here, before anything is tracked or shown.
        if (aps == null) {
            MRGSLog.v(String.format("Receive push notification with wrong format: %s. Skip it.", msgBundle));
            return;
        }

        MRGSMap msgInfo = MRGSJson.mapWithString(aps);

        // A null result means the "aps" JSON could not be turned into a map, so the message is
        // dropped as well.
        if (msgInfo == null) {
            MRGSLog.v("Map with string " + aps + " returns null. Skip it.");
            return;
        }

        // "ref" must be a decimal int string or parseInt throws. The value is used as the
        // notification id, the PendingIntent request code and the id sent by
        // trackNotificationReceive.
        int notifId = Integer.parseInt(msgBundle.get("ref"));

        // Получаем ID иконки
        int icon = mContext.getResources().getIdentifier(MRGService.instance()._pushIcon, "drawable", mContext.getPackageName());
        // Falls back to the mipmap folder when no drawable has the configured name; if both
        // lookups give 0, no small icon is set on the builder later.
        if (icon == 0) icon = mContext.getResources().getIdentifier(MRGService.instance()._pushIcon, "mipmap", mContext.getPackageName());

        // Получаем ID большой иконки
        Bitmap largeIcon = null;

        // The configured large icon is looked up only among drawables.
        if (MRGService.instance()._pushLargeIcon != null) {
            int bigIcon = mContext.getResources().getIdentifier(MRGService.instance()._pushLargeIcon, "drawable", mContext.getPackageName());
            largeIcon = BitmapFactory.decodeResource(mContext.getResources(), bigIcon);
        }

        // The app's display name is the title unless "aps" carries a non-empty string "title".
        String title = MRGSApplication.instance().getApplicationBundleDisplayName(mContext);
        long when = System.currentTimeMillis();

        Object subj = msgInfo.valueForKey("title");
        Object omsg = msgInfo.valueForKey("alert");
        Object osound = msgInfo.valueForKey("sound");
        Object badge = msgInfo.valueForKey("badge");
        Object ochannelId = msgInfo.valueForKey("channelid");
        Object ochannelName = msgInfo.valueForKey("channelname");
        Object ochannelGroupId = msgInfo.valueForKey("channelgroupid");
        Object ochannelGroupName = msgInfo.valueForKey("channelgroupname");

        // Each field becomes a string through toString, whatever its JSON type; absent keys stay
        // null and are filled with defaults further down.
        String sound = osound != null ? osound.toString() : null;
        String msg = omsg != null ? omsg.toString() : null;
        String channelId = ochannelId != null ? ochannelId.toString() : null;
        String channelName = ochannelName != null ? ochannelName.toString() : null;
        String channelGroupId = ochannelGroupId != null ? ochannelGroupId.toString() : null;
        String channelGroupName = ochannelGroupName != null ? ochannelGroupName.toString() : null;
        MRGSMap customNotification = null;

        MRGSMap params = null;
        if (developerPayloadString != null) {
            // params stays null when "params" is absent or cannot be parsed, and then the icon
            // overrides below are skipped.
            params = MRGSJson.mapWithString(developerPayloadString);
        }

        // Если в push указан кастомный заголовок, то используем его вместо стандартного
        if (subj instanceof String && !subj.equals("")) {
            title = (String) subj;
        }

        // Интент для открытия MRGSGCMActivity по нажатию на уведомление
        final Intent notificationIntent = new Intent(mContext, MRGSGCMActivity.class);
        notificationIntent.putExtra("MRGSNotificationTitle", title);
        notificationIntent.putExtra("MRGSNotificationMessage", msg);
        notificationIntent.putExtra("MRGSNotificationId", notifId);

        if (developerPayloadString != null) {
            notificationIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayloadString);
            MRGSMap payloadMap = MRGSJson.mapWithString(developerPayloadString);
            if (payloadMap != null) {
                // When present, "custom_notification" must be an MRGSMap or the cast throws; it
                // only affects the posted notification when the app is not active.
                customNotification = (MRGSMap) payloadMap.get("custom_notification");
            }
        }
        // With these flags a tap reuses an MRGSGCMActivity already on top of the stack and clears
        // any activities above it, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is notifId, so pushes with different "ref" values keep separate
        // PendingIntents, while a repeated "ref" reuses one whose extras FLAG_UPDATE_CURRENT
        // replaces with the newest message.
        final PendingIntent contentIntent = PendingIntent.getActivity(mContext, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Icons named in "params" override the configured push icons; an empty, non-string or
        // unknown name leaves the configured ones in place.
        if (null != params) {
            Object iconParam = params.valueForKey("icon");
            Object largeIconParam = params.valueForKey("largeIcon");

            if (iconParam instanceof String && !iconParam.equals("")) {
                final int smallIcon = mContext.getResources().getIdentifier((String) iconParam, "drawable", mContext.getPackageName());
                if (smallIcon != 0) icon = smallIcon;
            }

            if (largeIconParam instanceof String && !largeIconParam.equals("")) {
                final int bigIcon = mContext.getResources().getIdentifier((String) largeIconParam, "drawable", mContext.getPackageName());
                if (bigIcon != 0) largeIcon = BitmapFactory.decodeResource(mContext.getResources(), bigIcon);
            }
        }

      MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate = MRGSPushNotificationHandler.getDelegate();
        if (delegate != null) {
            // Receipt is reported only when a delegate is registered; without one nothing is
            // tracked here.
            trackNotificationReceive(notifId);
            MRGSMap developerPayload = new MRGSMap();

            if (developerPayloadString != null) {
                try {
                    // If parsing throws, the empty map created above is passed on instead.
                    developerPayload = MRGSJson.mapWithString(developerPayloadString);
                } catch (Exception ignored) {
                }

                // The delegate is called only when the push carries "params"; a push without them
                // is tracked but produces no callback.
                delegate.receivedNotification(notifId, title, msg, developerPayload, false);
            }
        }

        // Если нет флага о том, что приложение активно, то показываем пуш
        if (!MRGService.instance()._isAppActive) {
            NotificationCompat.Builder builder;

            // From API 26 every notification needs a channel, so any channel or group field
            // missing from "aps" takes the MRGSLocalPushService default, and the builder uses the
            // id that getChannelId returns for those four values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channelId == null) {
                    channelId = MRGSLocalPushService.DEFAULT_CHANNEL_ID;
                }

                if (channelName == null) {
                    channelName = MRGSLocalPushService.DEFAULT_CHANNEL_NAME;
                }

                if (channelGroupId == null) {
                    channelGroupId = MRGSLocalPushService.DEFAULT_GROUP_ID;
                }

                if (channelGroupName == null) {
                    channelGroupName = MRGSLocalPushService.DEFAULT_GROUP_NAME;
                }

                builder = new NotificationCompat.Builder(mContext, MRGSLocalPushService.getChannelId(mContext,
                        channelId, channelName, channelGroupId, channelGroupName));
            } else {
                // Обычный канал для девайсов до API 26
                builder = new NotificationCompat.Builder(mContext);
            }

            // BigTextStyle lets the expanded notification show the whole message, where the
            // collapsed text may be cut off.
            builder.setContentTitle(title)
                    .setContentText(msg)
                    .setTicker(title)
                    .setWhen(when)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

            if (icon != 0) builder.setSmallIcon(icon);
            if (largeIcon != null) builder.setLargeIcon(largeIcon);
            // Only a JSON integer above zero sets the count: a badge of 3 gives setNumber(3),
            // while 0, -1 or the string "3" are ignored.
            if (badge instanceof Integer) {
                Integer intBadge = (Integer) badge;
                if (intBadge > 0) {
                    builder.setNumber(intBadge);
                }
            }

            int defaults = 0;
            // всегда вибрируем!
            defaults |= Notification.DEFAULT_VIBRATE;

            // проигрываем звуки
            if (sound != null) {
                if (sound.equals("default")) {
                    defaults |= Notification.DEFAULT_SOUND;
                } else {
                    Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + sound);
                    builder.setSound(soundUri);
                }
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }

            // Vibration is always in the flags; DEFAULT_SOUND is included only when no custom
            // sound URI was set above.
            builder.setDefaults(defaults);

            // A custom layout, when it resolves, replaces both the collapsed and the expanded
            // content, though the title and text set above stay on the builder.
            if (customNotification != null) {
                Optional<RemoteViews> rv = getCustomView(customNotification, mContext);
                if (rv.isPresent()) {
                    builder.setCustomContentView(rv.get());
                    builder.setCustomBigContentView(rv.get());
                }
            }

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under notifId means a later push with the same "ref" replaces this
            // notification instead of adding another.
            notificationManager.notify(notifId, builder.build());

        } else {
            MRGSLog.v("App is active. Server push will not be shown.");
        }
    }

    /**
     * Builds RemoteViews from the layout named under "layout" and fills them from the "images" and
     * "texts" maps. It returns empty when the layout name resolves to 0 or when either map is
     * missing, so generateNotification keeps the standard look.
     */
    private static Optional<RemoteViews> getCustomView(MRGSMap customNotification, Context context) {
        if (customNotification == null || context == null) return Optional.empty();
        int customViewId = MRGSResources.getLayoutByName(context, (String) customNotification.get("layout"));
        if (customViewId == 0) return Optional.empty();

        RemoteViews rv = new RemoteViews(context.getPackageName(), customViewId);
        Object images = customNotification.get("images");
        Object texts = customNotification.get("texts");
        // Both maps must be present even if one of them has no entries.
        if (texts == null || images == null) return Optional.empty();

        MRGSMap imagesDictionary = (MRGSMap) images;
        for (Map.Entry<Object, Object> entry : imagesDictionary.entrySet()) {
            // Keys and values must be strings or the casts throw; the same holds for the text
            // entries below.
            String imageViewName = (String) entry.getKey();
            String drawableName = (String) entry.getValue();
            int imageViewRes = MRGSResources.getViewIdByName(context, imageViewName);
            int drawableRes = MRGSResources.getDrawableIdByName(context, drawableName);
            // An entry whose view or drawable name does not resolve is skipped; the remaining
            // entries are still applied.
            if (imageViewRes != 0 && drawableRes != 0) {
                rv.setImageViewResource(imageViewRes, drawableRes);
            }
        }

        MRGSMap textsDictionary = (MRGSMap) texts;
        for (Map.Entry<Object, Object> entry : textsDictionary.entrySet()) {
            String textViewName = (String) entry.getKey();
            String text = (String) entry.getValue();
            int textViewRes = MRGSResources.getViewIdByName(context,textViewName);
            if (textViewRes != 0) {
                rv.setTextViewText(textViewRes, text);
            }
        }
        
        return Optional.of(rv);
    }

    /**
     * Посылает сигнал на сервер о получении push-нотификации
     * (или сохраняет его до появления appId)
     *
     * @param notificationId id нотификации
     */
    public static void trackNotificationReceive(long notificationId) {
        // Without an app id the event cannot be sent yet, so the id is kept in preferences
        // instead. There is a single slot, so a second save before it is cleared overwrites the
        // first.
        if (TextUtils.isEmpty(MRGSApplication.instance().getAppId())) {
            savePendingNotificationAction(notificationId);
        } else {
            MRGSMap params2Send = new MRGSMap();
            // The request for MRGSTransferManager is split into a "GET" part naming the action and
            // a "POST" part carrying the notification id as "pushArtikulId".
            params2Send.put("GET", new MRGSMap("action", "clickPushNotification"));
            params2Send.put("POST", new MRGSMap("pushArtikulId", notificationId));

            MRGSTransferManager.addToSendingBuffer(params2Send);
        }
    }

    /*
     *  Datastore methods
     */

    public static boolean hasPendingNotificationAction() {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            // Checks that the key exists, which is the only way to tell a stored id of 0 from no
            // stored id, since getPendingNotificationAction returns 0 in both cases.
            return sp.contains("notificationId");
        } else {
            return false;
        }
    }

    public static long getPendingNotificationAction() {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            // Returns 0 when nothing is stored or no app context is set.
            return sp.getLong("notificationId", 0);
        } else {
            return 0;
        }
    }

    public static void removePendingNotificationAction() {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.remove("notificationId");
            // apply writes to disk in the background; readers in the same process see the removal
            // at once.
            editor.apply();
        }
    }

    private static void savePendingNotificationAction(long notificationId) {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // With no app context the id is not stored anywhere, so that receipt is never
            // reported.
            editor.putLong("notificationId", notificationId);
            editor.apply();
        }
    }

    public static void savePushToken(final String token) {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // Like the other writers, this does nothing while MRGService has no app context.
            editor.putString("pushToken", token);
            editor.apply();
        }
    }

    public static void clearPushToken() {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.remove("pushToken");
            editor.apply();
        }
    }

    public static Optional<String> getPushToken() {
        if (MRGService.getAppContext() != null) {
            final SharedPreferences sp = MRGService.getAppContext().getSharedPreferences("pushNotifications", Context.MODE_PRIVATE);
            // Returns an Optional holding "" when no token has been saved; it is empty only when
            // no app context is available.
            return Optional.of(sp.getString("pushToken", ""));
        }
        return Optional.empty();
    }
}
