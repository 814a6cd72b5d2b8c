/*
 * Acts as the singleton entry point that starts the library and passes events between the host
 * app, the server transfer queue and the bundled tracker wrappers. The host calls setAppContext
 * first, then a service overload, which builds the instance from a settings file, lays Bundle
 * options over it, initializes each wrapper and starts MRGSTransferManager with this object as its
 * delegate. Activity onStart and onStop calls keep a count and a stack of visible activities, and
 * the first start and the last stop open and close the app-level session. Server replies arrive in
 * uploadFinished, which dispatches on the reply's action field to promo codes, billing, adverts,
 * game center or, through a Handler, the static load delegate. Static helpers queue tracking,
 * exception, cookie and cheater reports as maps with GET, POST and SENDING_PARAMS entries.
 */
package ru.pelraro.mrgservice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;
import ru.pelraro.mrgservice.gc.MRGSGameCenter;
import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;

public class MRGService implements MRGSTransferManager.MRGSTransferManagerDelegate {
	/**
	 * Thrown by createMRGSAdvertising and getMRGSAdvertising while _isRun is still false, that is,
	 * before service() has passed its argument check.
	 */
	public static class MRGServiceNotInitializedException extends Exception {
		MRGServiceNotInitializedException() {
			super("MRGService.service() method was not called!");
		}
	}

	/**
	 * Possible values of the "billing" option, which changeOptions stores in _billing; the default
	 * is BILLING_GOOGLE.
	 */
	public static final String BILLING_GOOGLE = "google";
	public static final  String BILLING_CAFE_BAZAAR = "bazaar";
	public static final  String BILLING_SAMSUNG = "samsung";
	public static final  String BILLING_AMAZON = "amazon";
	
	/**
	 * Values put in Message.arg1 by uploadFinished and matched by the Handler callback built in
	 * initHandler, which picks the delegate method from them.
	 */
	private static int HANDLER_TYPE_SERVER_DATA = 1000;
	private static int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;
	
	private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";

	// статические переменные
	private static MRGService	_instance		= null;
	/**
	 * Set by service() and read on the Handler's thread; because it is static, a later service()
	 * call replaces the delegate for every reply still pending.
	 */
	private static  MRGSServerData.MRGSServerDataDelegate _loadDelegate = null;
	/**
	 * Becomes true only after service() has validated appId and secret, and nothing here resets
	 * it; onStart, onStop and the advert methods refuse to work until then.
	 */
	private static boolean _isRun = false;
	
    /**
     * Time of the last ServerData request as returned by MRGS.timeUnix(); it starts at 0, so the
     * first onAppStart always requests data.
     */
    private long                _timeLastSendServerData = 0;
    
    /**
     * Number of started and not yet stopped activities; the transitions 0 to 1 and 1 to 0 mark app
     * start and app stop.
     */
    private volatile int _activitiesCount; 
	/**
	 * Holds only the application context, so the static singleton never keeps an Activity alive
	 * through this field; instance() refuses to build without it.
	 */
	private static Context mAppContext = null;
	private final MRGSActivityStack mActivityStack = new MRGSActivityStack();
    /**
     * Stays null until the first onAppStart background task finishes, and the task uses this to
     * tell a clean process start from a later resume.
     */
    private Object mCleanStart = null;
    
    private MRGSAppsFlyer			_appFly = null;
    private MRGSGoogleAnalytics		_ga = null;
    private MRGSFlurry				_flurry = null;
    private MRGSSamsungSDK			_samsungBilling = null;
    private MRGSMyTracker			_myTracker = null;
    private MRGSChartboost			_chartboost = null;
    private MRGSGoogleConversion	_googleConversion = null;
	private MRGSMyComSupport        _myComSupport = null;
    private MRGSGameCenter 			_gameCenter = null;
    private ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<MRGSAdvertImpl>();
    
    /**
     * Last "currentTime" value parsed from any server reply, 0 until the first reply carries one.
     */
    private int				_serverTime = 0;
    /**
     * The context exactly as passed to service(), which may be an Activity, unlike mAppContext;
     * purchase tracking, advert creation and crash handling use it.
     */
    private Context			_context = null;
    
    /**
     * Created in initHandler on the thread that calls service(), so delegate callbacks run on that
     * thread's Looper.
     */
    private Handler _handler = null;
    
	// настрйики из конфигурационнного файла
    static boolean			_debug = false;
    boolean					_locations = false;
    String					_pushNotifications = "";
    String 					_pushIcon = "ic_launcher";
    String 					_pushLargeIcon;
    boolean					_isTestDevice = false;
    boolean					_isCrashReports = false;
    String 					_billing = BILLING_GOOGLE;
    boolean                 _isAppActive = false;
    boolean					_isLocalPushEnabled = false;
	boolean					_useFirebase = false;
    String 					_utmSource = null;

	/**
	 * Watchdog started by watchAirApplicationState; the interval field, in seconds, is kept
	 * nonzero while a watch is requested so onStart can restart it.
	 */
	CountDownTimer _watchDogTimer = null;
	long _watchDogTimerInterval = 0;

    /**
     * Guarded by synchronizing on the list itself in each method that touches it.
     */
    private final List<ActivityResultListener> mResultListeners = new ArrayList<>();

    /**
     * Builds the tracker wrappers only; they stay inert until service() calls their init and
     * readFromBundle methods.
     */
    private MRGService() {
    	_appFly = new MRGSAppsFlyer();
    	_ga = new MRGSGoogleAnalytics();
    	_flurry = new MRGSFlurry();
    	_samsungBilling = new MRGSSamsungSDK();
    	_myTracker = new MRGSMyTracker();
        _chartboost = new MRGSChartboost();
        _googleConversion = new MRGSGoogleConversion();
		_myComSupport = new MRGSMyComSupport();
    }
	
	/**
	 * Needs setAppContext to have run first: otherwise it clears _instance and throws, so a later
	 * call can retry. On first creation it resets options, then applies the settings file, and
	 * service() later lays its Bundle over those values.
	 */
	public static synchronized MRGService instance() {
        if (_instance == null) {
            _instance = new MRGService();
            if (null != mAppContext) {
                _instance.resetOptions();
                {
                	// чтение файла конфигурации
                    MRGSSettings setting = new MRGSSettings();
                    if (setting.readSettingFile(mAppContext)) {
                        _instance.changeOptions(setting.getOptions());
                    } else {
                    	MRGSLog.error("Error in processing of file of settings!");
                    }
                }
            } else {
            	_instance = null;
            	throw new RuntimeException("MRGS app context is null! Maybe you did not call MRGService.setAppContext() in your Application class.");
            }
        }
        return _instance;
    }
	
	/**
	 * A null context is logged and ignored, which leaves any earlier context in place.
	 */
	public static void setAppContext(Context context) {
        if(null != context) {
            // храним только ApplicationContext
            mAppContext = context.getApplicationContext();
        } else {
        	MRGSLog.error("setAppContext value is null!!!");
        }
    }
	
	public static Context getAppContext() {
        return mAppContext;
    }
	
	public Activity getCurrentActivity() {
    	return mActivityStack.peek();
    }
	
	public static boolean getIsRunService() {
    	return _isRun;
    }
	
	@Deprecated
	public Context getContext() {
		return _context;
	}

	/**
	 * <p>
	 * Returns a collection of external sdk to communicate with.
	 */
	List<MRGSExtSDK> getExtsSDK() {
		// A new list is built on each call, in a fixed order, including the settings reader of
		// MRGSAdvertising next to the instance's own wrappers.
		final LinkedList<MRGSExtSDK> list = new LinkedList<MRGSExtSDK>();
		list.add(_appFly);
		list.add(_ga);
		list.add(MRGSAdvertising.getSettingsReader());
		list.add(_flurry);
		list.add(_samsungBilling);
		list.add(_myTracker);
        list.add(_chartboost);
        list.add(_googleConversion);
		list.add(_myComSupport);
		return list;
	}

	public static void service(Context context, MRGSServerData.MRGSServerDataDelegate loadDelegate, String appId, String secret) {
		service(context, loadDelegate, appId, secret, null);
	}

	public static void service(Context context, MRGSServerData.MRGSServerDataDelegate loadDelegate, String appId, String secret, Bundle options) {
		service(context, loadDelegate, appId, secret, options, null);
	}
	
	/**
	 * Steps run in a fixed order: options must be applied before the wrappers read them in init,
	 * the Handler must exist before replies arrive, and _isRun must be true before
	 * createMRGSAdvertising, which would otherwise throw. An empty or null appId or secret stops
	 * it after the context and instance are prepared but before _isRun is set.
	 */
	public static void service(Context context, MRGSServerData.MRGSServerDataDelegate loadDelegate, String appId, String secret, Bundle options, Bundle sdkBundle) {
		final long startTime = System.currentTimeMillis();
        MRGSLog.function();
        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", MRGSVersion.FRAMEWORK_VERSION, MRGSVersion.FRAMEWORK_BUILD));
        // A new session id is made on every call, even when the argument check below then fails.
        MRGS.generateSessionId();
        setAppContext(context.getApplicationContext());
        instance(); // подготоваливаем сервис
        if (null != _instance) {
	        if (null == appId || appId.equals("") || null == secret || secret.length() == 0) {
	        	MRGSLog.error("error initialization MRGService, invalide params");
	        	return;
	        }
	        
        	_instance._context = context;
        	_loadDelegate = loadDelegate;
        	
            MRGSApplication.instance().setAppId(appId);
            MRGSApplication.instance().setAppSecret(secret);

            // проверяем разрешения читаем настройки
            _instance._locations = MRGS.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    || MRGS.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Bundle values override the settings file read in instance(); a null Bundle keeps the
            // file values.
            _instance.changeOptions(options);
			_instance.setExternalSDKs(sdkBundle);
            _instance.initHandler();
            
            MRGSCrashReports.subscribe(Thread.currentThread());
        	MRGSLog.v("initialization MRGService!");
			// Both checks throw RuntimeException, aborting start-up before _isRun is set: a
			// version mismatch always, a missing multipart HTTP class only in debug mode.
			checkMRGServiceDependencies();
        	checkRequiredLibraries();
            _isRun = true;

            _instance._ga.init(context);
            _instance._appFly.init(context);
            _instance._flurry.init(context);
            _instance._myTracker.init(context);
            _instance._chartboost.init(context);
            _instance._googleConversion.init(context);
            
            try {
				// Creates the default advert at index 0, which getMRGSAdvertising,
				// saveCrashedCampaign and crashPiligrim later rely on.
				_instance.createMRGSAdvertising(false);
			} catch (MRGServiceNotInitializedException e) {
				MRGSLog.error("Service not initialized! ", e);
			}

            _instance._gameCenter = new MRGSGameCenter(context);
            // Registers this instance as the transfer delegate, so uploadFinished and uploadFailed
            // receive every server reply from here on.
            MRGSTransferManager.run(_instance);
            
            // проверяем на наличие информации для tracking
            _instance.trackSource(context);
            
            MRGSGDPRImpl gdpr = (MRGSGDPRImpl) MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
            gdpr.resendUserAcceptedAgreement(context);
        } else {
        	MRGSLog.v("error initialization MRGService!");
        }
        MRGSLog.v("[TIMING] MRGS.service() took " + String.valueOf(System.currentTimeMillis() - startTime) + " ms");
	}
	
	/**
	 * Sends the install source once per install: the MRGSIsSourceSent flag is set only in
	 * uploadFinished when the server answers OK to a request marked VENDOR, so until then each
	 * service() call queues it again.
	 */
	private void trackSource(Context context) {
		boolean sourceAlreadySent = MRGS.getUserDefaults("MRGSIsSourceSent", false);
		if (sourceAlreadySent)
			return;
		
		String sourceLink = null;

        // A non-empty utmSource option wins; otherwise the source is looked up as a string
        // resource in the vendor package, keyed by this app's package name.
        if (null != _utmSource && _utmSource.length() > 0) {
            sourceLink = _utmSource;
        } else {
            // проверка на целевое приложение
            try {
                Context sourceAppContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME, Context.CONTEXT_RESTRICTED);
                String currentPackageName = context.getPackageName();

                //создаем ключ человека который дал на установку
                int linkId = sourceAppContext.getResources().getIdentifier(currentPackageName, "string", sourceAppContext.getPackageName());

                // getIdentifier returns 0 when no such string exists, so a missing entry leaves
                // sourceLink null and nothing is sent.
                if (linkId > 0) {
                    sourceLink = sourceAppContext.getResources().getString(linkId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MRGSLog.v(String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME));
            }
        }

		if (null != sourceLink && sourceLink.length() > 0) {

			MRGSMap GET = new MRGSMap("action", "Tracking");
			MRGSMap POST = new MRGSMap("tracking", new MRGSMap("utm_source", sourceLink));
			// VENDOR marks the request so that the reply handler can tell a vendor source from a
			// plain referrer and set MRGSIsSourceSent.
			MRGSMap SP = new MRGSMap("SEND_NOW", true).addObject("VENDOR", true);
			
			MRGSMap params2Send = new MRGSMap();
			params2Send.put("GET", GET);
			params2Send.put("POST", POST);
			params2Send.put("SENDING_PARAMS", SP);
			MRGSTransferManager.addToSendingBuffer(params2Send);
            
            MRGS.setUserDefaults("MRGSUtmSource", sourceLink);
            MRGSBroadcastReceiver.onVendorReceive(context, sourceLink);
		}
	}

	// запускает отображение пуш-уведомлений
	public void initPush(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
		// Does nothing unless a delegate is given and the pushNotifications option is non-empty;
		// any pending notification action is tracked and cleared before the handler service
		// starts.
		if ((null != delegate) && !_pushNotifications.equals("")) {
			MRGSLog.v("MRGSPushNotificationHandler.runService - " + _pushNotifications);

			if (MRGSGCMImpl.hasPendingNotificationAction()) {
				long msgId = MRGSGCMImpl.getPendingNotificationAction();
				MRGSGCMImpl.removePendingNotificationAction();
				MRGSGCMImpl.trackNotificationReceive(msgId);
			}

			MRGSPushNotificationHandler.setDelegate(delegate);
			MRGSPushNotificationHandler.runService(_pushNotifications);
		}
	}
	
	/**
	 * Same flow as initPush, for the extended delegate type.
	 */
	public void initPushEx(MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
		if ((null != delegate) && !_pushNotifications.equals("")) {
			MRGSLog.v("MRGSPushNotificationHandler.runService - " + _pushNotifications);

			if (MRGSGCMImpl.hasPendingNotificationAction()) {
				long msgId = MRGSGCMImpl.getPendingNotificationAction();
				MRGSGCMImpl.removePendingNotificationAction();
				MRGSGCMImpl.trackNotificationReceive(msgId);
			}

			MRGSPushNotificationHandler.setDelegate(delegate);
			MRGSPushNotificationHandler.runService(_pushNotifications);
		}
	}

    /**
     * Return MRGS implementation of SharedPreferences.
     * @param name Name of prefs.
     * @return MRGSSharedPreferences object.
     */
    public static SharedPreferences getSharedPreferences(String name) {
        return new MRGSSharedPreferences(mAppContext, name);
    }

    
    /**
     * Each branch returns true only when the Message carries an MRGSMap; anything else returns
     * false. The callback calls _loadDelegate without a null check, so replies are only posted
     * while a delegate is set, as uploadFinished checks.
     */
    private void initHandler() {
    	Handler.Callback callback = new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				int type = msg.arg1;
				
				if (type == HANDLER_TYPE_SERVER_DATA) {
					Object obj = msg.obj;
					if (obj != null && obj instanceof MRGSMap) {
				    	MRGSMap clientData = (MRGSMap)obj;
				    	_loadDelegate.loadServerDataDidFinished(clientData);
				    	return true;
					}
				} else if (type == HANDLER_TYPE_SERVER_PROMOBANNER) {
					Object obj = msg.obj;
					if (obj != null && obj instanceof MRGSMap) {
				    	MRGSMap clientData = (MRGSMap)obj;
				    	_loadDelegate.loadPromoBannersDidFinished(clientData);
				    	return true;
					}
				}
				return false;
			}
		};
		
		_handler = new Handler(callback);
    }
    
	// ---------------------------------------------------------
			
	boolean checkRefferer() {
		// Queues stored referrer params as a Tracking request and returns true; it returns false
		// without a context, with no params, or when the "_mrgs_removed" marker is present. The
		// params are cleared only after the server answers OK.
		if (_context != null) {
			Map<String, String> map = MRGSBroadcastReceiver.retrieveReferralParams();
			MRGSMap params = new MRGSMap();
			params.putAll(map);

			if (params.size() > 0) {
				if (params.containsKey("_mrgs_removed")) return false;

				MRGSMap GET = new MRGSMap("action", "Tracking");
				MRGSMap POST = new MRGSMap("tracking", params);
				MRGSMap SP = new MRGSMap("SEND_NOW", true);
				
				MRGSMap params2Send = new MRGSMap();
				params2Send.put("GET", GET);
				params2Send.put("POST", POST);
				params2Send.put("SENDING_PARAMS", SP);
				MRGSTransferManager.addToSendingBuffer(params2Send);
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets only debug, locations, push, test-device and crash-report settings; billing, icons
	 * and the remaining options keep their current values.
	 */
	private void resetOptions() {
		MRGSLog.function();
		_debug = false;
		_locations = false;
		_pushNotifications = "";
		_isTestDevice = false;
		_isCrashReports = false;
	}

	/**
	 * Only keys present in the Bundle change a setting. Values read through casts must have that
	 * type: a "debug" entry holding a String would throw ClassCastException. If pushIcon ends up
	 * null or empty, the app's launcher icon resource name is used instead.
	 */
	private void changeOptions(Bundle options) {
		MRGSLog.function();
		if (null == options)
			return;

		if (options.containsKey("debug"))
			_debug = (Boolean) options.get("debug");
		if (options.containsKey("locations"))
			_locations = (Boolean) options.get("locations");
		if (options.containsKey("pushNotifications"))
			_pushNotifications = (String) options.get("pushNotifications");
		if (options.containsKey("pushIcon"))
			_pushIcon = (String) options.get("pushIcon");
		if (options.containsKey("pushLargeIcon"))
			_pushLargeIcon = (String) options.get("pushLargeIcon");
		if (options.containsKey("testDevice"))
			_isTestDevice = (Boolean) options.get("testDevice");
		if (options.containsKey("crashReports"))
			_isCrashReports = (Boolean) options.get("crashReports");
		if (options.containsKey("billing"))
			_billing = (String) options.get("billing");
		if (options.containsKey("localPushNotifications"))
			_isLocalPushEnabled = options.getBoolean("localPushNotifications");
		if (options.containsKey("utmSource"))
			_utmSource = options.getString("utmSource");
		if (options.containsKey("firebase"))
			_useFirebase = (Boolean) options.get("firebase");

		// Ties the reflection helper's exception mode to the debug flag after every options
		// update.
		MRGSReflection.THROW_EXCEPTIONS = _debug;

		if (_pushIcon == null || _pushIcon.length() == 0) {
            int icon = mAppContext.getApplicationInfo().icon;
            _pushIcon = mAppContext.getResources().getResourceEntryName(icon);
		}
	}

	/**
	 * Each external SDK reads the nested Bundle stored under its own getSdkName() key; SDKs
	 * without a key keep their defaults.
	 */
	private void setExternalSDKs(Bundle sdkBundle) {
		if (sdkBundle == null)
			return;

		List<MRGSExtSDK> sdkList = getExtsSDK();
		for (MRGSExtSDK sdk : sdkList) {
			if (sdkBundle.containsKey(sdk.getSdkName())) {
				sdk.readFromBundle(sdkBundle.getBundle(sdk.getSdkName()));
			}
		}
	}

    private static void checkRequiredLibraries() {
        if (_debug) {
            try {
                Class.forName("org.apache.http.entity.mime.MIME");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(
                        "PLEASE, ADD ALL REQUIRED LIBRARIES TO YOU PROJECT - Http Mime");
            }
        }
    }

	private static void checkMRGServiceDependencies() {
		if (!MRGSDependenciesChecker.hasSameVersion(MRGSVersion.FRAMEWORK_VERSION)) {
			throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
		}
    }

	public int getServerTime() {
		return _serverTime;
	}

	@Override
	public void uploadFinished(String loadData, MRGSMap originalParams) {
		MRGSLog.function();
		MRGSLog.v("loadData = " + loadData);
		MRGSMap arr = MRGSJson.mapWithString(loadData);

		if (arr != null) {
			Object action1 = arr.valueForKey("action");
			if (null == action1) return;
			
			String action = arr.valueForKey("action").toString();
			
			if (arr.containsKey("currentTime"))
				_serverTime = Integer.parseInt(arr.valueForKey("currentTime").toString());

			if (action.equals("createPromoCode") || action.equals("getAllPromoCodes")) {
				Object errorText = arr.valueForKey("errorText");
				if (errorText != null) {
					String error = errorText.toString();
					MRGSPromoCodes.instance().requestFail(error);
				} else {
					MRGSPromoCodes.instance().requestSuccess(arr);
				}
				return;
			} else if (action.equals("Tracking") && arr.containsKey("response") && arr.get("response").equals("OK")) {
				MRGSBroadcastReceiver.removeReferralParams();
				MRGS.setUserDefaults("MRGSIsRefferChecked", true);
				
				Object isV = originalParams.getFromPath("SENDING_PARAMS", "VENDOR");
				boolean isVendor = isV != null ? (Boolean)isV : false;
				if (isVendor) {
					MRGS.setUserDefaults("MRGSIsSourceSent", true);
				}
			}

			if (action.equals("iuas_get_gamecenter") && arr.containsKey("response") && _gameCenter != null) {
				Object o = arr.get("response");
				if (o != null && o instanceof MRGSMap) {					
					_gameCenter.getDataProvider().proceedData((MRGSMap)arr.get("response"));
				}				
			}
			
			// The advertisingid from the original request picks the advert by its list index; a
			// missing, non-Integer or out-of-range id falls back to index 0, so id 5 with three
			// adverts uses the first one.
			if (action.equals("iuas_check_campaign") || action.equals("iuas_test_campaign")) {
				if (arr.containsKey("response") && _mrgsAdverts.size() > 0) {
					MRGSAdvertImpl advert = _mrgsAdverts.get(0);
					
					Object id = originalParams.getFromPath("SENDING_PARAMS", "advertisingid");
					if (id != null && id instanceof Integer) {
						int advId = (Integer) id;
						if (advId < _mrgsAdverts.size()) {
							advert = _mrgsAdverts.get(advId);
						}
					}

					boolean sliderData = arr.containsKey("response_type") && arr.get("response_type").equals("roller");
					Object o = arr.get("response");
					if (o != null && o instanceof MRGSMap) {					
						advert.processContentCheck((MRGSMap)arr.get("response"), sliderData);
					}
				}
				
				// A test flag can only switch debug on; debug is not switched off here.
				if (arr.containsKey("isTest")) {
					String s = (String)arr.get("isTest");
					_debug = _debug || s.equals("1");
				}				
			}
			
			if (action.equals("BankCheckReceipt")) {
				if (MRGSBilling.isInstantiated()) {
					// Requests flagged PAYMENT_STAT_ONLY get no billing callback; other replies
					// report failure or success with the "sq" value, or an empty string when it is
					// absent.
					Object statOnlyO = originalParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
					boolean statOnly = statOnlyO != null ? (Boolean)statOnlyO : false;
					if (!statOnly)
					{
						Object error = arr.valueForKey("errorText");
						Object sq = arr.valueForKey("sq");
						
						if (error != null) {
							String errorText = error.toString();
							MRGSBilling.instance().requestFail("[SrvAns]" + errorText, sq != null ? sq.toString() : "", originalParams);
						} else {
							MRGSBilling.instance().requestSuccess(arr.valueForKey("response").toString(), sq != null ? sq.toString() : "", originalParams);
						}
					}
				}
				return;
			}
			
			
			Object errorText = arr.valueForKey("errorText");
			if (errorText != null) {
				String error = errorText.toString();
				MRGSLog.v("action = " + action);
				MRGSLog.v("errorText = " + error);
				return;
			}
			
			
			// Client data goes through _handler rather than straight to the delegate, so the
			// delegate runs on the Looper thread of service() instead of the transfer thread.
			if (action.equals("ServerData")) {
				if (_loadDelegate != null) {
					if (arr != null) {
						MRGSMap dict = (MRGSMap)arr.valueForKey("response");
						
						if (dict != null)
						{
							MRGSMap clientData = (MRGSMap)dict.valueForKey("client");
				    			
							if (clientData != null)
							{
								Message msg = new Message();
								msg.arg1 = HANDLER_TYPE_SERVER_DATA;
								msg.obj = clientData;
								_handler.sendMessage(msg);
				    		}
						}
					}
				} else {
					MRGSLog.error("_loadDelegate is null");
				}
			} else if (action.equals("PromoBanners")) {
				if (_loadDelegate != null) {
					MRGSMap dict = (MRGSMap)arr.valueForKey("response");
						
					MRGSMap clientData = (MRGSMap)dict.valueForKey("client");
				    			
					if (clientData != null)
					{
						Message msg = new Message();
						msg.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
						msg.obj = clientData;
						_handler.sendMessage(msg);
				    }
				} else {
					MRGSLog.error("_loadDelegate is null");
				}
			}
		}
	}

	@Override
	public void uploadFailed(MRGSMap item, String error, MRGSMap originalParams) {
		MRGSLog.error("uploadFailed error = " + error);
		
		if (item != null) {
			Object paramsObj = item.valueForKey("params");
			if (paramsObj != null) {
				MRGSMap params = (MRGSMap) paramsObj;
				
				Object getObj = params.valueForKey("GET");
				if (getObj != null) {
					MRGSMap GET = (MRGSMap)getObj;
					
					String action = (String)GET.valueForKey("action");
					
					MRGSLog.error("action = " + action + " uploadFailed error = " + error);
					
					if ((action.equals("BankCheckReceipt") || action.equals("BankFinishReceipt")) && MRGSBilling.isInstantiated()) {
						MRGSPayLog.log("uploadFailed", action + " - " + error);
						if (error != null)
						{
							MRGSBilling.instance().requestFail("[NetProblem] " + action + " - " + error, null, originalParams);
						}
					}
				}
			}
		}
	}

    /**
     * Send cookies to server.
     * @param cookies list of cookies from cookies framework
     */
    public static void mmCookieSend(String[] cookies) {
        // Cookies are keyed by their array index as strings, "0", "1", and so on, keeping their
        // order in the POST body.
        MRGSMap cookies_array = new MRGSMap();
        for (int i = 0; i < cookies.length; i++) {
            cookies_array.addObject("" + i, cookies[i]);
        }

        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "mmCookieSend"));
        params2Send.put("POST", new MRGSMap("cookie", cookies_array));
        MRGSMap setting = new MRGSMap();
        setting.put("SEND_NOW", true);
        setting.put("SECURE", true);
        params2Send.put("SENDING_PARAMS", setting);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    /**
	 * Send exception to server. Reason string used by default "UserException".
	 * @param description - exception description
	 */
	public static void sendHandleException(String description) {
		sendHandleException(description, "UserException");
	}

    /**
     * Send exception to server.
     *
     * @param description - exception description.
     * @param reason - exception reason.
     */
	public static void sendHandleException(String description, String reason) {
    	MRGSMap params2Send = new MRGSMap();
		params2Send.put("GET", new MRGSMap("action", "HandleException"));
		MRGSMap post = new MRGSMap();
		post.put("Description", description);
		post.put("Reason", reason);
		params2Send.put("POST", post);
		MRGSTransferManager.addToSendingBuffer(params2Send);
	}

    /**
     * Mark user as cheater on server.
     *
     * @param want - value that user wants.
     * @param have - value that user has.
     */
	public static void markUserAsCheater(int want, int have) {
		markUserAsCheater(want, have, null);
	}

    /**
     * Mark user as cheater on server.
     *
     * @param want - value that user wants.
     * @param have - value that user has.
     * @param comment - optional comment.
     */
	public static void markUserAsCheater(int want, int have, String comment) {
		// The comment key is added only when comment is non-null.
		MRGSMap params2Send = new MRGSMap();
		MRGSMap params = new MRGSMap();
		params.addObject("want", want);
		params.addObject("have", have);
		
		if (comment != null) {
			params.addObject("comment", comment);
		}
		params2Send.put("GET", new MRGSMap("action", "userCheater"));
		params2Send.put("POST", new MRGSMap("params", params));
		
		MRGSTransferManager.addToSendingBuffer(params2Send);
	}
	
	/**
	 * Ignored until service() has run. A repeated start of the activity already on top of the
	 * stack returns before the count changes, so it cannot count one activity twice.
	 */
	public void onStart(Activity activity) {
		if (getIsRunService()) {
            Activity last = mActivityStack.peek();
            if (last != null && last.equals(activity)) {
                MRGSLog.vp("MRGService.onStart() trying to call onStart for previous Activity");
                return;
            }

            long startTime = System.currentTimeMillis();
            MRGSLog.function();
            MRGSLog.v(activity.getClass().getName() + ".onStart()");
            mActivityStack.push(activity);

            // Checked before the increment at the end, so only the 0 to 1 transition starts the
            // app session.
            if (_activitiesCount == 0) {
                onAppStart(activity);
            }

            if (MRGSBilling.isInstantiated()) {
                MRGSBilling.instance().onResume();
            }

			// Restarts the watchdog with the last requested interval each time an activity starts;
			// the last activity's onStop cancels it, so time spent in background is not counted.
			watchAirApplicationStateIfNeeded();

			_ga.onStart(activity);
            _flurry.onStart(activity);
            _chartboost.onStart(activity);
			_myTracker.onStart(activity);
			_googleConversion.enableAutomatedUsageReporting();
            _activitiesCount++;
            MRGSLog.v("[TIMING] MRGS.onStart() took " + String.valueOf(System.currentTimeMillis() - startTime) + " ms");
		} else {
            MRGSLog.error("MRGService.OnStart called before service init!");
		}
	}
	
	/**
	 * With A and B started the count is 2; stopping A leaves 1, and stopping B cancels the
	 * watchdog while the count is still 1, then drops it to 0 and calls onAppStop.
	 */
	public void onStop(Activity activity) {
		if (getIsRunService()) {
			MRGSLog.v(activity.getClass().getName() + ".onStop()");
            mActivityStack.pop(activity);

			if (_activitiesCount == 1) stopWatchAirApplication();

			_ga.onStop(activity);
            _flurry.onStop(activity);
			_chartboost.onStop(activity);
			_myTracker.onStop(activity);
            _activitiesCount--;
            if (_activitiesCount == 0) {
                onAppStop();
            }
		} else {
            MRGSLog.error("MRGService.OnStop called before service init!");
		}
	}
	
	private void onAppStart(Activity activity) {
		MRGSLog.v("App is starting");

		_isAppActive = true;

        // пытаемся отправить сообщения сразу
        MRGSTransferManager.onResume();

        // начинаем учитывать сессию
        MRGSApplication.instance().startSession();

		_ga.startSession(activity);

        if (_locations) MRGSLocationService.instance().onResume();

        // решаем нужно ли запрашивать данные сервера и запрашиваем если нужно
        long unixTime = MRGS.timeUnix();
		// Server data is reloaded only when more than 180 timeUnix units have passed: last 1000
		// and now 1100 gives a diff of 100, so nothing is sent; now 1200 gives 200, so it reloads.
		long diffTime = unixTime - _timeLastSendServerData;

		MRGSLog.v("diffTime = " + diffTime);

		if (diffTime > 180) {
			_timeLastSendServerData = unixTime;
			MRGSServerData.instance().loadData();
		}

		MRGSUsers.instance().onResume();

        // Clears grouped notifications when remote push is configured or local push is enabled.
        if ((null != _pushNotifications && _pushNotifications.length() > 0) || _isLocalPushEnabled) {
        	MRGSPushNotificationGrouping.instance(activity.getApplicationContext()).clearAll(activity);
        }

        // Registration runs off the calling thread; a first registration counts as a registered
        // run, and otherwise mCleanStart tells the first start in this instance from later
        // resumes.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (MRGSApplication.instance().registerApplication()) {
                    MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_REG_OBJECT);
                    _instance._googleConversion.trackFirstRun();
                } else {
                	if (MRGSApplication.instance().isEffectiveRegistration()){
                		_instance._googleConversion.trackEffectiveRegistration();
                	}
                	
                    if (null == mCleanStart) {
                        MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_CLEAN_START_OBJECT);
                    } else {
                        MRGSMetrics.addMetric(MRGSMetrics.APP_RUN, 1, 0, MRGSMetrics.APP_RUN_RESUME_OBJECT);
                    }
                }
                mCleanStart = new Object();
            }
        });
	}
	
	/**
	 * Called when the last activity stops; it ends the session, pauses transfers, location and
	 * users, then marks the app inactive.
	 */
	private void onAppStop() {
		MRGSLog.v("App is closing");

		MRGSDevice.instance().updateHwMemoryUse();

		// заканчиваем учитывать сессию
		MRGSApplication.instance().endSession();

        MRGSTransferManager.onPause();
        
        if (_locations)	MRGSLocationService.instance().onPause();

        MRGSUsers.instance().onPause();

        // индикаторы приложения
        _isAppActive = false;
	}
	
	/**
	 * Requires micro-unit price, currency code and type in the item's dictionary, or returns
	 * silently. A price of 2990000 micros becomes 2.99. Any Throwable from the trackers is caught
	 * and logged, so purchase tracking cannot break the caller.
	 */
	void purchaseInfo(MRGSPurchaseItem item) {
		try {
			if (null == item || null == item.dictionary) {
				return;
			}
			
			Object oamount = item.dictionary.get("price_amount_micros");
			Object ocode = item.dictionary.get("price_currency_code");
			Object otype = item.dictionary.get("type");
			
            if (null == oamount || null == ocode || null == otype) {
            	return;
            }

            double amount = Double.valueOf(oamount.toString());
    		amount *= 0.000001;
    		String code = ocode.toString();
            String type = otype.toString();
    		
    		_ga.purchaseInfo(item.transactionId, amount, code, type, item.sku, item.title);
    		_appFly.sendPurchase(_context, amount, code);
            _googleConversion.trackPurchase();

            Map<String, String> params = new HashMap<>();
            params.put("price", "" + amount);
            params.put("currency", code);
            params.put("sku", item.sku);
            params.put("title", item.title);
            _flurry.addPayEvent("MRGSpurchase", params);
		} catch (Throwable ex) {
			MRGSLog.error("Fail to track purchase info", ex);
		}
	}

    /**
     * The currencyUnit argument is replaced with "USD", so every tracker gets usdPrice in USD
     * whatever was passed.
     */
    void purchaseInfoSamsung(MRGSPurchaseItem item, String currencyUnit, double usdPrice) {
        if (null == item) {
            return;
        }

        currencyUnit = "USD";
        _ga.purchaseInfo(item.transactionId, usdPrice, currencyUnit, item.type, item.sku, item.title);
        _appFly.sendPurchase(_context, usdPrice, currencyUnit);

        Map<String, String> params = new HashMap<>();
        params.put("price", "" + usdPrice);
        params.put("currency", currencyUnit);
        params.put("sku", item.sku);
        params.put("title", item.title);
        _flurry.addPayEvent("MRGSpurchase", params);
    }

    /**
     * Logs the crash together with the stacks of all threads. If the trace mentions MRGSAdvert,
     * the first advert's campaign is saved as crashed. The HandleException report is queued, with
     * SEND_NOW false, only when crash reports are on or an advert was involved, and it goes to the
     * two trackers only when crash reports are on and a context exists.
     */
    static void exception(Thread thread, Throwable e) {
		// log the exception
		final String exception = "[UncaughtException] " + e.getLocalizedMessage();
		MRGSLog.error(exception, e);
		// get stacks of all threads
		MRGSMap otherThreadsMap = new MRGSMap();
		Map<Thread,StackTraceElement[]> otherThreadsInfo = Thread.getAllStackTraces();
		
		Set<Thread> threadsSet = otherThreadsInfo.keySet();
		for (Thread curThread : threadsSet) {
			// Строим stackTrace в виде строки
			String stackTraceString="";
			for(StackTraceElement element:curThread.getStackTrace())
				stackTraceString += element + "\n";
			// Создаем словарь с информацией о потоке
			MRGSMap threadStateMap = new MRGSMap();
			threadStateMap.addObject("name",curThread.getName());
			threadStateMap.addObject("priority",curThread.getPriority());
			threadStateMap.addObject("state",curThread.getState().toString());
			threadStateMap.addObject("stackTrace",stackTraceString);
			// Добавляем в общий словарь
			otherThreadsMap.addObject(curThread.getName(), threadStateMap);
		}
		MRGSLog.v(otherThreadsMap.toString());
		
		// send "HandleExceptin" to server
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		
		String traceString = errors.toString();				
		boolean advertisingFound = traceString.contains("MRGSAdvert"); 
		if (advertisingFound) {	
			if (_instance != null && _instance._context != null) _instance.saveCrashedCampaign();
		}
		
		MRGSMap exceptionParams = new MRGSMap();
		exceptionParams.addObject("ExceptionReason", e.getMessage());
		exceptionParams.addObject("ExceptionBacktrace", errors.toString());
		exceptionParams.addObject("threadName", thread.getName());
		exceptionParams.addObject("threadPriority", thread.getPriority());
		exceptionParams.addObject("threadState", thread.getState().toString());
		exceptionParams.addObject("otherThreads",otherThreadsMap);
		exceptionParams.addObject("Reason", "UncaughtException");


		MRGSMap GET = new MRGSMap("action", "HandleException");
		MRGSMap POST = exceptionParams;
		MRGSMap SP = new MRGSMap("SEND_NOW", false);
		
		MRGSMap params2Send = new MRGSMap();
		params2Send.put("GET", GET);
		params2Send.put("POST", POST);
		params2Send.put("SENDING_PARAMS", SP);
		if(_instance._isCrashReports || advertisingFound) 
			MRGSTransferManager.addToSendingBuffer(params2Send);

		if (_instance != null && _instance._context != null && _instance._isCrashReports) {
			_instance._ga.sendException(_instance._context, thread.getName(), e);
			_instance._flurry.onError("UncaughtException", thread.getName(), e);
		}
	}

	public void sendGAEvent(String category, String action, String label, Long value) {
		_ga.event(category, action, label, value);
	}

	public void sendGAScreen(String screenName) {
		_ga.screen(screenName);
	}

	public void sendGASocEvent(String network, String action, String target) {
		_ga.socEvent(network, action, target);
	}
	
	public void sendGATimings(String category, long interval, String name, String label) {
		_ga.timings(category, interval, name, label);
	}

	public void sendAFEvent(String eventName, String value) {
		_appFly.sendEvent(eventName, value);
	}

	public void flurryEvent(String event) {
		_flurry.addEvent(event);
	}

	public void flurryEvent(String event, Map<String, String> params) {
		_flurry.addEvent(event, params);
	}

	public void flurryEventStart(String event, Map<String, String> params) {
		_flurry.addEvent(event, params, true);
	}

	public void flurryEventStop(String event) {
		_flurry.stopEvent(event);
	}

	public void flurryEventStop(String event, Map<String, String> params) {
		_flurry.stopEvent(event, params);
	}

	/**
	 * The interval is in seconds and is stored before the lock is taken. A tick interval longer
	 * than the whole countdown leaves onTick no part; on finish an air log is sent and the
	 * interval is reset to 0, so later onStart calls stop restarting the watch.
	 */
	public void watchAirApplicationState(final long interval) {
		MRGSLog.function();
		MRGSLog.d(String.format("MRGS watchAirApplicationState (%d)", interval));

		_watchDogTimerInterval = interval;

		synchronized (this) {
			if (_watchDogTimer != null)
				_watchDogTimer.cancel();
			_watchDogTimer = new CountDownTimer(
					TimeUnit.SECONDS.toMillis(interval),
					TimeUnit.SECONDS.toMillis(interval) + 1) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					MRGSAirLog.instance().sendToServer("No callback after "
							+ _watchDogTimerInterval + " seconds");
					_watchDogTimerInterval = 0;
					_watchDogTimer = null;
				}
			}.start();
		}
	}

	/**
	 * Cancels the timer but keeps the interval, so the next onStart restarts a full-length watch.
	 */
	private void stopWatchAirApplication() {
		synchronized (this) {
			if (_watchDogTimer != null && _watchDogTimerInterval > 0) {
				_watchDogTimer.cancel();
			}
		}
	}

	/**
	 * Calls watchAirApplicationState while holding the monitor on this; the nested synchronized
	 * block re-enters the same lock.
	 */
	private void watchAirApplicationStateIfNeeded() {
		synchronized (this) {
			if (_watchDogTimerInterval > 0) {
				watchAirApplicationState(_watchDogTimerInterval);
			}
		}
	}
	
	/**
	 * Each advert's constructor receives its position in the list, the same index that campaign
	 * replies use through advertisingid.
	 */
	public MRGSAdvert createMRGSAdvertising(boolean onlyVideo) throws MRGServiceNotInitializedException {
		if (!_isRun) throw new MRGServiceNotInitializedException();
		
		_mrgsAdverts.add(new MRGSAdvertImpl(_context, onlyVideo, true, _mrgsAdverts.size()));
		return _mrgsAdverts.get(_mrgsAdverts.size() - 1);
	}
	
	/**
	 * Index 0 exists once service() has passed its argument check, because service() creates it
	 * there.
	 */
	public MRGSAdvert getMRGSAdvertising() throws MRGServiceNotInitializedException {
		if (!_isRun) throw new MRGServiceNotInitializedException();
		
		return _mrgsAdverts.get(0);
	}
	
	private void saveCrashedCampaign() {
		if (_mrgsAdverts.size() > 0) {
			MRGSAdvertImpl advert = _mrgsAdverts.get(0);
			if (advert != null) advert.saveCampaignCrashed();
		}
	}
	
	/**
	 * Acts only on the first advert, if any.
	 */
	public void crashPiligrim() {
		if (_mrgsAdverts.size() > 0) {
			MRGSAdvertImpl advert = _mrgsAdverts.get(0);
			if (advert != null) advert.crashMe();
		}
	}
	
	public MRGSGameCenter getGameCenter() {
		return _gameCenter;
	}

    /**
     * Do not call, internal MRGS method.
     *
     * @param activity - activity instance.
     * @param requestCode - request code from caller.
     * @param resultCode - result code.
     * @param data - activity data.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode,
                                              Intent data) {
        // Goes through instance(), so it throws when no application context has been set.
        instance().onActivityRes(activity, requestCode, resultCode, data);
    }

    private void onActivityRes(Activity activity, int requestCode, int resultCode, Intent data) {
        MRGSLog.v(String.format("MRGService.onActivityResult(%s, %d, %d, %s)",
                activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));
        synchronized (mResultListeners) {
            // Listeners run on a copy, so a listener that unregisters itself during the callback
            // does not change the list being iterated.
            List<ActivityResultListener> tmp = new ArrayList<ActivityResultListener>(mResultListeners);
            for (ActivityResultListener listener : tmp) {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    void registerResultListener(ActivityResultListener listener) {
        synchronized (mResultListeners) {
            // A listener already present is not added again, so it is notified only once per
            // result.
            if (!mResultListeners.contains(listener)) {
                mResultListeners.add(listener);
            }
        }
    }

    void unregisterResultListener(ActivityResultListener listener) {
        synchronized (mResultListeners) {
            mResultListeners.remove(listener);
        }
    }

    interface ActivityResultListener {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    public boolean isAppActive() {
    	return _isAppActive;
    }

	boolean useFirebase() {
		return _useFirebase;
	}

    MRGSAppsFlyer getAppFly() {
		return _appFly;
	}

	MRGSGoogleAnalytics getGA() {
		return _ga;
	}

	MRGSMyTracker getMyTracker() {
		return _myTracker;
	}

	MRGSGoogleConversion getGoogleConversion() {
		return _googleConversion;
	}

	MRGSSamsungSDK getSamsungSDK() {
		return _samsungBilling;
	}

	MRGSMyComSupport getMyComSupport() {
		return _myComSupport;
	}

}
