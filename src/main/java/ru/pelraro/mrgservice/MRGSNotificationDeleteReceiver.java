package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Called when the user dismisses a local push notification; the messages kept for its group are
 * dropped, so the next push of that group starts a new group notification.
 */
public class MRGSNotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 0 when the extra is missing, so a broadcast without group_id clears group 0.
        int groupId = intent.getIntExtra("group_id", 0);
        MRGSLog.v("MRGSNotificationDeleteReceiver onReceive group " + groupId);

        // The application context is passed to the shared grouping object, not the receiver's
        // short-lived one.
        MRGSPushNotificationGrouping.instance(context.getApplicationContext()).remove(groupId);
    }
}
