/*
 * Holds one location fix as a JSONObject with the keys described for GeoLocationMonitor, plus the
 * fix time as a field for freshness checks. updateData overwrites every key from a Location and
 * reset clears them. Both write through set, which logs and drops any value JSONObject rejects.
 */
package com.tormerel.plugin;

import android.location.Location;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationBuffer {

    private JSONObject data = new JSONObject();

    /**
     * Epoch milliseconds of the stored fix, or 0 when empty.
     */
    public long timeUpdate = 0;

    public LocationBuffer() {
        this.reset();
    }

    public JSONObject getData() {
        // Returns the live object, not a copy, so later updates and resets show through to earlier
        // callers.
        return data;
    }

    public void updateData(Location location, String provider) {

        // Stamped with the fix's own time, so a cached last-known location keeps its age.
        this.timeUpdate = location.getTime();
        this.set("time_update", this.timeUpdate);
        this.set("provider", provider);
        this.set("latitude", location.getLatitude());
        this.set("longitude", location.getLongitude());

        // Optional parameters. (ie. some location providers may not output).
        if (location.hasAltitude()){
            this.set("altitude", location.getAltitude());
        }else{
            // In org.json, putting null removes the key, so a missing optional field disappears
            // instead of keeping the previous fix's value.
            this.set("altitude", null);
        }

        if (location.hasAccuracy()){
            this.set("accuracy", location.getAccuracy());
        }else{
            this.set("accuracy", null);
        }

        if (location.hasBearing()){
            this.set("bearing", location.getBearing());
        }else{
            this.set("bearing", null);
        }

        if (location.hasSpeed()){
            this.set("speed", location.getSpeed());
        }else{
            this.set("speed", null);
        }
    }

    public void reset() {
        // Each null put removes its key, so a reset buffer serializes as an empty object.
        this.set("time_update", null);
        this.set("latitude",    null);
        this.set("longitude",   null);
        this.set("altitude",    null);
        this.set("accuracy",    null);
        this.set("bearing",     null);
        this.set("speed",       null);
        this.set("provider",    null);
        this.timeUpdate = 0;
    }

    protected void set(String key, Object value) {
        try {
            this.data.put(key, value);
        } catch (JSONException e) {
            Log.e("SENSORS", "Invalid JSON string for val: " + key);
        }
    }
}
