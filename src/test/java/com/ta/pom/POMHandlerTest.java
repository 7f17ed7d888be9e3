/*
 * Robolectric test of the latest-pictures list that POMHandler keeps on the device. A real JPEG
 * upload succeeds. Then a text file named .jpg fails and raises the upload-failed local broadcast,
 * and the list still holds only the first picture. The background upload thread is read by
 * reflection and joined after each step, so one upload never overlaps the next. Finally the static
 * singleton is cleared, so the list has to come from what the first handler stored.
 */
package com.ta.pom;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ta.sqinsh.AppTestBase;
import com.ta.utilities.DataStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class POMHandlerTest extends AppTestBase {

	@Test
	public void latestPicturesAreKeptOnTheDeviceThroughAFailedUploadAndARestart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		service("method", "reg_user", "device_id", ME, "username", "Me");
		DataStore.mMyHardwareId = ME;
		// Counts upload-failed broadcasts; the receiver is registered before any upload so none is
		// missed.
		AtomicInteger failures = new AtomicInteger();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				failures.incrementAndGet();
			}
		}, new IntentFilter(POMHandler.sqinsh_pom_upload_failed_message));
		File picture = new File(app.getFilesDir(), "moment.jpg");
		// A blank 300 by 200 JPEG, a valid picture for the first upload.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		POMHandler.getInstance(app).uploadPOM(picture.getPath(), "First");
		// Waits for the list to show the picture, then for the upload thread itself to end.
		waitFor(() -> POMHandler.getInstance(app).getLatestPOMDetails().length() == 1);
		uploadThread().join();

		File notAPicture = new File(app.getFilesDir(), "notes.jpg");
		Files.writeString(notAPicture.toPath(), "not a picture");
		POMHandler.getInstance(app).uploadPOM(notAPicture.getPath(), "Second");
		waitFor(() -> failures.get() == 1);
		uploadThread().join();
		// The failed upload adds nothing to the list.
		assertEquals(1, POMHandler.getInstance(app).getLatestPOMDetails().length());

		// The app starts again with the server out of reach: the list comes from the device.
		Field instance = POMHandler.class.getDeclaredField("mPOMHandler");
		instance.setAccessible(true);
		// Clearing the static instance makes the next getInstance build a new handler, as a new
		// process would.
		instance.set(null, null);
		assertEquals("First", POMHandler.getInstance(app).getLatestPOMDetails().getJSONObject(0).getString("pom_caption"));
	}

	private static Thread uploadThread() throws Exception {
		// The thread belongs to the current instance, so it is read before that instance is
		// cleared.
		Field thread = POMHandler.class.getDeclaredField("mUploadPOMThread");
		thread.setAccessible(true);
		return (Thread) thread.get(POMHandler.getInstance(RuntimeEnvironment.getApplication()));
	}
}
