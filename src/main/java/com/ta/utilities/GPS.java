package com.ta.utilities;

//gps converter
public class GPS {

	private static StringBuilder sb = new StringBuilder(20);

	/**
	 * Returns the latitude reference, "N" or "S".
	 */
	public static String latitudeRef(double latitude) {
		// Any value that is not below zero gives "N", including -0.0.
		return latitude < 0.0d ? "S" : "N";
	}

	/**
	 * Returns the longitude reference, "E" or "W".
	 */
	public static String longitudeRef(double longitude) {
		// Any value that is not below zero gives "E", including -0.0.
		return longitude < 0.0d ? "W" : "E";
	}

	/**
	 * convert latitude into DMS (degree minute second) format. For instance<br/>
	 * -79.948862 becomes<br/>
	 *  79/1,56/1,55903/1000<br/>
	 * It works for latitude and longitude<br/>
	 * in the case of latitude double value should between -90 to 90<br/>
	 * in the case of longitude double value should between -180 to 180 <br/>
	 *
	 * @param latitude could be longitude.
	 */
	public final synchronized static String convert(double latitude) {
		latitude = Math.abs(latitude);
		int degree = (int) latitude;
		latitude *= 60;
		latitude -= (degree * 60.0d);
		int minute = (int) latitude;
		latitude *= 60;
		latitude -= (minute * 60.0d);
		int second = (int) (latitude * 1000.0d);

		sb.setLength(0);
		sb.append(degree);
		sb.append("/1,");
		sb.append(minute);
		sb.append("/1,");
		sb.append(second);
		sb.append("/1000");
		return sb.toString();
	}

}
