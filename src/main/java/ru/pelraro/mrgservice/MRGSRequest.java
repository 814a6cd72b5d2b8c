/*
 * Collects the data for one server request in three maps, for query parameters, POST body and
 * sending options, and build() puts them into a new map under the keys GET, POST and
 * SENDING_PARAMS. The nested BankCheckReceipt subclass fills fixed entries in its constructor and
 * offers chainable setters that each write into one or more of these maps and return the same
 * builder. Its product details live in a nested map that the constructor has already stored in the
 * POST map, so setters called later still appear in the built request.
 */
package ru.pelraro.mrgservice;

/**
 * Class that generate server request data
 */

public abstract class MRGSRequest {
    /**
     * Subclasses write straight into these final maps, and build() reads them as they are at the
     * time of the call.
     */
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    /**
     * Generates MRGSMap containing data for server request
     * @return initialized MRGSMap with server-specific data for request
     */
    public MRGSMap build() {
        return new MRGSMap().addObject("GET", mGet)
                .addObject("POST", mPost)
                .addObject("SENDING_PARAMS", mSendingParams);
    }

    // implementations

    final static class BankCheckReceipt extends MRGSRequest {

        /**
         * Stored in mPost under "product" by the constructor, so later puts by the product setters
         * show up inside the POST data without being added again.
         */
        private final MRGSMap mProduct = new MRGSMap();

        /**
         * statOnly is passed through as PAYMENT_STAT_ONLY, while SEND_NOW and SECURE are set to
         * true for every receipt check.
         */
        BankCheckReceipt(boolean statOnly) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("product", mProduct);
            mPost.put("platform", "Android");
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);
        }

        // build-like methods

        BankCheckReceipt setBilling(String value) {
            mPost.put("billing", value);
            return this;
        }

        BankCheckReceipt setTransactionId(String value) {
            mPost.put("transactionId", value);
            return this;
        }

        BankCheckReceipt setTransactionReceipt(String value) {
            mPost.put("transactionReceipt", value);
            return this;
        }

        /**
         * One SKU is written to three places: the sq GET parameter, transactionIdentifier in POST,
         * and productIdentifier in the product map.
         */
        BankCheckReceipt setProductSku(String value) {
            mGet.put("sq", value);
            mPost.put("transactionIdentifier", value);
            mProduct.put("productIdentifier", value);
            return this;
        }

        BankCheckReceipt setProductTitle(String value) {
            mProduct.put("localizedTitle", value);
            return this;
        }

        BankCheckReceipt setProductDescription(String value) {
            mProduct.put("localizedDescription", value);
            return this;
        }

        BankCheckReceipt setPrice(double price, String currencyCode) {
            mProduct.put("price", price);
            mProduct.put("localeIdentifier", currencyCode);
            return this;
        }

        /**
         * Both price overloads use the same "price" key, so the last call wins, and only the
         * numeric overload also records the currency code as localeIdentifier.
         */
        BankCheckReceipt setPrice(String price) {
            mProduct.put("price", price);
            return this;
        }

        BankCheckReceipt setUserId(String value) {
            mPost.put("userId", value);
            return this;
        }

        BankCheckReceipt setPromoFlag(boolean value) {
            mPost.put("promo", value);
            return this;
        }

        BankCheckReceipt setProductType(String value) {
            mPost.put("productType", value);
            return this;
        }

        BankCheckReceipt setDeveloperPayload(String value) {
            mPost.put("developerPayload", value);
            return this;
        }
    }
}
