/*
 * Keeps one shared cache of the latest picture-of-moment entries as a JSONArray. The cache is
 * loaded from a private file when the handler is built, and it is replaced whenever the server
 * returns a fresh list. uploadPOM runs on a background thread and does four things in turn: it
 * reads the photo's EXIF position, reverse-geocodes it to a "city, state, country" label, posts
 * the image as multipart, and on success stores, saves and broadcasts the returned list.
 * getPOMFromServer refreshes the cache the same way without uploading. Upload progress goes both
 * to the "POMprogress" preference and to local broadcasts, and every outcome reaches the UI only
 * through LocalBroadcastManager intents.
 */
package com.ta.pom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.ta.utilities.DataStore;
import com.ta.utilities.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class handles all pictures of moments
 * it pushes newly taken picture to the picture of moment thread in background to not make the ui wait
 * the upload threads pushes progress updates if needed via local broadcast receiver
 * keeps a current list to quickly create the view
 */
public class POMHandler {
	/**
	 * String constant used only as the lock object when the singleton is first created.
	 */
	private static String SYNC = "POMHandler.Sync";
	/**
	 * Name of the file in the app's private "Sqinsh" directory that saveData writes and loadData
	 * reads.
	 */
	private static String LOCAL_FILE_NAME = "LatestPOMDetails";
	/**
	 * Intent actions for the local broadcasts; receivers register for these to learn of new lists,
	 * progress, completion and failure.
	 */
	public static String sqinsh_new_pom_message = "sqinsh.pom.newpomset";
	public static String sqinsh_pom_upload_complete_message = "sqinsh.pom.uploadcomplete";
	public static String sqinsh_pom_upload_failed_message = "sqinsh.pom.uploadfailed";
	public static String sqinsh_pom_upload_progress_message = "sqinsh.pom.uploadprogress";
	public static int NOTIFICATION_ID_POM = 10;

	private static POMHandler mPOMHandler = null;

	private Context mContext = null;
	/**
	 * Starts as an empty array, so getLatestPOMDetails never returns null before a load or reply.
	 * Background threads replace it as a whole rather than changing it in place.
	 */
	private JSONArray mLatestPOMDetails = new JSONArray();
	/**
	 * Allows only one upload at a time: uploadPOM refuses to start while this thread is still
	 * alive.
	 */
	private Thread mUploadPOMThread;
	private SharedPreferences prefs;

	private POMHandler(Context c) {
		mContext = c;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Reads the cached list from disk on the caller's thread, during the first getInstance
		// call.
		loadData();
	}

	public static POMHandler getInstance(Context c) {
		synchronized (SYNC) {
			// Keeps the application context, so the singleton does not hold the caller's Activity;
			// later calls ignore their argument.
			if (mPOMHandler == null) mPOMHandler = new POMHandler(c.getApplicationContext());
		}
		return mPOMHandler;
	}

	/**
	 * Returns the live reference. A later refresh swaps in a new array, so callers should read
	 * again after a sqinsh_new_pom_message broadcast.
	 */
	public JSONArray getLatestPOMDetails() {
		return mLatestPOMDetails;
	}

	/**
	 * Returns true when a new upload thread was started and false while one is still running. The
	 * upload's result is reported only through broadcasts.
	 */
	public boolean uploadPOM(final String pictureFilePath, final String caption) {
		if (mUploadPOMThread == null || !mUploadPOMThread.isAlive()) {
			FlurryAgent.logEvent("POM image uploading");
			mUploadPOMThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String locationAddress = "";

					try {

						SharedPreferences.Editor mEditor = prefs.edit();
						// Progress is set to 1 before geocoding so the UI shows activity at once.
						// The transfer listener later reports values from 1 upward.
						mEditor.putInt("POMprogress", 1);
						mEditor.commit();
						sendLocalbroadcastEventMessage(sqinsh_pom_upload_progress_message, "" + 1, "", "");

						Geocoder geocoder = new Geocoder(mContext, Locale.ENGLISH);
						// getImageMetadata falls back to DataStore's device position, so location
						// is never null here.
						LatLng location = getImageMetadata(pictureFilePath);
						try {
							// Only the first match is used. For example, city "A", state "B" and
							// country "C" give "A, B, C"; with no city the result is "B, C"; with
							// nothing found the label stays empty.
							List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
							if (addresses != null && addresses.size() > 0) {
								Address address = addresses.get(0);
								String city = address.getLocality();
								String state = address.getAdminArea();
								String country = address.getCountryName();
								if (city != null && !city.isEmpty()) locationAddress = city;
								if (state != null && !state.isEmpty()) {
									if (!locationAddress.isEmpty()) locationAddress += ", " + state;
									else {
										locationAddress += state;
									}
								}
								if (country != null && !country.isEmpty()) {
									if (!locationAddress.isEmpty()) locationAddress += ", " + country;
									else {
										locationAddress += country;
									}
								}
							}
						} catch (IOException e) {
							// No Network, so no location address :(
							e.printStackTrace();
							// Geocoder I/O failure leaves the label empty, and the upload still
							// goes ahead with raw coordinates.
							locationAddress = "";
						}
						String theURL = "https://webservice.example/Sqinsh_Webservice/index.php/webservice?";
						// appendQueryParameter URL-encodes each value, so captions containing
						// spaces or '&' arrive intact. All metadata travels in the query string;
						// only the image goes in the POST body.
						Uri.Builder b = Uri.parse(theURL).buildUpon();
						b.appendQueryParameter("method", "uploadPicOfMoment");
						b.appendQueryParameter("caption", caption);
						b.appendQueryParameter("latitude", String.valueOf(location.latitude));
						b.appendQueryParameter("longitude", String.valueOf(location.longitude));
						b.appendQueryParameter("location", locationAddress);
						b.appendQueryParameter("device_id", DataStore.mMyHardwareId);
						b.appendQueryParameter("version", Util.getAppVersion(mContext));
						b.appendQueryParameter("secret", DataStore.Secret_key);

						String path = b.build().toString();

						String response = callHTTPFileUploadCall(path, pictureFilePath);
						if (response != null) {
							JSONObject mResult = new JSONObject(response);
							// optInt defaults to 1, so a reply without an "error" field counts as
							// a failure.
							if (mResult.optInt("error", 1) == 0) {
								// we had a solid upload --> assloads of stuff to do
								mLatestPOMDetails = mResult.getJSONArray("result");
								saveData();
								DataStore.updateUserList(mLatestPOMDetails, mContext);

								// post a message on the broadcast
								sendLocalbroadcastEventMessage(sqinsh_new_pom_message, "", "", "");
								// post a message on the broadcast that upload
								// is done
								sendLocalbroadcastEventMessage(sqinsh_pom_upload_complete_message, "", "", "");
							}
							else {
								// Failure broadcasts put the file path in "value", the place label
								// in "location" and the caption in "caption".
								sendLocalbroadcastEventMessage(sqinsh_pom_upload_failed_message, pictureFilePath, locationAddress,
										caption);
							}
						}
						else {
							sendLocalbroadcastEventMessage(sqinsh_pom_upload_failed_message, pictureFilePath, locationAddress,
									caption);
						}

					}
					catch (JSONException e) {
						sendLocalbroadcastEventMessage(sqinsh_pom_upload_failed_message, pictureFilePath, locationAddress, caption);
						e.printStackTrace();
					}
					// Runs after success and after every handled failure, removing the progress
					// key so a later read finds no upload in progress.
					SharedPreferences.Editor mEditor = prefs.edit();
					mEditor.remove("POMprogress");
					mEditor.commit();
				}
			});
			mUploadPOMThread.start();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the response body, or null on any exception. If the path is not a regular file, no
	 * entity is attached and the POST goes out with no body.
	 */
	private String callHTTPFileUploadCall(String theURL, String fileName) {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			// Sets only a 10-second connect timeout here; callHTTPWebCall also sets a read
			// timeout.
			httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(theURL);

			File sourceFile = new File(fileName);

			if (sourceFile.isFile()) {
				final long totalSize = sourceFile.length();

				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new ProgressListener() {
					@Override
					public void transferred(long num) {
						// Scaled to 99 so the bar stays below 100 until the completion broadcast.
						// For example, 500000 of 1000000 bytes gives 49. The count includes
						// multipart headers and boundaries, so it can pass 99 slightly at the end.
						int per = (int) (((float) num / (float) totalSize) * 99f);
						// Skips 0, so the first small header writes do not replace the 1 set
						// before geocoding.
						if (per >= 1) {
							SharedPreferences.Editor mEditor = prefs.edit();
							mEditor.putInt("POMprogress", per);
							mEditor.commit();
							sendLocalbroadcastEventMessage(sqinsh_pom_upload_progress_message, "" + per, "", "");
						}
					}
				});

				multipartContent.addPart("image", new FileBody(sourceFile));
				httppost.setEntity(multipartContent);
			}
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity ent = response.getEntity();
			return EntityUtils.toString(ent);

		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fire-and-forget refresh. On a network error, a parse error or a non-zero "error", the cache
	 * stays as it was and nothing is broadcast.
	 */
	public void getPOMFromServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String theURL = "https://webservice.example/Sqinsh_Webservice/index.php/webservice?";
					Uri.Builder b = Uri.parse(theURL).buildUpon();
					b.appendQueryParameter("method", "getLatestPictureOfMoments");
					b.appendQueryParameter("version", Util.getAppVersion(mContext));
					b.appendQueryParameter("secret", DataStore.Secret_key);

					String path = b.build().toString();

					String response = callHTTPWebCall(path);
					if (response != null) {
						JSONObject mResult = new JSONObject(response);
						// Unlike the upload path, getInt throws when "error" is missing; the
						// JSONException is caught below.
						if (mResult.getInt("error") == 0) {
							mLatestPOMDetails = mResult.getJSONArray("result");
							saveData();

							// post a message on the broadcast
							sendLocalbroadcastEventMessage(sqinsh_new_pom_message, "", "", "");
						}
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * ClientProtocolException is a kind of IOException and is caught inside, so a null return is
	 * the only failure signal. Both the connect and read timeouts are 10 seconds.
	 */
	private String callHTTPWebCall(String theURL) throws ClientProtocolException {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(theURL);
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity ent = response.getEntity();
			return EntityUtils.toString(ent);

		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This method saves the data regarding all POM to the device
	 */
	private synchronized void saveData() {
		try {
			File rootDir = mContext.getDir("Sqinsh", Context.MODE_PRIVATE);
			File file = new File(rootDir, LOCAL_FILE_NAME);
			FileOutputStream f = new FileOutputStream(file);
			ObjectOutputStream s = new ObjectOutputStream(f);
			String mStringDetails = mLatestPOMDetails.toString();
			s.writeObject(mStringDetails);
			s.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method loads the data regarding all POM from the device
	 */
	private synchronized void loadData() {
		File rootDir = mContext.getDir("Sqinsh", Context.MODE_PRIVATE);
		File file = new File(rootDir, LOCAL_FILE_NAME);
		// With no file the list becomes empty. A read or parse error keeps the current list, which
		// at construction is the empty initial array.
		if (file != null && file.exists()) {
			try {
				FileInputStream in = new FileInputStream(file);
				ObjectInputStream s = new ObjectInputStream(in);
				String mStringDetails = (String) s.readObject();
				mLatestPOMDetails = new JSONArray(mStringDetails);
				s.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			catch (StreamCorruptedException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		else {
			mLatestPOMDetails = new JSONArray();
		}
	}

	/**
	 * All three extras are always set, empty strings included, so receivers can read them without
	 * null checks.
	 */
	private void sendLocalbroadcastEventMessage(String broadcastMessage, String progress, String picturePath, String pictureCaption) {
		Intent mMainMessageIntent = new Intent(broadcastMessage);
		mMainMessageIntent.putExtra("value", progress);
		mMainMessageIntent.putExtra("location", picturePath);
		mMainMessageIntent.putExtra("caption", pictureCaption);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(mMainMessageIntent);
	}

	/**
	 * Counts bytes as the multipart body is written and passes the running total to the listener.
	 */
	public class CustomMultiPartEntity extends MultipartEntity {

		private final ProgressListener listener;

		public CustomMultiPartEntity(final ProgressListener listener) {
			super();
			this.listener = listener;
		}

		public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
			super(mode);
			this.listener = listener;
		}

		public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset,
				final ProgressListener listener) {
			super(mode, boundary, charset);
			this.listener = listener;
		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
			// Wraps a new counter on each writeTo call, so a repeated send counts again from zero.
			super.writeTo(new CountingOutputStream(outstream, this.listener));
		}

		/**
		 * Counts every byte that passes through, including boundaries and part headers, not just
		 * file content.
		 */
		public class CountingOutputStream extends FilterOutputStream {

			private final ProgressListener listener;
			private long transferred;

			public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
				super(out);
				this.listener = listener;
				this.transferred = 0;
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				this.transferred += len;
				this.listener.transferred(this.transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				this.transferred++;
				this.listener.transferred(this.transferred);
			}
		}
	}

	/**
	 * Receives the running total of bytes written since writeTo began, not the size of the latest
	 * chunk.
	 */
	public interface ProgressListener {
		void transferred(long num);
	}

	// Reads the GPS position from the image's EXIF data, falling back to the device location
	protected LatLng getImageMetadata(String currentImage) {
		// The device position is taken first, so an image without a GPS tag, or one ExifInterface
		// cannot read, still yields a position. Any exception is swallowed.
		LatLng latlng = new LatLng(DataStore.mMyLatitude, DataStore.mMyLongitude);

		try {
			ExifInterface exif = new ExifInterface(currentImage);
			float[] latlong = new float[2];
			if (exif.getLatLong(latlong)) {
				latlng = new LatLng(latlong[0], latlong[1]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return latlng;
	}
}
