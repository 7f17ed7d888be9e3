/* Stand-in for Google Play services maps: a camera move, to the bounds it must show. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLngBounds mBounds;

	CameraUpdate(LatLngBounds bounds) {
		mBounds = bounds;
	}
}
