/* Stand-in for Google Play services maps: what the camera shows of the map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final LatLngBounds mBounds;

	Projection(LatLngBounds bounds) {
		mBounds = bounds;
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(mBounds);
	}
}
