// Stand-in for com.android.vending.billing.IInAppBillingService, the in-app billing (v3) interface
// of the store apps (Google Play, Bazaar), which apps compile from its AIDL file. Plain Java, with
// only the methods MRGSGoogleBilling and MRGSCafebazaarBilling call.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * Base of a service implementation; asInterface turns the binder a bind hands over back into
     * the interface.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        /**
         * This Stub has no onTransact, unlike the AIDL-generated one, so calls that reach this
         * binder through transact are not dispatched to the methods.
         */
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local implementation behind the binder, or null: this stand-in has no proxy for a
         * service in another process.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Details (JSON strings under "DETAILS_LIST") of the products named in skusBundle's
     * "ITEM_ID_LIST"; "RESPONSE_CODE" 0 on success.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * "BUY_INTENT", a PendingIntent that opens the store's buy screen, and "RESPONSE_CODE".
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) throws RemoteException;

    /**
     * The owned purchases of the type: "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST", "INAPP_CONTINUATION_TOKEN" (null on the last page).
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * Consumes the purchase with this token; returns the response code.
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
