/*
 * Bridges the app to the Google Analytics SDK entirely through reflection, so SDK classes are
 * looked up by name at run time through MRGSReflection. setParam stores configuration before init
 * runs; init then builds a single Tracker from the tracking id, sets the SDK logger level and
 * later hands the OpenUDID to the tracker as its client id. Each reporting method returns early
 * unless the module is enabled and that tracker exists. Otherwise it fills one of the HitBuilders
 * wrappers, whose build() yields a parameter map, and passes that map to Tracker.send. Each nested
 * class holds one reflected SDK object and forwards calls to it by method name and parameter
 * types.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Collection;
import java.util.Map;

class MRGSGoogleAnalytics extends MRGSExtSDK {
	/**
	 * Stays null until init succeeds, and stays null when the module is disabled or has no
	 * tracking id, so the null checks below turn every reporting call into a no-op.
	 */
	private Tracker _gaTracker = null;
	/**
	 * The empty default makes init return early unless setParam has received a "trackingId".
	 */
	private String _trackerId = "";
	/**
	 * Only the exact lowercase string "true" turns exception reporting on; any other value leaves
	 * sendException silent.
	 */
	private boolean _exceptionHandler = false;
	/**
	 * 1, 2 and 3 select WARNING, INFO and VERBOSE in init; 0 and any other number fall back to
	 * ERROR.
	 */
	private int _logLevel = 0;

    @Override
	void init(Context ctx) {
	    super.init(ctx);

		if(!isEnable()) {
			return;
		}

        // This check runs before the library check, so an enabled module with no tracking id never
        // throws, even when the SDK is absent.
        if(_trackerId == null || _trackerId.length() == 0) {
            return;
        }

		// An enabled, configured module without the SDK on the classpath fails at startup rather
		// than silently dropping every hit.
		if(!GoogleAnalytics.isClassExists()) {
			throw new RuntimeException("GoogleAnalytics is enabled in MRGService.xml but JAR-library does not included");
		}

		_gaTracker = GoogleAnalytics.getInstance(ctx).newTracker(_trackerId);

		if (_gaTracker != null) {
			// For example, a configured logLevel of 2 maps to INFO, while 7 matches no case and
			// keeps ERROR.
			int logl = Logger.LogLevel.ERROR;
			switch (_logLevel) {
				case 1: logl = Logger.LogLevel.WARNING; break;
				case 2: logl = Logger.LogLevel.INFO; break;
				case 3: logl = Logger.LogLevel.VERBOSE; break;
			}
            // Automatic activity tracking is switched on only from API 14 upward; on older devices
            // the tracker is created without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                _gaTracker.enableAutoActivityTracking(true);
            }
			GoogleAnalytics.getInstance(ctx).getLogger().setLogLevel(logl);
			// Use the OpenUDID as the analytics client id
			MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID(){
				@Override
				public void result(String newUDID) {
					_gaTracker.setClientId(newUDID);
				}};
			MRGSDevice.instance().getOpenUDID(callback);
		}
	}

	@Override
	protected void setParam(String key, String value) {
		// Unknown keys are ignored. A non-numeric "logLevel" makes Integer.parseInt throw
		// NumberFormatException.
		if ("trackingId".equals(key)) _trackerId = value;
		else if ("exceptionHandler".equals(key)) _exceptionHandler = value.equals("true");
		else if ("logLevel".equals(key)) {
			_logLevel = Integer.parseInt(value);
		}
	}

	@Override
	String getSdkName() {
		return "GoogleAnalytics";
	}

    @Override
    boolean isEnable() {
        // Below API 9 the module counts as disabled whatever the configuration says, so init and
        // every reporting method return at once.
        boolean compatible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        return super.isEnable() && compatible;
    }

	void startSession(Activity activity) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}

        // The referrer comes from the data URI of the launching intent when there is one,
        // otherwise from the stored referral parameters. An empty result sends no session hit at
        // all.
        Intent intent = activity.getIntent();
        Uri data = (intent != null) ? intent.getData() : null;
        String referrerUrl = (data != null) ? data.toString() : getCampaignUrl();
        if (referrerUrl != null && referrerUrl.length() > 0) {
            Map<String, String> sessionStart = new HitBuilders.AppViewBuilder().
                    setNewSession().setCampaignParamsFromUrl(referrerUrl).build();
            _gaTracker.send(sessionStart);
        }
	}

	void onStart(Activity activity) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}
		// Forwards to the SDK's own activity reporting; onStart and onStop are meant to be called
		// in pairs from the host activity's lifecycle.
		GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	}

	void onStop(Activity activity) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}
		GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
	}

	/**
	 * Sends two hits that share orderId: first a transaction whose revenue is amount with zero tax
	 * and shipping, then one item with quantity 1 priced at amount. The item total therefore
	 * equals the transaction revenue, for example 4.99 in both hits.
	 */
	void purchaseInfo(String orderId, double amount, String currency, String category, String sku, String title) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}

		//Транзакция
		Map<String, String> pi = new HitBuilders.TransactionBuilder()
				.setTransactionId(orderId)
				.setAffiliation("In-app Store")
				.setRevenue(amount)
				.setTax(0)
				.setShipping(0)
				.setCurrencyCode(currency)
				.build();
		_gaTracker.send(pi);

		//Товар
		pi = new HitBuilders.ItemBuilder()
		.setTransactionId(orderId)
		.setName(title)
		.setSku(sku)
		.setCategory(category)
		.setPrice(amount)
		.setQuantity(1)
		.setCurrencyCode(currency)
		.build();

		_gaTracker.send(pi);
	}

	void sendException(Context ctx, String threadName, Throwable e) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}

		// Exception hits go out only when "exceptionHandler" was configured as "true", and each
		// one is marked fatal.
		if(!_exceptionHandler) {
			return;
		}

		// The parser is built with a null collection of extra packages, and the description it
		// returns is derived from the thread name and the throwable.
		Map<String, String> exError = new HitBuilders.ExceptionBuilder()
		.setDescription(new StandardExceptionParser(ctx, null).getDescription(threadName, e))
		.setFatal(true).build();

		_gaTracker.send(exError);
	}

	void event(String category, String action, String label, Long value) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}

		// A null value is sent as 0, so callers may pass null when the event has no numeric value.
		Map<String, String> ev = new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(action)
		.setLabel(label)
		.setValue((value != null) ? value.longValue() : 0)
		.build();

		_gaTracker.send(ev);
	}

	void screen(String screenName) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}

		// The screen name is stored on the tracker itself before an empty AppView hit is built, so
		// the hit takes its screen from the tracker state.
		_gaTracker.setScreenName(screenName);

		Map<String, String> sview = new HitBuilders.AppViewBuilder()
		.build();

		_gaTracker.send(sview);
	}

	void socEvent(String network, String action, String target) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}

		Map<String, String> sevent = new HitBuilders.SocialBuilder()
		.setNetwork(network)
		.setAction(action)
		.setTarget(target)
		.build();

		_gaTracker.send(sevent);
	}

	void timings(String category, long value, String name, String label) {
		if(!isEnable() || _gaTracker == null) {
			return;
		}

		// The setters work on the same reflected builder, so the order of the calls does not
		// affect the built map.
		Map<String, String> teevent = new HitBuilders.TimingBuilder()
		.setCategory(category)
		.setValue(value)
		.setVariable(name)
		.setLabel(label)
		.build();

		_gaTracker.send(teevent);
	}	

    /**
     * Only isEnable is checked, not the tracker, so install broadcasts reach the SDK receiver even
     * when no tracking id is configured. Each call creates a new receiver instance.
     */
    void onReceive(Context ctx, Intent intent) {
        if(!isEnable()) {
            return;
        }

        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
        receiver.onReceive(ctx, intent);
    }

    /**
     * Joins the stored referral parameters as key=value pairs separated by "&", with no leading
     * separator. For example, {a=1, b=2} gives "a=1&b=2", in the map's iteration order. An empty
     * map gives "".
     */
    private static String getCampaignUrl() {
		Map<String, String> map = MRGSBroadcastReceiver.retrieveReferralParams();
        String url = "";
        String sep = "";
        for (Map.Entry<String, String> param : map.entrySet()) {
            url += String.format("%s%s=%s", sep, param.getKey(), param.getValue());
            sep = "&";
        }
        return url;
    }

	/**
	 * Wraps the SDK tracker object; each method resolves the SDK method by name and parameter
	 * types on every call.
	 */
	private static class Tracker {
		private final Object mInstance;

		private Tracker(Object instance) {
			mInstance = instance;
		}

		void setClientId(String clientId) {
			MRGSReflection.invokeDynamicMethod(mInstance,
					"setClientId", new Class<?>[] {String.class}, clientId);
		}

		void send(Map<String, String> params) {
			MRGSReflection.invokeDynamicMethod(mInstance,
					"send", new Class<?>[] {Map.class}, params);
		}

		void setScreenName(String name) {
			MRGSReflection.invokeDynamicMethod(mInstance,
					"setScreenName", new Class<?>[] {String.class}, name);
		}

        /**
         * The boolean is boxed for the reflective call, and the declared Boolean.TYPE signature
         * selects the SDK's primitive boolean overload.
         */
        void enableAutoActivityTracking(boolean value) {
			MRGSReflection.invokeDynamicMethod(mInstance,
					"enableAutoActivityTracking", new Class<?>[] {Boolean.TYPE}, Boolean.valueOf(value));
        }
	}

	private static class GoogleAnalytics {
		private final Object mInstance;

		private GoogleAnalytics(Object instance) {
			mInstance = instance;
		}

		/**
		 * Each call asks the SDK's static getInstance again and returns a new wrapper around the
		 * result.
		 */
		static GoogleAnalytics getInstance(Context context) {
			Object inst = MRGSReflection.invokeStaticMethodWithResult(
					"com.google.android.gms.analytics.GoogleAnalytics",
					"getInstance",
					new Class<?>[] {Context.class},
					context
					);
			return new GoogleAnalytics(inst);
		}

		static boolean isClassExists() {
			return MRGSReflection.isClassExists(
					"com.google.android.gms.analytics.GoogleAnalytics");
		}

		Tracker newTracker(String trackingId) {
			Object tracker = MRGSReflection.invokeDynamicMethod(mInstance,
					"newTracker", new Class<?>[] {String.class}, trackingId);

			// A null tracker from the SDK is passed on as null, which makes init skip logger and
			// client-id setup.
			return (tracker != null) ? new Tracker(tracker) : null;
		}

		Logger getLogger() {
			Object inst = MRGSReflection.invokeDynamicMethod(mInstance, "getLogger");
			return new Logger(inst);
		}

        void reportActivityStart(Activity activity) {
			MRGSReflection.invokeDynamicMethod(mInstance,
					"reportActivityStart", new Class<?>[] {Activity.class}, activity);
        }

        void reportActivityStop(Activity activity) {
			MRGSReflection.invokeDynamicMethod(mInstance,
					"reportActivityStop", new Class<?>[] {Activity.class}, activity);
        }
	}

	/**
	 * Wraps a reflectively created SDK exception parser; it is built once for each sendException
	 * call.
	 */
	private static class StandardExceptionParser {
		private final MRGSReflection.Instance mInstance;

		StandardExceptionParser(Context ctx, Collection<String> additionalPackages) {
			mInstance = MRGSReflection.createInstance(
					"com.google.android.gms.analytics.StandardExceptionParser",
					new Class<?>[] {Context.class, Collection.class},
					ctx, additionalPackages);
		}

		String getDescription(String threadName, Throwable t) {
			return (String)mInstance.invokeMethod(
					"getDescription", new Class<?>[] {String.class, Throwable.class}, threadName, t);
		}
	}

	private static class Logger {
		private final Object mInstance;
		/**
		 * These constants are read from the SDK the first time LogLevel is used, which happens in
		 * init only after the class-existence check has passed.
		 */
		static class LogLevel {
			static final int VERBOSE = (Integer) MRGSReflection.getStaticField(
					"com.google.android.gms.analytics.Logger$LogLevel", "VERBOSE");
			static final int INFO = (Integer) MRGSReflection.getStaticField(
					"com.google.android.gms.analytics.Logger$LogLevel", "INFO");
			static final int WARNING = (Integer) MRGSReflection.getStaticField(
					"com.google.android.gms.analytics.Logger$LogLevel", "WARNING");
			static final int ERROR = (Integer) MRGSReflection.getStaticField(
					"com.google.android.gms.analytics.Logger$LogLevel", "ERROR");
		}

		public Logger(Object instance) {
			mInstance = instance;
		}

		/**
		 * The level arrives as a boxed Integer, and the Integer.TYPE signature selects the SDK's
		 * int parameter.
		 */
		void setLogLevel(Object level) {
			MRGSReflection.invokeDynamicMethod(mInstance,
					"setLogLevel", new Class<?>[] {Integer.TYPE}, level);
		}
	}

    private static class CampaignTrackingReceiver {
        /**
         * The SDK receiver is created when this wrapper is constructed, so each wrapper forwards
         * to its own instance.
         */
        private final MRGSReflection.Instance mInstance = MRGSReflection.createInstance(
                "com.google.android.gms.analytics.CampaignTrackingReceiver");

        void onReceive(Context ctx, Intent intent) {
            mInstance.invokeMethod("onReceive", new Class<?>[] { Context.class, Intent.class }, ctx, intent);
        }
    }

	private static class HitBuilders {
		/**
		 * Holds one reflected SDK builder. Subclass setters forward to it and return this so calls
		 * can be chained, and build() returns the SDK's parameter map that Tracker.send expects.
		 */
		protected static class HitBuilder<T extends HitBuilder> {
			protected final MRGSReflection.Instance mInstance;

			HitBuilder(MRGSReflection.Instance instance) {
				mInstance = instance;
			}

			Map<String, String> build() {
				// An unchecked cast: whatever the SDK build() returns is treated as a string map.
				return (Map<String, String>) mInstance.invokeMethod("build");
			}
		}

		static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
			AppViewBuilder() {
				super(MRGSReflection.createInstance(
						"com.google.android.gms.analytics.HitBuilders$AppViewBuilder"));
			}

            AppViewBuilder setNewSession() {
				mInstance.invokeMethod("setNewSession");
				return this;
            }

            AppViewBuilder setCampaignParamsFromUrl(String params) {
				mInstance.invokeMethod("setCampaignParamsFromUrl",
                        new Class<?>[] {String.class}, params);
				return this;
            }
		}

		static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
			TransactionBuilder() {
				super(MRGSReflection.createInstance(
						"com.google.android.gms.analytics.HitBuilders$TransactionBuilder"));
			}

			TransactionBuilder setTransactionId(String transactionId) {
				mInstance.invokeMethod("setTransactionId",
						new Class<?>[] {String.class}, transactionId);
				return this;
			}

			TransactionBuilder setAffiliation(String affiliation) {
				mInstance.invokeMethod("setAffiliation",
						new Class<?>[] {String.class}, affiliation);
				return this;
			}

			/**
			 * The primitive double is boxed for the varargs call, and Double.TYPE matches the
			 * SDK's double parameter; the same holds for the tax and shipping setters.
			 */
			TransactionBuilder setRevenue(double revenue) {
				mInstance.invokeMethod("setRevenue",
						new Class<?>[] {Double.TYPE}, revenue);
				return this;
			}

			TransactionBuilder setTax(double tax) {
				mInstance.invokeMethod("setTax",
						new Class<?>[] {Double.TYPE}, tax);
				return this;
			}

			TransactionBuilder setShipping(double shipping) {
				mInstance.invokeMethod("setShipping",
						new Class<?>[] {Double.TYPE}, shipping);
				return this;
			}

			TransactionBuilder setCurrencyCode(String currencyCode) {
				mInstance.invokeMethod("setCurrencyCode",
						new Class<?>[] {String.class}, currencyCode);
				return this;
			}
		}

		static class ItemBuilder extends HitBuilder<ItemBuilder> {
			ItemBuilder() {
				super(MRGSReflection.createInstance(
						"com.google.android.gms.analytics.HitBuilders$ItemBuilder"));
			}

			ItemBuilder setTransactionId(String transactionId) {
				mInstance.invokeMethod("setTransactionId",
						new Class<?>[] {String.class}, transactionId);
				return this;
			}

			ItemBuilder setName(String name) {
				mInstance.invokeMethod("setName",
						new Class<?>[] {String.class}, name);
				return this;
			}

			ItemBuilder setSku(String sku) {
				mInstance.invokeMethod("setSku",
						new Class<?>[] {String.class}, sku);
				return this;
			}

			ItemBuilder setCategory(String category) {
				mInstance.invokeMethod("setCategory",
						new Class<?>[] {String.class}, category);
				return this;
			}

			ItemBuilder setPrice(double price) {
				mInstance.invokeMethod("setPrice",
						new Class<?>[] {Double.TYPE}, price);
				return this;
			}

			/**
			 * Long.TYPE selects the SDK's long parameter, so purchaseInfo's literal 1 is widened
			 * to long before boxing.
			 */
			ItemBuilder setQuantity(long quantity) {
				mInstance.invokeMethod("setQuantity",
						new Class<?>[] {Long.TYPE}, quantity);
				return this;
			}

			ItemBuilder setCurrencyCode(String currencyCode) {
				mInstance.invokeMethod("setCurrencyCode",
						new Class<?>[] {String.class}, currencyCode);
				return this;
			}
		}

		static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
			ExceptionBuilder() {
				super(MRGSReflection.createInstance(
						"com.google.android.gms.analytics.HitBuilders$ExceptionBuilder"));
			}

			ExceptionBuilder setDescription(String description) {
				mInstance.invokeMethod("setDescription",
						new Class<?>[] {String.class}, description);
				return this;
			}

			ExceptionBuilder setFatal(boolean isFatal) {
				mInstance.invokeMethod("setFatal",
						new Class<?>[] {Boolean.TYPE}, isFatal);
				return this;
			}
		}

		static class EventBuilder extends HitBuilder<EventBuilder> {
			EventBuilder() {
				super(MRGSReflection.createInstance(
						"com.google.android.gms.analytics.HitBuilders$EventBuilder"));
			}

			EventBuilder setCategory(String category) {
				mInstance.invokeMethod("setCategory",
						new Class<?>[] {String.class}, category);
				return this;
			}

			EventBuilder setAction(String action) {
				mInstance.invokeMethod("setAction",
						new Class<?>[] {String.class}, action);
				return this;
			}

			EventBuilder setLabel(String label) {
				mInstance.invokeMethod("setLabel",
						new Class<?>[] {String.class}, label);
				return this;
			}

			/**
			 * Long.TYPE selects the SDK's long parameter, so event passes a primitive long here,
			 * with null already turned into 0.
			 */
			EventBuilder setValue(long value) {
				mInstance.invokeMethod("setValue",
						new Class<?>[] {Long.TYPE}, value);
				return this;
			}
		}

		static class SocialBuilder extends HitBuilder<SocialBuilder> {
			SocialBuilder() {
				super(MRGSReflection.createInstance(
						"com.google.android.gms.analytics.HitBuilders$SocialBuilder"));
			}

			SocialBuilder setNetwork(String network) {
				mInstance.invokeMethod("setNetwork",
						new Class<?>[] {String.class}, network);
				return this;
			}

			SocialBuilder setAction(String action) {
				mInstance.invokeMethod("setAction",
						new Class<?>[] {String.class}, action);
				return this;
			}

			SocialBuilder setTarget(String target) {
				mInstance.invokeMethod("setTarget",
						new Class<?>[] {String.class}, target);
				return this;
			}
		}

        static class TimingBuilder extends HitBuilder<TimingBuilder> {
			TimingBuilder() {
				super(MRGSReflection.createInstance(
						"com.google.android.gms.analytics.HitBuilders$TimingBuilder"));
			}

			/**
			 * The name given to timings arrives here as the SDK's variable field.
			 */
			TimingBuilder setVariable(String name) {
				mInstance.invokeMethod("setVariable",
						new Class<?>[] {String.class}, name);
				return this;
			}

			TimingBuilder setValue(long value) {
				mInstance.invokeMethod("setValue",
						new Class<?>[] {Long.TYPE}, value);
				return this;
			}

			TimingBuilder setCategory(String category) {
				mInstance.invokeMethod("setCategory",
						new Class<?>[] {String.class}, category);
				return this;
			}

			TimingBuilder setLabel(String label) {
				mInstance.invokeMethod("setLabel",
						new Class<?>[] {String.class}, label);
				return this;
			}
        }
	}
}
