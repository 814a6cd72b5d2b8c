/*
 * A blank activity takes the pending intent that the Bazaar billing singleton keeps in
 * _pendingIntent and starts it for result under RC_REQUEST. A result with data goes back to that
 * singleton's purchaseComplete. If the activity stops before any result arrives, the singleton
 * gets requestFail as a user cancel.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * Activity that launches the Bazaar billing purchase flow and forwards its result, as
 * MRGSGoogleBillingActivity does for Google Play.
 */
public class MRGSCafebazaarBillingActivity extends Activity {
	private boolean resultReceived = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set before any check, so any result, even one with another request code or no data,
		// keeps onStop from reporting a cancel.
		resultReceived = true;
		MRGSPayLog.log("MRGSCafebazaarBillingActivity.onActivityResult", "requestCode = " + requestCode +
				" resultCode = " + resultCode +
				" intent = " + data +
				" intent.extra = " + (data != null ? MRGSPayLog.convert(data.getExtras()) : "(null)"));

		// Only a result for the purchase request that carries data is forwarded, and the activity
		// then closes itself.
		if (MRGSCafebazaarBilling.RC_REQUEST == requestCode && null != data) {
			if (MRGSCafebazaarBilling._instance != null) {
				MRGSCafebazaarBilling._instance.purchaseComplete(requestCode, resultCode, data);
			}
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout rl = new RelativeLayout(this);
		setContentView(rl);
		PendingIntent pi = null;
		if (MRGSCafebazaarBilling._instance != null) {
			pi = MRGSCafebazaarBilling._instance._pendingIntent;
			MRGSPayLog.log("MRGSCafebazaarBillingActivity.onCreate", "PendingIntent is " + pi);
		}
		// Without a pending intent there is nothing to launch, so the activity closes at once, and
		// its onStop then reports a cancel.
		if (pi != null) {
			IntentSender intentSender = pi.getIntentSender();
			try {
				startIntentSenderForResult(intentSender, MRGSCafebazaarBilling.RC_REQUEST, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				MRGSPayLog.log("MRGSCafebazaarBillingActivity.onCreate", "SendIntentExeption " + e);
				Log.e(MRGSLog.LOG_TAG, "BillingActivity exception " + e, e);
				finish();
			} catch (Throwable e) {
				MRGSPayLog.log("MRGSCafebazaarBillingActivity.onCreate", "Throwable " + e);
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			}
		} else {
			MRGSLog.error("Can`t get intentSender");
			finish();
		}
	}

	@Override
	protected void onStop() {
		if (!resultReceived && MRGSCafebazaarBilling._instance != null) {
			// no result arrived before the activity stopped: the purchase is canceled
			MRGSCafebazaarBilling._instance.requestFail("[User canceled operation]", "", null);
		}
		super.onStop();
	}
}
