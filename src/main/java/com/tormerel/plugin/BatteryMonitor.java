package com.tormerel.plugin;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the battery state on demand from the sticky ACTION_BATTERY_CHANGED broadcast. Without
 * that broadcast getBattery throws, and the "getBattery" action answers with an error.
 */
class BatteryMonitor {

    public BatteryMonitor(CordovaInterface cordova) {
    }

    public JSONObject getBattery(CordovaWebView webView) throws JSONException {
        // A null receiver returns the current sticky intent without registering anything.
        Intent batteryIntent = webView.getContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int level = 0;
        if (scale > 0) {
            level = (int) (100.0f * batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / scale);
        }

        JSONObject row = new JSONObject();
        row.put("level", level);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius.
        row.put("temperature", batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
        row.put("plugged", batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        row.put("time_update", System.currentTimeMillis());
        return row;
    }
}
