/*
 * Runs as a blank intermediate screen that opens the Samsung in-app purchase app's account screen
 * or payment screen, chosen by an intention extra. It then turns the returned result into a
 * broadcast limited to this app's package. onCreate reads EXTRA_INTENTION (login if missing) and,
 * for purchases, the item group and item IDs, then launches the external screen. onActivityResult
 * maps the request code, result code and returned extras to one of the ACTION_ strings and
 * finishes. Results reach the rest of the app only through these broadcasts.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * This activity needed dummy life-cycle for samsung billing system
 */

public class MRGSSamsungBillingActivity extends Activity {

  // intent constants

  protected static final String ACTION_LOGIN_SUCCESS = "mrgs.samsung.ipa.login.success";
  /**
   * Login success and login error broadcasts carry no extras, while each purchase broadcast
   * carries at least the item ID.
   */
  protected static final String ACTION_LOGIN_ERROR = "mrgs.samsung.ipa.login.error";

  protected static final String ACTION_PURCHASE_SUCCESS = "mrgs.samsung.ipa.purchase.success";
  protected static final String ACTION_PURCHASE_ERROR = "mrgs.samsung.ipa.purchase.error";
  protected static final String ACTION_PURCHASE_CANCELED = "mrgs.samsung.ipa.purchase.canceled";

  /**
   * Keys read from the intent that started this activity.
   */
  protected static final String EXTRA_INTENTION = "mrgs.samsung.extra.intention";
  protected static final String EXTRA_ITEM_GROUP_ID = "mrgs.samsung.extra.groupId";
  protected static final String EXTRA_ITEM_ID = "mrgs.samsung.extra.itemId";

  /**
   * Keys written into the purchase broadcasts sent back to the app.
   */
  protected static final String EXTRA_PURCHASE_ITEM_ID = "mrgs.samsung.extra.purchase.itemId";
  protected static final String EXTRA_PURCHASE_SUCCESS_OBJECT = "mrgs.samsung.extra.purchase.success.object";
  protected static final String EXTRA_PURCHASE_ERROR_CODE = "mrgs.samsung.extra.purchase.error.code";
  protected static final String EXTRA_PURCHASE_ERROR_STRING = "mrgs.samsung.extra.purchase.error.string";

  /**
   * Values accepted for EXTRA_INTENTION; any other value is logged as an error and launches
   * nothing.
   */
  protected static final int INTENTION_LOGIN = 1;
  protected static final int INTENTION_PURCHASE = 2;

  // request codes

  private static final int REQUEST_LOGIN = 1001;
  /**
   * Tells onActivityResult which external screen answered; results for any other code are passed
   * to super.
   */
  private static final int REQUEST_PURCHASE = 1002;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity onCreate");
    super.onCreate(savedInstanceState);

    final RelativeLayout mainLayout = new RelativeLayout(this);
    setContentView(mainLayout);

    // A missing intention extra falls back to login.
    final int intention = getIntent().getIntExtra(EXTRA_INTENTION, INTENTION_LOGIN);
    switch (intention) {
      case INTENTION_LOGIN: {
        MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity. Login.");
        // Explicit component of the Samsung IAP app; if that app is absent, startActivityForResult
        // throws ActivityNotFoundException.
        final ComponentName componentName = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.AccountActivity");
        final Intent intent = new Intent();
        intent.setComponent(componentName);
        startActivityForResult(intent, REQUEST_LOGIN);
        break;
      }
      case INTENTION_PURCHASE: {
        MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity. Purchase.");

        Bundle extras = new Bundle();
        // The payment screen receives this app's package name, and the item IDs are copied from
        // the starting intent, so they are null if the caller left them out.
        extras.putString("THIRD_PARTY_NAME", this.getPackageName());
        extras.putString("ITEM_GROUP_ID", getIntent().getStringExtra(EXTRA_ITEM_GROUP_ID));
        extras.putString("ITEM_ID", getIntent().getStringExtra(EXTRA_ITEM_ID));

        ComponentName com = new ComponentName(
                "com.sec.android.iap",
                "com.sec.android.iap.activity.PaymentMethodListActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(com);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_PURCHASE);
        break;
      }
      default: {
        String message = String.format("Unknown intention for MRGSSamsungBillingActivity: %d", intention);
        MRGSLog.error(message);
        MRGSPayLog.log("SamsungBilling ", message);
        break;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity onActivityResult");

    switch (requestCode) {
      case REQUEST_LOGIN: {
        if (resultCode == RESULT_OK)
        {
          broadcastToApp(new Intent(ACTION_LOGIN_SUCCESS));
          MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity login ok");
        }
        else {
          broadcastToApp(new Intent(ACTION_LOGIN_ERROR));
          MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity login error");
        }
        // Finishing after the broadcast closes this intermediate screen, so the user returns to
        // the caller.
        finish();
        break;
      }
      case REQUEST_PURCHASE: {

        // If the extras are missing or lack ITEM_ID, these defaults stand, so RESULT_OK then
        // yields ACTION_PURCHASE_ERROR with code 1, an empty item ID and an empty error string.
        String itemId = "";
        // failure status unless the billing result reports otherwise
        int statusCode = 1;
        String errorString = "";
        String result = "";

        // With no result intent, the activity finishes without sending any broadcast, even for a
        // cancel.
        if(null == data) {
          MRGSPayLog.log("SamsungBilling ", "REQUEST_PURCHASE and data is null");
          finish();
          break;
        }

        Bundle extras = data.getExtras();
        if(null != extras && extras.containsKey("ITEM_ID")) {
          String thirdPartyName = extras.getString("THIRD_PARTY_NAME");
          // Bundle.getInt returns 0 when STATUS_CODE is absent, and 0 is treated as success below.
          statusCode = extras.getInt("STATUS_CODE");
          errorString = extras.getString("ERROR_STRING");
          itemId = extras.getString("ITEM_ID");
          result = extras.getString("RESULT_OBJECT");

          // Nulls become empty strings, so the logs and broadcast extras never hold null for these
          // three values.
          thirdPartyName = thirdPartyName == null ? "" : thirdPartyName;
          errorString = errorString == null ? "" : errorString;
          result = result == null ? "" : result;

          MRGSLog.v("3rdParty Name : " + thirdPartyName +
                  "\nItemId        : " + itemId +
                  "\nStatusCode    : " + statusCode +
                  "\nerrorString   : " + errorString);

          MRGSPayLog.log("SamsungBilling ", "3rdParty Name : " + thirdPartyName +
                  "\nItemId        : " + itemId +
                  "\nStatusCode    : " + statusCode +
                  "\nerrorString   : " + errorString);

          // The ITEM_ID key is present but maps to null: finish without sending a broadcast.
          if(null == itemId) {
            MRGSPayLog.log("SamsungBilling ", "REQUEST_PURCHASE and itemId is null");
            finish();
            break;
          }
        }

        // RESULT_OK with status 0 sends success plus the RESULT_OBJECT string, and RESULT_OK with
        // any other status sends an error with that code. RESULT_CANCELED sends a cancel, and any
        // other result code sends nothing.
        if (resultCode == RESULT_OK) {
          if (statusCode == 0) {
            Intent success = new Intent(ACTION_PURCHASE_SUCCESS);
            success.putExtra(EXTRA_PURCHASE_ITEM_ID, itemId);
            success.putExtra(EXTRA_PURCHASE_SUCCESS_OBJECT, result);
            broadcastToApp(success);
            MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity purchase item (" + itemId + ") ok.");
          }
          else {
            Intent error = new Intent(ACTION_PURCHASE_ERROR);
            error.putExtra(EXTRA_PURCHASE_ITEM_ID, itemId);
            error.putExtra(EXTRA_PURCHASE_ERROR_CODE, statusCode);
            error.putExtra(EXTRA_PURCHASE_ERROR_STRING, errorString);
            broadcastToApp(error);
            MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity purchase item (" + itemId + ") error: " + errorString);
          }
        }
        else if (resultCode == RESULT_CANCELED) {
          Intent cancel = new Intent(ACTION_PURCHASE_CANCELED);
          cancel.putExtra(EXTRA_PURCHASE_ITEM_ID, itemId);
          broadcastToApp(cancel);
          MRGSPayLog.log("SamsungBilling ", "MRGSSamsungBillingActivity purchase item (" + itemId + ") cancel.");
        }

        finish();
        break;
      }
      default: {
        super.onActivityResult(requestCode, resultCode, data);
        break;
      }
    }
  }

  private void broadcastToApp(Intent intent) {
    // setPackage limits delivery to receivers inside this app's own package.
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }
}
