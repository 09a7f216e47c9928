package com.welbelor.mocaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's PURCHASES_UPDATED broadcast while the billing service is bound.
 */
class IabBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast is only logged; no purchase state changes here.
		MocaaLog.logDebug("IabBroadcastReceiver", "Received " + intent.getAction());
	}
}
