package ru.pelraro.mrgservice;

import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleBillingTest extends InAppStoreFlow {
    public MRGSGoogleBillingTest() {
        super(MRGService.BILLING_GOOGLE, new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                MRGSGoogleBilling.class, MRGSGoogleBillingActivity.class);
    }
}
