/*
 * Runs the shared InAppStoreFlow with BILLING_CAFE_BAZAAR. It passes the service bind intent aimed
 * at the store's package, plus the billing and activity classes the flow should expect.
 */
package ru.pelraro.mrgservice;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSCafebazaarBillingTest extends InAppStoreFlow {
    public MRGSCafebazaarBillingTest() {
        super(MRGService.BILLING_CAFE_BAZAAR, new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar"),
                MRGSCafebazaarBilling.class, MRGSCafebazaarBillingActivity.class);
    }
}
