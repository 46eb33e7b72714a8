/*
 * Static helpers that read device, network, display and package facts for the SDK's reports,
 * mostly through Android system services. A null context or a missing system service gives an
 * empty string, 0, false or none instead of an exception, and lookups that can throw catch and log
 * through JoyLogger. getUUID keeps its id in preferences. getGoogleADID returns nothing and later
 * hands its result to CalreviaConf.
 */
package com.calrevia.sdkbase.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.calrevia.sdkbase.CalreviaConf;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.NetworkInterface;
import java.util.Locale;
import java.util.UUID;

/**
 * Device facts. Methods taking a Context return "" / 0 / false when it is null.
 */
public class DevicesUtils {

    /**
     * Preferences file and key under which getUUID keeps its id.
     */
    private static final String TABLE_NAME = "deviceInfo";
    private static final String UUID_KEY = "uuid";

    /**
     * A random id made once per install and kept in preferences.
     */
    public static synchronized String getUUID(Context context) {
        // The method is synchronized on the class, so concurrent first calls cannot each create
        // and store a different id.
        if (context == null)
            return "";
        String uuid = SharedPreferencesUtils.readString(context, TABLE_NAME, UUID_KEY);
        // An empty string means no id is stored yet. apply updates the in-memory preferences at
        // once, so later calls in the same process read the same value.
        if ("".equals(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferencesUtils.writeString(context, TABLE_NAME, UUID_KEY, uuid);
        }
        return uuid;
    }

    /**
     * The context is not used. The address comes from the interface named wlan0, and a missing
     * interface or an empty address gives an empty string.
     */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null || mac.length == 0)
                return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0)
                    sb.append(':');
                // b & 0xff turns the signed byte into 0..255 before formatting, so -1 prints FF;
                // bytes 0x0A and 0xFF join as 0A:FF.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            JoyLogger.e(DevicesUtils.class, "getMacAddress()", e);
            return "";
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and callers treat that as
        // no connection.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public static String getNetworkState(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected())
            return "none";
        // Any other connected type, such as ethernet, also reports none.
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return "wifi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            return "mobile";
        return "none";
    }

    /**
     * Unlike getNetworkState, this is true for any connected network type.
     */
    public static boolean isNetWorkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getOperatorName(Context context) {
        if (context == null)
            return "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getUserAgentForWebView(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            JoyLogger.e(DevicesUtils.class, "getUserAgentForWebView()", e);
            return "";
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getRatio(Context context) {
        if (context == null)
            return "";
        // Width by height from the resources' display metrics, such as 1080x2400. These metrics
        // may leave out areas taken by system bars.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getRealRatio(Context context) {
        if (context == null)
            return "";
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return "";
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics fills dm with the full display size, including areas taken by system
        // decorations.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getSerial() {
        return Build.SERIAL == null ? "" : Build.SERIAL;
    }

    public static String getAndroidID(Context context) {
        if (context == null)
            return "";
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Shared by the version getters. A failed lookup is logged and handled like a null context.
     */
    private static PackageInfo getPackageInfo(Context context) {
        if (context == null)
            return null;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            JoyLogger.e(DevicesUtils.class, "getPackageInfo()", e);
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 is returned when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Looks the advertising id up on a new thread and hands it to CalreviaConf.setGoogleADID.
     */
    public static void getGoogleADID(Activity activity) {
        if (activity == null) {
            JoyLogger.e(DevicesUtils.class, "getGoogleADID() activity is null");
            return;
        }
        // The application context is preferred so the background lookup does not hold on to the
        // Activity. The Activity is used only when it has no application context.
        final Context context = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks and cannot run on the main thread, hence the
                    // separate thread. Any failure is logged and setGoogleADID is not called.
                    String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    CalreviaConf.getInstance().setGoogleADID(id);
                } catch (Exception e) {
                    JoyLogger.e(DevicesUtils.class, "getGoogleADID()", e);
                }
            }
        }).start();
    }
}
