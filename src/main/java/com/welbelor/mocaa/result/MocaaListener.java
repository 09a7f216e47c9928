/*
 * Groups the callback interfaces through which results reach the caller, each tied to one kind of
 * result object: API, auth, billing, coupon or the base MocaaResult. Every interface declares or
 * inherits one method except CouponListener, which has two, so the others are functional
 * interfaces.
 */
package com.welbelor.mocaa.result;

import java.util.List;

public class MocaaListener {

    public interface ApiListener {
        void onResult(MocaaApiResult result);
    }

    public interface CouponListener {
        void onResult(MocaaCouponResult result);
        void onClosed();
    }

    public interface UnconsumedListener {
        void onResult(MocaaResult result, List<MocaaBillingResult> unconsumed);
    }

    public interface InitializeListener {
        /**
         * isOpen and message are the maintenance state and message of the start answer.
         */
        void onResult(MocaaResult result, boolean isOpen, String message);
    }

    public interface LoginResultListener {
        /**
         * Same shape as LoginApiListener, but delivers an auth result instead of an API result.
         */
        void onResult(MocaaAuthResult authResult, String userId, String email);
    }

    public interface LoginApiListener {
        void onResult(MocaaApiResult apiResult, String userId, String email);
    }

    public interface LogoutResultListener {
        void onResult(MocaaAuthResult authResult);
    }

    public interface DisconnectResultListener {
        void onResult(MocaaAuthResult authResult);
    }

    public interface PurchaseListener {
        void onResult(MocaaBillingResult result);
    }

    public interface PushRegistListener {
        void onResult(MocaaResult result, String regid);
    }

    public interface PopupListener {
        void onClosed();
    }

    /**
     * These three add no methods; they receive a MocaaApiResult through the inherited onResult and
     * differ only in type.
     */
    public interface CheckMaintenanceListener extends ApiListener {

    }

    public interface LogoutListener extends ApiListener {

    }

    public interface DisconnectListener extends ApiListener {

    }

    public interface SetBillingStoreListener {
        void onResult(MocaaResult result);
    }

    public interface ForceConsumeAllProductsListener {
        void onResult(MocaaResult result);
    }
}
