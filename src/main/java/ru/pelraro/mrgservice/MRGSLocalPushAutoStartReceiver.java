/*
 * Broadcast receiver that stores the application context and then creates the local push
 * singleton, whose first creation reloads the saved notification list; it posts nothing itself.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MRGSLocalPushAutoStartReceiver extends BroadcastReceiver {

    public MRGSLocalPushAutoStartReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(MRGSLog.LOG_TAG, "MRGSLocalPushAutoStartReceiver onReceive");

        // This must run before instance(), because instance() loads the saved list with
        // MRGService.getAppContext().
        MRGService.setAppContext(context.getApplicationContext());

        // Only create Instance of MRGSLocalPushService. Loading from disk happens in this method.
        MRGSLocalPushService.instance();

    }
}
