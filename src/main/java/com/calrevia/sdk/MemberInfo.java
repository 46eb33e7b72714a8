/*
 * Member-data and verification-code requests to the SDK server, all following one path. Each
 * builds a parameter map and posts it on a new background thread through Calrevia.doPost. The
 * answer is wrapped in HttpDataEntity, and the result is posted to the handler: code 200 reports
 * SUCCESS with the data, any other code reports ERROR with the message. getAccountIdFromToken
 * works apart from the others: it reads the account id out of the stored token without any
 * request, and the platform's log-off uses it.
 */
package com.calrevia.sdk;

import android.util.Base64;

import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.UrlDefine;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.JoyToastUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The logged-in account's member data and the SMS and email codes, each a request to the SDK
 * server answered on the main thread: SUCCESS with the data, or ERROR with the message.
 */
public class MemberInfo {

    public static void getUserInfo(CalreviaListener.GetAccountInfoListener listener) {
        // An empty parameter map; the request carries no account field of its own.
        request(urls().userInfoUrl(), new HashMap<String, Object>(), listener);
    }

    public static void fetchMemberInfo(CalreviaListener.Result<String> listener) {
        request(urls().memberInfoUrl(), new HashMap<String, Object>(), listener);
    }

    public static void updateMemberWithInfoString(String infoString, CalreviaListener.Result<String> listener) {
        Map<String, Object> params = new HashMap<>();
        // The info string is sent as it is, under the single key "info".
        params.put("info", infoString);
        request(urls().updateMemberUrl(), params, listener);
    }

    public static void sendSmsCode(String phoneNo, String areaCode, CalreviaListener.Result<String> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phoneNo);
        params.put("area_code", areaCode);
        request(urls().sendSmsCodeUrl(), params, listener);
    }

    public static void verifySmsCode(String phoneNo, String areaCode, String code, CalreviaListener.Result<String> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phoneNo);
        params.put("area_code", areaCode);
        params.put("code", code);
        request(urls().verifySmsCodeUrl(), params, listener);
    }

    public static void sendEmailCode(String email, String lang, CalreviaListener.Result<String> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("lang", lang);
        request(urls().sendEmailCodeUrl(), params, listener);
    }

    public static void verifyEmailCode(String email, String code, CalreviaListener.Result<String> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        request(urls().verifyEmailCodeUrl(), params, listener);
    }

    /**
     * The stored token is a JWT; the account id is its payload's account_id. "" without a token.
     */
    public static String getAccountIdFromToken() {
        // A JWT is three dot-separated parts, and only the second, the payload, is read. An empty
        // token splits into one part and so gives "".
        String[] parts = CalreviaConf.getInstance().getToken().split("\\.");
        if (parts.length < 2) {
            return "";
        }
        try {
            // JWT parts are URL-safe base64 without padding or line breaks, which these flags
            // match.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // optString gives "" when the payload has no account_id.
            return new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("account_id");
        } catch (Exception e) {
            // Bad base64 or a payload that is not JSON is logged and gives "", the same as having
            // no token.
            JoyLogger.e(MemberInfo.class, "getAccountIdFromToken() error", e);
            return "";
        }
    }

    private static UrlDefine urls() {
        return CalreviaConf.getInstance().getUrlDefine();
    }

    /**
     * Each call starts its own thread with no queue, so two calls can answer in either order.
     */
    private static void request(final String url, final Map<String, Object> params, final CalreviaListener.Result<String> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpDataEntity entity = new HttpDataEntity(Calrevia.doPost(url, params));
                // Only code 200 is success; any other code, including an error wrapped by
                // HttpDataEntity, reports the message.
                final boolean success = entity.getCode() == 200;
                final String data = success ? entity.getData() : entity.getMessage();
                // Posted back through the handler, so the listener is not called from the network
                // thread.
                JoyToastUtils.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(success ? CalreviaListener.ResultDefine.SUCCESS : CalreviaListener.ResultDefine.ERROR, data);
                    }
                });
            }
        }).start();
    }
}
