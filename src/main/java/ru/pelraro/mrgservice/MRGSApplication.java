package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * The host application: its MRGS app id and secret, its package data, its first registration on
 * this install and its sessions. Registration and session dates live in the user defaults.
 */
public class MRGSApplication {
    private static final String REGISTERED_KEY = "MRGSApplicationRegistered";
    private static final String REGISTRATION_DATE_KEY = "MRGSApplicationRegistrationDate";
    private static final String EFFECTIVE_KEY = "MRGSApplicationEffectiveRegistration";
    private static final String DATE_FORMAT = "yyyyMMdd";

    private static MRGSApplication _instance = null;

    String _appId = "";
    private String _appSecret = "";
    /** Date (yyyyMMdd) of the running session, or null when no session runs. */
    private String _sessionDate = null;

    private MRGSApplication() {
    }

    public static synchronized MRGSApplication instance() {
        if (_instance == null) {
            _instance = new MRGSApplication();
        }
        return _instance;
    }

    public void setAppId(String appId) {
        _appId = appId;
    }

    public String getAppId() {
        return _appId;
    }

    public void setAppSecret(String appSecret) {
        _appSecret = appSecret;
    }

    public String getAppSecret() {
        return _appSecret;
    }

    synchronized void startSession() {
        // yyyyMMdd puts the year first, so a later day always sorts after an earlier one as a
        // string.
        _sessionDate = MRGS.dateWithFormat(DATE_FORMAT);
        MRGSLog.v("MRGSApplication session started " + _sessionDate);
    }

    synchronized void endSession() {
        MRGSLog.v("MRGSApplication session ended " + _sessionDate);
        _sessionDate = null;
    }

    /**
     * A session that runs past midnight is closed and a new one starts on the new date.
     */
    synchronized void dateChange() {
        // Only a running session rolls over; with no session, nothing is started here.
        if (_sessionDate != null && !_sessionDate.equals(MRGS.dateWithFormat(DATE_FORMAT))) {
            endSession();
            startSession();
        }
    }

    /**
     * True only for the first registration of this install; the date is kept for
     * isEffectiveRegistration.
     */
    synchronized boolean registerApplication() {
        // The flag persists in user defaults, so every call after the first on this install
        // returns false.
        if (MRGS.getUserDefaults(REGISTERED_KEY, false)) {
            return false;
        }
        // The date is written before the flag. A registered install therefore always has a date
        // for isEffectiveRegistration.
        MRGS.setUserDefaults(REGISTRATION_DATE_KEY, MRGS.dateWithFormat(DATE_FORMAT));
        MRGS.setUserDefaults(REGISTERED_KEY, true);
        return true;
    }

    /**
     * True once: the first time the application runs a session on a later date than the one it
     * was registered on.
     */
    synchronized boolean isEffectiveRegistration() {
        String registered = MRGS.getUserDefaults(REGISTRATION_DATE_KEY, "");
        // There is no answer without a session or a registration date. Once reported, the
        // persisted flag keeps this false for good.
        if (_sessionDate == null || registered.length() == 0 || MRGS.getUserDefaults(EFFECTIVE_KEY, false)) {
            return false;
        }
        // The string compare orders like the dates. A session on the registration day gives 0 and
        // stays false.
        if (_sessionDate.compareTo(registered) > 0) {
            MRGS.setUserDefaults(EFFECTIVE_KEY, true);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the package manager fails; the getters then return "".
     */
    private PackageInfo getPackageInfo() {
        try {
            Context context = MRGService.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            MRGSLog.error("MRGSApplication can not read package info", e);
            return null;
        }
    }

    /** versionName of the host application. */
    public String getApplicationVersion() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /** versionCode of the host application. */
    public String getApplicationBuild() {
        PackageInfo info = getPackageInfo();
        // versionCode as a decimal string, or "" without package info.
        return info != null ? String.valueOf(info.versionCode) : "";
    }

    public String getApplicationBundleIdentifier() {
        return MRGService.getAppContext().getPackageName();
    }

    public String getApplicationBundleName() {
        return getApplicationBundleDisplayName(MRGService.getAppContext());
    }

    /** The application's label, "" when it has none. */
    public String getApplicationBundleDisplayName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : "";
    }
}
