/*
 * Implements the MRGSBilling calls around shared state: mProducts caches items by sku,
 * mPurchaseSku holds the item being bought, and mLoggedIn records a successful store login. A
 * purchase goes from buyItem to the login screen when needed and then to the payment screen. Each
 * screen's result comes back as a broadcast to onBillingResult, and a paid result moves through
 * onPurchased to checkReceiptOnServer. The server's verdict comes back through requestSuccess or
 * requestFail, which drop the stored result when appropriate and report. Every delegate callback
 * goes through onMainThread.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Billing through the Samsung in-app purchase app. MRGSSamsungBillingActivity opens the store's
 * login and payment screens and broadcasts their results (mrgs.samsung.ipa.*) to this app. A paid
 * result is kept in MRGSSamsungPendingPurchases until the server answers its BankCheckReceipt, so
 * restoreTransaction sends the unanswered ones again. The item group id comes from the Samsung
 * settings (MRGSSamsungSDK).
 */
public class MRGSSamsungBilling extends MRGSBilling {
    /**
     * Prefix on every MRGSPayLog entry from this class.
     */
    private static final String PAYLOG_TAG = "SamsungBilling ";
    // The store app whose screens MRGSSamsungBillingActivity opens.
    private static final String IAP_PACKAGE = "com.sec.android.iap";

    /**
     * Created lazily by instance(); the same object owns the broadcast receiver.
     */
    private static MRGSSamsungBilling mInstance;

    private MRGSBillingDelegate mDelegate;
    /**
     * ConcurrentHashMap rejects null keys, which is why getProductInfo checks the sku before
     * looking it up.
     */
    private final Map<String, MRGSPurchaseItem> mProducts = new ConcurrentHashMap<String, MRGSPurchaseItem>();
    /**
     * Set on the first login success and never cleared here, so later purchases go straight to the
     * payment screen.
     */
    private boolean mLoggedIn = false;
    /**
     * When true, each product load also resends unanswered purchases through restoreTransaction.
     */
    private boolean mAutoRestore = false;
    // The item being bought, from buyItem until the store's result.
    private String mPurchaseSku = null;

    private MRGSSamsungBilling() {
    }

    /**
     * The receiver of the billing activity's results is registered once, with the instance.
     */
    public static synchronized MRGSSamsungBilling instance() {
        if (mInstance == null) {
            mInstance = new MRGSSamsungBilling();
            // Registered on the application context, so the receiver is not tied to any activity.
            mInstance.registerReceiver(MRGService.getAppContext());
        }
        return mInstance;
    }

    /**
     * True when the Samsung in-app purchase app is installed.
     */
    public static boolean isBillingAvailable(Context context) {
        try {
            // Only whether the package is installed is checked.
            context.getPackageManager().getPackageInfo(IAP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        return sku != null ? mProducts.get(sku) : null;
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> list) {
        // Keeps each item's sku and type; a null list becomes an empty one, which
        // getProductsInfoWithTypes reports as loaded(null).
        ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        if (list != null) {
            for (MRGSPurchaseItem item : list) {
                pairs.add(new Pair<String, String>(item.sku, item.type));
            }
        }
        getProductsInfoWithTypes(pairs);
    }

    /**
     * The store's screens here are login and payment only, so a product is known by the id and
     * type the game gives; its name and price come with its purchase result.
     */
    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> idList) {
        if (idList == null || idList.isEmpty()) {
            // An empty or null request reports null, not an empty list, to the delegate.
            loaded(null);
            return;
        }
        ArrayList<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>(idList.size());
        for (Pair<String, String> id : idList) {
            // An item already cached, such as one filled from a purchase result, is reused so its
            // data is not replaced by a bare entry.
            MRGSPurchaseItem item = mProducts.get(id.first);
            if (item == null) {
                item = new MRGSPurchaseItem();
                item.sku = id.first;
                item.type = id.second;
                mProducts.put(item.sku, item);
            }
            items.add(item);
        }
        loaded(items);
        if (mAutoRestore) {
            // Runs after loaded, so products reach the delegate before any restored receipts are
            // queued.
            restoreTransaction();
        }
    }

    @Override
    public void buyItem(String sku) {
        MRGSPurchaseItem item = getProductInfo(sku);
        // An unknown sku still gets a bare item so the purchase can go ahead; that item is not put
        // in the cache here.
        if (item == null && sku != null) {
            item = new MRGSPurchaseItem();
            item.sku = sku;
        }
        buyItem(item);
    }

    @Override
    public void buyItem(String sku, String type) {
        // The type is dropped; only the sku is passed to the store screens.
        buyItem(sku);
    }

    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        // Both the type and the payload are dropped.
        buyItem(sku);
    }

    /**
     * Logs in to the store once per run, then opens its payment screen for the item.
     */
    @Override
    public void buyItem(MRGSPurchaseItem purchase) {
        MRGSPayLog.log(PAYLOG_TAG, "buyItem", purchase);
        if (purchase == null || purchase.sku == null) {
            fail(null, "[MRGS] Purchase item is null");
            return;
        }
        // The pending purchases are kept per user, so a purchase needs one.
        if (MRGSUsers.instance().getCurrentUserId() == null) {
            fail(purchase, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!");
            return;
        }
        // Remembered so the login-success broadcast can go on to the payment screen; a second
        // buyItem before a result replaces it.
        mPurchaseSku = purchase.sku;
        if (mLoggedIn) {
            startBillingActivity(MRGSSamsungBillingActivity.INTENTION_PURCHASE, purchase.sku);
        } else {
            startBillingActivity(MRGSSamsungBillingActivity.INTENTION_LOGIN, null);
        }
    }

    @Override
    public void loadRewardedSku(String sku, BillingRewardListener listener) {
        if (listener != null) {
            // This implementation always answers with an error.
            listener.onRewardResponseError();
        }
    }

    @Override
    public void autoRestoreTransactions(boolean value) {
        mAutoRestore = value;
    }

    /**
     * Sends the current user's paid purchases that the server has not answered yet.
     */
    @Override
    public void restoreTransaction() {
        String userId = MRGSUsers.instance().getCurrentUserId();
        if (userId == null) {
            MRGSLog.v("MRGSSamsungBilling restoreTransaction: current user is unknown");
            return;
        }
        List<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>();
        // getAll fills items and returns the raw results; the loop pairs them by index, so both
        // lists must have the same order and length.
        List<String> results = MRGSSamsungPendingPurchases.instance().getAll(items, userId);
        for (int i = 0; i < items.size(); i++) {
            MRGSPurchaseItem item = items.get(i);
            item.rawPurchaseInfo = results.get(i);
            // Each restored item replaces any cached entry for its sku before its receipt is sent
            // again.
            mProducts.put(item.sku, item);
            checkReceiptOnServer(item, userId);
        }
    }

    @Override
    void requestSuccess(String answer, String itemId, MRGSMap originalParams) {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);
        MRGSPurchaseItem item = getProductInfo(itemId);
        // The stored result is dropped before the delegate hears of the success, so a later
        // restore does not resend it.
        removePending(itemId);
        if (item != null) {
            // Prefers the transaction id from the sent request's POST params; when that is absent,
            // the item keeps its own.
            Object transactionId = originalParams != null ? originalParams.getFromPath("POST", "transactionId") : null;
            item.transactionId = transactionId != null ? transactionId.toString() : item.transactionId;
            MRGSSamsungItem samsungItem = samsungItem(item);
            if (samsungItem != null) {
                // Purchase info is reported only when the raw result parses, because the currency
                // and price come from it.
                MRGService.instance().purchaseInfoSamsung(item, samsungItem.currencyUnit, price(samsungItem));
            }
        }
        MRGSPayLog.instance().clear();
        // Called even when the item is not cached; the delegate then receives a null item.
        complete(item, answer);
    }

    @Override
    void requestFail(String answer, String itemId, MRGSMap originalParams) {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);
        MRGSPurchaseItem item = getProductInfo(itemId);
        // Only the server's own answer ends the receipt; after other failures it stays for restore.
        if (answer.startsWith("[SrvAns]")) {
            removePending(itemId);
        }
        // The pay log is sent with the failure answer whether or not the stored result was
        // removed.
        MRGSPayLog.instance().sendToServer(answer);
        fail(item, answer);
    }

    // Drops the oldest stored result of this item.
    private static void removePending(String itemId) {
        // Null or empty ids are ignored; otherwise a key item carrying only the sku is passed to
        // remove.
        if (itemId != null && itemId.length() > 0) {
            MRGSPurchaseItem key = new MRGSPurchaseItem();
            key.sku = itemId;
            MRGSSamsungPendingPurchases.instance().remove(key);
        }
    }

    private void startBillingActivity(int intention, String sku) {
        Context context = MRGService.getAppContext();
        Intent intent = new Intent(context, MRGSSamsungBillingActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MRGSSamsungBillingActivity.EXTRA_INTENTION, intention);
        // Only a purchase passes a sku; the login screen receives just the intention.
        if (sku != null) {
            intent.putExtra(MRGSSamsungBillingActivity.EXTRA_ITEM_GROUP_ID, MRGService.instance().getSamsungSDK().getItemGroupId());
            intent.putExtra(MRGSSamsungBillingActivity.EXTRA_ITEM_ID, sku);
        }
        context.startActivity(intent);
    }

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MRGSSamsungBillingActivity.ACTION_LOGIN_SUCCESS);
        filter.addAction(MRGSSamsungBillingActivity.ACTION_LOGIN_ERROR);
        filter.addAction(MRGSSamsungBillingActivity.ACTION_PURCHASE_SUCCESS);
        filter.addAction(MRGSSamsungBillingActivity.ACTION_PURCHASE_ERROR);
        filter.addAction(MRGSSamsungBillingActivity.ACTION_PURCHASE_CANCELED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBillingResult(intent);
            }
        };
        // The activity sends to this app's package only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void onBillingResult(Intent intent) {
        String action = intent.getAction();
        MRGSPayLog.log(PAYLOG_TAG, "billing result " + action);
        // Read before it is cleared, so the login-error and cancel branches can still name the
        // item.
        String sku = mPurchaseSku;
        if (MRGSSamsungBillingActivity.ACTION_LOGIN_SUCCESS.equals(action)) {
            mLoggedIn = true;
            // A login started with no pending purchase only sets the flag.
            if (sku != null) {
                startBillingActivity(MRGSSamsungBillingActivity.INTENTION_PURCHASE, sku);
            }
            return;
        }
        // Every result other than login success ends the current purchase attempt.
        mPurchaseSku = null;
        if (MRGSSamsungBillingActivity.ACTION_LOGIN_ERROR.equals(action)) {
            fail(getProductInfo(sku), "[Billing] Samsung account login failed");
        } else if (MRGSSamsungBillingActivity.ACTION_PURCHASE_SUCCESS.equals(action)) {
            onPurchased(intent.getStringExtra(MRGSSamsungBillingActivity.EXTRA_PURCHASE_SUCCESS_OBJECT));
        } else if (MRGSSamsungBillingActivity.ACTION_PURCHASE_ERROR.equals(action)) {
            // A missing code reads as 1; the item comes from the broadcast's own item id, not from
            // mPurchaseSku.
            int code = intent.getIntExtra(MRGSSamsungBillingActivity.EXTRA_PURCHASE_ERROR_CODE, 1);
            String error = intent.getStringExtra(MRGSSamsungBillingActivity.EXTRA_PURCHASE_ERROR_STRING);
            fail(getProductInfo(intent.getStringExtra(MRGSSamsungBillingActivity.EXTRA_PURCHASE_ITEM_ID)),
                    "[Billing] Purchase error STATUS_CODE = " + code + " " + error);
        } else if (MRGSSamsungBillingActivity.ACTION_PURCHASE_CANCELED.equals(action)) {
            fail(getProductInfo(sku), "[User] Purchase canceled by user");
        }
    }

    /**
     * A paid result is stored for its user before its receipt goes to the server.
     */
    private void onPurchased(String resultObject) {
        MRGSPurchaseItem item = null;
        try {
            // A parse exception leaves item null, which ends as a failure with no item.
            item = MRGSPurchaseItem.fromSamsungJSON(resultObject);
        } catch (Exception e) {
            MRGSLog.error("MRGSSamsungBilling: purchase result does not parse: " + resultObject);
        }
        if (item == null || item.sku == null) {
            fail(null, "[Billing] Purchase result is invalid");
            return;
        }
        String userId = MRGSUsers.instance().getCurrentUserId();
        // Saved under the current user before the request is queued; restoreTransaction reads this
        // same store.
        MRGSSamsungPendingPurchases.instance().put(resultObject, userId);
        item.rawPurchaseInfo = resultObject;
        mProducts.put(item.sku, item);
        checkReceiptOnServer(item, userId);
    }

    private void checkReceiptOnServer(MRGSPurchaseItem item, String userId) {
        // The id is taken from the result's mPurchaseId field and overwrites any earlier value.
        item.transactionId = (String) item.dictionary.valueForKey("mPurchaseId");
        MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
        MRGSSamsungItem samsungItem = samsungItem(item);
        // Price and currency come from the store's raw result when it parses; otherwise the item's
        // own price is sent with no currency.
        if (samsungItem != null) {
            request.setPrice(price(samsungItem), samsungItem.currencyUnit);
        } else {
            request.setPrice(item.price);
        }
        request.setProductDescription(item.description).setProductTitle(item.title).setProductSku(item.sku);
        request.setTransactionReceipt(item.rawPurchaseInfo).setTransactionId(item.transactionId).setBilling(MRGService.BILLING_SAMSUNG);
        request.setUserId(userId).setProductType(item.type);
        MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server", item);
        // Queued in the transfer manager's sending buffer rather than sent here.
        MRGSTransferManager.addToSendingBuffer(request);
    }

    // The store's fields of a purchase result, or null when some are missing.
    private static MRGSSamsungItem samsungItem(MRGSPurchaseItem item) {
        // There is nothing to parse when the item has no raw result, as with items made by buyItem
        // or loaded by id.
        if (item.rawPurchaseInfo == null) {
            return null;
        }
        try {
            return MRGSSamsungItem.parseJSON(item.rawPurchaseInfo);
        } catch (Exception e) {
            MRGSLog.error("MRGSSamsungBilling: no item data in " + item.rawPurchaseInfo);
            return null;
        }
    }

    private static double price(MRGSSamsungItem item) {
        try {
            // itemPrice is a string, so "0.99" gives 0.99 and a non-numeric value gives 0.
            return Double.parseDouble(item.itemPrice);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void loaded(final ArrayList<MRGSPurchaseItem> items) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                // The delegate is read when the task runs, so one set after the call still
                // receives the event, and a null delegate drops it.
                if (mDelegate != null) {
                    mDelegate.loadProductsDidFinished(MRGSSamsungBilling.this, items);
                }
            }
        });
    }

    private void complete(final MRGSPurchaseItem item, final String answer) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDelegate != null) {
                    mDelegate.purchaseComplete(MRGSSamsungBilling.this, item, answer);
                }
            }
        });
    }

    private void fail(final MRGSPurchaseItem item, final String answer) {
        // Logged at once, before the delegate call that may be posted to the main thread.
        MRGSLog.error("Billing " + answer);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDelegate != null) {
                    mDelegate.purchaseFail(MRGSSamsungBilling.this, item, answer);
                }
            }
        });
    }

    private static void onMainThread(Runnable r) {
        // Runs inline when already on the main thread, so callbacks keep their order relative to
        // the caller; from any other thread it is posted through MRGSThreadUtil.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            r.run();
        } else {
            MRGSThreadUtil.invokeInUiThread(r);
        }
    }
}
