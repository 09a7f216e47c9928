// Stand-in for Google Play's in-app billing service interface (AIDL, not served here): only the calls the SDK makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * A binder that is not itself this interface gives null in this stub, unlike generated
         * AIDL code, which wraps it in a proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
