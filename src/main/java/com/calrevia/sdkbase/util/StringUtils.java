package com.calrevia.sdkbase.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StringUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String getMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            JoyLogger.e(StringUtils.class, "getMD5()", e);
            return "";
        }
    }

    /**
     * The elements joined with sep; "" for an empty or null list.
     */
    public static String listToStr(String sep, List<?> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0)
                    sb.append(sep);
                sb.append(list.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * The keys of a JSON object mapped to their values as strings; null when the text is not a
     * JSON object.
     */
    public static HashMap<String, String> jsonStrToMap(String jsonStr) {
        if (jsonStr == null)
            return null;
        try {
            JSONObject object = new JSONObject(jsonStr);
            HashMap<String, String> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, String.valueOf(object.get(key)));
            }
            return map;
        } catch (JSONException e) {
            JoyLogger.e(StringUtils.class, "jsonStrToMap() not a JSON object:" + jsonStr);
            return null;
        }
    }
}
