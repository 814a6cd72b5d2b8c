/*
 * Checks that the billing option selects the store implementation. With BILLING_SAMSUNG chosen,
 * isBillingAvailable stays false until a package named com.sec.android.iap is installed.
 * instance() then creates an MRGSSamsungBilling once and returns that same object afterwards.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {

    @Test
    public void billingOptionChoosesTheStore() {
        Bundle options = new Bundle();
        options.putString("billing", MRGService.BILLING_SAMSUNG);
        Game.start(options, null);
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(MRGSBilling.isBillingAvailable(app));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.iap";
        // Installing this package in the shadow PackageManager is what turns availability from
        // false to true.
        shadowOf(app.getPackageManager()).installPackage(store);
        assertTrue(MRGSBilling.isBillingAvailable(app));

        // Nothing is created until instance() is first called.
        assertFalse(MRGSBilling.isInstantiated());
        MRGSBilling billing = MRGSBilling.instance();
        assertEquals(MRGSSamsungBilling.class, billing.getClass());
        assertTrue(MRGSBilling.isInstantiated());
        assertSame(billing, MRGSBilling.instance());
    }
}
