package com.welbelor.mocaa;

import java.util.Map;

/**
 * Token expiry times are absolute, in System.currentTimeMillis() units.
 */
public class MocaaOAuthUtils {
	/** Tokens count as expired this long before the server's expiry. */
	private static final long kEXPIRE_MARGIN_MILLIS = 60 * 1000;

	/**
	 * Counts as expired at the expiry instant itself as well as after it.
	 */
	static boolean isExpired(long expireAt) {
		return System.currentTimeMillis() >= expireAt;
	}

	/**
	 * expiresIn is in seconds: 3600 gives now plus 3,540,000 ms, one minute early.
	 */
	static long calcExpireAtTime(long expiresIn) {
		return System.currentTimeMillis() + expiresIn * 1000 - kEXPIRE_MARGIN_MILLIS;
	}

	/** URL-encoded k=v pairs joined with '&', without a leading '?'. */
	public static String getQueryParameter(Map<String, String> params) {
		return MocaaHttpUtils.createUrlEncodeFormData(params);
	}

	private MocaaOAuthUtils() {}
}
