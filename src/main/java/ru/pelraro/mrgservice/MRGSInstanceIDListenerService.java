package ru.pelraro.mrgservice;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listens for InstanceID token refreshes and re-registers for push notifications.
 */
public class MRGSInstanceIDListenerService extends InstanceIDListenerService {
    private final static String TAG = "[" + MRGSInstanceIDListenerService.class.getSimpleName() + "] ";

    /**
     * Called when the InstanceID token is updated. Restarts push registration
     * for the configured sender id.
     */
    @Override
    public void onTokenRefresh() {
        MRGSLog.v(TAG + "onTokenRefresh()");
        try {

            // The listener can be started by the system before the app has initialized, so the
            // shared context is filled in here first; later calls depend on it.
            if (MRGService.getAppContext() == null) {
                MRGService.setAppContext(this.getApplicationContext());
            }

            String senderId = MRGService.instance()._pushNotifications;

            // If no sender id is configured, or it is empty, push registration is off and a token
            // refresh does nothing.
            if (senderId != null && senderId.length() > 0) {
                MRGSPushNotificationHandler.runService(senderId);
                MRGSLog.v(TAG + String.format("Token for sender '%s' has been refreshed", senderId));
            }

        } catch (Exception ex) {
            MRGSLog.error(TAG + "Fail to refresh GCM token", ex);
        }
    }


}
