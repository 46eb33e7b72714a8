/*
 * A single shared facade through which a host app drives login, purchase, sharing, push
 * attributes, uploads, video, permissions and local account storage. init remembers the activity
 * weakly and, on its first successful run, sets up CalreviaConf and chooses a platform object: the
 * class named by the "Calrevia.Channel" metadata, loaded by reflection, or else
 * CalreviaProxyStubImpl. Most calls then forward to that platform object with the remembered
 * activity, and quietly return or hand back a default when init has not yet set the reference or
 * the object. Listeners are registered with Calrevia before the forwarding call they belong to.
 * Member, account and region calls go straight to MemberInfo, AccountManager and CalreviaConf,
 * with no init guard.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import com.calrevia.sdk.ui.LoginActivity;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.JoyToastUtils;

import java.lang.ref.WeakReference;

public class CalreviaProxy {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same activity reference, stub and init flag.
     */
    private static final CalreviaProxy instance = new CalreviaProxy();

    /**
     * Weak, so the proxy does not keep a finished activity alive. The null guards below test this
     * reference object, not the activity it holds, which get() may return as null once collected.
     */
    private WeakReference<Activity> activityWeakReference;
    /**
     * Assigned only by initStubImpl or showAgreement, and only while still null, so the first
     * chosen implementation stays for the life of the process.
     */
    private AbstractCalreviaPlatform stub;
    /**
     * Set only after configuration and stub init have both run, so any later init call just
     * re-points the activity reference.
     */
    private boolean isInit = false;
    /**
     * The request code of requestPermission; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int REQUEST_PERMISSION_CODE = 9493;

    public static CalreviaProxy getInstance() {
        return instance;
    }

    /**
     * Empty body: calling it has no effect.
     */
    public void onCreate(Application application) {

    }

    /**
     * Same flow as the credentialed init below, but configuration is set up with three empty
     * strings. A repeat call ignores the new gvsClientId.
     */
    public void init(final Activity activity, String gvsClientId) {
        JoyLogger.i(CalreviaProxy.class, "init");
        // Assigned before the isInit check, so calling init again from a new activity redirects
        // every forwarding method to it.
        this.activityWeakReference = new WeakReference<>(activity);
        if (isInit) {
            return;
        }
        // Configuration must be ready before initStubImpl, because the channel lookup reads
        // metadata through it.
        CalreviaConf.getInstance().init(activity, "", "", "");
        initStubImpl(activity, gvsClientId);
        isInit = true;
    }

    /**
     * First call sets up configuration with the given credentials and initializes the stub; later
     * calls only update the activity reference.
     */
    public void init(final Activity activity, String appId, String appkey, String appSecret, String gvsClientId) {
        JoyLogger.i(CalreviaProxy.class, "init");
        this.activityWeakReference = new WeakReference<>(activity);

        if (isInit) {
            return;
        }

        CalreviaConf.getInstance().init(activity, appId, appkey, appSecret);

        initStubImpl(activity, gvsClientId);
        isInit = true;
    }

    /**
     * Reuses a stub that showAgreement may have built earlier, but still calls init on it, so init
     * runs on whichever implementation was chosen.
     */
    private void initStubImpl(final Activity activity, String gvsClientId) {
        if (stub == null) {
            String channel = CalreviaConf.getInstance().getMetaInfo("Calrevia.Channel");
            JoyLogger.i(CalreviaProxy.class, "channel:" + channel);
            // An empty channel skips reflection entirely and leads to the default implementation
            // below.
            if (!"".equals(channel)) {
                try {
                    // The class name is built from the channel metadata, so channel "foo" loads
                    // com.calrevia.platform.foo.CalreviaPlatformImpl4foo. A missing class, a class
                    // that is not an AbstractCalreviaPlatform, or one without a public no-argument
                    // constructor is only logged, and the default stub below is used instead.
                    Class stubClass = Class.forName("com.calrevia.platform." + channel + ".CalreviaPlatformImpl4" + channel);
                    stub = (AbstractCalreviaPlatform) stubClass.newInstance();
                } catch (Exception e) {
                    JoyLogger.w(this.getClass(), "initStubImpl error:" + e.getMessage());
                }
            }
        }

        // Reached when there is no channel, or when loading the channel class failed and was
        // logged.
        if (stub == null) {
            stub = new CalreviaProxyStubImpl();
        }

        stub.init(activity, gvsClientId);
    }

    public void registerLoginCallback(final CalreviaListener.LoginListener loginListener) {
        Calrevia.registerLoginCallback(loginListener);
    }

    public void registerLogoutCallback(final CalreviaListener.Result<String> logoutListener) {
        Calrevia.registerListener(Calrevia.LISTENER_TYPE.LOGOUT, logoutListener);
    }

    /**
     * Judges login state by a stored token only, while showUserCenter also asks AccountManager.
     */
    public boolean isLogin() {
        return CalreviaConf.getInstance().isTokenExist();
    }

    /**
     * Hands logout to the stub and then reports the "logout_result" event at once; the report does
     * not wait for, or depend on, the logout outcome.
     */
    public void logout() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.logout(activityWeakReference.get());
        AnalysisUtil.analysisReport("logout_result");
    }

    public void onStart() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.onStart(activityWeakReference.get());
    }

    public void onStop() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.onStop(activityWeakReference.get());

    }

    public void onResume() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.onResume(activityWeakReference.get());
    }

    public void onPause() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.onPause(activityWeakReference.get());
    }

    public void onRestart() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.onRestart(activityWeakReference.get());
    }

    public void onDestroy() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.onDestroy(activityWeakReference.get());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(activityWeakReference.get(), requestCode, resultCode, data);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null || stub == null) {
            return;
        }

        stub.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        if (activity == null || stub == null) {
            return;
        }

        stub.onNewIntent(activity, intent);
    }

    /**
     * The string is parsed as an int, so "3" means method 3, and a non-numeric value throws
     * NumberFormatException before anything reaches the stub.
     */
    public void login(String loginType) {
        if (activityWeakReference == null) {
            return;
        }
        // Resets the type to LOGIN, because bindAccount and switchAccount set BIND or SWITCH
        // before taking the same path into login(Activity, int).
        AccountManager.getInstance().setLoginType(AccountManager.LoginType.LOGIN);
        login(activityWeakReference.get(), Integer.parseInt(loginType));
    }

    /**
     * 登录游戏
     */
    public void login() {
        // Uses method 3 as a plain login, whatever type an earlier bind or switch left.
        login(3);
    }

    public void login(final int method) {
        if (activityWeakReference == null) {
            return;
        }
        AccountManager.getInstance().setLoginType(AccountManager.LoginType.LOGIN);
        login(activityWeakReference.get(), method);
    }

    public void setClientChannelCode(String code) {
        CalreviaConf.getInstance().setClientChannelCode(code);
    }

    /**
     * Leaves the login type untouched, so whatever the caller set (LOGIN, BIND or SWITCH) is still
     * in place when stub.doLogin runs.
     */
    public void login(final Activity activity, final int method) {
        if (activity == null || stub == null) {
            return;
        }
        stub.doLogin(activity, method);
    }

    /**
     * Passes product, quantity, server and payload to the stub unchanged; nothing here checks
     * quantity or the ids.
     */
    public void purchase(String productId, int quantity, String serverId, String developerPayload, CalreviaListener.PurchaseListener purchaseListener) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.purchase(activityWeakReference.get(), productId, quantity, serverId, developerPayload, purchaseListener);
    }

    /**
     * Short form without quantity or server id; the stub's own overload decides how those are
     * filled in.
     */
    public void purchase(String productId, String developerPayload, CalreviaListener.PurchaseListener purchaseListener) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.purchase(activityWeakReference.get(), productId, developerPayload, purchaseListener);
    }

    /**
     * Asks the stub to check purchases again; it needs no activity, but still requires init.
     */
    public void reVerifyPurchas() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.reVerifyPurchase();
    }

    /**
     * Logged before the guard, so the value appears in the log even when the call is dropped
     * before init.
     */
    public void setSkusList(String value) {
        JoyLogger.i(this.getClass(), "setSkusList:" + value);
        if (activityWeakReference == null || stub == null) {
            return;
        }
        // Passed to the stub as extension data under the key "set_skusList".
        stub.sendExtData(activityWeakReference.get(), "set_skusList", value);
    }

    /**
     * Only registers the callback; it needs no init.
     */
    public void setSkusListListener(final CalreviaListener.SkusListListener callback) {
        Calrevia.registerSetSkusListCallback(callback);
    }

    /**
     * Needs both a stored token and AccountManager's login state. If either is missing, a
     * localized toast is shown and nothing opens.
     */
    public void showUserCenter() {
        if (activityWeakReference == null) {
            return;
        }

        if (!CalreviaConf.getInstance().isTokenExist() || !AccountManager.getInstance().isLogin()) {
            JoyToastUtils.showShortMessage(activityWeakReference.get(), LanguageManager.getInstance().loginFirst());
            return;
        }

        // The URL comes from the configured URL definitions and opens in the in-app web view
        // titled "UserCenter".
        String url = CalreviaConf.getInstance().getUrlDefine().webviweUrl();
        openUrl(url, "UserCenter");
    }

    public void logOff(String logoffUrl, CalreviaListener.LogOffListener logOffListener) {
        if (activityWeakReference == null || stub == null) {
            return;
        }

        // Registered before the stub starts the logoff, and only when the guard passes, so a call
        // before init never reaches the listener.
        Calrevia.registerLogOffListener(logOffListener);
        stub.logoff(logoffUrl);
        // The "logoff_button_click" event is reported after the hand-off, whatever the stub does.
        AnalysisUtil.analysisReport("logoff_button_click");
    }

    /**
     * Loads through WebManager using the activity currently held.
     */
    public void openUrl(String url, String title) {
        WebManager.getInstance().load(activityWeakReference.get(), url, title);
    }

    public void openBrowser(String url) {
        if (activityWeakReference == null) {
            return;
        }
        // An implicit ACTION_VIEW intent lets the system pick an app for the URI.
        Intent launchBrowser = new Intent();
        launchBrowser.setAction(Intent.ACTION_VIEW);
        launchBrowser.setData(Uri.parse(url));
        try {
            activityWeakReference.get().startActivity(launchBrowser);
        } catch (Exception e) {
            JoyLogger.e(CalreviaProxy.class, "openBrowser() error:" + e.getLocalizedMessage());
        }
    }

    public String getLang() {
        return CalreviaConf.getInstance().getLang();
    }

    public void setLang(String lang) {
        CalreviaConf.getInstance().setLang(lang);
    }

    public void registerUserAgreementListener(CalreviaListener.Result<String> listener) {
        Calrevia.registerListener(Calrevia.LISTENER_TYPE.USER_AGREEMENT, listener);
    }

    /**
     * 显示用户协议
     */
    public void showAgreement(final Activity activity) {
        // This can run before init, so it then sets up configuration with empty credentials
        // itself. A channel stub is built only when there is none yet; init keeps it.
        if (!isInit) {
            CalreviaConf.getInstance().init(activity, "", "", "");
        }
        String channel = CalreviaConf.getInstance().getMetaInfo("Calrevia.Channel");
        JoyLogger.i(CalreviaProxy.class, "channel:" + channel);
        if (stub == null && !"".equals(channel)) {
            try {
                Class stubClass = Class.forName("com.calrevia.platform." + channel + ".CalreviaPlatformImpl4" + channel);
                stub = (AbstractCalreviaPlatform) stubClass.newInstance();
            } catch (Exception e) {
                JoyLogger.w(this.getClass(), "showAgreement error:" + e.getMessage());
            }
        }
        if (stub == null) {
            stub = new CalreviaProxyStubImpl();
        }
        stub.showAgreement(activity);
    }

    /**
     * Returns defaultValue unchanged until init has set both the activity reference and the stub.
     */
    public String getSDKConfig(final String key, final String defaultValue) {
        if (activityWeakReference != null && stub != null) {
            return stub.getSDKConfig(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Skipped quietly before init; the listener is not called in that case.
     */
    public void share(String title, String imageUrl, final CalreviaListener.ShareListener listener) {
        if (activityWeakReference != null && stub != null) {
            stub.share(activityWeakReference.get(), title, imageUrl, listener);
        }
    }

    /**
     * Same as the URL form, but the image is given as raw bytes.
     */
    public void share(String title, byte[] byteArray, final CalreviaListener.ShareListener listener) {
        if (activityWeakReference == null || stub == null) {
            return;
        }

        stub.share(activityWeakReference.get(), title, byteArray, listener);
    }

    public void showLoginPanel() {
        Intent intent = new Intent(activityWeakReference.get(), LoginActivity.class);
        // The result returns to the host activity's onActivityResult with request code 1000, which
        // the host must forward here for the stub to see it.
        activityWeakReference.get().startActivityForResult(intent, 1000);
    }

    /**
     * This and the member calls below delegate straight to MemberInfo and do not check init.
     */
    public void getUserInfo(CalreviaListener.GetAccountInfoListener callback) {
        MemberInfo.getUserInfo(callback);
    }

    public void fetchMemberInfo(CalreviaListener.Result<String> listener) {
        MemberInfo.fetchMemberInfo(listener);
    }

    public void updateMemberWithInfoString(final String infoString, CalreviaListener.Result<String> listener) {
        MemberInfo.updateMemberWithInfoString(infoString, listener);
    }

    public void sendSmsCode(String phoneNo, String areaCode, final CalreviaListener.Result<String> listener) {
        MemberInfo.sendSmsCode(phoneNo, areaCode, listener);
    }

    public void verifySmsCode(String phoneNo, String areaCode, String code, final CalreviaListener.Result<String> listener) {
        MemberInfo.verifySmsCode(phoneNo, areaCode, code, listener);
    }

    public void sendEmailCode(String email, String lang, final CalreviaListener.Result<String> listener) {
        MemberInfo.sendEmailCode(email, lang, listener);
    }

    public void verifyEmailCode(String email, String code, final CalreviaListener.Result<String> listener) {
        MemberInfo.verifyEmailCode(email, code, listener);
    }

    /**
     * 是否开启账号自动记录
     */
    public void enableAutoRecordAccount(boolean enable) {
        JoyLogger.i(CalreviaProxy.class, "enableAutoRecordAccount:" + enable);
        if (enable) {
            AccountManager.getInstance().initAccountSaving();
        }
    }

    public int getLocalAccountsNum() {
        return AccountManager.getInstance().getLocalAccountsNum();
    }

    /**
     * The index goes to AccountManager unchanged; valid values are those below
     * getLocalAccountsNum().
     */
    public String getLocalAccounts(int index) {
        return AccountManager.getInstance().getAccounts(index);
    }

    public void deleteAccountWithAccountId(String accountId) {
        AccountManager.getInstance().deleteAccountWithAccountId(accountId);
    }

    /**
     * Forwards only the token; no activity is passed, but init is still required.
     */
    public void loginWithToken(String token) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.loginWithToken(token);
    }

    /**
     * Region code read and write go through CalreviaConf and report through the listener.
     */
    public void fetchRegionCode(CalreviaListener.Result<String> listener) {
        CalreviaConf.getInstance().getRegionCode(listener);
    }

    public void saveRegionCode(String value, CalreviaListener.Result<String> listener) {
        CalreviaConf.getInstance().setRegionCode(value, listener);
    }

    /**
     * Public form that uses the remembered activity.
     */
    public void bindAccount(final int method, final CalreviaListener.BindListener bindListener) {
        bindAccount(activityWeakReference.get(), method, bindListener);
    }

    /**
     * Sets BIND and registers the callback before starting login, so both are in place when the
     * shared login path runs.
     */
    void bindAccount(final Activity activity, final int method, final CalreviaListener.BindListener bindListener) {
        AccountManager.getInstance().setLoginType(AccountManager.LoginType.BIND);
        Calrevia.registerBindCallback(bindListener);
        login(activity, method);
    }

    /**
     * Works like bindAccount but with SWITCH and a switch callback. It is package-private, and
     * this class offers no public wrapper for it.
     */
    void switchAccount(final Activity activity, final int method, final CalreviaListener.SwitchListener switchListener) {
        AccountManager.getInstance().setLoginType(AccountManager.LoginType.SWITCH);
        Calrevia.registerSwitchCallback(switchListener);
        login(activity, method);
    }

    public void reConnect() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.reConnect(activityWeakReference.get());
    }

    /**
     * Skipped before init, and the listener is then never called.
     */
    public void exit(final CalreviaListener.Result<String> listener) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.exit(activityWeakReference.get(), listener);
    }

    /**
     * Returns "" before init. Otherwise it uses the callSDKFunc overload that takes no activity
     * and returns the stub's string.
     */
    public String getPushToken() {
        if (activityWeakReference == null || stub == null) {
            return "";
        }
        return stub.callSDKFunc("xinge_get_token", "");
    }

    /**
     * Each attribute call passes the content string as-is under its own command name.
     * registerSetAttributesListener is the separate way to register a listener under
     * PUSH_SET_ATTRIBUTES; these calls register none themselves.
     */
    public void upsertAttributes(String content) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.callSDKFunc(activityWeakReference.get(), "xinge_upsert_attributes", content);
    }

    public void delAttributes(String content) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.callSDKFunc(activityWeakReference.get(), "xinge_del_attributes", content);
    }

    public void clearAttributes(String content) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.callSDKFunc(activityWeakReference.get(), "xinge_clear_attributes", content);
    }

    public void clearAndAppendAttributes(String content) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.callSDKFunc(activityWeakReference.get(), "xinge_clear_append_attributes", content);
    }

    public void registerSetAttributesListener(CalreviaListener.Result<String> listener) {
        Calrevia.registerListener(Calrevia.LISTENER_TYPE.PUSH_SET_ATTRIBUTES, listener);
    }

    /**
     * The listener is registered only after the guard passes and before the command is sent, so a
     * reply from the stub can find it.
     */
    public void uploadFile(final String jsonString, final CalreviaListener.Result<String> listener) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        Calrevia.registerListener(Calrevia.LISTENER_TYPE.UPLOAD_FILE, listener);
        stub.callSDKFunc(activityWeakReference.get(), "cdn_upload", jsonString);
    }

    /**
     * Same pattern as uploadFile: register the PICK_IMAGE listener, then send the options JSON as
     * the "cdn_pick_image" command.
     */
    public void pickImage(final String optionsJsonString, final CalreviaListener.Result<String> listener) {
        if (activityWeakReference == null || stub == null) {
            return;
        }

        Calrevia.registerListener(Calrevia.LISTENER_TYPE.PICK_IMAGE, listener);
        stub.callSDKFunc(activityWeakReference.get(), "cdn_pick_image", optionsJsonString);
    }

    /**
     * True only when the platform reports PERMISSION_GRANTED.
     */
    public boolean checkSelfPermission(Activity activity, String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for one permission under REQUEST_PERMISSION_CODE. The answer arrives in the host
     * activity, which must forward it to onRequestPermissionsResult here.
     */
    public void requestPermission(Activity activity, final String permission, final CalreviaListener.Result<String> listener) {
        Calrevia.registerListener(Calrevia.LISTENER_TYPE.REQUEST_PERMISSION, listener);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION_CODE);
    }

    public void checkOrRequestPermission(Activity activity, String permission, final CalreviaListener.Result<String> listener) {
        Calrevia.registerListener(Calrevia.LISTENER_TYPE.REQUEST_PERMISSION, listener);
        // If the permission is already granted, no dialog is shown and the listener hears SUCCESS
        // with the permission name right away, in the same call.
        if (checkSelfPermission(activity, permission)) {
            listener.onComplete(CalreviaListener.ResultDefine.SUCCESS, permission);
        } else {
            requestPermission(activity, permission, listener);
        }
    }

    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code fall through the switch and trigger no listener.
        switch (permsRequestCode) {
            case REQUEST_PERMISSION_CODE: {
                // The platform delivers empty arrays when the permission dialog is interrupted;
                // the listener then hears ERROR.
                if (permissions.length == 0 || grantResults.length == 0) {
                    JoyLogger.e(CalreviaProxy.class, "onRequestPermissionsResult error, array is empty");
                    Calrevia.onListenerTrigger(Calrevia.LISTENER_TYPE.REQUEST_PERMISSION, CalreviaListener.ResultDefine.ERROR, "");
                    break;
                }
                // Only the first entry is read, which matches requestPermission asking for a
                // single permission.
                String permission = permissions[0];
                int result = grantResults[0];
                JoyLogger.i(CalreviaProxy.class, "onRequestPermissionsResult() permsRequestCode:" + permsRequestCode + " permission:" + permission + " result:" + result);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    Calrevia.onListenerTrigger(Calrevia.LISTENER_TYPE.REQUEST_PERMISSION, CalreviaListener.ResultDefine.SUCCESS, permission);
                } else {
                    Calrevia.onListenerTrigger(Calrevia.LISTENER_TYPE.REQUEST_PERMISSION, CalreviaListener.ResultDefine.ERROR, permission);
                }
                break;
            }
        }
    }

    public void startVideo(final String jsonString) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        // Video commands need init like the other stub calls; the JSON is passed through unparsed.
        stub.callSDKFunc(activityWeakReference.get(), "video_start", jsonString);
    }

    public void stopVideo() {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        stub.callSDKFunc(activityWeakReference.get(), "video_stop", "");
    }

    public void setVideoProgress(final float progress, final String vid) {
        if (activityWeakReference == null || stub == null) {
            return;
        }
        // Joined with a comma, so progress 12.5 and vid "v1" give "12.5,v1". A whole float such as
        // 3 prints as "3.0".
        String data = progress + "," + vid;
        stub.callSDKFunc(activityWeakReference.get(), "video_set_progress", data);
    }
}
