/*
 * Wraps android.util.Log under one tag; each level method logs only while DEBUG is true and
 * prefixes the text with the calling file and method through buildLogMsg.
 */
package com.welbelor.mocaa.unityplugin;

import android.util.Log;

public class DLog {

	final static String TAG = "MocaaPluginUnityActivity";
	final static boolean DEBUG = true;

	public final static void e(String logText) {
		if (DEBUG)
			Log.e(TAG, buildLogMsg(logText));
	}

	public final static void w(String logText) {
		if (DEBUG)
			Log.w(TAG, buildLogMsg(logText));
	}

	public final static void i(String logText) {
		if (DEBUG)
			Log.i(TAG, buildLogMsg(logText));
	}

	public final static void d(String logText) {
		if (DEBUG)
			Log.d(TAG, buildLogMsg(logText));
	}

	public final static void v(String logText) {
		if (DEBUG)
			Log.v(TAG, buildLogMsg(logText));
	}

	/**
	 * Make Log Message with class_name and method_name of the caller
	 * @param log - message to append
	 * @return formatted log message
	 */
	public static String buildLogMsg(String log) {
		// Index 4 skips the stack-trace call, buildLogMsg and the level wrapper to reach DLog's
		// caller; calling buildLogMsg directly reports a different frame.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Example: a call from method bar in Foo.java gives "[Foo::bar]" followed directly by the
		// text.
		sb.append(ste.getFileName().replace(".java", ""));
		sb.append("::");
		sb.append(ste.getMethodName());
		sb.append("]");
		sb.append(log);
		return sb.toString();
	}

}
