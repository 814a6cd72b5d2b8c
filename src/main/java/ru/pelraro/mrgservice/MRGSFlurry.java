/*
 * Adapts the Flurry analytics library by calling FlurryAgent through reflection, so the library
 * need only be present at runtime. setParam stores the application key, and init starts the agent
 * with whatever key it holds at that moment, so configuration must come first. The rest of the
 * setup (crash capture, logging, user id) runs once the device identifier arrives through a
 * callback. Session, error and event calls do nothing unless isEnable holds, which also requires
 * Android 2.3 or newer.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.Map;

class MRGSFlurry extends MRGSExtSDK {

	/**
	 * Flurry application key; it stays empty until setParam receives "applicationKey".
	 */
	private String _appKey;

	public MRGSFlurry() {
		super();
		_appKey = "";
	}

	@Override
	protected void setParam(String name, String val) {
		// Parameters with any other name are ignored.
		if (name.equals("applicationKey")) {
			this._appKey = val;
		}
	}

	@Override
	String getSdkName() {
		return "Flurry";
	}

	@Override
    void init(Context context) {
		super.init(context);
		// When disabled, nothing is initialized, and every later method is skipped by the same
		// check.
		if (isEnable()) {
            debug("Flurry init");

            // Enabling Flurry in configuration without the library on the classpath is treated as
            // a setup error and throws.
            if (!MRGSReflection.isClassExists("com.flurry.android.FlurryAgent")) {
				throw new RuntimeException("Flurry is enabled in MRGService.xml but JAR-library does not included");
            }

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "init", new Class<?>[] {Context.class, String.class}, context, this._appKey);

			// Runs when getOpenUDID delivers the device identifier. Flurry's own crash capture is
			// turned off, its logging follows isDebug, and the identifier becomes the user id.
			final MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
				@Override
				public void result(String openUDID) {
                    MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "setCaptureUncaughtExceptions", new Class<?>[] {boolean.class}, Boolean.valueOf(false));
                    MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "setLogEnabled", new Class<?>[] {boolean.class}, Boolean.valueOf(isDebug()));
                    MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "setLogEvents", new Class<?>[] {boolean.class}, Boolean.valueOf(isDebug()));
                    MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "setUserId", new Class<?>[] {String.class}, openUDID);
				}
			};
			MRGSDevice.instance().getOpenUDID(callback);
		}
	}

	@Override
	boolean isEnable() {
		// Example: on API level 8 this is false even when configuration enables Flurry, so every
		// method becomes a no-op.
		boolean versionOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		return super.isEnable() && versionOk;
	}

	/**
	 * The activity is passed as the Context for Flurry's session start; onStop ends the session
	 * the same way.
	 */
	void onStart(Activity activity) {
		if (this.isEnable()) {
            debug("Flurry onStart " + this._appKey);

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "onStartSession", new Class<?>[] {Context.class}, activity);
		}
	}

	void onStop(Activity activity) {
		if (this.isEnable()) {
            debug("Flurry onStop");

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "onEndSession", new Class<?>[] {Context.class}, activity);
		}
	}

    void onError(String errorId, String message, Throwable e) {
        if (this.isEnable()) {
            debug("Flurry onError");

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "onError", new Class<?>[] {String.class, String.class, Throwable.class}, errorId, message, e);
        }
    }

	void addEvent(String name) {
		if (this.isEnable()) {
            debug("Flurry onEvent " + name);

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "logEvent", new Class<?>[] {String.class}, name);
		}
	}

	void addEvent(String name, Map<String,String> params) {
		if (this.isEnable()) {
            debug("Flurry onEventWithParams " + name);

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "logEvent", new Class<?>[] {String.class, Map.class}, name, params);
		}
	}

	/**
	 * Payment events are logged as ordinary events under a prefixed name: "gold" becomes
	 * "pay_gold".
	 */
	void addPayEvent(String name, Map<String,String> params) {
		if (this.isEnable()) {
            debug("Flurry onPayEventWithParams " + name);

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "logEvent", new Class<?>[] {String.class, Map.class}, "pay_" + name, params);
		}
	}

	/**
	 * With timed true, the event stays open until stopEvent is called with the same name.
	 */
	void addEvent(String name, Map<String,String> params, boolean timed) {
		if (this.isEnable()) {
            debug("Flurry onEventWithParams " + name);

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "logEvent", new Class<?>[] {String.class, Map.class, boolean.class}, name, params, Boolean.valueOf(timed));
		}
	}

	void stopEvent(String name) {
		if (this.isEnable()) {
            debug("Flurry stopEvent " + name);

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "endTimedEvent", new Class<?>[] {String.class}, name);
		}
	}

	/**
	 * Ends a timed event and sends params along with the end call.
	 */
	void stopEvent(String name, Map<String,String> params) {
		if (this.isEnable()) {
            debug("Flurry stopEvent " + name);

            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "endTimedEvent", new Class<?>[] {String.class, Map.class}, name, params);
		}
	}
}
