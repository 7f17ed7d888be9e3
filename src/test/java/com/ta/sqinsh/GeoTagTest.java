/*
 * Checks that a latitude and longitude written to a JPEG by BaseActivity.MarkGeoTagImage come back
 * from getImageMetadata within 1e-5 degrees. Each place gets its own blank 40×40 JPEG.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The place of a picked picture is carried to its cropped copy as EXIF tags written with GPS.convert. */
public class GeoTagTest extends AppTestBase {

	@Test
	public void aGeoTagWrittenToAPictureReadsBackInEveryHemisphere() throws Exception {
		// The activity is only built, not set up, because the test calls just these two methods on
		// it.
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).get();
		// The places have southern-eastern, northern-western and small positive coordinates, so
		// each sign of each axis is written and read.
		double[][] places = { { -33.8688, 151.2093 }, { 40.7128, -74.006 }, { 0.5, 0.25 } };
		for (double[] place : places) {
			File picture = File.createTempFile("geo", ".jpg");
			ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
			activity.MarkGeoTagImage(picture.getPath(), new LatLng(place[0], place[1]));
			LatLng read = activity.getImageMetadata(picture.getPath());
			assertEquals(place[0], read.latitude, 1e-5);
			assertEquals(place[1], read.longitude, 1e-5);
		}
	}
}
