/*
 * One shared instance returns each user-facing text in English or Simplified Chinese. The language
 * is read from CalreviaConf for the current activity on every call, so a language change takes
 * effect on the next lookup.
 */
package com.calrevia.sdkbase.lang;

import com.calrevia.sdkbase.CalreviaConf;

/**
 * User-facing texts in the SDK's language: Simplified Chinese for "zh*", English otherwise.
 * No text contains a double quote, since some are put inside JSON string literals.
 */
public class LanguageManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final LanguageManager instance = new LanguageManager();

    private LanguageManager() {
    }

    public static LanguageManager getInstance() {
        return instance;
    }

    /**
     * Case-insensitive prefix test: zh, zh-CN or ZH_TW pick zh, while null or any other language
     * picks en.
     */
    private String text(String en, String zh) {
        CalreviaConf conf = CalreviaConf.getInstance();
        String lang = conf.getLang(conf.getActivity());
        return lang != null && lang.toLowerCase().startsWith("zh") ? zh : en;
    }

    public String networkError() {
        return text("Network error, please try again later", "网络错误，请稍后重试");
    }

    /**
     * A format with one %s for the account name.
     */
    public String loginSuccess() {
        // The placeholder moves between languages: String.format with player1 gives Welcome,
        // player1 or player1，欢迎回来.
        return text("Welcome, %s", "%s，欢迎回来");
    }

    public String loginFirst() {
        return text("Please log in first", "请先登录");
    }

    public String sdkLoginCancel() {
        return text("Login cancelled", "登录已取消");
    }

    public String purchaseFailed() {
        return text("Purchase failed", "购买失败");
    }

    public String purchaseCancelled() {
        return text("Purchase cancelled", "购买已取消");
    }

    public String agreementTitle() {
        return text("User Agreement", "用户协议");
    }

    public String agreementContent() {
        return text("Please read and agree to the User Agreement and Privacy Policy before playing.",
                "请在游戏前阅读并同意《用户协议》和《隐私政策》。");
    }

    public String agree() {
        return text("Agree", "同意");
    }

    public String refuse() {
        return text("Refuse", "拒绝");
    }

    public String exitTitle() {
        return text("Exit", "退出游戏");
    }

    public String exitContent() {
        return text("Are you sure you want to exit the game?", "确定要退出游戏吗？");
    }

    public String confirm() {
        return text("OK", "确定");
    }

    public String cancel() {
        return text("Cancel", "取消");
    }

    public String guestLogin() {
        return text("Guest Login", "游客登录");
    }

    public String accountLogin() {
        return text("Account Login", "账号登录");
    }

    public String share() {
        return text("Share", "分享");
    }
}
