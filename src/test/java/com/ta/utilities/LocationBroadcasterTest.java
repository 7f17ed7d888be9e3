/*
 * Runs LocationBroadcaster against the test server, with this device registered, a witness user
 * present and the device placed at 48.5, 2.25. The service is started first without the
 * isRegistered preference and then with it and GpsStatus 0. Each start checks the stored position
 * and whether the service stopped itself.
 */
package com.ta.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ta.sqinsh.AppTestBase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LocationBroadcasterTest extends AppTestBase {

	/**
	 * True once the server, asked for the users nearest the witness, returns exactly one user at
	 * latitude 48.5, which means this device's report has arrived.
	 */
	private static boolean serverHasMyPosition() throws Exception {
		JSONArray seen = service("method", "getnearestUsers", "hardware_id", "device-witness").getJSONArray("result");
		return seen.length() == 1 && seen.getJSONObject(0).getString("latitude").equals("48.5");
	}

	@Test
	public void reportsNothingUnregisteredAndStopsAfterOneReportWhenTrackingIsOff() throws Exception {
		service("method", "reg_user", "device_id", ME, "username", "Me");
		otherUser("device-witness", "Witness", "1", "1");
		deviceAt(48.5, 2.25);
		// A sentinel that the unregistered start must leave unchanged.
		DataStore.mMyLatitude = -1;

		LocationBroadcaster unregistered = Robolectric.buildService(LocationBroadcaster.class).create().get();
		assertEquals(Service.START_NOT_STICKY, unregistered.onStartCommand(null, 0, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, DataStore.mMyLatitude, 0);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("isRegistered", 1).putInt("GpsStatus", 0).commit();
		LocationBroadcaster service = Robolectric.buildService(LocationBroadcaster.class).create().get();
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		assertFalse(shadowOf(service).isStoppedBySelf());
		waitFor(LocationBroadcasterTest::serverHasMyPosition);
		assertEquals(2.25, DataStore.mMyLongitude, 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
