/*
 * Connects AppsFlyer tracking without a compile-time dependency: every SDK call goes through
 * MRGSReflection by class and method name. setParam must supply app_key before init, which turns
 * on SDK logging in debug mode, starts tracking, logs the app launch, and sets the OpenUDID as
 * customer user id once it is ready. Later purchase, event and install-broadcast calls are
 * forwarded only while isEnable holds.
 */
package ru.pelraro.mrgservice;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Map;
import java.util.TreeMap;

class MRGSAppsFlyer extends MRGSExtSDK {

    /**
     * Stays "" when no "app_key" parameter was set, and that empty key is then passed to
     * startTracking.
     */
    private String  _appKey     = "";
    private Context _context    = null;

	/**
	 * Any key other than "app_key" is ignored.
	 */
	protected void setParam(String key, String val)	{
		if (key.equals("app_key")) {
			_appKey = val;
		}
	}
	
	@Override
	String getSdkName() {
		return "AppsFlyer";
	}
	
	@Override
	boolean isEnable() {
		// GINGERBREAD is API level 9.
		boolean sdk_ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		return super.isEnable() && sdk_ok;
	}
	
	@Override
	void init(Context context) {
        // The context is kept for sendEvent. init throws a RuntimeException when the SDK is
        // enabled but its class cannot be found.
        super.init(context);
        _context = context;
		if (isEnable()) {
            debug("init");
            if (!MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")) {
                throw new RuntimeException("AppsFlyer is enabled in MRGService.xml but JAR-library does not included");
            }

            if (isDebug()) {
                MRGSReflection.invokeDynamicMethod(getAppsFlyerPropertiesInstance(), "set", new Class[]{String.class, boolean.class}, "shouldLog", true);
                MRGSReflection.invokeDynamicMethod(getAppsFlyerPropertiesInstance(), "set", new Class[]{String.class, int.class}, "logLevel", 5);
            }
            
            MRGSReflection.invokeDynamicMethod(getAppsFlyerInstance(), "startTracking", new Class[]{Application.class, String.class},  context.getApplicationContext(), _appKey);
            MRGSReflection.invokeDynamicMethod(getAppsFlyerInstance(), "trackAppLaunch", new Class[]{Context.class, String.class},  context.getApplicationContext(), _appKey);

            // The OpenUDID arrives asynchronously, so the customer user id is set only once the
            // callback fires.
            MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
                @Override
                public void result(String udid) {
                    MRGSReflection.invokeDynamicMethod(getAppsFlyerInstance(), "setCustomerUserId", new Class[]{String.class}, udid);
                }
            };

            MRGSDevice.instance().getOpenUDID(callback);
		}
	}
	
	/**
	 * The singleton is looked up through reflection on every call and is not cached.
	 */
	Object getAppsFlyerInstance() {
        return MRGSReflection.invokeStaticMethodWithResult("com.appsflyer.AppsFlyerLib", "getInstance");
	}

    Object getAppsFlyerPropertiesInstance() {
        return MRGSReflection.invokeStaticMethodWithResult("com.appsflyer.AppsFlyerProperties", "getInstance");
    }
	
	/**
	 * Sends a "purchase" event with the amount under af_revenue and the currency under
	 * af_currency, using the passed context rather than the stored one.
	 */
	void sendPurchase(Context context, double amount, String currencyCode) {
		if(isEnable()) {
            debug("sendPurchase " + amount + " " + currencyCode);
            Map<String, Object> eventValue = new TreeMap<String, Object>();
            eventValue.put("af_currency", currencyCode);
            eventValue.put("af_revenue", amount);
            MRGSReflection.invokeDynamicMethod(getAppsFlyerInstance(), "trackEvent", new Class[] {Context.class,  String.class, Map.class},  context, "purchase", eventValue);
        }
	}
	
	void onReceive(Context context, Intent intent) {
		if (isEnable()) {
            debug("onReceive");
            // A new receiver instance is created for each broadcast, and the intent is handed to
            // it.
            MRGSReflection.Instance receiver = MRGSReflection.createInstance("com.appsflyer.SingleInstallBroadcastReceiver");
            receiver.invokeMethod("onReceive", new Class[] {Context.class,  Intent.class}, context, intent);
		}
	}

    /**
     * Uses the context stored by init; the data goes under af_param_1.
     */
    void sendEvent(String name, String data) {
        if (isEnable()) {
            debug("sendEvent " + name + " = " + data);
            Map<String, String> eventValue = new TreeMap<String, String>();
            eventValue.put("af_param_1", data);
            MRGSReflection.invokeDynamicMethod(getAppsFlyerInstance(), "trackEvent", new Class[] {Context.class,  String.class, Map.class},  _context, name, eventValue);
        }
    }
}
