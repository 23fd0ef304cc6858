/*
 * Builds the device description returned for Node's "phoneInfo" native call: OS release, API
 * level, manufacturer, model, power-save mode, battery level and charging state. Battery data
 * comes from the sticky ACTION_BATTERY_CHANGED broadcast. Registering a null receiver returns that
 * last broadcast without subscribing. Values that cannot be read become JSON null.
 */
package ru.rallavo.olinkcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

final class PhoneInfo {
    private PhoneInfo() {}

    static JSObject read(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = battery == null
                ? BatteryManager.BATTERY_STATUS_UNKNOWN
                : battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int plugged = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Percentage, for example level 45 of scale 50 gives 90; missing, non-positive scale or
        // level above scale gives null.
        Object batteryLevel = level < 0 || scale <= 0 || level > scale
                ? JSONObject.NULL
                : Math.round(level * 100f / scale);
        // Unknown status, or "full" with no plug extra, gives null; "full" while plugged or
        // "charging" gives true; any other known status gives false.
        Object charging = status == BatteryManager.BATTERY_STATUS_UNKNOWN
                || (status == BatteryManager.BATTERY_STATUS_FULL && plugged < 0)
                ? JSONObject.NULL
                : status == BatteryManager.BATTERY_STATUS_CHARGING
                        || (status == BatteryManager.BATTERY_STATUS_FULL && plugged > 0);
        return new JSObject()
                .put("platform", "android")
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("apiLevel", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("powerSaveMode", context.getSystemService(PowerManager.class).isPowerSaveMode())
                .put("battery", new JSObject().put("level", batteryLevel).put("charging", charging));
    }
}
