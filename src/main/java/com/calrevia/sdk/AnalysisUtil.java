package com.calrevia.sdk;

import org.json.JSONObject;

/**
 * Reports the SDK's own custom events through the statistics channels.
 */
public class AnalysisUtil {

    public static void analysisReport(String event) {
        CalreviaStatistics.getInstance().onEventCustomize(event, new JSONObject());
    }
}
