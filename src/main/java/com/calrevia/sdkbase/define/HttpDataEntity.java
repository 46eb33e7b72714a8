package com.calrevia.sdkbase.define;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer {"code":..,"message":..,"data":..}. Text that is not JSON gives code -1.
 */
public class HttpDataEntity {
    private static final int NETWORK_ERROR_CODE = -1;
    private static final int TOKEN_ERROR_CODE = 8001;

    private final String json;
    private int code = NETWORK_ERROR_CODE;
    private String message = "";
    private String data = "";

    public HttpDataEntity(String json) {
        this.json = json == null ? "" : json.trim();
        try {
            JSONObject object = new JSONObject(this.json);
            code = object.optInt("code", NETWORK_ERROR_CODE);
            message = object.optString("message");
            // A JSON object or array comes back as its JSON text, a plain value as itself.
            data = object.isNull("data") ? "" : String.valueOf(object.get("data"));
        } catch (JSONException e) {
            message = e.getMessage();
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public boolean isNetworkError() {
        return code == NETWORK_ERROR_CODE;
    }

    public boolean isTokenError() {
        return code == TOKEN_ERROR_CODE;
    }

    @Override
    public String toString() {
        return json;
    }
}
