/*
 * Login tests against the SDK server: the user agreement dialog, guest login, the result codes of
 * the web login page, the native login panel, token login, logout, the user center, the client
 * channel code, and what a failed login does to the stored token. guest clears the stored token so
 * that each call creates a new guest account. It then waits until both the token and
 * AccountManager show the login. Page tests build the started WebViewActivity or LoginActivity
 * themselves and act on it in place of a user.
 */
package com.calrevia.sdk;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.calrevia.sdk.ui.LoginActivity;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;
import com.calrevia.sdkbase.lang.LanguageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginTest extends GameHost {
    private final CalreviaProxy p = CalreviaProxy.getInstance();
    private final CalreviaConf conf = CalreviaConf.getInstance();

    /**
     * A new Heard on every call, so its first result comes from the next login only.
     */
    private Heard listen() {
        Heard h = new Heard();
        p.registerLoginCallback(h);
        return h;
    }

    /** A fresh guest login; returns its account JSON once the token is stored. */
    private JSONObject guest() throws Exception {
        // With no stored token, login creates a new guest account.
        conf.cleanTokenSync();
        Heard h = listen();
        p.login();
        assertEquals(SUCCESS, h.first());
        JSONObject j = new JSONObject(h.lastData());
        // Both the stored token and AccountManager's login state may update after the callback.
        await(() -> j.optString("token").equals(conf.getToken()) && AccountManager.getInstance().isLogin());
        return j;
    }

    private static Intent next() {
        return shadowOf(game).getNextStartedActivity();
    }

    private Intent started(Class<?> c) {
        Intent i = next();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void agreementRefuseAgreeThenAtOnce() {
        Heard h = new Heard();
        p.registerUserAgreementListener(h);
        p.showAgreement(game);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Refusing reports CANCER and leaves the agreement unaccepted. Showing it again builds a
        // new dialog.
        d.getButton(BUTTON_NEGATIVE).performClick();
        await(() -> h.results.size() == 1);
        assertEquals(CANCER, h.results.get(0));
        assertFalse(conf.hasAgreed());
        p.showAgreement(game);
        AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(d, d2);
        d2.getButton(BUTTON_POSITIVE).performClick();
        await(() -> h.results.size() == 2);
        assertEquals(SUCCESS, h.results.get(1));
        assertTrue(conf.hasAgreed());
        // Once agreed, showAgreement reports SUCCESS at once and shows no new dialog.
        p.showAgreement(game);
        assertEquals(List.of(CANCER, SUCCESS, SUCCESS), h.results);
        assertSame(d2, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void guestLogin() throws Exception {
        JSONObject j = guest();
        assertTrue(j.getString("account_name").startsWith("Guest_"));
        // A guest login carries 3 as both channel_id and channel.
        assertEquals(3, j.getInt("channel_id"));
        assertEquals(3, j.getInt("channel"));
        assertTrue(p.isLogin());
    }

    @Test
    public void webLoginPageResults() throws Exception {
        JSONObject g = guest();
        conf.cleanTokenSync();
        // Page results as the login page posts them: -1 and -2 give CANCER, 1002 gives ERROR with
        // its message as data, and 200 logs in with the guest token inside data.
        String[] pages = {"{code:-1}", "{code:-2}", "{code:1002,message:'bad pwd'}",
                "{code:200,data:" + new JSONObject().put("token", g.getString("token"))
                        .put("account_name", g.getString("account_name")).put("channel_id", 1) + "}"};
        ResultDefine[] want = {CANCER, CANCER, ERROR, SUCCESS};
        for (int k = 0; k < pages.length; k++) {
            Heard h = listen();
            p.login(1);
            WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup().get();
            // The second child of the page layout is the WebView, and it must have loaded the
            // login page for method 1.
            WebView w = (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
            assertEquals(server.baseUrl() + "/page/login?method=1", shadowOf(w).getLastLoadedUrl());
            ((WebViewActivity.Bridge) shadowOf(w).getJavascriptInterface("CalreviaBridge")).loginResult(pages[k]);
            assertEquals(want[k], h.first());
            // Every result, whether success, cancel or error, finishes the page.
            assertTrue(a.isFinishing());
            if (k == 2) assertEquals("bad pwd", h.lastData());
        }
        // The 200 result stores the guest token again after it was cleared above.
        await(() -> g.optString("token").equals(conf.getToken()));
    }

    @Test
    public void loginPanelGuestChoice() {
        conf.cleanTokenSync();
        p.showLoginPanel();
        Activity a = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        // The panel's first button is the guest choice, labelled with the localised guest text.
        Button guest = (Button) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(LanguageManager.getInstance().guestLogin(), guest.getText().toString());
        Heard h = listen();
        guest.performClick();
        assertEquals(SUCCESS, h.first());
        assertTrue(a.isFinishing());
        // Choosing guest logs in and finishes the panel with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void loginWithSavedToken() throws Exception {
        JSONObject g = guest();
        Heard h = listen();
        p.loginWithToken(g.getString("token"));
        assertEquals(SUCCESS, h.first());
        assertEquals(g.getString("account_name"), new JSONObject(h.lastData()).getString("account_name"));
        Heard h2 = listen();
        // A token that does not parse is reported as TOKEN_EXPIRED.
        p.loginWithToken("not.a.token");
        assertEquals(TOKEN_EXPIRED, h2.first());
    }

    @Test
    public void logout() throws Exception {
        guest();
        Heard h = new Heard();
        p.registerLogoutCallback(h);
        p.logout();
        assertEquals(SUCCESS, h.first());
        assertFalse(p.isLogin());
        // The logout event reaches the server after the callback, so the test waits for it in the
        // server's event list.
        await(() -> server.events().stream().anyMatch(e -> "logout_result".equals(e.get("event"))));
    }

    @Test
    public void userCenterNeedsLogin() throws Exception {
        conf.cleanTokenSync();
        p.showUserCenter();
        // Without a login, only a toast appears and no page starts.
        await(() -> LanguageManager.getInstance().loginFirst().equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next());
        guest();
        p.showUserCenter();
        Intent i = started(WebViewActivity.class);
        assertEquals("UserCenter", i.getStringExtra("title"));
        // Once logged in, the user center opens as a page under the server base URL.
        assertEquals(server.baseUrl() + "/page/user-center", i.getStringExtra("url"));
    }

    @Test
    public void clientChannelCodeSentWithLogin() throws Exception {
        // Set before login; the server receives it as client_channel_code on /account/login.
        p.setClientChannelCode("cc7");
        guest();
        assertEquals("cc7", server.lastParams("/account/login").get("client_channel_code"));
    }

    @Test
    public void tokenExpiredClearsTokenButOutageKeepsIt() throws Exception {
        // A stored token with an extra character appended is rejected: TOKEN_EXPIRED, and the user
        // is logged out.
        conf.setToken(guest().getString("token") + "x");
        Heard h = listen();
        p.login();
        assertEquals(TOKEN_EXPIRED, h.first());
        assertFalse(p.isLogin());
        String t = guest().getString("token");
        // With the server down, login reports ERROR but keeps the stored token.
        server.setAvailable(false);
        try {
            Heard h2 = listen();
            p.login();
            assertEquals(ERROR, h2.first());
        } finally {
            server.setAvailable(true);
        }
        assertEquals(t, conf.getToken());
    }
}
