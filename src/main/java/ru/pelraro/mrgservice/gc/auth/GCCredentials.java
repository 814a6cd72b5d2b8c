/*
 * Holds a token, a user id and a social name in memory; the setters change only the fields until
 * save writes all three in one apply, and restore reads them back, null where a key is absent.
 * reset clears both the fields and the preferences file. hasAny looks at the token and user id
 * only.
 */
package ru.pelraro.mrgservice.gc.auth;

import android.content.Context;
import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * The social login identity of the game center, kept in the "MRGSGameCenter" shared preferences.
 */
public class GCCredentials implements IGCCredentials {
    private static final String PREFERENCES = "MRGSGameCenter";
    private static final String TOKEN = "token";
    private static final String USER_ID = "userId";
    private static final String SOCIAL = "social";

    private final SharedPreferences preferences;
    private String token;
    private String userId;
    private String social;

    public GCCredentials(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void setSocial(String social) {
        this.social = social;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getSocial() {
        return social;
    }

    @Override
    public void save() {
        // A null field removes its key here, so a later restore gives null for it again.
        preferences.edit()
                .putString(TOKEN, token)
                .putString(USER_ID, userId)
                .putString(SOCIAL, social)
                .apply();
    }

    @Override
    public void restore() {
        token = preferences.getString(TOKEN, null);
        userId = preferences.getString(USER_ID, null);
        social = preferences.getString(SOCIAL, null);
    }

    /**
     * Clears both the held and the saved credentials.
     */
    @Override
    public void reset() {
        token = null;
        userId = null;
        social = null;
        // clear drops every key in this preferences file, not just the three written by save.
        preferences.edit().clear().apply();
    }

    @Override
    public boolean hasAny() {
        // A saved social name alone does not count: with token and user id null or empty this is
        // false.
        return !MRGSStringUtils.isEmpty(token) || !MRGSStringUtils.isEmpty(userId);
    }
}
