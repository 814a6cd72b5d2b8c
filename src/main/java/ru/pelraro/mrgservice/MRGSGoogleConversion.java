/*
 * Reports conversion events to the AdWords conversion-tracking library through reflection.
 * setParam stores the conversion id and three labels, and init verifies that the library is
 * present. Each track method sends the same conversion id with its own label through the library's
 * static reportWithConversionId. Every call first checks isEnable and uses the application context
 * from MRGService.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MRGSGoogleConversion extends MRGSExtSDK {
    /**
     * The id and labels default to empty strings and are filled only by setParam.
     */
    private String CONVERSION_ID = "";
    private String FIRST_RUN_LABEL = "";
    private String EFFECTIVE_REGISTRATION_LABEL = "";
    private String FIRST_PURCHASE_LABEL = "";

    @Override
    protected void setParam(String key, String value) {
        // Unknown keys are ignored, and a repeated key overwrites the earlier value.
        if ("conversionId".equals(key)) CONVERSION_ID = value;
        else if ("firstRunLabel".equals(key)) FIRST_RUN_LABEL = value;
        else if ("effectiveRegLabel".equals(key)) EFFECTIVE_REGISTRATION_LABEL = value;
        else if ("firstPurchaseLabel".equals(key)) FIRST_PURCHASE_LABEL = value;
    }

	@Override
	String getSdkName() {
		return "GoogleConversion";
	}

	@Override
	void init(Context ctx) {
	    super.init(ctx);
		if(!isEnable()) {
			return;
		}

		// An enabled module without the library fails at init rather than on the first report.
		if(!MRGSReflection.isClassExists("com.google.ads.conversiontracking.AdWordsConversionReporter")) {
			throw new RuntimeException("Google Conversion is enabled in MRGService.xml but JAR-library does not included");
		}
	}

    @Override
    boolean isEnable() {
        // Below API 9 the module counts as disabled, so every method returns without touching the
        // library.
        boolean compatible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        return super.isEnable() && compatible;
    }

	void onReceive(Context ctx, Intent data) {
		if(!isEnable()) {
			return;
		}
		
		// A new library receiver is created for each broadcast, and the context and intent are
		// passed to it unchanged.
		MRGSReflection.Instance install_receiver = MRGSReflection.createInstance("com.google.ads.conversiontracking.InstallReceiver");
		install_receiver.invokeMethod("onReceive", new Class<?>[] {Context.class, Intent.class}, ctx, data);
	}

	void enableAutomatedUsageReporting() {
		if(!isEnable()) {
			return;
		}

		Context ctx = MRGService.getAppContext();
		// Registers the configured conversion id for the library's automated usage reporting.
		MRGSReflection.invokeStaticMethod("com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter",
				"enableAutomatedUsageReporting", new Class<?>[] {Context.class, String.class}, ctx, CONVERSION_ID);
	}
	
	void trackFirstRun() {
		if(!isEnable()) {
			return;
		}

		Context ctx = MRGService.getAppContext();
		// The value string "0.00" and false for the boolean argument are fixed, so the first-run
		// report carries no amount.
		MRGSReflection.invokeStaticMethod("com.google.ads.conversiontracking.AdWordsConversionReporter",
				"reportWithConversionId", new Class<?>[] {Context.class, String.class,
				String.class, String.class, Boolean.TYPE},
				ctx, CONVERSION_ID, FIRST_RUN_LABEL, "0.00", false);
	}
	
	void trackEffectiveRegistration() {
		if(!isEnable()) {
			return;
		}

		Context ctx = MRGService.getAppContext();
		// Same call as trackFirstRun; only the label differs.
		MRGSReflection.invokeStaticMethod("com.google.ads.conversiontracking.AdWordsConversionReporter",
				"reportWithConversionId", new Class<?>[] {Context.class, String.class,
				String.class, String.class, Boolean.TYPE},
				ctx, CONVERSION_ID, EFFECTIVE_REGISTRATION_LABEL, "0.00", false);
	}
	
	void trackPurchase() {
		if(!isEnable()) {
			return;
		}

		Context ctx = MRGService.getAppContext();
		// Same call again, with the purchase label; the actual purchase amount is not passed.
		MRGSReflection.invokeStaticMethod("com.google.ads.conversiontracking.AdWordsConversionReporter",
				"reportWithConversionId", new Class<?>[] {Context.class, String.class,
				String.class, String.class, Boolean.TYPE},
				ctx, CONVERSION_ID, FIRST_PURCHASE_LABEL, "0.00", false);
	}
}
