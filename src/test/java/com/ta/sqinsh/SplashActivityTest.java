/*
 * Launches SplashActivity in three cases: a new user is sent to RegisterActivity with isRegistered
 * written as 0; a registered user gets the location and chat services and then the map; a device
 * with no network gets the lost connection dialog. The splash screen moves on through delayed
 * main-looper work, so the tests advance the looper instead of only waiting.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.caltelix.chat.ChatService;
import com.ta.utilities.LocationBroadcaster;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashActivityTest extends AppTestBase {

	@Test
	public void launcherShowsItsLayoutAndSendsANewUserToRegister() throws Exception {
		// The manifest's launcher entry must be SplashActivity.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ta.sqinsh");
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		assertNotNull(splash.findViewById(android.R.id.content));
		Intent next = null;
		// Polls for up to ten seconds, advancing the main looper 200 ms per round so delayed posts
		// run, with a short real sleep for background work; if nothing starts in time, next stays
		// null and the assertion fails.
		long end = System.currentTimeMillis() + 10000;
		while (next == null && System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			next = shadowOf(splash).getNextStartedActivity();
			Thread.sleep(20);
		}
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// The default of -1 shows the key was actually written, as 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(splash).getInt("isRegistered", -1));
	}

	@Test
	public void registeredUserGetsServicesAndTheMap() throws Exception {
		service("method", "reg_user", "device_id", ME, "username", "Me");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(splash).getInt("isRegistered", 0) == 1);
		// The services must start in this order: location first, then chat.
		assertEquals(LocationBroadcaster.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		assertEquals(ChatService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		// Advancing 1100 ms of looper time lets the delayed start of the map run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(MapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void offlineShowsTheNetworkDialog() throws Exception {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network info the device counts as offline; the dialog is already up after
		// setup, with no waiting.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("lost connection"));
	}
}
