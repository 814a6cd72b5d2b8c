/*
 * Runs the purchase flow on behalf of MRGSGoogleBilling. onCreate takes the pending intent stored
 * on the shared MRGSGoogleBilling._instance and starts it for result with RC_REQUEST.
 * onActivityResult hands a matching result to purchaseComplete and closes the activity, and onStop
 * reports a cancellation if no result ever arrived. The pending intent must be set on that
 * instance before this activity starts.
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
 * 
 * Activity that launches the Google billing purchase flow and forwards its result
 *
 */
public class MRGSGoogleBillingActivity extends Activity {
	/**
	 * Set by any result, even one with another request code, so onStop will not report a
	 * cancellation afterwards.
	 */
	private boolean resultReceived = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		resultReceived = true;
		MRGSPayLog.log("MRGSGoogleBillingActivity.onActivityResult","requestCode = "+requestCode+
				" resultCode = "+resultCode+
				" intent = "+data+
				" intent.extra = "+(data != null ? MRGSPayLog.convert(data.getExtras()) : "(null)"));
		
		// Results with another request code or null data are only logged, and the activity stays
		// open.
		if (MRGSGoogleBilling.RC_REQUEST == requestCode && null != data) {
			MRGSPayLog.log("MRGSGoogleBillingActivity.onActivityResult"," getIntent is " + data);
			if(MRGSGoogleBilling._instance !=null){
				MRGSGoogleBilling._instance.purchaseComplete(requestCode, resultCode, data);
			}
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty layout is used as content, so only the launched purchase flow is visible.
		RelativeLayout rl = new RelativeLayout(this);
		setContentView(rl);
		PendingIntent pi = null;
		if(MRGSGoogleBilling._instance !=null){
			pi = MRGSGoogleBilling._instance._pendingIntent;
			MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate","PendingIntent is " + pi);
		}
		if(pi != null)
		{
			IntentSender intentSender = pi.getIntentSender();
			try{
				// The blank Intent and the zero flag values add nothing to the pending intent.
				startIntentSenderForResult(intentSender, MRGSGoogleBilling.RC_REQUEST, new Intent(), 0, 0, 0);
				MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate","startIntentSenderForResult( "+intentSender+", "+MRGSGoogleBilling.RC_REQUEST+",new Intent(), " + 0+
						"," + 0+","+ 0+")");
			}catch(IntentSender.SendIntentException e){
				MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate","SendIntentExeption " + e);
				Log.e("MRGS", "BillingActivity exception "+e,e);
				finish();
			}catch(Throwable e){
				MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate","Throwable "+e);
				Log.e(MRGSLog.LOG_TAG, e.getMessage(),e);
			}
		}else{
			MRGSLog.error("Can`t get intentSender");
			finish();
		}
	}
	
    @Override
    protected void onStop() {
        if (!resultReceived && MRGSGoogleBilling._instance != null) {
        	// no result arrived before the activity stopped:
        	// report the purchase as canceled by the user
        	MRGSGoogleBilling._instance.requestFail("[User canceled operation]", "", null);
        }
        super.onStop();
    }
}
