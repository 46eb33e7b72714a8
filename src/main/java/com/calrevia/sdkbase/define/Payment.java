/*
 * Contract for a payment channel. init prepares it with an Activity and config text, and either of
 * the two purchase overloads starts a payment. onActivityResult, reConnect, reVerifyPurchas and
 * onDestroy pass it lifecycle and recovery calls.
 */
package com.calrevia.sdkbase.define;

import android.app.Activity;
import android.content.Intent;

/**
 * A payment channel as the default platform drives it.
 */
public interface Payment {

    void init(Activity activity, String data);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void purchase(Activity activity, String productId, String orderId);

    void purchase(Activity activity, String productId, int amount, String currencyType, String extend);

    void reVerifyPurchas();

    void onDestroy();

    void reConnect(Activity activity);

    void sendExtData(Activity activity, String key, String param);
}
