/*
 * Collects device, screen, network, locale and identifier data through one lazily created
 * singleton and packs it into an MRGSMap for a caller. instance() builds the object and runs
 * update(), which resets the cached fields and, unless the advertising id is already marked set,
 * starts a background fetch of it. getSendDictionary first resolves the device id through
 * getOpenUDID, which may answer on another thread, and only then fills the map from the getters,
 * most of which compute a value once and keep it. The memory total, the root check and the
 * advertising id are filled by background work, so early reads can return null or a default.
 */
package ru.pelraro.mrgservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * A null, 0 or 0f field means "not computed yet"; every lazy getter tests for that value, which is
 * why initialization() writes those values back.
 */
public class MRGSDevice {

    /**
     * Shared singleton, created and updated only inside the synchronized instance().
     */
    private static MRGSDevice _instance = null;

    /**
     * Proportional set size of the first running app process in MB, as a decimal string; cleared
     * by updateHwMemoryUse to force a new read.
     */
    private String _memoryUse = null;

    /**
     * Overwritten with the empty string on every getIMEI call.
     */
    private String _IMEI = null;
    /**
     * Not reset by initialization, so once read it is kept for the life of the singleton.
     */
    private DisplayMetrics _displayMetrics = null;
    private static final String TAG = "MRGSDevice";


    /**
     * Static, so it holds regardless of when the singleton is created, and initialization does not
     * reset it.
     */
    private static boolean _oldUDID = false;

    /**
     * Synchronized so concurrent first callers cannot create two objects; update() runs before the
     * instance is returned, so the first caller already sees reset fields and a queued advertising
     * id fetch.
     */
    public synchronized static MRGSDevice instance() {
        if (_instance == null) {
            _instance = new MRGSDevice();
            _instance.update();
        }
        return _instance;
    }

    private MRGSDevice() {
    }

    /**
     * Only some caches are reset here: display metrics, application width and height, Android id,
     * system name, the old OpenUdid, the ODIN1 hash and the root flag keep their values across
     * update().
     */
    private void initialization() {

        _IMEI = null;

        _GoogleAccountPrimary = null;

        _BuildSerial = null;
        _macAddress = null;

        _macAddressMD5 = null;

        _carrier = null;

        _model = null;

        _name = null;


        _openUDID = null;
        _platform = null;

        _reachability = 0;

        _screenDpiX = 0f;
        _screenDpiY = 0f;

        _screenHeight = 0;
        _screenWidth = 0;

        _screenScaledDensity = 0f;

        _systemVersion = null;

        _memoryMax = null;
        _memoryMaxRunning = false;

        _memoryUse = null;

        // Если SDK < 9, то все обращения будут безвозвратно отклонены, нет смысла пытаться инициализировать
        _advertisingIdSet = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
        // With the flag forced true on SDK below 9, getSendDictionary still adds the
        // advertisingIdentifier key, passing this null id.
        _advertisingId = null;
    }

    /**
     * Switches getOpenUDID to the old UDID generation logic.
     */
    @Deprecated
    public static void useOldUDIDMethod() {
        // Only affects getOpenUDID calls made while _openUDID is still null, because a cached id
        // is returned before the flag is checked.
        _oldUDID = true;
    }

    /**
     * Returns null when there is no context or reading fails; each screen getter then keeps its
     * zero value and tries again on its next call.
     */
    private DisplayMetrics getDisplayMetrics() {
        if (null == _displayMetrics) {
            try {
                Context context = getContext();
                if (context != null) {
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext != null) {
                        _displayMetrics = applicationContext.getResources().getDisplayMetrics();
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "getDisplayMetrics exception "+e.getMessage(), e);
            }
        }
        return _displayMetrics;
    }

    /**
     * Receives the finished MRGSMap built by getSendDictionary.
     */
    public interface Callback {
        void callback(Object obj);
    }

    /**
     * Receives the device id; depending on the path it runs on the caller's thread, a background
     * thread or the main thread.
     */
    public interface CallbackOpenUDID  {
        void result(String openUDID);
    }

    /**
     * initialization() must run first because it sets _advertisingIdSet, which decides below
     * whether a fetch is queued.
     */
    private void update() {

        initialization();

        // The fetch is pushed off the caller's thread because retrieveAdvertisingId refuses to run
        // on the UI thread and only logs there.
        if (!_advertisingIdSet) {
            MRGSThreadUtil.invokeInBackground(new Runnable() {

                public void run() {
                    retrieveAdvertisingId();
                }
            });
        }
    }

    /**
     * The map is built inside the id callback, so the result arrives on whatever thread
     * getOpenUDID answers on, possibly after this method has returned; callers must not expect it
     * synchronously.
     */
    public void getSendDictionary(final Callback callback) {

        CallbackOpenUDID openUDIDCallback = new CallbackOpenUDID() {
            @Override
            public void result(String s) {
                MRGSMap dic = new MRGSMap();
                dic.addObject("openUDID", s);
                dic.addObject("odin1", getODIN1());
                // Carries the OpenUdid value stored in user defaults, whichever path produced
                // openUDID.
                dic.addObject("udid", MRGSDevice.instance().getOldOpenUDID());
                // The flag becomes true only when a non-null id was fetched (or on SDK below 9),
                // so the key is left out while a fetch is pending or after it failed.
                if (_advertisingIdSet) {
                    dic.addObject("advertisingIdentifier", _advertisingId);
                }
                dic.addObject("language", getLanguage());
                dic.addObject("country", getCountry());
                dic.addObject("systemVersion", getSystemVersion());
                dic.addObject("name", getName());
                dic.addObject("model", getModel());
                // localizedModel gets the same string as model.
                dic.addObject("localizedModel", getModel());
                dic.addObject("systemName", getSystemName());
                // The macAddress key gets the MD5 of the WiFi MAC, while macAddressWiFi gets the
                // raw uppercase MAC.
                dic.addObject("macAddress", getMacAddressWiFiMD5());
                dic.addObject("macAddressWiFi", getMacAddressWiFi());

                dic.addObject("deviceSerial", getBuildSerial());
                dic.addObject("IMEI", getIMEI());
                dic.addObject("googleAccountPrimary", getGoogleAccountPrimary());

                // HW
                dic.addObject("memoryMax", getHwMemoryMax());
                // memoryMax can be null here on the first call, since getHwMemoryMax only starts
                // its background read then.
                dic.addObject("memoryUse", getHwMemoryUse());

                // Screen and application sizes are equal, because getScreenWidth and
                // getScreenHeight copy the application values.
                dic.addObject("screenWidth", getScreenWidth());
                dic.addObject("screenHeight", getScreenHeight());
                dic.addObject("applicationWidth", getApplicationWidth());
                dic.addObject("applicationHeight", getApplicationHeight());

                // Sent as the fixed value 1; the real density goes in scaleDensity.
                dic.addObject("screenScale", 1);
                dic.addObject("scaleDensity", getScreenScaleDensity());
                dic.addObject("screenDpiX", getScreenDpiX());
                dic.addObject("screenDpiY", getScreenDpiY());
                dic.addObject("currentTime", MRGS.timeUnix());
                dic.addObject("timeZone", getTimeZone());
                dic.addObject("platform", getPlatform());

                // 0 means no connected network, 1 connected only by other types, 2 connected by
                // mobile, WiFi or Ethernet.
                dic.addObject("reachability", getReachability());

                dic.addObject("carrier", getCarrier());

                // The key is added only for test devices, never with 0.
                if (getTestDevice()) {
                    dic.addObject("testDevice", 1);
                }
                // On the first call this is "0" because isRooted starts its check in the
                // background and returns before it ends.
                dic.addObject("jailbreak", isRooted() ? "1" : "0");

                callback.callback(dic);
            }
        };

        // Resolves the device id first; the map above is built only once this id is known.
        getOpenUDID(openUDIDCallback);

    }

    /**
     * Runs in the background because reverse geocoding can block on the network; the result is
     * queued as a deviceLocation action on MRGSTransferManager's sending buffer rather than sent
     * at once.
     */
    void locationManagerUpdate(final Location newLocation) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {

            public void run() {
                Geocoder geocoder = new Geocoder(getContext(), Locale.ENGLISH);
                List<Address> list = null;
                try {
                    // Asks for at most one address, so only list.get(0) is used below.
                    list = geocoder.getFromLocation(newLocation.getLatitude(), newLocation.getLongitude(), 1);
                } catch (IOException e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    MRGSLog.error("Ошибка при получении Geocoder");
                    return;
                } catch (NullPointerException e) {
                    return;
                }

                // Latitude and longitude are sent even when no address was found; the address keys
                // are added only for a non-empty list.
                MRGSMap locationInfo = new MRGSMap();
                locationInfo.addObject("latitude", toString(newLocation.getLatitude()));
                locationInfo.addObject("longitude", toString(newLocation.getLongitude()));
                if (list != null && list.size() > 0) {
                    Address address = list.get(0);
                    locationInfo.addObject("City", toString(address.getLocality()));
                    locationInfo.addObject("Country", toString(address.getCountryName()));
                    locationInfo.addObject("CountryCode", toString(address.getCountryCode()));
                    // Name and State have no source here and are sent as empty strings.
                    locationInfo.addObject("Name", "");
                    locationInfo.addObject("State", "");
                    locationInfo.addObject("ZIP", toString(address.getPostalCode()));
                    locationInfo.addObject("Street", toString(address.getAddressLine(0)));
                    locationInfo.addObject("SubAdministrativeArea", toString(address.getSubAdminArea()));
                    locationInfo.addObject("SubThoroughfare", toString(address.getSubThoroughfare()));
                    locationInfo.addObject("Thoroughfare", toString(address.getThoroughfare()));
                }
                MRGSMap params2Send = new MRGSMap();
                // The GET part names the action and the POST part carries the location fields.
                params2Send.put("GET", new MRGSMap("action", "deviceLocation"));
                params2Send.put("POST", locationInfo);
                MRGSTransferManager.addToSendingBuffer(params2Send);
            }

            // Turns null into "" so every value added to the map is a string.
            String toString(Object o) {
                if (o == null) {
                    return "";
                } else if (o instanceof Double) {
                    return Double.toString((Double) o);
                } else return o.toString();
            }
        });

    }

    /**
     * Not cached; e.g. a density of 2.75 gives ceil(25 * 2.75) = ceil(68.75) = 69 pixels, and
     * missing metrics give 0.
     */
    public int getStatusBarHeight() {
        if (null != getDisplayMetrics()) {
            return (int) Math.ceil(25 * getDisplayMetrics().density);
        }
        return 0;
    }

    /**
     * Not reset by initialization, so the first non-zero width read stays across update() calls.
     */
    private int _applicationWidth = 0;

    public int getApplicationWidth() {
        if (_applicationWidth == 0 && null != getDisplayMetrics()) {
            _applicationWidth = getDisplayMetrics().widthPixels;
        }
        return _applicationWidth;
    }

    private int _applicationHeight = 0;

    public int getApplicationHeight() {
        if (_applicationHeight == 0 && null != getDisplayMetrics()) {
            _applicationHeight = getDisplayMetrics().heightPixels;
        }
        return _applicationHeight;
    }

    private int _screenWidth = 0;

    /**
     * Copies the application width, so both report the same pixel count.
     */
    public int getScreenWidth() {
        _screenWidth = getApplicationWidth();
        return _screenWidth;
    }

    private int _screenHeight = 0;

    public int getScreenHeight() {
        _screenHeight = getApplicationHeight();
        return _screenHeight;
    }

    /**
     * Zero means unread; if the metrics report 0 the read is repeated on each call.
     */
    private float _screenScaledDensity = 0f;

    public float getScreenScaleDensity() {
        if (_screenScaledDensity == 0 && null != getDisplayMetrics()) {
            _screenScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return _screenScaledDensity;
    }

    private float _screenDpiX = 0f;

    public float getScreenDpiX() {
        if (_screenDpiX == 0 && null != getDisplayMetrics()) {
            _screenDpiX = getDisplayMetrics().xdpi;
        }
        return _screenDpiX;
    }

    private float _screenDpiY = 0f;

    public float getScreenDpiY() {
        if (_screenDpiY == 0 && null != getDisplayMetrics()) {
            _screenDpiY = getDisplayMetrics().ydpi;
        }
        return _screenDpiY;
    }

    private String _name = null;


    /**
     * Falls back to the model string, so name and model report the same value.
     */
    public String getName() {
        if (_name == null) {
            _name = getModel();
        }
        return _name;
    }

    String _platform = null;

    public String getPlatform() {
        if (_platform == null) {
            _platform = "Android";
        }
        return _platform;
    }

    private String _model = null;

    /**
     * Joins manufacturer and model with one space; e.g. manufacturer "ACME" and model "X1" give
     * "ACME X1".
     */
    public String getModel() {
        if (_model == null) {
            _model = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return _model;
    }

    private String _systemName = null;

    /**
     * Constant "Android"; this field is not reset by initialization.
     */
    public String getSystemName() {
        if (_systemName == null) {
            _systemName = "Android";
        }
        return _systemName;
    }


    private String _systemVersion = null;

    public String getSystemVersion() {
        if (_systemVersion == null) {
            _systemVersion = Build.VERSION.RELEASE;
        }
        return _systemVersion;
    }

    /**
     * Reads the test flag from the MRGService singleton on every call, without caching.
     */
    boolean getTestDevice() {
        return MRGService.instance()._isTestDevice;
    }

    /**
     * Device id shared by getOpenUDID, getOpenUDIDOld and generateMrgsDeviceId; once any path
     * fills it, getOpenUDID returns it without recomputing.
     */
    String _openUDID = null;

    /**
     *
     * Deprecated function is using for gathering UDID or Retrieve it from Cache.
     * After 23 Android API - it is very invalid solution
     */
    @Deprecated
    public String getOpenUDIDOld() {
        // The target SDK check only logs and generation goes ahead; a null context raises the
        // NullPointerException caught below.
        try {
            int targetSdkVersion = getContext().getApplicationInfo().targetSdkVersion;
            if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                Log.e(TAG, "Invalid call of getOpenUDIDOld on targetSdkVersion = " + targetSdkVersion);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }

        if (_openUDID == null) {
            _openUDID = generateMailRuId();
        }
        return _openUDID;
    }

    /**
     * Retrieves the deviceId, using the old or the current generation logic
     *
     * @param callbackOpenUDID returns deviceId to callback
     */
    public void getOpenUDID(CallbackOpenUDID callbackOpenUDID) {
        // A cached id is answered at once on the caller's thread; otherwise the static flag
        // chooses the current or the old generator.
        Log.d(TAG, "getOpenUDID() called with: callback = [" + callbackOpenUDID + "] _openUDID = " + (_openUDID != null ? _openUDID : "null"));
        if (_openUDID != null) {
            callbackOpenUDID.result(_openUDID);
            return;
        }

        if (!_oldUDID) {
            generateMrgsDeviceId(callbackOpenUDID);
        } else {
            callbackOpenUDID.result(getOpenUDIDOld());
        }
    }

    /**
     * Common flow:
     * firstly - check if we have deviceId cached before (for current google account)
     * if yes => return it
     * if IMEI or googleAccountPrimary is available, the deviceId is the md5 of
     * androidId, IMEI, buildSerial and googleAccountPrimary
     * otherwise, the advertisingId is used; if it is null or empty,
     * the deviceId is generated as described in - {@see generateOpenUDIDOld}
     * @param callbackOpenUDID callback for result
     */
    private void generateMrgsDeviceId(final CallbackOpenUDID callbackOpenUDID) {
        // MRGSIDCache is keyed by the primary Google account name, so a different account, or ""
        // when none is readable, looks up a different stored id.
        final String googleAccountPrimary = getGoogleAccountPrimary();
        String result = MRGSIDCache.getOpenUDID(googleAccountPrimary);
        Log.d(TAG, "generateMrgsDeviceId() called with: callbackOpenUDID = [" + callbackOpenUDID + "] result = " + (result != null ? result : "null"));
        if (result == null) {
            String androidId = getAndroidId();
            String imei = getIMEI();
            String buildSerial = getBuildSerial();

            // getIMEI returns "" on every call, so in practice this branch is taken exactly when
            // no Google account name is available.
            if (imei.equals("") && googleAccountPrimary.equals("")) {
                // If no GOOGLE ACCOUNT nor IMEI is available, use Android Advertising Identifier as the device ID
                if (!isAdvertisingIdSet()) {
                    // An empty or null advertising id falls back to _openUDID if another path set
                    // it, else to the OpenUdid from user defaults; this path stores the id in
                    // MRGSIDCache but not in _openUDID, so a later call finds it through the
                    // cache.
                    CallbackOpenUDID callbackOpenUDID1 = new CallbackOpenUDID() {
                        @Override
                        public void result(String s) {
                            String send;
                            if (s == null || s.equals("")) {
                                if (_openUDID != null) {
                                    send = _openUDID;
                                } else {
                                    send = getOldOpenUDID();
                                }
                            } else {
                                send = s;
                            }
                            MRGSIDCache.setOpenUDID(googleAccountPrimary, send);
                            MRGSLog.v("generateMrgsDeviceId: " + send);
                            callbackOpenUDID.result(send);
                        }
                    };
                    // Returns early: the caller's callback is reached later from
                    // getAdvertisingIdCallback, on a background thread or on the main thread.
                    getAdvertisingIdCallback(callbackOpenUDID1);
                    return;
                } else {
                    //if advertisingId is retrieved or already retrieved
                    result = getAdvertisingId();
                }
            } else {
                // The MD5 of the four strings joined without separators; e.g. Android id "abc",
                // IMEI "", serial "S1" and account "acct" hash the string "abcS1acct".
                String deviceRawData = androidId + imei + buildSerial + googleAccountPrimary;
                result = MRGS.md5(deviceRawData);
            }
            // Stored both in the account-keyed cache and in _openUDID, so later calls skip
            // generation.
            MRGSIDCache.setOpenUDID(googleAccountPrimary, result);
            _openUDID = result;
        }

        MRGSLog.v("generateMrgsDeviceId: " + result);
        callbackOpenUDID.result(result);

    }

    /**
     * Generate device id based on device info and the primary Google account.
     * Checks the cache first. If deviceId is already set and associated with the account
     * then the cached one is returned.
     *
     * @return deviceId
     */
    String generateMailRuId() {
        // Same hash as the hash branch of generateMrgsDeviceId, but with no advertising id
        // fallback, so it returns a hash even when no account is known; it does not set _openUDID
        // itself.
        String googleAccountPrimary = getGoogleAccountPrimary();
        String result = MRGSIDCache.getOpenUDID(googleAccountPrimary);
        if (result == null) {
            String androidId = getAndroidId();
            String imei = getIMEI();
            String buildSerial = getBuildSerial();
            String s = androidId + imei + buildSerial + googleAccountPrimary;
            result = MRGS.md5(s);
            MRGSIDCache.setOpenUDID(googleAccountPrimary, result);
        }
        return result;
    }

    private String _openUDIDOld = null;

    /**
     * Memoized for the object's life; initialization does not clear it.
     */
    private String getOldOpenUDID() {
        if (_openUDIDOld == null) {
            _openUDIDOld = generateOpenUDIDOld();
        }
        return _openUDIDOld;
    }

    /**
     * Reads the stored device id or builds it from the Android id,
     * falling back to a random value, and stores it
     * @return deviceId
     */
    private String generateOpenUDIDOld() {
        // Stored in user defaults under "OpenUdid" so the same value survives restarts.
        String openUdid = MRGS.getUserDefaults("OpenUdid", null);
        if (openUdid == null) {
            String deviceId = getAndroidId();
            // The Android id is rejected when null, equal to one fixed value or shorter than 15
            // chars, and a random 64-bit number in hex is used instead; toString(16) drops leading
            // zeros, so the result can be under 16 digits.
            if (deviceId == null
                    || deviceId.equals("9774d56d682e549c")
                    || deviceId.length() < 15) {
                SecureRandom secureRandom = new SecureRandom();
                deviceId = new BigInteger(64, secureRandom).toString(16);
            }
            openUdid = deviceId;
            // Persisted immediately, so a random value is generated only once per install.
            MRGS.setUserDefaults("OpenUdid", openUdid);
        }
        return openUdid;
    }

    private String _macAddressMD5 = null;

    /**
     * getMacAddressWiFi returns "" rather than null on failure, so an empty MAC is hashed and
     * cached as well, and a MAC readable later is not picked up.
     */
    public String getMacAddressWiFiMD5() {

        if (_macAddressMD5 == null) {
            String macAddressWifi = getMacAddressWiFi();
            if (macAddressWifi != null) {
                _macAddressMD5 = MRGS.md5(macAddressWifi);
                return _macAddressMD5;
            }
        }

        return _macAddressMD5;
    }

    private String _macAddress = null;

    /**
     * Failures return "" without caching, so a later call tries again; only a successful read is
     * kept.
     */
    public String getMacAddressWiFi() {
        try {
            if (_macAddress == null) {
                WifiManager wifiMan = null;
                // Without ACCESS_WIFI_STATE the WiFi manager is never requested and "" is
                // returned.
                if (MRGS.checkPermission(getContext(), "android.permission.ACCESS_WIFI_STATE")) {
                    wifiMan = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
                if (wifiMan == null) {
                    return "";
                }
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                // A null MAC throws here and ends in the catch returning ""; a real value is
                // stored uppercase.
                _macAddress = wifiInf.getMacAddress().toUpperCase();
            }
        } catch (Exception e) {
            return "";
        }

        return _macAddress;
    }

    private String _BuildSerial = null;

    public String getBuildSerial() {
        if (_BuildSerial == null) {
            // Uses the build serial on SDK 9 and later; older versions get a fixed placeholder
            // text.
            _BuildSerial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Build.SERIAL : "sdk < 9";
        }
        return _BuildSerial;
    }

    /**
     * Returns the empty string on every call, so the IMEI adds nothing to either id hash.
     */
    public String getIMEI() {
        _IMEI = "";
        return _IMEI;
    }

    private String _GoogleAccountPrimary = null;

    /**
     * Gives the first account of type "com.google", or "" when the permission is missing or none
     * exists; an exception leaves the field null, so the lookup is retried on the next call while
     * "" is returned now.
     */
    public String getGoogleAccountPrimary() {
        if (_GoogleAccountPrimary == null) {
            try {
                if (!MRGS.checkPermission(getContext(), "android.permission.GET_ACCOUNTS")) {
                    _GoogleAccountPrimary = "";
                } else {
                    AccountManager accountManager = AccountManager.get(getContext());
                    if (accountManager != null) {
                        Account[] accounts = accountManager.getAccountsByType("com.google");
                        _GoogleAccountPrimary = (accounts.length > 0) ? accounts[0].name : "";
                    }
                }
            } catch (Throwable e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            }
        }
        return _GoogleAccountPrimary != null ? _GoogleAccountPrimary : "";
    }

    public interface MRGSGoogleAccountListener {
        void onGoogleAccountReceived(String account);
    }

    /**
     * Below Android N the answer comes synchronously from getGoogleAccountPrimary; from N on the
     * system account chooser is started and the answer arrives through an MRGService result
     * listener matched on request code 10012.
     */
    public void getGoogleAccountAsync(Activity activity, final MRGSGoogleAccountListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String googleAccountPrimary = getGoogleAccountPrimary();
            listener.onGoogleAccountReceived(googleAccountPrimary);
        } else {
            final int ACCOUNT_REQUEST_CODE = 10012;
            MRGService.instance().registerResultListener(new MRGService.ActivityResultListener() {
                @Override
                public void onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
                    if (requestCode == ACCOUNT_REQUEST_CODE) {
                        // The listener unregisters itself before reporting, so it answers at most
                        // once per chooser launch.
                        MRGService.instance().unregisterResultListener(this);
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            String account = data.getStringExtra("accountType");
                            // The reported value is the authAccount extra; a RESULT_OK with no
                            // data, or any other result code, reaches neither branch and the
                            // listener is not called.
                            account = data.getStringExtra("authAccount");

                            listener.onGoogleAccountReceived(account);
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            listener.onGoogleAccountReceived("");
                            MRGSLog.v("getGoogleAccountAsync user canceled account choosing");
                        }
                    }
                }
            });
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
            // Offers only Google accounts; the listener must be registered before this launch so
            // no result is missed.
            activity.startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
        }
    }

    private String _androidId = null;

    /**
     * Read once and cached; a null from Settings becomes "" so the hash concatenations never see
     * null.
     */
    public String getAndroidId() {
        if (_androidId == null) {
            _androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (_androidId == null) {
                _androidId = "";
            }
        }
        return _androidId;
    }

    private int _reachability = 0;

    /**
     * Recomputed on each call, so it reflects the current connection.
     */
    public int getReachability() {
        _reachability = isConnected(getContext());
        return _reachability;
    }

    /**
     * Mobile counts as fast along with WiFi and Ethernet; every other type counts as slow.
     */
    private static boolean isFastInternet(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            default:
                return false;
        }
    }

    /**
     * Any connected network sets the connected flag, and one fast type among them is enough for 2;
     * e.g. only a Bluetooth link gives 1, adding WiFi gives 2, nothing connected gives 0.
     */
    private int isConnected(Context context) {
        boolean isFastInternetConnected = false;
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Lollipop the Network list is walked; older versions use getAllNetworkInfo, which
        // may be null and is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected()) {
                    isFastInternetConnected |= isFastInternet(networkInfo.getType());
                    isConnected = true;
                }
            }
        } else {
            NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (NetworkInfo networkInfo : allNetworkInfo) {
                    if (networkInfo.isConnected()) {
                        isFastInternetConnected |= isFastInternet(networkInfo.getType());
                        isConnected = true;
                    }
                }
            }
        }

        if (isConnected) {
            return isFastInternetConnected ? 2 : 1;
        } else {
            return 0;
        }
    }

    private String _carrier = null;

    /**
     * Name of the SIM operator, cached once; any failure or null result becomes "".
     */
    public String getCarrier() {
        if (_carrier == null) {
            try {
                TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                _carrier = manager.getSimOperatorName();
            } catch (Throwable e) {
                Log.e("MRGSDevice::getCarrier", "Throwable " + e.getMessage(), e);
            }
            if (_carrier == null) {
                _carrier = "";
            }
        }
        return _carrier;
    }

    /**
     * Computed on each call at the current instant; e.g. an offset of -12600000 ms is -210
     * minutes, giving hours 3 and minutes 30 after abs, and the result "-0330".
     */
    public String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        int timeOffset = tz.getOffset(new Date().getTime());
        timeOffset = timeOffset / 1000 / 60;
        int tzH = Math.abs(timeOffset / 60);
        int tzM = Math.abs(timeOffset % 60);
        return String.format(Locale.ENGLISH, "%s%02d%02d", timeOffset >= 0 ? "+" : "-", tzH, tzM);
    }


    /**
     * Returns the language code of the default locale, not a display name.
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Tries the network country, then the SIM country, then the default locale's country, and
     * uppercases the first non-empty one; e.g. "de" becomes "DE".
     */
    public String getCountry() {
        String country = "";

        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getNetworkCountryIso();
                if (null == country || country.length() < 1) {
                    country = tm.getSimCountryIso();
                }
            }
        } catch (Throwable e) {
            Log.e("MRGSDevice::getCountry", "Throwable " + e.getMessage(), e);
        }

        if ((null == country || country.length() < 1) && null != Locale.getDefault()) {
            country = Locale.getDefault().getCountry();
        }

        return (null != country) ? country.toUpperCase() : "";
    }


    /**
     * Measures only the first entry of the running process list; getTotalPss is in kB, so e.g.
     * 153600 kB gives "150".
     */
    public String getHwMemoryUse() {
        if (_memoryUse == null) {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
            if (procList != null) {
                Map<Integer, String> pidMap = new TreeMap<>();
                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = procList.get(0);
                pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
                Collection<Integer> keys = pidMap.keySet();
                int useMemory = 0;
                for (int key : keys) {
                    int pids[] = new int[1];
                    pids[0] = key;
                    Debug.MemoryInfo[] memInfoList = activityManager.getProcessMemoryInfo(pids);
                    if (memInfoList != null) {
                        for (Debug.MemoryInfo memoryInfo : memInfoList) {
                            useMemory = memoryInfo.getTotalPss() / 1024;
                        }
                    }
                }

                _memoryUse = "" + useMemory;
            } else {
                _memoryUse = "0";
            }
        }
        return _memoryUse;
    }

    /**
     * Clearing the cache first forces getHwMemoryUse to measure again instead of returning the
     * stored string.
     */
    String updateHwMemoryUse() {
        _memoryUse = null;
        return getHwMemoryUse();
    }

    /**
     * Both fields are volatile because the background reader writes them while callers read them
     * from other threads.
     */
    private volatile String _memoryMax = null;
    private volatile boolean _memoryMaxRunning = false;

    /**
     * The first call returns null and starts the read; the running flag keeps a second read from
     * starting until the first publishes its value.
     */
    public String getHwMemoryMax() {
        if (_memoryMax == null && !_memoryMaxRunning) {
            _memoryMaxRunning = true;
            // Reads total memory (in MB) from /proc/meminfo in the background
            MRGSThreadUtil.invokeInBackground(new Runnable() {

                public void run() {
                    RandomAccessFile reader = null;
                    long tm = 0;
                    try {
                        reader = new RandomAccessFile("/proc/meminfo", "r");
                        long[] mems = new long[4];
                        String load;
                        // Reads the first four lines of /proc/meminfo, each "name: value kB";
                        // index 0 is taken as the total and the other three are summed as free.
                        for (int i = 0; i < 4; i++) {
                            load = reader.readLine();
                            String[] toks = load.split(":");
                            long v = Long.parseLong(toks[1].replace("kB", "").trim());
                            mems[i] = v;
                        }
                        // E.g. values 4000000, 500000, 300000 and 200000 kB give free 976 MB,
                        // total 3906 MB, used 2930 MB and 75 percent; only the total is kept, the
                        // rest is logged.
                        long fm = (mems[1] + mems[2] + mems[3]) / 1024;
                        tm = mems[0] / 1024;
                        long um = tm - fm;
                        int per = (int) ((float) um / tm * 100);
                        MRGSLog.v("total " + tm + " free " + fm + " rate " + per);
                    } catch (Exception e) {
                        Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                            }
                        }
                        // Set in finally so a failed read still publishes, as "0" since tm stays
                        // 0; the value is written before the flag is cleared.
                        _memoryMax = "" + tm;
                        _memoryMaxRunning = false;
                    }
                }
            });
        }
        return _memoryMax;
    }

    // OpenUDID
    private static final String ODIN1_SHA1_ALGORITHM = "SHA-1";
    /**
     * ISO-8859-1 maps each char to one byte, which the length passed to update in SHA1 depends on.
     */
    private static final String ODIN1_CHAR_SET = "iso-8859-1";
    /**
     * Cached ODIN1 hash; initialization does not clear it.
     */
    private String _odin1;
    private String _advertisingId;
    /**
     * Volatile because retrieveAdvertisingId writes it on a background thread while getters read
     * it elsewhere.
     */
    private volatile boolean _advertisingIdSet;

    /**
     * Get the ODIN1 hash
     * @return ODIN1 hash
     */
    public String getODIN1()
    {
        // A null context returns null without caching, so a later call tries again.
        if (_odin1 != null) {
            return _odin1;
        }

        Context context = getContext();
        if (context != null)
        {

            String android_id;
            try
            {
                // Reads the ANDROID_ID key through Settings.System; after an exception the same
                // call is made once more, and a second failure returns null.
                android_id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            catch (Exception x)
            {
                try {
                    android_id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    MRGSLog.v("Error generating ODIN1: " + e.getMessage());
                    return null;
                }
            }

            // A null from Settings is caught inside SHA1 and gives a null hash, which is cached as
            // null and so recomputed next time.
            _odin1 = SHA1(android_id);
        }
        return _odin1;
    }

    /**
     * Generate the SHA1 hash of a given text
     * @param text The text to hash with SHA1
     * @return SHA1 hash
     */
    private static String SHA1(String text)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(ODIN1_SHA1_ALGORITHM);
            byte[] sha1hash;
            // For chars that fit ISO-8859-1 the byte array has exactly text.length() bytes, so the
            // whole text is hashed; any exception, including null text, returns null.
            md.update(text.getBytes(ODIN1_CHAR_SET), 0, text.length());
            sha1hash = md.digest();
            return convertToHex(sha1hash);
        }
        catch (Exception e)
        {
            MRGSLog.v("Error generating generating SHA-1: " + e.getMessage());
            return null;
        }
    }

    /**
     * Convert a given byte-array into an Hex representation
     * @param data The array of bytes to convert into hexadecimal representation
     * @return A string containing the hexadecimal representation of the given input
     */
    private static String convertToHex(byte[] data)
    {
        // Writes each byte as two lowercase hex digits, high nibble first; the do-while runs twice
        // per byte.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++)
        {
            // The mask after the unsigned shift drops the sign bits of the promoted byte; e.g.
            // byte -93 (0xA3) yields nibbles 10 and 3, written "a3".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do
            {
                if ((0 <= halfbyte) && (halfbyte <= 9)) buf.append((char) ('0' + halfbyte));
                else buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * True only after a successful fetch, or from the start on SDK below 9.
     */
    public boolean isAdvertisingIdSet() {
        return _advertisingIdSet;
    }

    public String getAdvertisingId() {
        return _advertisingId;
    }

    /**
     * Answers synchronously when the id is already known; otherwise fetches in an AsyncTask and
     * answers on the main thread if called from it, or directly from the background thread if not.
     * The answer can be null when the fetch fails.
     */
    private void getAdvertisingIdCallback(final CallbackOpenUDID callback) {
        Log.d(TAG, "getAdvertisingIdCallback() called with: callback = [" + callback + "] isAdvertisingIdSet()" + isAdvertisingIdSet());
        if (isAdvertisingIdSet()) {
            callback.result(getAdvertisingId());
            return;
        }
        final boolean uiThread = Looper.getMainLooper().getThread() == Thread.currentThread();

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.d(TAG, "AsyncTask.doInBackground() called with: callback = [" + callback + "] uiTread = " + uiThread);
                retrieveAdvertisingId();
                // A caller off the main thread is answered from the worker thread, since
                // onPostExecute would answer on the main thread instead.
                if (!uiThread) {
                    callback.result(_advertisingId);
                }
                return _advertisingId;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.d(TAG, "AsyncTask.onPostExecute() called with: callback = [" + callback + "] uiTread = " + uiThread);
                if (uiThread) {
                    callback.result(s);
                }
            }
        };
        task.execute();

    }

    /**
     * Synchronized so the fetch queued by update() and one from getAdvertisingIdCallback cannot
     * run at the same time; the second caller finds the flag set and returns.
     */
    private synchronized void retrieveAdvertisingId() {
        if (_advertisingIdSet) {
            return;
        }
        // Initialize properties

        _advertisingId = null;
        // The flag stays false unless the fetch succeeds, so a failed attempt is retried by the
        // next caller.
        _advertisingIdSet = false;

        // AdvertisingIdClient is not called on the UI thread
        boolean uiThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (!uiThread) {
            // AdvertisingIdClient may be not installed on certain devices and therefore all
            // operations requiring the class should go with an exception handler
            try {
                Context context = getContext();
                if (context != null) {
                    // Google Advertising ID
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    _advertisingId = adInfo.getId();
                }
            } catch (NoClassDefFoundError err) {
                // Google Advertising ID libraries are not found
                MRGSLog.v("Google Play Services not found! Could not retrieve Advertising ID");
            } catch (Exception ex) {
                MRGSLog.v("Fail to retrieve Advertising ID: " + ex.getMessage());
            }
            // Do not attempt to fetch Advertising ID next time if we have it already
            _advertisingIdSet = _advertisingId != null;
        } else {
            MRGSLog.v("It is not allowed to retrieve Advertising ID in UI-tread");

        }
    }


    /**
     * Null means not checked yet; volatile because the background check writes it while callers
     * read it.
     */
    private volatile Boolean mIsRooted = null;

    /**
     * The first call sets false and returns false at once; the background check can only switch
     * the flag to true, and later calls return its latest value.
     */
    public boolean isRooted() {
        if (null == mIsRooted) {
            mIsRooted = false;
            MRGSThreadUtil.invokeInBackground(new Runnable() {

                public void run() {

                    // A match on any check sets true and stops the remaining checks.
                    if (new File("/system/app/Superuser.apk").exists()) {
                        mIsRooted = true;
                        return;
                    } else {
                        // The fixed directory list is tried only when PATH is set and contains no
                        // su; with no PATH only the APK check applies.
                        String pathname = System.getenv("PATH");
                        if (null != pathname) {
                            String[] pathList = pathname.split(":");
                            if (isSuExists(pathList)) {
                                mIsRooted = true;
                                return;
                            } else {
                                pathList = new String[]{"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
                                if (isSuExists(pathList)) {
                                    mIsRooted = true;
                                    return;
                                }
                            }

                        }
                    }
                }
            });
        }

        return mIsRooted;
    }

    /**
     * Adds a slash when missing before appending "su"; e.g. "/system/bin" and "/system/bin/" both
     * test "/system/bin/su".
     */
    private static boolean isSuExists(String[] pathList) {

        for (String path : pathList) {
            String pathname = path;
            if (!path.endsWith("/")) {
                pathname += "/";
            }
            pathname += "su";
            if (new File(pathname).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * All context use goes through MRGService's application context, which several callers check
     * for null.
     */
    private Context getContext() {
        return MRGService.getAppContext();
    }


}
