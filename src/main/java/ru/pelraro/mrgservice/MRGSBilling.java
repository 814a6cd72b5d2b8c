package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Base of the store billings. MRGSBilling.instance() gives the store that the "billing" option
 * names (MRGService.BILLING_*): Google Play unless the option names Bazaar, Samsung or Amazon,
 * and Amazon only when its SDK is on the classpath. Results reach the MRGSBillingDelegate; the
 * server's answer to a BankCheckReceipt comes back through requestSuccess/requestFail.
 */
public abstract class MRGSBilling {

    /**
     * Answer of MRGSBilling.loadRewardedSku: the store's response code, or an error when the
     * rewarded product can't be asked for.
     */
    public interface BillingRewardListener {
        void onRewardResponse(int responseCode);

        void onRewardResponseError();
    }

    // Set by the first store that is made, whichever way it was made.
    private static volatile boolean sInstantiated = false;

    /**
     * The flag is never reset, so it stays true for the rest of the process once any store exists.
     */
    protected MRGSBilling() {
        sInstantiated = true;
    }

    /**
     * The singleton of the store chosen by the "billing" option.
     */
    public static MRGSBilling instance() {
        // The store is chosen again on every call from the current "billing" option.
        String store = chosenStore();
        if (MRGService.BILLING_CAFE_BAZAAR.equals(store)) {
            return MRGSCafebazaarBilling.instance();
        }
        if (MRGService.BILLING_AMAZON.equals(store)) {
            return MRGSAmazonBilling.instance();
        }
        if (MRGService.BILLING_SAMSUNG.equals(store)) {
            return MRGSSamsungBilling.instance();
        }
        // Any other value, null included, falls back to Google Play.
        return MRGSGoogleBilling.instance();
    }

    /**
     * True once a store exists; creates none.
     */
    public static boolean isInstantiated() {
        return sInstantiated;
    }

    /**
     * Asks the chosen store whether it can bill on this device.
     */
    public static boolean isBillingAvailable(Context context) {
        // This makes the same choice as instance(), so availability is asked of the store
        // instance() would return.
        String store = chosenStore();
        if (MRGService.BILLING_CAFE_BAZAAR.equals(store)) {
            return MRGSCafebazaarBilling.isBillingAvailable(context);
        }
        if (MRGService.BILLING_AMAZON.equals(store)) {
            return MRGSAmazonBilling.isAvailable();
        }
        if (MRGService.BILLING_SAMSUNG.equals(store)) {
            return MRGSSamsungBilling.isBillingAvailable(context);
        }
        return MRGSGoogleBilling.isBillingAvailable(context);
    }

    private static String chosenStore() {
        // Amazon without its SDK falls back to Google, logging an error on every call.
        String store = MRGService.instance()._billing;
        // Without the Amazon SDK the default store is used.
        if (MRGService.BILLING_AMAZON.equals(store) && !MRGSAmazonBilling.isAvailable()) {
            MRGSLog.error("MRGSBilling: Amazon IAP library is missing, " + MRGService.BILLING_GOOGLE + " billing is used");
            return MRGService.BILLING_GOOGLE;
        }
        return store;
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void onResume();

    public abstract void onPause();

    /**
     * The loaded product with this id, or null.
     */
    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> list);

    /**
     * Loads the products given as (sku, type) pairs; the delegate gets loadProductsDidFinished.
     */
    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> idList);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String type);

    public abstract void buyItem(String sku, String type, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem purchase);

    public abstract void loadRewardedSku(String sku, BillingRewardListener listener);

    public abstract void autoRestoreTransactions(boolean value);

    public abstract void restoreTransaction();

    /**
     * The server accepted the receipt of itemId (the "sq" of the request).
     */
    abstract void requestSuccess(String answer, String itemId, MRGSMap originalParams);

    /**
     * The receipt check of itemId failed; originalParams is null when the request was not sent.
     */
    abstract void requestFail(String answer, String itemId, MRGSMap originalParams);
}
