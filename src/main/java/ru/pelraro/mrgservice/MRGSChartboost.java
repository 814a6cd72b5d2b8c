/*
 * Drives the Chartboost SDK only through reflection. appId and appSignature come from the
 * settings, init starts Chartboost with them, and onStart and onStop pass the activity through.
 * Each call does nothing unless the enable setting was "true".
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

/**
 * Wraps the Chartboost ad SDK purely by reflection, so the library is only needed at runtime when
 * enabled in config (settings appId and appSignature).
 */
class MRGSChartboost extends MRGSExtSDK {

	private static final String CHARTBOOST_CLASS = "com.chartboost.sdk.Chartboost";

	private String _appId = "";
	private String _appSignature = "";

	@Override
	protected void setParam(String name, String val) {
		if ("appId".equals(name)) {
			_appId = val;
		} else if ("appSignature".equals(name)) {
			_appSignature = val;
		}
	}

	@Override
	String getSdkName() {
		return "Chartboost";
	}

	@Override
	void init(Context context) {
		super.init(context);
		if (isEnable()) {
			debug("Chartboost init");

			// An enabled SDK that is missing from the classpath makes init fail with a
			// RuntimeException instead of being skipped.
			if (!MRGSReflection.isClassExists(CHARTBOOST_CLASS)) {
				throw new RuntimeException("Chartboost is enabled in MRGService.xml but JAR-library does not included");
			}

			// The explicit parameter types let the reflective lookup find startWithAppId(Context,
			// String, String); empty strings are passed when the settings lacked these values.
			MRGSReflection.invokeStaticMethod(CHARTBOOST_CLASS, "startWithAppId", new Class<?>[] {Context.class, String.class, String.class}, context, _appId, _appSignature);
		}
	}

	void onStart(Activity activity) {
		if (isEnable()) {
			debug("Chartboost onStart");

			MRGSReflection.invokeStaticMethod(CHARTBOOST_CLASS, "onStart", new Class<?>[] {Activity.class}, activity);
		}
	}

	void onStop(Activity activity) {
		if (isEnable()) {
			debug("Chartboost onStop");

			MRGSReflection.invokeStaticMethod(CHARTBOOST_CLASS, "onStop", new Class<?>[] {Activity.class}, activity);
		}
	}
}
