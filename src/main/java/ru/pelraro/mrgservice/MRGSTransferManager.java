/*
 * Queues outgoing request maps and delivers them to a server as encrypted POST requests from a
 * single low-priority background thread, keeping the queue in an encrypted file across pauses and
 * restarts. run must be called first: it starts the thread, which reloads the saved queue, waits
 * up to five seconds for the advertising id and then, every five seconds, calls sendData. Callers
 * add maps through addToSendingBuffer. Metric maps are collected and merged into one multi-metric
 * request; every other map gets device and app fields inside an open UDID callback and is wrapped
 * as an item holding status and params in the shared _sendingBuffer. sendData takes items from the
 * head one at a time through requestRestClient, and its SendCallback hands decrypted replies to
 * the delegate and puts failed items back. onPause and onResume toggle a flag that limits sending
 * to fifteen seconds after a pause and saves the queue.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSTransferManager
{
	/**
	 * The one sender thread; once non-null, later run calls only refresh the delegate and the
	 * referrer flag, because _thread is never reset.
	 */
	private static Thread _thread = null;
	/**
	 * Set by onPause and cleared by onResume; _pauseStartTimestamp holds the pause time in unix
	 * seconds and is 0 while in the foreground.
	 */
	private static boolean _isPause = false;
	private static long _pauseStartTimestamp = 0;
	/**
	 * While false, every sending round posts a referrer check to _handler; it becomes true only
	 * when checkRefferer returns true.
	 */
	private static boolean _isReferChecked = false;
	/**
	 * Starts at 0, so the first loop round always merges metrics (timeUnix - 0 >= 300).
	 */
	private static int _metricsLastMergeTime = 0;
	
	/**
	 * Names ending in _S are seconds compared with MRGS.timeUnix(); SEND_INTERVAL_MS is
	 * milliseconds for Thread.sleep.
	 */
	private static final  int FIRST_SEND_TIME_S = 5;
	private static final  int SEND_INTERVAL_MS = 5000;
	private static final  int BACKGROUND_SENDING_TIME_S = 15;
	private static final  int ONLINE_PERIOD_S = 60 * 3;
	private static final  int METRICS_SIZE = 5;
	private static final  int METRICS_MERGE_SECONDS = 60 * 5;
	/**
	 * Shared queue of wrapped items; every access synchronizes on this list, index 0 is sent first
	 * and send-now items are inserted there.
	 */
	private static final List <MRGSMap> _sendingBuffer = new ArrayList<MRGSMap>();
	/**
	 * Metric maps waiting for mergeMetrics, which swaps in a new list rather than clearing this
	 * one.
	 */
	private static List <MRGSMap> _metrics = new ArrayList<MRGSMap>();
	private static MRGSTransferManagerDelegate _delegate;
	/**
	 * Built in initHandler without a Looper argument, so it is bound to the Looper of the thread
	 * that first calls run, and referrer checks execute there rather than on the sender thread.
	 */
	private static Handler _handler  = null;
	
	private final static int HANDLER_TYPE_WILL_SEND_DATA = 1000;
	
	// if current time - _lastSendTime > ONLINE_PERIOD_S we send request to online
	private static long _lastSendTime = 0;
	
	private static void initHandler()
	{
		Handler.Callback callback = new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// The message kind travels in arg1; only HANDLER_TYPE_WILL_SEND_DATA is handled.
				int type = msg.arg1;
				
				switch (type)
				{
					case HANDLER_TYPE_WILL_SEND_DATA:
						// A false result leaves the flag unset, so the sender loop posts another
						// check in the next round.
						if (MRGService.instance().checkRefferer()) {
							_isReferChecked = true;
						}
						break;
					default:
						// Returning false lets the Handler fall back to its own handleMessage for
						// unknown kinds.
						return false;
				}
				
				return true;				
			}
		};
		
		_handler =	new Handler(callback);
	}
	
	private HashMap <String, AbstractMap.SimpleEntry <Integer, Integer>> _actionsMonitor;
	
	/**
	 * Reports the outcome of one queued item; succeeded receives the raw response body, still
	 * base64 text of encrypted bytes.
	 */
	interface SendCallback
	{
		public void succeeded(MRGSMap sendItem, String response);
		public void failed (MRGSMap sendItem, Exception exception);
	}
	
	/**
	 * uploadFinished gets the decrypted reply text and the item's params; uploadFailed gets the
	 * item (null for an empty reply), an error message and the params.
	 */
	public interface MRGSTransferManagerDelegate
	{
		abstract public void uploadFinished(String loadData, MRGSMap originalParams);
		abstract public void uploadFailed(MRGSMap sendItem, String error, MRGSMap originalParams);
	}
	
	@SuppressWarnings("serial")
	static class MRGSTransferException extends Exception
	{
		public MRGSTransferException(String detailMessage)
		{
			super(detailMessage);
		}
	}
	
	/**
	 * Synchronized метод, при первом вызове создает тред, в треде работаем с очередью отправки.
	 */
	static synchronized void run(MRGSTransferManagerDelegate delegate)
	{
		// The delegate is replaced on every call, even when the thread is already running.
		_delegate = delegate;
		
		_isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);
		
		// Test devices always recheck the referrer on each run call, whatever was stored.
		if (MRGService.instance()._isTestDevice) {
			_isReferChecked = false;
		}
		
		if (_thread != null) {

			return;
		}
		
		// The handler must exist before the thread starts, because the loop posts messages to it.
		initHandler();
		
		Runnable threadRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Saved items are inserted ahead of anything queued before the thread started.
				openSendingBuffer();
				
				// ждем 5 секунд, пока будет установлен advertising id
				for(int s = 0; (s < FIRST_SEND_TIME_S && !MRGSDevice.instance().isAdvertisingIdSet()); s++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {	}
				}
				
				while (true)
				{
					if ( !_isPause && MRGS.timeUnix() - _metricsLastMergeTime >= METRICS_MERGE_SECONDS) {
						_metricsLastMergeTime = MRGS.timeUnix();
						
						MRGSThreadUtil.invokeInUiThread(new Runnable() {
							
							@Override
							public void run() {
								MRGSMap metrics = mergeMetrics();
								// mergeMetrics returns an empty map when nothing was collected, so
								// this check keeps empty requests out of the queue.
								if (metrics != null && metrics.size() > 0) {
									internalAddToSendingBuffer(metrics);
								}								
							}
						});
						
					}
					
					// Sends in the foreground, or within fifteen seconds of a pause; paused at
					// 1000, rounds at 1005 and 1010 send, while at 1015 the difference 15 is not
					// below 15 and sending stops.
					if (!_isPause || (
							_isPause &&
							MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S
							)) {
						if ( ! _isReferChecked) {
							Message msg = new Message();
							msg.arg1 = HANDLER_TYPE_WILL_SEND_DATA;
							_handler.sendMessage(msg);
						}
						
						sendData();
					}
					
					// sendNow interrupts this sleep to send at once; that extra sendData in the
					// catch runs without checking the pause window.
					try {
		                Thread.sleep(SEND_INTERVAL_MS);
		            } catch (InterruptedException e) {
		                sendData();
		            }
				}
			}
		};
		
		_thread = new Thread(threadRunnable, "MRGSTransferManagerThread");
		_thread.setPriority(Thread.MIN_PRIORITY);
		_thread.start();
		
		// обработка ошибок
		if (MRGService.instance()._isCrashReports) {
			MRGSCrashReports.subscribe(_thread);			
		}
	}
	
	/**
	 * Only wakes the thread; before run starts it there is nothing to interrupt, and an item
	 * queued then waits for the first round.
	 */
	private static void sendNow()
	{
		if (_thread != null) {
			_thread.interrupt();			
		}
	}
	
	private static void sendData()
	{		
		MRGSApplication.instance().dateChange();

		boolean empty;
		
		synchronized (_sendingBuffer)
		{
			empty = _sendingBuffer.isEmpty();
			
			long currentTime = MRGS.timeUnix();
			// if currentTime - _lastSendTime > ONLINE_PERIOD_S, send request online
			if (empty && (_lastSendTime > 0 && currentTime - _lastSendTime > ONLINE_PERIOD_S))
			{
			
				MRGSMap params2Send = new MRGSMap();
				params2Send.put("GET", new MRGSMap("action", "online"));
				
				// The ping reaches the buffer only when the UDID callback inside
				// internalAddToSendingBuffer runs; if it is not there yet, the loop below simply
				// finds no item.
				addToSendingBuffer(params2Send);
				empty = false;
			}
		}
		
		if (!empty)
		{
			if (MRGSDevice.instance().getReachability() > 0)
			{
				SendCallback callback = new SendCallback()
				{
					@Override
					public void succeeded(MRGSMap item, String loadData)
					{
						// Declared outside the try so the catch can tell whether decoding had
						// already finished.
						byte[] decryptData = null;
						try
						{
							// Replies are decrypted with the SERVER_ENCRYPT_IN key, while outgoing
							// POST data uses SERVER_ENCRYPT.
							byte[] encryptData = Base64.decode(loadData, Base64.NO_WRAP);
							decryptData = MRGS.decode(encryptData, MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT_IN).getBytes());
							if (decryptData != null)
							{
								String dataString = new String(decryptData);
								handleLoadData(dataString, (MRGSMap) item.get("params"));
								
								synchronized (_sendingBuffer)
								{
									_sendingBuffer.remove(item);
								}
							} else
							{
								failed(item, new MRGSTransferException("Can't decrypt response"));
							}
						} catch (IllegalArgumentException ex)
						{
							MRGSLog.error("Bad base 64 data", ex);
							// only a reply that could not be decoded is put back; the delegate's own error is not
							if (decryptData == null) {
								failed(item, ex);
							}
						}
					}
					
					@Override
					public void failed(MRGSMap item, Exception e)
					{
						// After telling the delegate, the item is put back: at the head when its
						// params carry SENDING_PARAMS.SEND_NOW true, otherwise at the tail.
						_delegate.uploadFailed(item, e.getMessage(), (MRGSMap) item.get("params"));
						MRGSLog.v("exception = " + e.getLocalizedMessage());
						
						synchronized (_sendingBuffer)
						{
							MRGSMap sendingParams = (MRGSMap) item.getFromPath("params", "SENDING_PARAMS");

							boolean sendNow = false;
							
							if (sendingParams != null)
							{
								Object isSendNow = sendingParams.get("SEND_NOW");
								// A SEND_NOW value that is not a Boolean throws ClassCastException
								// here.
								sendNow = (isSendNow != null) && ((Boolean) isSendNow).booleanValue();
							}
							
							if (sendNow) {
								_sendingBuffer.add(0, item);								
							}
							else {
								_sendingBuffer.add(item);								
							}
						}
					}
				};
				
				
				MRGSMap item = null;
				
				synchronized (_sendingBuffer) {
					// The head is taken under the lock, and the lock is released before the
					// request so other threads can keep adding.
					item = (_sendingBuffer.size() > 0) ? _sendingBuffer.get(0) : null;
					
					if (item != null) {
						_sendingBuffer.remove(item);
					}
				}
				
				// a request that failed in this round is put back and waits for the next round
				Set<MRGSMap> sent = Collections.newSetFromMap(new IdentityHashMap<MRGSMap, Boolean>());
				// The identity set stops the round when an item put back by failed reaches the
				// head again; with [A, B] and A failing without send-now, the queue becomes [B,
				// A], B is sent and then A ends the round. A send-now failure goes to the head and
				// ends the round at once.
				while (item != null) {
					sent.add(item);
					requestRestClient(item, callback);
					
					synchronized (_sendingBuffer)
					{
						item = (_sendingBuffer.size() > 0) ? _sendingBuffer.get(0) : null;
						if (item != null && sent.contains(item)) {
							item = null;
						}
						if (item != null)
						{
							_sendingBuffer.remove(item);
						}
					}
				} 
				
				// remember time of lastSending
				_lastSendTime = MRGS.timeUnix();
			} else
			{
				MRGSLog.function();
				MRGSLog.v("can`t send, no internet connection");
			}
		}
		
		// While paused, each round rewrites the saved file so the queue survives the process.
		if (_isPause) {
			saveSendingBuffer();			
		}
	}
	
	private static void addToSendingBufferReadyObject(MRGSMap sendObject, boolean sendNow)
	{
		synchronized (_sendingBuffer)
		{
			if (sendNow) {				
				_sendingBuffer.add(0, sendObject);				
			}
			else {
				_sendingBuffer.add(sendObject);				
			}
		}
	}
	
	/**
	 * The built map goes through the same metric check as any other map.
	 */
	public static void addToSendingBuffer(MRGSRequest request)
	{
		addToSendingBuffer(request.build());
	}
	
	/**
	 * Swaps _metrics for a new list, strips action from each metric's GET and collects those maps
	 * in POST.metrics under a single addMetric request with multimetrics 1. Metrics without GET
	 * are dropped, and the result is an empty map when none were collected.
	 */
	private static MRGSMap mergeMetrics()
	{		
		List <MRGSMap> metrics = _metrics;
		_metrics = new ArrayList <MRGSMap>();

		
		MRGSMap mergedMetrics = new MRGSMap();
		
		if (metrics.size() > 0) {

			MRGSMap POST = new MRGSMap();
			MRGSList postMetrics = new MRGSList();
			
			for (MRGSMap metric : metrics) 
			{
				MRGSMap getParams  = (MRGSMap) metric.get("GET");
				
				if (getParams != null) { 
					// Changes the caller's metric map in place.
					getParams.remove("action");
					postMetrics.add(getParams);
				}
			}
			
			POST.addObject("metrics", postMetrics);
			
			
			MRGSMap GET = new MRGSMap();
			GET.put("action", "addMetric");
			GET.put("multimetrics", 1);
			
			mergedMetrics.put("GET", GET);
			mergedMetrics.put("POST", POST);
		}
		
		return mergedMetrics;
	}
	
	private static boolean isMetric(MRGSMap params)
	{
		MRGSMap GET = (MRGSMap) params.get("GET");
		
		if (GET != null) {
			String action = (String) GET.get("action");
			
			// Only an exact addMetric action counts as a metric.
			return (!MRGSStringUtils.isEmpty(action) && action.equals("addMetric"));
		}
		
		return false;
	}
	
	private static void saveMetric(MRGSMap params)
	{
		_metrics.add(params);
	}
	
	private static boolean enaughMetricsToSend()
	{
		return _metrics != null && _metrics.size() >= METRICS_SIZE; 
	}

	public static void addToSendingBuffer(MRGSMap params)
	{	
		// Metrics never enter the queue singly; four calls only collect, and the fifth merges all
		// five into one request.
		if (isMetric(params)) {
			saveMetric(params);
			
			if (enaughMetricsToSend()) {
				MRGSMap mergedMetrics = mergeMetrics();				
				
				internalAddToSendingBuffer(mergedMetrics);
			}			
		}
		else {
			internalAddToSendingBuffer(params);			
		}
	}
	
	/**
	 * All the work happens inside the UDID callback, so params are queued only when getOpenUDID
	 * calls result.
	 */
	private static void internalAddToSendingBuffer(final MRGSMap params)
	{
		MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID()
		{
			
			@Override
			public void result(String openUDID)
			{
				MRGSMap sendObject = new MRGSMap();
				sendObject.put("status", 1);
				
				// params must already hold a GET map, because it is written to without a null
				// check; only POST gets a default.
				MRGSMap GET = (MRGSMap) params.get("GET");
				MRGSMap POST = (MRGSMap) params.get("POST");
				
				if (POST == null) {
					POST = new MRGSMap();
				}
				
				// используется  чтобы отправить пакет сразу
				Object isSendNowO = params.getFromPath("SENDING_PARAMS", "SEND_NOW");
				boolean isSendNow = (isSendNowO != null) ?  ((Boolean)isSendNowO).booleanValue() : false;
				
				Optional<String> gdprHash = MRGSIDCache.getGDPRHash();
				if (gdprHash.isPresent()) {
					GET.put("gdprHash", gdprHash.get());
				}
				
				GET.put("sessionId", MRGS.getSessionId());
				
				POST.put("openUDID", openUDID);
				POST.put("odin1", MRGSDevice.instance().getODIN1());
				POST.put("udid", MRGSDevice.instance().generateMailRuId());
				
				GET.put("deviceName", MRGSDevice.instance().getName());
				POST.put("localizedModel", MRGSDevice.instance().getName());
				POST.put("IMEI", MRGSDevice.instance().getIMEI());
				GET.put("platform", MRGSDevice.instance().getPlatform());
				GET.put("currentTime", MRGS.timeUnix());
				GET.put("libVersion", MRGSVersion.FRAMEWORK_VERSION + ":" + MRGSVersion.FRAMEWORK_BUILD);
				GET.put("protocol", MRGSVersion.PROTOCOL_VERSION);
				GET.put("appId", MRGSApplication.instance().getAppId());
				
				if (MRGSDevice.instance().isAdvertisingIdSet()) {
					POST.put("idfa", MRGSDevice.instance().getAdvertisingId());				
				}
	
				GET.put("appVersion", MRGSApplication.instance().getApplicationVersion());
				GET.put("appBuild", MRGSApplication.instance().getApplicationBuild());
				GET.put("systemVersion", MRGSDevice.instance().getSystemVersion());
				GET.put("country", MRGSDevice.instance().getCountry());
				
				GET.put("language", MRGSDevice.instance().getLanguage());
				
				
				if (POST.objectForKey("userId") == null)
				{
					MRGSMap user = MRGSUsers.instance().getCurrentUser();
					
					// userId is filled only when POST lacks one and the current user's slot parses
					// to a positive integer; a non-numeric slot throws NumberFormatException.
					if (user != null && user.objectForKey("slot") != null && Integer.parseInt(user.objectForKey("slot").toString()) > 0)
					{
						POST.put("userId", user.objectForKey("userId"));
					}
				}
				
				POST.put("memoryMax", MRGSDevice.instance().getHwMemoryMax());
				POST.put("memoryUse", MRGSDevice.instance().getHwMemoryUse());
				
				if (MRGSDevice.instance().getTestDevice())
				{
					POST.put("testDevice", 1);
				}
			
				POST.put("reachability", MRGSDevice.instance().getReachability());
				
				String utmSource = MRGS.getUserDefaults("MRGSUtmSource", "");
				
				// The tracking entry is added only when a stored utm source is non-empty.
				if (utmSource.length() > 0) {
					POST.put("tracking", new MRGSMap("utm_source", utmSource));
				}
				
				// params is changed in place and wrapped with status 1 in a new item.
				params.put("POST", POST);
				params.put("GET", GET);
				sendObject.put("params", params);
				
				addToSendingBufferReadyObject(sendObject, isSendNow);
				
				if (isSendNow) {
					MRGSTransferManager.sendNow();					
				}
			}
		};
		
		MRGSDevice.instance().getOpenUDID(callback);
	}
	
	/**
	 * Carries the params, the original queued item and the callback into the anonymous subclass
	 * built in requestRestClient.
	 */
	abstract static class SendUIDCallback implements MRGSDevice.CallbackOpenUDID
	{
		final MRGSMap params;
		final MRGSMap sendItem;
		final SendCallback callback;
		
		SendUIDCallback(MRGSMap params, MRGSMap sendItem, SendCallback callback)
		{
			this.params = params;
			this.sendItem = sendItem;
			this.callback = callback;
		}
	}
	
	private static void requestRestClient( final MRGSMap sendObject, final SendCallback callback)
	{
		
		// Status marks go to the clone, while callbacks receive the original sendObject, which
		// failed puts back into the queue.
		MRGSMap sendObject2 = (MRGSMap) sendObject.clone();
		// status must be present and parse as an integer, or this throws.
		int status = Integer.parseInt(sendObject2.get("status").toString());
		
		if (status > 1) {
			MRGSLog.v("status > 1");
		}
		
		MRGSMap temp = (MRGSMap) sendObject2.get("params");
		
		// A missing params or GET map is reported through failed, which puts the item back, so it
		// is tried again in later rounds.
		if (temp == null)
		{
			sendObject2.put("status", 3);
			callback.failed(sendObject, new MRGSTransferException("Send object hasn't params"));
			return;
		}
		
		MRGSMap get = (MRGSMap)temp.get("GET");
		
		if (get == null)
		{
			sendObject2.put("status", 3);
			callback.failed(sendObject, new MRGSTransferException("Send object hasn't in params GET"));
			return;
		}
		
		SendUIDCallback sendUIDCallback = new SendUIDCallback(temp, sendObject, callback)
		{
			@Override
			public void result(String openUDID)
			{
				// idfa and openUDID are removed from GET so they travel only in the encrypted POST
				// body.
				MRGSMap get = (MRGSMap) params.get("GET");

				if (get.containsKey("idfa")) {
					get.remove("idfa");
				}
				
				if (get.containsKey("openUDID")) {
					get.remove("openUDID");
				}
				
				boolean useSsl = true;
				
				String generateID = MRGS.generateUniqueId();
				
				MRGSMap POST = (MRGSMap) params.get("POST");
				
				// openUDID is null when GET already had one, and POST then keeps its existing
				// value.
				if (null != openUDID) {
					POST.put("openUDID", openUDID);
				}
				
				if ( ! POST.containsKey("idfa") && MRGSDevice.instance().isAdvertisingIdSet()) {
					POST.put("idfa", MRGSDevice.instance().getAdvertisingId());
				}
				
				String getString = MRGS.formatForHTTP(get, null);
				String POSTString = MRGS.formatForHTTP(POST, null);
				
				String getParams  =   "https://transfer.example/pub/api.php";
				getParams += "?"; 
				getParams += getString;
				getParams += "&hash=";
				// The hash covers the plain POST string, not the encrypted text actually sent.
				getParams += getHash(getString, POSTString);
				
					MRGSRestClient client = new MRGSRestClient(getParams);
					client.AddHeader("User-Agent", "MRGSHTTPRequest");
					client.AddHeader("ref", generateID);
					
					// GET must hold an action, since toString is called on it.
					client.AddHeader("action", get.get("action").toString());
					
					// The encrypted POST string is sent as one base64 parameter without line
					// breaks.
					byte[] encrypt = MRGS.encode(POSTString.getBytes(), MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT).getBytes());
					String base64 = Base64.encodeToString(encrypt, Base64.NO_WRAP);
					
					client.AddParam ("POST", base64);
					
					try
					{
						// Only UnsupportedEncodingException is turned into a failure here; other
						// exceptions leave this method.
						client.Execute(MRGSRestClient.RequestMethod.POST, useSsl);
					} catch (UnsupportedEncodingException e)
					{
						callback.failed(sendItem, new MRGSTransferException("UnsupportedEncodingException url = " + getParams + 
									" message = " + e.getMessage()));
						return;
					}
				
					String response = client.getResponse();
					int responseCode = client.getResponseCode();
					
					// Any code other than 200, other 2xx codes included, counts as a failure.
					if (responseCode != 200) {
						MRGSLog.v("request url = " + getParams);
						MRGSLog.v("responseCode = " + responseCode);
						MRGSLog.v("response = " + response);
						callback.failed(sendItem, 
														   new MRGSTransferException("ResponseCode = " + responseCode + " url = " + getParams + " response = " + response));
						return;
					}
				
				callback.succeeded(sendItem, response);
			}
		};
		
		Object openUDID = get.valueForKey("openUDID");
		
		if (openUDID == null)
		{
			MRGSDevice.instance().getOpenUDID(sendUIDCallback);
		}
		else
		{
			sendUIDCallback.result(null);
		}
	}
	
	private static String getHash(String GETString, String POSTString)
	{
		MRGSLog.v("GETString = " + GETString);
		MRGSLog.v("--------------------------");
		MRGSLog.v("POSTString = " + POSTString);
		
		// With GET "a=1", POST "b=2" and secret s, the hash is md5 of "a=1&b=2&s".
		return MRGS.md5(String.format("%s&%s&%s", GETString, POSTString, MRGSApplication.instance().getAppSecret()));
	}
	
	/**
	 * Делегируем полученные данные ответа сервера делегату.
	 */
	private static void handleLoadData(String loadData, MRGSMap originalParams)
	{

		// An empty or null reply is passed to uploadFailed with a null item.
		if (loadData == null || loadData.length() == 0)
		{
			_delegate.uploadFailed(null, "Load Data is null", originalParams);
			return;
		}
		else
		{
			_delegate.uploadFinished(loadData, originalParams);
		}

	}
	
	/**
	 * Reads, decrypts with the ENCRIPT_BUFFER key and deserializes the saved list; on any failure
	 * the error is logged, nothing is loaded and the file stays as it is.
	 */
	private static void openSendingBuffer()
	{		
		byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
		
		if (data != null) { 

			byte[] decryptData = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
			
			if (decryptData != null)
			{
				List <MRGSMap> list = null;
				
				try
				{
					ByteArrayInputStream byteIn = new ByteArrayInputStream(decryptData);
					ObjectInputStream in = new ObjectInputStream(byteIn);
					list =  (List <MRGSMap>) in.readObject();
				} catch (Exception e)
				{
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				}
				
				if (list != null)
				{
					synchronized(_sendingBuffer)
					{
						_sendingBuffer.addAll(0, list);
					}
				}
			}
		}
	}
	
	/**
	 * Serializes under the lock so the list cannot change mid-write; encryption and the overwrite
	 * of the file run outside the lock on a background thread.
	 */
	private static void saveSendingBuffer()
	{
		MRGSThreadUtil.invokeInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					ObjectOutputStream out = new ObjectOutputStream(byteOut); 
					
					synchronized (_sendingBuffer)
					{
						out.writeObject(_sendingBuffer);
					}
					
					byte [] encryptData = MRGS.encode(byteOut.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
					MRGSFileManager.writeFile(encryptData, MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
				} catch (Throwable e)
				{
					Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/*********************
	 ON* events
	 ********************/
	
	static void onResume()
	{
		// Only clears the pause state; the next round then sends normally.
		_isPause = false;
		_pauseStartTimestamp = 0;
	}
	
	static void onPause()
	{
		_isPause = true;
		_pauseStartTimestamp = MRGS.timeUnix();
		
		// The merged request is written by this save only if its UDID callback has queued it
		// before the background task serializes the buffer; rounds in the fifteen-second window
		// save again.
		MRGSMap metrics = mergeMetrics();
		if (metrics != null && metrics.size() > 0) {
			internalAddToSendingBuffer(metrics);					
		}
		
		saveSendingBuffer();
	}
}
