/*
 * Runs purchases through the billing client while the test plays the store's side: each screen the
 * library starts is built by hand and answered with an activity result. The main test loads a
 * product, then buys it four times: canceled, paid, paid while offline and then restored, and paid
 * but rejected by the server. After each purchase it counts the BankCheckReceipt requests the
 * stand server has received. The helpers share the purchases counter, which gives each paid
 * purchase its own id. The BillingEvents delegate's next() returns the delegate calls in order.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;

import ru.pelraro.mrgservice.stand.StandServer;

/**
 * The device opens the MRGSSamsungBillingActivity screens the library starts and answers them as
 * the Samsung store app would: login OK, payment unpaid unless the run pays.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSSamsungBillingTest {
    /**
     * Receives the billing delegate callbacks; the test reads them one at a time with next().
     */
    private final BillingEvents events = new BillingEvents();
    /**
     * Counts paid purchases so that pay() builds a new id each time: the first ends in 1, the
     * second in 2.
     */
    private int purchases = 0;

    @Test
    public void loadsBuysChecksAndRestores() throws Exception {
        Bundle samsung = new Bundle();
        // Must equal the ITEM_GROUP_ID that pay() checks on each payment request.
        samsung.putString("itemGroupId", "100000100001");
        Bundle sdk = new Bundle();
        sdk.putBundle("SamsungBilling", samsung);
        Bundle options = new Bundle();
        options.putString("billing", MRGService.BILLING_SAMSUNG);
        Game.start(options, sdk);
        MRGSUsers.instance().registerNewUser("player", 1);
        MRGSUsers.instance().authorizationUserWithId("player");

        MRGSBilling billing = MRGSBilling.instance();
        // With the billing option set to BILLING_SAMSUNG, instance() returns this subclass.
        assertEquals(MRGSSamsungBilling.class, billing.getClass());
        billing.setDelegate(events);
        billing.getProductsInfoWithTypes(BillingEvents.products("gold", "cons"));
        assertEquals("loaded [gold null]", events.next());

        // the first buy logs in to the store; the user leaves the payment without paying
        billing.buyItem("gold");
        // Only the first buy needs this login answer; the later buys go straight to pay(), which
        // expects the payment screen.
        answer(screen(), Activity.RESULT_OK, new Intent());
        pay(false);
        assertEquals("fail gold [User] Purchase canceled by user", events.next());

        // the user pays: the receipt goes to the server
        billing.buyItem("gold");
        String purchaseId = pay(true);
        assertEquals("complete gold OK", events.next());
        MRGSMap post = (MRGSMap) Game.await("BankCheckReceipt").get(0).get("POST");
        assertEquals(purchaseId, post.get("transactionId"));
        assertEquals("player", post.get("userId"));

        // paid while offline: restore sends the unchecked purchase again, once online
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager device = shadowOf(cm);
        Network network = cm.getAllNetworks()[0];
        NetworkInfo info = cm.getNetworkInfo(network);
        device.clearAllNetworks();
        billing.buyItem("gold");
        purchaseId = pay(true);
        // Restore is asked while offline, so both completions are read only after the network is
        // added back.
        billing.restoreTransaction();
        device.addNetwork(network, info);
        assertEquals("complete gold OK", events.next());
        assertEquals("complete gold OK", events.next());
        // Three receipts in all so far, and the last one carries the purchase paid offline.
        assertEquals(3, StandServer.received("BankCheckReceipt").size());
        assertEquals(purchaseId, ((MRGSMap) StandServer.received("BankCheckReceipt").get(2).get("POST")).get("transactionId"));

        // the server rejects the receipt
        StandServer.reply("BankCheckReceipt", new MRGSMap("errorText", "bad receipt"));
        billing.buyItem("gold");
        pay(true);
        assertEquals("fail gold [SrvAns]bad receipt", events.next());
        // The rejected receipt still reached the server, making four.
        assertEquals(4, StandServer.received("BankCheckReceipt").size());
    }

    /** Opens the billing screen that the library started (skipping the store's, seen as well). */
    private static Activity screen() throws InterruptedException {
        // A one-slot array lets the lambda keep the intent it last took.
        Intent[] started = new Intent[1];
        // Each check takes the next started activity and drops it, so intents for other screens
        // are consumed until the billing activity's intent comes up.
        Game.until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(MRGSSamsungBillingActivity.class.getName()));
        return Robolectric.buildActivity(MRGSSamsungBillingActivity.class, started[0]).setup().get();
    }

    /** The store app's screen that the activity opened returns its result. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        // Takes the request the activity started for a result and checks that it targets the store
        // app's package before answering it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.sec.android.iap", request.intent.getComponent().getPackageName());
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    /** The payment screen for gold: the user pays or cancels. Returns the purchase id if paid. */
    private String pay(boolean paid) throws Exception {
        Activity activity = screen();
        // peek leaves the request in place, so answer() can still take it.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("100000100001", request.getStringExtra("ITEM_GROUP_ID"));
        assertEquals("gold", request.getStringExtra("ITEM_ID"));
        // STATUS_CODE 0 goes with a paid result and 1 with a canceled one; only a paid result
        // carries RESULT_OBJECT.
        Intent data = new Intent().putExtra("ITEM_ID", "gold").putExtra("STATUS_CODE", paid ? 0 : 1);
        // The pre-increment makes the first id end in 1.
        String purchaseId = paid ? "TPMTID2024" + ++purchases : null;
        if (paid) {
            // The purchase JSON names item gold of type cons; its mPurchaseId is what the receipt
            // POST is checked against.
            JSONObject result = new JSONObject().put("mItemId", "gold").put("mItemName", "Gold").put("mItemPrice", "0.99")
                    .put("mItemPriceString", "$0.99").put("mCurrencyUnit", "USD").put("mItemDesc", "Gold")
                    .put("mItemImageUrl", "").put("mItemDownloadUrl", "").put("mReserved1", "").put("mReserved2", "")
                    .put("mType", "cons").put("mPurchaseId", purchaseId);
            data.putExtra("RESULT_OBJECT", result.toString());
        }
        answer(activity, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // Lets the library handle the result before the caller reads the next event.
        Game.idle();
        return purchaseId;
    }
}
