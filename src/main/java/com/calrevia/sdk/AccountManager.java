/*
 * Runs the SDK's account flows. A client login result, a guest request or an email and password
 * request is turned into a request body of identity plus device fields. That body is posted on a
 * background thread to the login, bind or switch URL, chosen by loginType. On a 200 reply,
 * onHttpLoginSuccess parses the token, account name and channel, reports them through
 * Calrevia.loginClose and stores the token in CalreviaConf. Once initAccountSaving has run, it
 * also records the account in an in-memory map mirrored by AccountService, which can be listed
 * newest first or deleted. loginType is shared state: the bind and switch entry points set it
 * before posting, and onSdkLoginFinish reads it to route both success and failure.
 */
package com.calrevia.sdk;

import com.calrevia.sdk.common.db.Account;
import com.calrevia.sdk.common.db.AccountService;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.LoginDataEntity;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号管理
 */
public final class AccountManager {
    /**
     * Eagerly created singleton, so every caller shares the same loginType, isLogin flag and
     * account cache.
     */
    private static AccountManager instance = new AccountManager();
    private AccountService accountService;
    /**
     * Saved accounts keyed by account id; stays null until initAccountSaving loads it from
     * AccountService.
     */
    private Map<String, Account> accounts;
    /**
     * Gates local persistence: unless initAccountSaving is called, successful logins are never
     * saved.
     */
    private boolean enableAccountSaving = false;
    /**
     * Set true after a 200 login result and false after a login error; it is written from the
     * background request threads.
     */
    private boolean isLogin;
    /**
     * Chooses which flow a client login result goes to; it is overwritten by setLoginType,
     * switchCalreviaAccount and bindCalreviaAccount.
     */
    private LoginType loginType = LoginType.LOGIN;

    public static AccountManager getInstance() {
        return instance;
    }

    boolean isLogin() {
        return isLogin;
    }

    void setLoginType(LoginType type) {
        JoyLogger.i(AccountManager.class, "setLoginType:" + type);
        this.loginType = type;
    }

    /**
     * Each target starts its own request thread, so this returns before the server answers.
     */
    private void onSdkLoginSuccess(Map<String, Object> map) {
        switch (loginType) {
            case LOGIN:
                loginAccount(map);
                break;
            case BIND:
                bindAccount(map);
                break;
            case SWITCH:
                switchAccount(map);
                break;
            default:
                break;
        }
    }

    /**
     * 客户端登录完成后回调
     *
     * @param entity 客户端登录结果
     */
    @SuppressWarnings("unchecked")
    public void onSdkLoginFinish(LoginDataEntity entity) {
        // Falling back to LOGIN keeps the switch statements below from throwing on a null enum.
        if (loginType == null) {
            JoyLogger.e(AccountManager.class, " onSdkLoginFinish() error, loginType == null");
            loginType = LoginType.LOGIN;
        }
        if (entity.getResult() == CalreviaListener.ResultDefine.SUCCESS) {
            // The client's user id becomes the identity with an empty credential; the channel
            // token and secret travel as extra fields.
            Map<String, Object> map = makeBodyMap(entity.getUserID(), "", entity.getAccountName(), entity.getEmail());
            map.put("channel_token", entity.getToken());
            map.put("channel_secret", entity.getTokenSecret());
            // Ext info is merged last, so any key it shares with the body, such as "email",
            // replaces the value set by makeBodyMap.
            if (entity.getExtInfo() != null) {
                map.putAll(entity.getExtInfo());
            }
            // A nonzero entity channel replaces the configured channel put by makeBodyMap; zero
            // keeps the configured one.
            if (entity.getChannel() != 0) {
                map.put("channel_id", entity.getChannel());
            }
            onSdkLoginSuccess(map);
        } else {
            // On failure no request is sent; the result goes to whichever callback matches the
            // pending flow.
            switch (loginType) {
                case LOGIN:
                    Calrevia.loginClose(entity.getResult(), entity.getMsg());
                    break;
                case BIND:
                    Calrevia.bindClose(entity.getResult(), entity.getMsg());
                    break;
                case SWITCH:
                    Calrevia.switchClose(entity.getResult(), entity.getMsg());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 游客登录
     */
    void guestLogin() {
        JoyLogger.i(AccountManager.class, "start guestLogin");
        // Guest identity is the device ID, with empty credential, name and email.
        Map<String, Object> map = makeBodyMap(CalreviaConf.getInstance().getDeviceID(), "", "", "");
        // Replaces the configured channel with the fixed guest value 3.
        map.put("channel_id", 3);
        loginAccount(map);
    }

    /**
     * 组装请求信息
     */
    private Map<String, Object> makeBodyMap(String identity, String credential, String
            accountName, String email) {
        // A fresh map per call, so each request thread owns its body.
        Map<String, Object> map = new HashMap<String, Object>();

        // Default channel from config; callers may overwrite "channel_id" after this returns.
        map.put("channel_id", CalreviaConf.getInstance().getLoginChannel());
        map.put("identity", identity);
        map.put("credential", credential);
        map.put("account_name", accountName);
        // A null email is sent as an empty string; the other arguments are stored exactly as
        // given.
        if (email != null)
            map.put("email", email);
        else
            map.put("email", "");
        map.put("device_net", CalreviaConf.getInstance().getDeviceNet());
        map.put("device_carrier", CalreviaConf.getInstance().getDeviceCarrier());
        map.put("device_ua", CalreviaConf.getInstance().getDeviceBrand());
        map.put("device_os", CalreviaConf.getInstance().getDeviceOS());
        map.put("device_ratio", CalreviaConf.getInstance().getDeviceRatio());
        map.put("device_real_ratio", CalreviaConf.getInstance().getDeviceRealRatio());
        map.put("android_id", CalreviaConf.getInstance().getAndroidID());
        map.put("device_serial", CalreviaConf.getInstance().getDeviceSerial());
        map.put("bundle_id", CalreviaConf.getInstance().getPackageName());
        map.put("client_channel_code", CalreviaConf.getInstance().getClientChannelCode());
        map.put("google_adid", CalreviaConf.getInstance().getGoogleADID());
        map.put("sdk_version", "1.13.0");
        map.put("game_version", CalreviaConf.getInstance().getVersionCode());
        map.put("game_version_name", CalreviaConf.getInstance().getVersionName());
        return map;
    }

    /**
     * 切换账号
     */
    void switchCalreviaAccount(String accountJson, CalreviaListener.SwitchListener listener) {
        // The callback is registered first so that the JSON error path below can still reach the
        // caller through switchClose.
        Calrevia.registerSwitchCallback(listener);
        loginType = LoginType.SWITCH;

        try {
            JSONObject data = new JSONObject(accountJson);
            // "channel_id" is read as a string and parsed; a non-numeric value raises
            // NumberFormatException, which is not a JSONException and so goes to the caller.
            String channelId = data.getString("channel_id");
            // The channel is written to global config before the body is built, so makeBodyMap
            // picks it up, and it stays set for later requests.
            CalreviaConf.getInstance().setLoginChannel(Integer.parseInt(channelId));

            String email = data.getString("email");
            String pwd = data.getString("pwd");

            // The email serves as both identity and email field, and the password as credential.
            Map<String, Object> map = makeBodyMap(email, pwd, "", email);
            switchAccount(map);
        } catch (JSONException e) {
            String msg = e.getMessage();
            JoyLogger.e(AccountManager.class, "switchCalreviaAccount() parse json error：" + msg);
            // A missing "channel_id", "email" or "pwd" ends the switch with ERROR and the parser's
            // message.
            Calrevia.switchClose(CalreviaListener.ResultDefine.ERROR, msg);
        }
    }

    /**
     * 绑定账号
     */
    void bindCalreviaAccount(String accountJson, CalreviaListener.BindListener listener) {
        // Registered before parsing so that a malformed JSON still reports through bindClose.
        Calrevia.registerBindCallback(listener);
        loginType = LoginType.BIND;

        try {
            JSONObject data = new JSONObject(accountJson);
            String channelId = data.getString("channel_id");
            CalreviaConf.getInstance().setLoginChannel(Integer.parseInt(channelId));

            String email = data.getString("email");
            String pwd = data.getString("pwd");

            // Same body shape as the switch flow; only the endpoint differs.
            Map<String, Object> map = makeBodyMap(email, pwd, "", email);
            bindAccount(map);
        } catch (JSONException e) {
            String msg = e.getMessage();
            JoyLogger.e(AccountManager.class, "bindJoyAccount() parse json error：" + msg);
            Calrevia.bindClose(CalreviaListener.ResultDefine.ERROR, msg);
        }
    }

    /**
     * 登录结果回调
     *
     * @param webLoginInfo "{code: 200, code:-1, code:-2, data:'', message:''}"
     */
    void handleWebLoginResult(String webLoginInfo) {
        JoyLogger.i(AccountManager.class, "handleLoginResult:" + webLoginInfo);
        try {
            // 获取服务器返回的数据
            JSONObject object = new JSONObject(webLoginInfo);
            // 获取登录结果
            int code = object.getInt("code");
            // -1 (network error) and -2 (user cancel) both report CANCER with a localized text and
            // leave isLogin unchanged; 200 is success; any other code is an ERROR carrying the
            // server's "message".
            if (code == -1) {
                Calrevia.loginClose(CalreviaListener.ResultDefine.CANCER, LanguageManager.getInstance().networkError());
                return;
            } else if (code == -2) {
                Calrevia.loginClose(CalreviaListener.ResultDefine.CANCER, LanguageManager.getInstance().sdkLoginCancel());
                return;
            } else if (code == 200) {
                // The "data" string is handled like a server login reply, which itself calls
                // loginClose.
                onHttpLoginSuccess(object.getString("data"));
                isLogin = true;
            } else {
                Calrevia.loginClose(CalreviaListener.ResultDefine.ERROR, object.getString("message"));
                isLogin = false;
            }
        } catch (JSONException e) {
            // If "code", "data" or "message" is missing, the exception is only logged and no
            // callback fires.
            JoyLogger.e(AccountManager.class, "handleWebLoginResult()", e);
        }
    }

    /**
     * 账号绑定
     */
    private static void bindAccount(final Map<String, Object> map) {
        // The blocking POST runs off the caller's thread, and its outcome reaches the caller only
        // through bindClose.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = CalreviaConf.getInstance().getUrlDefine().bindUrl();
                HttpDataEntity entity = new HttpDataEntity(Calrevia.doPost(url, map));
                if (entity.getCode() == 200) {
                    String accessToken;
                    try {
                        // A missing or unparsable "token" in the reply is treated as "token
                        // unchanged", not as a bind failure.
                        JSONObject dataObject = new JSONObject(entity.getData());
                        accessToken = dataObject.getString("token");
                    } catch (JSONException e) {
                        JoyLogger.i(AccountManager.class, "bind success, no need to change token");
                        accessToken = "";
                    }
                    // Only a non-empty token replaces the stored one, so a bind that keeps the
                    // session leaves the current token in place.
                    if (!"".equals(accessToken)) {
                        JoyLogger.i(AccountManager.class, "bind success, change token now");
                        CalreviaConf.getInstance().setToken(accessToken);
                    }
                    // The success message is the whole entity's string form, not just its data.
                    Calrevia.bindClose(CalreviaListener.ResultDefine.SUCCESS, entity.toString());
                } else {
                    Calrevia.bindClose(CalreviaListener.ResultDefine.ERROR, entity.getMessage());
                }
            }
        }).start();
    }

    /**
     * 切换账号
     */
    private void switchAccount(final Map<String, Object> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = CalreviaConf.getInstance().getUrlDefine().switchUrl();
                HttpDataEntity entity = new HttpDataEntity(Calrevia.doPost(url, map));
                if (entity.getCode() == 200) {
                    // The reply is processed as a login, so the caller first gets loginClose from
                    // onHttpLoginSuccess and then switchClose SUCCESS.
                    onHttpLoginSuccess(entity.getData());
                    Calrevia.switchClose(CalreviaListener.ResultDefine.SUCCESS, entity.toString());
                } else {
                    Calrevia.switchClose(CalreviaListener.ResultDefine.ERROR, entity.toString());
                }
            }
        }).start();
    }

    /**
     * Posts the login body on a new thread; success and failure are both reported through
     * loginClose.
     */
    private void loginAccount(final Map<String, Object> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = CalreviaConf.getInstance().getUrlDefine().loginUrl();
                HttpDataEntity entity = new HttpDataEntity(Calrevia.doPost(url, map));

                if (entity.getCode() == 200) {
                    onHttpLoginSuccess(entity.getData());
                    isLogin = true;
                } else {
                    // The stored token is cleared for any server-side failure but kept when the
                    // request failed at network level, so a later retry can still use it.
                    if (!entity.isNetworkError()) {
                        CalreviaConf.getInstance().cleanToken();
                    }
                    // 8001: token expired
                    if (entity.getCode() == 8001) {
                        Calrevia.loginClose(CalreviaListener.ResultDefine.TOKEN_EXPIRED, entity.getMessage());
                        isLogin = false;
                    } else {
                        // Every other non-200 code, including network errors, reports ERROR with
                        // the entity's message.
                        Calrevia.loginClose(CalreviaListener.ResultDefine.ERROR, entity.getMessage());
                        isLogin = false;
                    }
                }
            }
        }).start();
    }

    /**
     * "token", "account_name" and an integer "channel_id" are all required; if any is missing,
     * ERROR is reported and nothing is stored.
     */
    private void onHttpLoginSuccess(String data) {
        String accessToken;
        String accountName;
        int channel;
        try {
            JSONObject dataObject = new JSONObject(data);
            accessToken = dataObject.getString("token");
            accountName = dataObject.getString("account_name");
            channel = dataObject.getInt("channel_id");
            // channel_id is copied under the extra key "channel" for the callback, e.g.
            // {"channel_id":3,...} becomes {"channel_id":3,"channel":3,...}.
            dataObject.put("channel", channel);
            // Success is reported before setToken below, so a callback that reads the token from
            // config at once may still see the previous value.
            Calrevia.loginClose(CalreviaListener.ResultDefine.SUCCESS, dataObject.toString());
        } catch (JSONException e) {
            JoyLogger.e(AccountManager.class, "onHttpLoginSuccess() JSONException1", e);
            Calrevia.loginClose(CalreviaListener.ResultDefine.ERROR, e.getMessage());
            return;
        }
        if (CalreviaConf.getInstance().isOldDevice()) {
            CalreviaConf.getInstance().showLoginSuccessToast(accountName);
        }
        // The token must be stored before saveAccount, because the account id is derived from the
        // current token through MemberInfo.
        CalreviaConf.getInstance().setToken(accessToken);
        if (enableAccountSaving) {
            saveAccount(MemberInfo.getAccountIdFromToken(), channel,
                    System.currentTimeMillis(), accountName, accessToken);
        }
    }

    /**
     * Does nothing until initAccountSaving has created the service.
     */
    private void saveAccount(String accountId, int channel, long loginTime, String name, String token) {
        if (accountService == null) {
            return;
        }
        JoyLogger.i(AccountManager.class, "saving account:" + accountId);
        Account account = new Account(accountId, channel, loginTime, name, token);
        // Add or update depends on whether the cache already holds the id; e.g. a second login
        // with the same id updates its time, name and token.
        if (accounts == null || !accounts.containsKey(accountId)) {
            accountService.addAccount(account);
        } else {
            accountService.updateAccount(account);
        }
        accounts.put(accountId, account);
    }

    /**
     * Repeated calls reuse the existing service and reload the cache from it.
     */
    public void initAccountSaving() {
        this.enableAccountSaving = true;
        if (accountService == null) {
            accountService = new AccountService();
        }
        this.accounts = accountService.getAccountMap();
    }

    public int getLocalAccountsNum() {
        if (this.accounts == null) {
            return 0;
        }
        return this.accounts.size();
    }

    /**
     * Returns up to maxNum accounts as a JSON array, newest login first; a maxNum of zero or less
     * yields "[]".
     */
    public String getAccounts(int maxNum) {
        if (accounts == null || accounts.size() == 0) {
            return "[]";
        }
        int accountsNum = accounts.values().size();
        Account[] accountArr = new Account[accountsNum];
        accounts.values().toArray(accountArr);
        Arrays.sort(accountArr, new Comparator<Account>() {
            @Override
            public int compare(Account account1, Account account2) {
                // The arguments are swapped to give descending order, e.g. times 2000 and 1000
                // sort as 2000 then 1000.
                return Long.compare(account2.getLastLoginTime(), account1.getLastLoginTime());
            }
        });

        JSONArray accountsJSON = new JSONArray();
        for (int i = 0; i < accountsNum; i++) {
            Account account = accountArr[i];
            if (accountsJSON.length() >= maxNum) {
                break;
            }
            JSONObject accountJSON = new JSONObject();
            try {
                accountJSON.put("accountId", account.getUid());
                // Channel and time are sent as strings rather than numbers.
                accountJSON.put("channel", String.valueOf(account.getChannel()));
                accountJSON.put("lastLoginTime",
                        String.valueOf(account.getLastLoginTime() / 1000));
                accountJSON.put("token", account.getToken());
                accountJSON.put("name", account.getName());
                accountsJSON.put(accountJSON);
            } catch (JSONException e) {
                // An entry that fails to serialise is skipped, and the loop continues.
                e.printStackTrace();
            }
        }
        return accountsJSON.toString();
    }

    public void deleteAccountWithAccountId(String accountId) {
        JoyLogger.i(AccountManager.class, "deleteAccountWithAccountId "
                + accountId);
        // This is a no-op before initAccountSaving, and likewise for an unknown id.
        if (this.accounts == null || this.accountService == null)
            return;
        Account acc = this.accounts.get(accountId);
        if (acc != null) {
            this.accountService.removeAccount(acc);
            // The cache is reloaded from the service so it matches the stored set after removal.
            this.accounts = this.accountService.getAccountMap();
        }
    }

    public void deleteCurrentAccount() {
        JoyLogger.i(AccountManager.class, "deleteCurrentAccount()");
        // The current account id comes from the stored token, so this targets whichever account
        // last set it.
        this.deleteAccountWithAccountId(MemberInfo.getAccountIdFromToken());
    }

    /**
     * The three flows a client login result can complete, as routed by onSdkLoginFinish.
     */
    enum LoginType {
        LOGIN,
        BIND,
        SWITCH
    }
}
