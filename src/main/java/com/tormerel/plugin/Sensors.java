/*
 * Exposes device sensor, geolocation, battery and CPU readings to a Cordova web page by mapping
 * each action string from JavaScript onto one of four monitor objects created in initialize.
 * Sensor actions turn JSON arrays of integer sensor types into lists for SensorsMonitor, which
 * registers listeners and keeps one buffer per sensor; getSensors later reads those buffers back
 * as a JSON array. Start, stop, rate and read actions may come in any order, but the monitors must
 * exist first, so initialize has to run before execute. Most actions catch their own failures and
 * answer the callback with an error string, while list lets a JSONException escape execute.
 */
package com.tormerel.plugin;

import android.hardware.Sensor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sensors extends CordovaPlugin {
    private static final String TAG = "SENSORS";

    /**
     * Created once in initialize and shared by every action; the null checks in stop are the only
     * guard against use before initialize.
     */
    private SensorsMonitor mSensorsMonitor;
    private GeoLocationMonitor mGeoLocationMonitor;
    private BatteryMonitor mBatteryMonitor;
    private CpuMonitor mCpuMonitor;

    private CallbackContext callbackContext;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mCpuMonitor = new CpuMonitor(cordova);
        // Paused right after construction, so the CPU monitor stays idle until a startCpu action
        // resumes it.
        mCpuMonitor.pause();
        mBatteryMonitor = new BatteryMonitor(cordova);
        mSensorsMonitor = new SensorsMonitor(cordova);
        mGeoLocationMonitor = new GeoLocationMonitor(cordova);
        this.cordova = cordova;
        Log.i(TAG, "initialized Sensors plugin");
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // Each branch matches the action string exactly; an unmatched string falls through to
        // return false, which Cordova treats as an unknown action.
        if (action.equals("list")) {
            // list sits outside any try, so a JSONException while building the sensor list escapes
            // execute instead of reaching callbackContext.error.
            callbackContext.success(this.list());
        } else if (action.equals("start")) {
            try {
                Log.i(TAG, "sensors.start() called.");
                // getJSONArray throws when argument 0 is missing or not an array, which lands in
                // the catch and reports failed to start.
                JSONArray sensorTypes = args.getJSONArray(0);
                Log.i(TAG, "sensorTypes = " + sensorTypes);
                // start restarts everything: it stops sensors, geolocation and CPU, then starts
                // geolocation with a null options object and the listed sensors.
                this.start(sensorTypes);
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while starting.", e);
                callbackContext.error("failed to start");
            }
        } else if(action.equals("startSensors")) {
            try {
                JSONArray sensorTypes = args.getJSONArray(0);
                this.startSensors(sensorTypes);
                callbackContext.success();
            } catch (Exception e) {
                Log.e(TAG, "failed while starting.", e);
                callbackContext.error("failed to start");
            }
        } else if(action.equals("startGeolocation")) {
            try {
                // The options must be a JSON object at argument 0; it is handed unchanged to
                // GeoLocationMonitor.start.
                JSONObject options = args.getJSONObject(0);
                this.startGeoLocation(options);
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while starting geolocation.", e);
                callbackContext.error("failed to start geolocation");
            }
        } else if(action.equals("startBattery")) {
            try {
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while starting battery.", e);
                callbackContext.error("failed to start battery");
            }
        } else if(action.equals("startCpu")) {
            try {
                // Only resumes the CPU monitor paused in initialize or by stopCpu; sensors and
                // geolocation are untouched.
                mCpuMonitor.resume();
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while starting Cpu.", e);
                callbackContext.error("failed to start Cpu");
            }
        } else if (action.equals("stop")) {
            try {
                this.stop();
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while stopping", e);
                callbackContext.error("failed to stop");
            }
        } else if(action.equals("stopSensors")) {
            try {
                // Unregisters the sensor listeners and clears their buffers, so a later getSensors
                // returns an empty array until sensors are started again.
                mSensorsMonitor.stop();
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while stopping sensors", e);
                callbackContext.error("failed to stop sensors");
            }
        } else if(action.equals("stopGeolocation")) {
            try {
                mGeoLocationMonitor.stop();
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while stopping geolocation", e);
                callbackContext.error("failed to stop geolocation");
            }
        } else if(action.equals("stopBattery")) {
            try {
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while stopping battery", e);
                callbackContext.error("failed to stop battery");
            }
        } else if(action.equals("stopCpu")) {
            try {
                mCpuMonitor.pause();
                callbackContext.success();
            } catch(Exception e) {
                Log.e(TAG, "failed while stopping Cpu", e);
                callbackContext.error("failed to stop Cpu");
            }
        } else if (action.equals("setRate")) {
            // rate starts at -1 so the log line still has a value when getInt fails before
            // assigning it; only JSONException is caught, so anything else thrown by either
            // setRate escapes execute.
            int rate = -1;
            try {
                rate = args.getInt(0);
                // The sensor rate is applied first and re-registers the active listeners; the
                // geolocation monitor's setRate takes no argument, so the number is not passed on
                // to it.
                mSensorsMonitor.setRate(rate);
                mGeoLocationMonitor.setRate();
                callbackContext.success();
            } catch (JSONException ex) {
                Log.e(TAG, "exception setting rate to "+rate, ex);
                callbackContext.error("failed to set rate");
            }
        } else if (action.equals("setExpirationTime")) {
            int expirationTimeMs = -1;
            try {
                expirationTimeMs = args.getInt(0);
                // Only stores the value in the static EXPIRATION_TIME; running listeners are not
                // re-registered.
                mSensorsMonitor.setExpirationTime(expirationTimeMs);
                callbackContext.success();
            } catch (JSONException ex) {
                Log.e(TAG, "exception setting expiration time to "+expirationTimeMs, ex);
                callbackContext.error("failed to set expiration time");
            }
        } else if (action.equals("getSensors")) {
            Log.i(TAG, "Getting sensor");
            try {
                JSONArray sensorTypes = args.getJSONArray(0);
                if( sensorTypes != null ) {
                    Log.i(TAG,"getSensors called for sensorTypes = "+sensorTypes.toString());
                }
                // The integers in argument 0 choose which sensor buffers come back; see getSensors
                // for how they are filtered.
                callbackContext.success(this.getSensors(sensorTypes));
            } catch (Exception ex) {
                Log.e(TAG, "exception getting sensors", ex);
                callbackContext.error("failed while running getSensors");
            }
        } else if(action.equals("getGeolocation")) {
            Log.i(TAG, "Getting geo");
            try {
                callbackContext.success(mGeoLocationMonitor.getData());
            } catch(Exception e) {
                Log.e(TAG, "failed while getting geo.", e);
                callbackContext.error("failed while running getGeolocation");
            }
        } else if(action.equals("getBattery")) {
            Log.i(TAG, "Getting battery");
            try {
                // Battery data is read on request, passing the web view inherited from
                // CordovaPlugin.
                callbackContext.success(mBatteryMonitor.getBattery(webView));
            } catch(Exception e) {
                Log.e(TAG, "failed while getting battery.", e);
                callbackContext.error("failed while running getBattery");
            }
        } else if(action.equals("getCpu")) {
            Log.i(TAG, "Getting cpu");
            try {
                callbackContext.success(mCpuMonitor.getCpu());
            } catch (Exception ex) {
                Log.e(TAG,"exception getting cpu", ex);
                callbackContext.error("Failed while running getCpu");
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds one JSON object per sensor the device reported when SensorsMonitor was built;
     * type_int holds Sensor.getType(), the same integer startSensors and getSensors filter on, so
     * a page can pass values from this list straight back.
     */
    private JSONArray list() throws JSONException{
        JSONArray sensorsDeviceArray = new JSONArray();
        List<Sensor> deviceSensorsList = mSensorsMonitor.getDeviceSensors();
        for(Iterator<Sensor> i = deviceSensorsList.iterator(); i.hasNext();) {
            Sensor sensor = i.next();
            // NoSuchMethodError is caught so older API levels get empty values instead of crashing
            JSONObject jObject = new JSONObject();
            try { jObject.put("name", sensor.getName()); } catch(NoSuchMethodError e) { jObject.put("name", ""); }
            // On fallback a key holds an empty string, so fields such as type_int or minDelay can
            // be strings on one device and numbers on another.
            try { jObject.put("type", sensor.getStringType()); } catch(NoSuchMethodError e) { jObject.put("type", ""); }
            try { jObject.put("type_int", sensor.getType()); } catch(NoSuchMethodError e) { jObject.put("type_int", ""); }
            try { jObject.put("vendor", sensor.getVendor()); } catch(NoSuchMethodError e) { jObject.put("vendor", ""); }
            try { jObject.put("version", sensor.getVersion()); } catch(NoSuchMethodError e) { jObject.put("version", ""); }
            try { jObject.put("minDelay", sensor.getMinDelay()); } catch(NoSuchMethodError e) { jObject.put("minDelay", ""); }
            try { jObject.put("resolution", sensor.getResolution()); } catch(NoSuchMethodError e) { jObject.put("resolution", ""); }
            try { jObject.put("reporting_mode", sensor.getReportingMode()); } catch(NoSuchMethodError e) { jObject.put("reporting_mode", ""); }
            sensorsDeviceArray.put(jObject);
        }
        return sensorsDeviceArray;
    }

    private void start(JSONArray sensorTypes) {
        // Order matters: stop pauses the CPU monitor, so after start the CPU stays paused even if
        // startCpu was called earlier.
        this.stop();
        // Geolocation gets a null config here, unlike the startGeolocation action, which passes
        // the caller's object.
        this.startGeoLocation(null);
        this.startSensors(sensorTypes);
    }

    private void startGeoLocation(JSONObject config){
        mGeoLocationMonitor.start(config);
    }

    /**
     * Entries getInt cannot convert are logged and skipped, so [1, "x", 4] becomes [1, 4]; an
     * empty array gives an empty non-null list that registers no sensors, while null is passed on
     * and selects every device sensor.
     */
    private void startSensors(JSONArray sensorTypes) {
        List<Integer> sensorTypesList = null;
        if(sensorTypes != null){
            sensorTypesList = new ArrayList<Integer>();
            for(int i = 0; i < sensorTypes.length(); i++){
                try {
                    sensorTypesList.add(sensorTypes.getInt(i));
                } catch (JSONException e) {
                    Log.e(TAG, "start sensors failed.", e);
                }
            }
            mSensorsMonitor.start(sensorTypesList);

        } else {
            mSensorsMonitor.start(sensorTypesList);
        }

    }

    /**
     * Converts types the same way as startSensors; with null the monitor returns all buffers,
     * including ones with no data, and with a list only buffers whose data carries a matching
     * type_int, so [1] keeps just type 1 buffers.
     */
    private JSONArray getSensors(JSONArray sensorTypes) throws JSONException {
        JSONArray sensorsBufferArray = new JSONArray();

        List<Integer> sensorTypesList = null;
        if(sensorTypes != null){
            sensorTypesList = new ArrayList<Integer>();
            for(int i = 0; i < sensorTypes.length(); i++){
                try {
                    sensorTypesList.add(sensorTypes.getInt(i));
                } catch (JSONException e) {
                    Log.e(TAG, "get sensors failed.", e);
                }
            }
        }

        List<SensorBuffer> sensorBufferList = mSensorsMonitor.getSensorBuffers(sensorTypesList);
        for(Iterator<SensorBuffer> i = sensorBufferList.iterator(); i.hasNext();) {
            SensorBuffer sensorBuffer = i.next();
            // Each element is the buffer's own data object as SensorBuffer holds it.
            sensorsBufferArray.put(sensorBuffer.data);
        }
        return sensorsBufferArray;
    }

    /**
     * Null checks let stop run before initialize has created the monitors; the battery monitor has
     * no stop step here.
     */
    private void stop(){
        if(mSensorsMonitor != null)
            mSensorsMonitor.stop();
        if(mGeoLocationMonitor != null)
            mGeoLocationMonitor.stop();
        if(mCpuMonitor != null) {
            mCpuMonitor.pause();
        }
    }
}
