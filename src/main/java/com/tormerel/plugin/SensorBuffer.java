/*
 * Listens to one hardware sensor and keeps its latest reading as a JSONObject. The constructor
 * fills in the sensor's static description with an empty value array. Each onSensorChanged
 * replaces the values, stamps the receive time and rewrites the description. Callers read the
 * public data field directly, so it reflects the last event delivered.
 */
package com.tormerel.plugin;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorBuffer implements SensorEventListener {

    private static final String TAG = "SENSORS";
    public Sensor sensor;
    public JSONObject data;

    public SensorBuffer(Sensor sensor){
        this.data = new JSONObject();
        this.sensor = sensor;

        try {
            this.data.put("value", new JSONArray());
            // A null put removes the key, so time_update is absent until the first reading.
            this.data.put("time_update", null);

            this.data.put("name", this.sensor.getName());
            this.data.put("type_int", this.sensor.getType());
            this.data.put("vendor", this.sensor.getVendor());
            this.data.put("resolution", this.sensor.getResolution());
            this.data.put("reporting_mode",this.sensor.getReportingMode());

            try {
                // getStringType exists only from API 20; on older platforms the call throws
                // NoSuchMethodError, which is caught so the key is simply left out.
                this.data.put("type", this.sensor.getStringType());
            } catch (Exception | NoSuchMethodError e) {}
        } catch (JSONException e) {
            Log.e(TAG, "error in json object", e);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are ignored.
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Many sensors return 3 values, one for each axis.
        try {
            JSONArray list = new JSONArray();
            // Example: values 0.5, NaN and 9.8 are stored as 0.5, 0 and 9.8, keeping each axis at
            // its index.
            for (int ii = 0; ii < event.values.length; ii++) {
                // NaN as the default sends a failed parse to the 0 placeholder below. The 0 keeps
                // later axes at their index.
                double val = Float.NaN;
                try {
                    // The float goes through its string form and is widened to double, so 9.8f is
                    // stored as 9.800000190734863.
                    val = Float.parseFloat(event.values[ii] + "");
                } catch (Exception e) {
                    Log.e(TAG, "error parsing " +ii + "th value",e);
                }
                // JSONArray rejects NaN, so a NaN reading, like a failed parse, gets the 0
                // placeholder.
                if (!Double.isNaN(val)) {
                    list.put(val);
                } else {
                    list.put(0);
                }
            }

            // Wall-clock time of delivery, not the event's own sensor timestamp.
            long timeData = System.currentTimeMillis();
            // A new array replaces the old one, so a reading with fewer values leaves no entries
            // from earlier events.
            this.data.put("value", list);
            this.data.put("time_update", timeData);
            this.data.put("name", event.sensor.getName());
            this.data.put("type_int", event.sensor.getType());
            this.data.put("vendor", event.sensor.getVendor());
            this.data.put("resolution", event.sensor.getResolution());
            this.data.put("reporting_mode", event.sensor.getReportingMode());
            try{
                // getStringType is not available on older API levels
                this.data.put("type", event.sensor.getStringType());
            }
            catch (Exception | NoSuchMethodError e) {}

        } catch (JSONException e) {
            Log.e(TAG, "error in json object", e);
        }
    }
}
