/*
 * Wraps an in-app purchase plugin as a billing provider that buys, lists and consumes items, and
 * keeps its own record of purchases. Each operation first calls setAttachActivity to create a
 * fresh plugin. It then sends one asynchronous request and ends through a notify helper, which
 * exits the plugin on the UI thread before calling the listener. A successful purchase is appended
 * to a JSON array kept in shared preferences, and consuming an item removes that entry. The static
 * flag makes the store history query happen once per process; unconsumedItems pairs that history
 * with the local entries, and later calls read only the local record.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.skplanet.dev.guide.helper.CommandBuilder;
import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.helper.ParamsBuilder;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one plugin at a time: setAttachActivity sets mPlugin and mActivity and exitPlugIn clears
 * them, so any method that touches mPlugin needs an attach first.
 */
public class BillingForTStore extends MocaaBillingProvider {

	private static final String TAG = "OneStore";
	private Activity mActivity;
	/**
	 * Builds the subtract_points command string that is sent to consume items.
	 */
	private CommandBuilder mBuilder = new CommandBuilder();
	private IapPlugin mPlugin;
	/**
	 * Holds the req.id from the bundle returned by the last accepted payment request.
	 */
	private String mRequestId;
	private final String mTStoreAppId;
	private final boolean mIsDeveloperMode;
	
	/**
	 * Static, so all instances in the process share it; it is set when the first store history
	 * request is sent.
	 */
	private static boolean sInitializedStorePurchaseHistory = false;
	
	/**
	 * appBid is passed to every store request as the application id, and developerMode selects the
	 * plugin's development or release environment.
	 */
	public BillingForTStore(String appBid, boolean developerMode) {
		mTStoreAppId = appBid;
		mIsDeveloperMode = developerMode;
	}

	public void setAttachActivity(Activity activity) {

		// An existing plugin is exited before it is replaced, so at most one plugin session is
		// open at a time.
		if (mPlugin != null) {
			mPlugin.exit();
		}
    	mPlugin = IapPlugin.getPlugin(activity, mIsDeveloperMode ? "development" : "release");
		mActivity = activity;
	}
	
	/**
	 * The notify helpers call this to end every operation. It throws when no plugin is attached,
	 * so each session needs exactly one attach before it.
	 */
	public void exitPlugIn() {
		if (mPlugin == null) {
			throw new RuntimeException("mPlugin must not be null");
		}
		mPlugin.exit();
		mPlugin = null;
		mActivity = null;
	}
	
	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
	}
	
	/**
	 * Does nothing, so no plugin is attached until a purchase, query or consume call, or the
	 * listener overload, attaches one.
	 */
	@Override
	public void initialize(Activity activity) {
	}
	
	@Override
	public void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener) {

		// Attaching is the whole set-up. If it throws, the exception is dropped and the listener
		// is never called.
		try {
			setAttachActivity(activity);
			listener.onResult(MocaaResult.Success);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Requires an attached plugin. Returns whether the plugin accepted the request, meaning it
	 * gave back a bundle with a non-empty req.id; the purchase outcome arrives later through the
	 * callback, and each branch there ends in a notify helper.
	 */
	public boolean purchaseProduct(final Activity activity, final String productId, final String transactionId, final String developerPayload, final MocaaListener.PurchaseListener listener) {
		
		Bundle req = mPlugin.sendPaymentRequest(mTStoreAppId, productId, "", transactionId, "", new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse data) {
	            
				// An absent or empty body is reported as a generic store error with no message.
				if (data == null || data.getContentLength() == 0) {
					notifySafetyErrorResult(activity, productId, transactionId, developerPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, null, null, listener);
	            	return;
	            }
				Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
				
				// Result code 0000 is success and any other code ends the request as an error.
				// Store code 1234 with message X, for example, becomes the text
				// StoreErrorCode:1234, Message:X.
				if (!response.result.code.equals("0000")) 
	            {
					if(response.result.code.equals("9100")) //사용자가 구매를 중단 함
					{
						notifySafetyErrorResult(activity, productId, transactionId, developerPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL, 0, response.result.message, null, listener);
					}
					else
					{
						String errmsg = String.format("StoreErrorCode:%s, Message:%s", response.result.code, response.result.message);
						notifySafetyErrorResult(activity, productId, transactionId, developerPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, errmsg, null, listener);
					}
					
					return;
				}
				
				// The body is parsed again as raw JSON because completePurchase stores the whole
				// result object, product array included, as the purchase data.
				JSONObject jsonResult = null;
				try {
					JSONObject jsonMain = new JSONObject(data.getContentToString());
					JSONObject tempJsonResult = jsonMain.getJSONObject("result");
					String rescode = tempJsonResult.getString("code");
					// If this code differs from the one the converter read, an unchecked exception
					// is raised, and the JSONException handler below does not catch it.
					if(!rescode.equals("0000"))
					{
						throw new RuntimeException("response.result.code != jsonResult.code");	
					}
					jsonResult = tempJsonResult;
				} catch (JSONException e) {
					// Malformed JSON is reported as a parse error that carries the exception
					// itself.
					notifySafetyErrorResult(activity, productId, transactionId, developerPayload, MocaaError.SDK_PARSE_ERROR, 0, e, null, listener);
					return;
				}
				
				completePurchase(activity, productId, transactionId, developerPayload, jsonResult, listener);
			}
			
			// Plugin-level failures use the same mapping as a non-success result: 9100 is a user
			// cancel and every other code is a store error.
			@Override
			public void onError(String reqid, String errcode, String errmsg) {

				if (errcode.equals("9100")) { // 사용자가 중지 시키는 오류 발생
					notifySafetyErrorResult(activity, productId, transactionId, developerPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL, 0, errmsg, null, listener);
				} else {
					String errmsgall = String.format("StoreErrorCode:%s, Message:%s", errcode, errmsg);
					notifySafetyErrorResult(activity, productId, transactionId, developerPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, errmsgall, null, listener);
				}
			}
		});
		
		// A null bundle, or one without a req.id, means the request never started, so the caller
		// reports the failure itself.
		if (req == null) {
			return false;
        } else {
            mRequestId = req.getString("req.id");
            if (mRequestId == null || mRequestId.length() == 0) {
            	return false;
            }
        }
		
		return true;
	}

	/**
	 * Adds currency and price to the store's result object, records the purchase locally, and
	 * reports it to the listener with platform logging enabled.
	 */
	public void completePurchase(final Activity activity, final String productId, final String transactionId, final String developerPayload, JSONObject purchaseData, final MocaaListener.PurchaseListener listener) {
		try {
			// Currency is always KRW. PRICE is the first product's price as text: a price of 1100
			// is stored as "1100.0", and the success notifier reads that back as 1100.0 and as the
			// integer 1100.
			purchaseData.put("CURRENCY_CODE", "KRW");
			// Throws when the product array is missing or empty. The exception is only printed, so
			// the purchase is still saved and reported, with CURRENCY_CODE set but no PRICE.
			JSONObject firstProduct = purchaseData.getJSONArray("product").getJSONObject(0);
			purchaseData.put("PRICE", ""+firstProduct.getDouble("price"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The local entry is written before reporting, so a purchase that is never consumed can
		// still be returned later by unconsumedItems.
		addLocalPurchaseLog(activity, productId, transactionId, developerPayload, purchaseData);
		writePlatformLog("Purchase", productId, transactionId, purchaseData);
		notifySafetySuccessResult(activity, productId, transactionId, developerPayload, purchaseData, true, listener);
	}

	/**
	 * Builds a parameter string holding the app id, product id, product name, transaction id and
	 * an empty bpinfo field.
	 */
	private String makePurchaseCommand(String productId, String productName, String transactionId) {
		ParamsBuilder pb = new ParamsBuilder();
		pb.put("appid", mTStoreAppId);
		pb.put("product_id", productId);
		pb.put("product_name", productName);
		pb.put("tid", transactionId);
		pb.put("bpinfo", "");
		return pb.build();
	}
	
	/**
	 * Builds the subtract_points property-change command for one product; sending it is how this
	 * class consumes an item.
	 */
	private String chnageProductPropertiesCommand(String productId) {
		return mBuilder.chnageProductProperties(mTStoreAppId, "subtract_points", productId);
	}
	
	/**
	 * Produces {"method":"request_purchase_history","param":{"appid":...}}, or null if building
	 * the JSON fails.
	 */
	private String requestAllPurchaseHistoryCommand() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("method", "request_purchase_history");
			JSONObject param = new JSONObject();
			param.put("appid", mTStoreAppId);
			json.put("param", param);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}

	@Override
	public String getStoreType() {
		return "onestore";
	}

	/**
	 * Attaches a fresh plugin and starts the payment. If the plugin refuses the request, it is
	 * reported at once as a store error through the usual error notifier.
	 */
	@Override
	public void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload,
			MocaaListener.PurchaseListener listener) {

		setAttachActivity(activity);
        if (!purchaseProduct(activity, productId, transactionId, developerPayload, listener)) {
        	notifySafetyErrorResult(activity, productId, transactionId, developerPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, null, null, listener);
        }
	}
	
	/**
	 * Every result exits the plugin on the UI thread and is then delivered, so each request has
	 * exactly one terminal callback that ends the plugin session, and a listener may start the
	 * next request.
	 */
	private void notifySafetySuccessResult(final Activity activity,
												final String productId,
												final String transactionId,
												final String developerPayload,
												final JSONObject receiptJson,
												final boolean writeLog,
												final MocaaListener.PurchaseListener listener) {
		// The plugin exit and the listener call run on the UI thread, whatever thread the plugin
		// callback used.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MocaaLog.logDebug(TAG, "notifySafetySuccessResult start");
				MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPruchaseData(productId, transactionId, developerPayload, receiptJson);
				
				// writeLog is true for purchases and false for consumes, so only purchases reach
				// the platform purchase log here.
				if(writeLog){
					MocaaSDKImp sdk = MocaaSDK.getSdk();
					// When PRICE is absent, optDouble gives NaN, so the price text becomes "NaN"
					// and the integer falls back to 0.
					sdk.writePlatformLogForPurchase(activity, transactionId, productId, receiptJson.toString(), "",
													receiptJson.optString("txid", ""),
													receiptJson.optString("CURRENCY_CODE", ""),
													""+receiptJson.optDouble("PRICE"),
													receiptJson.optInt("PRICE", 0));
				}
				exitPlugIn();
				listener.onResult(result);
			}
		});
	}

	/**
	 * Every call in this class passes 0 for storeErrorCode, so results come from resultFromError.
	 * The errObj detail there may be null, a message string or an exception.
	 */
	private void notifySafetyErrorResult(final Activity activity,
			final String productId,
			final String transactionId,
			final String developerPayload,
			final int errorCode,
			final int storeErrorCode,
			final Object errObj,
			final Object storeErrObj,
			final MocaaListener.PurchaseListener listener) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				exitPlugIn();
				if(storeErrorCode == 0)
				{
					MocaaLog.logDebug(TAG, "notifySafetyErrorResult storeErrorCode = 0");
					MocaaBillingResult result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, errorCode, errObj);
					listener.onResult(result);
				}
				else
				{
					MocaaLog.logDebug(TAG, "notifySafetyErrorResult storeErrorCode =" + Integer.toString(storeErrorCode));
					MocaaBillingResult result = MocaaBillingResult.resultFromStoreError(productId, transactionId, developerPayload, storeErrorCode, storeErrObj);
					listener.onResult(result);
				}
			}
		});
	}
	
	/**
	 * Ends an unconsumed-items query; the list is null on every error path and non-null only with
	 * Success.
	 */
	private void notifySafetyResult(final Activity activity,
			final MocaaResult result,
			final List<MocaaBillingResult> unconsumedList,
			final MocaaListener.UnconsumedListener listener) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MocaaLog.logDebug(TAG, "notifySafetyResult start");
				exitPlugIn();
				listener.onResult(result, unconsumedList);
			}
		});
		
	}

	/**
	 * Turns each stored log into a success result. A single unreadable entry aborts the whole list
	 * with an internal-exception error instead of being skipped.
	 */
	private void unconsumedLocalHistoryItems(final Activity activity, final MocaaListener.UnconsumedListener listener) {

		ArrayList<PurchaseLog> localPurchaseLogList = getLocalPurchaseLog(activity);
		ArrayList<MocaaBillingResult> unconsumedList = new ArrayList<MocaaBillingResult>();
		try {
			for (PurchaseLog p : localPurchaseLogList) {
				MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPruchaseData(p.getProductId(), p.getTransactionId(),
						p.getDeveloperPayload(), p.getPurchaseData());
				unconsumedList.add(result);
			}
		} catch (Exception e) {
			notifySafetyResult(activity, MocaaResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e.getLocalizedMessage()), null, listener);
			return;
		}
		notifySafetyResult(activity, MocaaResult.Success, unconsumedList, listener);
	}

	/**
	 * Attaches a plugin, then answers from the local logs if the store history was already fetched
	 * in this process. Otherwise it asks the store for its history and reconciles that history
	 * with the local logs.
	 */
	@Override
	public void unconsumedItems(final Activity activity, final MocaaListener.UnconsumedListener listener) {
		setAttachActivity(activity);
		//단말내 구매내역은 처음 한번만 수행.
		if(sInitializedStorePurchaseHistory) {
			unconsumedLocalHistoryItems(activity, listener);
		}
		else {
			String json = requestAllPurchaseHistoryCommand();
			
			Bundle req = mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {

				@Override
				public void onResponse(IapResponse data) {

					if (data == null || data.getContentLength() == 0) {
						notifySafetyResult(activity, MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, null), null, listener);
						return;
					}
					
					ArrayList<MocaaBillingResult> unconsumedList = new ArrayList<MocaaBillingResult>();

					Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
					// Code 3001 is treated as an empty history rather than an error, and the
					// product list is not read in that case.
					boolean isEmpty = response.result.code.equals("3001");
					if (!response.result.code.equals("0000") && !isEmpty) {
						String errmsg = String.format("StoreErrorCode:%s, Message:%s", response.result.code, response.result.message);
						notifySafetyResult(activity, MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, errmsg), null, listener);
						return;
					}

					int productCount = isEmpty ? 0 : response.result.product.size();
					
					int unconsumedItemCount = 0;
					if(productCount > 0){
						for(Response.Product p : response.result.product){
							// Totals each product's validity, used only in the log message below;
							// products with validity 2 and 1 give 3.
							unconsumedItemCount += p.validity;
						}
					}

					int accountNo = MocaaSDK.getSdk().getGameAccountNo();
					String accountLog = String.format(" GameAccountNo[%d]", accountNo);

					String packageName = activity.getPackageName();
					MocaaLog.writePlatformLogWhenTest(packageName + accountLog + " unconsumedItems : " + String.valueOf(unconsumedItemCount),
													  MocaaLog.PrimaryCodeType.ERROR,
													  MocaaLog.SecondaryCodeType.BILLING);
					
					// This is a working copy, so entries removed from it while matching stay in
					// storage.
					ArrayList<PurchaseLog> localPurchaseLogList = getLocalPurchaseLog(activity);
					ArrayList<Response.Product> notExistLocalProductList = new ArrayList<Response.Product>();
					
					for(int idxProduct = 0; idxProduct < productCount; idxProduct++ ){
						
						Response.Product serverProduct = response.result.product.get(idxProduct);
						String serverProductId = serverProduct.id;
						int serverProductValidityCount = serverProduct.validity; 
						// Walks the local logs backwards so remove(i) does not shift entries still
						// to be visited. Each log with a matching product id becomes a result and
						// leaves the copy, so it cannot match a later server entry with the same
						// id. A log missing a field throws and is skipped.
						for(int i = localPurchaseLogList.size() - 1; i >= 0; i--) {
							PurchaseLog purchaseLog = localPurchaseLogList.get(i);
							try {
								String localProductId = purchaseLog.getProductId();
								if (serverProductId.equals(localProductId)) {
									MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPruchaseData(purchaseLog.getProductId(), purchaseLog.getTransactionId(),
											purchaseLog.getDeveloperPayload(), purchaseLog.getPurchaseData());
									unconsumedList.add(result);
									localPurchaseLogList.remove(i);
									serverProductValidityCount--;
								}
							}
							catch (JSONException e) {
							}
						}
						
						// Whatever count remains is store stock with no local record, and one copy
						// is queued per unit. With validity 3 and one matching log, two copies are
						// queued; with more matching logs than validity, the count is zero or
						// below and nothing is queued.
						for(;serverProductValidityCount > 0 ; serverProductValidityCount--){
							notExistLocalProductList.add(serverProduct);
						}
					}

					// consume store items that have no local purchase log
					for(Response.Product p : notExistLocalProductList) {
						// Each queued copy sends its own subtract_points request for one unit, and
						// these consumes are not reported to the listener.
						consumeNotExistProduct(p.id);
					}
					
					// Only items backed by a local log are returned; store items consumed above
					// are not in the list.
					notifySafetyResult(activity, MocaaResult.Success, unconsumedList, listener);					
				}
				
				@Override
				public void onError(String reqid, String errcode, String errmsg) {
					String errmsgall = String.format("StoreErrorCode:%s, Message:%s", errcode, errmsg);
					notifySafetyResult(activity, MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, errmsgall), null, listener);
				}
			});
			
			// Set as soon as the request is sent, whatever its outcome, so later calls in this
			// process read only the local logs.
			sInitializedStorePurchaseHistory = true;
			if (req == null) {
				// A refused request is reported directly on the calling thread, without going
				// through notifySafetyResult or exiting the plugin.
				listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, "request failure"), null);
	        } else {
	            String id = req.getString("req.id");
	            if (id == null || id.length() == 0) {
	            	listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, "request failure"), null);
	            }
	        }
		}
	}
	
	/**
	 * Consumes one unit of a product that has no local log. Neither callback reports anywhere, and
	 * the boolean only says whether the plugin accepted the request.
	 */
	private boolean consumeNotExistProduct(final String productId) {
		String json = chnageProductPropertiesCommand(productId);
		
		Bundle req = mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {
			
			@Override
			public void onResponse(IapResponse data) {

				if (data == null || data.getContentLength() == 0) {
					return;
				}

				Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
				
				if (!response.result.code.equals("0000")) {
					String.format("StoreErrorCode:%s, Message:%s", response.result.code, response.result.message);
				}
			}
			
			@Override
			public void onError(String reqid, String errcode, String errmsg) {
				String.format("StoreErrorCode:%s, Message:%s", errcode, errmsg);
			}
		});
		
        if (req == null) {
        	return false;
        } 
        else {
        	String id = req.getString("req.id");
            if (id == null || id.length() == 0) {
            	return false;
            }
        }
        return true;
        
	}

	/**
	 * Consumes one purchase: it removes the local log, asks the store to subtract the product,
	 * then reports success with the original purchase data or a store error.
	 */
	@Override
	public void consumedItem(final Activity activity, final MocaaBillingResult billingResult, final MocaaListener.PurchaseListener listener) {
		MocaaLog.logDebug(TAG, "consumedProduct Start");
		setAttachActivity(activity);
		final String productId = billingResult.getProductId();
		final String transactionId = billingResult.getTransactionId();
		final String clientPayload = billingResult.getDeveloperPayload();
		final JSONObject purchaseData = billingResult.getPurchaseData();
		String json = chnageProductPropertiesCommand(productId);
		
		// The local log is removed before the store request, so the purchase is gone from later
		// local reads even if the store call fails.
		removeLocalPurchaseLog(activity, productId, transactionId);
		MocaaLog.logDebug(TAG, "consumedProduct Removed Local PurchaseLog");
		
		Bundle req = mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {
			
			@Override
			public void onResponse(IapResponse data) {

				MocaaLog.logDebug(TAG, "consumedProduct sendCommandRequest-onResponse Start");
				if (data == null || data.getContentLength() == 0) {
					
					MocaaLog.logDebug(TAG, "consumedProduct sendCommandRequest-onResponse IapResponse is invalid");
					notifySafetyErrorResult(activity, productId, transactionId, clientPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, null, null, listener);
					return;
				}

				Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());
				
				if (!response.result.code.equals("0000")) {
					
					Log.d(TAG, "consumedProduct sendCommandRequest-onResponse response is " + response.result.code);
					String errmsg = String.format("StoreErrorCode:%s, Message:%s", response.result.code, response.result.message);
					notifySafetyErrorResult(activity, productId, transactionId, clientPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, errmsg, null, listener);
					return;
				}
				
				MocaaLog.logDebug(TAG, "consumedProduct sendCommandRequest-onResponse Response is 0000");
				// Passes writeLog false to skip the purchase platform log; the consume is logged
				// instead by writePlatformLog after the success is posted.
				notifySafetySuccessResult(activity, productId, transactionId, clientPayload, purchaseData, false, listener);
				MocaaLog.logDebug(TAG, "consumedProduct sendCommandRequest-onResponse success!!");

				writePlatformLog("Consume", productId, transactionId, purchaseData);
			}
			
			@Override
			public void onError(String reqid, String errcode, String errmsg) {
				
				MocaaLog.logDebug(TAG, "consumedProduct sendCommandRequest-onError Start / Error = " + errmsg);
				String errmsgall = String.format("StoreErrorCode:%s, Message:%s", errcode, errmsg);
				notifySafetyErrorResult(activity, productId, transactionId, clientPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, errmsgall, null, listener);
			}
		});
		
        // A refused request goes through the error notifier, which also exits the plugin.
        if (req == null) {
        	
        	MocaaLog.logDebug(TAG, "consumedProduct sendCommandRequest returned null");
        	notifySafetyErrorResult(activity, productId, transactionId, clientPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, "request failure", null, listener);
        } else {
            String id = req.getString("req.id");
            if (id == null || id.length() == 0) {
            	
            	MocaaLog.logDebug(TAG, "consumedProduct sendCommandRequest req is invalid");
            	notifySafetyErrorResult(activity, productId, transactionId, clientPayload, MocaaError.SDK_BILLING_STORE_ERROR, 0, "request failure" , null, listener);
            }
        }
	}
	
	/**
	 * Opened lazily from the first Context passed to any log method, then kept.
	 */
	private SharedPreferences mLocalPurchaseLog;
	
	/**
	 * All logs are stored as one JSON array string under kKEY_PURCHASE_LOGS in this preferences
	 * file, and each element holds the four kKEY fields below.
	 */
	private static final String kNAME_LOCAL_PURCHASE_LOG = "kNAME_LOCAL_PURCHASE_LOG";
	private static final String kKEY_PURCHASE_LOGS = "kKEY_PURCHASE_LOGS";
	private static final String kKEY_PRODUCTID = "kKEY_PRODUCTID";
	private static final String kKEY_TRANSACTIONID = "kKEY_TRANSACTIONID";
	private static final String kKEY_DEVELOPER_PAYLOAD = "kKEY_DEVELOPER_PAYLOAD";
	private static final String kKEY_PURCHASEDATA = "kKEY_PURCHASEDATA";
	private static final String kERRORCODE_USERCANCEL = "9100";
	
	/**
	 * Returns parsed copies of the stored logs in insertion order, and an empty list when the
	 * value is missing or empty. A parse failure stops the reading and returns only the entries
	 * parsed before it.
	 */
	private ArrayList<PurchaseLog> getLocalPurchaseLog(Context context) {
		
		if (mLocalPurchaseLog == null) {
			mLocalPurchaseLog = context.getSharedPreferences(kNAME_LOCAL_PURCHASE_LOG, Context.MODE_PRIVATE);
		}
		ArrayList<PurchaseLog> localPurchaseLogList= new ArrayList<PurchaseLog>();
		String logs = mLocalPurchaseLog.getString(kKEY_PURCHASE_LOGS, "");
		if (TextUtils.isEmpty(logs) == false) {
			try {
				JSONArray jsonArray = new JSONArray(logs);
				final int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jsonLog = jsonArray.getJSONObject(i);
					PurchaseLog purchaseLog = new PurchaseLog(jsonLog);
					localPurchaseLogList.add(purchaseLog);
				}
			}
			catch (Exception e) {
				MocaaLog.logDebug(TAG, "getLocalPurchaseLog Exception = " + e.getLocalizedMessage());
			}
		}
		return localPurchaseLogList;
	}
	
	/**
	 * A JSON object with four fixed keys; it is both the form written into the preferences array
	 * and the form read back from it.
	 */
	class PurchaseLog extends JSONObject {
		
		public PurchaseLog(String productId, String transactionId, String developerPayload, JSONObject purchaseData) throws JSONException {
			put(kKEY_PRODUCTID, productId);
			put(kKEY_TRANSACTIONID, transactionId);
			put(kKEY_PURCHASEDATA, purchaseData);
			put(kKEY_DEVELOPER_PAYLOAD, developerPayload);
		}

		/**
		 * Copies by serialising and reparsing, so changes to this object leave the source element
		 * untouched.
		 */
		public PurchaseLog(JSONObject json) throws JSONException {
			super(json.toString());
		}
		
		/**
		 * Each getter throws JSONException when its key is missing or has the wrong type; callers
		 * catch it to skip the entry or abort.
		 */
		public String getProductId() throws JSONException {
			return getString(kKEY_PRODUCTID);
		}
		
		public String getTransactionId() throws JSONException {
			return getString(kKEY_TRANSACTIONID);
		}
		
		public JSONObject getPurchaseData() throws JSONException {
			return getJSONObject(kKEY_PURCHASEDATA);
		}
		
		public String getDeveloperPayload() throws JSONException {
			return getString(kKEY_DEVELOPER_PAYLOAD);
		}
	}
	
	/**
	 * Reloads the whole array, appends one entry and rewrites it for each purchase; commit writes
	 * synchronously. Failures are only logged, so a purchase is still reported even when it was
	 * not saved.
	 */
	private void addLocalPurchaseLog(Context context, String productId, String transactionId, String developerPayload, JSONObject purchaseData) {
		
		if (mLocalPurchaseLog == null) {
			mLocalPurchaseLog = context.getSharedPreferences(kNAME_LOCAL_PURCHASE_LOG, Context.MODE_PRIVATE);
		}
		try {
			JSONArray jsonArray;
			String logs = mLocalPurchaseLog.getString(kKEY_PURCHASE_LOGS, "");
			if (TextUtils.isEmpty(logs) == true) {
				jsonArray = new JSONArray();			
			} else {
				jsonArray = new JSONArray(logs);
			}
			PurchaseLog purchaseLog = new PurchaseLog(productId, transactionId, developerPayload, purchaseData);
			jsonArray.put(purchaseLog);
			SharedPreferences.Editor editor = mLocalPurchaseLog.edit();
			editor.putString(kKEY_PURCHASE_LOGS, jsonArray.toString());
			editor.commit();
		}
		catch (Exception e) {
			MocaaLog.logDebug(TAG, "addLocalPurchaseLog Exception = " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Removes only the first log whose transaction id matches. mLocalPurchaseLog is non-null by
	 * the time it is used, because getLocalPurchaseLog opened it.
	 */
	private void removeLocalPurchaseLog(final Context context, String productId, String transactionId) {
		
		try {
			ArrayList<PurchaseLog> logList = getLocalPurchaseLog(context);
			final int len = logList.size();
			for ( int i = 0 ; i < len ; i ++ ) {
				PurchaseLog plog = logList.get(i);
				String tid = plog.getTransactionId();
				if (tid.equals(transactionId)== true) {
					logList.remove(i);
					JSONArray jsonArray = new JSONArray();
					for (PurchaseLog p : logList) {
						jsonArray.put(p);
					}
					SharedPreferences.Editor editor = mLocalPurchaseLog.edit();
					editor.putString(kKEY_PURCHASE_LOGS, jsonArray.toString());
					editor.commit();
					// Returning right after the removal stops the loop from indexing past the
					// list's new, shorter length.
					return;
				}
			}
		}
		catch (Exception e) {
			MocaaLog.logDebug(TAG, "removeLocalPurchaseLog Exception = " + e.getLocalizedMessage());
		}
	}

	/**
	 * Sends {tid, content} to the platform log under Billing, only in server alpha mode; JSON
	 * errors are ignored.
	 */
	private void writePlatformLog(String secondary, String productId, String transactionId, JSONObject purchaseData){
		if (MocaaSDK.isServerAlphaMode() == false) {
			return;
		}

		try {
			JSONObject json = new JSONObject();
			json.put("tid", transactionId);
			json.put("content", purchaseData);
			
			MocaaLog.writePlatformLog(json.toString(), "Billing", secondary);
			
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Deletes the whole log array key, so later reads return an empty list.
	 */
	private void removeAllPurchaseLog(final Context context) {
		if (mLocalPurchaseLog == null) {
			mLocalPurchaseLog = context.getSharedPreferences(kNAME_LOCAL_PURCHASE_LOG, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = mLocalPurchaseLog.edit();
		editor.remove(kKEY_PURCHASE_LOGS);
		editor.commit();
	}

	/**
	 * Clears the local record without any store request. The number of logs held before clearing
	 * goes to the platform log, then the listener gets Success.
	 */
	@Override
	public void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
		ArrayList<PurchaseLog> list = getLocalPurchaseLog(activity);
		int consumeCount = list.size();
		removeAllPurchaseLog(activity);

		MocaaSDKImp sdk = MocaaSDK.getSdk();
		sdk.writePlatformLogForForceConsume(activity, consumeCount);
		listener.onResult(MocaaResult.Success);
	}

}
