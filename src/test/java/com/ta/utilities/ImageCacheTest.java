package com.ta.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ta.sqinsh.AppTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImageCacheTest extends AppTestBase {

	@Test
	public void imagesNotReadForAWeekAreDroppedWithTheirFilesOnTheNextStart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ImageCache.getInstance(app);
		File dir = app.getDir(ImageCache.IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		String[] urls = { "http://webservice.example/uploads/p1_300_300.jpg", "http://webservice.example/uploads/p2_300_300.jpg",
				"http://webservice.example/uploads/p3_300_300.jpg" };
		int[] daysSinceRead = { 8, 6, 8 };
		File[] files = new File[urls.length];
		for (int i = 0; i < urls.length; i++) {
			files[i] = new File(dir, "image" + i + ".jpg");
			ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", files[i]);
			ImageCache.updateDownloadedList(urls[i], files[i].getName());
			Date lastRead = new Date(System.currentTimeMillis() - daysSinceRead[i] * 24L * 3600 * 1000);
			ImageCache.checkUrlInDownloadedList(urls[i]).put("LastAccessTime", new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss").format(lastRead));
		}
		ImageCache.saveDownloadedImageList();
		// Reading an image now keeps it, however old its download.
		assertNotNull(ImageCache.getImage(urls[2]));

		ImageCache.destroyInstance();
		ImageCache.getInstance(app);
		assertNull(ImageCache.checkUrlInDownloadedList(urls[0]));
		assertFalse(files[0].exists());
		assertNotNull(ImageCache.checkUrlInDownloadedList(urls[1]));
		assertTrue(files[1].exists());
		assertNotNull(ImageCache.checkUrlInDownloadedList(urls[2]));
		assertEquals(2, ImageCache.getDownloadedImagesList().size());
	}
}
