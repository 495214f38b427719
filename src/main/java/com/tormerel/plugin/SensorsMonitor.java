/*
 * Registers Android sensor listeners for a chosen set of sensor types and keeps one SensorBuffer
 * per registered sensor, which readers then filter by type. The device sensor list is fetched once
 * at construction; start, stop and setRate change which buffers exist and how they are registered,
 * and getSensorBuffers reads them. The sampling period and expiration time are static fields
 * shared by every instance.
 */
package com.tormerel.plugin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;

class SensorsMonitor {

    private static final String TAG = "SENSORS";

    private final SensorManager mSensorManager;
    private final List<Sensor> mDeviceSensors;
    private final List<SensorBuffer> mSensorBuffers;

    /**
     * Sampling period for registerListener, in microseconds: 100000 is 100 ms, and MAX_LATENCY
     * lets events be batched up to 10000 us, 10 ms. Being static, a setRate before start also
     * applies to the next start.
     */
    public static int REFRESH_RATE = 100000;
    private int MAX_LATENCY = 10000;

    // time in ms to expire readings
    public static int EXPIRATION_TIME = 60000;

    public SensorsMonitor(CordovaInterface ctx){
        mSensorManager = (SensorManager) ctx.getActivity().getSystemService(Context.SENSOR_SERVICE);
        mDeviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        mSensorBuffers = new ArrayList<SensorBuffer>();
    }

    public List<Sensor> getDeviceSensors(){
        return mDeviceSensors;
    }

    public List<SensorBuffer> getSensorBuffers(List<Integer> sensorTypesList){
        // A null list means no filter and returns the live internal list, so later start or stop
        // calls change what the caller holds; with a list, buffers whose data is empty are
        // skipped.
        if(sensorTypesList == null){
            return mSensorBuffers;
        }
        List<SensorBuffer> sensorBufferList = new ArrayList<SensorBuffer>();
        for(Iterator<SensorBuffer> i = mSensorBuffers.iterator(); i.hasNext();) {
            SensorBuffer sensorBuffer = i.next();
            if (sensorBuffer.data.length() > 0) {
                try {
                    if(sensorTypesList.contains(sensorBuffer.data.getInt("type_int"))){
                        sensorBufferList.add(sensorBuffer);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getSensorBuffers failed. Sensor data = "+sensorBuffer.data.toString(), e);
                }
            }
        }
        return sensorBufferList;
    }

    public void setRate(int rate) {
        // Unlike start, this keeps the existing buffer objects, so readings already collected
        // survive a rate change.
        REFRESH_RATE = rate;

        for(Iterator<SensorBuffer> i = mSensorBuffers.iterator(); i.hasNext();) {
            SensorBuffer sensorBuffer = i.next();

            // re-register so the new sampling period takes effect
            mSensorManager.unregisterListener(sensorBuffer);

            mSensorManager.registerListener(sensorBuffer,
                    sensorBuffer.sensor,
                    REFRESH_RATE,
                    MAX_LATENCY);
        }
    }

    public void setExpirationTime(int expirationTimeMs) {
        // Only stores the value; nothing in this class reads it, and current listeners are left as
        // they are.
        EXPIRATION_TIME = expirationTimeMs;
    }

    public void start(List<Integer> sensorTypesList) {

        // Unregisters and drops the buffers of an earlier start.
        stop();
        // Copies the device list so clear() below never empties mDeviceSensors; with types [1, 4]
        // only sensors whose getType() is 1 or 4 are kept, and a null list keeps every sensor.
        List<Sensor> deviceSensorsToUse = new ArrayList<Sensor>(mDeviceSensors);
        if(sensorTypesList != null) {
            deviceSensorsToUse.clear();
            for (Sensor sensor : mDeviceSensors) {
                if (sensorTypesList.contains(sensor.getType())){
                    deviceSensorsToUse.add(sensor);
                }
            }
        }

        for (Sensor sensor : deviceSensorsToUse) {
            SensorBuffer sensorBuffer = new SensorBuffer(sensor);
            mSensorManager.registerListener(sensorBuffer,
                    sensorBuffer.sensor,
                    REFRESH_RATE,
                    MAX_LATENCY);
            mSensorBuffers.add(sensorBuffer);
        }

        Log.i(TAG,"Started listening to sensors");
        Log.i(TAG,"Number of sensor buffers: "+mSensorBuffers.size());
    }

    public void stop(){
        for(Iterator<SensorBuffer> i = mSensorBuffers.iterator(); i.hasNext();) {
            SensorBuffer sensorBuffer = i.next();
            mSensorManager.unregisterListener(sensorBuffer);
        }
        // Clearing drops all collected readings, so getSensorBuffers returns nothing until start
        // runs again.
        mSensorBuffers.clear();
        Log.i(TAG,"Stopped listening to sensors");
    }
}
