/*
 * Keeps the device's most recent location in a LocationBuffer and hands it out as JSON. Listeners
 * for the GPS and network providers write each fix into the shared buffer. They run at a slow
 * keep-alive interval by default and at the sensors refresh rate while started. When nothing has
 * arrived, getData falls back to the providers' last known fixes. It clears the buffer once both
 * providers are disabled and the stored fix is older than the expiration time. A missing location
 * permission surfaces as SecurityException, which each public entry point swallows, leaving the
 * buffer empty.
 */
package com.tormerel.plugin;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;

/* Class for reading out device location information
 *
 * JSON Object returned in getData() will have the following form:
 * {
 * 	 accuracy: float,
 *	 altitude: float,
 *	 bearing: float,
 *	 latitude: float,
 *	 longitude: float,
 *	 provider: string,
 *	 speed: float,
 *   time_update: long,
 * }
 */

class GeoLocationMonitor {

	private static final String TAG = "SENSORS";
	/**
	 * 1000 × 2000 ms is 2,000,000 ms, about 33 minutes: the idle interval used while not started.
	 */
	private static final int MAINTAIN_LOCATION_CONNECTION_TIME = 1000*2000; // milliseconds

	private final LocationManager mLocationManager;
	protected LocationBuffer mLocationBuffer;
	private LocationListenerGPS mLocationListenerGPS;
	private LocationListenerNetwork mLocationListenerNetwork;

	public boolean GPS_ENABLED           = false;
	public boolean NETWORK_ENABLED       = false;
	/**
	 * Interval last passed to the providers, set by startListeners.
	 */
	private int mCurrentUpdateRate = MAINTAIN_LOCATION_CONNECTION_TIME;

	public GeoLocationMonitor(CordovaInterface cordova) {

		mLocationManager = (LocationManager)cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
		mLocationBuffer = new LocationBuffer();
		mLocationListenerGPS = new LocationListenerGPS();
		mLocationListenerNetwork = new LocationListenerNetwork();

		try {
            // Listening begins at the slow interval as soon as the object exists.
            startListeners(MAINTAIN_LOCATION_CONNECTION_TIME);
        } catch (SecurityException e) {
		}
	}

	public void start(JSONObject meta) {
 		try {
            // Listeners are removed and re-registered so the providers pick up the new interval.
            stopListeners();
            startListeners(SensorsMonitor.REFRESH_RATE);
        } catch (SecurityException e) {

		}
	}

	public void stop() {
		try {
            stopListeners();
            // stop does not end listening; it drops back to the slow keep-alive interval.
            startListeners(MAINTAIN_LOCATION_CONNECTION_TIME);
        } catch (SecurityException e) {
		}
	}

	public void setRate() {
		// Same re-registration as start, at the current SensorsMonitor.REFRESH_RATE.
		try {
            stopListeners();
            startListeners(SensorsMonitor.REFRESH_RATE);
        } catch (SecurityException e) {
		}
	}

	public JSONObject getData() {

		// With no fix yet, tries the cached last known locations, GPS first.
		if (!this.isLocationAvailable()) {
			try {
				getLastKnownLocation(null);
			} catch (SecurityException e) {
			}
		}

		// Expiry is checked after that fallback, so a stale cached fix pulled in above is cleared
		// too.
		if (this.isLocationExpired()) {
			Log.i(TAG, "getData() resetting because of expiration time audit. " + SensorsMonitor.EXPIRATION_TIME);
			this.mLocationBuffer.reset();
		}

		JSONObject row = this.mLocationBuffer.getData();
		Log.i(TAG, "GeoLocationMonitor.getData() returning data = " + row.toString());
		return row;
	}

	public boolean isLocationAvailable() {
		// timeUpdate is 0 only before the first fix or after reset.
		return mLocationBuffer.timeUpdate != 0;
	}

	// Location is expired when no provider is enabled and the last update is too old.
	public boolean isLocationExpired() {
		long currTime = System.currentTimeMillis();
		long timeUpdate = mLocationBuffer.timeUpdate;
		if (!gpsEnabled() && !networkEnabled() &&
			Math.abs(currTime - timeUpdate) > SensorsMonitor.EXPIRATION_TIME) {
			return true;
		}
		return false;
	}

	private boolean gpsEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private boolean networkEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private void startListeners(int updateRate) {
		mCurrentUpdateRate = updateRate;
		// Besides the time interval, updates need at least 5 m of movement. A provider the device
		// lacks is skipped, as requesting it throws IllegalArgumentException.
		List<String> providers = mLocationManager.getAllProviders();
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mCurrentUpdateRate,
					5, mLocationListenerGPS);
		}
		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mCurrentUpdateRate,
					5, mLocationListenerNetwork);
		}
	}

	private void stopListeners() {
		mLocationManager.removeUpdates(mLocationListenerGPS);
		mLocationManager.removeUpdates(mLocationListenerNetwork);
	}

	/**
	 * Only a provider becoming available refreshes the buffer from its cached fix; disabling it
	 * leaves the buffer as is.
	 */
	private void updateProviderStatus(String provider, boolean enabled) {
		try {
            if (enabled) {
                getLastKnownLocation(provider);
            }
        } catch (SecurityException e) {
		}
	}

	private void getLastKnownLocation(String provider) {
		if (provider==null) {
			getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Network is consulted only when GPS supplied nothing or a stale fix; a network fix
			// then overwrites the GPS one.
			if (!isLocationAvailable() || isLocationExpired()) {
				getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} else {
			// A null result means the provider has no cached fix, and the buffer is left
			// unchanged.
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location!=null) {
				updateLocation(location, provider);
			}
		}
	}

	private void updateLocation(Location location, String provider) {
		mLocationBuffer.updateData(location, provider);
	}

	/**
	 * Both listener classes write into the same buffer, so the provider that reported last wins,
	 * tagged with its own provider name.
	 */
	private class LocationListenerGPS implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG, "onLocationChanged: updating with GPS location");
			updateLocation(location, LocationManager.GPS_PROVIDER);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "onProviderDisabled for provider = " + provider);
			updateProviderStatus(provider, false);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "onProviderEnabled for provider = " + provider);
			updateProviderStatus(provider, true);
		}

		@Override
		public void onStatusChanged(String provider,
									int status,
									Bundle extras) {
			Log.i(TAG, "onStatusChanged for provider = " + provider + " status = " + status);
			// Any status other than AVAILABLE is handled like a disable and changes nothing.
			updateProviderStatus(provider, (status==LocationProvider.AVAILABLE));
		}
	}

	private class LocationListenerNetwork implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG, "onLocationChanged: updating with NETWORK location");
			updateLocation(location, LocationManager.NETWORK_PROVIDER);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "onProviderDisabled for provider = " + provider);
			updateProviderStatus(provider, false);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "onProviderEnabled for provider = " + provider);
			updateProviderStatus(provider, true);
		}

		@Override
		public void onStatusChanged(String provider,
									int status,
									Bundle extras) {
			Log.i(TAG, "onStatusChanged for provider = " + provider + " status = " + status);
			updateProviderStatus(provider, (status == LocationProvider.AVAILABLE));
		}
	}

}
