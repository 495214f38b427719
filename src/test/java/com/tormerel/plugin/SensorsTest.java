/*
 * Robolectric tests that drive the "Sensors" plugin through its execute entry point, exactly as a
 * JavaScript call would, with shadow sensor, location and activity managers standing in for the
 * device. setUp builds MainActivity so Cordova creates its plugins; call then fetches the plugin
 * lazily and captures the single PluginResult each action sends. Tests feed readings, fixes,
 * broadcasts and memory figures into the shadows, then read them back through get actions.
 * restoreRates resets the plugin's static rates after every test.
 */
package com.tormerel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.tormerel.weathercitizen.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Starts the app's MainActivity, takes the plugin that Cordova made for the service "Sensors" and
 * calls it as the JavaScript would, reading what the callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * Created fresh by setUp for every test.
     */
    private Activity activity;
    private ShadowSensorManager sensorManager;
    private ShadowLocationManager locationManager;
    /**
     * Stays null until the first call, so sensors added by a test exist before the plugin is
     * fetched.
     */
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        // Location permissions are granted before the activity is built, so location requests can
        // be registered from the first geolocation call on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() takes the activity through its creation lifecycle, which loads Cordova and makes
        // the plugins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sensorManager = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Both providers start enabled; expiredLocationIsDroppedWhenNoProviderIsEnabled turns them
        // off to reach the expiry path.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void restoreRates() {
        // These are static fields, so they outlive a single test; setting them back to 100000 and
        // 60000 keeps a changed rate or expiration from leaking into the next test.
        SensorsMonitor.REFRESH_RATE = 100000;
        SensorsMonitor.EXPIRATION_TIME = 60000;
    }

    private Sensor addSensor(int type, String name) {
        // Each call makes a new sensor, so adding the same type twice gives two separate sensors,
        // as everySensorOfARequestedTypeStarts needs.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        sensorManager.addSensor(sensor);
        return sensor;
    }

    /** The plugin is made on its first call, after the test has added its sensors. */
    private PluginResult call(String action, String args) throws Exception {
        if (plugin == null) {
            // Taking the plugin from the web view's plugin manager gives the very instance Cordova
            // routes JavaScript calls to, not a separately built one.
            SystemWebView webView = activity.findViewById(100);
            plugin = webView.getCordovaWebView().getPluginManager().getPlugin("Sensors");
        }
        // A one-element array lets the anonymous callback store the result despite Java's
        // effectively-final rule; if the action never answers, the slot stays null and later
        // assertions fail on it.
        final PluginResult[] result = new PluginResult[1];
        CallbackContext callback = new CallbackContext("Sensors1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        };
        // execute must return true, meaning the plugin handled the action; the action name is the
        // failure message.
        assertTrue(action, plugin.execute(action, new JSONArray(args), callback));
        return result[0];
    }

    private static void assertOk(PluginResult result) {
        // getStatus returns an int, so the enum's ordinal is compared; on failure the result's
        // message is shown, which for an error carries its text.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    private static void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private void sendReading(Sensor sensor, float... values) {
        // The timestamp is fixed at 1 since no test reads it; the values become the reading's
        // value array.
        sensorManager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
    }

    private Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The current time makes the fix fresh, so it passes any expiration check until a test
        // shortens the expiration time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private long locationInterval() {
        // Reads the interval of the first GPS request; it throws if geolocation never registered a
        // GPS request.
        return locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    @Test
    public void listDescribesEveryDeviceSensor() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER, "accel");
        addSensor(Sensor.TYPE_GYROSCOPE, "gyro");

        PluginResult result = call("list", "[]");

        assertOk(result);
        JSONArray list = new JSONArray(result.getMessage());
        // The list keeps the order the sensors were added: accelerometer first, then gyroscope.
        assertEquals(2, list.length());
        assertEquals("accel", list.getJSONObject(0).getString("name"));
        assertEquals(Sensor.TYPE_ACCELEROMETER, list.getJSONObject(0).getInt("type_int"));
        assertEquals("gyro", list.getJSONObject(1).getString("name"));
        assertEquals(Sensor.TYPE_GYROSCOPE, list.getJSONObject(1).getInt("type_int"));
        // Only the presence of these keys is checked, since their values come from shadow
        // defaults.
        for (String key : new String[] {"type", "version", "minDelay", "resolution", "reporting_mode"}) {
            assertTrue(key, list.getJSONObject(1).has(key));
        }
    }

    @Test
    public void sensorReadingsStartFilterAndStop() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, "accel");
        Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE, "gyro");

        // Types 1 and 4 are the accelerometer and the gyroscope.
        assertOk(call("startSensors", "[[1, 4]]"));
        sendReading(accelerometer, 1f, 2f, 3f);
        sendReading(gyroscope, 4f, 5f, 6f);

        // getSensors returns readings only for the listed types, so asking for 4 alone gives just
        // the gyroscope's [4,5,6].
        JSONArray gyroOnly = new JSONArray(call("getSensors", "[[4]]").getMessage());
        assertEquals(1, gyroOnly.length());
        assertEquals("[4,5,6]", gyroOnly.getJSONObject(0).getJSONArray("value").toString());
        JSONArray both = new JSONArray(call("getSensors", "[[1, 4]]").getMessage());
        assertEquals(2, both.length());
        assertEquals("[1,2,3]", both.getJSONObject(0).getJSONArray("value").toString());

        // Stopping must unregister every listener the start call registered.
        assertOk(call("stopSensors", "[]"));
        assertTrue(sensorManager.getListeners().isEmpty());
    }

    @Test
    public void restartingSensorsUnregistersTheOldListeners() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER, "accel");
        addSensor(Sensor.TYPE_PRESSURE, "pressure");

        call("startSensors", "[[1]]");
        // The second start replaces the first: only the pressure sensor's listener remains, not
        // both.
        call("startSensors", "[[6]]");
        assertEquals(1, sensorManager.getListeners().size());
        call("stopSensors", "[]");

        assertTrue(sensorManager.getListeners().isEmpty());
    }

    @Test
    public void everySensorOfARequestedTypeStarts() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER, "accel");
        addSensor(Sensor.TYPE_ACCELEROMETER, "accel wake-up");
        Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE, "gyro");

        call("startSensors", "[[1, 4]]");

        // Two accelerometers plus one gyroscope give three listeners, so every sensor of a
        // requested type is started, not just the first.
        assertEquals(3, sensorManager.getListeners().size());
        sendReading(gyroscope, 7f, 8f, 9f);
        // Only the gyroscope has sent a reading, so filtering on type 4 returns one entry.
        assertEquals(1, new JSONArray(call("getSensors", "[[4]]").getMessage()).length());
    }

    @Test
    public void geolocationKeepsTheLatestFix() throws Exception {
        assertOk(call("startGeolocation", "[{}]"));
        Location gps = fix(LocationManager.GPS_PROVIDER, 48.1, 11.5);
        gps.setAltitude(520);
        // The network fix arrives after the GPS fix, so the later one must win regardless of
        // provider.
        locationManager.simulateLocation(gps);
        locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.5, 13.4));
        // Fixes reach the listeners through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        PluginResult result = call("getGeolocation", "[]");

        assertOk(result);
        JSONObject location = new JSONObject(result.getMessage());
        // 52.5 and 13.4 come from the network fix, showing the stored location is replaced whole,
        // not merged.
        assertEquals(52.5, location.getDouble("latitude"), 0);
        assertEquals(13.4, location.getDouble("longitude"), 0);
        assertEquals(LocationManager.NETWORK_PROVIDER, location.getString("provider"));
        assertTrue(location.has("time_update"));
        // The network fix has no altitude, so the GPS fix's altitude is gone.
        assertFalse(location.has("altitude"));
        assertOk(call("stopGeolocation", "[]"));
        // After stopping, a start with no options object at index 0 answers with an error, while
        // "[{}]" succeeded above.
        assertError("failed to start geolocation", call("startGeolocation", "[]"));
    }

    @Test
    public void batteryIsReadFromTheStickyBroadcast() throws Exception {
        // Worked example through getBattery: level 100*37/50 = 74, temperature 215/10 = 21.5, and
        // a plugged value of AC, being nonzero, gives true.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 215)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));

        assertOk(call("startBattery", "[]"));
        PluginResult result = call("getBattery", "[]");
        assertOk(call("stopBattery", "[]"));

        assertOk(result);
        JSONObject battery = new JSONObject(result.getMessage());
        assertEquals(74, battery.getInt("level"));
        assertEquals(21.5, battery.getDouble("temperature"), 0);
        assertTrue(battery.getBoolean("plugged"));
        assertTrue(battery.has("time_update"));
    }

    @Test
    public void batteryWithoutBroadcastAnswersAnError() throws Exception {
        // No sticky battery broadcast was sent, so getBattery throws and the action answers with
        // this error text.
        assertError("failed while running getBattery", call("getBattery", "[]"));
    }

    @Test
    public void cpuReportsUsageAndMemory() throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // With 4000 total and 1000 available, used memory is (4000 - 1000) / 4000 = 75 percent,
        // the expected mem_current.
        memoryInfo.totalMem = 4000;
        memoryInfo.availMem = 1000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        assertOk(call("startCpu", "[]"));
        PluginResult result = call("getCpu", "[]");
        assertOk(call("stopCpu", "[]"));

        assertOk(result);
        JSONObject cpu = new JSONObject(result.getMessage());
        // CPU figures depend on the host, so only their keys are checked.
        assertTrue(cpu.has("cpu_current"));
        assertTrue(cpu.has("cpu_average"));
        assertEquals(75.0, cpu.getDouble("mem_current"), 0.001);
    }

    @Test
    public void startAndStopEverything() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER, "accel");

        // start with sensor types starts sensors and geolocation together, geolocation at
        // REFRESH_RATE.
        assertOk(call("start", "[[1]]"));
        assertEquals(1, sensorManager.getListeners().size());
        assertEquals(SensorsMonitor.REFRESH_RATE, locationInterval());

        assertOk(call("stop", "[]"));
        assertTrue(sensorManager.getListeners().isEmpty());
        // Geolocation falls back to its slow rate.
        assertEquals(2000000, locationInterval());
        // start with no sensor-type array answers with an error.
        assertError("failed to start", call("start", "[]"));
    }

    @Test
    public void setRateReRegistersSensorsAndGeolocation() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER, "accel");
        call("startSensors", "[[1]]");

        // setRate re-registers rather than adding: the sensor listener count stays 1 and the GPS
        // interval becomes 5000.
        assertOk(call("setRate", "[5000]"));

        assertEquals(1, sensorManager.getListeners().size());
        assertEquals(5000, locationInterval());
        // A non-numeric rate answers with an error instead of throwing out of execute.
        assertError("failed to set rate", call("setRate", "[\"x\"]"));
    }

    @Test
    public void expiredLocationIsDroppedWhenNoProviderIsEnabled() throws Exception {
        call("startGeolocation", "[{}]");
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1, 11.5));
        shadowOf(Looper.getMainLooper()).idle();
        // An expiration of 1 ms and a 10 ms sleep make the fix older than the limit before it is
        // read.
        assertOk(call("setExpirationTime", "[1]"));
        Thread.sleep(10);

        // An enabled provider keeps the old fix.
        assertTrue(new JSONObject(call("getGeolocation", "[]").getMessage()).has("latitude"));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers disabled, the expired fix is no longer returned.
        assertFalse(new JSONObject(call("getGeolocation", "[]").getMessage()).has("latitude"));
        assertError("failed to set expiration time", call("setExpirationTime", "[\"x\"]"));
    }

    @Test
    public void unknownActionIsLeftToCordova() throws Exception {
        // The list call only makes the plugin field non-null.
        call("list", "[]");
        // Returning false for an unknown action leaves Cordova to report it as invalid.
        assertFalse(plugin.execute("bogus", new JSONArray(), null));
    }
}
