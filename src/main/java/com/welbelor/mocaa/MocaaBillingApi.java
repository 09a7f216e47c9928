/*
 * Static entry point that builds a new ProductQueryRequest tied to the given activity and listener
 * on each call.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class MocaaBillingApi {
    public static ProductQueryRequest makeProductQueryRequest(
            Activity activity, MocaaListener.ApiListener listener) {
        return new ProductQueryRequest(activity, listener);
    }
}
