package com.calrevia.sdkbase;

/**
 * Chooses the SDK server for an env. An env that is itself a base URL (such as
 * http://127.0.0.1:8080) is used as that server.
 */
public class UrlManager {
    private static final String REPORT_EVENT_URL = "https://ad-api.example/api/report-event";

    public static UrlDefine getUrlDefine(String env) {
        if (env != null && (env.startsWith("http://") || env.startsWith("https://"))) {
            String base = env.endsWith("/") ? env.substring(0, env.length() - 1) : env;
            return new UrlDefine(base, base + "/api/report-event");
        }
        if ("dev".equals(env)) {
            return new UrlDefine("https://sdk-api-dev.example", REPORT_EVENT_URL);
        }
        if ("test".equals(env)) {
            return new UrlDefine("https://sdk-api-test.example", REPORT_EVENT_URL);
        }
        return new UrlDefine("https://sdk-api.example", REPORT_EVENT_URL);
    }
}
