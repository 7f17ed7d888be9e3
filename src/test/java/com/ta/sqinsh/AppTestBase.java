/*
 * Shared Robolectric base for the app tests. WebServiceStub starts once per class. Before each
 * test, leftover background work from the previous test is drained and the stub is reset. The
 * app's singletons are nulled by reflection so each test builds them anew, toasts and
 * GCMIntentService's static collections are cleared, and ANDROID_ID is set to ME. Subclasses use
 * call and service to act as other devices over plain HTTP, deviceAt to give a GPS fix, and
 * waitFor to pump the main looper until background results arrive.
 */
package com.ta.sqinsh;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.ta.stubs.webservice.WebServiceStub;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Runs the app against the web service stand-in, as this device ("device-me"); other users call
 * the stand-in over HTTP as their own devices would. The app's calls go over TLS, which works here
 * with Conscrypt off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

	protected static final String ME = "device-me";

	@BeforeClass
	public static void startServer() throws Exception {
		WebServiceStub.start();
	}

	@Before
	public void resetAppAndServer() throws Exception {
		earlierCallsFinished();
		WebServiceStub.reset();
		// Each pair is a class name and its static field; a renamed field fails here with
		// NoSuchFieldException instead of leaving stale state.
		String[][] singletons = { { "com.caltelix.chat.SqinshChat", "singletonObj" },
				{ "com.ta.pom.POMHandler", "mPOMHandler" }, { "com.ta.utilities.ImageCache", "uniqInstance" },
				{ "com.ta.utilities.MarkerImageCache", "uniqInstance" }, { "com.ta.utilities.SqinshFriends", "mSingleInstance" },
				{ "com.ta.utilities.DataStore", "mDataStoreSingleInstance" },
				{ "android.support.v4.content.LocalBroadcastManager", "mInstance" } };
		for (String[] singleton : singletons) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		SuperActivityToast.cancelAllSuperActivityToasts();
		GCMIntentService.mChatDetails.clear();
		GCMIntentService.mChatRecievedFromUsers.clear();
		// ANDROID_ID is set to ME, so this device's id agrees with the ME used by the tests and
		// the server.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ME);
	}

	/**
	 * Waits while a background call of an earlier test still runs or waits to run the app's code, which could reach this
	 * test's server data, then runs what those calls handed to the main thread, before the app and the server are reset.
	 */
	private static void earlierCallsFinished() throws Exception {
		// AsyncTask work left from an earlier test shows up as active or queued tasks in this
		// pool.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		// Also waits for any other thread whose stack holds a frame from the app's packages, which
		// covers plain threads such as upload threads; after 10 s it stops waiting and goes on.
		while (System.currentTimeMillis() < end && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
				|| Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
						&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().matches("com\\.(caltelix|ta\\.(sqinsh|utilities|pom|adapter))\\..*"))))) {
			Thread.sleep(20);
		}
		// Runs the main-thread callbacks those calls posted, so they act on the old state before
		// the reset and not on the new test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the stand-in as another device: path and alternating parameter names and values. */
	protected static JSONObject call(String hostAndPath, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		// Parameters come as name, value pairs, and only the values are URL-encoded: call(h, "a",
		// "b c") asks for "?a=b+c". An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// Plain http to the given host and path; the answer body is read as UTF-8 and must be one
		// JSON object.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + hostAndPath + query).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	protected static JSONObject service(String... params) throws Exception {
		return call("webservice.example/Service/index.php/webservice", params);
	}

	/** Registers another user with a position, as their device would. */
	protected static void otherUser(String hardwareId, String name, String latitude, String longitude) throws Exception {
		service("method", "reg_user", "device_id", hardwareId, "username", name);
		// The user is registered before the position is sent.
		service("method", "updateMyPosition", "hardware_id", hardwareId, "latitude", latitude, "longitude", longitude);
	}

	/** The device's GPS is on with this fix, which the location service then reads. */
	protected static void deviceAt(double latitude, double longitude) {
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// The GPS provider must be enabled as well as holding the fix.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Runs the main looper until the condition holds, while background calls reach the stand-in. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs the callbacks that background threads posted to the
			// main looper; without it, a condition set in onPostExecute would never hold.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline test, so a result that arrives just in
			// time still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			// The short sleep lets background threads progress between idles.
			Thread.sleep(20);
		}
	}
}
