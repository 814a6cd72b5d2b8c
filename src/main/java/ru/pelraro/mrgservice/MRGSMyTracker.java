package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * Расширение, необходимое для поддержки аналитики MyTracker
 *
 */
public class MRGSMyTracker extends MRGSExtSDK {
	private static final String CAMPAIGN_RECEIVER_CLASS = "com.my.tracker.campaign.CampaignReceiver";

    private MRGSMyTrackerListener mTrackerListener; // Получает уведомление о готовности трекера.
	private String mAppId;
	private boolean mForwardMetrics = true;

	/**
	 * Once MyTracker SDK is ready, application may start using it
	 */
	private boolean mInitComplete = false;

    /**
     * Ручной запуск отслеживается только один раз.
     */
    private boolean mManualTracked = false;

    public interface MRGSMyTrackerListener {
        /**
         * Возникает при завершении инициализации маркетинговой аналитики MyTracker.
         * @param tracker
         */
        void onInitComplete(MRGSMyTracker tracker);
    }

	@Override
	void init(Context context) {
		super.init(context);
		// When the tracker is disabled or the API level is below 9, nothing is created, and
		// trackEvent and lifecycle calls return early.
		if(!isEnable()) return;

		// Initialize mytracker
		if(mAppId != null && mAppId.length() > 0) {
			MyTracker.setDebugMode(isDebug());

			// The cast requires that the application context be an Application.
			MyTracker.createTracker(mAppId, (Application)context.getApplicationContext());

            MyTrackerParams myTrackerParams = MyTracker.getTrackerParams();
            if (myTrackerParams != null) {
                myTrackerParams.setDefaultVendorAppPackage();
                myTrackerParams.setMrgsAppId(MRGSApplication.instance().getAppId());
                myTrackerParams.setMrgsUserId(MRGSUsers.instance().getCurrentUserId());
                myTrackerParams.setCustomUserId(MRGSUsers.instance().getCurrentUserId());
                // Automatic purchase tracking is turned off because purchases are reported
                // explicitly through trackPurchaseEvent.
                myTrackerParams.setAutotrackingPurchaseEnabled(false);
            }


            MyTracker.initTracker();

			// Init complete
			mInitComplete = true;
			if(mTrackerListener != null) mTrackerListener.onInitComplete(this);

            // Сразу после инициализации выставляем OpenUDID.
            MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID(){
                @Override
                public void result(String openUDID) {
                    MyTrackerParams myTrackerParams = MyTracker.getTrackerParams();
                    if (myTrackerParams != null) {
                        myTrackerParams.setMrgsId(openUDID);
                    }
                }
            };
            // The OpenUDID may arrive asynchronously, after initialization has finished.
            MRGSDevice.instance().getOpenUDID(callback);
		} else {
			MRGSLog.error("Fail to initialize MyTracker. AppId in not set!");
		}
	}

	/**
	 * Обновить user id, когда он сменился
	 * @param userId
	 */
	void setUserId(String userId) {
		if(!isEnable()) return;
		// TODO: update user id for my tracker

	}

	/**
	 * Получение значений поданных при конфигурации
	 * @param name
	 * @param val
	 */
	@Override
	protected void setParam(String name, String val) {
        if("appId".equals(name)) {
            mAppId = val;
        }

		if("forwardMetrics".equals(name)) {
			// Only the exact string "true" enables forwarding, and a null value would throw.
			mForwardMetrics = val.equals("true");
		}
	}

	@Override
	String getSdkName() {
		return "MyTracker";
	}

	@Override
	boolean isEnable() {
		boolean versionOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		return super.isEnable() && versionOk;
	}

    /**
     * Устанавливает слушателя готовности трекера.
     * Если инициализация уже завершена, onInitComplete вызывается сразу.
     * @param trackerListener
     */
    public void setMyTrackerListener(MRGSMyTrackerListener trackerListener){
        mTrackerListener = trackerListener;
        // A listener set after initialization is called straight away, on the caller's thread.
        if(mInitComplete){
            // Вызываем, если нужно, сразу.
            trackerListener.onInitComplete(this);
        }
    }

	/**
	 * Call from manifest receiver
	 * @param context
	 * @param intent
	 */
	void onReceive(Context context, Intent intent) {
		if(!isEnable()) return;

		// The campaign receiver is created by reflection from its class name.
		MRGSReflection.Instance receiver = MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS);
		receiver.invokeMethod("onReceive", new Class[]{Context.class, Intent.class}, context, intent);
	}

	/**
	 * Activity onStart
	 * @param activity
	 */
	void onStart(Activity activity) {
		if(!isEnable()) return;

        // This runs before onStartActivity so that the manual launch is recorded once, on the
        // first start.
        trackLaunchManually(activity);

		MyTracker.onStartActivity(activity);

        if(!MyTracker.flush())
            MRGSLog.d("Can not flush MyTracker");
	}

	/**
	 * Activity onStop
	 * @param activity
	 */
	void onStop(Activity activity) {
		if(!isEnable()) return;

		MyTracker.onStopActivity(activity);
	}


	boolean forwardMetrics() {
		return mForwardMetrics;
	}

	/**
	 * Track an event
	 * @param eventName
	 * @param eventParams
	 */
	public void trackEvent(String eventName, Map<String, String> eventParams) {
		if(!isEnable()) return;

		MyTracker.trackEvent(eventName, eventParams);
	}

	/**
	 * Track launch manually
	 */
	public void trackLaunchManually(Activity activity) {
		if(!isEnable()) return;

        // Guarded so that a launch is tracked only once for each instance of this object.
        if(!mManualTracked){
            mManualTracked = true;
            MRGSLog.vp("MRGSMyTracker trackLaunchManually");
            MyTracker.trackLaunchManually(activity);
        }

	}


    /**
     * Track purchase event
     * @param oldJSONSkuDetails - JSON с данными о товаре
     * @param jsonData - JSON с данными покупки
     * @param signature - подпись данных покупки
     */
    void trackPurchaseEvent(String oldJSONSkuDetails, String jsonData, String signature) {
        // All three strings are required; if any is empty, the event is skipped silently.
        if (TextUtils.isEmpty(oldJSONSkuDetails) || TextUtils.isEmpty(jsonData) || TextUtils.isEmpty(signature)) return;

        try {
            JSONObject skuDetails = new JSONObject(oldJSONSkuDetails);
            JSONObject purchaseData = new JSONObject(jsonData);

            if (!MyTracker.trackPurchaseEvent(skuDetails, purchaseData, signature)) {
                MRGSLog.error("MRGSMyTracker:trackPurchaseEvent" + " " + "error sending purchase event");
            }
        } catch (Throwable ex) {
            MRGSLog.error("MRGSMyTracker:trackPurchaseEvent" + " " + "Can not parse billing data", ex);
        }
    }
}
