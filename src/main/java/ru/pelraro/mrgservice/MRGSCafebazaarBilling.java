/*
 * Runs in-app purchases against an external store billing service that it binds over an AIDL
 * interface. A lazily created singleton binds the service, queries product details and caches them
 * by sku, asks the service for a buy intent, and then opens a separate purchase activity. The
 * activity's result, or purchases restored later, are turned into a receipt request that is queued
 * for the server. The server's answer arrives through requestSuccess or requestFail, which consume
 * the item and tell the delegate. Background threads pass their results to the delegate through a
 * Handler built in instance(), and every binder call holds mServiceLock. A saved buy start time
 * blocks restoreTransaction while a purchase is running, and both success and failure reset it.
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
 * Billing backend that keeps one shared instance, one service connection and one product cache for
 * the whole process.
 */
public class MRGSCafebazaarBilling extends MRGSBilling {
	/**
	 * User-defaults key holding the millisecond time of the last getBuyIntent call; requestSuccess
	 * and requestFail reset it to 0.
	 */
	private static final String BUYING_START_TIME_KEY = "BUYING_PROCESS_START_TIME";
	/**
	 * Window in milliseconds after a buy starts during which restoreTransaction does nothing: a
	 * start at 1,000,000 skips a restore at 1,020,000 but allows one at 1,031,000.
	 */
	private static final long RESTORE_WAIT_TIMEOUT = 30000;
    private IInAppBillingService _mService = null;
    private ServiceConnection _mServiceConn = null;
    /**
     * Serializes every call into the bound service, because background tasks from loading, buying,
     * restoring and consuming can run at the same time.
     */
    private final Object mServiceLock = new Object();
    /**
     * Request code expected by purchaseComplete(int, int, Intent); any other code is reported as a
     * failure.
     */
    public static final int RC_REQUEST = 124723;	
	/**
	 * Values compared against the RESPONSE_CODE entries returned by the service; this class only
	 * branches on OK and USER_CANCELED.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * Process-wide instance, created by instance() and cleared by destroy(); the handler messages
	 * also report it as the sender.
	 */
	static MRGSCafebazaarBilling _instance = null;
	
	private MRGSBillingDelegate _delegate = null;
	/**
	 * Product cache keyed by sku; a concurrent map because background tasks write it while callers
	 * read it.
	 */
	private final Map<String, MRGSPurchaseItem> _products = new ConcurrentHashMap<String, MRGSPurchaseItem>(); 
	/**
	 * Pending intent from the last successful getBuyIntent; it is overwritten on each buy and
	 * stored before the buy message is posted.
	 */
	public PendingIntent _pendingIntent = null;

	/**
	 * Counts bind attempts that created a new connection object; onServiceConnected resets it to
	 * 0.
	 */
	private int implementsTryCounter = 0; // try to bind service to get product info. Dirty hack
	/**
	 * After this many attempts without a connection, serviceImplement stops creating new
	 * ServiceConnection objects.
	 */
	private static final int implementsMaxTryCounter = 30;
	
	// Handler
	Handler _handler = null;
	/**
	 * Message kinds, carried in arg1 rather than what, that the handler callback switches on.
	 */
	private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;
	private static final int HANDLER_TYPE_BUY_ITEM = 1001;
	private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;
	private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;
	/**
	 * Sku of the most recent buyItem call, used by the activity-result path when the returned
	 * purchase data names no productId.
	 */
	private String _lastSku = "";
	
	/**
	 * Builds the handler before starting the bind so messages can be posted as soon as work
	 * begins; the bind is asynchronous, so _mService may still be null when this returns.
	 */
	public static synchronized MRGSCafebazaarBilling instance(){
		if (_instance==null){
			_instance = new MRGSCafebazaarBilling();
			_instance.initHandler();
			_instance.serviceImplement();
		}
		return _instance;
	}

	/**
	 * Returns true when at least one service answers the store's bind intent; a null
	 * PackageManager or an empty result list gives false.
	 */
	public static boolean isBillingAvailable(Context context) { 
        PackageManager packageManager = context.getPackageManager(); 
        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        if (null == packageManager) 
        { 
            return false; 
        } 
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0); 
        return (list == null || list.isEmpty()) ? false : true; 
    }
	
	@Override
	public void setDelegate(MRGSBillingDelegate delegate){
		_delegate = delegate;
	}
	
    /**
     * Builds the handler on whatever thread calls instance(); messages that don't match the
     * expected payload fall through and return false, so nothing reaches the delegate for them.
     */
    private void initHandler(){
    	Handler.Callback callback = new Handler.Callback() {
    	    @Override
    	    public boolean handleMessage(Message msg) {
    	    	
    	    	switch (msg.arg1) {
    	    	
					case HANDLER_TYPE_LOAD_PRODUCTS:{
    	    			// Product lists come from getProductsInfoWithTypes; the unchecked cast
    	    			// relies on that sender putting an ArrayList of items.
    	    			if (msg.obj!=null && msg.obj instanceof ArrayList<?>){
							@SuppressWarnings("unchecked")
                            ArrayList<MRGSPurchaseItem> skuList = (ArrayList<MRGSPurchaseItem>)msg.obj;
    	    				_delegate.loadProductsDidFinished(_instance, skuList);
    	    				return true;
    	    			}
    	    		}
    	    		break;
    	    		
					case HANDLER_TYPE_BUY_ITEM:{
    	    			// The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
    	    			// needed to start the purchase activity from it.
    	    			Intent intent = new Intent(MRGService.getAppContext(), MRGSCafebazaarBillingActivity.class);
    					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
    					
    	    			MRGSPurchaseItem itemInfo = null;
    					if (msg.obj!=null && msg.obj instanceof MRGSPurchaseItem){
    						itemInfo = (MRGSPurchaseItem)msg.obj;
        	    			// The sku extra is only added when the message carries an item, so the
        	    			// activity may start without one.
        	    			intent.putExtra("sku", itemInfo.sku);
    					}
    					
    					MRGSPayLog.log("HANDLER_TYPE_BUY_ITEM", "Start Activity ", itemInfo);
    			    	MRGService.getAppContext().startActivity(intent);
    	    			
    	    			// Returns straight away, so this case never falls through to the next one.
    	    			return true;
    	    		}
    	    		
					case HANDLER_TYPE_PURCHASE_COMPLETE:{
    					Object obj = msg.obj;
    	    			Bundle bundle = msg.getData();
    					
    	    			// Success needs a non-null item and an answer string; if either is
    	    			// missing, the delegate gets no call.
    	    			if (obj!=null && obj instanceof MRGSPurchaseItem && bundle!=null && bundle.containsKey("answer")){
    	    				
    	    				MRGSPurchaseItem itemInfo =  (MRGSPurchaseItem)obj;	    				
    	    				String answer = bundle.getString("answer");
							_delegate.purchaseComplete(_instance, itemInfo, answer);
    	    				return true;
    	    			}
    	    			
    	    		}
    	    		break;
    	    		
					case HANDLER_TYPE_PURCHASE_FAIL:{
    					
    					Object obj = msg.obj;
    	    			Bundle bundle = msg.getData();
    					
    	    			// Unlike success, a failure may carry a null item, because requestFail is
    	    			// often called before any item is known.
    	    			if ((obj==null || obj instanceof MRGSPurchaseItem) && bundle!=null && bundle.containsKey("answer")){
    	    				
    	    				MRGSPurchaseItem itemInfo =  (MRGSPurchaseItem)obj;	    				
    	    				String answer = bundle.getString("answer"); 
							_delegate.purchaseFail(_instance, itemInfo, answer);
    	    				
    	    				return true;
    	    			}
    	    			
    	    		}
    	    		break;
    	    		
    	    	}
    	    	
    	        return false;
    	    }
    	};

    	_handler = new Handler(callback);    	
    }

	/**
	 * Makes _instance point to this object, creates a connection if none exists and the try cap
	 * allows it, and then binds on every call. The bind completes later on the connection
	 * callback, so the return value only shows whether a service was already connected; the first
	 * call after startup usually returns false.
	 */
	boolean serviceImplement(){
		_instance=this;
		if(_mServiceConn== null && implementsTryCounter < implementsMaxTryCounter){
			implementsTryCounter++;
			_mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, 
						IBinder service) {
					// The stub wraps the binder; only a non-null result resets the retry counter.
					_mService = IInAppBillingService.Stub.asInterface(service);
					if (_mService != null)
						implementsTryCounter = 0;
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Dropping the connection lets the next serviceImplement build and bind a
					// fresh one.
					_mService = null;
					_mServiceConn = null;
				}
			};
		}
		try {
			Context context = MRGService.getAppContext();
			if (context != null)
				context.bindService(
		    		new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar"),
		    			_mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			MRGSLog.error("MRGCafeBazaarBilling serviceImplevemt error - " + e.getMessage(), e);
		}
		// Reflects the state before this bind finishes, not the result of the bind just requested.
		return _mService != null;
	}
	
	/*!
	 \brief Получает информацию о товаре, которая полученна после загрузки списка товаров
	 \param sku Идентификатор товара
	 \return Информация о товаре, если она есть, или NULL
	 */
	@Override
	public MRGSPurchaseItem getProductInfo(String sku){
		// Cache-only lookup that never contacts the service; it returns null for skus not yet
		// loaded.
		if (_products.containsKey(sku))
			return _products.get(sku);
		return null;
	}
	
	/**
	 * Replaces any cached entry for the item's sku with this updated object.
	 */
	private void updateProductInfo(MRGSPurchaseItem purchaseItem) {
		if (_products.containsKey(purchaseItem.sku)) {
			_products.remove(purchaseItem.sku);
		}
		_products.put(purchaseItem.sku, purchaseItem); 
	}
	
	/**
	 * Blocking lookup for one sku, run on the caller's thread: it checks the cache first and then
	 * calls getSkuDetails for a single-item list. It returns null when the sku is null, the
	 * service isn't bound (which also starts a bind), the call throws, the code isn't OK, or the
	 * detail list is empty.
	 */
	private MRGSPurchaseItem getProductInfoSync(String sku){
		if (sku == null)
			return null;

		MRGSPurchaseItem itemFromList = getProductInfo(sku);

		if (itemFromList != null)
			return itemFromList;
	
		if (_mService == null){
			MRGSLog.error("Error:_mService is null! Can`t bind service");
			serviceImplement();
			return null;
		}
		
		Bundle querySkus = new Bundle();
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(sku);
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		Bundle skuDetails = null;
		try{
			synchronized (mServiceLock){
				// API version 3 with item type "inapp"; subscriptions are never queried here.
				skuDetails = _mService.getSkuDetails(3, MRGService.getAppContext().getPackageName(), "inapp", querySkus);
			}
		}catch (RemoteException e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		} catch (Throwable t){
			Log.e(MRGSLog.LOG_TAG, t.getMessage(), t);
		}
		
		// -1 marks "no code", used when the bundle is null or has no RESPONSE_CODE, so it never
		// matches OK.
		int response = -1;
		if (null != skuDetails && skuDetails.containsKey("RESPONSE_CODE"))
			response = Integer.parseInt(skuDetails.get("RESPONSE_CODE").toString());

		MRGSPurchaseItem purchaseItem = null;
		if (response == BILLING_RESPONSE_RESULT_OK)
		{
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			if (responseList != null && responseList.size() > 0){
				// Only the first detail entry is used, since the request asked for exactly one
				// sku.
				String responsePurchase = responseList.get(0);
				purchaseItem = MRGSPurchaseItem.createWithPurchaseInfo(responsePurchase);
			}
			
		}
		
		MRGSPayLog.log("getProductInfo", "Sku = " + sku + " SkuDetail = " + MRGSPayLog.convert(skuDetails), purchaseItem);
		if (purchaseItem != null)
			_products.put(purchaseItem.sku, purchaseItem);
		return purchaseItem;
	}
	
	/**
	 * Loads details for many skus in the background and reports the list through the handler. Only
	 * the first element of each pair is sent, and the type is always "inapp". If the service isn't
	 * bound, it starts a bind and returns without calling the delegate; a null list reports null
	 * at once.
	 */
	@Override
	public void getProductsInfoWithTypes(final ArrayList<Pair<String, String>> skuList){
		if (_mService == null){
			MRGSLog.error("Error:_mService is null! Can`t bind service");
			serviceImplement();
			return;
		}
		
		if (skuList == null){
			_delegate.loadProductsDidFinished(_instance, null);
			return;
		}
		
		ArrayList<String> rawList = new ArrayList<String>(skuList.size());
		for (Pair<String, String> id : skuList) {
			rawList.add(id.first);
		}
		
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			public void run() {
				Bundle skuDetails = null;
				final ArrayList<MRGSPurchaseItem> purchaseList = new ArrayList<MRGSPurchaseItem>();
				// The cache is emptied before the batches run, so getProductInfo returns null for
				// every sku until the batches refill it.
				_products.clear(); // clear product cache
				// With 32 skus the batches cover indexes 0–15, 15–30 and 30–32; subList copies
				// each range into a new list for the bundle.
				for (int processedSkuCount = 0; processedSkuCount < skuList.size(); processedSkuCount +=15) { // sku details are requested in batches of 15
					int response;
					Bundle querySkus = new Bundle();
					int toProcess = processedSkuCount + 15;
					toProcess = Math.min(toProcess, rawList.size());
					List<String> skuRange = rawList.subList(processedSkuCount, toProcess);
					ArrayList<String> innerSkuList = new ArrayList<String>(skuRange);
					querySkus.putStringArrayList("ITEM_ID_LIST", innerSkuList);
					
					try {
						synchronized (mServiceLock){
							skuDetails = _mService.getSkuDetails(3, MRGService.getAppContext().getPackageName(), "inapp", querySkus);
						}
					} catch (RemoteException e) {
						Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
						// On a thrown error the delegate is called directly from this background
						// thread with null, and items already gathered from earlier batches are
						// dropped.
						_delegate.loadProductsDidFinished(_instance, null);
						return;
					} catch (Throwable e) {
						Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
						_delegate.loadProductsDidFinished(_instance, null);
						return;
					}

					response = -1;
					if (skuDetails.containsKey("RESPONSE_CODE"))
						response = Integer.parseInt(skuDetails.get("RESPONSE_CODE").toString());
					
					// Обрабатываем результат запроса deteilList
					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						if (responseList != null){
							for (String responsePurchase : responseList) {
								MRGSPurchaseItem purchaseItem = MRGSPurchaseItem.createWithPurchaseInfo(responsePurchase);
								purchaseList.add(purchaseItem);
								_products.put(purchaseItem.sku, purchaseItem);
							}
						}
					}
					
					else {
						// A batch that isn't OK is only logged; the remaining batches still run
						// and the final list simply lacks those skus.
						Log.e(MRGSLog.LOG_TAG, "getProductsInfo - " + rawList + " RESPONSE_CODE = " + response);
						MRGSPayLog.log("getProductsInfo", "SkuList = " + rawList + " RESPONSE_CODE = " + response);						
					}
				
				}

				// Results go through the handler so the delegate is called on the handler's
				// thread, even when the list is empty.
				Message msg = new Message();
				msg.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;	
				msg.obj = purchaseList;
				_handler.sendMessage(msg);
			}});
	}
	
	@Override
	public void loadRewardedSku(String sku, MRGSBilling.BillingRewardListener rewardListener) {
		//unsupported
		if (rewardListener != null)
			rewardListener.onRewardResponseError();
	}
	
	@Override
	public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> purchaseInfoList) {
		// unsupported
	}
	
	/*!
	 \brief Покупка товара
	 \param skuID Идентификатор тарифа
	 */
	@Override
	public void buyItem(final String skuID){
		// Plain buys default to the "inapp" type.
		buyItem(skuID, "inapp");
	}
	
	/*!
	 \brief Покупка товара
	 \param skuID Идентификатор тарифа
	 \param type Тип покупки inapp/subs
	 */
	@Override
	public void buyItem(String skuID, String type) {
		MRGSPurchaseItem item = new MRGSPurchaseItem();
		item.sku = skuID;
		item.type = type;
		buyItem(item);
	}
	
	@Override
	public void buyItem(String skuID, String type, String developerPayload){
		MRGSPurchaseItem item = new MRGSPurchaseItem();
		item.sku = skuID;
		item.type = type;
		item.developerPayload = developerPayload;
		buyItem(item);
	}

	@Override
	public void buyItem(final MRGSPurchaseItem purchase) {
		MRGSPayLog.log("buyItem", " begin ", purchase);
		
		if (_mService == null){
			// serviceImplement reports false until the connection callback has run, so a buy made
			// right after startup fails here.
			if(!serviceImplement()){
				MRGSPayLog.log("buyItem", "IInAppBillingService is (null)", purchase);
				requestFail("[MRGS] IInAppBillingService is null! Can`t bind service","", null);
				return;
			}
		}
		
		MRGSMap currentUser = MRGSUsers.instance().getCurrentUser();
		
		String userId = null;
		// A user id is only taken when the user's slot parses to a number above 0; otherwise the
		// buy is refused.
		if (currentUser != null && currentUser.objectForKey("slot") != null && 
				Integer.parseInt(currentUser.objectForKey("slot").toString()) > 0 )
			userId = currentUser.objectForKey("userId").toString();
		
		MRGSPayLog.log("buyItem", "UserId for payment is " + userId, purchase);
		
		if (userId == null){
			requestFail("[MRGS] BuyItem: Current user is unknown! Payment is not avalable!" , "", null);
			return;
		}
		
		if (purchase == null){
			requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
			return;
		}
		
		final String developerPayload = userId;
		// Saved before the background work so the activity-result path can name the sku even if
		// the returned data lacks it.
		_lastSku = purchase.sku;
		
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			public void run() {
				Bundle buyIntentBundle;
				try {
					synchronized (mServiceLock){
						
						MRGSPayLog.log("buyItem Thread", "call IInAppBillingService.getBuyIntent(3, " + 
								MRGService.getAppContext().getPackageName() + ", " + 
								purchase.sku + ", " + purchase.type + ", " + developerPayload + ");");
						
						// The start time is written just before getBuyIntent, so a
						// restoreTransaction within RESTORE_WAIT_TIMEOUT is skipped.
						MRGS.setUserDefaults(BUYING_START_TIME_KEY, System.currentTimeMillis());
						buyIntentBundle = _mService.getBuyIntent(3, 
								MRGService.getAppContext().getPackageName(), 
								purchase.sku, purchase.type, developerPayload);
						
						MRGSPayLog.log("buyItem Thread", "IInAppBillingService.getBuyIntent return " + 
								(buyIntentBundle == null ? "(null)" : MRGSPayLog.convert(buyIntentBundle)));
					}
				} catch (RemoteException e) {					
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
					MRGSPayLog.log("buyItem", "RemoteExeption " + e);
					requestFail("[Billing] RemoteExeption " + e, "", null);
					return;
				} catch (Throwable e) {
					MRGSPayLog.log("buyItem", "Throwable " + e);
					requestFail("[Billing] Throwable " + e, "", null);
					return;
				}
				if (buyIntentBundle == null){
					requestFail("[MRGS] buyIntentBundle is null", "", null);
					return;
				}
				// getInt returns 0 for a missing key, and 0 equals BILLING_RESPONSE_RESULT_OK.
				int response = buyIntentBundle.getInt("RESPONSE_CODE");
				 
				MRGSPayLog.log("buyItem", "RESPONSE_CODE is " + response, purchase);
				if (response == BILLING_RESPONSE_RESULT_OK){
					_pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					
					Message msg = new Message();
					msg.arg1 = HANDLER_TYPE_BUY_ITEM;
					msg.obj = purchase;
					_handler.sendMessage(msg);
				} else {
					requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + response, "", null);
				}
			}
		});
	}
	
	@Override
	public void autoRestoreTransactions(boolean enable) {
		// There is nothing to be done. 
	}
	
	@Override
	public void restoreTransaction() {
		MRGSLog.function();
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
				if (_mService == null){
					MRGSLog.error("Error:_mService is null! Can`t bind service");
					return;
				}
				
				final long buyingTime = MRGS.getUserDefaults(BUYING_START_TIME_KEY, 0L);
				if (System.currentTimeMillis() <= buyingTime + RESTORE_WAIT_TIMEOUT) {
					MRGSLog.v("restoreTransaction() will not be called because there is active buying process");
					return;
				}
				
				Bundle ownedItems;
				String token = null;
				
				try {
					// A null token asks for the first page; the loop ends when a page returns no
					// continuation token.
					do{
						synchronized (mServiceLock) {
							ownedItems = _mService.getPurchases(3, MRGService.getAppContext().getPackageName(), "inapp", token);
						}
						int response = -1;
						if (ownedItems != null){
							response = ownedItems.getInt("RESPONSE_CODE");
							if (response == BILLING_RESPONSE_RESULT_OK){
								ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
								ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
								if(purchaseDataList != null && signatureList != null){
									// Purchase data and signatures are paired by index in the two
									// parallel lists.
									for (int i = 0; i< purchaseDataList.size(); i++)
										purchaseComplete(purchaseDataList.get(i), signatureList.get(i));
								}
							}
							
							MRGSPayLog.log("restoreTransaction", "token = " + token + " ownedItems = " + MRGSPayLog.convert(ownedItems));
							token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");																		
						}
					} while (token != null);
					
				} catch (RemoteException e) {
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
					MRGSPayLog.log("restoreTransaction", "RemoteExeption " + e);
				} catch (Throwable e) {
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
					MRGSPayLog.log("restoreTransaction", "Throwable " + e);
				}
			}});
	}
	
	/**
	 * Consumes a bought item in the background: by its purchase token when it has one, otherwise
	 * by finding owned purchases whose sku matches. Errors are logged and the pay log is marked
	 * for forced sending; nothing is reported to the delegate.
	 */
	private void consumeBuyedItem(final MRGSPurchaseItem item){
		MRGSLog.function();
		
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
				if(item.purchaseToken != null) { // consume item by token
					MRGSLog.v("consumeBuyedItem by token:" + item.purchaseToken);
					int response;
					try {
						synchronized (mServiceLock) {
							response = _mService.consumePurchase(3, MRGService.getAppContext().getPackageName(), item.purchaseToken);
							MRGSPayLog.log("consumePurchase", "Response code: " + response);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						MRGSPayLog.log("consumeBuyedItem", "RemoteException on consumePurchase " + e, item);
						MRGSPayLog.setSendForce();
					} catch (Throwable e) {
						MRGSPayLog.log("consumeBuyedItem", "Throwable " + e, item);
						MRGSPayLog.setSendForce();
					}
				} else { // consume item by sku id
					Bundle ownedItems = null;
					try{
						synchronized (mServiceLock){
							ownedItems = _mService.getPurchases(3, MRGService.getAppContext().getPackageName(), "inapp", null);
							MRGSLog.v("consumeBuyedItem owndeItems:" + ownedItems + " token: " + ownedItems.getString("INAPP_CONTINUATION_TOKEN"));
						}
					} catch (RemoteException e) {
						MRGSPayLog.log("consumeBuyedItem", "RemoteException on getPurchases " + e, item);
						MRGSPayLog.setSendForce();
						Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
					} catch (Throwable e) {
						MRGSPayLog.log("consumeBuyedItem", "Throwable " + e);
						MRGSPayLog.setSendForce();
						Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
						return;
					}

					if (ownedItems != null){ 
						int response = ownedItems.getInt("RESPONSE_CODE");
						MRGSLog.v("consumeBuyedItem response:" + response);
						if (response == BILLING_RESPONSE_RESULT_OK){
							ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							MRGSLog.v("consumeBuyedItem skus:" + ownedSkus + " dataList: " + purchaseDataList);
							
							if (ownedSkus != null && purchaseDataList != null){
								for (int i = 0; i < ownedSkus.size(); i++){
									MRGSLog.v("consumeBuyedItem owndeItem:" + ownedSkus.get(i) + " item.sku: " + item.sku);
									// Every owned entry whose sku matches is consumed, using the
									// purchaseToken from its JSON data.
									if (ownedSkus.get(i).equals(item.sku)){
										MRGSMap map;
										try {
											map = MRGSJson.mapWithString(purchaseDataList.get(i));
											
											String purchaseToken = map.valueForKey("purchaseToken").toString();
											synchronized (mServiceLock){
												response = _mService.consumePurchase(3, MRGService.getAppContext().getPackageName(), purchaseToken);
												MRGSPayLog.log("consumePurchase", "Response code: " + response);
											}
										} catch (RemoteException e) {
											e.printStackTrace();
											MRGSPayLog.log("consumeBuyedItem", "RemoteException on consumePurchase " + e, item);
											MRGSPayLog.setSendForce();
										} catch (Throwable e) {
											MRGSPayLog.log("consumeBuyedItem", "Throwable " + e, item);
											MRGSPayLog.setSendForce();
										}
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
	 * Handles the result of the purchase activity. Success in both the activity result and the
	 * billing code goes on to purchaseComplete; every other case becomes a failure tied to the
	 * item cached for the sku.
	 */
	void purchaseComplete(int requestCode, int resultCode, Intent data){
		if (requestCode != RC_REQUEST || data == null){
			requestFail("[FatalInternalError] RequestCode is " + requestCode,  "", null);
			return;
		}
		
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A missing RESPONSE_CODE extra defaults to 0, which counts as OK.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK){
			purchaseComplete(purchaseData, dataSignature);
		}else {
			try {
				
				// Starts with the sku of the last buy; the productId inside the returned purchase
				// data takes priority when it is present.
				String sku = _lastSku;
				
				if(purchaseData != null) {
					JSONObject o = new JSONObject(purchaseData);
					if (null != o && o.has("productId")) {
						sku = o.optString("productId");
					}
				}
				MRGSPurchaseItem purchaseItem = getProductInfo(sku);
				// Only a cancelled activity that also reports USER_CANCELED is worded as the
				// user's own refusal.
				if (resultCode == Activity.RESULT_CANCELED) {
					if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
						requestFail("[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED", purchaseItem);
					} else {
						requestFail("[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode, purchaseItem);
					}
				} else {
					requestFail("[Billing] Ошибка при покупке Activity.resultCode = " + resultCode + " RESPONSE_CODE = " + responseCode, purchaseItem);
				}
			} catch (Exception e) {
				// Any exception, such as purchase data that isn't valid JSON, ends up here with no
				// item attached.
				requestFail("[Billing] Ошибка при покупке ResultIntend Invalid Json", null);
			}
		}
	}
	/**
	 * Same processing as a completed purchase, but with statOnly set to true on the receipt
	 * request.
	 */
	public void sendPaymentInfo(String purchase, String sign){purchaseComplete(purchase, sign,true);};
	private void purchaseComplete(String purchase, String sign){purchaseComplete(purchase, sign,false);};
	/**
	 * In the background, parses the purchase JSON and reads purchaseState, builds a receipt from
	 * the signature and data, and fetches product details, which may block on the service. It
	 * updates the cached item with the transaction id, state and token, then queues a
	 * receipt-check request. No delegate call is made on success here.
	 */
	private void purchaseComplete(final String purchaseData, final String dataSignature, final boolean statOnly){
		MRGSLog.function(true);
		
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			public void run() {
				MRGSPayLog.log("purchaseComplete", "Data = " + purchaseData + " Signature = " + dataSignature);
				
				if (purchaseData !=null && dataSignature != null){
					
					MRGSMap purchaseInfo = MRGSJson.mapWithString(purchaseData);
					MRGSPayLog.log("purchaseComplete", " Get purchaseInfo from " + purchaseData + " result " + purchaseInfo);
					if(purchaseInfo != null){
						Object resultCodeObj = purchaseInfo.valueForKey("purchaseState");
						int resultCode = -1;
						// A missing purchaseState leaves -1, which makes the check below report a
						// failure.
						if (resultCodeObj != null) 
							resultCode = Integer.parseInt(resultCodeObj.toString());																								
						
						MRGSLog.vp("purchaseData = " + purchaseData);
						MRGSLog.vp("dataSignature = " + dataSignature);
						MRGSLog.vp("purchaseInfo = " + purchaseInfo);
																														
						// The receipt is a JSON object holding the raw signature and the raw
						// purchase data.
						String receipt = MRGSJson.stringWithMap(new MRGSMap().addObject("signature", dataSignature).addObject("data", purchaseData));																				
						String productId = purchaseInfo.valueForKey("productId").toString();
						MRGSPurchaseItem purchaseItem = getProductInfoSync(productId);
						MRGSPayLog.log("purchaseComplete", "ResultCode = " + resultCode + " receipt = " + receipt, purchaseItem);
						
						if (purchaseItem != null && receipt != null && resultCode != -1){
							
							purchaseItem.transactionId = MRGSCafebazaarBilling.getTransactionId(purchaseItem.sku, purchaseInfo);
							purchaseItem.resultCode = resultCode;
							purchaseItem.purchaseToken = (String) purchaseInfo.get("purchaseToken");
							updateProductInfo(purchaseItem);

							MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly);
							// A price from micros is preferred: 1,990,000 micros times 1e-6 gives
							// 1.99 in the listed currency; otherwise the item's price field is
							// used.
							Object micro = purchaseItem.dictionary.get("price_amount_micros");
							Object currency = purchaseItem.dictionary.get("price_currency_code");
							if(micro != null && currency != null) {
								double price = Double.parseDouble(micro.toString()) * 1.0e-6d;
								request.setPrice(price, currency.toString());
							}
							else
								request.setPrice(purchaseItem.price);
							
							request.setProductDescription(purchaseItem.description)
									.setProductTitle(purchaseItem.title)
									.setProductSku(purchaseItem.sku);
													
							request.setTransactionReceipt(receipt)
									.setTransactionId(purchaseItem.transactionId)
									.setBilling("bazaar");
							// buyItem sends the current user id as developer payload, so it comes
							// back here as the user id.
							if(purchaseInfo.containsKey("developerPayload") )
								request.setUserId(purchaseInfo.valueForKey("developerPayload").toString());
							// Purchase data without orderId is flagged as promo; getTransactionId
							// then builds an id from a hash.
							if(!purchaseInfo.containsKey("orderId"))
								request.setPromoFlag(true);
							MRGSLog.vp("billing params2Send = " + request.build());
							MRGSTransferManager.addToSendingBuffer(request);																						
							MRGSLog.v("информация о товаре отправлена");																								
						}else{
							requestFail("[Billing] Ошибка при покупке item is " + (null==purchaseItem?"null for " + productId:"not null") + ", receipt is " + 
									(null == receipt? "null":"not null") + " result code is " + resultCode, purchaseItem);													
						}																											
					}else{
						requestFail("[Billing] Ошибка при покупке item is null", "", null);
					}
				}
				else {
					requestFail("[Billing] Ошибка при покупке data or signature is null", "", null);
				}
			}
		});
	}
	
	@Override
	void requestSuccess(final String answer, final String itemId, MRGSMap originalParams){
		MRGSLog.v("requestSuccess itemId: " + itemId);
		MRGSLog.function(true);
		
		MRGSPurchaseItem purchaseItem = getProductInfo(itemId);
		if (purchaseItem != null)
			requestSuccess(answer, purchaseItem);
		else // product is not cached, load its info in background
		{
			MRGSThreadUtil.invokeInBackground(new Runnable() {
				public void run() {
					MRGSLog.v("requestSuccess invoke in background itemId: " + itemId);
					MRGSPurchaseItem item = getProductInfoSync(itemId);
					requestSuccess(answer, item);		
				}
		});
		}
	}
	
	/**
	 * Consumes the item, reports it to MRGService, clears the buy start time so restore can run
	 * again, then clears the pay log and posts the success message.
	 */
	private void requestSuccess(final String answer, final MRGSPurchaseItem item) {
		MRGSLog.v("requestSuccess consume item: " + item);
		consumeBuyedItem(item); // Важно! Покупку можно помечать использованной только после того, как она вернулась из простора
		MRGService.instance().purchaseInfo(item);
		MRGS.setUserDefaults(BUYING_START_TIME_KEY, 0L);
		// Call sent event 
		Bundle bundle = new Bundle();
		bundle.putString("answer", answer);

		Message msg = new Message();

		msg.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
		msg.obj = item;
		msg.setData(bundle);
		
		MRGSPayLog.instance().clear();
		_handler.sendMessage(msg);
	}
	
	@Override
	void requestFail(final String answer, final String itemId, MRGSMap originalParams){
		
		MRGSLog.function(true);
		
		if (itemId == null || itemId.length() == 0) {
			requestFail(answer, null);
		} else {
			MRGSPurchaseItem item = getProductInfo(itemId);
			if (item != null) {
				requestFail(answer, item);
			} else {
				MRGSThreadUtil.invokeInBackground(new Runnable() {
					public void run() {
						MRGSPurchaseItem item = getProductInfoSync(itemId);
						requestFail(answer, item);
					}
				});
			}
		}
	}
		
	/**
	 * Clears the buy start time, sends the pay log with the answer to the server, and posts a
	 * failure message that may carry a null item.
	 */
	private void requestFail(final String answer, final MRGSPurchaseItem item) {
		MRGS.setUserDefaults(BUYING_START_TIME_KEY, 0L);
		MRGSLog.error("Billing " + answer);
		MRGSPayLog.log("uploadFinished", "Answer from server " + answer, item);
		Bundle bundle = new Bundle();
		bundle.putString("answer", answer);
		
		MRGSPayLog.instance().sendToServer(answer);
		
		Message msg = new Message();
		msg.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
		msg.obj = item;
		msg.setData(bundle);
		_handler.sendMessage(msg);
	}

	@Override
	public void onResume(){
		if(_mService == null)
			serviceImplement();
	}
	
	@Override
	public void onPause(){
								
	}
	
	/**
	 * Unbinds if a connection exists and drops the singleton, so the next instance() call creates
	 * a new object and binds again.
	 */
	void destroy(){
	   if (_mServiceConn != null) {
		   MRGService.getAppContext().unbindService(_mServiceConn);
	   }
	   
	   _instance = null;
	}
	
	/**
	 * Picks the transaction id: the static test sku gets a fresh unique id plus the Unix time.
	 * Data without orderId gets an MD5 of productId, purchaseTime and purchaseToken joined
	 * together. All other data uses orderId as it is.
	 */
	private static String getTransactionId(String sku, MRGSMap purchaseData)	{			
		
		if ("android.test.purchased".equals(sku))
			return MRGS.generateUniqueId() + MRGS.timeUnix();
		
		if(!purchaseData.containsKey("orderId"))
			return MRGS.md5(String.valueOf(purchaseData.get("productId")) +  purchaseData.get("purchaseTime") + purchaseData.get("purchaseToken"));
		
		return purchaseData.valueForKey("orderId").toString();
	} 
}
