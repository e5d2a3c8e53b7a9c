/*
 * Builds a JSON snapshot of battery level, charging state, network type and Wi-Fi signal from the
 * application context stored by attach. attach must run before readStatus; until then readStatus
 * returns only observedAt and a networkType of "unknown". The battery read and the network read
 * each have their own try block, so a failure in one still leaves the other's fields and the
 * timestamp in the result.
 */
package com.melrovia.nativebridge;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.util.Log;

import org.json.JSONObject;

public final class NativeDeviceBridge {
    private static Context context;

    public static void attach(Context value) {
        // Keeps the application context rather than the one passed in, so a short-lived Activity
        // is not held by the static field.
        context = value.getApplicationContext();
    }

    public static String readStatus() {
        JSONObject value = new JSONObject();
        // Reads the static once into a local, so a concurrent attach cannot change it between the
        // null check and its uses.
        Context current = context;
        try {
            value.put("observedAt", System.currentTimeMillis());
            value.put("networkType", "unknown");
            if (current == null) return value.toString();
            try {
                // Registering a null receiver for the sticky battery broadcast returns the last
                // battery intent without subscribing to updates.
                Intent battery = current.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery != null) {
                    int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Only sane readings are scaled. For example, level 37 with scale 50 gives
                    // round(74.0) = 74. Out-of-range or missing values leave batteryPercent
                    // absent.
                    if (scale > 0 && level >= 0 && level <= scale) value.put("batteryPercent", Math.round(level * 100.0 / scale));
                    int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // A full battery also counts as charging, so a device on the charger at 100%
                    // reports true.
                    if (status >= 0) value.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
                }
            } catch (Exception ignored) {}
            try {
                ConnectivityManager connectivity = (ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = connectivity == null ? null : connectivity.getActiveNetworkInfo();
                if (active == null || !active.isConnected()) {
                    value.put("networkType", "offline");
                } else {
                    if (active.getType() == ConnectivityManager.TYPE_WIFI) {
                        value.put("networkType", "wifi");
                        WifiManager wifi = (WifiManager) current.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
                        if (info != null) {
                            int rssi = info.getRssi();
                            // An RSSI outside (-127, 0] is ignored. A valid reading maps to a bar
                            // level from 0 to 4.
                            if (rssi > -127 && rssi <= 0) value.put("wifiStrength", WifiManager.calculateSignalLevel(rssi, 5));
                        }
                    } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                        value.put("networkType", "cellular");
                    } else if (active.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        value.put("networkType", "ethernet");
                    }
                }
            } catch (Exception ignored) {}
            // The log line is written only in debuggable builds. A default of -1 marks a field
            // that was never set.
            if ((current.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.i("MelroviaDevice", "battery=" + value.optInt("batteryPercent", -1)
                        + " network=" + value.optString("networkType")
                        + " wifi=" + value.optInt("wifiStrength", -1));
            }
        } catch (Exception ignored) {}
        // Whatever fields were put before a failure are still returned.
        return value.toString();
    }
}
