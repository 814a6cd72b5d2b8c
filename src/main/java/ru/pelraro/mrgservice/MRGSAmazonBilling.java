/*
 * Wraps the Amazon In-App Purchasing SDK behind the MRGSBilling API: product lookups, purchases
 * and restores go to PurchasingService, and its answers come back through one listener that is
 * registered when the singleton is first created. Loaded products are cached in mProducts for five
 * minutes and reused when every requested id is already cached. A successful purchase saves which
 * current user owns the receipt in shared preferences; a background thread then builds a
 * BankCheckReceipt request and either queues it for the server or, in sandbox mode, reports
 * success directly. requestSuccess and requestFail receive the parameters that were sent, fulfil
 * or forget the saved receipt, and report through a delegate that moves callbacks onto the main
 * thread. Restores group receipts by SKU, fetch their product data under a remembered request id,
 * and validate each receipt whose owner was saved.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MRGSAmazonBilling extends MRGSBilling {
	private static final String PAYLOG_TAG = "AmazonBilling ";

	/**
	 * Name of the preferences file that maps an Amazon receipt id to the MRGS user id that made
	 * the purchase; it is written on purchase, read on restore, and the entry is removed once the
	 * server has answered.
	 */
	private static final String RECEIPT_PREFERENCES = "amazon.receipt.preferences";

	/**
	 * Created lazily by instance(), which is also the one place the SDK listener is registered.
	 */
	private static MRGSAmazonBilling mInstance;
	/**
	 * Set only through setDelegate, which wraps it so callbacks reach the caller on the main
	 * thread.
	 */
	private MRGSBillingDelegate mDelegate;
	/**
	 * Product cache keyed by SKU, shared between SDK callbacks, caller threads and the validation
	 * thread.
	 */
	private final Map<String, MRGSPurchaseItem> mProducts = new ConcurrentHashMap<String, MRGSPurchaseItem>();
	/**
	 * Five minutes, i.e. 300000 ms.
	 */
	private final long mCacheLimit = TimeUnit.MINUTES.toMillis(5);
	/**
	 * Updated only when a non-restore product lookup succeeds; 0 means nothing has been loaded
	 * yet.
	 */
	private long mLastRequestTime = 0;
	/**
	 * Id of the pending restore product query, used to route product-data responses; null when no
	 * restore is pending.
	 */
	private RequestId mRestoreRequestId;
	/**
	 * SKU to receipts from the latest purchase-updates response; cleared when each new response
	 * arrives and after the restore lookup is handled.
	 */
	private final Map<String, List<RestoreInfo>> mRestoreInfo = new ConcurrentHashMap<String, List<RestoreInfo>>();

	private MRGSAmazonBilling() {
	}

	/**
	 * Synchronized so concurrent first calls create one instance and register one listener.
	 */
	public synchronized static MRGSAmazonBilling instance() {
		if (mInstance == null) {
			mInstance = new MRGSAmazonBilling();
			mInstance.initListener();
		}
		return mInstance;
	}

	/**
	 * A null delegate is accepted: UIDelegate then drops every callback.
	 */
	public void setDelegate(MRGSBillingDelegate delegate) {
		mDelegate = new UIDelegate(delegate);
	}

	/**
	 * Reads the cache only and never hits the network; a null or empty id, or an uncached SKU,
	 * yields null.
	 */
	public MRGSPurchaseItem getProductInfo(final String id) {
		if (id == null || id.length() == 0)
			return null;
		if (mProducts.containsKey(id))
			return mProducts.get(id);
		return null;
	}

	/**
	 * Only Pair.first (the SKU) is used. Example: the cache was filled with A and B at t=0; a
	 * request for A at t=4 min returns both A and B from the cache with no network call, while a
	 * request for C, or any request after 5 minutes, asks the SDK for exactly the requested ids.
	 */
	public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> idList) {
		HashSet<String> ids = new HashSet<String>();
		for (Pair<String, String> id : idList) {
			ids.add(id.first);
		}

		// сохраненный список товаров еще валиден
		if (!mProducts.isEmpty() && System.currentTimeMillis() <= mLastRequestTime + mCacheLimit) {
			// все запрошенные товары присутствуют?
			boolean request = false;
			for (Pair<String, String> id : idList) {
				if (!mProducts.containsKey(id.first)) {
					request = true;
					break;
				}
			}
			// все товары есть в списке, возвратим то, что есть
			if (!request) {
				// The whole cache is returned, not just the requested ids.
				ArrayList<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>(mProducts.size());
				items.addAll(mProducts.values());
				mDelegate.loadProductsDidFinished(this, items);
				return;
			}
			// Запрашиваются товары, которых нет в списке получим их с сервера
			PurchasingService.getProductData(ids);
		} else { // первая попытка получения даннхы или данные устарели
			PurchasingService.getProductData(ids);
		}
	}

	@Override
	public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> itemList) {

	}

	/**
	 * Returns at once; the result arrives in the listener's onPurchaseResponse.
	 */
	public void buyItem(String itemId) {
		PurchasingService.purchase(itemId);
	}
	
	public void buyItem(String itemId, String type) {
		buyItem(itemId);
	}
	
	/**
	 * Type and payload are stored on the item, but buyItem(MRGSPurchaseItem) passes only the SKU
	 * to Amazon.
	 */
	public void buyItem(String sku, String type, String developerPayload) {
		MRGSPurchaseItem item = new MRGSPurchaseItem();
		item.sku = sku;
		item.type = type;
		item.developerPayload = developerPayload;

		buyItem(item);
	}
	
	/**
	 * Rewarded SKUs have no Amazon path here, so a non-null listener is told about an error at
	 * once.
	 */
	public void loadRewardedSku(String sku, BillingRewardListener listener) {
		if(listener != null) {
			listener.onRewardResponseError();
		}
	}

	public void buyItem(MRGSPurchaseItem purchaseItem) {
		buyItem(purchaseItem.sku);
	}

	public void autoRestoreTransactions(boolean ignored) {
	}

	/**
	 * Passing true asks the SDK for the full purchase history instead of only the changes since
	 * the last call; the receipts arrive in onPurchaseUpdatesResponse.
	 */
	public void restoreTransaction() {
		PurchasingService.getPurchaseUpdates(true);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * The POST transactionId is the Amazon receipt id put there by validatePurchaseOnServer. The
	 * receipt is reported as fulfilled and its saved owner is removed, so a later restore will not
	 * validate it again. An uncached SKU reaches the delegate as a null item.
	 */
	@Override
	void requestSuccess(String answer, String itemId, MRGSMap sendParams) {
		MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);

		Object oReceiptId = sendParams.getFromPath("POST", "transactionId");
		String receiptId = oReceiptId != null ? oReceiptId.toString() : null;

		if (receiptId != null) {
			PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
			removeReceiptUserInfo(receiptId);
		}

		MRGSPayLog.instance().clear();

		MRGSPurchaseItem item = getProductInfo(itemId);
		if (item != null)
			item.transactionId = receiptId;

		mDelegate.purchaseComplete(this, item, answer);
	}

	/**
	 * Unlike requestSuccess, sendParams may be null here, and the receipt is never marked
	 * fulfilled.
	 */
	@Override
	void requestFail(String answer, String itemId, MRGSMap sendParams) {
		MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);

		Object oReceiptId = sendParams != null ? sendParams.getFromPath("POST", "transactionId") : null;
		String receiptId = oReceiptId != null ? oReceiptId.toString() : null;

		// The saved owner is dropped only when the server itself answered; for other failures it
		// is kept, so a restore can validate the receipt again.
		if (answer.startsWith("[SrvAns]") && receiptId != null) {
			removeReceiptUserInfo(receiptId);
		}

		MRGSPayLog.instance().sendToServer(answer);

		MRGSPurchaseItem item = getProductInfo(itemId);
		if (item != null)
			item.transactionId = receiptId;

		mDelegate.purchaseFail(this, item, answer);
	}

	private void initListener() {
		PurchasingService.registerListener(getContext(), new PurchasingListener() {
			public void onUserDataResponse(UserDataResponse response) {
				Log.w(PAYLOG_TAG, "PurchasingListener.onUserDataResponse not implemented");
			}

			// equals(null) is false, so while no restore is pending every response is treated as
			// an ordinary lookup and replaces the cache.
			public void onProductDataResponse(ProductDataResponse response) {
				if (response.getRequestId().equals(mRestoreRequestId))
					onResponseForRestore(response);
				else
					onResponseForProductsInfo(response);
			}

			// The owner is saved before validation starts, so a restore can still credit the right
			// user if validation does not finish. Validation runs only for a cached SKU; otherwise
			// failure is reported while the saved owner stays.
			public void onPurchaseResponse(PurchaseResponse response) {
				switch (response.getRequestStatus()) {
				case SUCCESSFUL: {
					// сохранение информации о пользователе (для восстановления
					// покупок)
					saveReceiptUserInfo(response.getReceipt());

					MRGSPurchaseItem purchaseItem = getProductInfo(response.getReceipt().getSku());
					if (purchaseItem != null)
						validatePurchaseOnServer(purchaseItem, response.getReceipt(), response.getUserData(), MRGSUsers.instance().getCurrentUserId());
					else {
						mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Не удалось найти MRGSPurchaseItem с itemId="
								+ response.getReceipt().getSku());
					}
					break;
				}
				// Every non-success status reports a failure with a null item and a "[Billing]"
				// message.
				case ALREADY_PURCHASED:
					mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Товар уже куплен");
					break;
				case INVALID_SKU:
					mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Неправильный идентификатор торвара");
					break;
				default:
					mDelegate.purchaseFail(MRGSAmazonBilling.this, null, "[Billing] Произошла ошибка при покупке товара");
					break;
				}
			}

			// Only SUCCESSFUL is handled; any other status leaves the restore state as it was.
			public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
				switch (response.getRequestStatus()) {
				case SUCCESSFUL: {
					Set<String> skuSet = new HashSet<String>(response.getReceipts().size());

					// здесь сохраняет информацию о том, какой пользователь с
					// каким receipt-ом
					// происходит инициализация восстановления покупок
					mRestoreInfo.clear();
					for (Receipt receipt : response.getReceipts()) {
						skuSet.add(receipt.getSku());
						if (!mRestoreInfo.containsKey(receipt.getSku())) {
							mRestoreInfo.put(receipt.getSku(), new ArrayList<RestoreInfo>());
						}
						// Example: receipts r1 and r2 for SKU A and r3 for B give {A:[r1,r2],
						// B:[r3]}, and product data is then asked for {A,B}.
						mRestoreInfo.get(receipt.getSku()).add(new RestoreInfo(receipt, response.getUserData()));
					}

					if (!skuSet.isEmpty())
						mRestoreRequestId = PurchasingService.getProductData(skuSet);
					else
						mRestoreRequestId = null;
					break;
				}
				default:
					break;
				}
			}
		});
	}

	/**
	 * Starts a new thread per call. mrgsUserId is the current user for a purchase and the saved
	 * owner for a restore.
	 */
	private void validatePurchaseOnServer(final MRGSPurchaseItem purchaseItem, final Receipt receipt, final UserData userData,
			final String mrgsUserId) {

		new Thread(new Runnable() {

			public void run() {
				MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

				// формирование данных для отправки запросом на сервер
				MRGSMap product = new MRGSMap();
				product.put("localizedDescription", purchaseItem.description);
				product.put("localizedTitle", purchaseItem.title);
				product.put("price", purchaseItem.price);
				product.put("productIdentifier", purchaseItem.sku);

				MRGSMap params2Send = new MRGSMap();

				MRGSMap GETParams = new MRGSMap();
				GETParams.put("action", "BankCheckReceipt");
				GETParams.put("sq", purchaseItem.sku);

				params2Send.put("GET", GETParams);

				MRGSMap params = new MRGSMap();
				// transactionIdentifier carries the SKU, while transactionId carries the receipt
				// id that requestSuccess and requestFail read back.
				params.put("transactionIdentifier", purchaseItem.sku);
				params.put("transactionId", receipt.getReceiptId());
				params.put("transactionUser", userData.getUserId());
				params.put("product", product);
				params.put("platform", "Android");
				params.put("billing", "amazon");
				params.put("userId", mrgsUserId);
				// The SDK names its mode once LicensingService.verifyLicense has run; until then it is
				// UNKNOWN, which counts as not sandbox.
				final boolean sandbox = AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode());
				params.put("sandbox", sandbox);
				params2Send.put("POST", params);

				MRGSMap setting = new MRGSMap();
				setting.put("SEND_NOW", true);
				setting.put("SECURE", true);

				params2Send.put("SENDING_PARAMS", setting);

				// In sandbox no request is made: requestSuccess runs on this background thread,
				// fulfilling the receipt and clearing its saved owner.
				if (sandbox) {
					requestSuccess("[SANDBOX_MODE] Everything is OK", purchaseItem.sku, params2Send);
				} else {
					MRGSTransferManager.addToSendingBuffer(params2Send);
				}
			}
		}).start();
	}

	/**
	 * A successful response replaces the cache with exactly the returned products and restarts the
	 * 5-minute window; any other status reports a null list and leaves the cache and timestamp
	 * untouched.
	 */
	private void onResponseForProductsInfo(ProductDataResponse response) {
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			Map<String, Product> products = response.getProductData();
			ArrayList<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>(products.size());
			mProducts.clear();
			for (String key : products.keySet()) {
				MRGSPurchaseItem item = productToPurchaseItem(products.get(key));
				items.add(item);
				mProducts.put(item.sku, item);
			}
			mLastRequestTime = System.currentTimeMillis();
			mDelegate.loadProductsDidFinished(this, items);
			break;
		default:
			mDelegate.loadProductsDidFinished(this, null);
		}
	}

	/**
	 * Returned products are cached too, but mLastRequestTime is left unchanged. Each receipt of a
	 * returned SKU is validated only if its owner was saved. The restore state is cleared whatever
	 * the status, so a failed restore needs a new restoreTransaction call.
	 */
	private void onResponseForRestore(ProductDataResponse response) {
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			Map<String, Product> restoreProducts = response.getProductData();
			for (String key : restoreProducts.keySet()) {
				MRGSPurchaseItem restoreItem = productToPurchaseItem(restoreProducts.get(key));
				// Kept, so requestSuccess finds it when no products were loaded before the restore.
				mProducts.put(restoreItem.sku, restoreItem);
				if (mRestoreInfo.containsKey(restoreItem.sku)) {
					for (RestoreInfo info : mRestoreInfo.get(restoreItem.sku)) {
						// The saved owner is used instead of the current user, so the purchase is
						// credited to whoever bought it.
						String userId = getReceiptUserInfo(info.receipt);
						if (userId.length() > 0) {
							// здесь происходит вызов для валидации покупки на
							// стороне сервера
							validatePurchaseOnServer(restoreItem, info.receipt, info.userData, userId);
						}
					}
				}
			}
			break;
		default:
			break;
		}
		mRestoreInfo.clear();
		mRestoreRequestId = null;
	}

	private static Context getContext() {
		return MRGService.getAppContext();
	}

	/**
	 * type is the name of the SDK ProductType constant; the price keeps the SDK's string form.
	 */
	private static MRGSPurchaseItem productToPurchaseItem(Product product) {
		MRGSPurchaseItem item = new MRGSPurchaseItem();
		item.sku = product.getSku();
		item.price = product.getPrice();
		item.title = product.getTitle();
		item.type = product.getProductType().name();
		item.description = product.getDescription();
		return item;
	}

	// Receipt
	private static void saveReceiptUserInfo(Receipt receipt) {
		SharedPreferences pref = MRGService.getSharedPreferences(RECEIPT_PREFERENCES);
		SharedPreferences.Editor spe = pref.edit();
		String userId = MRGSUsers.instance().getCurrentUserId();
		spe.putString(receipt.getReceiptId(), userId);
		spe.apply();
	}

	private static void removeReceiptUserInfo(String receiptId) {
		SharedPreferences pref = MRGService.getSharedPreferences(RECEIPT_PREFERENCES);
		SharedPreferences.Editor spe = pref.edit();
		spe.remove(receiptId);
		spe.apply();
	}

	/**
	 * Returns "" when no entry exists, and a restore skips those receipts.
	 */
	private static String getReceiptUserInfo(Receipt receipt) {
		SharedPreferences pref = getContext().getSharedPreferences(RECEIPT_PREFERENCES, 0);
		return pref.getString(receipt.getReceiptId(), "");
	}

	/**
	 * True only when the Amazon purchasing class can be loaded from the classpath.
	 */
	public static boolean isAvailable() {
		boolean result = false;
		try {
			Class.forName("com.amazon.device.iap.PurchasingService");
			result = true;
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

	/**
	 * Each callback is dropped when the wrapped delegate is null; otherwise it runs on the main
	 * thread through a Handler bound to the main looper.
	 */
	private static class UIDelegate implements MRGSBillingDelegate {
		private final MRGSBillingDelegate mDelegate;
		private final Handler mMainHandler;

		UIDelegate(MRGSBillingDelegate delegate) {
			mDelegate = delegate;
			mMainHandler = new Handler(Looper.getMainLooper());
		}

		public void loadProductsDidFinished(final MRGSBilling billing, final ArrayList<MRGSPurchaseItem> productList) {
			if (mDelegate == null) {
				return;
			}
			invokeInUiIfNeeded(new Runnable() {
				public void run() {
					mDelegate.loadProductsDidFinished(billing, productList);
				}
			});
		}

		public void purchaseComplete(final MRGSBilling billing, final MRGSPurchaseItem item, final String answer) {
			if (mDelegate == null) {
				return;
			}
			invokeInUiIfNeeded(new Runnable() {
				public void run() {
					mDelegate.purchaseComplete(billing, item, answer);
				}
			});
		}

		public void purchaseFail(final MRGSBilling billing, final MRGSPurchaseItem item, final String answer) {
			if (mDelegate == null) {
				return;
			}
			invokeInUiIfNeeded(new Runnable() {
				public void run() {
					mDelegate.purchaseFail(billing, item, answer);
				}
			});
		}

		/**
		 * Already on the main thread it runs synchronously; otherwise it is posted and runs after
		 * the calling code returns.
		 */
		private void invokeInUiIfNeeded(Runnable r) {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				r.run();
			} else {
				mMainHandler.post(r);
			}
		}
	}

	/**
	 * Pairs a receipt with the user data of the purchase-updates response that delivered it.
	 */
	private static class RestoreInfo {
		Receipt receipt;
		UserData userData;

		RestoreInfo(Receipt receipt, UserData userData) {
			this.receipt = receipt;
			this.userData = userData;
		}
	}
}
