/*
 * Base of the platform that the proxy forwards game calls to. It declares the lifecycle hooks and
 * the login, purchase, share, agreement and exit calls, and a subclass supplies the abstract ones.
 * It also keeps a list of string-command modules, filled at init. The resume and pause hooks
 * forward to these modules, and getSDKConfig and both callSDKFunc overloads search them by key. A
 * subclass that overrides init, onResume or onPause calls super, so the modules are created and
 * kept in step.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.content.Intent;

import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.AbstractActivity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.util.JoyLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform that CalreviaProxy forwards game calls to. A channel platform extends it and is
 * loaded by name, so it needs a public no-argument constructor. What every platform shares lives
 * here: the string-command modules, created at init and reached through callSDKFunc.
 */
public abstract class AbstractCalreviaPlatform {
    /**
     * Filled only by init, so before init every lookup finds no module. The list is searched in
     * insertion order, and the first module that answers wins.
     */
    private final List<AbstractActivity> modules = new ArrayList<>();

    public void init(Activity activity, String gvsClientId) {
        // Each init call adds another VideoPlayer, so calling init twice leaves two of them in the
        // list.
        modules.add(new VideoPlayer());
        for (AbstractActivity module : modules) {
            // Each module receives the Activity here, before any resume or pause forwarding
            // reaches it.
            module.onActivityCreate(activity);
        }
    }

    public abstract void logout(Activity activity);

    public void onStart(Activity activity) {
        JoyLogger.i(getClass(), "onStart");
    }

    public void onStop(Activity activity) {
        JoyLogger.i(getClass(), "onStop");
    }

    public void onResume(Activity activity) {
        // Forwarded to every module in list order; the Activity argument itself is not passed on.
        for (AbstractActivity module : modules) {
            module.onResume();
        }
    }

    public void onPause(Activity activity) {
        for (AbstractActivity module : modules) {
            module.onPause();
        }
    }

    public void onRestart(Activity activity) {
        JoyLogger.i(getClass(), "onRestart");
    }

    public abstract void onDestroy(Activity activity);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public void onNewIntent(Activity activity, Intent intent) {
        JoyLogger.i(getClass(), "onNewIntent:" + intent);
    }

    public abstract void doLogin(Activity activity, int method);

    public abstract void purchase(Activity activity, String productId, int quantity, String serverId, String developerPayload, CalreviaListener.PurchaseListener listener);

    public abstract void purchase(Activity activity, String productId, String developerPayload, CalreviaListener.PurchaseListener listener);

    public abstract void reVerifyPurchase();

    public abstract void sendExtData(Activity activity, String key, String value);

    public abstract void logoff(String url);

    public abstract void showAgreement(Activity activity);

    /**
     * A module's answer, else the manifest meta-data value, else defaultValue.
     */
    public String getSDKConfig(String key, String defaultValue) {
        // Every module is asked, not only the one holding the key, and a null or empty answer
        // counts as no answer. Example: if no module answers and the meta value is "abc", "abc" is
        // returned; if the meta value is "", defaultValue is returned.
        for (AbstractActivity module : modules) {
            String value = module.getSDKConfig(key, defaultValue);
            if (value != null && !"".equals(value)) {
                return value;
            }
        }
        String meta = CalreviaConf.getInstance().getMetaInfo(key);
        return "".equals(meta) ? defaultValue : meta;
    }

    public abstract void share(Activity activity, String title, String imageUrl, CalreviaListener.ShareListener listener);

    public abstract void share(Activity activity, String title, byte[] byteArray, CalreviaListener.ShareListener listener);

    public abstract void loginWithToken(String token);

    public abstract void reConnect(Activity activity);

    public abstract void exit(Activity activity, CalreviaListener.Result<String> listener);

    /**
     * Asks the module that holds the key; a key that no module holds gives "".
     */
    public String callSDKFunc(String key, String data) {
        // Unlike getSDKConfig, only the module whose function list holds the key is asked, and
        // data is passed in as that module's default value. No matching module, or a null answer,
        // gives "".
        AbstractActivity module = findModule(key);
        String value = module == null ? null : module.getSDKConfig(key, data);
        return value == null ? "" : value;
    }

    public void callSDKFunc(Activity activity, String key, String data) {
        AbstractActivity module = findModule(key);
        // When no module holds the key, the call is dropped after findModule has logged its
        // warning.
        if (module != null) {
            module.sendStringData(activity, key, data);
        }
    }

    /**
     * Returns the first module, in list order, whose function list contains key; returns null and
     * logs a warning when none does.
     */
    private AbstractActivity findModule(String key) {
        for (AbstractActivity module : modules) {
            if (module.getFunctionList().contains(key)) {
                return module;
            }
        }
        JoyLogger.w(getClass(), "callSDKFunc() no module holds key:" + key);
        return null;
    }
}
