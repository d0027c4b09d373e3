/*
 * Static helpers that read device, app and network facts through Android system services. Each
 * takes a Context and returns strings. replaceNull and isNumber let callers turn missing or
 * non-numeric readings into values they can pass on or skip.
 */
package com.pili.pldroid.player.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Device, app and network facts that MediaPlayer reports to the engine.
 */
public class Util {
    public static String replaceNull(String s) {
        // Maps only null to the empty string and returns every other value unchanged.
        return s == null ? "" : s;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return the package's versionName, or null when the package is not found
     */
    public static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return "None" without a connected network, "WIFI" on Wi-Fi, else the network kind, such as "MOBILE"
     */
    public static String netType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "None";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, yields its type
        // name, with a null name turned into an empty string.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : replaceNull(info.getTypeName());
    }

    /**
     * @return {SSID, RSSI} of the Wi-Fi connection
     */
    public static String[] getWifiInfo(Context context) {
        // Gets the Wi-Fi service from the application context rather than the given one, so the
        // WifiManager is not tied to a shorter-lived context.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // The RSSI becomes a decimal string, so a reading of -55 is returned as "-55", which
        // isNumber accepts.
        return info == null ? null : new String[]{info.getSSID(), String.valueOf(info.getRssi())};
    }

    /**
     * @return {network operator name, signal level}; the level is null when the strength is unknown
     */
    public static String[] getPhoneInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength strength = tm.getSignalStrength();
        // The operator name is returned even when the signal strength is unavailable; only the
        // level entry is then null.
        return new String[]{tm.getNetworkOperatorName(), strength == null ? null : String.valueOf(strength.getLevel())};
    }

    /**
     * @return whether s is an optionally signed whole number, such as "-55"
     */
    public static boolean isNumber(String s) {
        // The pattern must match the whole string: "-55" and "+7" pass, while "1.5" and " 3" fail.
        return s != null && s.matches("[-+]?\\d+");
    }
}
