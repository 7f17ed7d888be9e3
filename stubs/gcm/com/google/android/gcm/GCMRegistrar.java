/*
 * Stand-in for the GCM client's registrar: keeps the registration id in SharedPreferences, and
 * stands in for the GCM service, handing the app's <package>.GCMIntentService a new id.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	/** Every device here can take pushes. */
	public static void checkDevice(Context context) {
	}

	/** Throws IllegalStateException when the manifest lacks the app's GCMIntentService. */
	public static void checkManifest(Context context) {
		Intent intent = serviceIntent(context);
		if (context.getPackageManager().resolveService(intent, 0) == null) {
			throw new IllegalStateException("No service " + intent.getComponent().getClassName() + " in the manifest");
		}
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context);
		// The sender ids are ignored and the id is made here at random, where the GCM client sends
		// the senders to the GCM service.
		intent.putExtra("registration_id", "gcm-" + UUID.randomUUID());
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = serviceIntent(context);
		intent.putExtra("unregistered", getRegistrationId(context));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static Intent serviceIntent(Context context) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		return intent;
	}
}
