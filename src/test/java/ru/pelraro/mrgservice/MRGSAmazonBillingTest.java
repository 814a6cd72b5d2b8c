package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;
import java.util.Date;

import ru.pelraro.mrgservice.stand.StandServer;

/**
 * The device runs the SDK in sandbox mode (a debug build and the sandbox property), so the SDK's
 * requests go to the absent test app as service intents; the run reads them and hands the SDK's
 * listener, which MRGSAmazonBilling registered, the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSAmazonBillingTest {
    /**
     * Every response carries this user, and its id comes back to the server as transactionUser.
     */
    private final UserData user = new UserDataBuilder().setUserId("amazon-user").setMarketplace("US").build();
    private final BillingEvents events = new BillingEvents();

    @Test
    public void loadsBuysChecksFulfilsAndRestores() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
        BillingEvents.startWithPlayer(MRGService.BILLING_AMAZON);
        MRGSBilling billing = MRGSBilling.instance();
        assertEquals(MRGSAmazonBilling.class, billing.getClass());
        billing.setDelegate(events);

        // paid before the products were loaded: it can't be checked yet, so it fails and waits
        billing.buyItem("gold");
        answerPurchase("r1");
        // The item id is null because no products were loaded yet.
        assertEquals("fail null [Billing] Не удалось найти MRGSPurchaseItem с itemId=gold", events.next());

        // restore before any load (as a user login runs it): the store lists the receipt, the
        // library asks for its product and sends it, and the game is told which item it was
        billing.restoreTransaction();
        // Each answer reuses the request id read from the SDK's matching outgoing request.
        listener().onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(request("appUserId"))
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
                .setReceipts(Collections.singletonList(receipt("r1"))).setHasMore(false).build());
        // The library asks for product data only after it receives the receipt, so this request
        // must be read after the purchase updates response.
        listener().onProductDataResponse(products(request("itemData")));
        assertEquals("complete gold OK", events.next());
        assertEquals("r1", fulfilled());

        billing.getProductsInfoWithTypes(BillingEvents.products("gold", "cons"));
        listener().onProductDataResponse(products(request("itemData")));
        assertEquals("loaded [gold $0.99]", events.next());

        // the user leaves without paying
        billing.buyItem("gold");
        answerPurchase(null);
        assertTrue(events.next().startsWith("fail null [Billing]"));

        // the user pays: the receipt goes to the server, then it is fulfilled
        billing.buyItem("gold");
        answerPurchase("r2");
        assertEquals("complete gold OK", events.next());
        // Index 1 is the second check. The first was r1's, sent during restore.
        MRGSMap post = (MRGSMap) StandServer.received("BankCheckReceipt").get(1).get("POST");
        assertEquals("r2", post.get("transactionId"));
        assertEquals("player", post.get("userId"));
        assertEquals("amazon-user", post.get("transactionUser"));
        assertEquals("r2", fulfilled());

        // the server rejects the receipt: a fail, and it is not fulfilled
        StandServer.reply("BankCheckReceipt", new MRGSMap("errorText", "bad receipt"));
        billing.buyItem("gold");
        answerPurchase("r3");
        assertEquals("fail gold [SrvAns]bad receipt", events.next());
        // Three checks: r1, r2 and r3. The unpaid buy sends none.
        assertEquals(3, StandServer.received("BankCheckReceipt").size());
        Game.idle();
        // Once the SDK has idled, no further request has started, so r3 was never fulfilled.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The listener that MRGSAmazonBilling registered with the SDK's purchasing manager. */
    private static PurchasingListener listener() {
        return com.amazon.device.iap.internal.d.e().a();
    }

    /** The store's answer to the library's purchase request: paid with that receipt, else unpaid. */
    private void answerPurchase(String receiptId) throws Exception {
        // With a null receipt id the status is FAILED and no receipt is sent.
        listener().onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(request("purchase")).setUserData(user)
                .setRequestStatus(receiptId != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED)
                .setReceipt(receiptId != null ? receipt(receiptId) : null).build());
    }

    private static Receipt receipt(String id) {
        // Every receipt is for the consumable "gold".
        return new ReceiptBuilder().setReceiptId(id).setSku("gold").setProductType(ProductType.CONSUMABLE)
                .setPurchaseDate(new Date()).build();
    }

    private static ProductDataResponse products(RequestId id) {
        // Only "gold" is returned even when "cons" is asked for, so the loaded list holds one
        // product.
        return new ProductDataResponseBuilder().setRequestId(id).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setUnavailableSkus(Collections.<String>emptySet())
                .setProductData(Collections.singletonMap("gold", new ProductBuilder().setSku("gold").setProductType(ProductType.CONSUMABLE)
                        .setTitle("Gold").setDescription("Gold").setPrice("$0.99").setSmallIconUrl("").build())).build();
    }

    /** The request id of the SDK's next request of that kind to the test app. */
    private static RequestId request(String kind) throws Exception {
        return RequestId.fromString(next(kind).optString("requestId"));
    }

    /** The receipt id of the next fulfilment the SDK sends to the test app. */
    private static String fulfilled() throws Exception {
        JSONObject input = next("purchaseFulfilled");
        assertEquals("FULFILLED", input.optString("fulfillmentResult"));
        return input.optString("receiptId");
    }

    /** The input of the SDK's next request of that kind, skipping others. */
    private static JSONObject next(String kind) throws Exception {
        Intent[] intent = new Intent[1];
        // Requests of other kinds are taken and dropped while waiting, so reading kinds out of
        // order loses them.
        Game.until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && intent[0].getAction().equals("com.amazon.testclient.iap." + kind));
        // Reads the first extra whatever its key, so the request JSON must be the only extra.
        return new JSONObject(intent[0].getStringExtra(intent[0].getExtras().keySet().iterator().next()));
    }
}
