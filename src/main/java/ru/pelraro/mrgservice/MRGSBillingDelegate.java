package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * Receives the results of an MRGSBilling store.
 */
public interface MRGSBillingDelegate {
    /**
     * The products asked for; null when the store gave none.
     */
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> productList);

    /**
     * The purchase is paid and the server accepted its receipt; answer is the server's response.
     */
    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    /**
     * The purchase did not complete; item may be null, answer says why.
     */
    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer);
}
