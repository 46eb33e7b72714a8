/*
 * Hosts an SDK page in a WebView below a title. The URL, the title and an optional portrait flag
 * all come from the launch intent. WebManager decides the page's navigations, and the page talks
 * back through a JavaScript bridge. Each bridge method moves to the main thread, acts on
 * AccountManager or CalreviaProxy, and then closes the activity. When the activity finishes,
 * WebManager is told whether it was closed through the bridge or some other way, such as the back
 * key.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrevia.sdkbase.Calrevia;

/**
 * Shows the SDK's pages. The pages hand results back through the "CalreviaBridge" JavaScript
 * object, and the page's URL loads and its close go to WebManager.
 */
public class WebViewActivity extends Activity {
    /**
     * Set only by closeBySdk; it stays false when the user leaves another way, so WebManager can
     * tell the two kinds of close apart.
     */
    private boolean closedBySdk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An orientation extra of 1 locks portrait; 0 or a missing extra leaves the default.
        if (getIntent().getIntExtra("orientation", 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        title.setTextSize(18);
        root.addView(title);

        WebView webView = new WebView(this);
        // JavaScript has to be on, or the pages could not call the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebManager's answer is passed through: true means this WebView does not load the
                // URL itself.
                return WebManager.getInstance().onOverrideUrlLoading(view, url);
            }
        });
        // Page scripts call the bridge by this name, for example CalreviaBridge.close().
        webView.addJavascriptInterface(new Bridge(), "CalreviaBridge");
        // Height 0 with weight 1 makes the WebView fill all the space the title leaves.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish reports the close; a destroy for a configuration change does not.
        if (isFinishing()) {
            WebManager.getInstance().onWebViewClose(closedBySdk);
        }
    }

    private void closeBySdk() {
        // Set before finish, so onDestroy reports the close as made by the SDK.
        closedBySdk = true;
        finish();
    }

    /**
     * What the SDK's pages hand back. Pages call it off the main thread, so each call moves there.
     */
    class Bridge {

        /**
         * The login page's result: {"code":200|-1|-2|other, "data":..., "message":...}.
         */
        @JavascriptInterface
        public void loginResult(final String webLoginInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result is handled before the close is requested, so WebManager hears of
                    // the close after the login has been processed.
                    AccountManager.getInstance().handleWebLoginResult(webLoginInfo);
                    closeBySdk();
                }
            });
        }

        /**
         * {"channel_id":..., "email":..., "pwd":...} of the account to bind to the current one.
         */
        @JavascriptInterface
        public void bindCalreviaAccount(final String accountJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result goes to the global bind listener, not to the page.
                    AccountManager.getInstance().bindCalreviaAccount(accountJson, Calrevia.getBindListener());
                    closeBySdk();
                }
            });
        }

        /**
         * {"channel_id":..., "email":..., "pwd":...} of the account to switch to.
         */
        @JavascriptInterface
        public void switchCalreviaAccount(final String accountJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result goes to the global switch listener, not to the page.
                    AccountManager.getInstance().switchCalreviaAccount(accountJson, Calrevia.getSwitchListener());
                    closeBySdk();
                }
            });
        }

        @JavascriptInterface
        public void bindAccount(final int method) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Binds through a login method number; the page closes right after the bind
                    // starts.
                    CalreviaProxy.getInstance().bindAccount(WebViewActivity.this, method, Calrevia.getBindListener());
                    closeBySdk();
                }
            });
        }

        @JavascriptInterface
        public void switchAccount(final int method) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Switches through a login method number; the page closes right after the
                    // switch starts.
                    CalreviaProxy.getInstance().switchAccount(WebViewActivity.this, method, Calrevia.getSwitchListener());
                    closeBySdk();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeBySdk();
                }
            });
        }
    }
}
