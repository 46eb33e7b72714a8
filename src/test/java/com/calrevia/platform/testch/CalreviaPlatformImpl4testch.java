/*
 * A channel platform for the tests, built on AbstractCalreviaPlatform. Its lifecycle callbacks
 * append a short word to the shared static calls list, so a test can check which callbacks reached
 * the platform and in what order. Login shows no UI and reports straight to AccountManager. The
 * four-argument purchase asks Calrevia for a channel order and closes the purchase with the order
 * id it returns. The other overrides do nothing. For onStart to record plain start, init must have
 * run on the same instance.
 */
package com.calrevia.platform.testch;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;

import android.app.Activity;
import android.content.Intent;

import com.calrevia.sdk.AbstractCalreviaPlatform;
import com.calrevia.sdk.AccountManager;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.LoginDataEntity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A channel platform for tests: method 1 logs in channel user u7, any other method is cancelled. */
public class CalreviaPlatformImpl4testch extends AbstractCalreviaPlatform {
    /**
     * Static, so it outlives any one platform instance and is shared by every test in the JVM; the
     * tests clear it before the calls they check. The copy-on-write list lets adds and reads on
     * different threads proceed without locking.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Set only by init. ChannelPlatformTest relies on it to tell whether the platform that got
     * onStart is the one that was initialised.
     */
    private boolean initialised;

    @Override public void init(Activity a, String clientId) { super.init(a, clientId); initialised = true; }
    @Override public void onStart(Activity a) { calls.add(initialised ? "start" : "start uninitialised"); }
    @Override public void onResume(Activity a) { calls.add("resume"); }
    @Override public void onPause(Activity a) { calls.add("pause"); }
    @Override public void onStop(Activity a) { calls.add("stop"); }
    @Override public void onRestart(Activity a) { calls.add("restart"); }
    @Override public void onDestroy(Activity a) { calls.add("destroy"); }
    /**
     * The request code is part of the word, so onActivityResult with request 5 records result5.
     */
    @Override public void onActivityResult(Activity a, int req, int res, Intent d) { calls.add("result" + req); }
    @Override public void onNewIntent(Activity a, Intent i) { calls.add("intent"); }

    @Override
    public void doLogin(Activity a, int method) {
        // Method 1 reports SUCCESS with u7, ChanHero and chtok7. Any other method reports CANCER
        // with the text channel cancelled, which the failed-login test reads back as the login
        // data. Both pass 7, which channelLoginAndOrder reads back as channel_id.
        AccountManager.getInstance().onSdkLoginFinish(method == 1
                ? new LoginDataEntity(SUCCESS, "u7", "ChanHero", "", "chtok7", "", null, 7, "")
                : new LoginDataEntity(CANCER, "", "", "", "", "", null, 7, "channel cancelled"));
    }

    @Override
    public void purchase(Activity a, String productId, int quantity, String serverId, String payload,
                         CalreviaListener.PurchaseListener l) {
        // Registered before the order is placed, so purchaseClose has this listener to report to.
        Calrevia.registerPurchaseCallback(l);
        // Only product, quantity and server id go into the order parameters. ChannelPlatformTest
        // checks that product_id reaches /order/channel.
        Map<String, Object> p = new HashMap<>();
        p.put("product_id", productId);
        p.put("quantity", quantity);
        p.put("server_id", serverId);
        // The callback's e carries the order as JSON text. Its order_id becomes the purchase
        // result, an ORD-prefixed id in channelLoginAndOrder.
        Calrevia.getChannelOrder(p, (code, msg, e) -> {
            try {
                Calrevia.purchaseClose(SUCCESS, new JSONObject(e.getData()).getString("order_id"));
            } catch (Exception x) {
                // Any failure here, such as e or its data being null, text that is not JSON, or no
                // order_id, closes the purchase with ERROR and the server's message.
                Calrevia.purchaseClose(ERROR, msg);
            }
        });
    }

    /**
     * Left empty, so these calls reach the platform but change nothing during the tests.
     */
    @Override public void logout(Activity a) {}
    @Override public void purchase(Activity a, String p, String d, CalreviaListener.PurchaseListener l) {}
    @Override public void reVerifyPurchase() {}
    @Override public void sendExtData(Activity a, String k, String v) {}
    @Override public void logoff(String url) {}
    @Override public void showAgreement(Activity a) {}
    @Override public void share(Activity a, String t, String u, CalreviaListener.ShareListener l) {}
    @Override public void share(Activity a, String t, byte[] b, CalreviaListener.ShareListener l) {}
    @Override public void loginWithToken(String token) {}
    @Override public void reConnect(Activity a) {}
    @Override public void exit(Activity a, CalreviaListener.Result<String> l) {}
}
