/*
 * Checks statistics reporting against event lists served by the test server. meta makes the server
 * answer the config request with the event list "login" and "pay" and the extra list "extra_ev".
 * ev waits until the server has received an event with a given name and key=value and returns it.
 * The tests cover events sent with role and device id, gating of custom events by the two lists,
 * and the extra list read back from storage when the config request fails.
 */
package com.calrevia.sdk;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.calrevia.sdkbase.CalreviaConf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

public class StatisticsTest extends GameHost {
    private final CalreviaStatistics s = CalreviaStatistics.getInstance();

    @Override
    protected void meta(Bundle m) {
        server.setEventList(List.of("login", "pay"), List.of("extra_ev"));
    }

    /** The reported event with that name and key=value, once it arrives. */
    private static Map<String, String> ev(String name, String key, String val) {
        await(() -> find(name, key, val) != null);
        // find runs again because await gives no value back; the event that await found is still
        // on the server.
        return find(name, key, val);
    }

    private static Map<String, String> find(String name, String key, String val) {
        return server.events().stream().filter(e -> name.equals(e.get("event")) && val.equals(e.get(key)))
                .findFirst().orElse(null);
    }

    private void listArrived() {
        // A listed event gives 200 once the config answer has arrived.
        await(() -> s.getEventReportType("login", false) == 200);
    }

    @Test
    public void ownChannelReportsEvents() throws Exception {
        listArrived();
        String dev = CalreviaConf.getInstance().getDeviceID();
        assertFalse(dev.isEmpty());
        s.setUserInfo("{\"role\":\"r9\"}");
        s.onEventRegister("mail", true); // "reg" is not in the list
        Map<String, String> e = ev("reg", "register_type", "mail");
        // The role from setUserInfo and the device id from the config are attached to the event.
        assertEquals("r9", e.get("role"));
        assertEquals(dev, e.get("device_id"));
        s.onPayStart("g1", "Gem", 100, "ORD77", "");
        // A pay start is sent as "recharge_start" with event_id "1001" and the order id passed in.
        assertEquals("1001", ev("recharge_start", "order_id", "ORD77").get("event_id"));
        assertEquals(dev, new JSONObject(s.getDeviceInfo()).getString("device_id"));
    }

    @Test
    public void gatingByServerLists() throws Exception {
        listArrived();
        assertEquals("pkg1", server.lastParams("/api/report-event").get("package_id"));
        // "reg" is in neither list, so it gives 405.
        assertEquals(405, s.getEventReportType("reg", false));
        // the extra list is stored once it arrived
        await(() -> "extra_ev".equals(CalreviaConf.getInstance().readString("statisticExtraEventList")));
        s.onEventCustomize("Calrevia", "other_ev", new JSONObject().put("k", "x1"));
        s.onEventCustomize("Calrevia", "extra_ev", new JSONObject().put("k", "x1"));
        s.onEventCustomize("Calrevia", "login_result", new JSONObject().put("k", "x1"));
        ev("extra_ev", "k", "x1");
        ev("login_result", "k", "x1");
        // Absence is checked only after the two later events have arrived, which gives other_ev
        // the same time to show up.
        assertNull(find("other_ev", "k", "x1"));
    }

    @Test
    public void cachedExtraListServesWhenTheConfigRequestFails() throws Exception {
        listArrived();
        await(() -> "extra_ev".equals(CalreviaConf.getInstance().readString("statisticExtraEventList")));
        // as in a new process: only the cached lists are known
        ReflectionHelpers.setField(s, "extraEventList", null);
        // The await below waits until requestEventList changes this field to another value, which
        // shows that the failed request has finished.
        ReflectionHelpers.setField(s, "requestConfigResponseCode", 300);
        server.setAvailable(false);
        try {
            ReflectionHelpers.callInstanceMethod(s, "requestEventList");
            // After the failed request, an unknown event gives 405, so gating still runs on what
            // was loaded.
            await(() -> s.getEventReportType("absent", false) == 405 && (int) ReflectionHelpers.getField(s, "requestConfigResponseCode") != 300);
        } finally {
            server.setAvailable(true);
        }
        s.onEventCustomize("Calrevia", "extra_ev", new JSONObject().put("k", "x2"));
        // extra_ev still gets through, served from the extra list stored earlier.
        ev("extra_ev", "k", "x2");
    }
}
