/*
 * Receives push messages from Google Cloud Messaging and passes them to MRGSGCMImpl. It copies
 * only the "aps", "ref" and "params" bundle extras into a map, and the keys of any missing extras
 * map to null.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Map;
import java.util.TreeMap;

public class MRGSGCMIntentService extends GcmListenerService {

    private MRGSGCMImpl mGCMImpl;

    @Override
    public void onMessageReceived(String from, Bundle msgBundle) {
        MRGSLog.vp("MRGSGCMIntentService.onMessageReceived");

        // The implementation is created on the first message and then reused for as long as this
        // service instance lives.
        if (mGCMImpl == null) {
            mGCMImpl = new MRGSGCMImpl(this);
        }
        // The TreeMap accepts null values, so an absent extra reaches MRGSGCMImpl as a key with a
        // null value.
        Map<String, String> data = new TreeMap<>();
        data.put("aps", msgBundle.getString("aps"));
        data.put("ref", msgBundle.getString("ref"));
        data.put("params", msgBundle.getString("params"));

        mGCMImpl.onMessageReceived(from, data);
    }
}
