/*
 * Contract for a statistics channel: the SDK passes it lifecycle calls and game events, and
 * EVENT_LIST maps event names to numeric ids. getExtraInfo returns an empty string unless an
 * implementation supplies device facts.
 */
package com.calrevia.sdkbase.define;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A statistics channel. Implementations are loaded by class name and need a public no-argument
 * constructor.
 */
public interface IStatistic {

    /**
     * Event names to the event ids sent with them.
     */
    Map<String, Integer> EVENT_LIST = Collections.unmodifiableMap(new HashMap<String, Integer>() {
        {
            // Filled once in the anonymous subclass's initializer. The unmodifiable wrapper makes
            // any later put throw UnsupportedOperationException.
            put("recharge_start", 1001);
        }
    });

    void init(Context context, String data);

    void onEventRegister(String registerType, boolean result);

    void onEventPurchase(String goodsId, String orderId, String goodsName, int price, String currencyType, String payWay, boolean isVirtualCurrency, int paymentTime);

    void onEventViewContent(String contentType, String contentName, String contentId);

    void onEventLogin(String loginType, boolean success);

    void onEventCreateGameRole(String roleName);

    void onEventUpdateLevel(int level);

    void onEventCustomize(String eventName, JSONObject data);

    /**
     * Takes a raw HashMap, so the compiler checks neither key nor value types.
     */
    void setUserInfo(HashMap hashMap);

    default String getExtraInfo() {
        return "";
    }

    void onResume(Activity activity);

    void onPause(Activity activity);
}
