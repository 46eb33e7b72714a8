/*
 * Checks SDK start-up as a game sees it: init's requests to the server, the default platform used
 * when the manifest channel cannot load, the language of SDK texts, manifest config lookup, the
 * static listener registry, signed HTTP requests, parsing of server bodies, and where the ad
 * channel and statistic list come from. meta fills the manifest meta-data that init reads. The
 * @Before step waits until init's device and region requests have been answered, so a server
 * outage in a test cannot hit them. apk writes a minimal APK whose signing block carries a channel
 * entry and points the app's sourceDir at it.
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.Calrevia.LISTENER_TYPE.PICK_IMAGE;
import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.ERROR;
import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.SUCCESS;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.CalreviaListener.Result;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.lang.LanguageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class StartTest extends GameHost {
    private final CalreviaProxy p = CalreviaProxy.getInstance();
    private final CalreviaConf c = CalreviaConf.getInstance();

    @Override
    protected void meta(Bundle m) {
        // No platform loads for this channel, so init falls back to the default platform.
        m.putString("Calrevia.Channel", "nochannel");
        m.putString("Calrevia.PayChannel", "google");
        m.putString("Calrevia.StatisticChannel", "metach");
        m.putString("Calrevia.StatisticList", "KuaiShou");
    }

    /** Init's own requests are answered before a test goes on (an outage must not hit them). */
    @Before
    public void initRequestsDone() {
        await(() -> server.lastParams("/device/exist") != null && server.lastHeaders("/region/get") != null);
    }

    private static void statsAsked() {
        // Waits for the statistics config request, so init's statistics work has run before a test
        // reads config or takes the server down.
        await(() -> server.lastParams("/api/report-event") != null);
    }

    @Test
    public void initReachesServerOnDefaultPlatform() throws Exception {
        // The region code reaches the config asynchronously; "US" is what the server answers
        // before any region has been saved.
        await(() -> "US".equals(c.getRegionCode()));
        assertEquals(c.getDeviceID(), server.lastParams("/device/exist").get("device_id"));
        // "nochannel" cannot load: the default platform started statistics and billing
        assertTrue(new JSONObject(CalreviaStatistics.getInstance().getDeviceInfo()).has("device_id"));
        BillingClient.addTestProduct("p1", 990000, "USD", "$0.99");
        Heard h = new Heard();
        p.setSkusListListener(h);
        p.setSkusList("p1");
        assertEquals(SUCCESS, h.first());
        assertTrue(h.lastData().contains("p1"));
    }

    @Test
    public void sdkTextsFollowLanguage() {
        p.setLang("zh");
        assertEquals("zh", p.getLang());
        p.showUserCenter();
        // Without a login, the user centre shows a log-in toast in the current language; "请先登录" is
        // the Chinese form of the English text checked below.
        await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        p.setLang("en");
        assertEquals("en", p.getLang());
        p.showUserCenter();
        await(() -> "Please log in first".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sdkConfigFromManifestElseDefault() {
        // A key found in the meta-data gives its value; a missing key gives the default passed in.
        assertEquals("google", p.getSDKConfig("Calrevia.PayChannel", "d"));
        assertEquals("d", p.getSDKConfig("Calrevia.Nothing", "d"));
    }

    @Test
    public void staticCoreListenersAndSignedRequests() throws Exception {
        statsAsked();
        List<String> a = new ArrayList<>(), b = new ArrayList<>();
        // Each listener stores the result name followed by the data, so SUCCESS with "1" gives
        // "SUCCESS1".
        Result<String> ra = (r, s) -> a.add(r + s), rb = (r, s) -> b.add(r + s);
        Calrevia.registerListener(PICK_IMAGE, ra);
        // Registering rb for the same type replaces ra, which is why a stays empty.
        Calrevia.registerListener(PICK_IMAGE, rb);
        Calrevia.onListenerTrigger(PICK_IMAGE, SUCCESS, "1");
        // After unregistering, trigger "2" reaches no listener; registering null and then
        // triggering "3" is also dropped without an error.
        Calrevia.unregisterListener(PICK_IMAGE);
        Calrevia.onListenerTrigger(PICK_IMAGE, ERROR, "2");
        Calrevia.registerListener(PICK_IMAGE, null);
        Calrevia.onListenerTrigger(PICK_IMAGE, ERROR, "3");
        assertEquals(List.of(), a);
        assertEquals(List.of("SUCCESS1"), b);

        String url = server.baseUrl() + "/core";
        // Clears the log so the log checks below see only this request.
        ShadowLog.clear();
        HttpDataEntity e = new HttpDataEntity(Calrevia.doPost(url, Map.of("k", "v"), "tok-SECRET"));
        // the server checked the sign, then refused the unknown token
        assertTrue(e.isTokenError());
        Map<String, String> h = server.lastHeaders("/core");
        // Sign is the lowercase hex MD5 of the Time header followed by "YOUR_SIGN_KEY"; for a Time
        // of "1000", the digest is taken over "1000YOUR_SIGN_KEY".
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest((h.get("Time") + "YOUR_SIGN_KEY").getBytes(StandardCharsets.UTF_8))), h.get("Sign"));
        assertEquals("tok-SECRET", h.get("Token"));
        assertEquals("game1", h.get("GameCode"));
        assertEquals("pkg1", h.get("PackageCode"));
        assertEquals(c.getDeviceID(), h.get("DeviceId"));
        assertEquals("v", server.lastParams("/core").get("k"));
        // The request headers are logged, but the token value never appears in the log.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Http Headers:") && l.msg.contains("game1")));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("tok-SECRET")));

        // With the server down, doPost and doGet both give code -1, a network error, and the
        // network error text of the current language.
        server.setAvailable(false);
        HttpDataEntity post, get;
        try {
            post = new HttpDataEntity(Calrevia.doPost(url, Map.of()));
            get = new HttpDataEntity(Calrevia.doGet(url));
        } finally {
            server.setAvailable(true);
        }
        for (HttpDataEntity f : List.of(post, get)) {
            assertEquals(-1, f.getCode());
            assertTrue(f.isNetworkError());
            assertEquals(LanguageManager.getInstance().networkError(), f.getMessage());
        }
    }

    @Test
    public void serverBodiesParsed() throws Exception {
        // A JSON body is split into code, message and data; here data holds {"exist":false} for an
        // unknown device.
        HttpDataEntity obj = new HttpDataEntity(Calrevia.doPost(c.getUrlDefine().deviceExistUrl(), Map.of("device_id", "x")));
        assertEquals(200, obj.getCode());
        assertEquals("success", obj.getMessage());
        assertFalse(new JSONObject(obj.getData()).getBoolean("exist"));
        HttpDataEntity plain = new HttpDataEntity(Calrevia.doGet(c.getUrlDefine().getRegionCodeUrl()));
        // A plain-text body such as "US" is kept whole as the data.
        assertEquals("US", plain.getData());
        assertFalse(plain.isNetworkError() || plain.isTokenError());
        // An HTML page is not a valid answer, so it is treated like a network error with code -1.
        HttpDataEntity html = new HttpDataEntity(Calrevia.doGet(server.baseUrl() + "/page/login"));
        assertEquals(-1, html.getCode());
        assertTrue(html.isNetworkError());
    }

    @Test
    public void adChannelAndStatisticListOrder() throws Exception {
        // no stored value, no channel block: the meta-data
        statsAsked();
        // Nothing is stored yet and the APK has no channel block, so both values come from the
        // meta-data.
        assertEquals("metach", c.getAdChannel());
        assertEquals("KuaiShou", c.getStatisticSdkList(game));
        apk("apkch", "Calrevia");
        c.setAdChannel(""); // drops the in-memory value
        // With the in-memory value gone, the channel is read from the APK's signing block.
        assertEquals("apkch", c.getAdChannel());
        assertEquals("Calrevia", c.getStatisticSdkList(game));
        // the APK's values were stored, and stored values come first
        apk("other", "GDT");
        c.setAdChannel("");
        // The values stored from the first APK win over the second APK's "other" and "GDT".
        assertEquals("apkch", c.getAdChannel());
        assertEquals("Calrevia", c.getStatisticSdkList(game));
    }

    /** Points the app at an APK holding only a signing block with a channel entry. */
    private static void apk(String ch, String list) throws Exception {
        // The entry value is a JSON object holding both the channel and the statistic list.
        byte[] v = new JSONObject().put("channel", ch).put("CalreviaStatisticList", list).toString()
                .getBytes(StandardCharsets.UTF_8);
        // A pair is an 8-byte length, a 4-byte ID and the value, so pairs = 12 + v.length. The
        // block adds two 8-byte size fields and the 16-byte magic, so block = pairs + 32. For a
        // 40-byte value: pairs 52, block 84, file 106 bytes.
        int pairs = 12 + v.length, block = pairs + 32;
        ByteBuffer b = ByteBuffer.allocate(block + 22).order(ByteOrder.LITTLE_ENDIAN);
        // Both size fields hold pairs + 24, the block size without the first size field; the pair
        // length 4 + v.length covers the ID and the value.
        b.putLong(pairs + 24).putLong(4 + v.length).putInt(0x71777777).put(v).putLong(pairs + 24)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // A 22-byte ZIP end-of-central-directory record with zero entries and a central directory
        // offset of block. A reader looking for the signing block just before the central
        // directory therefore finds it at the start of the file.
        b.putInt(0x06054b50).putLong(0).putInt(0).putInt(block).putShort((short) 0);
        File f = new File(game.getCacheDir(), "app.apk");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b.array());
        }
        // From here on, the SDK reads this file as the app's own APK.
        game.getApplicationInfo().sourceDir = f.getPath();
    }
}
