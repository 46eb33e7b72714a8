/*
 * Turns each game event into a flat map of parameters and posts it to the SDK server's
 * statistic-event URL on a new background thread. The onEvent methods build the map, either from
 * alternating key/value arguments through report or from a JSON object through putAll, and hand it
 * to send. send then adds the device facts from getExtraInfo, then the user info held in userInfo,
 * then the event name. A later source overwrites an earlier key of the same name. init, onResume
 * and onPause only log.
 */
package com.calrevia.sdk.statistic;

import android.app.Activity;
import android.content.Context;

import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.IStatistic;
import com.calrevia.sdkbase.util.JoyLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own statistics channel: each event goes to the SDK server with the device facts and
 * the user info the game set.
 */
public class CalreviaStatisticImpl implements IStatistic {
    /**
     * Filled by setUserInfo and copied into every outgoing event. Entries build up across calls, a
     * repeated key keeps its latest value, and nothing here removes them.
     */
    private final Map<String, Object> userInfo = new HashMap<>();

    @Override
    public void init(Context context, String data) {
        JoyLogger.i(CalreviaStatisticImpl.class, "init");
    }

    @Override
    public void onEventRegister(String registerType, boolean result) {
        report("reg", "register_type", registerType, "result", result);
    }

    @Override
    public void onEventPurchase(String goodsId, String orderId, String goodsName, int price, String currencyType, String payWay, boolean isVirtualCurrency, int paymentTime) {
        report("pay", "goods_id", goodsId, "order_id", orderId, "goods_name", goodsName, "price", price,
                "currency_type", currencyType, "pay_way", payWay, "is_virtual_currency", isVirtualCurrency, "payment_time", paymentTime);
    }

    @Override
    public void onEventViewContent(String contentType, String contentName, String contentId) {
        report("shop_content_exposure", "content_type", contentType, "content_name", contentName, "content_id", contentId);
    }

    @Override
    public void onEventLogin(String loginType, boolean success) {
        report("login", "login_type", loginType, "success", success);
    }

    @Override
    public void onEventCreateGameRole(String roleName) {
        report("game_play_role_create", "role_name", roleName);
    }

    @Override
    public void onEventUpdateLevel(int level) {
        report("gameplay_role_level_up", "level", level);
    }

    @Override
    public void onEventCustomize(String eventName, JSONObject data) {
        // A null data still sends the event, carrying only device facts, user info and the event
        // name.
        Map<String, Object> params = new HashMap<>();
        putAll(params, data);
        send(eventName, params);
    }

    @Override
    public void setUserInfo(HashMap hashMap) {
        userInfo.putAll(hashMap);
    }

    /**
     * The device facts, as JSON.
     */
    @Override
    public String getExtraInfo() {
        CalreviaConf conf = CalreviaConf.getInstance();
        JSONObject info = new JSONObject();
        try {
            // Each put returns the same object, so a JSONException stops the chain at that key.
            // The keys added before it are kept and still returned.
            info.put("device_id", conf.getDeviceID())
                    .put("android_id", conf.getAndroidID())
                    .put("device_os", conf.getDeviceOS())
                    .put("device_brand", conf.getDeviceBrand())
                    .put("device_ua", conf.getDeviceUA())
                    .put("device_net", conf.getDeviceNet())
                    .put("device_carrier", conf.getDeviceCarrier())
                    .put("device_ratio", conf.getDeviceRatio())
                    .put("device_real_ratio", conf.getDeviceRealRatio())
                    .put("device_serial", conf.getDeviceSerial())
                    .put("mac", conf.getMacAddress())
                    .put("google_adid", conf.getGoogleADID())
                    .put("ad_channel", conf.getAdChannel())
                    .put("bundle_id", conf.getPackageName())
                    .put("game_version", conf.getVersionCode())
                    .put("game_version_name", conf.getVersionName());
        } catch (JSONException e) {
            JoyLogger.e(CalreviaStatisticImpl.class, "getExtraInfo() error", e);
        }
        return info.toString();
    }

    @Override
    public void onResume(Activity activity) {
        JoyLogger.i(CalreviaStatisticImpl.class, "onResume");
    }

    @Override
    public void onPause(Activity activity) {
        JoyLogger.i(CalreviaStatisticImpl.class, "onPause");
    }

    /**
     * keyValues holds the event's fields as key, value, key, value...
     */
    private void report(String eventName, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // The bound i + 1 < length drops a trailing key that has no value. With five arguments,
        // pairs 0-1 and 2-3 are kept and argument 4 is ignored.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // String.valueOf turns a null key into the text null. A later duplicate key overwrites
            // an earlier one.
            params.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        send(eventName, params);
    }

    private void send(final String eventName, final Map<String, Object> params) {
        // Each event gets its own thread, so the caller never waits on the network and events may
        // reach the server in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device facts are merged after the event's own fields, so an event key
                    // such as device_id is replaced by the device value.
                    putAll(params, new JSONObject(getExtraInfo()));
                } catch (JSONException e) {
                    JoyLogger.e(CalreviaStatisticImpl.class, "send() device info error", e);
                }
                // User info overrides both event fields and device facts of the same name.
                params.putAll(userInfo);
                // Set last, so the key event always carries eventName whatever the other sources
                // hold.
                params.put("event", eventName);
                String url = CalreviaConf.getInstance().getUrlDefine().statisticEventUrl();
                // The result of Calrevia.doPost is only written to the log.
                JoyLogger.i(CalreviaStatisticImpl.class, "report " + eventName + ":" + Calrevia.doPost(url, params));
            }
        }).start();
    }

    /**
     * Copies each top-level key of data into params and overwrites existing keys. Nested objects
     * and arrays are stored as the JSONObject or JSONArray itself, and a JSON null as
     * JSONObject.NULL.
     */
    private static void putAll(Map<String, Object> params, JSONObject data) {
        if (data == null) {
            return;
        }
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, data.opt(key));
        }
    }
}
