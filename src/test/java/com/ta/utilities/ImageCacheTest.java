/*
 * Tests how the image caches expire entries on start-up, and how marker images are downloaded.
 * Files are written into a cache's private folder and registered with updateDownloadedList. Their
 * LastAccessTime entries are then backdated and the list is saved. destroyInstance followed by
 * getInstance makes the cache start again, and it must drop the old entries and delete their
 * files. The second test serves a PNG through a file URI with no extension and polls isDownloading
 * until the download ends.
 */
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
import java.lang.ref.WeakReference;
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
		// Days since each image was read: 8 and 8 are over a week and 6 is not, so the first goes
		// while the third is saved by the read below.
		int[] daysSinceRead = { 8, 6, 8 };
		File[] files = new File[urls.length];
		for (int i = 0; i < urls.length; i++) {
			files[i] = new File(dir, "image" + i + ".jpg");
			ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", files[i]);
			ImageCache.updateDownloadedList(urls[i], files[i].getName());
			Date lastRead = new Date(System.currentTimeMillis() - daysSinceRead[i] * 24L * 3600 * 1000);
			// The test relies on the entry returned by checkUrlInDownloadedList being the one the
			// cache keeps, so the backdated time is what saveDownloadedImageList writes.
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
		// Two of three remain: the image unread for 8 days went with its file, the 6-day one
		// stayed, and the one read just now stayed despite its 8 days.
		assertEquals(2, ImageCache.getDownloadedImagesList().size());

		// Map markers: a dropped image takes its framed markers with it.
		MarkerImageCache.getInstance(app);
		File original = new File(app.getDir(MarkerImageCache.IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE), "marker.jpg");
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", original);
		MarkerImageCache.updateDownloadedList(urls[0], original.getName());
		assertNotNull(MarkerImageCache.getImage(urls[0], MarkerImageCache.IMAGE_TYPE.IMAGE_TYPE_FRIEND));
		// The framed friend marker is written beside the original, named by the original's file
		// name with FRIEND_IMAGE_FILE_PREFIX appended.
		File framed = new File(original.getParent(), "marker" + MarkerImageCache.FRIEND_IMAGE_FILE_PREFIX);
		assertTrue(framed.exists());
		// Date(0) makes the entry far older than a week, so the next start must delete both the
		// original and its framed copy.
		MarkerImageCache.checkUrlInDownloadedList(urls[0]).put("LastAccessTime", new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss").format(new Date(0)));
		MarkerImageCache.saveDownloadedImageList();
		MarkerImageCache.destroyInstance();
		MarkerImageCache.getInstance(app);
		assertFalse(original.exists());
		assertFalse(framed.exists());
	}

	@Test
	public void aMarkerImageWhoseAddressHasNoExtensionIsDownloaded() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File avatar = new File(app.getCacheDir(), "avatar");
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", avatar);
		// A file URI whose last segment has no extension, the case the test name covers.
		String url = avatar.toURI().toString();
		MarkerImageCache.getInstance(app);
		// An empty listener; the test checks the outcome through getImage, not through the
		// callback.
		MarkerImageCache.callback = new WeakReference<MarkerImageCacheInterface>(downloaded -> { });
		// Nothing is cached yet, so the first call gives null and the download runs; once
		// isDownloading clears, the same call must return the image.
		assertNull(MarkerImageCache.getImage(url, MarkerImageCache.IMAGE_TYPE.IMAGE_TYPE_FRIEND));
		waitFor(() -> !MarkerImageCache.isDownloading);
		assertNotNull(MarkerImageCache.getImage(url, MarkerImageCache.IMAGE_TYPE.IMAGE_TYPE_FRIEND));
	}
}
