/*
 * Background service that reads the device location and shares it, once the user is registered and
 * Google Play services are present. onCreate stores the device id and prepares the preferences and
 * the web handler. onStartCommand connects a LocationClient and posts a runnable; once the client
 * is connected, the runnable saves the last location into DataStore, sends it through
 * WebServiceHandler and repeats every five minutes. While the GpsStatus preference is 1, a GPS
 * listener also keeps DataStore updated. When the preference changes, the runnable removes itself,
 * unregisters the listener and stops the service.
 */
package com.ta.utilities;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;

import org.json.JSONObject;

public class LocationBroadcaster extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, WebInterface {
	String data[] = null;
	/**
	 * Set false in onCreate when Play services are missing; onStartCommand then does nothing and
	 * returns START_NOT_STICKY.
	 */
	boolean mbGooglePlayServiceAvailabe = true;
	WebServiceHandler objWebServiceHandler;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	private Handler timerHandler = null;
	private Runnable timerRunnable = null;
	LocationManager locationManager = null;
	LocationListener locationListener = null;
	boolean isConnected = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Relies on prefs set in onCreate, which runs first. The timer is set up only once, so a
	 * repeat start command while it exists just returns START_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// read the isRegistered flag from prefs
		int isRegistered = prefs.getInt("isRegistered", 0);
		if (mbGooglePlayServiceAvailabe && isRegistered != 0) {

			if (timerHandler == null && timerRunnable == null) {
				// Bound to the looper of the thread calling onStartCommand, which for a service is
				// its main thread, so the runnable runs there.
				timerHandler = new Handler();

				// LocationClient
				final LocationClient mLocationClient = new LocationClient(this,
						this, this);

				mLocationClient.connect();

				timerRunnable = new Runnable() {

					@Override
					public void run() {

						// poll until the location client is connected
						if (!mLocationClient.isConnected()) {
							// Retries every 100 ms, because connect() returns before the client is
							// actually connected.
							timerHandler.postDelayed(this, 100);
							return;
						}

						Location mCurrentLocation = mLocationClient
								.getLastLocation();

						if (mCurrentLocation != null) {

							data = new String[3];
							DataStore.mMyLatitude = mCurrentLocation
									.getLatitude();
							DataStore.mMyLongitude = mCurrentLocation
									.getLongitude();
							data[0] = String.valueOf(mCurrentLocation
									.getLatitude());
							data[1] = String.valueOf(mCurrentLocation
									.getLongitude());


							objWebServiceHandler.updateMyLocation(
									getApplicationContext(), data);

						} else {
							// With no fix but a network, the stored coordinates are reset to 0.0;
							// with no network, the previous values stay.
							if (NetworkUtils
									.isNetworkAvailable(getApplicationContext())) {

								DataStore.mMyLatitude = 0.0;
								DataStore.mMyLongitude = 0.0;
							}
						}

						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						// GpsStatus counts as 1 when unset, so polling continues unless the
						// preference is set to another value.
						if (1 == sharedPreferences.getInt("GpsStatus", 1)) {
							if (timerHandler != null) {
								// The next run comes after 300000 ms, which is five minutes.
								timerHandler.postDelayed(this, 5 * 60 * 1000);
								callOnLocationChanged();
							}
						} else {
							if (timerHandler != null) {
								// Both fields are nulled so that a later onStartCommand can set up
								// a new timer.
								timerHandler.removeCallbacks(timerRunnable);
								timerHandler = null;
								timerRunnable = null;
							}
							removeOnLocationChanged();
							stopSelf();
						}

					}
				};

				timerHandler.postDelayed(timerRunnable, 0);
			}
			return START_STICKY;
		} else {
			return START_NOT_STICKY;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnected(Bundle arg0) {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// MyHardwareId
		DataStore.mMyHardwareId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
			Log.e("play services", "play services not available");
			mbGooglePlayServiceAvailabe = false;
		} else {
			objWebServiceHandler = new WebServiceHandler(null, this);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any pending run so the runnable does not fire after the service is gone.
		if (timerHandler != null) {
			timerHandler.removeCallbacks(timerRunnable);
		}
		removeOnLocationChanged();
	}

	@Override
	public void onDataQueryDownloadComplete(JSONObject resultJson) {

	}

	@Override
	public void onDataQueryDownloadError(Exception e) {
	}

	/**
	 * Registers the GPS listener once, and only while the GPS or network provider is enabled; the
	 * calls repeated every five minutes do nothing while it stays registered. Updates are
	 * requested from GPS with no minimum interval and a minimum movement of 1000 meters.
	 */
	protected void callOnLocationChanged() {
		if (locationManager == null && locationListener == null
				&& getSystemWideLocationServiceStatus()) {

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				// The listener only updates DataStore; nothing it receives is sent through the web
				// handler.
				locationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						// Called when a new location is found by the
						// location provider.
						makeUseOfNewLocation(location);
					}

					private void makeUseOfNewLocation(Location location) {
						DataStore.mMyLatitude = location.getLatitude();
						DataStore.mMyLongitude = location.getLongitude();
					}

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				};

				// Register the listener with the Location Manager to receive
				// location updates
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 1000, locationListener);
			}
		}
	}

	/**
	 * Nulls both fields even when nothing was registered, so callOnLocationChanged can register
	 * again later.
	 */
	protected void removeOnLocationChanged() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
		locationListener = null;
	}

	/**
	 * True when either the GPS or the network provider is enabled.
	 */
	protected boolean getSystemWideLocationServiceStatus() {
		LocationManager locationManager;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null
				&& (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			return true;
		} else {
			return false;
		}
	}
}
