/*
 * Stand-in for Google Play services maps: the map, without a renderer. It keeps the markers,
 * listeners and settings that it is given and the bounds that its camera shows; a camera move
 * ends later on the main looper, as a renderer's would. clickMarker and clickMap stand for the
 * user's taps.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/** True when the listener has handled the click; false leaves the map to show the marker. */
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	// Before any move the camera shows the whole world.
	private LatLngBounds mBounds = new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 180));
	private boolean mMyLocationEnabled;
	private OnMapClickListener mMapClickListener;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private Runnable mCameraMove;
	private CancelableCallback mCameraMoveCallback;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		// A copy, so callers cannot change the map's list; the library's GoogleMap has no such
		// getter.
		return new ArrayList<Marker>(mMarkers);
	}

	public void clear() {
		mMarkers.clear();
	}

	public Projection getProjection() {
		return new Projection(mBounds);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update.mBounds, durationMs, callback);
	}

	/** A tap on a shown marker: the app's listener, else the map shows the marker's window and centres it. */
	public void clickMarker(Marker marker) {
		if (!mMarkers.contains(marker) || !marker.isVisible()) {
			return;
		}
		if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		marker.showInfoWindow();
		LatLng point = marker.getPosition();
		if (point != null) {
			double halfHeight = (mBounds.northeast.latitude - mBounds.southwest.latitude) / 2;
			double halfWidth = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 2;
			// The camera centres on the marker and keeps its span, as the library's default does.
			// For example, bounds 40..50 by 0..10 and a marker at (10, 20) give 5..15 by 15..25.
			// The move ends only when the main looper runs.
			moveCamera(new LatLngBounds(new LatLng(point.latitude - halfHeight, point.longitude - halfWidth),
					new LatLng(point.latitude + halfHeight, point.longitude + halfWidth)), 0, null);
		}
	}

	/** A tap on the map where no marker is. */
	public void clickMap(LatLng point) {
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(point);
		}
	}

	/** The camera reaches the bounds after durationMs; a new move cancels the one under way. */
	private void moveCamera(final LatLngBounds bounds, int durationMs, final CancelableCallback callback) {
		if (mCameraMove != null) {
			mHandler.removeCallbacks(mCameraMove);
			CancelableCallback cancelled = mCameraMoveCallback;
			mCameraMove = null;
			mCameraMoveCallback = null;
			if (cancelled != null) {
				cancelled.onCancel();
			}
		}
		mCameraMoveCallback = callback;
		mCameraMove = new Runnable() {
			@Override
			public void run() {
				mCameraMove = null;
				mCameraMoveCallback = null;
				mBounds = bounds;
				if (callback != null) {
					callback.onFinish();
				}
				if (mCameraChangeListener != null) {
					mCameraChangeListener.onCameraChange(new CameraPosition(new LatLng(
							(bounds.southwest.latitude + bounds.northeast.latitude) / 2,
							(bounds.southwest.longitude + bounds.northeast.longitude) / 2)));
				}
			}
		};
		mHandler.postDelayed(mCameraMove, durationMs);
	}
}
