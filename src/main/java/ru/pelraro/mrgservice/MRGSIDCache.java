package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Ids that must outlive a session: the device id per account and the GDPR consent hash, kept in
 * the SDK's shared preferences.
 */
public class MRGSIDCache {
    private static final String PREFERENCES = "MRGSIDCache";
    private static final String OPEN_UDID = "openUDID_";
    private static final String GDPR_HASH = "gdprHash";

    public static String getOpenUDID(String account) {
        // Kept per account; returns null when none is stored for this account.
        return preferences().getString(OPEN_UDID + account, null);
    }

    public static void setOpenUDID(String account, String openUDID) {
        // apply writes to disk in the background and replaces any earlier id for the account.
        preferences().edit().putString(OPEN_UDID + account, openUDID).apply();
    }

    public static Optional<String> getGDPRHash() {
        // An empty Optional until a hash has been stored.
        return Optional.ofNullable(preferences().getString(GDPR_HASH, null));
    }

    public static void setGDPRHash(String hash) {
        // Replaces any earlier hash.
        preferences().edit().putString(GDPR_HASH, hash).apply();
    }

    private static SharedPreferences preferences() {
        return MRGService.getSharedPreferences(PREFERENCES);
    }
}
