/*
 * Tests PictureDetailsActivity and how the map leads to it, using MapActivityTest's helpers to
 * place users, upload a picture of the moment and settle the looper. The picture's JSON from the
 * upload reply travels as the POM_data extra, from which the details screen fills the image,
 * owner, time, caption and place. Tapping the owner's picture opens the map on the owner when the
 * owner is visible; otherwise it opens the plain map with a toast. Missing or malformed POM_data
 * must leave the fields blank.
 */
package com.ta.sqinsh;

import static com.ta.sqinsh.MapActivityTest.closeAll;
import static com.ta.sqinsh.MapActivityTest.mapOf;
import static com.ta.sqinsh.MapActivityTest.marker;
import static com.ta.sqinsh.MapActivityTest.meAt;
import static com.ta.sqinsh.MapActivityTest.open;
import static com.ta.sqinsh.MapActivityTest.settle;
import static com.ta.sqinsh.MapActivityTest.upload;
import static com.ta.sqinsh.MapActivityTest.zoomed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PictureDetailsActivityTest extends AppTestBase {

	@After
	public void close() {
		// Also ends screens opened through MapActivityTest.open, because that list is shared.
		closeAll();
	}

	private static String text(PictureDetailsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void thePictureBarOpensThePictureWithItsOwnerTimeCaptionAndPlace() throws Exception {
		otherUser("device-ann", "Ann", "52.01", "13.0");
		meAt(52.0, 13.0);
		// Field name "image" carries the JPEG; the first element of the reply's result array is
		// the stored picture, including its pom_url.
		JSONObject pom = upload("image", "method", "uploadPicOfMoment", "device_id", "device-ann", "caption", "Sunset", "location",
				"Berlin, Germany", "latitude", "52.01", "longitude", "13.0").getJSONArray("result").getJSONObject(0);
		MapActivity map = open(MapActivity.class, null);
		// Waits for the picture bar row, the zoomed camera and Ann's marker before the marker is
		// tapped.
		settle(() -> map.findViewById(R.id.picture_listview).findViewById(R.id.mapview_iv_picture_bar) != null
				&& zoomed(mapOf(map)) && marker(mapOf(map), "Ann") != null);
		// Tapping Ann's marker shows her picture in the bar, which leads to its details too.
		mapOf(map).clickMarker(marker(mapOf(map), "Ann"));
		settle(() -> ((ImageView) map.findViewById(R.id.map_img_POI)).getDrawable() != null && map.findViewById(R.id.picture_detail).isShown());
		map.findViewById(R.id.picture_detail).performClick();
		Intent fromMarker = shadowOf(map).getNextStartedActivity();
		assertEquals(PictureDetailsActivity.class.getName(), fromMarker.getComponent().getClassName());
		// POM_data is a JSON string, so it is parsed again to compare the pom_url of the uploaded
		// picture.
		assertEquals(pom.getString("pom_url"), new JSONObject(fromMarker.getStringExtra("POM_data")).getString("pom_url"));

		map.findViewById(R.id.picture_listview).findViewById(R.id.mapview_iv_picture_bar).performClick();
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(PictureDetailsActivity.class.getName(), details.getComponent().getClassName());

		// The marker's intent is reused to open the details screen, because Robolectric only
		// records started activities without launching them.
		PictureDetailsActivity activity = open(PictureDetailsActivity.class, fromMarker);
		settle(() -> text(activity, R.id.picturedetails_tv_caption).equals("Sunset") && !text(activity, R.id.tv_user_name).isEmpty());
		assertNotNull(((ImageView) activity.findViewById(R.id.img_picture_detail)).getDrawable());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.picturedetails_tv_caption).getVisibility());
		assertEquals("Ann", text(activity, R.id.tv_user_name));
		// Expects hh:mm am or pm followed by Today, since the upload has just happened; the actual
		// text is used as the failure message.
		assertTrue(text(activity, R.id.tv_uploaded_time), text(activity, R.id.tv_uploaded_time).matches("\\d\\d:\\d\\d [ap]m, Today"));
		assertEquals("Berlin, Germany", text(activity, R.id.picturedetails_tv_location));

		activity.findViewById(R.id.img_profile_picture).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("device-ann", next.getStringExtra("friend_id"));
		// Leaving for the owner's place on the map finishes the details screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anOwnerWhoIsNotOnTheMapOpensThePlainMapWithANotice() throws Exception {
		otherUser("device-ann", "Ann", "52.01", "13.0");
		// This device has not reported a place here, and the picture has an empty caption and no
		// coordinates.
		JSONObject pom = upload("image", "method", "uploadPicOfMoment", "device_id", "device-ann", "caption", "", "location", "Pune")
				.getJSONArray("result").getJSONObject(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureDetailsActivity.class).putExtra("POM_data", pom.toString());
		PictureDetailsActivity activity = open(PictureDetailsActivity.class, intent);
		// An empty caption makes the caption view INVISIBLE rather than GONE.
		settle(() -> activity.findViewById(R.id.picturedetails_tv_caption).getVisibility() == View.INVISIBLE && !text(activity, R.id.tv_user_name).isEmpty());
		activity.findViewById(R.id.img_profile_picture).performClick();
		assertEquals("Sorry, Ann is not visible on map right now.", ShadowToast.getTextOfLatestToast());
		// The map still opens, just without a friend_id to centre on.
		assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("friend_id"));
	}

	@Test
	public void withoutPictureDataTheFieldsStayBlank() throws Exception {
		// The place lookup would run at once, so a crash in it shows here.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The first intent has no POM_data at all; the second has POM_data that is not valid JSON.
		for (Intent intent : new Intent[] { new Intent().putExtra("other", "x"), new Intent().putExtra("POM_data", "{") }) {
			PictureDetailsActivity activity = open(PictureDetailsActivity.class, intent);
			settle(() -> activity.findViewById(R.id.img_picture_detail).getVisibility() == View.VISIBLE);
			// Joining both labels checks in one assertion that the name and the place both stayed
			// empty.
			assertEquals("", text(activity, R.id.tv_user_name) + text(activity, R.id.picturedetails_tv_location));
		}
	}
}
