/* Stand-in for Google Play services location: the last fix comes from Android's LocationManager. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
	}

	@Override
	public void connect() {
		mConnected = true;
		// Called at once, inside connect, where the library connects asynchronously; the failure
		// listener is never used.
		mCallbacks.onConnected(null);
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	/** The last known fix of the GPS provider, else of the network provider; null if neither has one. */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
