/*
 * Base class for a billing store. Subclasses must give their store type, initialize themselves and
 * handle purchases. The listener form of initialize, the lifecycle hooks and the consume
 * operations default to doing nothing.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

public abstract class MocaaBillingProvider {

    /**
     * MocaaBillingManager compares this value with a requested type to decide whether to keep the
     * current store.
     */
    public abstract String getStoreType();

    public abstract void initialize(final Activity activity);

    /**
     * The default neither initializes the store nor calls the listener, so the listener is never
     * notified unless a subclass overrides this.
     */
    public void initialize(final Activity activity, final MocaaListener.SetBillingStoreListener listener) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {

    }

    public void onStart(Activity activity) {

    }

    public void onStop(Activity activity) {

    }

    public void onDestroy(Activity activity) {

    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    public abstract void purchaseItem(final Activity activity, String productId,
                                      String transactionId, String developerPayload,
                                      final MocaaListener.PurchaseListener listener);

    /**
     * The default consume methods return without calling their listeners.
     */
    public void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener){
        
    }
    
    public void consumedItem(Activity activity, MocaaBillingResult result, MocaaListener.PurchaseListener listener){
    }
    
    public void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener){
        
    }
}
