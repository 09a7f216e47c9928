package com.welbelor.mocaa;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Builds the unconnected POST connections that MocaaHttpRequest sends on, and the form bodies of
 * the OAuth calls.
 */
class MocaaHttpUtils {
	private static final int kTIMEOUT_MILLIS = 15000;

	/**
	 * The connection is returned unconnected so callers can still add headers. The same 15 s limit
	 * applies to connecting and to each read.
	 */
	private static HttpURLConnection createPostConnection(String url, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setConnectTimeout(kTIMEOUT_MILLIS);
		connection.setReadTimeout(kTIMEOUT_MILLIS);
		connection.setRequestProperty("Content-Type", contentType);
		return connection;
	}

	/** MAPI call: the encrypted body is text, and the client-credentials token goes as Bearer. */
	static HttpURLConnection createConnectionForMAPIApi(String url, String accessToken) throws IOException {
		HttpURLConnection connection = createPostConnection(url, "text/plain; charset=utf-8");
		// The token is concatenated as given, so a null token goes out as "Bearer null".
		connection.setRequestProperty("Authorization", "Bearer " + accessToken);
		return connection;
	}

	/** OAuth token call: the credentials go in the form body. */
	static HttpURLConnection createConnectionForOAuth(String url) throws IOException {
		return createPostConnection(url, "application/x-www-form-urlencoded");
	}

	/** Partner API call authorised by the partner's own access token. */
	static HttpURLConnection createConnectionForOAuthApi(String url, String accessToken) throws IOException {
		HttpURLConnection connection = createPostConnection(url, "application/x-www-form-urlencoded");
		connection.setRequestProperty("Authorization", "Bearer " + accessToken);
		return connection;
	}

	/**
	 * Keys and values are both form-encoded, joined in the map's iteration order. An empty map
	 * gives "", and {a=1, b=x y} gives a=1&b=x+y.
	 */
	static String createUrlEncodeFormData(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(MocaaSecHelper.encodeURL(entry.getKey())).append('=').append(MocaaSecHelper.encodeURL(entry.getValue()));
		}
		return sb.toString();
	}

	private MocaaHttpUtils() {}
}
