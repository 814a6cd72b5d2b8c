package ru.pelraro.mrgservice;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MRGSFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "[" + MRGSFirebaseInstanceIdService.class.getSimpleName() + "] ";

    /**
     * Called when the InstanceID token is updated. Sends the new token to the
     * server if the app is active, otherwise stores it.
     */
    @Override
    public void onTokenRefresh() {
        MRGSLog.v(TAG + "onTokenRefresh()");
        try {
            // The service can start without the app having run, so the static context is set here
            // before anything relies on it.
            if (MRGService.getAppContext() == null) {
                MRGService.setAppContext(this.getApplicationContext());
            }
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // While the app is inactive the token is only stored locally rather than sent to the
            // server.
            if (MRGService.instance().isAppActive()) {
                MRGSPushNotificationHandler.sendTokenToServerAsync(refreshedToken);
                MRGSLog.v(TAG + String.format("Firebase Token has been refreshed", refreshedToken));
            } else {
                MRGSGCMImpl.savePushToken(refreshedToken);
                MRGSLog.v(TAG + String.format("Firebase Token has been refreshed and stored", refreshedToken));
            }
        } catch (Exception ex) {
            MRGSLog.error(TAG + "Fail to refresh Firebase token", ex);
        }
    }
}
