/*
 * Handles intents carrying notification extras: it brings the app's launch activity forward and
 * reports the click to registered delegates. processIntent runs on create and on each new intent.
 * It copies a notification group's ids and payloads, removes the group from
 * MRGSPushNotificationGrouping, and starts the launcher. processDelegate runs in onStop, after the
 * launcher has covered this activity. It reads the notification fields from the current intent,
 * notifies the group delegate and then the local or remote delegate, and finishes.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class MRGSGCMActivity extends Activity {
    /**
     * Group ids and payloads captured by processIntent; a later intent without a group leaves them
     * as they were.
     */
    private List<Integer> mIds;
    private List<MRGSMap> mPayloads;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before any handling so code that reads MRGService's app context sees this
        // application.
        MRGService.setAppContext(getApplicationContext());

        MRGSLog.v("MRGSGCMActivity onCreate");

        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        MRGSLog.v("MRGSGCMActivity onNewIntent");

        processIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        MRGSLog.v("MRGSGCMActivity onStop");

        processDelegate();
    }

    private void processIntent(final Intent intent) {
        // Makes this intent the one processDelegate later reads through getIntent; without it,
        // onStop would still see the first intent.
        setIntent(intent);
        MRGSLog.v("MRGSGCMActivity processIntent");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt returns 0 for an absent key, so only positive ids are treated as grouped
            // notifications.
            final int groupId = extras.getInt("MRGSNotificationGroupId");
            if (groupId > 0) {
                mIds = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupIds(groupId));
                mPayloads = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupPayloads(groupId));
                // The group is removed only after its ids and payloads are copied into new lists,
                // so the copies outlive the removal.
                MRGSPushNotificationGrouping.instance(getApplicationContext()).remove(groupId);
            }
        }

        final String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        if (pm != null) {
            Intent it = pm.getLaunchIntentForPackage(packageName);
            if (it != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a running launcher instance, clearing
                // activities above it, instead of stacking a new one.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
            }
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private void processDelegate() {
        // Extras are read from the latest intent; without extras the activity is not finished
        // here.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String title = extras.getString("MRGSNotificationTitle");
            final String msg = extras.getString("MRGSNotificationMessage");
            final int notifyId = extras.getInt("MRGSNotificationId");
            final int groupId = extras.getInt("MRGSNotificationGroupId");
            final String developerPayloadString = extras.getString("MRGSNotificationDeveloperPayload");
            // A missing payload string gives an empty map.
            final MRGSMap developerPayload = developerPayloadString != null ? MRGSJson.mapWithString(developerPayloadString) : new MRGSMap();
            final boolean isLocal = extras.getBoolean("MRGSNotificationIsLocal", false);
            MRGSLog.vp("title = " + title);
            MRGSLog.vp("msg = " + msg);
            MRGSLog.vp("notifyId = " + notifyId);
            // The group delegate is called only for a positive group id with captured ids, and
            // before the single-notification delegate.
            if (groupId > 0 && mIds != null && mIds.size() > 0 && MRGSLocalPushService.instance().getGroupDelegate() != null) {
                MRGSLocalPushService.instance().getGroupDelegate().clickOnNotificationGroup(groupId, mIds, mPayloads, true);
            }
            MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate;
            // isLocal defaults to false, so without the flag the click goes to the remote push
            // handler's delegate.
            if (isLocal) {
                delegate = MRGSLocalPushService.instance().getDelegate();
            } else {
                delegate = MRGSPushNotificationHandler.getDelegate();
            }
            if (delegate != null) {
                delegate.clickOnNotification(notifyId, title, msg, developerPayload, isLocal);
            }
            this.finish();
        }
    }
}
