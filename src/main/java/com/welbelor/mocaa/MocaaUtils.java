/*
 * Small static helpers for the SDK: a launcher badge broadcast, WebView cookie expiry for a
 * domain, dp-to-pixel scaling, and the store developer payload. The payload helpers form a pair.
 * makeStoreDeveloperPayload packs the transaction id and the game's payload into a JSON object
 * under tid and payload, and the two parse methods read those keys back out of the same text.
 */
package com.welbelor.mocaa;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaUtils {
	static final String kACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
	private static final String kPAYLOAD_TRANSACTION_ID = "tid";
	private static final String kPAYLOAD_DEVELOPER_PAYLOAD = "payload";

	/** Sets the launcher's badge on the given activity's icon; 0 clears it. */
	static void updateBadge(Context context, String className, int count) {
		// An implicit broadcast with no target package, so any receiver registered for this action
		// gets it.
		Intent intent = new Intent(kACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", className);
		context.sendBroadcast(intent);
	}

	/** Expires every WebView cookie that the domain has set. */
	static void clearCookieWithDomain(Context context, String domain) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(domain);
		if (cookies == null) {
			return;
		}
		for (String cookie : cookies.split(";")) {
			// getCookie returns pairs separated by a semicolon and a space, so only the name
			// before the first '=' is kept, and it is trimmed.
			String name = cookie.split("=")[0].trim();
			// An empty value with an expiry in the past makes the WebView drop the cookie; flush
			// then writes the change to storage.
			cookieManager.setCookie(domain, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
		}
		cookieManager.flush();
	}

	public static float dpToPixel(Context context, float dp) {
		// For example, at density 2.0, 10 dp gives 20 pixels.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** Packs the transaction id and the game's payload into the store's developer payload. */
	static String makeStoreDeveloperPayload(String transactionId, String developerPayload) {
		JSONObject payload = new JSONObject();
		try {
			payload.put(kPAYLOAD_TRANSACTION_ID, WZParamUtils.toSafeString(transactionId));
			payload.put(kPAYLOAD_DEVELOPER_PAYLOAD, WZParamUtils.toSafeString(developerPayload));
		} catch (JSONException e) {
			// put only fails for a null key or a non-finite number, and neither can occur here
			// with constant keys and string values.
			throw new IllegalStateException(e);
		}
		return payload.toString();
	}

	static String parseTransactionId(String storePayload) throws JSONException {
		return parseStorePayload(storePayload, kPAYLOAD_TRANSACTION_ID);
	}

	static String parseClientDeveloperPayload(String storePayload) throws JSONException {
		return parseStorePayload(storePayload, kPAYLOAD_DEVELOPER_PAYLOAD);
	}

	private static String parseStorePayload(String storePayload, String key) throws JSONException {
		if (storePayload == null || storePayload.isEmpty()) {
			// Null or empty input gives an empty string without parsing; a missing key also gives
			// an empty string, while malformed JSON throws.
			return "";
		}
		return new JSONObject(storePayload).optString(key, "");
	}

	/** Keeps the digits and the decimal point of a localized price, e.g. "₩1,200" gives "1200". */
	static String forceConvertNumber(String price) {
		return WZParamUtils.toSafeString(price).replaceAll("[^0-9.]", "");
	}

	private MocaaUtils() {}
}
