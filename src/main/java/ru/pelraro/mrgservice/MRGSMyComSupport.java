/*
 * Checks whether the current user has open support tickets and reports the answer to one static
 * listener on the main thread. checkTickets builds a signed GET request from the project id
 * (falling back to the application id), the user id and a secret set by configuration or
 * setSecret. It reports true only when a 200 response holds a non-empty JSON list. checkTicketsOld
 * instead requests a per-user URL that saveInfo stored in shared preferences, and it reports true
 * on any 200. Both checks run in the background, and checkTicketsWithDelay schedules checkTickets
 * from the main looper.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Расширение, необходимое для проверки наличия тикетов в поддержку игры.
 * Не обязательна к использованию.
 *
 */
public class MRGSMyComSupport extends MRGSExtSDK {

    private static final String PREFERENCE_NAME = "mrgservice.mycom.support.preferences";
    private static final String NOTIFY_URL_PREFIX = "notify_url_";

    private static final String SUPPORT_URL = "https://widget.support.my.com/notification/?";

    /**
     * Static and shared by all checks, so only the most recently set listener receives results;
     * while it is null, every result is discarded.
     */
    private static MRGSMyComSupport.TicketListener mListener;

    public static void setTicketListener(MRGSMyComSupport.TicketListener listener) {
        mListener = listener;
    }

    /**
     * Pairs a user id with the notify URL saved for that user.
     */
    static final class Info {
        final String userId;
        final String notifyUrl;


        public Info(String userId, String notifyUrl) {
            this.userId = userId;
            this.notifyUrl = notifyUrl;
        }
    }

    /**
     * @Deprecated
     * Старый способ проверки тикетов оставлен для совместимости. Используйте MRGSMyComSupport.checkTickets для проверки тикетов.
     *
     * That function call async request to the saved notify_url and check, there are tickets for current user or not.
     *
     * @param context - context used for reading the saved notify_url and for invoking the listener
     */
    @Deprecated
    public static void checkTicketsOld(final Context context) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String userId = MRGSUsers.instance().getCurrentUserId();
                // With no current user, no request is made and the listener is never called.
                if(userId == null || userId.length() == 0) return;

                Info info = tryGetInfo(context, userId);
                // Returns without a callback when nothing was saved for this user or the saved URL
                // is empty.
                if(info == null || info.notifyUrl == null || info.notifyUrl.length() == 0) return;

                MRGSLog.v("MyComSupport checkTickets for userId: " + userId + " fromPath: " + info.notifyUrl);

                MRGSRestClient client = new MRGSRestClient(info.notifyUrl);
                boolean serverOkResponse = false;

                try {
                    client.Execute(MRGSRestClient.RequestMethod.GET, false);
                    // Only a 200 counts as having tickets; any other response code still calls the
                    // listener, with false.
                    serverOkResponse = client.getResponseCode() == 200;
                    // invoke result for listener
                    invokeListener(context, serverOkResponse);
                } catch (UnsupportedEncodingException ex) {
                    // On an encoding failure the listener is not called.
                    MRGSLog.error("Fail to check user tickets in My.com support");
                }
            }
        });
    }

    /**
     * Function for starting checking tickets.
     *
     * That function call async signed request to the support server and check, there are tickets for current user or not.
     *
     * @param context - context used for invoking the listener
     */
    public static void checkTickets(final Context context) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String userId = MRGSUsers.instance().getCurrentUserId();
                if(userId == null || userId.length() == 0) return;

                String projectId = MRGService.instance().getMyComSupport().getProjectId();
                if (TextUtils.isEmpty(projectId)) {
                    // Falls back to the application id when no project id was configured.
                    projectId = MRGSApplication.instance()._appId;
                }

                String innerSecret = MRGService.instance().getMyComSupport().getSecret();
                // Without a secret no signature can be built, so the check ends without calling
                // the listener.
                if (TextUtils.isEmpty(innerSecret)) return;

                // The same "1" goes into both the signature and the query, so the two must stay in
                // step.
                String authenticationType = "1";
                String sig = getSignature(authenticationType, projectId, userId, innerSecret);

                Uri.Builder builder = Uri.parse(MRGSMyComSupport.SUPPORT_URL).buildUpon();
                builder.appendQueryParameter("authentication_type", authenticationType);
                builder.appendQueryParameter("project_id", projectId);
                builder.appendQueryParameter("user_id", userId);
                builder.appendQueryParameter("sign", sig);
                // Uri.Builder percent-encodes each appended query value.
                Uri uri = builder.build();

                MRGSRestClient client = new MRGSRestClient(uri.toString());

                String data = null;

                try {
                    client.Execute(MRGSRestClient.RequestMethod.GET, false);

                    boolean hasTickets = false;
                    // hasTickets stays false for a non-200 code, an empty body, a null parse
                    // result or an empty list; for example, a body of "[]" gives size 0 and false,
                    // while a one-element list gives true.
                    if (client.getResponseCode() == 200) {
                        data = client.getResponse();
                        if (!TextUtils.isEmpty(data)) {
                            MRGSList tickets = MRGSJson.listWithString(data);
                            if (tickets != null) {
                                hasTickets = tickets.size() > 0;
                            }
                        }
                    }

                    // Called after every completed request, so the listener also hears false on
                    // server errors.
                    invokeListener(context, hasTickets);

                } catch (Throwable ex) {
                    // Any throwable, including a JSON parse error, is logged at verbose level
                    // together with whatever body was read, and no callback is made.
                    MRGSLog.vp("Fail to check user tickets in My.com support" + ": " + data);
                }
            }
        });
    }

    public static void checkTicketsWithDelay(final Context context, int delay) {
        // The delay is in milliseconds and is timed on the main looper; checkTickets then moves
        // the request itself to a background thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MRGSMyComSupport.checkTickets(context);
            }
        }, delay);
    }

    /**
     * Сохраняет notify_url для проверки наличия тикетов
     * @param info
     */
    static void saveInfo(Info info) {
        // Nothing is saved without a user id, because the preference key is built from it.
        if(info.userId == null || info.userId.length() == 0) return;
        MRGSLog.v("MyComSupport save info for userId: " + info.userId + " with path: " + info.notifyUrl);

        SharedPreferences prefs = MRGService.getSharedPreferences(PREFERENCE_NAME);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is the prefix plus the user id, so user "42" maps to "notify_url_42"; each user
        // keeps one URL, and a new save replaces the old one.
        editor.putString(NOTIFY_URL_PREFIX + info.userId, info.notifyUrl);
        editor.apply();
    }

    private static Info tryGetInfo(Context context, String userId) {
        MRGSLog.v("MyComSupport tryGetInfo for userId: " + userId);
        if(userId == null || userId.length() == 0) return null;

        // Reads the file named by PREFERENCE_NAME through the given context in private mode.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        String urlKey = NOTIFY_URL_PREFIX + userId;
        // The contains check separates "never saved", which returns null, from a saved empty
        // string, which returns an Info that checkTicketsOld then ignores.
        if(!prefs.contains(urlKey)){
            MRGSLog.v("MyComSupport tryGetInfo there is no url for userId: " + userId);
            return null;
        }

        MRGSLog.v("MyComSupport tryGetInfo url " + prefs.getString(urlKey, ""));
        return new Info(userId, prefs.getString(urlKey, ""));
    }

    private static void invokeListener(Context context, final boolean hasNotifications) {
        if (mListener == null) return;                  // Пользователь не указал, куда передавать результаты проверки тикетов.

        // Posting to the main looper means onTicketResponse always runs on the main thread,
        // whichever background thread finished the check.
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTicketResponse(hasNotifications);
            }
        });
    }


    public interface TicketListener {
        /**
         * The main thread-callback called when response received.
         * If hasNotifications is true, we should notify user and open Support screen.
         *
         * @param hasNotifications
         */
        void onTicketResponse(boolean hasNotifications);

    }

    @Override
    protected void setParam(String name, String val) {
        // Configuration names are matched case-sensitively, and unknown names are ignored.
        if (name.equals("projectId")) {
            _projectId = val;
        }
        if (name.equals("secret")) {
            _secret = val;
        }
    }

    @Override
    String getSdkName() {
        return "MyComSupport";
    }

    private String _projectId;
    private String _secret;

    public String getProjectId() {
        return _projectId;
    }

    public String getSecret() {
        return _secret;
    }

    /**
     * Writes to the instance held by MRGService, replacing any configured secret until another
     * setParam("secret") or setSecret call.
     */
    public static void setSecret(String secret) {
        MRGService.instance().getMyComSupport().setSecretInternal(secret);
    }

    private void setSecretInternal(String secret) {
        this._secret = secret;
    }

    /**
     * Returns the MD5 of authentication type, project id, user id, secret and the current UTC date
     * as eight digits (day, month, year) concatenated in that order. For "1", "p", "u", "s" the
     * input is "1pus" followed by those eight digits, so the value changes from one UTC day to the
     * next.
     */
    static String getSignature(String authenticationType, String projectId, String userId, String innerSecret) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(timeZone);
        // Locale.US keeps the digits ASCII on any device, and the formatter gets its own UTC zone
        // because formatting a Date uses the formatter's zone, not the Calendar's.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy", Locale.US);
        format.setTimeZone(timeZone);
        String date = format.format(c.getTime());

        return MRGS.md5(new StringBuffer()
                .append(authenticationType)
                .append(projectId)
                .append(userId)
                .append(innerSecret)
                .append(date)
                .toString());
    }
}
