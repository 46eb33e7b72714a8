/*
 * Account tests against the SDK server: guest and channel logins, binding an email account through
 * the SDK login page, switching to the bound account, logging off, and the saved-account list. The
 * static helpers share the proxy and AccountManager singletons. login returns only once the new
 * token is stored in CalreviaConf, because the assertions compare against that stored token. Page
 * flows take the WebViewActivity the game started, build it with Robolectric and call its
 * CalreviaBridge interface directly, in place of the page script. uniq gives every test fresh ids
 * and emails, so accounts left on the server by earlier tests in the same JVM never collide.
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.LoginDataEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends GameHost {
    static final CalreviaProxy P = CalreviaProxy.getInstance();
    static final AccountManager AM = AccountManager.getInstance();

    static String token() {
        return CalreviaConf.getInstance().getToken();
    }

    static String uniq() {
        // System.nanoTime written in base 36. For example, 1234567 becomes qglj. Ids and emails
        // built from it therefore differ from call to call.
        return Long.toString(System.nanoTime(), 36);
    }

    /** Logs in the guest (id null) or a new channel account; returns the login data once the token is stored. */
    static JSONObject login(String id) throws Exception {
        Heard h = new Heard();
        P.registerLoginCallback(h);
        // A null id logs in as a guest through proxy method 3. Otherwise the login type is set to
        // LOGIN and a successful channel login for that id is handed straight to AccountManager.
        if (id == null) {
            P.login(3);
        } else {
            AM.setLoginType(AccountManager.LoginType.LOGIN);
            AM.onSdkLoginFinish(new LoginDataEntity(SUCCESS, id, "", "", "", "", null, 9, ""));
        }
        assertEquals(SUCCESS, h.first());
        JSONObject d = new JSONObject(h.lastData());
        // The login result may arrive before the token is written to CalreviaConf, so wait until
        // the stored token matches.
        await(() -> d.optString("token").equals(token()));
        return d;
    }

    static Intent started() {
        // Takes the next activity the game started from the shadow's queue, so each call consumes
        // one entry.
        return shadowOf(game).getNextStartedActivity();
    }

    /** The bridge of the SDK page that the intent opens. */
    static WebViewActivity.Bridge bridge(Intent i) {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        // The content view's first child is the page layout, and that layout's second child is the
        // WebView whose registered interface is fetched.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebViewActivity.Bridge) shadowOf((WebView) root.getChildAt(1)).getJavascriptInterface("CalreviaBridge");
    }

    static boolean saved(String id) {
        // Searches the JSON of up to 99 saved accounts for the id wrapped in quotes, so u1 does
        // not match inside u12.
        return P.getLocalAccounts(99).contains("\"" + id + "\"");
    }

    static String cred(String email, String pwd) {
        // The email and password are inserted without escaping, which is why the tests pass plain
        // values.
        return "{\"channel_id\":\"1\",\"email\":\"" + email + "\",\"pwd\":\"" + pwd + "\"}";
    }

    static Heard bind(String email) {
        Heard b = new Heard();
        // Method 2 opens the login page; the exact URL is checked before the bridge receives the
        // email with password pw.
        P.bindAccount(2, b);
        Intent i = started();
        assertEquals(server.baseUrl() + "/page/login?method=2", i.getStringExtra("url"));
        bridge(i).bindCalreviaAccount(cred(email, "pw"));
        // Waits for the first result so the caller can read it at once; the result itself is not
        // checked here.
        b.first();
        return b;
    }

    @Test
    public void bindAccountBindsByTheLoginPage() throws Exception {
        // Bound from a guest login, SUCCESS carries a new token at data.data, and that token also
        // replaces the stored one.
        String old = login(null).getString("token");
        Heard b = bind(uniq() + "@b.io");
        assertEquals(SUCCESS, b.first());
        String fresh = new JSONObject(b.lastData()).getJSONObject("data").getString("token");
        assertNotEquals(old, fresh);
        assertEquals(fresh, token());
    }

    @Test
    public void rebindKeepsTokenAndEmailOfAnotherAccountIsRefused() throws Exception {
        // Binding the same email again to the same account succeeds and keeps the token. Binding
        // that email from another account gives ERROR and leaves the other account's token stored.
        login("u" + uniq());
        String e = uniq() + "@b.io";
        bind(e);
        String t = token();
        assertEquals(SUCCESS, bind(e).first());
        assertEquals(t, token());
        String other = login("u" + uniq()).getString("token");
        assertEquals(ERROR, bind(e).first());
        assertEquals(other, token());
    }

    @Test
    public void switchAccountLogsInTheBoundAccount() throws Exception {
        login("u" + uniq());
        String e = uniq() + "@b.io";
        bind(e);
        // The bound account's id, decoded from the token; after the switch the token must decode
        // to the same id.
        String id = MemberInfo.getAccountIdFromToken();
        login("u" + uniq());
        Heard l = new Heard(), s = new Heard();
        P.registerLoginCallback(l);
        // The wrong password first gives ERROR to the switch listener. A new switch with the right
        // password then gives SUCCESS to both listeners, and the login carries the email as
        // account_name.
        P.switchAccount(game, 2, s);
        bridge(started()).switchCalreviaAccount(cred(e, "bad"));
        assertEquals(ERROR, s.first());
        P.switchAccount(game, 2, s = new Heard());
        bridge(started()).switchCalreviaAccount(cred(e, "pw"));
        assertEquals(SUCCESS, s.first());
        assertEquals(SUCCESS, l.first());
        assertEquals(e, new JSONObject(l.lastData()).getString("account_name"));
        assertEquals(id, MemberInfo.getAccountIdFromToken());
    }

    @Test
    public void logOffDeletesAccountAndToken() throws Exception {
        // With auto-record on, every login is added to the local account list, and logOff must
        // remove it again.
        P.enableAutoRecordAccount(true);
        String id = login("u" + uniq()).getString("account_id");
        await(() -> saved(id));
        Heard h = new Heard();
        P.logOff(server.baseUrl() + "/account/logoff", h);
        assertEquals(SUCCESS, h.first());
        assertFalse(P.isLogin());
        assertFalse(saved(id));
        // After the first logOff no account is logged in, so the second call reports ERROR.
        P.logOff(server.baseUrl() + "/account/logoff", h = new Heard());
        assertEquals(ERROR, h.first());
    }

    @Test
    public void savedAccountsNewestFirstCappedAndDeletable() throws Exception {
        P.enableAutoRecordAccount(true);
        // Counts from n, because accounts saved by earlier tests in this JVM remain in the list.
        int n = P.getLocalAccountsNum();
        String[] ids = new String[3];
        for (int k = 0; k < 3; k++) {
            long t = System.currentTimeMillis();
            // Waits for the millisecond clock to move on, so the three logins get strictly
            // increasing times and newest-first order is well defined.
            await(() -> System.currentTimeMillis() > t); // distinct login times
            String id = ids[k] = login("u" + uniq()).getString("account_id");
            await(() -> saved(id));
        }
        assertEquals(n + 3, P.getLocalAccountsNum());
        // A limit of 2 caps the list, and the newest comes first: ids[2], then ids[1].
        JSONArray a = new JSONArray(P.getLocalAccounts(2));
        assertEquals(2, a.length());
        assertEquals(ids[2], a.getJSONObject(0).getString("accountId"));
        assertEquals(ids[1], a.getJSONObject(1).getString("accountId"));
        // Deleting the newest leaves ids[1] at the head of the list.
        P.deleteAccountWithAccountId(ids[2]);
        assertEquals(n + 2, P.getLocalAccountsNum());
        assertEquals(ids[1], new JSONArray(P.getLocalAccounts(1)).getJSONObject(0).getString("accountId"));
    }
}
