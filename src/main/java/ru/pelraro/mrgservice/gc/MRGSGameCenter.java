package ru.pelraro.mrgservice.gc;

import android.content.Context;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.gc.auth.GCCredentials;
import ru.pelraro.mrgservice.gc.auth.IGCAuthController;
import ru.pelraro.mrgservice.gc.auth.IGCCredentials;
import ru.pelraro.mrgservice.gc.data.GCCampaignsProvider;
import ru.pelraro.mrgservice.gc.data.IDataProvider;
import ru.pelraro.mrgservice.gc.data.StorageManager;

/**
 * The game center made by MRGService.service(): the campaigns provider over the cache storage and
 * the saved social credentials. It is also an auth result: pass it to
 * FacebookAuthController.authorize so that a login's token is saved and the campaigns reload with
 * it.
 */
public class MRGSGameCenter implements IGCAuthController.IAuthResult {
    /**
     * The social network name sent with a Facebook login's token.
     */
    public static final String SOCIAL_FACEBOOK = "facebook";

    private final IGCCredentials credentials;
    private final IDataProvider dataProvider;

    public MRGSGameCenter(Context context) {
        // The application context is used when there is one, so the preferences and the storage do
        // not hold an activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        credentials = new GCCredentials(appContext);
        // Saved credentials are restored before the provider is built, so its first load already
        // carries the saved login.
        credentials.restore();
        dataProvider = new GCCampaignsProvider(new StorageManager(appContext), credentials);
    }

    public IDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * A new login replaces the saved identity, and the campaigns are requested again for it.
     */
    @Override
    public void onAuthorized(String token) {
        MRGSLog.vp("MRGSGameCenter authorized");
        // A saved user id would be sent instead of the new token.
        credentials.setUserId(null);
        credentials.setSocial(SOCIAL_FACEBOOK);
        credentials.setToken(token);
        // The credentials are saved before the reload, so the new login survives a restart.
        credentials.save();
        // The provider is invalidated, then loaded, so the campaigns are requested again for the
        // new identity.
        dataProvider.invalidate();
        dataProvider.loadData();
    }

    @Override
    public void onAuthFailed() {
        // A failed login leaves the held and saved credentials as they were.
        MRGSLog.vp("MRGSGameCenter authorization failed");
    }

    /**
     * Forgets the saved identity (after the user accepts the logout dialog) and reloads the
     * campaigns without it.
     */
    public void logout() {
        // This clears the saved preferences as well as the fields, so a restart does not restore
        // the old login.
        credentials.reset();
        dataProvider.invalidate();
        dataProvider.loadData();
    }
}
