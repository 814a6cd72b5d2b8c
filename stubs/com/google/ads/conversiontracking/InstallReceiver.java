// Stand-in for the conversion-tracking library's install-referrer receiver
// (com.google.ads.conversiontracking), which no registry serves; MRGSGoogleConversion creates it
// by reflection and hands it the referrer broadcast. It keeps each referrer it is given.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstallReceiver extends BroadcastReceiver {

    public static final List<String> referrers = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onReceive(Context context, Intent intent) {
        referrers.add(intent.getStringExtra("referrer"));
    }
}
