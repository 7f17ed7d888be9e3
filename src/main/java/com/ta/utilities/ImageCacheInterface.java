/*
 * Callback that ImageCache.downloadComplete invokes with a finished image's URL.
 */
package com.ta.utilities;

public interface ImageCacheInterface {

	public void onImageDownloadComplete(String pImageUrl);
}
