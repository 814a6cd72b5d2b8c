/*
 * Runs InAppStoreFlow for BILLING_GOOGLE with the store's bind intent. checkBuyRequests is
 * overridden to check buys that name a type.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleBillingTest extends InAppStoreFlow {
    public MRGSGoogleBillingTest() {
        super(MRGService.BILLING_GOOGLE, new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                MRGSGoogleBilling.class, MRGSGoogleBillingActivity.class);
    }

    /** A buy with a type reaches the store only with the loaded product's type, and changes no product. */
    @Override
    void checkBuyRequests(MRGSBilling billing) throws InterruptedException {
        // gold was loaded as "cons", so a "subs" buy fails with its item id, and an unloaded item
        // fails with a null id.
        billing.buyItem("gold", "subs");
        assertTrue(events.next().startsWith("fail gold [MRGS]"));
        billing.buyItem("silver", "cons");
        assertTrue(events.next().startsWith("fail null [MRGS]"));
        assertEquals("cons", billing.getProductInfo("gold").type);

        // The matching type with an extra argument reaches the buy screen. The user backs out
        // there, giving a [User] fail.
        billing.buyItem("gold", "cons", "chest");
        answerBuyScreen(false);
        assertTrue(events.next().startsWith("fail gold [User]"));
    }
}
