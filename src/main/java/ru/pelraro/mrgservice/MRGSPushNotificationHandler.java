/*
 * Routes push-notification events to the app and registers the device's push token with the
 * server. Click and receive events pass through one static wrapper, group clicks through a
 * separate wrapper class. Each wrapper forwards to a plain and an extended delegate, queues events
 * while neither is set, and replays the queue to whichever delegate is set first. runService
 * checks the API level, the sender id and Google Play services, then hands token lookup to
 * MRGSThreadUtil.invokeInBackground. The lookup tries GCM, Firebase and saved settings in that
 * order and queues the token with MRGSTransferManager, holding the class lock like
 * sendTokenToServerAsync.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSPushNotificationHandler {
    private static final String TAG = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";

    /**
     * Adapts a group click to both delegate kinds. Unlike the single-notification wrapper, its
     * methods are not synchronized and its queue is a plain LinkedList.
     */
    static public class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationExGroupDelegate {

        /**
         * Snapshot of one group click, kept until a delegate arrives; the lists are held by
         * reference as passed in.
         */
        private static class PendingNotification
        {
            final int _groupId;
            final List<Integer> _notificationIds;
            final List<MRGSMap> _developerPayload;
            final boolean _isLocal;
            
            public PendingNotification(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayload, boolean isLocal)
            {
                _groupId = groupId;
                _notificationIds = notificationIds;
                _isLocal = isLocal;
                _developerPayload = developerPayload;
            }
        }

        private MRGSPushNotificationGroupDelegate _oldDelegate;
        private MRGSPushNotificationExGroupDelegate _exDelegate;
        private LinkedList<PendingNotification> _pendingNotifications = new LinkedList<PendingNotification>();

        @Override
        public void clickOnNotificationGroup (int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayload, boolean isLocal) {
            if (_oldDelegate == null && _exDelegate == null) {
                MRGSLog.v("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup store pending notification");
                _pendingNotifications.add(new PendingNotification(groupId, notificationIds, developerPayload, isLocal));
            }

            if (_oldDelegate != null) {
                MRGSLog.v("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup to old delegate");
                _oldDelegate.clickOnNotificationGroup(groupId, notificationIds, isLocal);
            }

            if (_exDelegate != null) {
                MRGSLog.v("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotificationGroup(groupId, notificationIds, developerPayload, isLocal);
            }
        }

        /**
         * Replay runs only when a non-null delegate is set while events are queued. The queue is
         * then cleared, so a delegate of the other kind set later receives none of them. This
         * overload drops the payloads.
         */
        public void setDelegate(MRGSPushNotificationGroupDelegate delegate)
        {
            MRGSLog.v("MRGSPushNotificationGroupDelegateWrapper setDelegate " + delegate);

            _oldDelegate = delegate;

            if (_oldDelegate != null && !_pendingNotifications.isEmpty()) {
                MRGSLog.v(String.format("MRGSPushNotificationGroupDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ", _pendingNotifications.size()));
                for (PendingNotification pn : _pendingNotifications) {
                    _oldDelegate.clickOnNotificationGroup(pn._groupId, pn._notificationIds, pn._isLocal);
                }
                _pendingNotifications.clear();
            }
        }

        /**
         * Same replay rule as the plain overload, but each queued event's payload list is passed
         * through.
         */
        public void setDelegate(MRGSPushNotificationExGroupDelegate delegate)
        {
            MRGSLog.v("MRGSPushNotificationGroupDelegateWrapper setDelegate " + delegate);

            _exDelegate = delegate;

            if (_exDelegate != null && !_pendingNotifications.isEmpty()) {
                MRGSLog.v(String.format("MRGSPushNotificationGroupDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ", _pendingNotifications.size()));
                for (PendingNotification pn : _pendingNotifications) {
                    _exDelegate.clickOnNotificationGroup(pn._groupId, pn._notificationIds, pn._developerPayload, pn._isLocal);
                }
                _pendingNotifications.clear();
            }
        }
    }

    /**
     * Same queue-and-forward scheme as the group wrapper, but for single clicks and receipts.
     * Queuing and the replay in setDelegate hold the wrapper's lock, so a push that arrives on
     * another thread is either replayed or delivered.
     */
    static public class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationExDelegate{

        /**
         * Records which callback produced the event, so replay calls the same method that live
         * delivery would have called.
         */
        private static class PendingNotify {
            enum METHOD {
                CLICK_NOTIFICATION,
                RECEIVED_NOTIFICATION,
            }

            PendingNotify(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal, METHOD method) {
                _idNotify = idNotify;
                _title = title;
                _msg = msg;
                _isLocal = isLocal;
                _method = method;
                _developerPayload = developerPayload;
            }

            final String _title;
            final int _idNotify;
            final String _msg;
            final boolean _isLocal;
            final MRGSMap _developerPayload;
            final METHOD _method;
        }

        /**
         * Synchronized list, though every access in this class also holds the wrapper's own lock.
         */
        private List<PendingNotify> _pendingNotify = Collections.synchronizedList(new ArrayList<PendingNotify>());

        private MRGSPushNotificationDelegate _oldDelegate;
        private MRGSPushNotificationExDelegate _exDelegate;

        /**
         * Set delegate
         */
        public synchronized void setDelegate(MRGSPushNotificationDelegate delegate)
        {
            MRGSLog.v("MRGSPushNotificationDelegateWrapper setDelegate " + delegate);

            _oldDelegate = delegate;

            if (_oldDelegate != null && !_pendingNotify.isEmpty()) {
                MRGSLog.v(String.format("MRGSPushNotificationDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ", _pendingNotify.size()));
                for (PendingNotify pn : _pendingNotify) {
                    switch (pn._method) {
                        case CLICK_NOTIFICATION:
                            _oldDelegate.clickOnNotification(pn._idNotify, pn._title, pn._msg, pn._isLocal);
                            break;
                        case RECEIVED_NOTIFICATION:
                            _oldDelegate.receivedNotification(pn._idNotify, pn._title, pn._msg, pn._isLocal);
                            break;
                    }
                }
                _pendingNotify.clear();
            }
        }

        /**
         * Set delegate
         */
        public synchronized void setDelegate(MRGSPushNotificationExDelegate delegate)
        {
            MRGSLog.v("MRGSPushNotificationDelegateWrapper setDelegate " + delegate);

            _exDelegate = delegate;

            if (_exDelegate != null && !_pendingNotify.isEmpty()) {
                MRGSLog.v(String.format("MRGSPushNotificationDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ", _pendingNotify.size()));
                for (PendingNotify pn : _pendingNotify) {
                    switch (pn._method) {
                        case CLICK_NOTIFICATION:
                            _exDelegate.clickOnNotification(pn._idNotify, pn._title, pn._msg, pn._developerPayload, pn._isLocal);
                            break;
                        case RECEIVED_NOTIFICATION:
                            _exDelegate.receivedNotification(pn._idNotify, pn._title, pn._msg, pn._developerPayload, pn._isLocal);
                            break;
                    }
                }
                _pendingNotify.clear();
            }
        }


        /**
         * call when client clicked on notification
         * @param idNotify id notification
         * @param title of notification
         * @param msg of notification
         * @param isLocal flag show if message come from the local
         */
        @Override
        public synchronized void clickOnNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal) {
            MRGSMetrics.addMetric(MRGSMetrics.NOTIFICATION_CLICK, 1, 0, idNotify);

            /* Save all notify if no delegate */
            if (_oldDelegate == null && _exDelegate == null) {
                MRGSLog.v("MRGSPushNotificationDelegateWrappter clickOnNotificationGroup store");
                _pendingNotify.add(new PendingNotify(idNotify, title, msg, developerPayload, isLocal, PendingNotify.METHOD.CLICK_NOTIFICATION));
            }

            if (_oldDelegate != null) {
                MRGSLog.v("MRGSPushNotificationDelegateWrappter clickOnNotificationGroup to old delegate");
                _oldDelegate.clickOnNotification(idNotify, title, msg, isLocal);
            }

            if (_exDelegate != null) {
                MRGSLog.v("MRGSPushNotificationDelegateWrappter clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotification(idNotify, title, msg, developerPayload, isLocal);
            }
        }

        /**
         * call when client received notification
         * @param idNotify id notification
         * @param title of notification
         * @param msg of notification
         * @param isLocal flag show if message come from the local
         */
        @Override
        public synchronized void receivedNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal) {
            /* Save all notify if no delegate */
            if (_oldDelegate == null && _exDelegate == null) {
                MRGSLog.v("MRGSPushNotificationDelegateWrappter receivedNotification store");
                _pendingNotify.add(new PendingNotify(idNotify, title, msg, developerPayload, isLocal, PendingNotify.METHOD.RECEIVED_NOTIFICATION));
            }

            if (_oldDelegate != null) {
                MRGSLog.v("MRGSPushNotificationDelegateWrappter receivedNotification to old delegate");
                _oldDelegate.receivedNotification(idNotify, title, msg, isLocal);
            }

            if (_exDelegate != null) {
                MRGSLog.v("MRGSPushNotificationDelegateWrappter receivedNotification to extended delegate");
                _exDelegate.receivedNotification(idNotify, title, msg, developerPayload, isLocal);
            }
        }
    }

    /**
     * One wrapper for the whole process: every setDelegate call and every event raised through
     * getDelegate passes through it, so queued events wait until the app registers a delegate.
     */
    private static MRGSPushNotificationDelegateWrappter _delegate = new MRGSPushNotificationDelegateWrappter();

    /**
     * callback interface for receiver push notification
     */
    public interface MRGSPushNotificationDelegate
    {
        /**
         * call when client clicked on notification
         * @param idNotify id notification
         * @param title of notification
         * @param msg of notification
         * @param isLocal flag show if message has come from the local
         */
        void clickOnNotification(int idNotify, String title, String msg, boolean isLocal);

        /**
         * call when client received notification
         * @param idNotify id notification
         * @param title of notification
         * @param msg of notification
         * @param isLocal flag show if message come from the local
         */
        void receivedNotification(int idNotify, String title, String msg, boolean isLocal);
    }

    /**
     * callback interface for receiver push notification
     */
    public interface MRGSPushNotificationExDelegate
    {
        /**
         * call when client clicked on notification
         * @param idNotify id notification
         * @param title of notification
         * @param msg of notification
         * @param isLocal flag show if message has come from the local
         */
        void clickOnNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal);

        /**
         * call when client received notification
         * @param idNotify id notification
         * @param title of notification
         * @param msg of notification
         * @param isLocal flag show if message come from the local
         */
        void receivedNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal);
    }

    public static void setDelegate(MRGSPushNotificationDelegate pDelegate) { _delegate.setDelegate(pDelegate); }
    public static void setDelegate(MRGSPushNotificationExDelegate pDelegate) { _delegate.setDelegate(pDelegate); }
    /**
     * Returns the wrapper rather than the app's delegate, so callers raising events get the
     * queuing and the click metric.
     */
    public static MRGSPushNotificationExDelegate getDelegate () { return _delegate;}

    /**
     * Callback interface for group push notification
     */
    public interface MRGSPushNotificationGroupDelegate{
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, boolean isLocal);
    }

    /**
     * Callback interface for group push notification
     */
    public interface MRGSPushNotificationExGroupDelegate{
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayload, boolean isLocal);
    }

    /**
     * run service
     * @param gcmSenderId - the Sender ID from the APIs Console
     */
    public static void runService(String gcmSenderId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            MRGSLog.error(TAG + "GCM is not supported on API level < 9");
            return;
        }

        if (gcmSenderId == null || gcmSenderId.length() == 0) {
            MRGSLog.error(TAG + "Fail to run PUSH service. Wrong gcmSenderId.");
            return;
        }

        Context context = MRGService.getAppContext();

        if (checkPlayServices(context)) {
            obtainTokenAndSend(gcmSenderId, context);
        }
    }

    /**
     * Check the device for a compatible Google Play services APK
     * @param context Application context
     * @return true - if device supported Google Play Services and false otherwise
     */
    private static boolean checkPlayServices(Context context) {
        // Only ConnectionResult.SUCCESS counts; any other code, such as a missing, outdated or
        // disabled Play services install, gives false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Try to obtain token and send it to server
     * @param senderId - the Sender ID from the APIs Console
     * @param context Application context
     */
    private static void obtainTokenAndSend(final String senderId, final Context context) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same class lock as sendTokenToServerAsync, so two registrations never
                    // interleave their lookup and send.
                    synchronized (MRGSPushNotificationHandler.class) {
                        String token = null;
                        // GCM is asked only when useFirebase is false. An empty or null result,
                        // including the "" that getGCMToken returns on failure, falls through to
                        // Firebase. If that is empty too, a token saved in settings is used once
                        // and then cleared. Example: in Firebase mode with no FCM token yet, the
                        // saved token is sent and removed.
                        if (!MRGService.instance().useFirebase()) {
                            token = getGCMToken(senderId, context);
                            MRGSLog.v(TAG + "GCM Registration Token: " + token);
                        }

                        if (TextUtils.isEmpty(token)) {
                            token = getFCMToken();
                            MRGSLog.v(TAG + "Firebase Registration Token: " + token);
                        }

                        if (MRGSStringUtils.isEmpty(token)) {
                            Optional<String> savedToken = MRGSGCMImpl.getPushToken();
                            if (savedToken.isPresent() && !MRGSStringUtils.isEmpty(savedToken.get())) {
                                token = savedToken.get();
                                MRGSLog.v(TAG + "Registration from settings Token: " + token);
                                MRGSGCMImpl.clearPushToken();
                            }
                        }

                        // Nothing is sent when all three sources come up empty; any exception in
                        // these steps is logged and ends this attempt.
                        if (!MRGSStringUtils.isEmpty(token)) {
                            sendRegistrationToServer(token);
                        }
                    }

                } catch (Exception ex) {
                    MRGSLog.error(TAG + "Fail to register GCM", ex);
                }
            }
        });
    }

    /**
     * Any exception becomes "", which the caller treats as no token, moving on to Firebase.
     */
    private static String getGCMToken(String senderId, Context context) {
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            String scope = "GCM";
            return instanceID.getToken(senderId, scope, null);
        } catch (Exception e) {
            return "";
        }
    }

    private static String getFCMToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Sends a token obtained elsewhere, skipping the lookup, under the same class lock that
     * obtainTokenAndSend holds.
     */
    public static void sendTokenToServerAsync(final String token) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MRGSPushNotificationHandler.class) {
                        sendRegistrationToServer(token);
                    }

                } catch (Exception ex) {
                    MRGSLog.error(TAG + "Fail to register GCM", ex);
                }
            }
        });
    }

    /**
     * Sending information to server about push token
     * @param token received from Push service
     */
    private static void sendRegistrationToServer(String token) {
        // Builds a request map whose "GET" part names the deviceToken action and whose "POST" part
        // carries the token, time zone, test-device flag and language. The map is added to
        // MRGSTransferManager's sending buffer, and that manager decides when it goes out.
        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "deviceToken"));
        MRGSMap params = new MRGSMap();
        params.addObject("deviceToken", token);
        params.addObject("timeZone", MRGSDevice.instance().getTimeZone());
        params.addObject("testDevice", MRGSDevice.instance().getTestDevice());
        params.addObject("language", MRGSDevice.instance().getLanguage());
        params2Send.put("POST", params);

        MRGSTransferManager.addToSendingBuffer(params2Send);

        MRGSLog.v(TAG + "Token has been sent to MRGS server");
    }


}
