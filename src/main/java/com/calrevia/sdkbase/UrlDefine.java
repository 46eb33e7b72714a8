/*
 * Builds each SDK endpoint by adding a fixed path to base, so base must not end with a slash.
 * reportEventUrl alone is kept as a full URL rather than built from base.
 */
package com.calrevia.sdkbase;

/**
 * The SDK server's URLs for one env.
 */
public class UrlDefine {
    private final String base;
    /**
     * Stored whole and returned unchanged by reportEventUrl, so it may point at a different host
     * than base.
     */
    private final String reportEventUrl;

    /**
     * Package-private, so only code in com.calrevia.sdkbase can create instances.
     */
    UrlDefine(String base, String reportEventUrl) {
        this.base = base;
        this.reportEventUrl = reportEventUrl;
    }

    public String loginUrl() {
        return base + "/account/login";
    }

    public String bindUrl() {
        return base + "/account/bind";
    }

    public String switchUrl() {
        return base + "/account/switch";
    }

    public String getOrderUrl() {
        return base + "/order/create";
    }

    public String getChannelOrderUrl() {
        return base + "/order/channel";
    }

    public String verifyPurchaseUrl() {
        return base + "/order/verify";
    }

    public String deviceExistUrl() {
        return base + "/device/exist";
    }

    public String getRegionCodeUrl() {
        return base + "/region/get";
    }

    public String setRegionCodeUrl() {
        return base + "/region/set";
    }

    public String webviweUrl() {
        return base + "/page/user-center";
    }

    /**
     * method goes into the query string as a decimal number: 3 gives base/page/login?method=3.
     */
    public String webLoginUrl(int method) {
        return base + "/page/login?method=" + method;
    }

    public String userInfoUrl() {
        return base + "/member/user-info";
    }

    public String memberInfoUrl() {
        return base + "/member/info";
    }

    public String updateMemberUrl() {
        return base + "/member/update";
    }

    public String sendSmsCodeUrl() {
        return base + "/code/sms/send";
    }

    public String verifySmsCodeUrl() {
        return base + "/code/sms/verify";
    }

    public String sendEmailCodeUrl() {
        return base + "/code/email/send";
    }

    public String verifyEmailCodeUrl() {
        return base + "/code/email/verify";
    }

    public String statisticEventUrl() {
        return base + "/stat/event";
    }

    public String reportEventUrl() {
        return reportEventUrl;
    }
}
