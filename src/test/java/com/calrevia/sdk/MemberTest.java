/*
 * Checks the member calls of the shared proxy P against the test server: login and the account id
 * it reports, user info read and then changed, SMS and email code checks, and reading and saving
 * the region code. Each call gets its own new Heard listener from h(), and the test reads the
 * result with first() and the data string with lastData().
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class MemberTest extends GameHost {
    static final CalreviaProxy P = CalreviaProxy.getInstance();

    static Heard h() {
        return new Heard();
    }

    @Test
    public void memberInfoComesFromServer() throws Exception {
        Heard l = h();
        P.registerLoginCallback(l);
        P.login(3);
        assertEquals(SUCCESS, l.first());
        String id = new JSONObject(l.lastData()).getString("account_id");
        Heard h = h();
        // Asks for user info only once the token from login gives the same account id that login
        // reported.
        await(() -> id.equals(MemberInfo.getAccountIdFromToken()));
        P.getUserInfo(h);
        assertEquals(SUCCESS, h.first());
        assertEquals(id, new JSONObject(h.lastData()).getString("account_id"));
        // The new nick is checked by fetching the member info again, not only by the result of the
        // update.
        P.updateMemberWithInfoString("{\"nick\":\"Bo\"}", h = h());
        assertEquals(SUCCESS, h.first());
        P.fetchMemberInfo(h = h());
        assertEquals(SUCCESS, h.first());
        assertEquals("Bo", new JSONObject(h.lastData()).getString("nick"));
    }

    @Test
    public void smsCodeVerifies() {
        Heard h = h();
        P.sendSmsCode("5550100", "81", h);
        assertEquals(SUCCESS, h.first());
        P.verifySmsCode("5550100", "81", "x", h = h());
        assertEquals(ERROR, h.first());
        // The server keys a sent SMS code by area code plus number, so "81" and "5550100" give
        // "815550100", while email codes are keyed by the address alone.
        P.verifySmsCode("5550100", "81", server.sentCode("815550100"), h = h());
        assertEquals(SUCCESS, h.first());
    }

    @Test
    public void emailCodeVerifies() {
        Heard h = h();
        P.sendEmailCode("m@b.io", "en", h);
        assertEquals(SUCCESS, h.first());
        P.verifyEmailCode("m@b.io", "x", h = h());
        assertEquals(ERROR, h.first());
        P.verifyEmailCode("m@b.io", server.sentCode("m@b.io"), h = h());
        assertEquals(SUCCESS, h.first());
    }

    @Test
    public void regionCodeFetchedAndSaved() {
        Heard h = h();
        P.fetchRegionCode(h);
        assertEquals(SUCCESS, h.first());
        assertEquals("US", h.lastData());
        P.saveRegionCode("JP", h = h());
        assertEquals(SUCCESS, h.first());
        assertEquals("JP", server.lastParams("/region/set").get("region_code"));
        assertEquals("JP", game.getSharedPreferences("userInfo", 0).getString("region_code", ""));
        P.fetchRegionCode(h = h());
        // A failed fetch yields null here, so a failure shows up as a mismatch with "JP".
        assertEquals("JP", h.first() == SUCCESS ? h.lastData() : null);
    }
}
