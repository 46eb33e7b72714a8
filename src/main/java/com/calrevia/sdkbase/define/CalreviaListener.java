/*
 * Groups the SDK's result callbacks. Most are Result<String> and get a ResultDefine status plus
 * string data, while GetOrderListener takes a numeric code, a message and the parsed server
 * answer.
 */
package com.calrevia.sdkbase.define;

/**
 * Holder of the callback types that the SDK hands results to.
 */
public class CalreviaListener {

    public enum ResultDefine {
        SUCCESS, ERROR, CANCER, TOKEN_EXPIRED, VERIFY_PURCHASE_ERROR, SKUS_DETAILS_LIST_EMTPY
    }

    /**
     * Used through the named subinterfaces below, each of which fixes T to String.
     */
    public interface Result<T> {
        void onComplete(ResultDefine result, T data);
    }

    public interface LoginListener extends Result<String> {
    }

    public interface BindListener extends Result<String> {
    }

    public interface SwitchListener extends Result<String> {
    }

    public interface PurchaseListener extends Result<String> {
    }

    public interface SkusListListener extends Result<String> {
    }

    public interface LogOffListener extends Result<String> {
    }

    public interface ShareListener extends Result<String> {
    }

    public interface GetAccountInfoListener extends Result<String> {
    }

    public interface GetOrderListener {
        void onComplete(int code, String message, HttpDataEntity entity);
    }
}
