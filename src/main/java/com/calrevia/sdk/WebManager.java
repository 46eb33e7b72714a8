/*
 * Opens pages in WebViewActivity by passing "url", "title" and sometimes "orientation" as intent
 * extras. It also holds one listener that code in the same package calls for URL overrides and
 * page close. The listener lasts for one close only, so it must be set again before the next page
 * that needs it.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.util.JoyLogger;

public class WebManager {
    private WebViewListener listener;

    /**
     * The instance is created on the first getInstance call, when the JVM initializes this holder
     * class.
     */
    private static class Inner {
        private final static WebManager INSTANCE = new WebManager();
    }

    public static WebManager getInstance() {
        return Inner.INSTANCE;
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    public interface WebViewListener {
        boolean onOverrideUrlLoading(WebView webView, String url);
        void onClose(boolean isSdk);
    }

    void onWebViewClose(boolean isSdk) {
        if (listener != null) {
            listener.onClose(isSdk);
            // Cleared after one close, so a second close reaches no listener.
            listener = null;
        }
    }

    boolean onOverrideUrlLoading(WebView webView, String url) {
        // Without a listener the URL is not overridden.
        if (listener == null) {return false;}
        return listener.onOverrideUrlLoading(webView, url);
    }

    /**
     * Uses an empty title and the activity held by CalreviaConf.
     */
    public void load(String url) {
        load(url, "");
    }

    public void load(String url, String title) {
        // Uses the activity held by CalreviaConf rather than one passed in.
        Intent intent = new Intent(CalreviaConf.getInstance().getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);

        JoyLogger.i(WebManager.class, "load url:" + url);
        CalreviaConf.getInstance().getActivity().startActivity(intent);
    }

    public void load(Activity activity, String url, String title) {
        JoyLogger.i(WebManager.class, "load url:" + url + " title:" + title);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    public void load(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "");

        JoyLogger.i(WebManager.class, "load url:" + url);
        activity.startActivity(intent);
    }
    public void loadPortrait(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "");
        JoyLogger.i(WebManager.class, "load url:" + url);
        // Only this loader sets "orientation", to 1; the others leave it out.
        intent.putExtra("orientation",1);
        activity.startActivity(intent);
    }
}
