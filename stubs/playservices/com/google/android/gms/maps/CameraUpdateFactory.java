/* Stand-in for Google Play services maps: makes camera moves. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	/** The camera shows exactly the bounds: no pixels are drawn here, so the padding adds nothing. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds);
	}
}
