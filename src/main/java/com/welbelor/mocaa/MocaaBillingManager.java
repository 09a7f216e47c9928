/*
 * Owns the single active billing store and forwards purchases and activity lifecycle events to it.
 * setStoreType builds the store from a store-type string through createBillingStore, destroying
 * any earlier store first. The lifecycle forwards do nothing when no store exists, but
 * purchaseItem and the consume calls assume one has been set. The OneStore store takes its app id
 * and sandbox flag from the SDK config reached through mSdk.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

public class MocaaBillingManager {

    private final MocaaSDKImp mSdk;

    public MocaaBillingManager(MocaaSDKImp sdk) {
        mSdk = sdk;
    }

    /**
     * Null until setStoreType succeeds; it is replaced whenever a new store is built.
     */
    private MocaaBillingProvider mBillingStore;

    public MocaaBillingProvider getCurrentStore() {
        return mBillingStore;
    }

    public void initialize(final Activity activity) {
    }

    public void setStoreType(Activity activity, String storeType) {
        // Keeps the current store when the string equals its getStoreType, so repeated calls with
        // "playstore" build and initialize it only once.
        if ((mBillingStore == null) || (!mBillingStore.getStoreType().equals(storeType))) {
            if (mBillingStore != null) {
                // The old store is destroyed and cleared before the new one is created, so if
                // createBillingStore throws, the manager is left with no store.
                mBillingStore.onDestroy(activity);
                mBillingStore = null;
            }
            mBillingStore = createBillingStore(storeType);
            mBillingStore.initialize(activity);
        }
    }

    /**
     * Unlike the two-argument form, this always rebuilds the store, even for the same type, and
     * initializes it through the listener overload.
     */
    public void setStoreType(Activity activity, String storeType,
                             MocaaListener.SetBillingStoreListener listener) {
        if (mBillingStore != null) {
            mBillingStore.onDestroy(activity);
            mBillingStore = null;
        }
        mBillingStore = createBillingStore(storeType);
        mBillingStore.initialize(activity, listener);
    }

    public void purchaseItem(Activity activity, String productId, String transactionId,
                             String developerPayload, MocaaListener.PurchaseListener listener) {
        // Needs a prior setStoreType; with no store, this throws NullPointerException. The three
        // consume methods below have the same requirement.
        mBillingStore.purchaseItem(activity, productId, transactionId, developerPayload, listener);
    }

    public void onResume(Activity activity) {
        if (mBillingStore != null) {
            mBillingStore.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (mBillingStore != null) {
            mBillingStore.onPause(activity);
        }
    }

    public void onStart(Activity activity) {
        if (mBillingStore != null) {
            mBillingStore.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        if (mBillingStore != null) {
            mBillingStore.onStop(activity);
        }
    }

    public void onDestroy(Activity activity) {
        if (mBillingStore != null) {
            mBillingStore.onDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mBillingStore != null) {
            mBillingStore.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Matches "playstore" or "onestore" exactly and case-sensitively. Any other string throws, and
     * a null storeType throws NullPointerException.
     */
    private MocaaBillingProvider createBillingStore(String storeType) {
        MocaaBillingProvider billingStore = null;

        if (storeType.equals("playstore")) {
            billingStore = createGooglePlayStore();
        } else if (storeType.equals("onestore")) {
            billingStore = create_SK_TStore();
        } else {
            throw new RuntimeException("Invalid StoreType:" + storeType);
        }
        return billingStore;
    }

    private MocaaBillingProvider createGooglePlayStore() {
        return new BillingForGooglePlay();
    }

    private MocaaBillingProvider createNaverNStore() {
        throw new RuntimeException("Not Support Store!");
    }

    /**
     * A missing "onestore" bundle and a missing ONESTORE_APP_ID key both fail with the same
     * message.
     */
    private MocaaBillingProvider create_SK_TStore() {
        MocaaConfig config = mSdk.getConfig();
        Bundle billingConfig = config.getStoreInfo("onestore");
        if (billingConfig == null) {
            throw new RuntimeException("Can't find OneStore AppId");
        }

        final String keyName = "ONESTORE_APP_ID";
        String oneStoreAppId = billingConfig.getString(keyName);
        if (oneStoreAppId == null) {
            throw new RuntimeException("Can't find OneStore AppId");
        }

        // Sandbox is on for every mode except SERVER_LIVE, so SERVER_ALPHA or SERVER_DEV gives
        // true.
        boolean isuseSandBox = true;
        if (config.getServerMode().equals("SERVER_LIVE"))
            isuseSandBox = false;

        return new BillingForTStore(oneStoreAppId, isuseSandBox);
    }

    private MocaaBillingProvider createOllehStore() {
        throw new RuntimeException("Not Support Store!");
    }

    public void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener) {
        mBillingStore.unconsumedItems(activity, listener);
    }

    public void consumedItem(Activity activity, MocaaBillingResult result, MocaaListener.PurchaseListener listener) {
        mBillingStore.consumedItem(activity, result, listener);
    }

    public void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
        mBillingStore.forceConsumeAllItems(activity, listener);
    }
}
