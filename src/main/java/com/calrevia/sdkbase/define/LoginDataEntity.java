/*
 * Immutable carrier of one login outcome: every field is final and set once in the constructor.
 */
package com.calrevia.sdkbase.define;

import java.util.Map;

/**
 * A platform's login result, handed to AccountManager.onSdkLoginFinish.
 */
public class LoginDataEntity {
    private final CalreviaListener.ResultDefine result;
    private final String userID;
    private final String accountName;
    private final String email;
    private final String token;
    private final String tokenSecret;
    /**
     * Held by reference, not copied, so later changes the caller makes to the map show through
     * getExtInfo.
     */
    private final Map<String, Object> extInfo;
    /**
     * Passed through as given and not interpreted here.
     */
    private final int channel;
    private final String msg;

    /**
     * No argument is checked, so any object field, result included, may be null.
     */
    public LoginDataEntity(CalreviaListener.ResultDefine result, String userID, String accountName, String email,
                           String token, String tokenSecret, Map<String, Object> extInfo, int channel, String msg) {
        this.result = result;
        this.userID = userID;
        this.accountName = accountName;
        this.email = email;
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.extInfo = extInfo;
        this.channel = channel;
        this.msg = msg;
    }

    public CalreviaListener.ResultDefine getResult() {
        return result;
    }

    public String getUserID() {
        return userID;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public Map<String, Object> getExtInfo() {
        return extInfo;
    }

    public int getChannel() {
        return channel;
    }

    public String getMsg() {
        return msg;
    }
}
