// Stand-in for the in-app billing service of a store app (Google Play, Bazaar), which a game binds
// with the store's bind intent. A run hands an instance to the bind through Robolectric's shadows
// (the device's part). It lists the products it is given, answers a buy as unpaid, holds a
// purchase only when the run's own setPurchase call makes one, and consumes.
package ru.pelraro.mrgservice.stand;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStore extends IInAppBillingService.Stub {
    // Response codes of the billing interface.
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    public static final String ACTION_BUY = "stand.billing.BUY";

    private final Context mContext;
    // sku -> details JSON, and sku -> store type ("inapp" or "subs")
    private final Map<String, String> mDetails = new LinkedHashMap<>();
    private final Map<String, String> mTypes = new LinkedHashMap<>();
    // sku -> purchase data JSON of owned purchases
    private final Map<String, String> mOwned = new LinkedHashMap<>();
    // sku -> developer payload of the buy started for it
    private final Map<String, String> mPayloads = new LinkedHashMap<>();
    private final ArrayList<String> mConsumed = new ArrayList<>();
    private String mLastBuySku;
    private int mOrders = 0;

    public InAppBillingStore(Context context) {
        mContext = context;
    }

    /**
     * Lists a product; type is the store's "inapp" or "subs".
     */
    public synchronized void addProduct(String sku, String type, String title, String price, long priceMicros, String currency) {
        try {
            JSONObject details = new JSONObject()
                    .put("productId", sku).put("type", type).put("title", title).put("description", title)
                    .put("price", price).put("price_amount_micros", priceMicros).put("price_currency_code", currency);
            mDetails.put(sku, details.toString());
            mTypes.put(sku, type);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The run's own call: the user paid for a listed product, so the store holds its purchase,
     * with the developer payload of the buy started for it. Returns the purchase data.
     */
    public synchronized String setPurchase(String sku) {
        if (!mDetails.containsKey(sku)) {
            throw new IllegalArgumentException("not listed: " + sku);
        }
        try {
            mOrders++;
            long time = System.currentTimeMillis();
            JSONObject purchase = new JSONObject()
                    .put("orderId", "GPA.stand-" + mOrders).put("packageName", mContext.getPackageName())
                    .put("productId", sku).put("purchaseTime", time).put("purchaseState", 0)
                    .put("purchaseToken", "token." + sku + "." + mOrders + "." + time);
            if (mPayloads.containsKey(sku)) {
                purchase.put("developerPayload", mPayloads.get(sku));
            }
            mOwned.put(sku, purchase.toString());
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean owns(String sku) {
        return mOwned.containsKey(sku);
    }

    public synchronized ArrayList<String> consumed() {
        return new ArrayList<>(mConsumed);
    }

    /**
     * The activity result code of the buy screen for the last buy: RESULT_OK only when the run
     * has set a purchase of that item.
     */
    public synchronized int buyResultCode() {
        return mOwned.containsKey(mLastBuySku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /**
     * The result data of the buy screen for the last buy: the purchase and its signature when the
     * run has set one, else the user's cancel (unpaid).
     */
    public synchronized Intent buyResult() {
        Intent data = new Intent();
        String purchase = mOwned.get(mLastBuySku);
        if (purchase == null) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
        } else {
            data.putExtra("RESPONSE_CODE", OK);
            data.putExtra("INAPP_PURCHASE_DATA", purchase);
            data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
        }
        return data;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> ids = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (ids == null) {
            result.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            if (mDetails.containsKey(id) && mTypes.get(id).equals(type)) {
                details.add(mDetails.get(id));
            }
        }
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, null);
    }

    /**
     * extraParams is ignored in this stub, unlike Google Play, which reads it, for instance
     * skusToReplace on a subscription change.
     */
    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        Bundle result = new Bundle();
        if (!mDetails.containsKey(sku) || !mTypes.get(sku).equals(type)) {
            result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return result;
        }
        if (mOwned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return result;
        }
        mLastBuySku = sku;
        mPayloads.put(sku, developerPayload);
        Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("type", type);
        result.putInt("RESPONSE_CODE", OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String> owned : mOwned.entrySet()) {
            if (mTypes.get(owned.getKey()).equals(type)) {
                skus.add(owned.getKey());
                data.add(owned.getValue());
                signatures.add(sign(owned.getValue()));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        // Every owned item comes in one page here, unlike Google Play, which may split a long list
        // and return this token for the next page.
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> owned : mOwned.entrySet()) {
            try {
                if (new JSONObject(owned.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                    mConsumed.add(owned.getKey());
                    mOwned.remove(owned.getKey());
                    return OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return ITEM_NOT_OWNED;
    }

    // The store signs purchase data with its key; this stand-in's signature is a digest of it.
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
