/*
 * Handles the SDK server's answer to an order request. On code 200 it reads order_id from the data
 * and starts the billing flow for the stored product with that order id; on any other code it
 * closes the purchase with ERROR.
 */
package com.calrevia.sdk.googlebilling;

import android.app.Activity;

import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.util.JoyLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the Google Play billing flow for the order that the SDK server issued.
 */
public class GoogleGetOrderListener implements CalreviaListener.GetOrderListener {
    private final Activity activity;
    private final String productId;

    public GoogleGetOrderListener(Activity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
    }

    @Override
    public void onComplete(int code, String message, HttpDataEntity entity) {
        // Any code other than 200 ends the purchase with the server's message, and no billing flow
        // starts.
        if (code != 200) {
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, message);
            return;
        }
        try {
            // A missing order_id, or data that is not a JSON object, throws JSONException and
            // closes the purchase with ERROR.
            String orderId = new JSONObject(entity.getData()).getString("order_id");
            GoogleIAP.getInstance().doPurchase(activity, productId, orderId);
        } catch (JSONException e) {
            JoyLogger.e(GoogleGetOrderListener.class, "onComplete() order data error", e);
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, e.getMessage());
        }
    }
}
