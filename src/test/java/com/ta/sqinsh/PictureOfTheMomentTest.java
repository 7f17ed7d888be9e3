/*
 * Drives the map screen's capture button end to end: a picture is picked from the gallery or taken
 * with a camera, then passed through the crop request and the caption screen. The tests then check
 * what reached the server, the progress shown on the button, and the progress and failure
 * broadcasts. openMap must come first in each flow because it registers the user, fixes the device
 * location, reports the map as the top task and starts recording both POMHandler broadcasts into
 * announced. cropAndCaption answers the crop request by writing bytes where the intent asks,
 * drives PomUploadActivity and hands its result back to the map. Media is registered under the
 * media authority so that content URIs resolve to a real file path and the camera's output path is
 * recorded.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.ta.pom.POMHandler;
import com.ta.utilities.DataStore;
import com.ta.utilities.LocationBroadcaster;

import it.sephiroth.android.library.widget.HListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PictureOfTheMomentTest extends AppTestBase {

	/**
	 * Application context used by every helper, so preferences, the activity manager and local
	 * broadcasts all belong to the same Robolectric application.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every progress or failure broadcast received after openMap, in arrival order; the retry test
	 * reads the last entry as the newest failure.
	 */
	private final List<Intent> announced = new ArrayList<>();

	/** A registered user with a GPS fix, on the map in the foreground, the upload broadcasts recorded. */
	private MapActivity openMap() throws Exception {
		// The user must exist on the server before the map starts, because the first test checks
		// that the uploaded entry carries ME as its hardware_id.
		service("method", "reg_user", "device_id", ME, "username", "Me");
		// commit writes synchronously, so the flag is stored before the map reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("isRegistered", 1).commit();
		deviceAt(48.25, 16.5);
		// The first test asserts the upload's coordinates are 48.25 and 16.5, so the fix must be
		// in DataStore, as the wait below ensures, before the map is built.
		Robolectric.buildService(LocationBroadcaster.class).create().startCommand(0, 1);
		waitFor(() -> DataStore.mMyLatitude == 48.25);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MapActivity.class);
		// The activity manager's shadow now reports a single running task whose top activity is
		// MapActivity.
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
		// Progress and failure actions share one filter, so announced interleaves them; the retry
		// test filters by action where that matters.
		IntentFilter filter = new IntentFilter(POMHandler.sqinsh_pom_upload_progress_message);
		filter.addAction(POMHandler.sqinsh_pom_upload_failed_message);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced.add(intent);
			}
		}, filter);
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// The picture adapter is set after setup returns, so a test that ran on at once could look
		// up picture bar rows that do not yet exist.
		waitFor(() -> map.mPictureAdapter != null);
		return map;
	}

	/**
	 * Encodes a black 640 by 640 RGB image as JPEG; each call encodes afresh, so the bytes can be
	 * written to several files.
	 */
	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Writes a fresh JPEG into a gallery folder under the app's external files directory, creating
	 * the folder on first use and overwriting a file of the same name. The returned file's path or
	 * file URI is what the tests hand to the map as the picked picture.
	 */
	private static File inGallery(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gallery/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg());
		return file;
	}

	/** The crop app writes its output where asked and returns; then the caption screen posts the caption. */
	private void cropAndCaption(MapActivity map, Uri picked, byte[] croppedImage, String caption) throws Exception {
		// Takes the crop request off the started-for-result queue, so that the next entry is the
		// caption screen request.
		IntentForResult crop = shadowOf(map).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		// The crop intent's data must be exactly the picked URI, and 1024 is the output width the
		// map asks for.
		assertEquals(1024, crop.intent.getIntExtra("outputX", 0));
		// The crop app writes to EXTRA_OUTPUT, so the test writes croppedImage there itself;
		// passing bytes that are not an image is how the retry test makes the upload fail.
		File output = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		output.getParentFile().mkdirs();
		Files.write(output.toPath(), croppedImage);
		// An empty result intent is enough, because the output location was already fixed in the
		// request.
		shadowOf(map).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The caption screen request does not follow the crop result at once, so the helper waits
		// for it before taking it.
		waitFor(() -> shadowOf(map).peekNextStartedActivityForResult() != null);
		IntentForResult captionScreen = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(PomUploadActivity.class.getName(), captionScreen.intent.getComponent().getClassName());
		// Built from the exact intent the map sent, so whatever extras it carries reach
		// PomUploadActivity.
		PomUploadActivity pom = Robolectric.buildActivity(PomUploadActivity.class, captionScreen.intent).setup().get();
		((EditText) pom.findViewById(R.id.pom_upload_et_caption)).setText(caption);
		pom.findViewById(R.id.profile_screen_done_layout).performClick();
		// Tapping done must finish the caption screen; its result code and intent are then
		// delivered to the map as the answer to the caption request.
		assertTrue(pom.isFinishing());
		shadowOf(map).receiveResult(captionScreen.intent, shadowOf(pom).getResultCode(), shadowOf(pom).getResultIntent());
	}

	/**
	 * Asks the server for the latest posted pictures; the tests use the array's length to wait for
	 * an upload or to rule one out.
	 */
	private static JSONArray latestOnServer() throws Exception {
		return call("webservice.example/Sqinsh_Webservice/index.php/webservice", "method", "getLatestPictureOfMoments").getJSONArray("result");
	}

	@Test
	public void pickedCroppedAndCaptionedPictureIsUploadedAndShownInThePictureBar() throws Exception {
		MapActivity map = openMap();
		map.findViewById(R.id.map_screen_image_view_pom_capture).performClick();
		IntentForResult chooser = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		File picked = inGallery("beach.jpg");
		shadowOf(map).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		cropAndCaption(map, Uri.fromFile(picked), jpeg(), "  Sunset at the beach ");

		// Both the server entry and progress 100 on the capture button must be seen before the
		// assertions run.
		waitFor(() -> latestOnServer().length() == 1 && ((CircularProgressButton) map.findViewById(R.id.map_screen_image_view_pom_capture)).getProgress() == 100);
		JSONObject onServer = latestOnServer().getJSONObject(0);
		// The caption was typed with spaces around it; the server holds it trimmed.
		assertEquals("Sunset at the beach", onServer.getString("pom_caption"));
		assertEquals(ME, onServer.getString("hardware_id"));
		assertEquals(48.25, onServer.getDouble("pom_latitude"), 1e-6);
		assertEquals(16.5, onServer.getDouble("pom_longitude"), 1e-6);
		// At least one progress broadcast must carry a value strictly between 1 and 99, sent as a
		// string extra, so progress was reported during the upload and not only at its start and
		// end.
		assertTrue(announced.stream().map(i -> Integer.valueOf(i.getStringExtra("value"))).anyMatch(progress -> progress > 1 && progress < 99));

		HListView bar = (HListView) map.findViewById(R.id.picture_listview);
		// The bar's first child holds the rows; the test waits for exactly one row whose image has
		// a drawable, because the image is filled in after the row appears.
		ViewGroup rows = (ViewGroup) bar.getChildAt(0);
		waitFor(() -> rows.getChildCount() == 1 && ((ImageView) rows.getChildAt(0).findViewById(R.id.mapview_iv_picture_bar)).getDrawable() != null);
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_picture_bar_layout).getVisibility());
	}

	/** The device's media store: answers the file path of every picture it is asked about, and scans the files it is given. */
	public static class Media extends ContentProvider {
		/**
		 * path is what every query answers in the DATA column; scanned keeps the arg of the last
		 * call, which the retry test reads as the camera's output file. Both are static so the
		 * test can set and read them without a provider instance.
		 */
		static String path, scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Records the argument and answers a fixed content URI under EXTRA_STREAM, whatever
			// method was asked for.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/99"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Always one row with one DATA column, whatever the URI, projection or selection; if
			// path was never set, the row holds null.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void placeOfAGeotaggedGalleryPictureGoesWithItsUpload() throws Exception {
		File picked = inGallery("harbour.jpg");
		ExifInterface exif = new ExifInterface(picked.getPath());
		// EXIF GPS values are degree, minute and second rationals: 33/1,52/1,0/1 with ref S gives
		// -(33 + 52/60) = -33.8667, and 151/1,12/1,0/1 with ref E gives 151 + 12/60 = 151.2, the
		// values asserted at the end.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "33/1,52/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "151/1,12/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		// Every query to Media answers this path, so the content URI picked below leads back to
		// the original file with its EXIF.
		Media.path = picked.getPath();
		Robolectric.buildContentProvider(Media.class).create("media");
		MapActivity map = openMap();
		map.findViewById(R.id.map_screen_image_view_pom_capture).performClick();
		IntentForResult chooser = shadowOf(map).getNextStartedActivityForResult();
		Uri uri = Uri.parse("content://media/external/images/media/12");
		shadowOf(map).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Crop apps drop the picture's metadata: the cropped copy has no place of its own.
		cropAndCaption(map, uri, jpeg(), "Harbour");

		waitFor(() -> latestOnServer().length() == 1);
		JSONObject onServer = latestOnServer().getJSONObject(0);
		// The device itself is at 48.25, 16.5, so these values show the place came from the picked
		// picture's EXIF, not from the device or the cropped copy.
		assertEquals(-33.8667, onServer.getDouble("pom_latitude"), 1e-3);
		assertEquals(151.2, onServer.getDouble("pom_longitude"), 1e-3);
	}

	@Test
	public void refusedUploadOfATakenPictureOffersRetryThatSendsItAgain() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// With a camera app registered for IMAGE_CAPTURE, the chooser offers a take-picture intent
		// as its first initial intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Media must exist before the map is opened, so that its call records where the taken
		// picture is to go.
		Robolectric.buildContentProvider(Media.class).create("media");
		MapActivity map = openMap();
		map.findViewById(R.id.map_screen_image_view_pom_capture).performClick();
		IntentForResult chooser = shadowOf(map).getNextStartedActivityForResult();
		Intent takePicture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, takePicture.getAction());
		// Media.scanned holds the path the map passed to the provider's call; the test writes a
		// JPEG there itself, as a camera would.
		File photo = new File(Media.scanned);
		Files.write(photo.toPath(), jpeg());
		// A null result intent carries no picked URI, unlike the gallery tests; the crop request
		// must then name the photo file, as checked next.
		shadowOf(map).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		// Bytes that are not an image, as the cropped output, make the upload fail.
		cropAndCaption(map, Uri.fromFile(photo), "not a picture".getBytes(), "Party");
		// The taken photo must be deleted once it has been cropped.
		assertFalse(photo.exists());

		CircularProgressButton button = (CircularProgressButton) map.findViewById(R.id.map_screen_image_view_pom_capture);
		// Progress -1 is the button's failure state, the same value the notification test expects.
		waitFor(() -> button.getProgress() == -1);
		assertNotNull(findText(map.getWindow().getDecorView(), "Failed to upload picture of the moment."));
		Button retry = (Button) findText(map.getWindow().getDecorView(), "Retry");
		// The failed attempt left nothing on the server.
		assertEquals(0, latestOnServer().length());
		// The private upload thread is joined through reflection so that the first attempt has
		// fully ended before retry is tapped and the two failures are counted apart.
		Field upload = POMHandler.class.getDeclaredField("mUploadPOMThread");
		upload.setAccessible(true);
		((Thread) upload.get(POMHandler.getInstance(app))).join();
		retry.performClick();
		// Two failure broadcasts are expected: one from the first attempt and one from the retry.
		waitFor(() -> announced.stream().filter(i -> POMHandler.sqinsh_pom_upload_failed_message.equals(i.getAction())).count() == 2);
		Intent again = announced.get(announced.size() - 1);
		assertEquals("Party", again.getStringExtra("caption"));
		// The newest failure carries the caption and, in value, the cropped file's path, showing
		// that the retry resent the same file and caption.
		assertTrue(again.getStringExtra("value").endsWith("cropped_image_pom.JPEG"));
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given text exactly,
	 * answering null when none does; a Button is a TextView, so buttons are found by their label.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aFailureOpenedFromItsNotificationIsShownOnceNotAtEveryResume() throws Exception {
		// An intent shaped like the failure broadcast but aimed at MapActivity, as opening the
		// failure notification would deliver it.
		Intent fromNotification = new Intent(app, MapActivity.class).setAction(POMHandler.sqinsh_pom_upload_failed_message)
				.putExtra("value", "/data/cropped_image_pom.JPEG").putExtra("caption", "Party");
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, fromNotification).setup();
		CircularProgressButton button = (CircularProgressButton) controller.get().findViewById(R.id.map_screen_image_view_pom_capture);
		// Opening from the failure puts the button in its failed state.
		assertEquals(-1, button.getProgress());
		// Back after picking a new picture, whose upload is under way.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("POMprogress", 40).commit();
		controller.pause().resume();
		// 40 rather than -1 shows that the failure from the launch intent is not applied again on
		// each resume.
		assertEquals(40, button.getProgress());
		controller.pause().stop().destroy();
	}
}
