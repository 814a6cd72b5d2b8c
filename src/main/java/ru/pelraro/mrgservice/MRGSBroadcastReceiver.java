package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The install-referrer receiver (action com.android.vending.INSTALL_REFERRER, declared in the
 * manifest). It keeps the referrer's params (utm_source=...&amp;utm_medium=...) for the Tracking
 * request and Google Analytics, and hands the broadcast on to the external SDKs.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {
    static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String PREFERENCES = "MRGSReferralParams";
    /** Marks params the server has taken; they stay for Google Analytics. */
    private static final String REMOVED_KEY = "_mrgs_removed";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent == null || !INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        // The receiver may run before the app has set the context, and the preferences read below
        // need one.
        if (MRGService.getAppContext() == null) {
            MRGService.setAppContext(context);
        }
        String referrer = intent.getStringExtra("referrer");
        MRGSLog.v("MRGSBroadcastReceiver referrer = " + referrer);
        storeReferralParams(parse(referrer));
        handOn(context, intent);
    }

    /**
     * The install source found at the first start (the utmSource option or the vendor app): the
     * SDKs get it as a referrer broadcast.
     */
    static void onVendorReceive(Context context, String source) {
        Intent intent = new Intent(INSTALL_REFERRER);
        // The source is URL-encoded so that parse decodes it back to the same value.
        intent.putExtra("referrer", "utm_source=" + MRGSURLEncoder.encodeUTF8(source));
        handOn(context, intent);
    }

    private static void handOn(Context context, Intent intent) {
        MRGService service = MRGService.instance();
        service.getAppFly().onReceive(context, intent);
        service.getGA().onReceive(context, intent);
        service.getGoogleConversion().onReceive(context, intent);
        service.getMyTracker().onReceive(context, intent);
    }

    /** "a=1&amp;b=x%20y" (also URL-encoded as a whole) to {a=1, b=x y}. */
    static Map<String, String> parse(String referrer) {
        Map<String, String> params = new HashMap<>();
        if (referrer == null) {
            return params;
        }
        try {
            // A referrer with no '=' is taken as encoded as a whole and decoded once first:
            // "utm_source%3Da" becomes "utm_source=a".
            if (!referrer.contains("=")) {
                referrer = URLDecoder.decode(referrer, "UTF-8");
            }
            for (String pair : referrer.split("&")) {
                int i = pair.indexOf('=');
                // Pairs with no '=' or an empty name are skipped. "a=" stores a with an empty
                // value, and a later duplicate name replaces the earlier one.
                if (i > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSBroadcastReceiver can not parse referrer " + referrer, e);
        }
        return params;
    }

    private static void storeReferralParams(Map<String, String> params) {
        // An empty or unreadable referrer keeps the params stored earlier.
        if (params.isEmpty()) {
            return;
        }
        // clear() first, so an earlier referrer's params and its removed mark do not mix with the
        // new ones.
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(PREFERENCES).edit().clear();
        for (Map.Entry<String, String> param : params.entrySet()) {
            editor.putString(param.getKey(), param.getValue());
        }
        editor.commit();
    }

    /** The stored referral params, empty when there are none. */
    static Map<String, String> retrieveReferralParams() {
        Map<String, String> params = new HashMap<>();
        try {
            for (Map.Entry<String, ?> entry : MRGService.getSharedPreferences(PREFERENCES).getAll().entrySet()) {
                // Every stored value comes back as a string, the "_mrgs_removed" mark included.
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        } catch (Throwable e) {
            MRGSLog.error("MRGSBroadcastReceiver can not read referral params", e);
        }
        return params;
    }

    /** Called once the server has taken the params, so they are not sent again. */
    static void removeReferralParams() {
        SharedPreferences preferences = MRGService.getSharedPreferences(PREFERENCES);
        // Nothing is marked when nothing is stored, and the params themselves are kept.
        if (!preferences.getAll().isEmpty()) {
            preferences.edit().putString(REMOVED_KEY, "1").commit();
        }
    }
}
