/*
 * Background task that works through ImageCache.downloadingList until it is empty. Each pass
 * copies the list under ImageCache.ImageCacheSync, downloads every URL into a file with a random
 * UUID name in the private "ImageCache" directory, and records each success with
 * ImageCache.updateDownloadedList. Each success is also reported through publishProgress, which
 * calls ImageCache.downloadComplete on the UI thread. Completed and failed URLs are removed from
 * the shared list after each pass. The task then starts another pass, or cancels itself when
 * nothing is left. ImageCache.isDownloading is true for the task's lifetime.
 */
package com.ta.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class DownloadTask extends AsyncTask<Void, String, Void> {

	/**
	 * Static, so it is shared by every instance of this task. It collects the URLs finished or
	 * dropped during a pass until they are removed from the shared list.
	 */
	static ArrayList<String> pRemovedList = new ArrayList<String>();

	@Override
	protected void onPreExecute()
	{
		ImageCache.isDownloading = true;
	}

	@Override
	protected Void doInBackground(Void... unused){

		while(!isCancelled()) {
			try {
				this.startDownloading();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// URLs added to the shared list during a pass are still present here, so the loop runs
			// another pass for them.
			synchronized (ImageCache.ImageCacheSync) {
				if(pRemovedList.size() > 0) {
					// Clean all downloading files
					ImageCache.downloadingList.removeAll(pRemovedList);
					pRemovedList.clear();
				}
				if(ImageCache.downloadingList.size() > 0)
					continue;
				else {
					this.cancel(true);
					break;
				}
			}
		}
		return null;
	}

	protected void onProgressUpdate(String... url){
		ImageCache.downloadComplete(url[0]);
	}

	@Override
	protected void onPostExecute(Void unused){
		ImageCache.isDownloading = false;
	}

	// The task cancels itself when the list is empty, so onPostExecute does not run.
	@Override
	protected void onCancelled(){
		ImageCache.isDownloading = false;
	}

	private void createDirectory() {
		File dir = ImageCache.context.getDir("ImageCache",Context.MODE_PRIVATE);
		if (!dir.exists())
			dir.mkdir();
	}

	private String getUniqueFileName() {
		UUID idOne = UUID.randomUUID();
		return idOne.toString();
	}

	private String getFullFilePath(final String fileName) {
		File dir = ImageCache.context.getDir("ImageCache", Context.MODE_PRIVATE);
		return dir.getAbsolutePath() + File.separator + fileName;
	}

	private void startDownloading() throws IOException{
		String pUrl;
		ArrayList<String> pTempDownloadingArray = new ArrayList<String>();

		// Synchronize to retrive objects from common array downloadingArray
		synchronized (ImageCache.ImageCacheSync) {
			// Working from a copy lets other threads add URLs while downloads run without holding
			// the lock.
			pTempDownloadingArray.addAll(ImageCache.downloadingList);
		}

		while(pTempDownloadingArray.size() != 0 && !isCancelled()) {
			pUrl = pTempDownloadingArray.get(0);

			try {
				createDirectory();

				// Construct A unique file name for temp storage of downloaded files
				String [] fileNameParts = FilenameUtils.getName(pUrl).split("\\.");
				// The extension is the text after the last dot of the URL's file-name part.
				// Example: ".../photo.large.jpg" gives "jpg" and a file "<uuid>.jpg". A name with
				// no dot becomes the extension itself, for example "avatar" gives "<uuid>.avatar".
				String pFileName = getUniqueFileName()+"."+fileNameParts[fileNameParts.length-1];

				// Find The Absolute File Path to Store the Downloaded File
				String pngFilePath = getFullFilePath(pFileName);

				// Connect to Image Server
				URL url = new URL(pUrl);
				URLConnection ucon = url.openConnection();


				InputStream is = ucon.getInputStream();

				BufferedInputStream inputThumbnailImage = new BufferedInputStream(is);

				FileOutputStream outputThumbnailImage = null;
				try {
					outputThumbnailImage = new FileOutputStream(pngFilePath);

					byte[] data = new byte[1024];
					int nBytesReceived = 0;

					// Download the full image
					while ((nBytesReceived = inputThumbnailImage.read(data,0,data.length)) != -1 ) {

						// Cancelling mid-read stops writing, leaves a partial file and skips the
						// success block below.
						if(this.isCancelled()) {
							break;
						}
						// Writing data to a file
						outputThumbnailImage.write(data, 0, nBytesReceived); 
					}
				} finally {
					if(outputThumbnailImage != null)
						outputThumbnailImage.close();
					inputThumbnailImage.close();
				}

				// Success is recorded only for an uncancelled download, so ImageCache only learns
				// of files whose read loop ran to the end.
				if(!this.isCancelled()) {
					ImageCache.updateDownloadedList(pUrl, pFileName);
					pRemovedList.add(pUrl);
					pTempDownloadingArray.remove(pUrl);
					this.publishProgress(pUrl);
				}

			}
			catch (IOException e) {
				// An IOException drops the URL from this pass and marks it for removal, so it is
				// not retried unless it is added again.
				if(!this.isCancelled()) {
					pRemovedList.add(pUrl);
					pTempDownloadingArray.remove(pUrl);
				}
			}
		}
	}	
}
