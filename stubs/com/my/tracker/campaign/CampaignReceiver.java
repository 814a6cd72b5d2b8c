// Stand-in for the tracker library's install-referrer receiver (com.my.tracker.campaign), which
// MRGSMyTracker creates by reflection; a library of this product's own maker, so never its
// published build. It records the referrer it is given in MyTracker.received.
package com.my.tracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.my.tracker.MyTracker;

import java.util.Arrays;

public class CampaignReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Records the referrer; does no tracking.
        MyTracker.received.add(Arrays.<Object>asList("campaign", intent.getStringExtra("referrer")));
    }
}
