/*
 * Implements in-app purchasing on top of the Play billing AIDL service. It binds to the service,
 * loads product details into a cache, starts the buy flow through a separate activity, sends
 * completed purchases as receipt-check requests and consumes consumable items once the server
 * confirms them. Blocking service calls run on background threads through MRGSThreadUtil and are
 * mostly serialized on mServiceLock, while results reach the delegate through a Handler that
 * dispatches on msg.arg1. The _products cache is filled by getProductsInfoWithTypes and read by
 * buyItem, loadRewardedSku, restoreTransaction and the success/fail paths, so products must be
 * loaded before buying or restoring. A buy-start timestamp kept in user defaults blocks restore
 * for 30 seconds while a purchase is in flight, and it is reset to 0 on success or failure.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Used as a lazily created singleton from instance(). The static _instance is also what the
 * handler callbacks pass to the delegate as the billing object.
 */
public class MRGSGoogleBilling extends MRGSBilling {

    // Info of billing result code. RESPONSE_CODE: 0 if the purchase was successful
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // RESPONSE_CODE: 1 if the user pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    // RESPONSE_CODE: 2 if the billing service is unavailable on the device
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    // RESPONSE_CODE: 3 if a billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // RESPONSE_CODE: 4 if the requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    // RESPONSE_CODE: 5 indicates that an invalid argument was provided to the in-app billing API
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    // RESPONSE_CODE: 6 indicates that a fatal error occurred during the API action
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // RESPONSE_CODE: 7 if the user already owns the item
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    // RESPONSE_CODE: 8 if the item could not be consumed because the user did not own it (purchase token mismatch)
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // fields for google play bundle parameters
    public static final String RESPONSE_CODE = "RESPONSE_CODE"; // Integer response code.
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST"; // String response GetSkuDetails lists if RESPONSE_CODE = 0.
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT"; // PendingIntent response. This PendingIntent can be used to launch the buy flow.
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"; // String in-app purchase information in JSON format
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE"; // String in-app purchase signature.
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST"; // StringArrayList in-app purchase SKUs.
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"; // StringArrayList in-app purchase information in JSON format.
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"; // StringArrayList signatures.
    /**
     * getPurchasesSync keeps requesting pages with this token until the service stops returning
     * one.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN"; // String token .

    /**
     * purchaseComplete(int, int, Intent) compares the activity result's request code against this
     * value. A result with any other request code is reported as a fatal failure with no item.
     */
    public static final int RC_REQUEST = 124723;
    /**
     * Stays null until onServiceConnected runs and is reset to null on disconnect. Most entry
     * points test it and call serviceImplement to re-bind when it is null.
     */
    private IInAppBillingService _mService = null;
    private ServiceConnection _mServiceConn = null;

    /**
     * Background threads that call _mService wrap those calls in this lock, so that getSkuDetails,
     * getBuyIntent, getPurchases and consumePurchase from different threads do not overlap.
     */
    private final Object mServiceLock = new Object();

    /**
     * Set by instance() and by serviceImplement, and cleared by destroy. After destroy, the next
     * instance() call builds a new object with its own handler and binding.
     */
    static MRGSGoogleBilling _instance = null;

    private MRGSBillingDelegate _delegate = null;

    // Cache for products from product info
    private final Map<String, MRGSPurchaseItem> _products = new ConcurrentHashMap<>();

    /**
     * Assigned from the BUY_INTENT parcelable before the HANDLER_TYPE_BUY_ITEM message is posted,
     * so the value is already in place when the purchase activity is started from that message.
     */
    public PendingIntent _pendingIntent = null;

    /**
     * True while a bindService request is pending. This stops a second serviceImplement call from
     * binding again, and it is cleared by both connection callbacks.
     */
    private boolean _connecting = false;
    /**
     * Counts how many ServiceConnection objects were created without a successful connect. New
     * ones stop being created at implementsMaxTryCounter (30), and the count drops back to 0 once
     * a non-null service arrives.
     */
    private int _implementsTryCounter = 0;

    /**
     * Key under which the millisecond time of the last buy request is stored. Writing 0 there
     * means no purchase is in progress.
     */
    private static final String BUYING_START_TIME_KEY="BUYING_PROCESS_START_TIME";
    /**
     * Example: a buy started at 1,000,000 ms blocks restoreTransaction until the clock passes
     * 1,030,000 ms.
     */
    private static final long RESTORE_WAIT_TIMEOUT = 30 * 1000;

    /**
     * When true, every successful product load posted to the handler is followed by
     * restoreTransaction, after the delegate has received the product list.
     */
    private boolean _autoRestoreTransactions = false;
    private static final int implementsMaxTryCounter = 30;

    /**
     * Message kinds travel in msg.arg1, not msg.what, and the callback in initHandler switches on
     * arg1.
     */
    Handler _handler = null;
    private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;
    private static final int HANDLER_TYPE_BUY_ITEM = 1001;
    private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;
    private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;

    /**
     * API version 6 is used for getSkuDetails and getBuyIntentExtraParams. Version 3 is used for
     * getBuyIntent, getPurchases and consumePurchase.
     */
    private static final int GOOGLE_BILLING_API = 6;
    private static final int GOOGLE_BILLING_API_3 = 3;
    /**
     * Market types sent to the service. Every product type other than "subs", such as "cons" or
     * "noncons", is sent as "inapp".
     */
    private static final String IN_APP = "inapp";
    private static final String SUBS = "subs";

    // Sku of the last started purchase
    private String _lastSku = "";

    // Rewarded intents cache
    private final Map<String, Bundle> _rewardedIntents = new ConcurrentHashMap<>();

    /**
     * The Handler is created on the thread that first calls this method and uses that thread's
     * Looper. The first call must therefore come from a thread with a Looper, such as the main
     * thread; otherwise the Handler constructor throws. Binding starts here, but the connection
     * arrives asynchronously.
     */
    public static synchronized MRGSGoogleBilling instance() {
        if (_instance == null) {
            _instance = new MRGSGoogleBilling();
            _instance.initHandler();
            _instance.serviceImplement();
        }
        return _instance;
    }

    /**
     * Asks the package manager whether any service resolves the billing bind action. A null
     * package manager counts as unavailable. Unlike serviceImplement, the intent is not restricted
     * to a package.
     */
    public static boolean isBillingAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        if(null == packageManager) {
            return false;
        }
        List<ResolveInfo> info = packageManager.queryIntentServices(billingIntent, 0);
        return !info.isEmpty();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Each case returns true when it has delivered its message. If the payload does not have the
     * expected shape, the case breaks to return false, the message is dropped and the delegate is
     * not called.
     */
    private void initHandler() {
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1) {
                    case HANDLER_TYPE_LOAD_PRODUCTS: {
                        Object obj = msg.obj;
                        // restoreTransaction runs after loadProductsDidFinished, and it needs a
                        // non-empty _products cache. That cache was already filled by
                        // getProductsInfoSync before this message was sent.
                        if (obj != null && obj instanceof ArrayList) {
                            ArrayList<MRGSPurchaseItem> purchaseList = (ArrayList<MRGSPurchaseItem>) obj;
                            if (_delegate != null) {
                                _delegate.loadProductsDidFinished(_instance, purchaseList);
                            }

                            if (_autoRestoreTransactions) {
                                restoreTransaction();
                            }

                            return true;
                        }
                        break;
                    }
                    case HANDLER_TYPE_BUY_ITEM: {
                        // The activity is started from the application context, which requires
                        // FLAG_ACTIVITY_NEW_TASK; without it, startActivity throws.
                        Intent intent = new Intent(MRGService.getAppContext(), MRGSGoogleBillingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        MRGSPurchaseItem item = null;
                        Object obj = msg.obj;
                        // The sku extra is added only for a MRGSPurchaseItem payload, but the
                        // activity is started either way.
                        if (obj != null && obj instanceof MRGSPurchaseItem) {
                            item = (MRGSPurchaseItem) obj;
                            intent.putExtra("sku", item.sku);
                        }
                        MRGSPayLog.log("HANDLER_TYPE_BUY_ITEM", "Start Activity ", item);
                        MRGService.getAppContext().startActivity(intent);
                        return true;
                    }
                    case HANDLER_TYPE_PURCHASE_COMPLETE: {
                        Object obj = msg.obj;
                        Bundle b = msg.getData();
                        // Completion is reported only when there is both an item and an "answer"
                        // string in the message data.
                        if (obj != null && obj instanceof MRGSPurchaseItem) {
                            if (b != null && b.containsKey("answer")) {
                                MRGSPurchaseItem item = (MRGSPurchaseItem) obj;
                                String answer = b.getString("answer");
                                if (_delegate != null) {
                                    _delegate.purchaseComplete(_instance, item, answer);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    case HANDLER_TYPE_PURCHASE_FAIL: {
                        Object obj = msg.obj;
                        Bundle b = msg.getData();
                        // Unlike the completion case, a null item is accepted here, because
                        // failures raised before a product is known are posted with obj = null.
                        if (obj == null || obj instanceof MRGSPurchaseItem) {
                            if (b != null && b.containsKey("answer")) {
                                MRGSPurchaseItem item = (MRGSPurchaseItem) obj;
                                String answer = b.getString("answer");
                                if (_delegate != null) {
                                    _delegate.purchaseFail(_instance, item, answer);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                }
                return false;
            }
        };

        // Messages posted from background threads are handled on the Looper thread captured here,
        // so the delegate callbacks run there.
        _handler = new Handler(callback);
    }

    /**
     * Re-binds when the service was lost or never connected. serviceImplement still enforces the
     * attempt limit and the pending-bind guard.
     */
    @Override
    public void onResume() {
        if (_mService == null) {
            serviceImplement();
        }
    }

    @Override
    public void onPause() { }

    /**
     * Starts an asynchronous bind and returns whether a service is connected at this moment. Right
     * after a first bind it usually returns false, because onServiceConnected arrives later.
     * Callers such as buyItem and loadRewardedSku therefore treat a fresh bind as a failure for
     * the current request.
     */
    boolean serviceImplement() {
        // Points the singleton at this object, which restores it when serviceImplement runs after
        // destroy has cleared _instance.
        _instance = this;
        if (_connecting == false) {
            // A new connection object is created only when none exists and fewer than 30 have been
            // tried. If a connection already exists, the same object is passed to bindService
            // again.
            if (_mServiceConn == null && _implementsTryCounter < implementsMaxTryCounter) {
                ++_implementsTryCounter;
                _mServiceConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // The attempt counter is reset only when the binder converts to a non-null
                        // interface.
                        _mService = IInAppBillingService.Stub.asInterface(service);
                        if (_mService != null) {
                            _implementsTryCounter = 0;
                        }
                        _connecting = false;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        _mService = null;
                        _mServiceConn = null;
                        _connecting = false;
                    }
                };
            }

            try {
                // The flag is set before the bind call, so overlapping calls skip binding until a
                // connection callback clears it.
                _connecting = true;
                Context ctx = MRGService.getAppContext();
                if (ctx != null) {
                    // The explicit package is required, because bindService rejects implicit
                    // service intents on Android 5.0 and later.
                    ctx.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), _mServiceConn, Context.BIND_AUTO_CREATE);
                }
            } catch (Exception e) {
                MRGSLog.error("MRGSGoogleBilling serviceImplevemt error - "+e.getMessage(), e);
            }
        }
        return _mService != null;
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        MRGSLog.function();
        MRGSPurchaseItem item = null;
        if (sku != null && _products.containsKey(sku)) {
            item = _products.get(sku);
            MRGSLog.d("Item is: " + item);
        } else {
            MRGSLog.d("get item is: " + item);
        }
        return item;
    }

    private void addProductInfo(String sku, MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();

        MRGSLog.d("add item sku: " + sku + "; item: " + purchaseItem);
        // ConcurrentHashMap rejects null keys and values. A second put for the same sku replaces
        // the earlier entry.
        _products.put(sku, purchaseItem);
    }

    /**
     * @param sku of item for get info
     * @return synchronously item info
     */
    private MRGSPurchaseItem getProductInfoSync(String sku) {
        if (sku == null) {
            return null;
        }
        MRGSPurchaseItem item = getProductInfo(sku);
        if (item != null) {
            return item;
        }

        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            serviceImplement();
            return null;
        }

        Bundle skuDetails = null;
        Bundle querySkus = new Bundle();
        ArrayList<String> productList = new ArrayList<>();
        productList.add(sku);
        querySkus.putStringArrayList("ITEM_ID_LIST", productList);
        try {
            synchronized (mServiceLock) {
                // Always queries the "inapp" type for a single sku, whatever type the product has
                // elsewhere.
                skuDetails = _mService.getSkuDetails(GOOGLE_BILLING_API, MRGService.getAppContext().getPackageName(), "inapp" , querySkus);
            }
        } catch (RemoteException ex) {
            Log.e(MRGSLog.LOG_TAG, ex.getMessage(), ex);
        } catch (Throwable th) {
            Log.e(MRGSLog.LOG_TAG, th.getMessage(), th);
        }
        // -1 stands for "no bundle or no code". Any code other than 0 leaves item null, and it is
        // then logged as not added.
        int responseCode = -1;
        if (null != skuDetails && skuDetails.containsKey(RESPONSE_CODE)) {
            // Parsing through toString accepts the code whether it is stored as an Integer or as a
            // string.
            responseCode = Integer.parseInt(skuDetails.get(RESPONSE_CODE).toString());
        }

        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (responseList != null && responseList.size() > 0) {
                // Only the first entry is used because a single sku was requested. Unlike the list
                // path, the item is built without an explicit type.
                item = MRGSPurchaseItem.createWithPurchaseInfo(responseList.get(0));
            }
        }

        MRGSPayLog.log("getProductInfo", "Sku = "+sku+" SkuDetail = "+MRGSPayLog.convert(skuDetails), item);

        if (item != null) {
            // Cached under the sku parsed from the response, which is what getProductInfo looks up
            // later.
            addProductInfo(item.sku, item);
        } else {
            MRGSLog.error("Can not add purchaseItem. Item is null");
        }

        return item;
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> list) {
        if (list == null || list.isEmpty()) {
            _delegate.loadProductsDidFinished(_instance, null);
            return;
        }

        ArrayList<android.util.Pair<String, String>> pairs = new ArrayList<>(list.size());
        for (MRGSPurchaseItem purchaseItem : list) {
            pairs.add(new android.util.Pair<>(purchaseItem.sku, purchaseItem.type));
        }
        getProductsInfoWithTypes(pairs);
    }

    /**
     * @param idList fills the list of products and sends a delegate method when finished downloading
     */
    @Override
    public void getProductsInfoWithTypes(final ArrayList<android.util.Pair<String, String>> idList) {
        if (idList == null || idList.isEmpty()) {
            _delegate.loadProductsDidFinished(_instance, null);
            return;
        }

        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            serviceImplement();
            return;
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> cons = new ArrayList<>();
                ArrayList<String> noncons = new ArrayList<>();
                ArrayList<String> subs = new ArrayList<>();

                // Split products by type
                for (android.util.Pair<String, String> item : idList) {
                    // Example: ("gems","cons"), ("vip","subs") and ("noads","noncons") go to the
                    // cons, subs and noncons lists. Any unrecognised type is treated as
                    // consumable.
                    if (item.second.equals("subs")) {
                        subs.add(item.first);
                    } else if (item.second.equals("noncons")) {
                        noncons.add(item.first);
                    } else {
                        cons.add(item.first);
                    }
                }

                ArrayList<MRGSPurchaseItem> result = new ArrayList<>(subs.size() + cons.size() + noncons.size());

                // The result is ordered cons, then noncons, then subs, regardless of the order of
                // the input pairs.
                result.addAll(getProductsInfoSync(cons, "cons"));
                result.addAll(getProductsInfoSync(noncons, "noncons"));
                result.addAll(getProductsInfoSync(subs, "subs"));

                Message message = new Message();
                message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
                message.obj = result;
                // Posting to the handler moves the delegate callback off the background thread and
                // onto the handler's Looper thread.
                _handler.sendMessage(message);
            }
        });
    }

    /**
     * Queries the service in batches of 15 skus. Example: 32 skus give i = 0, 15, 30 and batches
     * of 15, 15 and 2. Each returned entry is built with the caller's type, cached and added to
     * the result. A batch with a non-zero code is logged and skipped, while a thrown call returns
     * the items gathered so far.
     */
    private ArrayList<MRGSPurchaseItem> getProductsInfoSync(ArrayList<String> skuList, String type) {
        ArrayList<MRGSPurchaseItem> purchaseList = new ArrayList<>(skuList.size());
        // Divide all sku lists into 15-item lists to get details for each list.
        // It will call the getSkuDetails API with a smaller list.
        for (int i = 0; i < skuList.size(); i += 15) {
            Bundle skuDetails;
            Bundle querySkus = new Bundle();
            int end = Math.min(i + 15, skuList.size());
            // subList is only a view, so it is copied into a real ArrayList, which is what
            // putStringArrayList accepts.
            querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skuList.subList(i, end)));
            try {
                synchronized (mServiceLock) {
                    // Only "subs" maps to the subscription market type; both "cons" and "noncons"
                    // are sent as "inapp".
                    String marketType = type.equals(SUBS) ? SUBS : IN_APP;
                    skuDetails = _mService.getSkuDetails(GOOGLE_BILLING_API, MRGService.getAppContext().getPackageName(), marketType, querySkus);
                }
            } catch (Throwable th) {
                Log.e(MRGSLog.LOG_TAG, th.getMessage(), th);
                return purchaseList;
            }

            int responseCode = -1;
            if (skuDetails.containsKey(RESPONSE_CODE)) {
                responseCode = Integer.parseInt(skuDetails.get(RESPONSE_CODE).toString());
            }
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                if (responseList != null) {
                    for (String responsePurchase : responseList) {
                        MRGSPurchaseItem purchase = MRGSPurchaseItem.createWithPurchaseInfoWithType(responsePurchase, type);
                        purchaseList.add(purchase);
                        addProductInfo(purchase.sku, purchase);
                    }
                }
            } else {
                Log.e(MRGSLog.LOG_TAG, "getProductsInfo - "+skuList+" RESPONSE_CODE = " + responseCode);
                MRGSPayLog.log("getProductsInfo", "SkuList = " + skuList + " RESPONSE_CODE = " + responseCode);
            }
        }

        return purchaseList;
    }

    @Override
    public void buyItem(String sku) {
        MRGSPurchaseItem item = getProductInfo(sku);
        buyItem(item);
    }

    @Override
    public void buyItem(String sku, String type) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = sku;
        item.type = type;
        buyItem(item);
    }
    
    @Override
    public void buyItem(String sku, String type, String developerPayload) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        item.sku = sku;
        item.type = type;
        item.developerPayload = developerPayload;
        buyItem(item);
    }

    @Override
    public void loadRewardedSku(final String sku, final MRGSBilling.BillingRewardListener listener) {
        MRGSPayLog.log("loadRewardedSku", " begin " + sku);
        if (null == listener) {
            MRGSPayLog.log("[MRGS] loadRewardedSku error, listener null", "", null);
            return;
        }
        if (_mService == null && !serviceImplement()) {
            MRGSPayLog.log("loadRewardedSku", "IInAppBillingService is (null) " + sku);
            listener.onRewardResponseError();
            return;
        }
        if (sku == null) {
            MRGSPayLog.log("[MRGS] loadRewardedSku error, sku null", "", null);
            listener.onRewardResponseError();
            return;
        }
        final MRGSPurchaseItem purchase = getProductInfo(sku);
        if (purchase == null) {
            MRGSPayLog.log("[MRGS] loadRewardedSku error, no product in products list", sku, null);
            listener.onRewardResponseError();
            return;
        }
        if (null == purchase.rewardToken) {
            MRGSPayLog.log("[MRGS] loadRewardedSku error, token is null", "", null);
            listener.onRewardResponseError();
            return;
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log("loadRewardedSku Thread", "trying to get IInAppBillingService.getBuyIntentExtraParams");
                final Bundle rewardedIntentBundle = new Bundle();
                rewardedIntentBundle.putString("rewardToken", purchase.rewardToken);
                Bundle buyIntentBundle = null;
                try {
                    // The reward token is passed in the extra-params bundle, and the developer
                    // payload is an empty string.
                    buyIntentBundle = _mService.getBuyIntentExtraParams(GOOGLE_BILLING_API, MRGService.getAppContext().getPackageName(), purchase.sku, purchase.type.equals(SUBS) ? SUBS : IN_APP, "", rewardedIntentBundle);
                    final int responseCode = buyIntentBundle.getInt(MRGSGoogleBilling.RESPONSE_CODE);
                    if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                        _rewardedIntents.put(purchase.sku, buyIntentBundle);
                    }
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The listener receives the raw response code, including non-zero
                            // codes. onRewardResponseError is reserved for the early checks and
                            // for RemoteException.
                            listener.onRewardResponse(responseCode);
                        }
                    });
                } catch (RemoteException e) {
                    MRGSPayLog.log("[MRGS] loadRewardedSku error, RemoteException", e.toString());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRewardResponseError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Try to buy product with type inapp or subs
     * @param purchase object from products list
     */
    @Override
    public void buyItem(final MRGSPurchaseItem purchase) {
        MRGSPayLog.log("buyItem", " begin ", purchase);
        if (_mService == null && !serviceImplement()) {
            MRGSPayLog.log("buyItem", "IInAppBillingService is (null)", purchase);
            requestFail("[MRGS] IInAppBillingService is null! Can`t bind service", "", null);
            return;
        }

        MRGSMap user = MRGSUsers.instance().getCurrentUser();
        String _userId = null;

        // A user counts as known only when "slot" parses to a number above 0. Example: slot "0"
        // leaves _userId null, and the purchase fails as unknown user.
        if (user != null
                && user.objectForKey("slot") != null
                && Integer.parseInt(user.objectForKey("slot").toString()) > 0
                ) {
            _userId = user.objectForKey("userId").toString();
        }

        MRGSPayLog.log("buyItem", "UserId for payment is " + _userId, purchase);
        if (_userId == null) {
            requestFail("[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        if (purchase == null) {
            requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        MRGSPurchaseItem loadedProduct = getProductInfo(purchase.sku);
        if (loadedProduct == null) {
            requestFail("[MRGS] Ошибка при покупке. Попытка купить продукт, которого нет в списке загруженных продуктов", purchase.sku, null);
            return;
        }
        // Example: buyItem("x", "subs") fails here when "x" was loaded as "cons".
        if (!loadedProduct.type.equals(purchase.type)) {
            requestFail("[MRGS] Ошибка при покупке. Тип продукта не совпадает с типом продукта в списке загруженных продуктов", purchase.sku, null);
            return;
        }

        MRGSMap developerPayloadMap = new MRGSMap();
        developerPayloadMap.setObject("userId", _userId);
        if (purchase.developerPayload != null) {
            developerPayloadMap.setObject("developerPayload", purchase.developerPayload);
        }
        // The payload is a JSON object with "userId" and an optional "developerPayload".
        // purchaseComplete reads both keys back from the purchase data.
        final String developerPayload = developerPayloadMap.asJsonString();
        // Recorded before the background call so that a failed activity result without purchase
        // data can still be attributed to this sku.
        _lastSku = purchase.sku;
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Bundle buyIntentBundle = null;
                try {
                    synchronized (mServiceLock) {
                        MRGSPayLog.log("buyItem Thread", "call IInAppBillingService.getBuyIntent(6, " + MRGService.getAppContext().getPackageName() + ", " + purchase.sku + ", " + purchase.type + ", " + developerPayload +");");

                        // The timestamp is written before the intent is requested, so
                        // restoreTransaction holds back for 30 seconds from this point.
                        MRGS.setUserDefaults(BUYING_START_TIME_KEY, System.currentTimeMillis());

                        // Some logic for buying rewarded item
                        if (purchase.isRewarded()) {
                            final Bundle rewardedIntentBundle = new Bundle();
                            rewardedIntentBundle.putString("rewardToken", purchase.rewardToken);

                            buyIntentBundle = _mService.getBuyIntentExtraParams(GOOGLE_BILLING_API, MRGService.getAppContext().getPackageName(), purchase.sku, purchase.type.equals(SUBS) ? SUBS : IN_APP, developerPayload, rewardedIntentBundle);

                            MRGSPayLog.log("buyItem Thread", "IInAppBillingService.getBuyIntentExtraParams return " + (buyIntentBundle == null ? "(null)" : MRGSPayLog.convert(buyIntentBundle)));
                        } else {
                            buyIntentBundle = _mService.getBuyIntent(GOOGLE_BILLING_API_3, MRGService.getAppContext().getPackageName(), purchase.sku, purchase.type.equals(SUBS) ? SUBS : IN_APP, developerPayload);

                            MRGSPayLog.log("buyItem Thread", "IInAppBillingService.getBuyIntent return " + (buyIntentBundle == null ? "(null)" : MRGSPayLog.convert(buyIntentBundle)));
                        }
                    }
                } catch (RemoteException ex) {
                    Log.e(MRGSLog.LOG_TAG, ex.getMessage(), ex);
                    MRGSPayLog.log("buyItem", "RemoteExeption " + ex);
                    requestFail("[Billing] RemoteExeption " + ex, "", null);
                    return;
                } catch (Throwable th) {
                    MRGSPayLog.log("buyItem", "Throwable " + th);
                    requestFail("[Billing] Throwable " + th, "", null);
                    return;
                }
                // A null bundle without an exception is still reported as a failure with no item.
                if (buyIntentBundle == null) {
                    requestFail("[MRGS] buyIntentBundle is null", "", null);
                    return;
                }

                int responseCode = buyIntentBundle.getInt(MRGSGoogleBilling.RESPONSE_CODE);
                MRGSPayLog.log("buyItem", "RESPONSE_CODE is " + responseCode, purchase);
                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    MRGSMetrics.addMetric(MRGSMetrics.BANK, 1, MRGSMetrics.BANK_STATE_PURCHASING, 2);
                    _pendingIntent = buyIntentBundle.getParcelable(MRGSGoogleBilling.RESPONSE_BUY_INTENT);
                    Message message = new Message();
                    message.arg1 = HANDLER_TYPE_BUY_ITEM;
                    message.obj = purchase;
                    // The handler thread starts MRGSGoogleBillingActivity, with this sku as an
                    // extra.
                    _handler.sendMessage(message);
                } else {
                    requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode, "", null);
                }
            }
        });
    }

    @Override
    public void autoRestoreTransactions(boolean value){
        _autoRestoreTransactions = value;
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (_mService == null) {
                    MRGSLog.error("Error:_mService is null! Can`t bind service");
                    return;
                }

                if (_products.isEmpty())
                {
                    MRGSLog.v("restoreTransaction must be called after getProductsInfoWithTypes");
                    return;
                }
                long buyingTime = MRGS.getUserDefaults(BUYING_START_TIME_KEY, 0L);
                // After a success or failure the stored time is 0, so this check passes. While a
                // buy is under 30 seconds old, the restore is skipped.
                if (System.currentTimeMillis() > (buyingTime + RESTORE_WAIT_TIMEOUT)) {
                    // Restore already bought products
                    // In case of buying process is active, we wont restore transactions
                    // because there can be an untracked consumed process in propgress
                    Pair<ArrayList<String>, ArrayList<String>> inapps = getPurchasesSync(IN_APP);
                    Pair<ArrayList<String>, ArrayList<String>> subs = getPurchasesSync(SUBS);

                    // Data and signatures are appended in the same inapp-then-subs order, so index
                    // i in both lists refers to the same purchase.
                    ArrayList<String> purchaseDataList = new ArrayList<String>(inapps.first.size() + subs.first.size());
                    ArrayList<String> signatureList = new ArrayList<String>(inapps.second.size() + subs.second.size());
                    purchaseDataList.addAll(inapps.first);
                    purchaseDataList.addAll(subs.first);

                    signatureList.addAll(inapps.second);
                    signatureList.addAll(subs.second);

                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        purchaseComplete(purchaseDataList.get(i), signatureList.get(i));
                    }

                 } else {
                    MRGSLog.v("restoreTransaction() will not be called because there is active buying process");
                }
            }
        });
    }

    /**
     * Pages through owned purchases of one type. A page with a non-zero code adds nothing, but its
     * continuation token is still followed. An exception ends the paging, and the lists gathered
     * so far are returned.
     */
    private Pair<ArrayList<String>, ArrayList<String>> getPurchasesSync(String type) {
        ArrayList<String> purchaseDataList = new ArrayList<String>();
        ArrayList<String> signatureList = new ArrayList<String>();
        try {
            String continuationToken = null;
            do {
                Bundle ownedItems = null;
                synchronized (mServiceLock) {
                    ownedItems = _mService.getPurchases(GOOGLE_BILLING_API_3, MRGService.getAppContext().getPackageName(), type, continuationToken);
                }
                if (ownedItems != null) {
                    int responseCode = ownedItems.getInt(RESPONSE_CODE);
                    if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                        // The data list and the signature list come from the same page, so their
                        // entries stay aligned by index.
                        purchaseDataList.addAll(ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST));
                        signatureList.addAll(ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST));
                    }
                    MRGSPayLog.log("restoreTransaction", "token = " + continuationToken + " ownedItems = " + MRGSPayLog.convert(ownedItems));
                    continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
                }
            } while (continuationToken != null);
        } catch (RemoteException ex) {
            Log.e(MRGSLog.LOG_TAG, ex.getMessage(), ex);
            MRGSPayLog.log("restoreTransaction", "RemoteExeption " + ex);
        } catch (Throwable th) {
            Log.e(MRGSLog.LOG_TAG, th.getMessage(), th);
            MRGSPayLog.log("restoreTransaction", "Throwable " + th);
        }

        return new Pair<ArrayList<String>, ArrayList<String>>(purchaseDataList, signatureList);
    }

    /**
     * Runs in the background. It reads the first page of owned "inapp" purchases, finds the
     * entries whose sku equals item.sku, takes each one's purchaseToken from the purchase JSON and
     * consumes it. The response code is only logged. If getPurchases throws a RemoteException,
     * ownedItems stays null and nothing is consumed.
     */
    private void consumeBuyedItem(final MRGSPurchaseItem item) {
        if (_mService == null) {
            MRGSLog.error("Error:_mService is null! Can`t bind service");
            return;
        }

        if (item == null) {
            MRGSLog.error("Error:can`t consume, item is null!");
            return;
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Bundle ownedItems = null;
                try {
                    //TODO вынести в отдельный метод
                    //TODO смотреть токен нужно только у товаров, у которых тип consume!
                    synchronized (mServiceLock) {
                        ownedItems = _mService.getPurchases(GOOGLE_BILLING_API_3, MRGService.getAppContext().getPackageName(), "inapp", null);
                    }
                } catch (RemoteException ex) {
                    MRGSPayLog.log("consumeBuyedItem", "RemoteException on getPurchases " + ex, item);
                    MRGSPayLog.setSendForce();
                    Log.e(MRGSLog.LOG_TAG, ex.getMessage(), ex);
                } catch (Throwable th) {
                    MRGSPayLog.log("consumeBuyedItem", "Throwable " + th);
                    MRGSPayLog.setSendForce();
                    Log.e(MRGSLog.LOG_TAG, th.getMessage(), th);
                    return;
                }
                if (ownedItems != null) {
                    int responseCode = ownedItems.getInt(RESPONSE_CODE);
                    if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        if (ownedSkus != null && purchaseDataList != null) {
                            for (int i = 0; i < ownedSkus.size(); ++i) {
                                if (ownedSkus.get(i).equals(item.sku)) {
                                    try {
                                        // The sku list and the purchase data list are parallel, so
                                        // index i of one matches index i of the other.
                                        String purchaseData = purchaseDataList.get(i);
                                        MRGSMap purchaseInfo = MRGSJson.mapWithString(purchaseData);
                                        String purchaseToken = purchaseInfo.valueForKey("purchaseToken").toString();

                                        synchronized (mServiceLock) {
                                            responseCode = _mService.consumePurchase(GOOGLE_BILLING_API_3, MRGService.getAppContext().getPackageName(), purchaseToken);
                                            MRGSPayLog.log("consumePurchase", "Response code: " + responseCode);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        MRGSPayLog.log("consumeBuyedItem", "RemoteException on consumePurchase " + e, item);
                                        MRGSPayLog.setSendForce();
                                    } catch (Throwable th) {
                                        MRGSPayLog.log("consumeBuyedItem", "Throwable " + th, item);
                                        MRGSPayLog.setSendForce();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles the purchase activity's result. Success needs both RESULT_OK and response code 0.
     * For failures, the sku comes from productId in the purchase data when present, otherwise from
     * _lastSku. A user cancel is flagged byUser so that no payment log is sent. Malformed JSON
     * reports a failure with a null item.
     */
    void purchaseComplete(int requestCode, int resultCode, Intent dataIntend) {
        if (requestCode == RC_REQUEST && dataIntend != null) {
            String purchaseData = dataIntend.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = dataIntend.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            int responseCode = dataIntend.getIntExtra(RESPONSE_CODE, 0); //When launching purchase flow responseCode is in the result intent.

            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                MRGSMetrics.addMetric(MRGSMetrics.BANK, 1, MRGSMetrics.BANK_STATE_PURCHASED, 3);
                purchaseComplete(purchaseData, dataSignature);
            } else {
                try {
                    String sku = _lastSku;
                    if (purchaseData != null) {
                        JSONObject o = new JSONObject(purchaseData);
                        if (null != o && o.has("productId")) {
                            sku = o.optString("productId");
                        }
                    }
                    MRGSPurchaseItem item = getProductInfo(sku);
                    if (resultCode == Activity.RESULT_CANCELED){
                        // Only RESULT_CANCELED together with code 1 counts as a user cancel.
                        // Example: RESULT_CANCELED with code 6 takes the billing-error branch.
                        if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                            MRGSMetrics.addMetric(MRGSMetrics.BANK, 1, MRGSMetrics.BANK_STATE_FAILED, MRGSMetrics.BANK_STATE_USER_CANCELED);
                            requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED", item, true);
                        } else {
                            MRGSMetrics.addMetric(MRGSMetrics.BANK, 1, MRGSMetrics.BANK_STATE_FAILED, 4);
                            requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode, item, false);
                        }
                    } else {
                        MRGSMetrics.addMetric(MRGSMetrics.BANK, 1, MRGSMetrics.BANK_STATE_FAILED, 4);
                        requestFail("[Billing] Ошибка при покупке Activity.resultCode = " + resultCode + " RESPONSE_CODE = " + responseCode, item, false);
                    }
                } catch (Exception e) {
                    requestFail("[Billing] Ошибка при покупке ResultIntend Invalid Json " + e.getMessage(), null, false);
                }
            }
        } else {
            // Both a foreign request code and a null intent end up here. The empty itemId makes
            // requestFail report a null item.
            requestFail("[FatalInternalError] RequestCode is " + requestCode, "", null);
        }
    }

    /**
     * Unbinds only when a connection object exists. Clearing _instance makes the next instance()
     * call build a new object, with a new handler and a new binding.
     */
    void destroy() {
        if (_mServiceConn != null) {
            MRGService.getAppContext().unbindService(_mServiceConn);
        }
        _instance = null;
    }

    /**
     * Reports externally obtained purchase data with statOnly set to true, the flag that is passed
     * to BankCheckReceipt.
     */
    public void sendPaymentInfo(String purchaseData, String dataSignature) {
        purchaseComplete(purchaseData, dataSignature, true);
    }

    private void purchaseComplete(String purchaseData, String dataSignature) {
        purchaseComplete(purchaseData, dataSignature, false);
    }

    /**
     * @param purchaseData from intend RESPONSE_INAPP_PURCHASE_DATA
     * @param dataSignature from intend RESPONSE_INAPP_SIGNATURE
     * @param statOnly passed to the receipt check request
     */
    private void purchaseComplete(final String purchaseData, final String dataSignature, final boolean statOnly) {
        MRGSLog.function(true);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log("purchaseComplete", "Data = " + purchaseData + " Signature = " + dataSignature);

                if (purchaseData != null && dataSignature != null) {
                    MRGSMap purchaseInfo = MRGSJson.mapWithString(purchaseData);

                    MRGSPayLog.log("purchaseComplete", " Get purchaseInfo from " + purchaseData + " result " + purchaseInfo);

                    if (purchaseInfo != null) {
                        // Check purchase state
                        Object stateObj = purchaseInfo.valueForKey("purchaseState");
                        // -1 marks a missing purchaseState, and the check below refuses to send a
                        // receipt in that case.
                        int resultCode = -1;
                        if (stateObj != null) {
                            resultCode = Integer.parseInt(stateObj.toString());
                        }
                        MRGSLog.vp("purchaseData = " + purchaseData);
                        MRGSLog.vp("dataSignature = " + dataSignature);
                        MRGSLog.vp("purchaseInfo = " + purchaseInfo);

                        // The receipt wraps the signature and the raw purchase JSON together in a
                        // single JSON string.
                        String receipt = MRGSJson.stringWithMap(new MRGSMap().addObject("signature", dataSignature).addObject("data", purchaseData));

                        String productId = purchaseInfo.valueForKey("productId").toString();
                        MRGSPurchaseItem purchaseItem = getProductInfoSync(productId);

                        // Send to myTracker
                        {
                            // Reporting to the tracker happens before the receipt is validated,
                            // and it also happens when the product is unknown, in which case null
                            // raw info is passed.
                            MRGService.instance().getMyTracker().trackPurchaseEvent((null != purchaseItem) ? purchaseItem.rawPurchaseInfo : null, purchaseData, dataSignature);
                        }

                        MRGSPayLog.log("purchaseComplete", "ResultCode = " + resultCode + " receipt = " + receipt, purchaseItem);

                        if (purchaseItem != null && receipt != null && resultCode != -1) {
                            // Fill transaction id and purchase state
                            purchaseItem.transactionId = MRGSGoogleBilling.getTransactionId(purchaseItem.sku, purchaseInfo);
                            purchaseItem.resultCode = resultCode;
                            final MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly);

                            Object price_micro = purchaseItem.dictionary.get("price_amount_micros");
                            Object price_currency = purchaseItem.dictionary.get("price_currency_code");
                            if (price_micro != null && price_currency != null) {
                                // Converts micros to units. Example: 4990000 micros times 0.000001
                                // gives 4.99 in the reported currency. Without both fields, the
                                // item's stored price is used.
                                double price = Double.parseDouble(price_micro.toString()) * 0.000001;
                                request.setPrice(price, price_currency.toString());
                            } else {
                                request.setPrice(purchaseItem.price);
                            }
                            request.setProductDescription(purchaseItem.description).setProductTitle(purchaseItem.title).setProductSku(purchaseItem.sku);
                            request.setTransactionReceipt(receipt).setTransactionId(purchaseItem.transactionId).setBilling("google");

                            //send developerPayload
                            if (purchaseInfo.containsKey("developerPayload")) {
                                // The payload is normally the JSON built in buyItem. When it does
                                // not parse into a map, the raw string itself is used as the user
                                // id.
                                MRGSMap developerPayload = MRGSJson.mapWithString((String) purchaseInfo.get("developerPayload"));
                                String _userId = null;
                                String customPayload = null;
                                if (developerPayload != null) {
                                    _userId = (String) developerPayload.get("userId");
                                    customPayload = (String) developerPayload.get("developerPayload");
                                } else {
                                    _userId = (String) purchaseInfo.get("developerPayload");
                                }
                                // Устанавливаем userId только если указан тип потребляемого товара
                                if (purchaseItem.type.equals("cons")) {
                                    request.setUserId(_userId);
                                }
                                if (customPayload != null) {
                                    request.setDeveloperPayload(customPayload);
                                    // Send developerPayload with listener
                                    purchaseItem.developerPayload = customPayload;
                                }
                            } else {
                                // Without a payload, the current user's id is used, but only when
                                // their slot is above 0.
                                MRGSMap user = MRGSUsers.instance().getCurrentUser();
                                if (user != null
                                        && user.objectForKey("slot") != null
                                        && Integer.parseInt(user.objectForKey("slot").toString()) > 0
                                        ) {
                                    String _userId = user.objectForKey("userId").toString();
                                    if (_userId != null) {
                                        request.setUserId(_userId);
                                    }
                                }
                            }
                            // Purchases without an orderId are flagged as promo, and
                            // getTransactionId hashes their fields instead.
                            if (!purchaseInfo.containsKey("orderId")) {
                                request.setPromoFlag(true);
                            }
                            request.setProductType(purchaseItem.type);
                            MRGSLog.vp("billing params2Send = " + request.build());
                            MRGSTransferManager.addToSendingBuffer(request);
                            MRGSLog.v("информация о товаре отправлена");
                        } else {
                            requestFail("[Billing] Ошибка при покупке item is " + (null == purchaseItem ? "null for " + productId : "not null") + ", receipt is " + (null == receipt ? "null" : "not null") + " result code is " + resultCode, purchaseItem, false);
                        }
                    } else {
                        requestFail("[Billing] Ошибка при покупке item is null", "", null);
                    }
                } else {
                    requestFail("[Billing] Ошибка при покупке data or signature is null", "", null);
                }
            }
        });
    }

    /**
     * Returns the orderId when there is one. Without it, it returns an md5 of productId,
     * purchaseTime and purchaseToken concatenated. The two test skus get a freshly generated id
     * plus the unix time, so each test purchase counts as distinct.
     */
    private static String getTransactionId(String sku, MRGSMap purchaseData) {
        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        }
        if (!purchaseData.containsKey("orderId")) {
            return MRGS.md5(String.valueOf(purchaseData.get("productId")) + purchaseData.get("purchaseTime") + purchaseData.get("purchaseToken"));
        }
        return purchaseData.valueForKey("orderId").toString();
    }

    @Override
    void requestSuccess(final String answer, final String itemId, MRGSMap originalParams) {
        MRGSLog.function(true);
        MRGSLog.v("MRGSGoogleBilling requestSuccess answer: "+answer);
        MRGSPurchaseItem item = getProductInfo(itemId);
        if (item != null) {
            requestSuccess(answer, item);
        } else {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    MRGSPurchaseItem item = getProductInfoSync(itemId);
                    requestSuccess(answer, item);
                }
            });
        }
    }

    /**
     * A null item returns without any delegate call and without clearing the buy timestamp.
     */
    private void requestSuccess(String answer, MRGSPurchaseItem item) {
        if (item == null) {
            return;
        }

        //! This code starts consumption of consumable purchases.
        //! After any purchase of a consumable product the purchase has to be consumed.
        if (item.type != null && item.type.equals("cons")) {
            // Consumption waits until after a successful server answer. If the check fails, the
            // purchase stays owned, and restoreTransaction can send it again.
            consumeBuyedItem(item);
        }

        {
            MRGService.instance().purchaseInfo(item);
        }

        // Clearing the timestamp lets restoreTransaction run at once instead of waiting out the
        // 30-second window.
        MRGS.setUserDefaults(BUYING_START_TIME_KEY, 0L);

        Bundle b = new Bundle();
        b.putString("answer", answer);
        Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
        message.obj = item;
        message.setData(b);

        // Clear payment log
        MRGSPayLog.instance().clear();

        // The delegate's purchaseComplete runs on the handler thread, with this item and the
        // server answer.
        _handler.sendMessage(message);
    }

    @Override
    void requestFail(final String answer, final String itemId, MRGSMap originalParams) {
        MRGSLog.function(true);

        // Check if itemId is set and is not empty, start another thread to fetch item info
        if (itemId != null && itemId.length() != 0) {
            MRGSPurchaseItem item = getProductInfo(itemId);
            if (item != null) {
                requestFail(answer, item, false);
            } else {
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MRGSPurchaseItem item = getProductInfoSync(itemId);
                        requestFail(answer, item, false);
                    }
                });
            }
        } else {
            requestFail(answer, null, false);
        }
    }

    /**
     * Clears the buy timestamp so restore is no longer held back, logs the answer and posts
     * HANDLER_TYPE_PURCHASE_FAIL. A null item is allowed. Only failures not caused by the user
     * send the payment log to the server.
     */
    private void requestFail(String answer, MRGSPurchaseItem item, boolean byUser) {
        MRGS.setUserDefaults(BUYING_START_TIME_KEY, 0L);
        MRGSLog.error("Billing " + answer);
        // Logging
        MRGSPayLog.log("requestFail", "Answer from server " + answer, item);
        Bundle b = new Bundle();
        b.putString("answer", answer);

        if (!byUser) {
            // Send payment log to server
            MRGSPayLog.instance().sendToServer(answer);
        }

        Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
        message.obj = item;
        message.setData(b);
        _handler.sendMessage(message);
    }
}
