/*
 * Decides whether the consent agreement must be shown, shows it in MRGSGDPRDialog, stores the
 * agreed version and advertising flag in the "mrgsgdpr" shared preferences, and reports acceptance
 * to a server. showDefaultAgreementAtActivity picks an asset page from the stored state. The
 * stream overload hops to the UI thread, where the internal method checks the stored version and
 * the country (locale first, then a server lookup when only the EU is asked) and either opens the
 * dialog or accepts directly. The class is also the dialog's listener, so acceptance saves the
 * preferences, sends the request and then informs _delegate. A failed send is stored for
 * resendUserAcceptedAgreement.
 */
package ru.pelraro.mrgservice.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSIDCache;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGDPRImpl implements MRGSGDPR, MRGSGDPR.MRGSGDPRDelegate {

    /**
     * Compared against upper-case two-letter country codes from the locale or the server. The list
     * holds 27 entries, and a code outside it counts as non-EU.
     */
    private static final String[] countryCodes = new String[] {
            "BE", "FR", "DE", "IT", "LU", "NL",
            "DK", "GB", "GR", "PT", "ES", "AT",
            "FI", "SE", "CY", "CZ", "EE", "HU",
            "LV", "LT", "MT", "PL", "SK", "SI",
            "BG", "RO", "HR"
    };

    private MRGSGDPRDelegate _delegate;
    /**
     * When true, users outside these countries may skip the dialog. When false, the dialog is
     * shown wherever the user is.
     */
    private boolean _onlyEU = true;
    private String _appId;
    private boolean _askForAdvertising = true;
    /**
     * Loaded from preferences only in showDefaultAgreementAtActivity. Callers that go straight to
     * the stream overload leave it false.
     */
    private boolean _advertisingAccepted = false;
    /**
     * Replaced by each showAgreementAtActivityInternal call, and this value is what
     * userHasAcceptedGDPR saves and sends.
     */
    private int _agreementVersion = CURRENT_AGREEMENT_DEFAULT_VERSION;
    /**
     * Set from the locale, or from the server's answer when the locale is not in the list. The
     * acceptance request carries it as the country.
     */
    private String _country;
    /**
     * Needed by every save method, which does nothing while this is null. It is set by the show
     * methods.
     */
    private Activity _activity;

    @Override
    public void setDelegate(MRGSGDPRDelegate delegate) {
        _delegate = delegate;
    }

    @Override
    public void onlyEU(boolean value) {
        _onlyEU = value;
    }

    @Override
    public void withAdvertising(boolean value) {
        _askForAdvertising = value;
    }

    @Override
    public void setAgreementVersion(int version) {
        _agreementVersion = version;
    }

    @Override
    public int getAgreementVersion() {
        return _agreementVersion;
    }

    /**
     * Returns -1 when the context is null or nothing has been agreed yet. It also sets the
     * service's app context as a side effect before reading preferences.
     */
    @Override
    public int getAgreedVersion(Context context) {
        if(context != null) {
            MRGService.setAppContext(context.getApplicationContext());
            SharedPreferences prefs = MRGService.getSharedPreferences("mrgsgdpr");
            return prefs.getInt("version", -1);
        } else {
            return -1;
        }
    }

    private boolean isAdvertisingAccepted(Context context) {
        if(context != null) {
            MRGService.setAppContext(context.getApplicationContext());
            SharedPreferences prefs = MRGService.getSharedPreferences("mrgsgdpr");
            return prefs.getBoolean("advertising", false);
        } else {
            return false;
        }
    }

    /**
     * For example, stored -1 with version 1 means show; stored 2 with version 2 means skip.
     */
    private boolean needToShowAgreementForVersion(Context context, int version) {
        return getAgreedVersion(context) < version;
    }

    /**
     * apply writes asynchronously. With no activity recorded yet the flag is silently not stored.
     */
    private void saveAdvertisingAccepted(boolean accepted) {
        if(_activity != null) {
            MRGService.setAppContext(_activity.getApplicationContext());
            SharedPreferences prefs = MRGService.getSharedPreferences("mrgsgdpr");
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("advertising", accepted);
            ed.apply();
        }
    }

    private void saveAgreedVersion(int version) {
        if(_activity != null) {
            MRGService.setAppContext(_activity.getApplicationContext());
            SharedPreferences prefs = MRGService.getSharedPreferences("mrgsgdpr");
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("version", version);
            ed.apply();
        }
    }

    /**
     * Both maps are kept as JSON strings so resendUserAcceptedAgreement can rebuild the same
     * request later.
     */
    private void saveAgreementParams(MRGSMap getParams, MRGSMap postParams) {
        if(_activity != null) {
            MRGService.setAppContext(_activity.getApplicationContext());
            SharedPreferences prefs = MRGService.getSharedPreferences("mrgsgdpr");
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("agreementParams", getParams.asJsonString());
            ed.putString("agreementPostParams", postParams.asJsonString());
            ed.apply();
        }
    }

    /**
     * Returns null for a null context. Either half of the pair is null when its key is missing or
     * holds an empty string.
     */
    private MRGSPair<MRGSMap, MRGSMap> getUnsentAgreementParams(Context context) {
        if(context != null) {
            MRGService.setAppContext(context.getApplicationContext());
            SharedPreferences prefs = MRGService.getSharedPreferences("mrgsgdpr");
            String unsentParams = prefs.getString("agreementParams", "");
            String unsentPostParams = prefs.getString("agreementPostParams", "");
            MRGSMap getParams = null;
            MRGSMap postParams = null;
            if(!TextUtils.isEmpty(unsentParams)) {
                getParams = MRGSJson.mapWithString(unsentParams);
            }
            if(!TextUtils.isEmpty(unsentPostParams)) {
                postParams = MRGSJson.mapWithString(unsentPostParams);
            }
            return new MRGSPair<>(getParams, postParams);
        } else {
            return null;
        }
    }

    private void removeUnsentAgreementParams(Context context) {
        if(context != null) {
            MRGService.setAppContext(context.getApplicationContext());
            SharedPreferences prefs = MRGService.getSharedPreferences("mrgsgdpr");
            SharedPreferences.Editor ed = prefs.edit();
            ed.remove("agreementParams");
            ed.remove("agreementPostParams");
            ed.apply();
        }
    }

    /**
     * With no activity and no delegate, the call returns without any report.
     */
    @Override
    public void showDefaultAgreementAtActivity(Activity activity, String appId) {
        if(activity == null) {
            if(_delegate != null) {
                MRGSLog.error("showDefaultAgreementAtActivity activity is null");
                _delegate.errorShowingAgreement();
            }
            return;
        }
        _activity = activity;
        AssetManager am = activity.getAssets();
        int agreedVersion = getAgreedVersion(activity);
        _advertisingAccepted = isAdvertisingAccepted(activity);

        // An update means something was agreed before and the version has since risen. For
        // example, stored 1 with current 2 is an update, while stored -1 is a first-time show.
        boolean update = (agreedVersion != -1) && _agreementVersion > agreedVersion;
        String fileName;

        // With advertising asked: an update where advertising was not yet accepted uses the
        // update-with-advertising page, an update where it was accepted uses the plain update
        // page, and a first show uses the advertising page. Without advertising asked, only the
        // update and plain pages are used.
        if(_askForAdvertising) {
            if(update) {
                fileName = !_advertisingAccepted ? "mrgsgdpr_update_advertising.html" : "mrgsgdpr_update.html";
            } else {
                fileName = "mrgsgdpr_advertising.html";
            }
        } else {
            fileName = update ? "mrgsgdpr_update.html" : "mrgsgdpr.html";
        }

        // The opened stream is handed on; the later steps close it.
        try {
            InputStream is = am.open(fileName);
            showAgreementAtActivity(activity, appId, is, _agreementVersion);
        } catch (IOException ex) {
            if(_delegate != null) {
                MRGSLog.error("showDefaultAgreementAtActivity can not open file from assets", ex);
                _delegate.errorShowingAgreement();
            }
        }
    }

    /**
     * The path is opened through the AssetManager, so it names an asset rather than a file on
     * disk. An unreadable asset is reported as an error to the delegate.
     */
    @Override
    public void showAgreementAtActivity(Activity activity, String appId, String filePath, int agreementVersion) {
        try {
            AssetManager am = activity.getAssets();
            showAgreementAtActivity(activity, appId, am.open(filePath), agreementVersion);
        } catch (FileNotFoundException ex) {
            if(_delegate != null) {
                MRGSLog.error("showDefaultAgreementAtActivity can not open file", ex);
                _delegate.errorShowingAgreement();
            }
        } catch (IOException ex) {
            if(_delegate != null) {
                MRGSLog.error("showDefaultAgreementAtActivity can not read file", ex);
                _delegate.errorShowingAgreement();
            }
        }
    }

    /**
     * All checks and the dialog run on the UI thread through MRGSThreadUtil, so any errors reach
     * the delegate from there, not from this call.
     */
    @Override
    public void showAgreementAtActivity(final Activity activity, final String appId, final InputStream is, final int agreementVersion) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                showAgreementAtActivityInternal(activity, appId, is, agreementVersion);
            }
        });
    }

    private void showAgreementAtActivityInternal(final Activity activity, String appId, final InputStream is, int agreementVersion) {
        _appId = appId;

        // Stored before the null checks, so even a failed show changes the version that a later
        // acceptance saves.
        _agreementVersion = agreementVersion;

        if(activity == null) {
            MRGSLog.error("showDefaultAgreementAtActivity activity is null");
            if(_delegate != null) {
                _delegate.errorShowingAgreement();
            }
            return;
        }
        _activity = activity;

        if(is == null) {
            MRGSLog.error("showDefaultAgreementAtActivity input stream is null");
            if(_delegate != null) {
                _delegate.errorShowingAgreement();
            }
            return;
        }

        // When the stored version is already high enough, the stream is closed and acceptance is
        // reported with _advertisingAccepted. Nothing is saved or sent.
        if(!needToShowAgreementForVersion(activity, agreementVersion)) {
            MRGSLog.vp("showAgreementAtActivity no need to show agreement");
            MRGSStreamUtils.closeQuietly(is);
            if(_delegate != null) {
                _delegate.userHasAcceptedGDPR(_advertisingAccepted);
            }
            return;
        }

        // A locale country in the list shows the dialog at once; otherwise the server is asked.
        // For example, locale "US" with server "DE" shows the dialog. Server "US" accepts without
        // a dialog, using _askForAdvertising as the advertising flag and fromDialog false. A null
        // answer shows the dialog anyway.
        _country = getLocalCountry();
        if(_onlyEU) {
            if(isEU(_country)) {
                showAgreementFromFile(activity, is);
            } else {
                ServerCountryRequest request = new ServerCountryRequest(new ServerCountryRequest.ResponseListener() {
                    @Override
                    public void onCountryRequest(String data) {
                        if(data != null) {
                            _country = data;
                            if(isEU(_country)) {
                                showAgreementFromFile(activity, is);
                            } else {
                                MRGSStreamUtils.closeQuietly(is);
                                userHasAcceptedGDPR(_askForAdvertising, false);
                            }
                        } else {
                            showAgreementFromFile(activity, is);
                        }
                    }
                });
                request.execute();
            }
        } else {
            showAgreementFromFile(activity, is);
        }
    }

    /**
     * The whole page is read into a string before the dialog is built. The finally block closes
     * the stream whether reading succeeds or fails.
     */
    private void showAgreementFromFile(Activity activity, InputStream is) {
        try {
            String data = MRGSStreamUtils.streamToString(is);
            MRGSGDPRDialog dialog = new MRGSGDPRDialog(activity, data);
            dialog.setFullscreen(true);
            dialog.setListener(this);
            dialog.show();
        } catch (IOException ex) {
            MRGSLog.error("showDefaultAgreementAtActivity can not read input stream");
            if(_delegate != null) {
                _delegate.errorShowingAgreement();
            }
        } finally {
            MRGSStreamUtils.closeQuietly(is);
        }
    }

    private String getLocalCountry() {
        return Locale.getDefault().getCountry();
    }

    private String getLocalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private boolean isEU(String countryCode) {
        MRGSLog.vp("MRGSGDPR isEU: " + countryCode);
        // A new set is built on each call. Matching is exact, so "de" or "" is not found.
        Set<String> customTreeSet = new TreeSet<>(Arrays.asList(countryCodes));
        return customTreeSet.contains(countryCode);
    }

    /**
     * Only acts when stored GET params exist. The stored copy is removed only after a successful
     * send, so a failed resend leaves it for the next call.
     */
    public void resendUserAcceptedAgreement(final Context context) {
        MRGSPair<MRGSMap, MRGSMap> params = getUnsentAgreementParams(context);
        if(params != null && params.first != null) {
            UserAcceptedRequest request = new UserAcceptedRequest(new UserAcceptedRequest.UserAcceptedRequestListener() {
                @Override
                public void onUserAcceptanceSent(boolean success) {
                    if(success) {
                        removeUnsentAgreementParams(context);
                    }
                }
            });
            request.execute(params.first, params.second);
        }
    }

    /**
     * The open UDID arrives through a callback, and only then is the request built and sent on a
     * background thread.
     */
    private void sendUserAcceptedAgreement(final int version, final boolean withAdvertising, final String country, final boolean fromDialog) {
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                sendUserAcceptedAgreementInBackground(version, withAdvertising, country, fromDialog, openUDID);
            }
        });
    }

    private void sendUserAcceptedAgreementInBackground(final int version, final boolean withAdvertising, final String country, final boolean fromDialog, final String openUDID) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSMap getParams = new MRGSMap();
                final MRGSMap postParams = new MRGSMap();
                final Optional<String> savedHash = MRGSIDCache.getGDPRHash();
                // A cached hash is reused; otherwise a new id is made and stored, so later sends
                // and the transfer manager's requests (gdprHash) carry the same one.
                final String hash = savedHash.isPresent() ? savedHash.get() : MRGS.generateUniqueId();
                if (!savedHash.isPresent()) {
                    MRGSIDCache.setGDPRHash(hash);
                }
                final String appVersionString = MRGSApplication.instance().getApplicationVersion();
                final String appName = MRGSApplication.instance().getApplicationBundleName();
                final String idfa = MRGSDevice.instance().getAdvertisingId();
                final String appId = _appId;
                final String lang = getLocalLanguage();
                final int time = MRGS.timeUnix();
                // Both flags are sent as 1 or 0.
                final int sendEmail = withAdvertising ? 1 : 0;
                final int dialog = fromDialog ? 1 : 0;

                // Agreement and app details go in the GET map, while the device identifiers go in
                // the POST map.
                getParams.addObject("action", "mrgsgdpr");
                getParams.addObject("agreementVersion", version);
                getParams.addObject("hash", hash);
                getParams.addObject("appVersion", appVersionString);
                getParams.addObject("appName", appName);

                postParams.addObject("openUDID", openUDID);
                postParams.addObject("idfa", idfa);

                getParams.addObject("appId", appId);
                getParams.addObject("language", lang);
                getParams.addObject("country", country);
                getParams.addObject("time", time);
                getParams.addObject("sendEmail", sendEmail);
                getParams.addObject("dialog", dialog);

                MRGSLog.vp("MRGSGDPR sendUserAcceptedAgreement: " + getParams);

                UserAcceptedRequest request = new UserAcceptedRequest(new UserAcceptedRequest.UserAcceptedRequestListener() {
                    @Override
                    public void onUserAcceptanceSent(boolean success) {
                        // On failure both maps are saved for a later resend. A successful send
                        // leaves any earlier saved params in place.
                        if(!success) {
                            saveAgreementParams(getParams, postParams);
                        }
                    }
                });
                request.execute(getParams, postParams);
            }
        });

    }

    @Override
    public void userHasAcceptedGDPR(boolean withAdvertising) {
        MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR advertising: " + withAdvertising);
        userHasAcceptedGDPR(withAdvertising, true);
    }

    /**
     * Once advertising has been accepted, it stays accepted in later acceptances. The order is:
     * save preferences, send the request, then notify the delegate.
     */
    private void userHasAcceptedGDPR(boolean withAdvertising, boolean fromDialog) {
        if(_advertisingAccepted) {
            // if already agreed with advertising
            withAdvertising = true;
        }

        saveAdvertisingAccepted(withAdvertising);
        saveAgreedVersion(_agreementVersion);

        sendUserAcceptedAgreement(_agreementVersion,
                                  withAdvertising,
                                  _country != null ? _country : getLocalCountry(),
                                  fromDialog);
        if(_delegate != null) {
            _delegate.userHasAcceptedGDPR(withAdvertising);
        } else {
            MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
        }
    }

    @Override
    public void errorShowingAgreement() {
        MRGSLog.error("MRGSGDPR Error showing dialog");
        if(_delegate != null) {
            _delegate.errorShowingAgreement();
        }
    }
}
