/*
 * Tests that set Calrevia.Channel to testch, so the proxy routes lifecycle, login and purchase
 * calls to CalreviaPlatformImpl4testch. They check that lifecycle callbacks arrive in order, that
 * a channel login followed by a channel order completes through the SDK server, and that a
 * cancelled channel login is reported to the login listener along with the channel's message.
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;

import com.calrevia.platform.testch.CalreviaPlatformImpl4testch;
import com.calrevia.sdkbase.CalreviaConf;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class ChannelPlatformTest extends GameHost {
    private final CalreviaProxy p = CalreviaProxy.getInstance();

    @Override
    protected void meta(Bundle m) {
        // Placed in the meta-data before the SDK reads it. The game and the SDK are initialised
        // once per JVM, in the first test, so every test here shares the testch platform.
        m.putString("Calrevia.Channel", "testch");
    }

    @Test
    public void lifecycleReachesPlatform() {
        CalreviaPlatformImpl4testch.calls.clear();
        p.onStart();
        p.onResume();
        p.onPause();
        p.onStop();
        p.onRestart();
        // Request code 5 has to come back from the platform as result5.
        p.onActivityResult(5, 0, null);
        p.onNewIntent(game, new Intent());
        p.onDestroy();
        assertEquals(List.of("start", "resume", "pause", "stop", "restart", "result5", "intent", "destroy"),
                CalreviaPlatformImpl4testch.calls);
    }

    @Test
    public void agreementAfterInitKeepsThePlatform() {
        // showAgreement after init must keep the initialised platform. A new instance would record
        // start uninitialised.
        p.showAgreement(game);
        CalreviaPlatformImpl4testch.calls.clear();
        p.onStart();
        assertEquals(List.of("start"), CalreviaPlatformImpl4testch.calls);
    }

    @Test
    public void channelLoginAndOrder() throws Exception {
        Heard h = new Heard();
        p.registerLoginCallback(h);
        p.login(1);
        assertEquals(SUCCESS, h.first());
        JSONObject d = new JSONObject(h.lastData());
        assertEquals("ChanHero", d.getString("account_name"));
        assertEquals(7, d.getInt("channel_id"));
        String tok = d.getString("token");
        // Waits until the token is stored before purchasing.
        await(() -> tok.equals(CalreviaConf.getInstance().getToken()));
        Heard b = new Heard();
        p.purchase("gem", 1, "s1", "{}", b);
        assertEquals(SUCCESS, b.first());
        // The ORD-prefixed id is the server's order id, passed on through purchaseClose.
        assertTrue(b.lastData().startsWith("ORD"));
        assertEquals("gem", server.lastParams("/order/channel").get("product_id"));
    }

    @Test
    public void failedChannelLoginReportedAsLoginEvenAfterBind() {
        Heard b = new Heard();
        // On testch, binding with method 2 ends in the platform's cancel. A later plain login must
        // still be reported to the login listener as CANCER with the channel's text.
        p.bindAccount(2, b);
        assertEquals(CANCER, b.first());
        Heard h = new Heard();
        p.registerLoginCallback(h);
        p.login();
        assertEquals(CANCER, h.first());
        assertEquals("channel cancelled", h.lastData());
    }
}
