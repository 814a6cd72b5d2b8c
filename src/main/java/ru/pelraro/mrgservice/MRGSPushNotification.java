package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Describes a local push notification. getJson() and create(String) use the same KEY_* names, so a
 * notification survives a round trip through its JSON text.
 */
public class MRGSPushNotification {

    public static final String KEY_MESSAGE = "message";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_ID = "id";
    public static final String KEY_UNIX_TIME_STAMP = "unixTimeStamp";
    public static final String KEY_BADGE_NUMBER = "badgeNumber";
    public static final String KEY_ICON = "icon";
    public static final String KEY_LARGE_ICON = "largeIcon";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_MESSAGE = "groupMessage";
    public static final String KEY_GROUP_TITLE = "groupTitle";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CUSTOM_VIEW = "custom_view";
    public static final String KEY_CUSTOM_TEXT = "custom_text";
    public static final String KEY_CUSTOM_TEXT_STRINGS = "custom_text_strings";
    public static final String KEY_CUSTOM_IMAGE = "custom_image";
    public static final String KEY_CUSTOM_GROUP_COUNTER = "custom_group_counter";
    public static final String KEY_DEVELOPER_PAYLOAD = "developer_payload";
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_CHANNEL_NAME = "channel_name";
    public static final String KEY_CHANNEL_GROUP_ID = "channel_group_id";
    public static final String KEY_CHANNEL_GROUP_NAME = "channel_group_name";

    /**
     * Returned by getLayoutByName only for an empty name or a null context. setCustomViewByName
     * then leaves the current view id unchanged.
     */
    private static final int RES_NOT_FOUND = -1;

    private String mMessage = null;
    private String mSound = null;
    private int mId = 0;
    private Date mDate = null;
    private long mUnixTimeStamp = 0;
    private int mBadgeNumber = 0;
    private String mIcon = null;
    private String mLargeIcon = null;
    private int mGroupId = 0;
    private String mGroupMessage = null;
    private String mGroupTitle = null;
    private String mTitle = null;
    private MRGSMap mDeveloperPayload = null;
    private String mChannelId = null;
    private String mChannelName = null;
    private String mChannelGroupId = null;
    private String mChannelGroupName = null;

    private int mCustomViewId = 0;
    private int mCustomGroupCounterId = 0;
    /**
     * These maps start empty rather than null, so the setters can add to them at once.
     * create(String) replaces a map entirely when its key is present.
     */
    private MRGSMap mCustomText = new MRGSMap();
    private MRGSMap mCustomTextStrings = new MRGSMap();

    private MRGSMap mCustomImage = new MRGSMap();

    /**
     * Заголовок пуш-нотификации.
     *
     * @param title Заголовок
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Заголовок пуш-нотификации.
     *
     * @return Заголовок
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Сообщение пуш-нотификации.
     *
     * @param message Сообщение пуш-нотификации.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Сообщение пуш-нотификации.
     *
     * @return Сообщение пуш-нотификации.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Звуковой сигнал пуш-нотификации.
     */
    public void setSound(String sound) {
        mSound = sound;
    }

    /**
     * Текущий звуковой сигнал пуш-нотификации.
     */
    public String getSound() {
        return mSound;
    }

    /**
     * Идентификатор пуш-нотификации.
     */
    public void setId(int id) {
        mId = id;
    }

    /**
     * Текущий идентификатор пуш-нотификации.
     */
    public int getId() {
        return mId;
    }

    /**
     * Устанавливает дату, когда будет показана пуш-нотификация.
     */
    public void setDate(Date date) {
        mDate = date;
        mUnixTimeStamp = date.getTime();
    }

    /**
     * Получает дату, когда будет показана пуш-нотификация.
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * Устанавливает unix-дату пуш-нотификации.
     */
    public void setUnixTimeStamp(long unixTimeStamp) {
        mUnixTimeStamp = unixTimeStamp;
        mDate = new Date(unixTimeStamp);
    }

    /**
     * Получает unix-дату, когда будет показана пуш-нотификация.
     */
    public long getUnixTimeStamp() {
        return mUnixTimeStamp;
    }

    /**
     * Счетчик на иконке приложения.
     */
    public void setBadgeNumber(int badgeNumber) {
        mBadgeNumber = badgeNumber;
    }

    /**
     * Получает значение счетчика на иконке приложения.
     */
    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    /**
     * Устанавливает иконку приложения.
     */
    public void setIcon(String icon) {
        mIcon = icon;
    }

    /**
     * Получает текущую иконку приложения.
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * Устанавливает большую иконку.
     */
    public void setLargeIcon(String icon) {
        mLargeIcon = icon;
    }

    /**
     * Получает текущую большую иконку.
     */
    public String getLargeIcon() {
        return mLargeIcon;
    }

    /**
     * Устанавливает идентификатор группы нотификации.
     */
    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    /**
     * Получает идентификатор группы нотификации.
     */
    public int getGroupId() {
        return mGroupId;
    }

    /**
     * Устанавливает разворачиваемое сообщение группы пуш-уведомления.
     */
    public void setGroupMessage(String message) {
        mGroupMessage = message;
    }

    /**
     * Получает разворачиваемое сообщение группы пуш-уведомления.
     */
    public String getGroupMessage() {
        return mGroupMessage;
    }

    /**
     * Устанавливает заголовок в StatusBar для группы пуш-уведомления.
     */
    public void setGroupTitle(String title) {
        mGroupTitle = title;
    }

    /**
     * Получает заголовок группы пуш-уведомления.
     */
    public String getGroupTitle() {
        return mGroupTitle;
    }

    /**
     * Устанавливает ID ресурсного RemoteView для пуш-уведомления.
     */
    public void setCustomViewResId(int resId) {
        mCustomViewId = resId;
    }

    /**
     * Получает текущий ресурсный ID для RemoteView пуш-уведомления.
     */
    public int getCustomViewId() {
        return mCustomViewId;
    }

    /**
     * Получает ID ресурсного счетчика RemoteView пуш-уведомления для группы.
     */
    public int getCustomGroupCounterId() {
        return mCustomGroupCounterId;
    }

    /**
     * Устанавливает текст для RemoteView пуш-уведомления.
     *
     * @param customViewId ID компонента для отображения текста
     * @param text         Текст для пуш-уведомления
     */
    public void setCustomTextString(int customViewId, String text) {
        // The key is the id of the view inside the custom layout, and the value is literal text.
        mCustomTextStrings.put(customViewId, text);
    }

    /**
     * Устанавливает текст для RemoteView пуш-уведомления. Текст указывается через ID ресурсной строки.
     *
     * @param customViewId ID компонента для отображения текста
     * @param stringResId  Текст для пуш-уведомления
     */
    public void setCustomText(int customViewId, int stringResId) {
        // Unlike setCustomTextString, the value here is a string resource id, which is looked up
        // when the view is filled.
        mCustomText.put(customViewId, stringResId);
    }

    /**
     * Устанавливает Изображение для RemoteView пуш-уведомления
     *
     * @param customViewId  ID компонента для отображения Изображения
     * @param drawableResId ID ресурса Изображения для пуш-уведомления
     */
    public void setCustomImage(int customViewId, int drawableResId) {
        mCustomImage.put(customViewId, drawableResId);
    }

    /**
     * Устанавливает ID ресурсного счетчика RemoteView пуш-уведомления для группы.
     *
     * @param customGroupCounterId ID компонента для отображения счетчика группы
     */
    public void setCustomGroupCounterId(int customGroupCounterId) {
        mCustomGroupCounterId = customGroupCounterId;
    }

    /**
     * Получает карту с кастомным текстом из ресурсов
     */
    public MRGSMap getCustomText() {
        return mCustomText;
    }

    /**
     * Получает карту с Изображениями
     */
    public MRGSMap getCustomImage() {
        return mCustomImage;
    }

    /**
     * Получает карту со строками кастомного текста
     */
    public MRGSMap getCutomTextStrings() {
        return mCustomTextStrings;
    }

    /**
     * Looks up a layout by its resource name in the application's own package.
     */
    private int getLayoutByName(String name, Context context) {
        if (MRGSStringUtils.isEmpty(name) || context == null) {
            return RES_NOT_FOUND;
        }

        Resources r = context.getResources();
        return r.getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * Устанавливает ресурсный RemoteView для уведомления по имени ресурса в проекте
     */
    public void setCustomViewByName(String name, Context context) {
        int layoutId = getLayoutByName(name, context);

        if (layoutId != RES_NOT_FOUND) {
            setCustomViewResId(layoutId);
        }
    }

    /**
     * Устанавливает текст RemoteView для уведомления по имени ресурса в проекте и строке текста
     *
     * @param textFieldName Имя ресурсного компонента где будет установлен текст
     * @param text          Текст для установки
     * @param context       Контекст приложения
     */
    public void setCustomViewTextString(String textFieldName, String text, Context context) {

        // An empty field name or a null context leaves the text map unchanged. The text itself may
        // be null or empty.
        if (MRGSStringUtils.isEmpty(textFieldName) ||
                context == null) {
            return;
        }

        Resources r = context.getResources();
        // The field name is resolved as an "id" resource, the same kind of key that
        // setCustomTextString takes directly.
        int resId = r.getIdentifier(textFieldName, "id", context.getPackageName());

        mCustomTextStrings.put(resId, text);
    }

    /**
     * Устанавливает текст RemoteView для уведомления по имени ресурса в проекте и строке текста
     *
     * @param textFieldName Имя ресурсного компонента где будет установлен текст
     * @param stringResId   Строка ресурсный ID текста
     * @param context       Контекст приложения
     */
    public void setCustomViewText(String textFieldName, String stringResId, Context context) {

        // All three arguments must be non-empty, or nothing is stored.
        if (MRGSStringUtils.isEmpty(textFieldName) ||
                MRGSStringUtils.isEmpty(stringResId) ||
                context == null) {
            return;
        }

        Resources r = context.getResources();
        int resId = r.getIdentifier(textFieldName, "id", context.getPackageName());
        // The name resolves to a "string" resource id, so the text comes from the application's
        // resources, not from the argument itself.
        int stringId = r.getIdentifier(stringResId, "string", context.getPackageName());

        mCustomText.put(resId, stringId);
    }

    /**
     * Устанавливает Изображение RemoteView для уведомления по имени ресурса в проекте и строке текста
     *
     * @param imageFieldName Имя ресурсного компонента где будет установлен Изображение
     * @param drawableName   Строка ресурсный ID Изображения
     * @param context        Контекст приложения
     */
    public void setCustomViewImage(String imageFieldName, String drawableName, Context context) {

        if (MRGSStringUtils.isEmpty(imageFieldName) ||
                MRGSStringUtils.isEmpty(drawableName) ||
                context == null) {
            return;
        }

        Resources r = context.getResources();
        int resId = r.getIdentifier(imageFieldName, "id", context.getPackageName());
        // The image name resolves to a "drawable" resource id in the application package.
        int drawableResId = r.getIdentifier(drawableName, "drawable", context.getPackageName());

        mCustomImage.put(resId, drawableResId);
    }

    /**
     * Устанавливает счетчик RemoteView для уведомления по имени ресурса в проекте
     *
     * @param counterFieldName Имя ресурсного компонента
     * @param context          Контекст приложения
     */
    public void setCustomGroupCounterName(String counterFieldName, Context context) {
        // The name resolves to an "id" resource and is stored as the group counter view id.
        Resources r = context.getResources();
        int resId = r.getIdentifier(counterFieldName, "id", context.getPackageName());

        setCustomGroupCounterId(resId);
    }

    /**
     * Задает параметры которые приходят вместе с пушем
     */
    public void setDeveloperPayload(MRGSMap params) {
        mDeveloperPayload = params;
    }

    /**
     * Получение параметров, приходящих вместе с текущим пушем
     */
    public MRGSMap getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public void setChannelId(String channelId) {
        mChannelId = channelId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public String getChannelGroupId() {
        return mChannelGroupId;
    }

    public void setChannelGroupId(String channelGroupId) {
        mChannelGroupId = channelGroupId;
    }

    public String getChannelGroupName() {
        return mChannelGroupName;
    }

    public void setChannelGroupName(String channelGroupName) {
        mChannelGroupName = channelGroupName;
    }

    /**
     * Every field is written, including null and zero values. The keys match the ones
     * create(String) reads back.
     */
    public String getJson() {
        MRGSMap map = new MRGSMap();
        map.addObject(KEY_MESSAGE, mMessage);
        map.addObject(KEY_SOUND, mSound);
        map.addObject(KEY_ID, mId);
        map.addObject(KEY_UNIX_TIME_STAMP, mUnixTimeStamp);
        map.addObject(KEY_BADGE_NUMBER, mBadgeNumber);
        map.addObject(KEY_ICON, mIcon);
        map.addObject(KEY_LARGE_ICON, mLargeIcon);
        map.addObject(KEY_GROUP_ID, mGroupId);
        map.addObject(KEY_GROUP_MESSAGE, mGroupMessage);
        map.addObject(KEY_GROUP_TITLE, mGroupTitle);
        map.addObject(KEY_TITLE, mTitle);
        map.addObject(KEY_CUSTOM_VIEW, mCustomViewId);
        map.addObject(KEY_CUSTOM_GROUP_COUNTER, mCustomGroupCounterId);
        map.addObject(KEY_CUSTOM_TEXT, mCustomText);
        map.addObject(KEY_CUSTOM_IMAGE, mCustomImage);
        map.addObject(KEY_CUSTOM_TEXT_STRINGS, mCustomTextStrings);
        map.addObject(KEY_DEVELOPER_PAYLOAD, mDeveloperPayload);
        map.addObject(KEY_CHANNEL_ID, mChannelId);
        map.addObject(KEY_CHANNEL_NAME, mChannelName);
        map.addObject(KEY_CHANNEL_GROUP_ID, mChannelGroupId);
        map.addObject(KEY_CHANNEL_GROUP_NAME, mChannelGroupName);
        return MRGSJson.stringWithMap(map);
    }

    /**
     * Создает нотификацию с входными параметрами.
     *
     * @param message Сообщение
     * @param notifyId Идентификатор нотификации
     * @param date    Дата отправки нотификации
     * @return Объект нотификации
     */
    public static MRGSPushNotification create(final String message, final int notifyId, final Date date) {
        // date must not be null, because its time is read below.
        MRGSPushNotification notification = new MRGSPushNotification();

        notification.mMessage = message;
        notification.mId = notifyId;
        notification.mDate = date;
        // The sound defaults to "default". The icons come from the service-wide push icon
        // settings.
        notification.mSound = "default";
        notification.mBadgeNumber = 0;
        // Date.getTime() is in milliseconds. For example, a date one second after the epoch gives
        // 1000.
        notification.mUnixTimeStamp = date.getTime();
        notification.mIcon = MRGService.instance()._pushIcon;
        notification.mLargeIcon = MRGService.instance()._pushLargeIcon;

        return notification;
    }

    /**
     * Создает нотификацию с входными параметрами.
     *
     * @param message Сообщение
     * @param notifyId Идентификатор нотификации
     * @param unixTimeStamp Дата отправки нотификации в unix-формате
     * @return Объект нотификации
     */
    public static MRGSPushNotification create(final String message, final int notifyId,
                                              final long unixTimeStamp) {
        // The value is treated as milliseconds, as Date(long) expects. Seconds would land near the
        // start of 1970.
        final Date date = new Date(unixTimeStamp);
        return MRGSPushNotification.create(message, notifyId, date);
    }

    /**
     * Создает нотификацию с входными параметрами.
     *
     * @param jsonInfo Json описание нотификации
     * @return Объект нотификации
     */
    public static MRGSPushNotification create(final String jsonInfo) {
        // message, id, sound, unixTimeStamp, badgeNumber and icon are read without a presence
        // check, so they must be present in the JSON. The other keys are optional.
        final MRGSMap map = MRGSJson.mapWithString(jsonInfo);

        MRGSPushNotification notification = new MRGSPushNotification();

        if (map.containsKey(KEY_TITLE)) {
            notification.mTitle = map.valueForKey(KEY_TITLE).toString();
        }

        notification.mMessage = map.valueForKey(KEY_MESSAGE).toString();
        // Numeric fields are parsed from their string form, so both numbers and numeric strings
        // are accepted.
        notification.mId = Integer.parseInt(map.valueForKey(KEY_ID).toString());
        notification.mSound = map.valueForKey(KEY_SOUND).toString();
        notification.mUnixTimeStamp = Long.parseLong(map.valueForKey(KEY_UNIX_TIME_STAMP).toString());
        // The date is rebuilt from the stored millisecond time stamp, keeping the two fields
        // consistent.
        notification.mDate = new Date(notification.mUnixTimeStamp);
        notification.mBadgeNumber = Integer.parseInt(map.valueForKey(KEY_BADGE_NUMBER).toString());
        notification.mIcon = map.valueForKey(KEY_ICON).toString();

        if (map.containsKey(KEY_LARGE_ICON)) {
            notification.mLargeIcon = map.valueForKey(KEY_LARGE_ICON).toString();
        } else {
            notification.mLargeIcon = null;
        }

        if (map.containsKey(KEY_GROUP_ID)) {
            // Unlike id and badgeNumber, this value is cast directly. It must already be an
            // Integer in the parsed map, and a numeric string is not accepted.
            notification.mGroupId = (Integer) map.valueForKey(KEY_GROUP_ID);
        } else {
            notification.mGroupId = 0;
        }

        if (map.containsKey(KEY_GROUP_MESSAGE)) {
            notification.mGroupMessage = map.valueForKey(KEY_GROUP_MESSAGE).toString();
        } else {
            notification.mGroupMessage = null;
        }

        if (map.containsKey(KEY_GROUP_TITLE)) {
            notification.mGroupTitle = map.valueForKey(KEY_GROUP_TITLE).toString();
        } else {
            notification.mGroupTitle = null;
        }

        // Absent means 0, so no custom layout is used.
        if (map.containsKey(KEY_CUSTOM_VIEW)) {
            notification.mCustomViewId = (Integer) map.valueForKey(KEY_CUSTOM_VIEW);
        } else {
            notification.mCustomViewId = 0;
        }

        if (map.containsKey(KEY_CUSTOM_TEXT)) {
            // The parsed map replaces the default empty one as a whole. Keys are view ids in
            // whatever form the JSON parser yields.
            notification.mCustomText = (MRGSMap) map.valueForKey(KEY_CUSTOM_TEXT);
        }

        if (map.containsKey(KEY_CUSTOM_IMAGE)) {
            notification.mCustomImage = (MRGSMap) map.valueForKey(KEY_CUSTOM_IMAGE);
        }

        if (map.containsKey(KEY_CUSTOM_TEXT_STRINGS)) {
            notification.mCustomTextStrings = (MRGSMap) map.valueForKey(KEY_CUSTOM_TEXT_STRINGS);
        }

        if (map.containsKey(KEY_DEVELOPER_PAYLOAD)) {
            notification.mDeveloperPayload = (MRGSMap) map.valueForKey(KEY_DEVELOPER_PAYLOAD);
        }

        if (map.containsKey(KEY_CHANNEL_ID)) {
            notification.mChannelId = (String) map.valueForKey(KEY_CHANNEL_ID);
        }

        if (map.containsKey(KEY_CHANNEL_NAME)) {
            notification.mChannelName = (String) map.valueForKey(KEY_CHANNEL_NAME);
        }

        if (map.containsKey(KEY_CHANNEL_GROUP_ID)) {
            notification.mChannelGroupId = (String) map.valueForKey(KEY_CHANNEL_GROUP_ID);
        }

        if (map.containsKey(KEY_CHANNEL_GROUP_NAME)) {
            notification.mChannelGroupName = (String) map.valueForKey(KEY_CHANNEL_GROUP_NAME);
        }

        if (map.containsKey(KEY_CUSTOM_GROUP_COUNTER)) {
            // Without this key, the counter id keeps its default of 0.
            notification.mCustomGroupCounterId = (Integer) map.valueForKey(KEY_CUSTOM_GROUP_COUNTER);
        }

        return notification;
    }

}
