/*
 * Walks the app's screens as one long test: starting from the launcher intent, it builds each
 * activity that the previous one started, types Ann on RegisterActivity, and stops at MapActivity.
 * Between screens it advances the main looper and runs every service the screen started, because
 * Robolectric only records started services. It then lets the map run for ten seconds and prints
 * the visible texts and the markers placed. The printing helpers walk the view tree depth first
 * and skip hidden views along with their children.
 */
package com.ta.sqinsh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start command (see README): runs the app in Robolectric from its launcher activity as
 * a new user, with another user nearby, and prints what each screen it reaches shows.
 */
public class StartApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		// Bob is 0.0005 degrees north and east of the device position set next, a few tens of
		// metres away.
		otherUser("device-bob", "Bob", "52.5205", "13.4055");
		deviceAt(52.52, 13.405);

		Intent next = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ta.sqinsh");
		Activity screen = null;
		// The loop ends on reaching MapActivity, or when a screen starts nothing within ten
		// seconds, leaving next null and screen as the last one reached.
		while (next != null && (screen == null || !(screen instanceof MapActivity))) {
			// The class is found from the name in the started intent, so whatever screen the app
			// chains to is built with that intent.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			if (screen instanceof RegisterActivity) {
				print(screen);
				((EditText) screen.findViewById(R.id.register_et_name)).setText("Ann");
				screen.findViewById(R.id.register_btn_join).performClick();
			}
			next = null;
			// Each round advances the looper 100 ms, runs pending services and checks for a
			// started activity, then sleeps 20 ms of real time.
			for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				runStartedServices(screen);
				next = shadowOf(screen).getNextStartedActivity();
			}
		}
		// Ten more seconds on the map, whatever happens, so location updates and server answers
		// can reach it before printing.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runStartedServices(screen);
		}
		print(screen);
		SupportMapFragment map = (SupportMapFragment) ((MapActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map);
		for (Marker marker : map.getMap().getMarkers()) {
			System.out.println("  marker: " + marker.getTitle() + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
		}
	}

	/** Runs the services that the app started, as the system would. */
	private static void runStartedServices(Activity screen) {
		// Drains the queue of started service intents; each service is built from its class name,
		// created and given one start command with start id 1.
		for (Intent service = shadowOf(screen).getNextStartedService(); service != null; service = shadowOf(screen).getNextStartedService()) {
			try {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				// An unknown service class stops the run.
				throw new IllegalStateException(e);
			}
		}
	}

	private static void print(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// A hidden view is not printed, nor is anything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
