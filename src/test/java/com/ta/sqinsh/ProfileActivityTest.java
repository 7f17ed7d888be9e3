/*
 * Drives ProfileActivity for a user known both to the server and locally. It checks that a new
 * name and a cropped picture are uploaded, that a blank name is refused and the old one restored,
 * and that a failed update can be retried. The @Before method registers the user before building
 * the activity, so the screen always opens with the name Me, and me() reads the user back from the
 * server for each check.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.ta.utilities.DataStore;
import com.ta.utilities.RoundedAvatarDrawable;
import com.ta.stubs.webservice.WebServiceStub;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileActivityTest extends AppTestBase {

	private ProfileActivity profile;

	@Before
	public void registeredUser() throws Exception {
		service("method", "reg_user", "device_id", ME, "username", "Me");
		// The local details use the same name as the server, so the first assertion holds
		// whichever source the screen reads.
		DataStore.saveUserDetailstoSharedPreference(RuntimeEnvironment.getApplication(), "Me", "", "1");
		profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
	}

	private static JSONObject me() throws Exception {
		// Fetches the server record anew on every call, so each assertion sees the state at that
		// moment.
		return service("method", "getUserDetails", "hardware_id", ME).getJSONArray("result").getJSONObject(0);
	}

	private EditText name() {
		return (EditText) profile.findViewById(R.id.player_name);
	}

	@Test
	public void newNameAndPictureReachTheServer() throws Exception {
		assertEquals("Me", name().getText().toString());
		// The gallery returns a picture, then the crop app writes its result where it was asked to.
		profile.findViewById(R.id.profile_image).performClick();
		Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A gallery content URI; the screen must answer it with a crop request, checked next.
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new File(output.getPath()).getParentFile().mkdirs();
		// A 512 by 512 PNG is written where the crop request asked; the screen then shows it as a
		// rounded avatar.
		ImageIO.write(new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// mCroppedImageFilePath becomes non-empty once the crop result has been handled, which is
		// not immediate, hence the wait.
		waitFor(() -> profile.mCroppedImageFilePath.length() > 0);
		assertTrue(((ImageView) profile.findViewById(R.id.profile_image)).getDrawable() instanceof RoundedAvatarDrawable);

		name().setText("New Me");
		profile.findViewById(R.id.profile_screen_done_layout).performClick();
		// The screen finishes only after the update, so once it is finishing the server can be
		// checked.
		waitFor(profile::isFinishing);
		assertEquals("New Me", me().getString("username"));
		// The server keeps the picture under an uploads URL, and DataStore holds that same URL.
		assertTrue(me().getString("profile_pic").startsWith("http://webservice.example/uploads/"));
		assertEquals(me().getString("profile_pic"), DataStore.mMyProfilePicUrl);
		assertEquals("New Me", DataStore.mMyUserName);
	}

	@Test
	public void blankNameIsRefusedAndTheOldOneComesBack() throws Exception {
		name().setText("  ");
		profile.findViewById(R.id.profile_screen_done_layout).performClick();
		// A blank name shows a plain alert, not the progress dialog, so no request was started.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(dialog instanceof ProgressDialog);
		assertEquals("Please enter Name", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the dialog's click handling before the name is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Me", name().getText().toString());
		assertEquals("Me", me().getString("username"));
		assertFalse(profile.isFinishing());
	}

	@Test
	public void failedUpdateOffersRetry() throws Exception {
		// With the stub reset, the user registered in setup is gone and the update fails;
		// registering again below lets the retry succeed.
		WebServiceStub.reset();
		name().setText("New Me");
		profile.findViewById(R.id.profile_screen_done_layout).performClick();
		// The progress dialog is replaced by the failure alert once the request has ended.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed to update profile", shadowOf(dialog).getMessage().toString());
		assertFalse(profile.isFinishing());

		service("method", "reg_user", "device_id", ME, "username", "Me");
		// The positive button retries with the name still typed in the field.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(profile::isFinishing);
		assertEquals("New Me", me().getString("username"));
	}
}
