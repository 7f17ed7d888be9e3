/* Stand-in for Flurry analytics: takes the app's calls and sends nothing anywhere. */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static void setReportLocation(boolean reportLocation) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}
}
