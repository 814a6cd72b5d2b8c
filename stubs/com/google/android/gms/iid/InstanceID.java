// Stand-in for Google's InstanceID (com.google.android.gms.iid), which no registry serves; the
// push token service behind it can't be had. It makes a random token the first time a sender id
// (and scope) asks for one and keeps it in the app's shared preferences, so the same sender gets
// the same token until the app's data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES_NAME = "stand-in.InstanceID";
    private static InstanceID sInstance;

    private final SharedPreferences mTokens;

    private InstanceID(Context context) {
        mTokens = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    /**
     * Never blocks or throws. The library's call goes to the network and may throw IOException.
     */
    public synchronized String getToken(String senderId, String scope, Bundle extras) {
        String key = senderId + "|" + scope;
        String token = mTokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            mTokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
