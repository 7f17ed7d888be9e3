/*
 * Keeps a disk cache of downloaded marker images and builds framed copies of them on demand.
 * getImage looks up a URL in an in-memory list that mirrors a serialized plist file. A hit
 * refreshes the entry's access time, rewrites the file and returns the decoded bitmap. A miss
 * queues the URL in downloadingList and starts a background MarkerDownloadTask, and
 * updateDownloadedList records each finished file. clearCache drops entries not accessed within a
 * given number of hours, along with their framed copies, and all this static state is guarded by
 * the ImageCacheSync lock behind a Context that getInstance must receive first.
 */
package com.ta.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;

import com.ta.sqinsh.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class MarkerImageCache {

	/**
	 * Selects which file getImage returns: the stored download itself, or a copy masked with one
	 * of the three frames and saved under its own suffix.
	 */
	public enum IMAGE_TYPE 
	{
		IMAGE_TYPE_ORIGINAL,
		IMAGE_TYPE_FRIEND,
		IMAGE_TYPE_NOT_FRIEND,
		IMAGE_TYPE_POM
	};
	
	private static final String IMAGE_NAME_TAG = "ImageName" ;
	private static final String LAST_ACCESS_TIME_TAG = "LastAccessTime";
	public static final String IMAGE_CACHE_FOLDER = "MarkerImageCache" ;
	/**
	 * Shared lock object for both lists and the plist file; nested synchronized blocks on it
	 * re-enter without blocking because Java monitors are reentrant.
	 */
	public static final String ImageCacheSync = "ImageCacheSync" ;
	
	private static final String IMAGE_CACHE_PLIST = "MarkerImageCacheList.plist" ;
	private static final String URL_TAG = "id" ;
	public static final String CLEAR_CACHE_TIME_TAG = "ClearCacheTime" ;

	/**
	 * These suffixes replace the stored file's extension for framed copies, e.g. abc.jpg becomes
	 * abc_friend.png.
	 */
	public static final String FRIEND_IMAGE_FILE_PREFIX = "_friend.png" ;
	public static final String NOT_FRIEND_IMAGE_FILE_PREFIX = "_not_friend.png" ;
	public static final String POM_IMAGE_FILE_PREFIX = "_pom.png" ;
	
	
	/**
	 * Each entry maps id to the image URL, ImageName to the file name in the cache folder and
	 * LastAccessTime to a timestamp in the yyyy/MMM/dd HH:mm:ss pattern.
	 */
	static ArrayList <HashMap<String,String>> downloadedImagesList = new ArrayList<HashMap<String,String>>() ;
	/**
	 * URLs waiting for the download task, with the most recently requested one moved to the end.
	 */
	static ArrayList<String> 	downloadingList = new ArrayList<String>() ;
	static Context context ;
	public static boolean isDownloading = false ;
	private static MarkerImageCache uniqInstance = null ;
	/**
	 * downloadComplete reads this reference, so it has to be assigned before that method runs.
	 */
	public static WeakReference<MarkerImageCacheInterface> callback = null ;
	private static MarkerDownloadTask ThumbnailDownloadThread = null ;

	private static Bitmap friendFrame = null ;
	private static Bitmap notFriendFrame = null ;
	private static Bitmap pomFrame = null ;
	
	private static int  CLEAR_IMAGE_CACHE_FREQUENCY = 168 ; //time in hours for one week

	/**
	 * A non-null Context replaces the stored one on every call, even after creation. On first use
	 * the plist is loaded and entries idle for more than a week are pruned; any read or parse
	 * failure is only printed and the instance is still created.
	 */
	public static synchronized MarkerImageCache getInstance(Context cont){
		if(cont != null)
		{
			context = cont ;
		}

		if(uniqInstance == null)
		{
			try {
				//Read The Old List .plist if exists
				synchronized (ImageCacheSync) {
					downloadedImagesList = getDownloadedImagesList() ;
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
			uniqInstance = new MarkerImageCache() ;
		}
		return uniqInstance ;
	}

	public static synchronized void destroyInstance()
	{
		uniqInstance = null ;
		synchronized (ImageCacheSync) {
			downloadedImagesList.clear() ;
		}
	}

	/**
	 * Decodes the three frame bitmaps once, relying on context having been set by getInstance.
	 */
	private MarkerImageCache(){
		friendFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_friend_frame);
		notFriendFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_not_friend_frame);
		pomFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_pom_frame);
	}
	
	/**
	 * Returns null for an empty URL, for a URL not yet cached, or when decoding runs out of
	 * memory. A miss adds the URL to the queue only if it is not already there, then calls
	 * triggerDownload, so callers ask again later to get the image.
	 */
	public static Bitmap getImage(String imageUrl,IMAGE_TYPE eImageType) {

		Bitmap bitmap = null;
		synchronized (ImageCacheSync) {
			if(imageUrl == null || imageUrl.isEmpty() == true){
				return bitmap ;
			}
			HashMap<String,String> pDownloadedItem = null ;
			if(downloadedImagesList != null && downloadedImagesList.size() > 0)
				pDownloadedItem = checkUrlInDownloadedList(imageUrl) ;

			if(pDownloadedItem != null){
				String pImageFileName = pDownloadedItem.get(IMAGE_NAME_TAG) ;

				//update Access time
				try {
					updateLastAccessTime(imageUrl) ;
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				try{
					bitmap = getImageFromDownloadedPath(pImageFileName,eImageType) ;
				}catch(OutOfMemoryError e){
					bitmap = null ;
				}
			}
			else{
				//add to run time Download list
				if(!checkUrlIsInDownloadingList(imageUrl) && imageUrl != null){
					synchronized (ImageCacheSync) {
						downloadingList.add(imageUrl) ;
					}
					// start Downloading Thread.
					triggerDownload() ;
				}
			}
		}
		return bitmap;
	}

	/**
	 * Reads the whole list back with Java deserialization; a missing file yields an empty list
	 * rather than null.
	 */
	public static synchronized ArrayList<HashMap<String, String>> getDownloadedImagesList() throws StreamCorruptedException, IOException, ClassNotFoundException{
		ArrayList<HashMap<String,String>> pImageURLList = null ;
		File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		File file = new File(dir.getAbsolutePath() + File.separator + IMAGE_CACHE_PLIST);
		if(file.exists() == true){
			FileInputStream fileInputStream = new FileInputStream(file );
			try {
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream );
				pImageURLList = (ArrayList) objectInputStream.readObject( );
				objectInputStream.close( );
			} finally {
				fileInputStream.close( );
			}
		}else{
			pImageURLList = new ArrayList<HashMap<String,String>>() ;
		}
		return pImageURLList ;
	}

	/**
	 * Replaces the plist with a fresh serialization of the full list, so every change to an entry
	 * costs a complete rewrite.
	 */
	public static void saveDownloadedImageList() throws IOException{

		synchronized (ImageCacheSync) {
			if(downloadedImagesList != null){

				File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
				File file = new File(dir.getAbsolutePath() + File.separator + IMAGE_CACHE_PLIST);

				if(file.exists( ))
					file.delete( );

				file.createNewFile( );

				FileOutputStream fileOutputStream = new FileOutputStream(file );
				try {
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream );
					objectOutputStream.writeObject(downloadedImagesList);
					objectOutputStream.close( );
				} finally {
					fileOutputStream.close( );
				}
			}
		}
	}

	/**
	 * Stamps the first entry matching the URL with the current time, then persists the list after
	 * the lock is released; set() stores back the same map it read.
	 */
	private static void updateLastAccessTime(String pUrl) throws IOException{
		synchronized (ImageCacheSync) {
			for(int nIndex = 0; nIndex < downloadedImagesList.size(); nIndex++){
				HashMap<String,String> pDict = downloadedImagesList.get(nIndex) ;
				String pImageUrl = pDict.get(URL_TAG) ;
				if(pImageUrl.compareTo(pUrl) == 0){
					pDict.put(LAST_ACCESS_TIME_TAG,getCurrentDateandTime()) ;
					downloadedImagesList.set(nIndex, pDict) ;
					break;
				}
			}
		}
		saveDownloadedImageList() ;
	}

	/**
	 * Linear scan by URL. An entry whose id is null ends the search at once with null, so entries
	 * after it are never checked.
	 */
	public static HashMap<String,String> checkUrlInDownloadedList(String pImageUrl){
		HashMap<String,String> pDownloadedItem = null ;
		synchronized (ImageCacheSync) {
			if(downloadedImagesList != null && pImageUrl != null){
				for(int nIndex = 0; nIndex < downloadedImagesList.size(); nIndex++){
					pDownloadedItem = downloadedImagesList.get(nIndex) ;
					if(pDownloadedItem != null){
						String pDownloadedUrl = pDownloadedItem.get(URL_TAG) ;
						if(pDownloadedUrl == null)
							return null ;
						if(pDownloadedUrl.compareTo(pImageUrl) == 0){
							return pDownloadedItem ;
						}
					}
				}
			}
			pDownloadedItem = null ;
		}
		return pDownloadedItem ;
	}

	/**
	 * Builds the variant name, e.g. stored name abc.jpg with IMAGE_TYPE_POM gives abc_pom.png,
	 * while IMAGE_TYPE_ORIGINAL keeps abc.jpg. A variant is made from the stored image only when
	 * its file is absent, so later calls just decode the saved PNG.
	 */
	private static Bitmap getImageFromDownloadedPath(String pFileName,IMAGE_TYPE eImageType) {
		Bitmap bitmapImage = null ;
		String fileName = pFileName;
		String	fullFilePath = "";
		String profileImagePath = "";

		switch (eImageType) {
		case IMAGE_TYPE_FRIEND:
			pFileName = FilenameUtils.getBaseName(pFileName) + FRIEND_IMAGE_FILE_PREFIX ;
			break;
		case IMAGE_TYPE_NOT_FRIEND:
			pFileName = FilenameUtils.getBaseName(pFileName) + NOT_FRIEND_IMAGE_FILE_PREFIX ;
			break;
		case IMAGE_TYPE_POM:
			pFileName = FilenameUtils.getBaseName(pFileName) + POM_IMAGE_FILE_PREFIX ;
			break;
		default:
			break;
		}
		File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		fullFilePath = dir.getAbsolutePath() + File.separator + pFileName ;
		profileImagePath = dir.getAbsolutePath() + File.separator + fileName ;
		
		File file = new File(fullFilePath);
		if(file.exists() == false)
		{
			// Create a marker bitmap and store it
			createMarkerBitmap(profileImagePath,fullFilePath, eImageType);
		}
		
		bitmapImage =  createBitmapFromFile(fullFilePath);
	
		return bitmapImage;
	}

	/**
	 * On a hit the URL is removed and re-appended so it sits at the end of the queue; returns
	 * false when the queue does not hold it.
	 */
	private static boolean checkUrlIsInDownloadingList(String pImageUrl) {
		synchronized ( ImageCacheSync) {
			for(int nIndex = 0; nIndex < downloadingList.size(); nIndex++){
				if(downloadingList.contains(pImageUrl)){
					downloadingList.remove(pImageUrl) ;
					downloadingList.add(pImageUrl) ;
					return true ;
				}
			}
		}
		return false ;
	}

	/**
	 * Clears the queue and cancels the running task with interruption; a cancelled task is
	 * replaced on the next triggerDownload.
	 */
	public static void stopImageDownload(){
		synchronized (ImageCacheSync) {
			if(ThumbnailDownloadThread != null){
				downloadingList.clear() ;
				ThumbnailDownloadThread.cancel(true) ;
			}
		}
	}

	/**
	 * A new task runs on the shared thread pool only when none exists or the last one was
	 * cancelled.
	 */
	public static void triggerDownload(){
		synchronized (ImageCacheSync) {
			if(ThumbnailDownloadThread == null) {
				ThumbnailDownloadThread = new MarkerDownloadTask();
				ThumbnailDownloadThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null ) ;
			}
			else if(ThumbnailDownloadThread.isCancelled()) {
				ThumbnailDownloadThread = new MarkerDownloadTask();
				ThumbnailDownloadThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null) ;
			}
		}
	}

	/**
	 * Uses the default locale and a 24-hour clock; clearCache parses with the same pattern, so
	 * stored timestamps must stay in this form.
	 */
	private static String getCurrentDateandTime(){
		Calendar currentDate = Calendar.getInstance(); 
		SimpleDateFormat formatter= new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");
		String dateNow = formatter.format(currentDate.getTime());
		return dateNow;
	}

	/**
	 * Appends a new entry without checking for an existing one for the same URL, then persists; a
	 * save failure is printed and the in-memory entry is kept.
	 */
	public static void updateDownloadedList(String pUrl, String pFileName) {
		synchronized (ImageCacheSync) {
			HashMap<String,String> pDict = new HashMap<String, String>() ;
			pDict.put(URL_TAG,pUrl) ;
			pDict.put(IMAGE_NAME_TAG,pFileName) ;
			pDict.put(LAST_ACCESS_TIME_TAG, getCurrentDateandTime()) ;
			downloadedImagesList.add(pDict) ;
			try {
				saveDownloadedImageList() ;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Deletes children first because File.delete removes a directory only when it is empty.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);
	    fileOrDirectory.delete();
	}

	/**
	 * Removes the plist together with the images, and empties the in-memory list to match.
	 */
	public static void removeImageCacheDirectory(){
		File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		if(dir.exists() == true){
			DeleteRecursive(dir) ;
			downloadedImagesList.clear() ;
		}
	}

	/**
	 * E.g. 168 gives the moment seven days before now.
	 */
	private static Calendar dateWithHoursBeforeNow(int dHours) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, (-1) * dHours);
		return cal;
	}

	/**
	 * Does nothing when the file is absent.
	 */
	private static void removeItemFromPath(String pFileName) {
		File dir = context.getDir(IMAGE_CACHE_FOLDER, Context.MODE_PRIVATE);
		File file = new File(dir.getAbsolutePath() + File.separator + pFileName);
		if(file.exists( ) == true)
			file.delete() ;
	}

	/*
	 * Removes images not accessed within the last nTimeInHours hours from the cache.
	 * If nTimeInHours == 0 the whole cache folder is deleted.
	 */
	public static synchronized void clearCache(int nTimeInHours) throws ParseException, IOException {
		// URLs are collected first and removed in a second pass so the index loop never walks a
		// shrinking list. A timestamp that does not match the pattern throws ParseException and
		// stops the prune before anything is removed or saved.
		synchronized (ImageCacheSync) {
			if (nTimeInHours == 0) {
				removeImageCacheDirectory() ;
			} else {
				Calendar pBeforedate = dateWithHoursBeforeNow(nTimeInHours);
				if (downloadedImagesList != null) {
					ArrayList<String> objRemoveList = new ArrayList<String>();
					for (int nIndex = 0; nIndex < downloadedImagesList.size(); nIndex++) {
						HashMap<String, String> pDict = downloadedImagesList.get(nIndex);
						if (pDict != null) {

							String pLastAccesstime = pDict.get(LAST_ACCESS_TIME_TAG);
							Calendar lastAccessTime = Calendar.getInstance();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");
							lastAccessTime.setTime(sdf.parse(pLastAccesstime));
							// With 168 hours, an entry last read eight days ago falls before the
							// cutoff and is removed; one read six days ago stays.
							if (lastAccessTime.before(pBeforedate)) {
								String url = pDict.get(URL_TAG);
								objRemoveList.add(url);
							}
						}
					}
					for (int nIdx = 0; nIdx < objRemoveList.size(); nIdx++) {
						String url = objRemoveList.get(nIdx);
						if(downloadedImagesList.size() > 0){
							HashMap<String,String> pDownloadedItem = checkUrlInDownloadedList(url) ;
							removeItemFromPath(pDownloadedItem.get(IMAGE_NAME_TAG)) ;
							// The framed markers made from it go with it.
							for (String pSuffix : new String[] { FRIEND_IMAGE_FILE_PREFIX, NOT_FRIEND_IMAGE_FILE_PREFIX, POM_IMAGE_FILE_PREFIX })
								removeItemFromPath(FilenameUtils.getBaseName(pDownloadedItem.get(IMAGE_NAME_TAG)) + pSuffix) ;
							// HashMap equality compares contents, so the first entry with
							// identical keys and values is the one dropped.
							downloadedImagesList.remove(pDownloadedItem) ;
						}
					}
				}
				// Saved even when nothing was pruned.
				saveDownloadedImageList() ;
			}
		}
	}
	
	/**
	 * Calls the listener while holding ImageCacheSync, so every other cache call blocks until the
	 * listener returns.
	 */
	public static void downloadComplete(String url)
	{
		synchronized (ImageCacheSync) {
			if(callback.get( ) != null) 
			{
				callback.get().onMarkerImageDownloadComplete(url);
			}
		}
	}

	/**
	 * Rounds the stored image, draws it into an ARGB_8888 bitmap sized by the drawable, masks it
	 * with the frame chosen by type and writes it as PNG; nothing is written if the stored image
	 * cannot be decoded. Android ignores the quality argument for PNG, which is lossless.
	 */
	private static void createMarkerBitmap(String profileImagePath,String fullFilePath, IMAGE_TYPE eImageType)
	{
		Canvas canvas = null;
		Bitmap profileImage;
		profileImage = createBitmapFromFile(profileImagePath);
		if(profileImage != null)
		{
			
			RoundedAvatarDrawable drawable = new RoundedAvatarDrawable(profileImage,86);
			Bitmap roundedProfileImage = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

			canvas = new Canvas(roundedProfileImage);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			Bitmap Marker = null ;
			switch (eImageType) {
			case IMAGE_TYPE_FRIEND:
				Marker = Util.maskImage(roundedProfileImage, friendFrame) ;
				break;
			case IMAGE_TYPE_NOT_FRIEND:
				Marker = Util.maskImage(roundedProfileImage, notFriendFrame) ;
				break;
			case IMAGE_TYPE_POM:
				Marker = Util.maskImage(roundedProfileImage, pomFrame) ;
				break;
			default:
				break;
			}
			OutputStream stream;
			try {
				stream = new FileOutputStream(fullFilePath);
				Marker.compress(Bitmap.CompressFormat.PNG, 80, stream);
				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The first decode with inJustDecodeBounds only reads the dimensions; the second, with
	 * inSampleSize 1, decodes at full size. Returns null for a missing or undecodable file or when
	 * memory runs out.
	 */
	private static Bitmap createBitmapFromFile(String fullFilePath){
		Bitmap bitmapImage = null ;
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false;                     //Disable Dithering mode
		bfOptions.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
		bfOptions.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		bfOptions.inTempStorage = new byte[16 * 1024] ; //Allocate some temporal memory for decoding
		bfOptions.inJustDecodeBounds = true;
		try
		{
			BitmapFactory.decodeFile(fullFilePath, bfOptions);
			bfOptions.inSampleSize = 1 ;
			bfOptions.inJustDecodeBounds = false;
			bitmapImage = BitmapFactory.decodeFile(fullFilePath, bfOptions);
		}
		catch(OutOfMemoryError e)
		{
			bitmapImage = null ;
			//gc here to prevent OOM errors
			System.gc();
		}
		return bitmapImage;
	}
}
