/*
 * Holds the SDK's process-wide configuration and device profile as one eagerly built singleton.
 * init stores a weak reference to the host Activity, copies the manifest meta-data into a static
 * Bundle, and then starts two background requests: one checks whether this device is known, the
 * other resolves a region code. Most getters are lazy. They return a cached field if it is set,
 * and otherwise read the "userInfo" preference table, a device helper, a walle channel block or
 * the manifest meta-data, in that order of preference. Every getter that touches the activity
 * reference needs init to have run first.
 */
package com.calrevia.sdkbase;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.DevicesUtils;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.JoyToastUtils;
import com.calrevia.sdkbase.util.SharedPreferencesUtils;
import com.calrevia.sdkbase.walle.ChannelInfo;
import com.calrevia.sdkbase.walle.WalleChannelReader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CalreviaConf {

    /**
     * An empty string in these fields means "not loaded yet", so a source that really yields "" is
     * queried again on every call.
     */
    private String curLang = "";
    private String token = "";
    private String deviceID = "";
    private String deviceCarrier = "";
    private String deviceBrand = "";
    private String deviceOS = "";
    private String deviceRatio = "";
    private String deviceRealRatio = "";
    private String deviceSerial = "";
    private String androidID = "";
    private String gameCode = "";
    private String packageCode = "";
    private String env = "";
    /**
     * Zero acts as the "not loaded" marker here, so getLoginChannel reads preferences again while
     * the stored channel is 0.
     */
    private int loginChannel = 0;
    private String clientChannelCode = "";
    private String googleADID = "";
    private String webViewExtData = "";
    private String versionName = "";
    /**
     * -1 marks a version code that has not been fetched yet, so any other value, 0 included, is
     * cached.
     */
    private int versionCode = -1;
    private String regionCode = "";
    private String adChannel = "";
    private String macAddress = "";
    private String deviceUA = "";

    /**
     * Held weakly so the singleton does not keep the Activity alive. get() can return null after
     * the Activity is collected, and only some callers check for that.
     */
    private WeakReference<Activity> activityWeakReference;

    /**
     * Static and filled at most once by metaInfoInit. getMetaInfo and getIntMetaData read it, and
     * while it stays empty both return their empty defaults.
     */
    private static Bundle metaBundle = new Bundle();
    /**
     * Name of the single preference table that every persisted key in this class is written to.
     */
    private static final String TABLE_NAME = "userInfo";
    private static final String TOKEN_KEY = "token";
    private static final String HAS_AGREE_KEY = "hasAgreed";
    private static final String LANG_KEY = "language";
    private static final String IS_OLD_DEVICE = "isOldDevice";
    private static final String CLIENT_CHANNEL_KEY = "client_channel";
    private static final String AD_CHANNEL_KEY = "ad_channel";
    private static final String AD_SDK_LIST_KEY = "ad_sdk_list";
    private static final String REGION_CODE = "region_code";
    private static final String LOGIN_CHANNEL_KEY = "login_channel";
    private static final String USER_AGENT_KEY = "user_agent";

    private UrlDefine urlDefine;

    private static final CalreviaConf instance = new CalreviaConf();

    /**
     * Free-form key/value store that other SDK parts can hang values on. A second put with the
     * same key replaces the first, and a missing key reads back as null.
     */
    private Map<String, Object> extInfo = new HashMap<>();

    public static CalreviaConf getInstance() {
        return instance;
    }

    public void setExtInfo(String key, Object value) {
        extInfo.put(key, value);
    }

    public Object getExtInfo(String key) {
        return extInfo.get(key);
    }

    /**
     * Must run before most other methods, because the activity reference is assigned only here.
     * The remaining steps rely on it and on the meta Bundle, which is why both are set up first.
     */
    public void init(Activity activity, String gameCode, String packageCode, String env) {
        activityWeakReference = new WeakReference<>(activity);
        metaInfoInit(activity);

        this.gameCode = gameCode;
        this.packageCode = packageCode;
        this.env = env;

        // The result is not used here. setGoogleADID is the only method that stores a value in
        // googleADID.
        DevicesUtils.getGoogleADID(activity);
        // Runs after env is assigned because the request URL comes from getUrlDefine, which only
        // falls back to meta-data when env is empty.
        checkDeviceExist();

        // A null listener just warms the region-code cache; callback returns early for a null
        // listener.
        getRegionCode(null);
    }

    /**
     * 本地已标记为老设备时直接返回
     * 否则请求后端检查该设备是否存在，存在则标记为老设备
     */
    private void checkDeviceExist() {
        // The local flag only ever moves from false to true, so once it is set this method never
        // contacts the server again.
        if (isOldDevice()) {
            return;
        }

        // The HTTP call runs on a new thread so init does not block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String url = CalreviaConf.getInstance().getUrlDefine().deviceExistUrl();
                Map<String, Object> params = new HashMap<>();
                params.put("device_id", CalreviaConf.getInstance().getDeviceID());

                // Sends a POST whose only parameter is device_id. The ID comes from getDeviceID,
                // which may generate it on this background thread.
                HttpDataEntity httpDataEntity = new HttpDataEntity(Calrevia.doPost(url, params));
                // Any code other than 200 is only logged, and the flag stays unset, so the check
                // repeats at the next init.
                if (httpDataEntity.getCode() == 200) {
                    try {
                        JSONObject data = new JSONObject(httpDataEntity.getData());
                        // The response data must be a JSON object with a boolean "exist". If the
                        // key is missing or the text is not JSON, a JSONException is thrown, and
                        // the catch block below only logs it.
                        if (data.getBoolean("exist")) {
                            //更新缓存
                            CalreviaConf.getInstance().setIsOldDevice();
                        }
                    } catch (JSONException e) {
                        JoyLogger.e(CalreviaConf.class, "checkDeviceExist() JSONException");
                    }
                } else {
                    JoyLogger.e(CalreviaConf.class, "checkDeviceExist error:" + httpDataEntity.getMessage());
                }
            }
        }).start();
    }

    /**
     * Resolves in three steps: memory, then preferences, then a network GET. A cached or stored
     * value is reported as SUCCESS without a request. After a failed request the field stays
     * empty, so the next call tries the network again.
     */
    public void getRegionCode(final CalreviaListener.Result<String> listener) {
        if ("".equals(this.regionCode))
            this.regionCode = SharedPreferencesUtils.readString(activityWeakReference.get(), TABLE_NAME, REGION_CODE);
        if (!"".equals(this.regionCode)) {
            callback(listener, CalreviaListener.ResultDefine.SUCCESS, this.regionCode);
            return;
        }

        // Reached only when both memory and preferences give "". The request runs on its own
        // thread, and the listener is told through callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getUrlDefine().getRegionCodeUrl();
                HttpDataEntity httpDataEntity = new HttpDataEntity(Calrevia.doGet(url));

                if (httpDataEntity.getCode() == 200) {
                    // The whole response data string is taken as the region code and persisted, so
                    // later calls and restarts skip the request.
                    regionCode = httpDataEntity.getData();
                    SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, REGION_CODE, regionCode);
                    callback(listener, CalreviaListener.ResultDefine.SUCCESS, regionCode);
                } else {
                    JoyLogger.e(CalreviaConf.class, "getRegionCode error:" + httpDataEntity.getMessage());
                    callback(listener, CalreviaListener.ResultDefine.ERROR, httpDataEntity.getMessage());
                }
            }
        }).start();
    }

    /**
     * Synchronous variant that never goes to the network. It returns "" if no code has been stored
     * or fetched yet.
     */
    public String getRegionCode() {
        if ("".equals(this.regionCode))
            this.regionCode = SharedPreferencesUtils.readString(activityWeakReference.get(), TABLE_NAME, REGION_CODE);
        return this.regionCode;
    }

    /**
     * Does nothing for a null listener. Otherwise it posts onComplete to JoyToastUtils.handler, so
     * the listener runs on that handler's thread, not on the worker thread that called it.
     */
    private void callback(final CalreviaListener.Result<String> listener, final CalreviaListener.ResultDefine define, final String data) {
        if (listener == null)
            return;
        JoyToastUtils.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(define, data);
            }
        });
    }

    /**
     * Memory and preferences are updated before the server call. A failed POST is reported to the
     * listener, but the local value is not rolled back.
     */
    public void setRegionCode(final String regionCode, final CalreviaListener.Result<String> listener) {
        JoyLogger.i(CalreviaConf.class, "setRegionCode() code:" + regionCode);
        this.regionCode = regionCode;
        SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, REGION_CODE, regionCode);

        // The parameter map holds only region_code. The server's data string is passed to the
        // listener on success, and its message on error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getUrlDefine().setRegionCodeUrl();
                Map<String, Object> params = new HashMap<>(1);
                params.put("region_code", regionCode);

                HttpDataEntity httpDataEntity = new HttpDataEntity(Calrevia.doPost(url, params));
                if (httpDataEntity.getCode() == 200) {
                    JoyLogger.i(CalreviaConf.class, "setRegionCode success");
                    callback(listener, CalreviaListener.ResultDefine.SUCCESS, httpDataEntity.getData());
                } else {
                    JoyLogger.e(CalreviaConf.class, "setRegionCode error:" + httpDataEntity.getMessage());
                    callback(listener, CalreviaListener.ResultDefine.ERROR, httpDataEntity.getMessage());
                }
            }
        }).start();
    }

    public String getEnv() {
        return env;
    }

    /**
     * Unlike most methods here, this one checks whether the reference itself is null, so it
     * returns null both before init and after the Activity is collected.
     */
    public Activity getActivity() {
        if (activityWeakReference == null)
            return null;
        return activityWeakReference.get();
    }

    /**
     * Builds the URL set once and caches it. Later changes to env have no effect after the first
     * call.
     */
    public UrlDefine getUrlDefine() {
        if (urlDefine != null)
            return urlDefine;

        // Covers calls made before init assigns env. In that case the env comes from the
        // Calrevia.Env meta-data entry, and "" if that entry is absent.
        if ("".equals(env))
            env = getMetaInfo(MetaDefine.ENV);
        urlDefine = UrlManager.getUrlDefine(env);

        return urlDefine;
    }

    private void metaInfoInit(Context context) {
        // Loads the manifest meta-data only while the static Bundle is empty, so it runs at most
        // once per process. After a failure it can run again on the next init.
        if (metaBundle.isEmpty()) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // An application with no meta-data leaves the Bundle empty, and every later meta
                // lookup then returns its empty default.
                if (applicationInfo != null && applicationInfo.metaData != null && !applicationInfo.metaData.isEmpty()) {
                    metaBundle.putAll(applicationInfo.metaData);
                }
            } catch (Exception e) {
                JoyLogger.e(CalreviaConf.class, "metaInfoInit()", e);
            }
        }
    }

    /**
     * Returns a meta-data value as a string. A string entry is returned as it is. Otherwise the
     * key is read as an int, so a manifest value of 12345 stored as an integer comes back as
     * "12345".
     */
    public String getMetaInfo(String key) {
        if (metaBundle.isEmpty()) {
            JoyLogger.e(CalreviaConf.class, "metaBundle is empty");
            return "";
        }
        String value = metaBundle.getString(key);
        if (value == null) {
            // Bundle.getInt returns 0 for an absent key or a non-int value, so a real value of 0
            // cannot be told apart from a missing one and is reported as "".
            int res = metaBundle.getInt(key);
            if (res == 0) {
                JoyLogger.w(CalreviaConf.class, "Get meta info error, please check your AndroidManifest.xml for meta:" + key);
                return "";
            } else
                value = String.valueOf(res);
        }
        return value;
    }

    /**
     * Integer lookup with the same ambiguity: 0 is returned and logged as an error both for a
     * missing key and for a real zero.
     */
    public int getIntMetaData(String key) {
        if (metaBundle.isEmpty()) {
            JoyLogger.e(CalreviaConf.class, "metaBundle is empty");
            return 0;
        }
        int v = metaBundle.getInt(key);
        if (v == 0)
            JoyLogger.e(CalreviaConf.class, "Get meta info error, please check your AndroidManifest.xml for meta:" + key);
        return v;
    }

    /**
     * The value passed to init takes priority. Only when it was empty is the Calrevia.GameCode
     * meta-data entry used, and that result is cached.
     */
    public String getGameCode() {
        if (!"".equals(gameCode))
            return gameCode;

        gameCode = getMetaInfo(MetaDefine.GAME_CODE);
        return gameCode;
    }

    public String getPackageCode() {
        if (!"".equals(packageCode))
            return packageCode;

        packageCode = getMetaInfo(MetaDefine.PACKAGE_CODE);
        return packageCode;
    }

    /**
     * The ID is generated or fetched once by DevicesUtils.getUUID and then held for the process
     * lifetime.
     */
    public String getDeviceID() {
        if (!"".equals(deviceID))
            return deviceID;

        deviceID = DevicesUtils.getUUID(activityWeakReference.get());
        return deviceID;
    }

    /**
     * Uses the application context rather than the Activity. The result is cached only when the
     * activity reference is still alive.
     */
    public String getMacAddress() {
        if (!TextUtils.isEmpty(macAddress))
            return macAddress;

        if (activityWeakReference.get() == null) {
            JoyLogger.e(CalreviaConf.class, "getMacAddress() activity is null");
            return "";
        }

        macAddress = DevicesUtils.getMacAddress(activityWeakReference.get().getApplicationContext());
        return macAddress;
    }

    /**
     * Not cached, so each call reflects the current network state.
     */
    public String getDeviceNet() {
        return DevicesUtils.getNetworkState(activityWeakReference.get());
    }

    public String getDeviceCarrier() {
        if ("".equals(deviceCarrier)) {
            deviceCarrier = DevicesUtils.getOperatorName(activityWeakReference.get());
        }
        return deviceCarrier;
    }

    /**
     * The brand is the manufacturer and the model joined by an underscore. For example, maker "M"
     * and model "X1" give "M_X1".
     */
    public String getDeviceBrand() {
        if ("".equals(deviceBrand)) {
            deviceBrand = DevicesUtils.getManufacturer() + "_" + DevicesUtils.getModel();
        }
        return deviceBrand;
    }

    /**
     * Resolves in three steps: memory, then the persisted user_agent key, then a WebView
     * user-agent query whose result is stored, so the WebView is consulted only on a first run.
     */
    public String getDeviceUA() {
        if (!"".equals(deviceUA))
            return deviceUA;

        if (activityWeakReference.get() == null) {
            JoyLogger.e(CalreviaConf.class, "getDeviceUA() activity is null");
            return "";
        }

        deviceUA = SharedPreferencesUtils.readString(activityWeakReference.get(), TABLE_NAME, USER_AGENT_KEY);
        if (TextUtils.isEmpty(deviceUA)) {
            deviceUA = DevicesUtils.getUserAgentForWebView(activityWeakReference.get());
            SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, USER_AGENT_KEY, deviceUA);
        }

        return deviceUA;
    }

    /**
     * The SDK version is prefixed with "android_". If getSdkVersion yields 30, the cached value is
     * "android_30".
     */
    public String getDeviceOS() {
        if (!"".equals(deviceOS))
            return deviceOS;

        deviceOS = "android_" + DevicesUtils.getSdkVersion();
        return deviceOS;
    }

    public String getDeviceRatio() {
        if (!"".equals(deviceRatio))
            return deviceRatio;

        deviceRatio = DevicesUtils.getRatio(activityWeakReference.get());
        return deviceRatio;
    }

    public String getDeviceRealRatio() {
        if (!"".equals(deviceRealRatio))
            return deviceRealRatio;

        deviceRealRatio = DevicesUtils.getRealRatio(activityWeakReference.get());
        return deviceRealRatio;
    }

    public String getDeviceSerial() {
        if ("".equals(deviceSerial)) {
            deviceSerial = DevicesUtils.getSerial();
        }
        return deviceSerial;
    }

    public String getAndroidID() {
        if ("".equals(androidID)) {
            androidID = DevicesUtils.getAndroidID(activityWeakReference.get());
        }
        return androidID;
    }

    /**
     * True when getToken yields anything other than "". Because of that, the call may load the
     * token from preferences as a side effect.
     */
    public boolean isTokenExist() {
        return !"".equals(getToken());
    }

    /**
     * Memory is tried first and the preferences second. Only whether a token exists is logged,
     * never its value.
     */
    public String getToken() {
        if (!"".equals(this.token))
            return this.token;

        this.token = SharedPreferencesUtils.readString(activityWeakReference.get(), TABLE_NAME, TOKEN_KEY);
        JoyLogger.i(CalreviaConf.class, "token exist:" + !"".equals(this.token));

        return this.token;
    }

    /**
     * Saving a token also marks the device as old, so checkDeviceExist skips its server request at
     * later inits.
     */
    public void setToken(String token) {
        this.token = token;
        SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, TOKEN_KEY, token);

        setIsOldDevice();
    }

    //异步清除token
    public void cleanToken() {
        // The in-memory token is cleared even if no activity reference exists, so isTokenExist
        // returns false in this process either way.
        this.token = "";
        if (activityWeakReference == null) {
            JoyLogger.e(CalreviaConf.class, "cleanToken() activity is null");
            return;
        }

        SharedPreferencesUtils.remove(activityWeakReference.get(), TABLE_NAME, TOKEN_KEY);
    }

    //同步清除token
    public void cleanTokenSync() {
        // Same as cleanToken, except that removeSync is used for the preference removal.
        this.token = "";
        if (activityWeakReference == null) {
            JoyLogger.e(CalreviaConf.class, "cleanTokenSync() activity is null");
            return;
        }
        SharedPreferencesUtils.removeSync(activityWeakReference.get(), TABLE_NAME, TOKEN_KEY);
    }

    /**
     * Consent flag. setAgreed only ever writes true, and nothing in this class clears it.
     */
    public boolean hasAgreed() {
        return SharedPreferencesUtils.readBool(activityWeakReference.get(), TABLE_NAME, HAS_AGREE_KEY);
    }

    public void setAgreed() {
        SharedPreferencesUtils.writeBool(activityWeakReference.get(), TABLE_NAME, HAS_AGREE_KEY, true);
    }

    /**
     * Read from preferences on every call, not cached. checkDeviceExist and setToken are the two
     * places in this class that set it.
     */
    public boolean isOldDevice() {
        boolean v = SharedPreferencesUtils.readBool(activityWeakReference.get(), TABLE_NAME, IS_OLD_DEVICE);
        JoyLogger.i(CalreviaConf.class, "isOldDevice() " + v);
        return v;
    }

    private void setIsOldDevice() {
        JoyLogger.i(CalreviaConf.class, "setIsOldDevice()");
        SharedPreferencesUtils.writeBool(activityWeakReference.get(), TABLE_NAME, IS_OLD_DEVICE, true);
    }

    /**
     * Uses the stored Activity, so before init or after collection this returns the cached
     * language or "".
     */
    public String getLang() {
        return getLang(activityWeakReference.get());
    }

    /**
     * The order is memory, then preferences, then the device language. The device value is
     * persisted, so the first run's system language sticks until setLang replaces it.
     */
    public String getLang(Activity activity) {
        if (!"".equals(this.curLang))
            return this.curLang;

        if (activity == null) {
            JoyLogger.e(CalreviaConf.class, "CalreviaConf getLang() activity is null, please init first");
            return "";
        }

        this.curLang = SharedPreferencesUtils.readString(activity, TABLE_NAME, LANG_KEY);
        if (this.curLang.equals("")) {
            this.curLang = DevicesUtils.getLanguage();
            JoyLogger.i(CalreviaConf.class, "language from device:" + this.curLang);
            SharedPreferencesUtils.writeString(activity, TABLE_NAME, LANG_KEY, this.curLang);
        }
        return this.curLang;
    }

    /**
     * The call is ignored entirely, memory included, if the Activity is gone. Otherwise the new
     * language replaces the cached and persisted one.
     */
    public void setLang(String lang) {
        if (activityWeakReference.get() == null) {
            JoyLogger.e(CalreviaConf.class, "CalreviaProxy mainActivity is null, please init first");
            return;
        }
        JoyLogger.i(CalreviaConf.class, "setLang:" + lang);
        this.curLang = lang;
        SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, LANG_KEY, this.curLang);
    }

    public String getPackageName() {
        return DevicesUtils.getPackageName(activityWeakReference.get());
    }

    /**
     * The setter always overwrites the stored channel code. The getter reloads from preferences
     * while the field is "".
     */
    public void setClientChannelCode(String clientChannelCode) {
        this.clientChannelCode = clientChannelCode;
        SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, CLIENT_CHANNEL_KEY, clientChannelCode);
    }

    public String getClientChannelCode() {
        if ("".equals(this.clientChannelCode))
            this.clientChannelCode = SharedPreferencesUtils.readString(activityWeakReference.get(), TABLE_NAME, CLIENT_CHANNEL_KEY);
        return this.clientChannelCode;
    }

    //保存最后一次登录的渠道
    public void setLoginChannel(int loginChannelCode) {
        // Persisted so that getLoginChannel can restore the last channel after a restart.
        loginChannel = loginChannelCode;
        SharedPreferencesUtils.writeInt(activityWeakReference.get(), TABLE_NAME, LOGIN_CHANNEL_KEY, loginChannelCode);
    }

    public int getLoginChannel() {
        if (loginChannel == 0) {
            this.loginChannel = SharedPreferencesUtils.readInt(activityWeakReference.get(), TABLE_NAME, LOGIN_CHANNEL_KEY);
            JoyLogger.i(CalreviaConf.class, "get last loginChannel from Preferences:" + loginChannel);
        }
        return loginChannel;
    }

    /**
     * The in-memory channel always changes, but preferences keep the first non-empty channel ever
     * stored. If "a" is stored and setAdChannel("b") runs, this process sees "b", while after a
     * restart getAdChannel returns "a".
     */
    public void setAdChannel(String adChannel) {
        this.adChannel = adChannel;

        //先检查下之前有没有值
        String ad_ch = readString(AD_CHANNEL_KEY);
        if (ad_ch == null || "".equals(ad_ch)) {
            writeString(AD_CHANNEL_KEY, adChannel);
        }
    }

    /**
     * Resolves through memory, then preferences, then the walle channel, then the meta-data entry.
     * The result is cached in memory.
     */
    public String getAdChannel() {
        if (!"".equals(this.adChannel))
            return this.adChannel;

        if (activityWeakReference.get() == null) {
            JoyLogger.e(CalreviaConf.class, "getAdChannel() activity is null, please init first");
            return "";
        }

        //先从缓存读取
        String ad_ch = readString(AD_CHANNEL_KEY);
        if (ad_ch != null && !"".equals(ad_ch)) {
            JoyLogger.i(CalreviaConf.class, "getAdChannel from local cache :" + ad_ch);
            this.adChannel = ad_ch;
            return ad_ch;
        }

        //然后walle读取
        ad_ch = WalleChannelReader.getChannel(activityWeakReference.get());
        JoyLogger.i(CalreviaConf.class, "getAdChannel from walle :" + ad_ch);
        // A walle value is persisted through setAdChannel, but a meta-data fallback is only cached
        // in memory, so it is looked up again in the next process.
        if (ad_ch == null || "".equals(ad_ch)) {
            //最后从Meta获取
            this.adChannel = getMetaInfo(MetaDefine.STATISTIC_CHANNEL);
            JoyLogger.i(CalreviaConf.class, "getAdChannel from meta :" + this.adChannel);
        } else
            setAdChannel(ad_ch);

        return this.adChannel;
    }

    /**
     * Resolves like getAdChannel but caches nothing in a field. The activity argument is used only
     * for the walle read, while preference access goes through the stored reference.
     */
    public String getStatisticSdkList(Activity activity) {

        //先从缓存读取
        String sdk_list = readString(AD_SDK_LIST_KEY);
        if (sdk_list != null && !"".equals(sdk_list)) {
            JoyLogger.i(CalreviaConf.class, "getStatisticSdkList from local cache :" + sdk_list);
            return sdk_list;
        }

        //然后walle读取
        ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(activity);
        if (channelInfo != null) {
            Map<String, String> map = channelInfo.getExtraInfo();

            // The walle extra-info key "CalreviaStatisticList" is separate from the manifest key
            // Calrevia.StatisticList used as the fallback.
            sdk_list = map.get("CalreviaStatisticList");
            JoyLogger.i(CalreviaConf.class, "getStatisticList from walle:" + sdk_list);
        } else {
            sdk_list = "";
        }

        // Only a walle-supplied list is persisted. A meta-data fallback is returned without being
        // stored.
        if (sdk_list != null && !"".equals(sdk_list)) {
            setAdSdkList(sdk_list);
        } else {
            //最后从Meta获取
            sdk_list = getMetaInfo(MetaDefine.CALREVIA_STATISTICS_LIST);
        }

        return sdk_list;
    }

    /**
     * Write-once: the list is stored only if the key is still empty, so the first list saved wins
     * over later ones.
     */
    private void setAdSdkList(String sdk_list) {
        //先检查下之前有没有值
        String ad_list = readString(AD_SDK_LIST_KEY);
        if (ad_list == null || "".equals(ad_list)) {
            writeString(AD_SDK_LIST_KEY, sdk_list);
        }
    }

    /**
     * Returns "" when the Activity is gone. Otherwise it reads the "userInfo" table and logs both
     * the key and the value.
     */
    public String readString(String key) {
        if (activityWeakReference.get() == null) {
            JoyLogger.e(CalreviaConf.class, "readString() activity is null, please init first");
            return "";
        }

        String res = SharedPreferencesUtils.readString(activityWeakReference.get(), TABLE_NAME, key);
        JoyLogger.i(CalreviaConf.class, "readString from Preferences,key:" + key + " value:" + res);
        return res;
    }

    /**
     * Writes are dropped, with an error log, when the Activity is gone. Callers that do a
     * write-once check can therefore retry the write on a later call.
     */
    public void writeString(String key, String value) {
        if (activityWeakReference.get() == null) {
            JoyLogger.e(CalreviaConf.class, "writeString() activity is null, please init first");
            return;
        }

        JoyLogger.i(CalreviaConf.class, "writeString to Preferences,key:" + key + " value:" + value);
        SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, key, value);
    }

    /**
     * Plain holder with no persistence, so the ID lasts only for this process.
     */
    public void setGoogleADID(String id) {
        this.googleADID = id;
    }

    public String getGoogleADID() {
        return this.googleADID;
    }

    public String getWebViewExtData() {
        return webViewExtData;
    }

    public void setWebViewExtData(String webViewExtData) {
        this.webViewExtData = webViewExtData;
    }

    /**
     * Nothing is shown for a null or empty account name.
     */
    public void showLoginSuccessToast(String account_name) {
        if (account_name == null || "".equals(account_name)) {
            JoyLogger.i(CalreviaConf.class, "showLoginSuccessToast() account_name is empty");
            return;
        }

        // The localized login-success text is used as a format string with the account name as its
        // argument.
        String toast = String.format(LanguageManager.getInstance().loginSuccess(), account_name);
        JoyToastUtils.showShortMessage(activityWeakReference.get(), toast);
    }

    /**
     * Fetched once through DevicesUtils and cached while the result is non-empty.
     */
    public String getVersionName() {
        if ("".equals(this.versionName)) {
            this.versionName = DevicesUtils.getVersionName(activityWeakReference.get());
            JoyLogger.i(CalreviaConf.class, "get versionName from DevicesUtils:" + this.versionName);
        }
        return this.versionName;
    }

    public int getVersionCode() {
        if (this.versionCode == -1) {
            this.versionCode = DevicesUtils.getVersionCode(activityWeakReference.get());
            JoyLogger.i(CalreviaConf.class, "get getVersionCode from DevicesUtils:" + this.versionCode);
        }
        return this.versionCode;
    }

    /**
     * Keys looked up in the manifest meta-data. ENV, CALREVIA_STATISTICS_LIST and
     * STATISTIC_CHANNEL are package-private, so only this package can read them.
     */
    public static class MetaDefine {
        static final String ENV = "Calrevia.Env";
        static final String CALREVIA_STATISTICS_LIST = "Calrevia.StatisticList";

        public static final String GAME_CODE = "Calrevia.GameCode";
        public static final String PACKAGE_CODE = "Calrevia.PackageCode";
        public static final String CHANNEL = "Calrevia.Channel";
        public static final String PAY_CHANNEL = "Calrevia.PayChannel";
        static final String STATISTIC_CHANNEL = "Calrevia.StatisticChannel";
    }
}
