/*
 * Tests MapActivity and provides the static helpers that PictureDetailsActivityTest imports. A
 * test creates users on the test server, places this device with meAt and opens the screen with
 * open. settle then runs the main looper until the camera, the markers or the bottom bar reach the
 * state the test expects. Assertions cover which users the camera frames, marker icons for
 * pictures and friends, the chat and add-friend bar, tracking switched from the header or by the
 * server, and markers for users without a place. After every test, closeAll shuts the screens that
 * were opened.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.ta.utilities.LocationBroadcaster;
import com.ta.utilities.SqinshFriends;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MapActivityTest extends AppTestBase {

	/**
	 * Static, so that screens opened by PictureDetailsActivityTest through open are also ended by
	 * its own closeAll call.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Opens a screen, which closeAll later leaves, so that it hears no broadcasts of later tests. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume, so it is visible and already
		// running its first server requests when returned.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	@After
	public void close() {
		closeAll();
	}

	static void closeAll() {
		for (ActivityController<?> controller : opened) {
			// open left each controller resumed, so pause and stop come before destroy, in
			// lifecycle order.
			controller.pause().stop().destroy();
		}
		// Clearing the list keeps a later test from destroying these screens a second time.
		opened.clear();
	}

	/** Another device uploads a picture (multipart "field") to a Sqinsh_Webservice method. */
	static JSONObject upload(String field, String... params) throws Exception {
		// A 120×120 all-black image, encoded as JPEG in memory, becomes the file part of the
		// request.
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		StringBuilder query = new StringBuilder();
		// params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException
		// at params[i + 1]. Only values are URL-encoded; ("method", "updateProfile",
		// "hardware_id", "device-n0") gives ?method=updateProfile&hardware_id=device-n0.
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://webservice.example/Sqinsh_Webservice/index.php/webservice" + query).openConnection();
		connection.setDoOutput(true);
		// The boundary XyZ declared here must match the delimiters written below: "--XyZ" opens
		// the single part and "--XyZ--" ends the body.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = connection.getOutputStream()) {
			// The part headers end with a blank line, after which the raw JPEG bytes follow.
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"a.jpg\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(jpeg.toByteArray());
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		// getInputStream sends the request and waits for the reply; a non-2xx status makes it
		// throw, and the body must be one JSON object.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs the main looper in steps of 100 ms of its clock until the condition holds. */
	static void settle(Callable<Boolean> condition) throws Exception {
		// The 10 s limit counts wall-clock time, not the looper clock that advances 100 ms per
		// round.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The short real sleep gives work on other threads time to finish and post its results
			// to the main looper before the condition is checked again.
			Thread.sleep(20);
		}
	}

	/** This registered device is at the place that its location service then reports to the server. */
	static void meAt(double latitude, double longitude) throws Exception {
		service("method", "reg_user", "device_id", ME, "username", "Me");
		// The registration flag is committed to the default preferences before the location
		// service starts below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("isRegistered", 1).commit();
		deviceAt(latitude, longitude);
		// Creates the service and runs one start command with flags 0 and start id 1.
		Robolectric.buildService(LocationBroadcaster.class).create().startCommand(0, 1);
		// The witness at 80,100 sees this device through getnearestUsers, so the wait below ends
		// only once the server has stored the location the service sent.
		otherUser("device-witness", "Witness", "80", "100");
		waitFor(() -> {
			JSONArray seen = service("method", "getnearestUsers", "hardware_id", "device-witness").getJSONArray("result");
			for (int i = 0; i < seen.length(); i++) {
				if (seen.getJSONObject(i).getString("hardware_id").equals(ME)) {
					// Only this device's entry is checked; while the server still holds an older
					// latitude, the wait goes on.
					return seen.getJSONObject(i).getDouble("latitude") == latitude;
				}
			}
			return false;
		});
	}

	static GoogleMap mapOf(MapActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Returns the first marker whose title matches, or null, which callers read as not placed yet.
	 */
	static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(title)) {
				return marker;
			}
		}
		return null;
	}

	/** The camera has left the whole world that it shows at first. */
	static boolean zoomed(GoogleMap map) {
		// The camera starts showing the whole world, whose southwest corner lies at latitude -90;
		// a higher value means it has moved in.
		return map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude > -90;
	}

	/**
	 * Builds both sides into one string so that a failure shows all four corners at once; the
	 * match is exact, with no tolerance.
	 */
	static void assertShows(GoogleMap map, double south, double west, double north, double east) {
		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		assertEquals(south + "," + west + " " + north + "," + east, shown.southwest.latitude + "," + shown.southwest.longitude + " "
				+ shown.northeast.latitude + "," + shown.northeast.longitude);
	}

	/** Six users around this device, one with a profile picture, and one user far away. */
	private static void neighbourhood() throws Exception {
		// All six lie within 0.02 degrees of 52.0,13.0; the corners 51.98,12.98 and 52.02,13.02
		// give the bounds that the first test expects.
		String[][] near = { { "52.01", "13.0" }, { "51.99", "13.0" }, { "52.0", "13.02" }, { "52.0", "12.98" }, { "52.02", "13.02" }, { "51.98", "12.98" } };
		for (int i = 0; i < near.length; i++) {
			otherUser("device-n" + i, "Near" + i, near[i][0], near[i][1]);
		}
		// Only Near0 gets a profile picture, so its marker icon must end up different from
		// Near1's.
		upload("profile", "method", "updateProfile", "hardware_id", "device-n0", "username", "Near0");
		// At 52.3,13.4 Far is about 0.3 degrees from this device, well beyond the six near users.
		otherUser("device-far", "Far", "52.3", "13.4");
	}

	@Test
	public void showsTheNearestSixWithTheirPicturesAndATapOffersChat() throws Exception {
		neighbourhood();
		meAt(52.0, 13.0);
		MapActivity activity = open(MapActivity.class, null);
		GoogleMap map = mapOf(activity);
		// Waits for the zoom, at least six markers and Near0's picture icon, which arrives later
		// than its marker.
		settle(() -> zoomed(map) && map.getMarkers().size() >= 6 && marker(map, "Near0").getIcon() != marker(map, "Near1").getIcon());
		// The camera shows the six nearest users (and this device), not the far one.
		assertShows(map, 51.98, 12.98, 52.02, 13.02);

		// Near3, at 52.0,12.98, is not a friend, so the bar must offer the add-friend entry.
		map.clickMarker(marker(map, "Near3"));
		settle(() -> activity.findViewById(R.id.map_screen_bottom_layout).isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.map_addfriend_layout).getVisibility());
		activity.findViewById(R.id.map_chat_layout).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConversationListActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen gets the user's hardware id and name as extras.
		assertEquals("device-n3", chat.getStringExtra("hardwareId"));
		assertEquals("Near3", chat.getStringExtra("friends_name"));
		// A tap on the map away from the markers puts the bar away again.
		map.clickMap(new LatLng(52.005, 13.005));
		settle(() -> !activity.findViewById(R.id.map_screen_bottom_layout).isShown());
	}

	@Test
	public void aFriendPickedElsewhereIsCentredAndSelected() throws Exception {
		neighbourhood();
		// Friend sits at 52.31,13.41, next to Far and about 0.3 degrees from this device.
		otherUser("device-friend", "Friend", "52.31", "13.41");
		meAt(52.0, 13.0);
		call("webservice.example/Friends_Webservice/index.php/webservice", "method", "addFriend", "user_hardware_id", ME, "friend_hardware_id", "device-friend");
		// The app's start has loaded the friends list.
		SqinshFriends.getInstatnce(RuntimeEnvironment.getApplication()).getFriendListFromServer();
		// Polls until the list requested on the line above has reached SqinshFriends.
		waitFor(() -> SqinshFriends.getInstatnce(RuntimeEnvironment.getApplication()).isFriend("device-friend"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("friend_id", "device-friend");
		MapActivity activity = open(MapActivity.class, intent);
		GoogleMap map = mapOf(activity);
		settle(() -> zoomed(map) && marker(map, "Friend") != null && marker(map, "Friend").isInfoWindowShown() && activity.findViewById(R.id.map_screen_bottom_layout).isShown());
		// Zoomed on the six users nearest the friend: the friend and the far user are in view, the user farthest from them is not.
		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(shown.contains(marker(map, "Friend").getPosition()));
		assertTrue(shown.contains(new LatLng(52.3, 13.4)));
		assertFalse(shown.contains(new LatLng(51.98, 12.98)));
		// The add-friend entry is hidden because device-friend is already a friend.
		assertEquals(View.GONE, activity.findViewById(R.id.map_addfriend_layout).getVisibility());
		activity.findViewById(R.id.map_chat_layout).performClick();
		assertEquals("device-friend", shadowOf(activity).getNextStartedActivity().getStringExtra("hardwareId"));
	}

	@Test
	public void addingAFriendFromTheMapReachesTheServerAndRemarksTheMarker() throws Exception {
		neighbourhood();
		meAt(52.0, 13.0);
		MapActivity activity = open(MapActivity.class, null);
		GoogleMap map = mapOf(activity);
		settle(() -> zoomed(map) && marker(map, "Near3") != null);
		Marker near3 = marker(map, "Near3");
		// The icon shown while Near3 is a stranger is kept to prove that adding the friend
		// replaces it.
		Object strangerIcon = near3.getIcon();
		map.clickMarker(near3);
		settle(() -> activity.findViewById(R.id.map_addfriend_layout).isShown());
		activity.findViewById(R.id.map_addfriend_layout).performClick();
		settle(() -> ShadowToast.getTextOfLatestToast() != null);
		// The expected text starts with a space.
		assertEquals(" You have added Near3 to your friends", ShadowToast.getTextOfLatestToast());
		assertNotSame(strangerIcon, near3.getIcon());
		JSONArray friends = call("webservice.example/Friends_Webservice/index.php/webservice", "method", "getfriendsList", "hardware_id", ME).getJSONArray("result");
		assertEquals(1, friends.length());
		assertEquals("device-n3", friends.getJSONObject(0).getString("hardware_id"));
	}

	@Test
	public void theHeaderButtonTurnsTrackingOnAndOffAtTheServer() throws Exception {
		neighbourhood();
		meAt(52.0, 13.0);
		// Tracking is switched off at the server before the screen opens, so the screen must start
		// in its offline state.
		service("method", "setGPSStatus", "device_id", ME, "status", "0");
		MapActivity activity = open(MapActivity.class, null);
		GoogleMap map = mapOf(activity);
		View offline = activity.findViewById(R.id.map_screen_gps_tracker_offline_layout);
		// Waits until the screen has stored status 0 under GpsStatus; the default of 1 keeps the
		// wait going until then.
		settle(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("GpsStatus", 1) == 0 && offline.getVisibility() == View.VISIBLE);
		assertTrue(map.getMarkers().isEmpty());

		// The first click turns tracking on: the server status becomes 1 and the six near users
		// reappear.
		activity.findViewById(R.id.header_iv_gps_tracking).performClick();
		settle(() -> "1".equals(service("method", "getGPSStatus", "device_id", ME).getJSONObject("result").getString("status")) && map.getMarkers().size() >= 6);
		assertEquals(View.INVISIBLE, offline.getVisibility());
		// Scrolling is enabled only while tracking is on, as the off case below shows.
		assertTrue(map.getUiSettings().isScrollGesturesEnabled());

		activity.findViewById(R.id.header_iv_gps_tracking).performClick();
		settle(() -> "0".equals(service("method", "getGPSStatus", "device_id", ME).getJSONObject("result").getString("status")));
		assertEquals(View.VISIBLE, offline.getVisibility());
		assertTrue(map.getMarkers().isEmpty());
		assertFalse(map.getUiSettings().isScrollGesturesEnabled());
	}

	@Test
	public void withTheDeviceLocationOffTrackingIsReportedOffAndTheButtonAsksForLocation() throws Exception {
		service("method", "reg_user", "device_id", ME, "username", "Me");
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// With both providers disabled the device has no location source at all.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MapActivity activity = open(MapActivity.class, null);
		// No test code changes the status here, so a 0 at the server means the screen reported
		// tracking off by itself.
		settle(() -> "0".equals(service("method", "getGPSStatus", "device_id", ME).getJSONObject("result").getString("status"))
				&& activity.findViewById(R.id.map_screen_gps_tracker_offline_layout).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.header_iv_gps_tracking).performClick();
		assertEquals("Please enable the Google location service option from Android settings menu.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void trackingTurnedOffByTheServerEndsTheSelection() throws Exception {
		neighbourhood();
		meAt(52.0, 13.0);
		// Built here instead of through open so the test keeps the controller for pause and
		// resume; it still goes into opened, so closeAll ends it.
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		opened.add(controller);
		MapActivity activity = controller.get();
		GoogleMap map = mapOf(activity);
		settle(() -> zoomed(map) && marker(map, "Near3") != null);
		map.clickMarker(marker(map, "Near3"));
		settle(() -> activity.findViewById(R.id.map_screen_bottom_layout).isShown());
		// The status changes only at the server; pausing and resuming the screen must make it
		// notice.
		service("method", "setGPSStatus", "device_id", ME, "status", "0");
		controller.pause().resume();
		settle(() -> map.getMarkers().isEmpty());
		// The bar is still up, but no user is selected any more: chat, add friend and the picture do nothing.
		activity.findViewById(R.id.map_chat_layout).performClick();
		activity.findViewById(R.id.map_addfriend_layout).performClick();
		activity.findViewById(R.id.picture_detail).performClick();
		// After the selection ends, none of the three clicks may start a screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aUserWithoutAPlaceGetsAHiddenMarker() throws Exception {
		otherUser("device-ann", "Ann", "52.01", "13.0");
		otherUser("device-bob", "Bob", "52.02", "13.0");
		meAt(52.0, 13.0);
		MapActivity activity = open(MapActivity.class, null);
		GoogleMap map = mapOf(activity);
		settle(() -> zoomed(map) && marker(map, "Bob") != null);
		JSONObject reply = service("method", "getnearestUsers", "hardware_id", ME);
		JSONArray users = reply.getJSONArray("result");
		// The result is ordered by distance: Ann at 0.01 degrees comes first, Bob at 0.02 second.
		users.getJSONObject(1).put("latitude", ""); // Bob, the second nearest
		// Cy has no latitude or longitude at all and an empty pom_id.
		users.put(new JSONObject().put("hardware_id", "device-cy").put("username", "Cy").put("pom_id", ""));
		// The edited reply is given to the screen as if the server had sent it.
		activity.onDataQueryDownloadComplete(reply);
		// Tracking off and on again rebuilds the map from these users.
		activity.findViewById(R.id.header_iv_gps_tracking).performClick();
		activity.findViewById(R.id.header_iv_gps_tracking).performClick();
		settle(() -> marker(map, "Ann") != null && marker(map, "Bob") != null && marker(map, "Cy") != null);
		assertTrue(marker(map, "Ann").isVisible());
		assertFalse(marker(map, "Bob").isVisible());
		assertFalse(marker(map, "Cy").isVisible());
	}
}
