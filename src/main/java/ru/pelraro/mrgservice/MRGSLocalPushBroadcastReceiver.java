/*
 * Broadcast receiver hit by the alarms that the local push service schedules; it stores the
 * application context and hands the intent to showNotification.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MRGSLocalPushBroadcastReceiver extends BroadcastReceiver {

    public MRGSLocalPushBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        MRGSLog.v("MRGSLocalPushBroadcastReceiver onReceive");

        // Set first, since instance() may create the singleton here and load the saved list with
        // this context.
        MRGService.setAppContext(context.getApplicationContext());

        MRGSLocalPushService.instance().showNotification(context, intent);
    }

}
