/*
 * Drives in-app purchases through the proxy against BillingClient's test store and the test
 * server: product lists, order creation, unpaid and paid billing flows, verification that fails or
 * is refused, and billing reconnects. Helpers log in, choose whether the next billing flow is
 * paid, start a purchase and return its first result. prod adds a product and lists it, so the
 * product is cached before it is bought. An unpaid flow gives CANCER, and a paid one gives SUCCESS
 * with the server's order id.
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.calrevia.sdk.googlebilling.GoogleIAP;
import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

// GoogleIAP caches product details for the whole JVM: the empty-cache case must run first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends GameHost {
    private static final String CREATE = "/order/create";
    private final CalreviaProxy p = CalreviaProxy.getInstance();
    /**
     * Holds the listener of the latest buy, so a test can still read its order id after buy
     * returns.
     */
    private Heard h;

    private void login() {
        Heard l = new Heard();
        p.registerLoginCallback(l);
        p.login();
        assertEquals(SUCCESS, l.first());
    }

    private ResultDefine buy(String id, boolean paid, String payload) {
        // Must come before purchase: BillingClient reads nextFlowPaid and clears it at each
        // launchBillingFlow, so every paid buy sets it again.
        BillingClient.setNextFlowPaid(paid);
        h = new Heard();
        p.purchase(id, 1, "s1", payload, h);
        return h.first();
    }

    private JSONArray list(String ids) throws Exception {
        Heard s = new Heard();
        p.setSkusListListener(s);
        p.setSkusList(ids);
        assertEquals(SUCCESS, s.first());
        return new JSONArray(s.lastData());
    }

    private void prod(String id) throws Exception {
        // Prices are in micros, so 990000 is 0.99 USD.
        BillingClient.addTestProduct(id, 990000, "USD", "US$0.99");
        // Listing the id fills GoogleIAP's cache; without this step a purchase gives
        // SKUS_DETAILS_LIST_EMTPY, as the first test shows.
        list(id);
    }

    private static String row(JSONArray a, String id) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (id.equals(o.getString("productId")))
                return o.getString("price") + " " + o.getString("priceCurrencyCode") + " " + o.getString("priceCurrencySymbol");
        }
        // Gives null when the id is not in the list, so the comparison in the caller fails with
        // null.
        return null;
    }

    private static long consumes() {
        // Counts the consume responses logged so far; the refused-verify test compares this count
        // before and after its purchase.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("onConsumeResponse token")).count();
    }

    @Test
    public void a_emptyCacheFailsButQueuesProductForNextPurchase() {
        login();
        BillingClient.addTestProduct("p0", 990000, "USD", "US$0.99");
        Heard s = new Heard();
        p.setSkusListListener(s);
        // The first purchase fails on the empty cache, but the product is then queried: s later
        // gets a list holding "p0", and the same buy reaches the billing flow.
        assertEquals(SKUS_DETAILS_LIST_EMTPY, buy("p0", false, "{}"));
        await(() -> s.data.stream().anyMatch(d -> d.contains("\"p0\"")));
        assertEquals(CANCER, buy("p0", false, "{}"));
    }

    @Test
    public void b_purchaseWithSdkOrder() throws Exception {
        login();
        prod("b1");
        // The "&" and "+" in the role check that payload fields reach the /order/create parameters
        // unchanged.
        assertEquals(CANCER, buy("b1", false, "{\"role\":\"R&D 1+1\"}"));
        Map<String, String> m = server.lastParams(CREATE);
        assertEquals("b1", m.get("product_id"));
        assertEquals("s1", m.get("server_id"));
        assertEquals("R&D 1+1", m.get("role"));
        assertEquals(SUCCESS, buy("b1", true, "{}"));
        String id = h.lastData();
        assertTrue(id, id.matches("ORD\\d+"));
        // consumed: the next paid flow is a new order, not the owned one re-verified
        assertEquals(SUCCESS, buy("b1", true, "{}"));
        // If the purchase had not been consumed, the store would report the item as already owned
        // instead of creating a new order.
        assertNotEquals(id, h.lastData());
    }

    @Test
    public void c_purchaseWithGameOrderId() throws Exception {
        login();
        prod("c1");
        Heard g = new Heard();
        // The overload that takes a game order id also ends in the billing flow; unpaid, it gives
        // CANCER.
        p.purchase("c1", "game-order-7", g);
        assertEquals(CANCER, g.first());
    }

    @Test
    public void d_verifyNetworkErrorKeepsPurchaseUntilReVerify() throws Exception {
        login();
        prod("d1");
        BillingClient.setNextFlowPaid(true);
        Heard v = new Heard();
        p.purchase("d1", 1, "s1", "{\"k\":\"net\"}", v);
        // wait for the order without running the main looper, which would deliver the paid flow
        long end = System.currentTimeMillis() + 10000;
        // Polls every 5 ms for up to 10 s until the order with k = "net" exists; only after that
        // is the server taken down, so the order succeeds and the verification fails.
        for (Map<String, String> m; (m = server.lastParams(CREATE)) == null || !"net".equals(m.get("k")); Thread.sleep(5))
            assertTrue("no order", System.currentTimeMillis() < end);
        server.setAvailable(false);
        try {
            assertEquals(VERIFY_PURCHASE_ERROR, v.first());
        } finally {
            // The server comes back even when the check fails, so later tests still reach it.
            server.setAvailable(true);
        }
        // Sends the kept purchase again; the same listener v then gets a second result, SUCCESS
        // with an order id.
        p.reVerifyPurchas();
        assertEquals(SUCCESS, v.next());
        assertTrue(v.lastData().matches("ORD\\d+"));
    }

    @Test
    public void e_verifyRefusedIsConsumed() throws Exception {
        login();
        prod("e1");
        long c = consumes();
        BillingClient.setNextFlowPaid(true);
        Heard r = new Heard();
        p.purchase("e1", "no-such-order", r);
        assertEquals(ERROR, r.first());
        assertEquals("order not found", r.lastData());
        // The refused purchase is still consumed, seen as a rise in logged consume responses;
        // after that, buying e1 again is a new paid order and not an owned item.
        await(() -> consumes() > c);
        assertEquals(SUCCESS, buy("e1", true, "{}"));
    }

    @Test
    public void f_badPayloadOrUnknownProductIsError() throws Exception {
        login();
        prod("f1");
        // A payload that is not JSON and a product id the store does not have both end in ERROR.
        assertEquals(ERROR, buy("f1", false, "not json"));
        assertEquals(ERROR, buy("nope", false, "{}"));
    }

    @Test
    public void g_productList() throws Exception {
        BillingClient.addTestProduct("a", 990000, "USD", "US$0.99");
        BillingClient.addTestProduct("b", 1990000, "EUR", "€1.99");
        JSONArray a = list("a,b");
        // The symbol comes from the formatted price without its amount: "US$0.99" gives "US$" and
        // "€1.99" gives "€".
        assertEquals("0.99 USD US$", row(a, "a"));
        assertEquals("1.99 EUR €", row(a, "b"));
    }

    @Test
    public void h_skuDetailsPath() throws Exception {
        // With product details reported as unsupported, the product list goes through the SKU
        // details path; the finally block turns support back on for the tests that follow.
        BillingClient.setProductDetailsSupported(false);
        try {
            BillingClient.addTestProduct("h1", 1990000, "USD", "US$\u00A01.99");
            // A no-break space between the symbol and the amount still leaves the symbol "US$".
            assertEquals("1.99 USD US$", row(list("h1"), "h1"));
            login();
            assertEquals(SKUS_DETAILS_LIST_EMTPY, buy("nope", false, "{}"));
        } finally {
            BillingClient.setProductDetailsSupported(true);
        }
    }

    @Test
    public void i_billingReconnect() throws Exception {
        login();
        prod("i1");
        BillingClient.disconnect();
        // disconnect marks every client not ready and posts onBillingServiceDisconnected, so a
        // purchase fails until reConnect.
        assertEquals(ERROR, buy("i1", false, "{}"));
        p.reConnect();
        assertEquals(CANCER, buy("i1", false, "{}"));
    }

    @Test
    public void j_billingStartsAnewAfterDestroy() throws Exception {
        login();
        prod("j1");
        p.onDestroy();
        // After onDestroy, init with the game activity and an empty second argument makes billing
        // usable again.
        GoogleIAP.getInstance().init(game, "");
        assertEquals(CANCER, buy("j1", false, "{}"));
    }
}
