/*
 * Static entry point of an SDK that holds callback listeners and performs signed HTTP requests.
 * Each fixed flow (purchase, login, bind, switch, SKU list, log-off) has one listener slot, filled
 * by its register method and called by the matching *Close method, which posts the call to
 * JoyToastUtils.handler. A result reported before a listener is registered is dropped. Generic
 * listeners are kept in a map keyed by LISTENER_TYPE and are called synchronously by
 * onListenerTrigger. Order, channel-order and purchase-check requests go through doPost into
 * doHttpRequest, and doGet issues GET requests; both send headers built by generateHeadersMap from
 * CalreviaConf plus a timestamp-based sign. I/O failures and non-200 responses are not thrown: the
 * request methods return a fallback JSON string with code -1 and the localized network error
 * message.
 */
package com.calrevia.sdkbase;

import android.content.Context;

import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.JoyToastUtils;
import com.calrevia.sdkbase.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, so every caller in the process shares one set of listeners. Registering a
 * listener replaces the earlier one of the same kind.
 */
public class Calrevia {

    /**
     * Appended to the timestamp before hashing in generateSign, so changing it changes the Sign
     * header of every request.
     */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /**
     * Keys for the generic listener map; each type holds at most one listener at a time.
     */
    public enum LISTENER_TYPE {
        PUSH_SET_ATTRIBUTES, USER_AGREEMENT, LOGOUT, UPLOAD_FILE, PICK_IMAGE, REQUEST_PERMISSION
    }

    /**
     * Single-slot listeners for the fixed flows. Each is written by its register method and read
     * by its *Close method; null means results for that flow are dropped.
     */
    private static CalreviaListener.PurchaseListener mPurchaseListener;
    private static CalreviaListener.BindListener mBindListener;
    private static CalreviaListener.LoginListener mLoginListener;
    private static CalreviaListener.SwitchListener mSwitchListener;
    private static CalreviaListener.SkusListListener mSetSkusListListener;
    private static CalreviaListener.LogOffListener mLogOffListener;
    /**
     * HashMap.put replaces any earlier listener stored under the same type.
     */
    private static Map<LISTENER_TYPE, CalreviaListener.Result> listenerList = new HashMap<>();

    public static void registerListener(LISTENER_TYPE t, CalreviaListener.Result l) {
        listenerList.put(t, l);
    }

    /**
     * Runs the listener on the caller's thread, unlike the *Close methods, which post. A missing
     * key and a key mapped to null both only log an error.
     */
    public static void onListenerTrigger(LISTENER_TYPE t, CalreviaListener.ResultDefine d, String s) {
        if (listenerList.containsKey(t) && listenerList.get(t) != null) {
            listenerList.get(t).onComplete(d, s);
        } else {
            JoyLogger.e(Calrevia.class, "onListenerTrigger() no listener in listenerList : " + t);
        }
    }

    public static void unregisterListener(LISTENER_TYPE t) {
        listenerList.remove(t);
    }

    /**
     * Only stores the listener that purchaseClose will notify, the same effect as
     * registerPurchaseCallback. It must run before the purchase result is reported, or that result
     * is dropped.
     */
    public static void preparePurchase(Context context, String pid, CalreviaListener.PurchaseListener listener) {
        mPurchaseListener = listener;
    }

    public static void registerPurchaseCallback(CalreviaListener.PurchaseListener listener) {
        mPurchaseListener = listener;
    }

    public static void registerLoginCallback(CalreviaListener.LoginListener listener) {
        mLoginListener = listener;
    }

    public static void registerBindCallback(CalreviaListener.BindListener listener) {
        mBindListener = listener;
    }

    public static void registerSwitchCallback(CalreviaListener.SwitchListener listener) {
        mSwitchListener = listener;
    }

    /**
     * Returns the current listener, which is null until registerBindCallback has run.
     */
    public static CalreviaListener.BindListener getBindListener() {
        return mBindListener;
    }

    public static CalreviaListener.SwitchListener getSwitchListener() {
        return mSwitchListener;
    }

    public static void registerSetSkusListCallback(CalreviaListener.SkusListListener listener) {
        mSetSkusListListener = listener;
    }

    public static void registerLogOffListener(CalreviaListener.LogOffListener listener) {
        mLogOffListener = listener;
    }

    /**
     * Shorthand that reports the data with ResultDefine.ERROR.
     */
    public static void purchaseClose(String data) {
        purchaseClose(CalreviaListener.ResultDefine.ERROR, data);
    }

    /**
     * With no listener set, the result is dropped without a log. The field is read again when the
     * posted runnable runs, so the listener present at that moment is the one called, not the one
     * present at post time.
     */
    public static void purchaseClose(final CalreviaListener.ResultDefine resultDefine, final String data) {
        if (mPurchaseListener != null) {

            JoyToastUtils.handler.post(new Runnable() {
                @Override
                public void run() {
                    mPurchaseListener.onComplete(resultDefine, data);
                }
            });
        }
    }

    /**
     * Same posting pattern as purchaseClose. The result type is logged first, and a null listener
     * drops the result without an error log.
     */
    public static void loginClose(final CalreviaListener.ResultDefine resultDefine, final String data) {
        JoyLogger.i(Calrevia.class, "loginClose resultDefine:" + resultDefine);
        if (mLoginListener != null) {
            JoyToastUtils.handler.post(new Runnable() {
                @Override
                public void run() {
                    mLoginListener.onComplete(resultDefine, data);
                }
            });
        }
    }

    /**
     * Posts like purchaseClose, but logs an error when no bind listener is registered.
     */
    public static void bindClose(final CalreviaListener.ResultDefine resultDefine, final String data) {
        JoyLogger.i(Calrevia.class, "bindClose resultDefine:" + resultDefine);
        if (mBindListener != null) {
            JoyToastUtils.handler.post(new Runnable() {
                @Override
                public void run() {
                    mBindListener.onComplete(resultDefine, data);
                }
            });
        } else {
            JoyLogger.e(Calrevia.class, "bindClose mBindListener is null");
        }
    }

    public static void switchClose(final CalreviaListener.ResultDefine resultDefine, final String data) {
        JoyLogger.i(Calrevia.class, "switchClose resultDefine:" + resultDefine);
        if (mSwitchListener != null) {
            JoyToastUtils.handler.post(new Runnable() {
                @Override
                public void run() {
                    mSwitchListener.onComplete(resultDefine, data);
                }
            });
        } else {
            JoyLogger.e(Calrevia.class, "switchClose mSwitchListener is null");
        }
    }

    public static void SetSkusListClose(final CalreviaListener.ResultDefine resultDefine, final String data) {
        JoyLogger.i(Calrevia.class, "SetSkusListClose resultDefine:" + resultDefine);
        if (mSetSkusListListener != null) {
            JoyToastUtils.handler.post(new Runnable() {
                @Override
                public void run() {
                    mSetSkusListListener.onComplete(resultDefine, data);
                }
            });
        } else {
            JoyLogger.e(Calrevia.class, "SetSkusListClose mSetSkusListListener is null");
        }
    }

    public static void logOffClose(final CalreviaListener.ResultDefine resultDefine, final String data) {
        JoyLogger.i(Calrevia.class, "logOffClose resultDefine:" + resultDefine);
        if (mLogOffListener != null) {
            JoyToastUtils.handler.post(new Runnable() {
                @Override
                public void run() {
                    mLogOffListener.onComplete(resultDefine, data);
                }
            });
        } else {
            JoyLogger.e(Calrevia.class, "logOffClose mLogOffListener is null");
        }
    }

    /**
     * Runs the POST on a new thread and calls the listener directly on that thread, not through
     * the handler, so UI work inside the listener must be moved to the main thread by the listener
     * itself. The listener is called even when the request fails, because doPost then returns the
     * code -1 fallback JSON.
     */
    public static void getOrder(final Map<String, Object> params, final CalreviaListener.GetOrderListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = CalreviaConf.getInstance().getUrlDefine().getOrderUrl();
                HttpDataEntity httpDataEntity = new HttpDataEntity(doPost(url, params));
                listener.onComplete(httpDataEntity.getCode(), httpDataEntity.getMessage(), httpDataEntity);
            }
        }).start();
    }

    /**
     * Identical to getOrder except that the URL comes from getChannelOrderUrl().
     */
    public static void getChannelOrder(final Map<String, Object> params, final CalreviaListener.GetOrderListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = CalreviaConf.getInstance().getUrlDefine().getChannelOrderUrl();
                HttpDataEntity httpDataEntity = new HttpDataEntity(doPost(url, params));
                listener.onComplete(httpDataEntity.getCode(), httpDataEntity.getMessage(), httpDataEntity);
            }
        }).start();
    }

    /**
     * Blocking: the request runs on the calling thread, and Android does not allow network calls
     * on the main thread, so call this from a worker thread. The three arguments become the
     * pay_type, purchase_data and signature form fields.
     */
    public static HttpDataEntity checkOrder(String paytype, String purchaseData, String signature) {
        String url = CalreviaConf.getInstance().getUrlDefine().verifyPurchaseUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("pay_type", paytype);
        params.put("purchase_data", purchaseData);
        params.put("signature", signature);
        return new HttpDataEntity(doPost(url, params));
    }

    /**
     * Puts the given token in the Token header instead of the one held by CalreviaConf; otherwise
     * the same as the two-argument form.
     */
    public static String doPost(String url, Map<String, Object> params, String token) {
        JoyLogger.httpLogI(Calrevia.class, "doPost url:" + url);
        Map<String, Object> headersMap = generateHeadersMap(token);
        return doHttpRequest(url, headersMap, params);
    }

    public static String doPost(String url, Map<String, Object> params) {
        JoyLogger.httpLogI(Calrevia.class, "doPost url:" + url);
        Map<String, Object> headersMap = generateHeadersMap();
        return doHttpRequest(url, headersMap, params);
    }

    /**
     * Sends the same signed headers as doPost, but no body.
     */
    public static String doGet(String urlString) {
        return doGet(urlString, generateHeadersMap());
    }

    /**
     * Header values must be non-null, because each is converted with toString() and only
     * MalformedURLException and IOException are caught.
     */
    public static String doGet(String urlString, Map<String, Object> headers) {
        JoyLogger.httpLogI(Calrevia.class, "doGet:" + urlString);
        // Returned unchanged on a malformed URL, an I/O error, or any status other than 200; the
        // body of a non-200 response is never read. Unlike the POST fallback, this one has no
        // current_time field.
        String result = "{\"code\":-1,\"message\":\"" + LanguageManager.getInstance().networkError() + "\",\"data\":\"\"}";
        BufferedReader rd = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // 15 seconds to connect, 60 seconds for each read.
            conn.setConnectTimeout(1000 * 15);
            conn.setReadTimeout(1000 * 60);

            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue().toString());
            }

            conn.connect();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer tempStr = new StringBuffer();
                String line;

                // Every line gets \r\n appended, so a one-line body {} is returned as {} followed
                // by \r\n, and callers receive a trailing line break.
                while ((line = rd.readLine()) != null) {
                    tempStr.append(line);
                    tempStr.append("\r\n");
                }
                result = tempStr.toString();
                JoyLogger.httpLogI(Calrevia.class, "Http get Result:" + result);
            } else {
                JoyLogger.e(Calrevia.class, "HttpResult error");
            }
        } catch (MalformedURLException e) {
            JoyLogger.e(Calrevia.class, "doGet() MalformedURLException", e);
        } catch (IOException e) {
            JoyLogger.e(Calrevia.class, "doGet() IOException1", e);
        } finally {
            // Closing the reader also closes the stream it wraps, so the later close of is repeats
            // that step. disconnect runs on success and on failure alike.
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    JoyLogger.e(Calrevia.class, "doGet() IOException2", e);
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    JoyLogger.e(Calrevia.class, "doGet() IOException3", e);
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Sends params as a URL-encoded form body by POST and returns the response text. On failure it
     * returns the fallback JSON, which here also carries current_time "0".
     */
    private static String doHttpRequest(String urlString, Map<String, Object> headers,
                                        Map<String, Object> params) {
        String result = "{\"code\":-1,\"message\":\""
                + LanguageManager.getInstance().networkError() + "\",\"data\":\"\",\"current_time\":\"0\"}";
        BufferedReader rd = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000 * 15);
            conn.setReadTimeout(1000 * 60);

            // Headers are applied first, and the Content-Type set below comes after them, so it
            // overrides any Content-Type in the map. As in doGet, every header value must be
            // non-null.
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue().toString());
            }

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // getOutputStream opens the connection, so the body is fully written and closed before
            // the response is requested; the later connect() call is ignored on an open
            // connection.
            OutputStream os = conn.getOutputStream();
            StringBuilder buffer = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The form body follows the map's iteration order and keeps a trailing '&'; for
                // example {a=1, b=2} becomes "a=1&b=2&". Values are URL-encoded, and a null value
                // is written as the text "null".
                buffer.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")).append("&");
            }
            JoyLogger.httpLogI(Calrevia.class, "post body:" + buffer);

            os.write(buffer.toString().getBytes());
            os.flush();
            os.close();

            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer tempStr = new StringBuffer();
                String line;

                while ((line = rd.readLine()) != null) {
                    tempStr.append(line);
                    tempStr.append("\r\n");
                }

                result = tempStr.toString();
                JoyLogger.httpLogI(Calrevia.class, "doHttpRequest() Result:" + result);
            } else {
                // Logs the URL and the status code, and the fallback result is returned.
                JoyLogger.httpLogE(Calrevia.class, " doHttpRequest() error, url:" + urlString + " code:" + conn.getResponseCode());
            }
        } catch (MalformedURLException e) {
            JoyLogger.httpLogE(Calrevia.class, "doHttpRequest() MalformedURLException", e);
        } catch (IOException e) {
            JoyLogger.httpLogE(Calrevia.class, "doHttpRequest() IOException1", e);
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    JoyLogger.httpLogE(Calrevia.class, "doHttpRequest() IOException2", e);
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    JoyLogger.httpLogE(Calrevia.class, "doHttpRequest() IOException3:", e);
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Builds the headers for every request that does not pass its own token. Time is whole seconds
     * since the epoch, and Sign is hashed from that same string, so the two always match. For
     * example, 1700000000123 ms gives Time "1700000000" and Sign = MD5 of "1700000000" followed by
     * SIGN_KEY.
     */
    private static Map<String, Object> generateHeadersMap() {
        Map<String, Object> headersMap = new HashMap<>();
        String times = String.valueOf(System.currentTimeMillis() / 1000);
        headersMap.put("PackageCode", CalreviaConf.getInstance().getPackageCode());
        headersMap.put("LangCode", CalreviaConf.getInstance().getLang());
        headersMap.put("GameCode", CalreviaConf.getInstance().getGameCode());
        headersMap.put("Time", times);
        headersMap.put("Sign", generateSign(times));
        headersMap.put("Token", CalreviaConf.getInstance().getToken());
        headersMap.put("DeviceId", CalreviaConf.getInstance().getDeviceID());
        headersMap.put("Region", CalreviaConf.getInstance().getRegionCode());
        // the token is left out of the logged headers
        Map<String, Object> logMap = new HashMap<>(headersMap);
        logMap.remove("Token");
        JoyLogger.httpLogI(Calrevia.class, "Http Headers:" + logMap);
        return headersMap;
    }

    /**
     * Same headers as the no-argument form, except that Token comes from the argument. The token
     * must be non-null, because header values are converted with toString() when the request is
     * built.
     */
    private static Map<String, Object> generateHeadersMap(String token) {
        Map<String, Object> headersMap = new HashMap<>();
        String times = String.valueOf(System.currentTimeMillis() / 1000);
        headersMap.put("PackageCode", CalreviaConf.getInstance().getPackageCode());
        headersMap.put("LangCode", CalreviaConf.getInstance().getLang());
        headersMap.put("GameCode", CalreviaConf.getInstance().getGameCode());
        headersMap.put("Time", times);
        headersMap.put("Sign", generateSign(times));
        headersMap.put("Token", token);
        headersMap.put("DeviceId", CalreviaConf.getInstance().getDeviceID());
        headersMap.put("Region", CalreviaConf.getInstance().getRegionCode());
        // the token is left out of the logged headers
        Map<String, Object> logMap = new HashMap<>(headersMap);
        logMap.remove("Token");
        JoyLogger.httpLogI(Calrevia.class, "Http Headers:" + logMap);
        return headersMap;
    }

    // MD5 of the timestamp followed by the sign key; empty on failure
    private static String generateSign(String times) {
        String sign = "";
        try {
            // Exceptions from getMD5 are logged and swallowed, so the request still goes out with
            // an empty Sign header.
            sign = StringUtils.getMD5(times + SIGN_KEY);
        } catch (Exception e) {
            JoyLogger.e(Calrevia.class, "generateSign()", e);
        }
        return sign;
    }
}
