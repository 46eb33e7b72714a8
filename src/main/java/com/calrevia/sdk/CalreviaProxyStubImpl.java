/*
 * Default platform. Accounts live on the SDK server and are handled through AccountManager,
 * purchases go through the shared Google Play payment object, and events go through the statistics
 * singleton. Lifecycle calls reach the payment and statistics objects after the base class's
 * module handling. Results come back in two ways: logout, agreement, log-off and purchase close
 * fire the global listeners through Calrevia, while share and exit answer the listener passed in.
 * Both confirmation dialogs come from one helper that maps its two buttons to SUCCESS and CANCER.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.calrevia.sdk.googlebilling.GoogleIAP;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.LoginDataEntity;
import com.calrevia.sdkbase.define.Payment;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default platform: the SDK's own accounts on its server, Google Play billing and the SDK's
 * statistics.
 */
public class CalreviaProxyStubImpl extends AbstractCalreviaPlatform {
    /**
     * The login method number that AccountManager handles locally instead of through the web login
     * page.
     */
    private static final int GUEST_LOGIN = 3;

    /**
     * One shared payment object; init, the lifecycle calls and purchases all go to it.
     */
    private final Payment payment = GoogleIAP.getInstance();

    @Override
    public void init(Activity activity, String gvsClientId) {
        // super runs first, so the base modules exist before billing and statistics start.
        super.init(activity, gvsClientId);
        // An empty product list makes the billing channel use the list kept from earlier.
        payment.init(activity, "");
        CalreviaStatistics.getInstance().init(activity);
    }

    @Override
    public void logout(Activity activity) {
        // Clears the stored token and then reports SUCCESS to the registered logout listener; no
        // request is sent to the server.
        CalreviaConf.getInstance().cleanToken();
        Calrevia.onListenerTrigger(Calrevia.LISTENER_TYPE.LOGOUT, CalreviaListener.ResultDefine.SUCCESS, "");
    }

    @Override
    public void onResume(Activity activity) {
        // The base modules get the resume before statistics does.
        super.onResume(activity);
        CalreviaStatistics.getInstance().onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        CalreviaStatistics.getInstance().onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Only the payment object is released here; there is no super call because onDestroy is
        // abstract in the base class.
        payment.onDestroy();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to the payment object without filtering on the request
        // code.
        payment.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Method 3 is the guest login; any other method opens the SDK's login page, whose result comes
     * back through WebViewActivity's bridge.
     */
    @Override
    public void doLogin(Activity activity, int method) {
        // The channel is stored for every method, guest included, before the branch.
        CalreviaConf.getInstance().setLoginChannel(method);
        if (method == GUEST_LOGIN) {
            AccountManager.getInstance().guestLogin();
            return;
        }
        // The page URL depends on the method, and the page's title comes from the current
        // language.
        String url = CalreviaConf.getInstance().getUrlDefine().webLoginUrl(method);
        WebManager.getInstance().load(activity, url, LanguageManager.getInstance().accountLogin());
    }

    @Override
    public void loginWithToken(String token) {
        // Sets the login type first, then finishes the login as a SUCCESS whose entity carries
        // only the token; the other fields are empty, null or 0.
        AccountManager.getInstance().setLoginType(AccountManager.LoginType.LOGIN);
        AccountManager.getInstance().onSdkLoginFinish(new LoginDataEntity(CalreviaListener.ResultDefine.SUCCESS,
                "", "", "", token, "", null, 0, ""));
    }

    /**
     * The server id is added to the developer payload, whose keys go with the order request. A
     * payload that is not a JSON object is passed on as it is, and the payment reports it.
     */
    @Override
    public void purchase(Activity activity, String productId, int quantity, String serverId, String developerPayload, CalreviaListener.PurchaseListener listener) {
        // The listener is registered before the order starts, so purchaseClose can reach it later.
        Calrevia.registerPurchaseCallback(listener);
        String extend = developerPayload;
        try {
            // Example: payload {"role_id":"hero-1"} with server-1 becomes
            // {"role_id":"hero-1","server_id":"server-1"}. A server_id already in the payload is
            // overwritten.
            extend = new JSONObject(developerPayload).put("server_id", serverId).toString();
        } catch (JSONException e) {
            JoyLogger.e(CalreviaProxyStubImpl.class, "purchase() developerPayload is not a JSON object");
        }
        payment.purchase(activity, productId, quantity, "", extend);
    }

    @Override
    public void purchase(Activity activity, String productId, String developerPayload, CalreviaListener.PurchaseListener listener) {
        Calrevia.registerPurchaseCallback(listener);
        // The payload goes on unchanged here; no server id is added, and the quantity is left to
        // the payment's default.
        payment.purchase(activity, productId, developerPayload);
    }

    @Override
    public void reVerifyPurchase() {
        payment.reVerifyPurchas();
    }

    @Override
    public void sendExtData(Activity activity, String key, String value) {
        payment.sendExtData(activity, key, value);
    }

    @Override
    public void reConnect(Activity activity) {
        payment.reConnect(activity);
    }

    @Override
    public void logoff(final String url) {
        // The post runs on a new thread, so logOffClose is called from that thread, not from the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                // The account id is decoded from the stored token, so this line has to run while
                // the token still exists, before it is cleared below.
                params.put("account_id", MemberInfo.getAccountIdFromToken());
                HttpDataEntity entity = new HttpDataEntity(Calrevia.doPost(url, params));
                // Only code 200 counts as success, and the saved account and token are removed
                // only in that case.
                if (entity.getCode() == 200) {
                    // The saved account is found by the token, so it goes before the token.
                    AccountManager.getInstance().deleteCurrentAccount();
                    CalreviaConf.getInstance().cleanTokenSync();
                    Calrevia.logOffClose(CalreviaListener.ResultDefine.SUCCESS, entity.getData());
                } else {
                    // On failure the server's message is reported, and the saved account and token
                    // stay as they were.
                    Calrevia.logOffClose(CalreviaListener.ResultDefine.ERROR, entity.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void showAgreement(Activity activity) {
        // If agreement was stored earlier, the dialog is skipped and SUCCESS is reported at once,
        // so the game's flow continues in the same way.
        if (CalreviaConf.getInstance().hasAgreed()) {
            Calrevia.onListenerTrigger(Calrevia.LISTENER_TYPE.USER_AGREEMENT, CalreviaListener.ResultDefine.SUCCESS, "");
            return;
        }
        LanguageManager lang = LanguageManager.getInstance();
        confirm(activity, lang.agreementTitle(), lang.agreementContent(), lang.agree(), lang.refuse(),
                new CalreviaListener.Result<String>() {
                    @Override
                    public void onComplete(CalreviaListener.ResultDefine result, String data) {
                        // Only agreeing is stored; a refusal is passed on as CANCER, and the
                        // dialog appears again on the next call.
                        if (result == CalreviaListener.ResultDefine.SUCCESS) {
                            CalreviaConf.getInstance().setAgreed();
                        }
                        Calrevia.onListenerTrigger(Calrevia.LISTENER_TYPE.USER_AGREEMENT, result, data);
                    }
                });
    }

    @Override
    public void exit(Activity activity, CalreviaListener.Result<String> listener) {
        LanguageManager lang = LanguageManager.getInstance();
        // The game's own listener gets the dialog's result directly; no global listener fires.
        confirm(activity, lang.exitTitle(), lang.exitContent(), lang.confirm(), lang.cancel(), listener);
    }

    /**
     * A dialog that reports SUCCESS on its positive button and CANCER on its negative one.
     */
    private void confirm(Activity activity, String title, String message, String ok, String cancel,
                         final CalreviaListener.Result<String> listener) {
        // The dialog is not cancelable, so back or an outside touch cannot close it; it ends only
        // through one of the two buttons, each of which reports once.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(CalreviaListener.ResultDefine.SUCCESS, "");
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(CalreviaListener.ResultDefine.CANCER, "");
                    }
                })
                .show();
    }

    @Override
    public void share(Activity activity, String title, String imageUrl, CalreviaListener.ShareListener listener) {
        // Title and URL are joined by one space: title "Win" with URL u becomes "Win u".
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, title + " " + imageUrl);
        startShare(activity, title, intent, listener);
    }

    /**
     * The image is put in the media store, so the app that takes the share can read it.
     */
    @Override
    public void share(Activity activity, String title, byte[] byteArray, CalreviaListener.ShareListener listener) {
        ContentValues values = new ContentValues();
        // The millisecond time in the name keeps each call's file distinct.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "share_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        try {
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = activity.getContentResolver().openOutputStream(uri);
            out.write(byteArray);
            out.close();
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, title)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startShare(activity, title, intent, listener);
        } catch (Exception e) {
            JoyLogger.e(CalreviaProxyStubImpl.class, "share() image error", e);
            // String.valueOf turns a null exception message into "null", so the listener still
            // gets a string.
            listener.onComplete(CalreviaListener.ResultDefine.ERROR, String.valueOf(e.getMessage()));
        }
    }

    private void startShare(Activity activity, String title, Intent intent, CalreviaListener.ShareListener listener) {
        try {
            // SUCCESS here means the chooser opened, not that the user finished sharing.
            activity.startActivity(Intent.createChooser(intent, title));
            listener.onComplete(CalreviaListener.ResultDefine.SUCCESS, title);
        } catch (Exception e) {
            JoyLogger.e(CalreviaProxyStubImpl.class, "share() error", e);
            listener.onComplete(CalreviaListener.ResultDefine.ERROR, String.valueOf(e.getMessage()));
        }
    }
}
