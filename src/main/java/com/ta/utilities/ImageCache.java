/*
 * Keeps a disk cache of images keyed by URL, with a serialized list of entries that records each
 * URL, its file name in the private cache folder and its last access time. getInstance loads that
 * list and removes entries older than seven days. getImage then either decodes a cached file, or
 * queues the URL, starts a background DownloadTask and returns null meanwhile.
 * updateDownloadedList adds an entry once a file is stored, and downloadComplete passes the URL to
 * the registered callback. All state is static and shared, guarded by the ImageCacheSync monitor,
 * and a Context must be set through getInstance before any method touches the disk.
 */
package com.ta.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ImageCache {

	/**
	 * Monitor shared by the methods that read or change the two lists or the download task; taking
	 * it twice on one thread is allowed because Java monitors are reentrant.
	 */
	public static final String ImageCacheSync = "ImageCacheSync";
	/**
	 * In-memory copy of the saved entries, each a map from URL_TAG, IMAGE_NAME_TAG and
	 * LAST_ACCESS_TIME_TAG to strings; it is written to IMAGE_CACHE_PLIST after additions, access
	 * updates and expiry.
	 */
	static ArrayList<HashMap<String, String>> downloadedImagesList = new ArrayList<HashMap<String, String>>();
	/**
	 * URLs requested by getImage but not yet found in the cache; getImage adds a URL only when it
	 * is not already queued, and stopImageDownload empties it.
	 */
	static ArrayList<String> downloadingList = new ArrayList<String>();
	private static final String URL_TAG = "id";
	private static final String IMAGE_NAME_TAG = "ImageName";
	private static final String LAST_ACCESS_TIME_TAG = "LastAccessTime";
	public static final String IMAGE_CACHE_FOLDER = "ImageCache";
	public static final String CLEAR_CACHE_TIME_TAG = "ClearCacheTime";
	private static final String IMAGE_CACHE_PLIST = "ImageCacheList.plist";
	private static ImageCache uniqInstance = null;
	static Context context = null;
	public static boolean isDownloading = false;
	public static ImageCacheInterface callback = null;
	/**
	 * Single background download task; triggerDownload replaces it only when it is null or
	 * cancelled.
	 */
	private static DownloadTask ThumbnailDownloadThread = null;
	
	// hours
	private static int CLEAR_IMAGE_CACHE_FREQUENCY = 168; 
	

	private ImageCache() {

	}

	/**
	 * A null argument keeps the previously stored context, so the first call must pass a non-null
	 * one or the disk reads below fail. Load or expiry failures are only printed and the instance
	 * is still created, keeping whatever list was in place.
	 */
	public synchronized static ImageCache getInstance(Context cont) {

		if (cont != null)
			context = cont;

		if (uniqInstance == null) {
			try {
				// load the saved image list and drop stale entries
				synchronized (ImageCacheSync) {
					downloadedImagesList = getDownloadedImagesList();
					// Runs after the load so expiry works on the entries just read; it also
					// rewrites the plist without the removed ones.
					clearCache(CLEAR_IMAGE_CACHE_FREQUENCY);
				}
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			uniqInstance = new ImageCache();
		}
		return uniqInstance;
	}

	/**
	 * Clears only the in-memory list; cached files and the plist stay on disk, so the next
	 * getInstance reloads them.
	 */
	public synchronized static void destroyInstance() {
		uniqInstance = null;
		synchronized (ImageCacheSync) {
			downloadedImagesList.clear();
		}
	}

	/**
	 * Returns the decoded bitmap on a hit, or null on a miss, on an empty or null URL, or when
	 * decoding runs out of memory. A hit refreshes the entry's access time and saves the whole
	 * list; a miss queues the URL once and makes sure a download task is running.
	 */
	public static Bitmap getImage(String imageUrl){
		HashMap<String, String> pDownloadedItem=null;
		
		Bitmap bitmap = null;
		synchronized (ImageCacheSync) {
			if(imageUrl == null || imageUrl.isEmpty()){
				return bitmap;
			}
			
			if (downloadedImagesList!=null && downloadedImagesList.size() > 0) {
				pDownloadedItem = checkUrlInDownloadedList(imageUrl);
				}
			if (pDownloadedItem != null) {
				String pImageFileName = pDownloadedItem.get(IMAGE_NAME_TAG);
				try {
					// update last access time if image exists
					updateLastAccessTime(imageUrl);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// get bitmap
				try{
					// OutOfMemoryError is swallowed here, so the caller just sees null.
					bitmap = getImageFromDownloadedPath(pImageFileName);
				}catch(OutOfMemoryError e){
				}
			}else{
				// checkUrlIsInDownloadingList also moves an already queued URL to the end of the
				// queue, so a repeat request is not added twice.
				if(!checkUrlIsInDownloadingList(imageUrl) && imageUrl!=null){
					// call urls thread if not available
					synchronized (ImageCacheSync) {
						downloadingList.add(imageUrl);
					}
					triggerDownload();
				}
			}
			
		}
		
		return bitmap;
		
	}


	/**
	 * Reads the list written by saveDownloadedImageList with Java serialization, or returns an
	 * empty list when no file exists yet; a damaged file surfaces as one of the declared
	 * exceptions.
	 */
	public synchronized static ArrayList<HashMap<String, String>> getDownloadedImagesList()
			throws StreamCorruptedException, IOException,
			ClassNotFoundException {

		ArrayList<HashMap<String, String>> pImageURLList;
		File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		File file = new File(dir.getAbsolutePath() + File.separator
				+ IMAGE_CACHE_PLIST);
		if (file.exists()) {
			FileInputStream f = new FileInputStream(file);
			try {
				ObjectInputStream s = new ObjectInputStream(f);
				pImageURLList = (ArrayList<HashMap<String, String>>) s.readObject();
				s.close();
			} finally {
				f.close();
			}
		} else {
			pImageURLList = new ArrayList<HashMap<String, String>>();
		}
		return pImageURLList;
	}

	/**
	 * Deletes and recreates the plist, then serializes the whole list into it, so each save is one
	 * full write of every entry.
	 */
	public static void saveDownloadedImageList() throws IOException {
		// the array list is written to file
		synchronized (ImageCacheSync) {

			if (downloadedImagesList != null) {
				File dir = context.getDir(IMAGE_CACHE_FOLDER,
						Context.MODE_PRIVATE);
				File file = new File(dir.getAbsolutePath() + File.separator
						+ IMAGE_CACHE_PLIST);
				if (file.exists()) {
					file.delete();
				}

				file.createNewFile();
				FileOutputStream f = new FileOutputStream(file);
				try {
					ObjectOutputStream s = new ObjectOutputStream(f);
					s.writeObject(downloadedImagesList);
					s.close();
				} finally {
					f.close();
				}
			}
		}
	}

	/**
	 * Updates the last access time of the cached entry for the given url
	 * 
	 * @param pUrl
	 * @throws IOException
	 */
	private static void updateLastAccessTime(String pUrl) throws IOException {
		synchronized (ImageCacheSync) {

			for (int nIndex = 0; nIndex < downloadedImagesList.size(); nIndex++) {
				HashMap<String, String> pDict = downloadedImagesList
						.get(nIndex);
				String pImageUrl = pDict.get(URL_TAG);
				if (pImageUrl.compareTo(pUrl) == 0) {
					// Written with the same pattern that clearCache parses, so the two must change
					// together.
					pDict.put(LAST_ACCESS_TIME_TAG, getCurrentDateandTime());
					downloadedImagesList.set(nIndex, pDict);
					break;
				}
			}
		}
		saveDownloadedImageList();
	}

	/**
	 * Linear search by exact URL match that returns the stored map itself, so callers can edit or
	 * remove it. A null argument returns null, and a scanned entry whose URL is null also ends the
	 * search with null.
	 */
	public static HashMap<String, String> checkUrlInDownloadedList(
			String pImageUrl) {

		HashMap<String, String> pDownloadedItem = null;

		synchronized (ImageCacheSync) {
			if (downloadedImagesList != null && pImageUrl != null) {

				// checking if url already there in cache
				for (int nIndex = 0; nIndex < downloadedImagesList.size(); nIndex++) {

					pDownloadedItem = downloadedImagesList.get(nIndex);
					if (pDownloadedItem != null) {
						String pDownloadedUrl = pDownloadedItem.get(URL_TAG);

						if (pDownloadedUrl == null) {
							return null;
						} else if (pDownloadedUrl.compareTo(pImageUrl) == 0) {
							return pDownloadedItem;
						}
					}

				}
			}
		}

		return null;
	}

	/**
	 * Decodes the cached file at full size; returns null if decoding fails or memory runs out.
	 */
	private static Bitmap getImageFromDownloadedPath(String pFileName) {
		Bitmap bitmapImage;
		File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		String fullFilePath = dir.getAbsolutePath() + File.separator
				+ pFileName;
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false;
		bfOptions.inPurgeable = true;
		bfOptions.inInputShareable = true;
		bfOptions.inTempStorage = new byte[16 * 1024];
		// The first pass reads only the image header; the second, with inJustDecodeBounds false
		// and inSampleSize 1, decodes every pixel.
		bfOptions.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(fullFilePath, bfOptions);
			bfOptions.inSampleSize = 1;
			bfOptions.inJustDecodeBounds = false;
			bitmapImage = BitmapFactory.decodeFile(fullFilePath, bfOptions);
		} catch (OutOfMemoryError e) {
			System.gc();
			bitmapImage = null;
		}
		return bitmapImage;
	}

	/**
	 * Returns true when the URL is already queued and, as a side effect, moves it to the end of
	 * the queue; an empty queue returns false at once.
	 */
	private static boolean checkUrlIsInDownloadingList(String pImageUrl) {
		synchronized (ImageCacheSync) {
			// checking if url already there in downloading list; if so, move it to the end
			for (int nIndex = 0; nIndex < downloadingList.size(); nIndex++) {

				if (downloadingList.contains(pImageUrl)) {
					downloadingList.remove(pImageUrl);
					downloadingList.add(pImageUrl);

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing if no task was ever started; otherwise empties the queue and cancels the task
	 * with interruption allowed, which lets triggerDownload start a fresh one later.
	 */
	public static void stopImageDownload() {
		synchronized (ImageCacheSync) {
			if (ThumbnailDownloadThread != null) {
					downloadingList.clear();
					ThumbnailDownloadThread.cancel(true);
			}
		}
	}

	/**
	 * Creates a new task only when none exists or the previous one was cancelled, and runs it on
	 * the shared AsyncTask thread pool.
	 */
	public static void triggerDownload() {
		synchronized (ImageCacheSync) {
			if (ThumbnailDownloadThread == null) {
				ThumbnailDownloadThread = new DownloadTask();
				ThumbnailDownloadThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

			} else if (ThumbnailDownloadThread.isCancelled()) {
				ThumbnailDownloadThread = new DownloadTask();
				ThumbnailDownloadThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		}
	}

	private static String getCurrentDateandTime() {
		Calendar currentDate = Calendar.getInstance();
		// The month is a short name from the default locale, so stored times parse back only under
		// a locale whose month names match.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");
		String dateNow = formatter.format(currentDate.getTime());
		return dateNow;
	}

	/**
	 * Appends a new entry stamped with the current time and saves the list; entries with the same
	 * URL are not merged.
	 */
	public static void updateDownloadedList(String pUrl, String pFileName) {
		synchronized (ImageCacheSync) {
			HashMap<String, String> pDict = new HashMap<String, String>();
			pDict.put(URL_TAG, pUrl);
			pDict.put(IMAGE_NAME_TAG, pFileName);
			pDict.put(LAST_ACCESS_TIME_TAG, getCurrentDateandTime());
			downloadedImagesList.add(pDict);

			try {
				saveDownloadedImageList();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Deletes children before their directory, because File.delete fails on a non-empty directory.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();

	}

	/**
	 * Deleting the folder also removes the plist, so the cleared list is not saved again here.
	 */
	public static void removeImageCacheDirectory() {
		File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		if (dir.exists()) {
			DeleteRecursive(dir);
			downloadedImagesList.clear();
		}
	}

	/**
	 * Example: a dHours of 168 gives the moment seven days before now.
	 */
	private static Calendar dateWithHoursBeforeNow(int dHours) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, (dHours * (-1)));
		return cal;
	}

	private static void removeItemFromPath(String pFileName) {
		File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		File file = new File(dir.getAbsolutePath() + File.separator
				+ pFileName);
		if (file.exists()) {
			file.delete();
		}

	}

	/**
	 * Zero hours wipes the whole cache folder; otherwise entries last accessed before now minus
	 * nTimeInHours are removed from disk and list, and the list is then saved. Example: with 168,
	 * an entry last accessed eight days ago is removed and one from yesterday is kept. An
	 * unparsable access time throws ParseException.
	 */
	public synchronized static void clearCache(int nTimeInHours)
			throws ParseException, IOException {

		synchronized (ImageCacheSync) {
			if (nTimeInHours == 0) {
				removeImageCacheDirectory();
			} else {
				Calendar pBeforedate = dateWithHoursBeforeNow(nTimeInHours);

				if (downloadedImagesList != null) {
					// URLs are collected first and removed in a second loop, so the list is not
					// shrunk while it is being indexed.
					ArrayList<String> objRemoveList = new ArrayList<String>();
					for (int nIndex = 0; nIndex < downloadedImagesList.size(); nIndex++) {
						HashMap<String, String> pDict = downloadedImagesList
								.get(nIndex);
						if (pDict != null) {
							String pLastAccesstime = pDict
									.get(LAST_ACCESS_TIME_TAG);
							Calendar lastAccessTime = Calendar.getInstance();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");
							lastAccessTime.setTime(sdf
									.parse(pLastAccesstime));
							if (lastAccessTime.before(pBeforedate))
							{
								// mark object for removal from array
								String url = pDict.get(URL_TAG);
								objRemoveList.add(url);
							}
						}
					}

					for (int nIdx = 0; nIdx < objRemoveList.size(); nIdx++) {
						String url = objRemoveList.get(nIdx);
						if (downloadedImagesList.size() > 0) {
							HashMap<String, String> pDownloadedItem = checkUrlInDownloadedList(url);
							removeItemFromPath(pDownloadedItem
									.get(IMAGE_NAME_TAG));
							downloadedImagesList.remove(pDownloadedItem);
						}
					}
				}

				saveDownloadedImageList();
			}
		}
	}

	  /**
	   * Forwards the finished URL to the registered callback while holding the shared monitor;
	   * with no callback set, the call does nothing.
	   */
	  public static void downloadComplete(String url) {
	    synchronized(ImageCacheSync) {
	      if (callback != null) {
	        callback.onImageDownloadComplete(url);
	      }
	    }
	  }

}
