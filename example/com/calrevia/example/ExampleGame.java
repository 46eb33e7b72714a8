/*
 * Drives a game Activity through the SDK's whole flow under Robolectric. The test starts a local
 * SDK server, writes the app's manifest meta-data to point at it, registers two store products and
 * then builds the Activity. The Activity's onCreate registers the logout, login and user-agreement
 * callbacks and then asks for the agreement. Each callback starts the next step: agreeing leads to
 * login, login to the product list, the list to a purchase of gems_100, and the purchase result to
 * logout. The logout callback sets done, which ends the test's polling loop.
 */
package com.calrevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.calrevia.sdk.CalreviaProxy;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sdkserver.SdkServer;

/**
 * The example: a game Activity that uses the SDK, run under Robolectric as its host, against the
 * SDK server stand-in on this machine. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * The game: init, the user agreement, a guest login, the product list, a purchase, logout.
     */
    public static class GameActivity extends Activity {
        /**
         * Set by the logout callback, the last step of the chain; the test's loop reads it to know
         * the flow has finished.
         */
        boolean done;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every callback below captures this same proxy, so all steps act on one SDK instance.
            final CalreviaProxy sdk = CalreviaProxy.getInstance();
            // Called before any callback is registered and before showAgreement, which is the call
            // that starts the chain.
            sdk.init(this, "example-client");
            // Logout is the final step, so its callback is where the run is marked done.
            sdk.registerLogoutCallback(new CalreviaListener.Result<String>() {
                @Override
                public void onComplete(ResultDefine result, String data) {
                    print("logout", result, data);
                    done = true;
                }
            });
            // Registered before showAgreement so that it is already in place when the agreement
            // callback calls login.
            sdk.registerLoginCallback(new CalreviaListener.LoginListener() {
                @Override
                public void onComplete(ResultDefine result, String data) {
                    print("login", result, data);
                    // The product-list listener is set before setSkusList is called, so the list's
                    // answer has a listener to reach.
                    sdk.setSkusListListener(new CalreviaListener.SkusListListener() {
                        @Override
                        public void onComplete(ResultDefine result, String data) {
                            print("product list", result, data);
                            // Buys quantity 1 of gems_100 for server-1, with a JSON object as the
                            // developer payload.
                            sdk.purchase("gems_100", 1, "server-1", "{\"role_id\":\"hero-1\"}", new CalreviaListener.PurchaseListener() {
                                @Override
                                public void onComplete(ResultDefine result, String data) {
                                    print("purchase", result, data);
                                    // Logout follows whatever the purchase reports, so the chain
                                    // ends the same way on success or failure.
                                    sdk.logout();
                                }
                            });
                        }
                    });
                    // Comma-separated ids that match the two test products the test registers
                    // before building the Activity.
                    sdk.setSkusList("gems_100,gems_500");
                }
            });
            // Only a SUCCESS result moves on to login; a refusal stops the chain, done stays
            // false, and the test loop runs to its limit.
            sdk.registerUserAgreementListener(new CalreviaListener.Result<String>() {
                @Override
                public void onComplete(ResultDefine result, String data) {
                    print("user agreement", result, data);
                    if (result == ResultDefine.SUCCESS) {
                        sdk.login();
                    }
                }
            });
            // Starts the chain; after the Activity is set up, the test presses the dialog's
            // positive button.
            sdk.showAgreement(this);
        }

        /**
         * Prints, for example, "[example] login: SUCCESS " followed by the data.
         */
        private static void print(String call, ResultDefine result, String data) {
            System.out.println("[example] " + call + ": " + result + " " + data);
        }
    }

    @Test
    public void run() throws InterruptedException {
        // The local SDK server that the app is pointed at below; it is stopped once the loop ends.
        SdkServer server = SdkServer.start("YOUR_SIGN_KEY");
        // The game's manifest meta-data: the SDK server is the stand-in on this machine.
        Context app = RuntimeEnvironment.getApplication();
        // The SDK reads these keys as manifest meta-data; Env carries the server's base URL, so
        // the SDK's requests reach this server.
        Bundle meta = new Bundle();
        meta.putString("Calrevia.Env", server.baseUrl());
        meta.putString("Calrevia.GameCode", "example-game");
        meta.putString("Calrevia.PackageCode", "example-package");
        // Puts the bundle into the shadowed application info, where manifest meta-data is read
        // from; this has to happen before the Activity is built.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        // The store's products, as the game's store listing would name them.
        BillingClient.addTestProduct("gems_100", 990000, "USD", "US$0.99");
        // The amounts are in millionths of the formatted price: 990000 is 0.99 and 4490000 is
        // 4.49.
        BillingClient.addTestProduct("gems_500", 4490000, "USD", "US$4.49");

        // setup() runs onCreate through onResume, so SDK init and the agreement dialog both happen
        // inside this call.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The player agrees to the user agreement.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls for up to 500 rounds of 20 ms each, about 10 seconds plus idle time. Each round
        // runs the main looper's queued tasks, which is where answers posted back to the main
        // thread are delivered. The loop stops early once done is set.
        for (int i = 0; i < 500 && !game.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Reached whether or not done was set, so the server is stopped even if the flow stalls.
        server.stop();
    }
}
