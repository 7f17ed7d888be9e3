/*
 * Shows one posted picture whose details arrive as a JSON string in the "POM_data" extra: the
 * picture, the poster's avatar, name, upload time, caption and place name. onCreate parses the
 * JSON and binds views and fonts, then setPictureDetailsUI reads the fields on a worker thread and
 * posts each view update back to the UI thread. When the JSON has no stored location, GetAddress
 * reverse-geocodes its coordinates instead. The back key, the chat icon and the avatar each start
 * another screen and then finish this one, and chat-count broadcasts are received only between
 * onResume and onPause.
 */
package com.ta.sqinsh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ta.utilities.BorderedPOMRoundedAvatarDrawable;
import com.ta.utilities.DataStore;
import com.ta.utilities.ImageCache;
import com.ta.utilities.SquareImageView;
import com.ta.utilities.Util;
import com.caltelix.chat.SqinshChat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureDetailsActivity extends BaseActivity {

	Bitmap bitmapPictureDetail;
	SquareImageView imgPictureDetail;
	ImageView imgProfilePicture;

	JSONArray mPictureDetailsArray = null;
	/**
	 * Empty defaults stay in place when objPOM is null, so the later isEmpty, equals and setText
	 * calls still get strings.
	 */
	String mPictureDetailUrl = "";
	String mProfileImageUrl = "";
	String mUserName = "";
	String mDate = "";
	String mHardwareId = "";
	String mCaption = "";
	String mPOMData = "";
	String mProfile300by300Url = "";

	Bitmap mDefaultProfilePic;

	TextView tvUserName, tvUploadedTime, tvcaption, tvPOMLocation;
	ProgressBar mProgressBar;
	Typeface noodle_titling, roboto_light;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	RelativeLayout mainLayout;
	RelativeLayout layout;
	DisplayImageOptions options;

	/**
	 * Stays null when the extra is missing or is not valid JSON; the UI code checks for null, and
	 * GetAddress is started only when it is non-null.
	 */
	JSONObject objPOM;

	String mPOMLocation = "";
	ImageView mGPSButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvity_picture_details);

		Bundle mBundle = getIntent().getExtras();
		// Images are cached in memory and on disk and rotated by their EXIF data; RGB_565 uses 2
		// bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		if (mBundle != null) {
			mPOMData = mBundle.getString("POM_data", "");
		}

		// On a parse failure only the stack trace is printed, so the screen shows empty fields and
		// the default avatar.
		try {
			objPOM = new JSONObject(mPOMData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mDefaultProfilePic = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_pro_default);

		tvcaption = (TextView) findViewById(R.id.picturedetails_tv_caption);
		tvPOMLocation = (TextView) findViewById(R.id.picturedetails_tv_location);
		mProgressBar = (ProgressBar) findViewById(R.id.picturedetails_POI_activity_indicator);
		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		mPictureDetailsArray = new JSONArray();

		noodle_titling = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "fonts/big_noodle_titling.ttf");

		roboto_light = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "fonts/ROBOTO-LIGHT.TTF");

		imgPictureDetail = (SquareImageView) findViewById(R.id.img_picture_detail);
		imgProfilePicture = (ImageView) findViewById(R.id.img_profile_picture);

		tvUserName = (TextView) findViewById(R.id.tv_user_name);
		tvUploadedTime = (TextView) findViewById(R.id.tv_uploaded_time);

		tvUserName.setTypeface(noodle_titling);
		tvUploadedTime.setTypeface(noodle_titling);
		tvPOMLocation.setTypeface(noodle_titling);
		tvcaption.setTypeface(roboto_light);

		// setSelected starts marquee scrolling when the layout sets ellipsize to marquee.
		tvUserName.setSelected(true);
		tvUploadedTime.setSelected(true);

		mGPSButton = (ImageView) findViewById(R.id.header_iv_gps_tracking);
		DataStore.setAppNameFont(PictureDetailsActivity.this);

		// The header button mirrors the current GPS tracking state.
		if (getGPSstatus()) {
			mGPSButton.setBackgroundResource(R.drawable.btn_visible);
		} else {
			mGPSButton.setBackgroundResource(R.drawable.btn_invisible);
		}

		findViewById(R.id.header_iv_menu).setVisibility(View.INVISIBLE);
		updateChatCount();

		// Must run after the views are bound, because the worker thread uses them.
		setPictureDetailsUI();

		mGPSButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The toggle is refused while system location access is off; otherwise 0 is passed
				// when tracking is on and 1 when it is off.
				if (getSystemWideLocationServiceStatus()) {
					boolean status = getGPSstatus();
					if (status) {
						updateGPSTrackingButton(0);
					} else if (!status) {
						updateGPSTrackingButton(1);
					}
				} else {
					showMessage("Please enable the location access service from Android settings option.");
				}
			}
		});

		findViewById(R.id.header_iv_chat_notification).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(PictureDetailsActivity.this,
								ChatListActivity.class);
						startActivity(i);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
						finish();
					}
				});

		imgProfilePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserOnMap();
			}
		});
	}

	@Override
	public void onReceiveLocalbroadcastEvent(Intent intent) {
		if (intent.getAction().equals(SqinshChat.sqinsh_new_chat_message)
				|| intent.getAction().equals(SqinshChat.sqinsh_chat_updated)) {
			updateChatCount();
		} else {
			super.onReceiveLocalbroadcastEvent(intent);
		}
	}

	@Override
	public void onBackPressed() {
		moveToMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerForLocalBroadcastEvents();
	}

	@Override
	protected void onPause() {
		unregisterLocalBroadcastEvents();
		super.onPause();
	}

	/**
	 * Does its work on a new thread and posts every view change with runOnUiThread, because views
	 * may only be touched on the UI thread. The posted runnables run in the order posted: avatar
	 * first, then the picture load, then name, time and location.
	 */
	private void setPictureDetailsUI() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				if (objPOM != null) {
					mPictureDetailUrl = objPOM.optString("pom_url", "");
					mProfileImageUrl = objPOM.optString("profile_pic", "");
					mUserName = objPOM.optString("username", "");
					mDate = objPOM.optString("pom_date", "");
					mHardwareId = objPOM.optString("hardware_id", "");
					// Without a fallback, optString still returns an empty string for a missing
					// key, so mCaption is never null.
					mCaption = objPOM.optString("pom_caption");

					mPOMLocation = objPOM.optString("pom_location");
				}

				// Kept in a field so that imageDownloadComplete can recognise this avatar's
				// download later.
				mProfile300by300Url = Util.getUserProfileImage300by300(mProfileImageUrl);
				Bitmap bitmapProfilePicture = ImageCache
						.getImage(mProfile300by300Url);

				// 100dp converted to pixels, e.g. 200 px on a density-2.0 screen.
				final int nImageSize = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
								.getDisplayMetrics());

				// A cached avatar is used directly; otherwise the default picture is shown until
				// imageDownloadComplete replaces it.
				if (bitmapProfilePicture != null) {
					final BorderedPOMRoundedAvatarDrawable drawable = new BorderedPOMRoundedAvatarDrawable(
							PictureDetailsActivity.this,
							bitmapProfilePicture, nImageSize);

					if (drawable != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imgProfilePicture.setImageDrawable(drawable);
							}
						});
					}
				} else {
					final BorderedPOMRoundedAvatarDrawable drawableDefault = new BorderedPOMRoundedAvatarDrawable(
							PictureDetailsActivity.this,
							mDefaultProfilePic, nImageSize);

					if (drawableDefault != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								imgProfilePicture.setImageDrawable(drawableDefault);
							}
						});
					}
					
					// The default bitmap is needed only for this one drawable, so the field is
					// dropped.
					mDefaultProfilePic = null;
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						imgPictureDetail.setVisibility(View.VISIBLE);
						// The progress bar is shown while the image loads and is hidden on both
						// success and failure.
						imageLoader.displayImage(mPictureDetailUrl,
								imgPictureDetail, options,
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingStarted(
											String imageUri, View view) {
										mProgressBar.setVisibility(View.VISIBLE);
									}

									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											FailReason failReason) {
										mProgressBar.setVisibility(View.GONE);
									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										mProgressBar.setVisibility(View.GONE);

										// The caption is set only after a successful load; a
										// failed load leaves the caption view as the layout
										// defines it.
										if (mCaption.isEmpty()) {
											tvcaption.setVisibility(View.INVISIBLE);
										} else {
											tvcaption.setVisibility(View.VISIBLE);
											tvcaption.setText(mCaption);
										}
									}

								});

					}
				});

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvUserName.setText(mUserName);
						tvUploadedTime.setText(Util.changeTimeFormat(mDate));

						// Stored location text wins; only without it are the coordinates
						// reverse-geocoded, and without a POM the place stays blank.
						if (!mPOMLocation.isEmpty()) {
							tvPOMLocation.setText(mPOMLocation);
							tvPOMLocation.setSelected(true);
						} else if (objPOM != null) {
							new GetAddress().execute();
						}
					}
				});
			}
		}).start();
	}

	/* Overriding base class method */
	@Override
	protected void imageDownloadComplete(String imageUrl) {
		// Only the download of this screen's 300x300 avatar URL is handled, compared
		// case-insensitively; other downloads are ignored.
		if (mProfile300by300Url.equalsIgnoreCase(imageUrl)) {
			DataStore.setProfilePicPOM(PictureDetailsActivity.this,
					mProfile300by300Url, imgProfilePicture);
		}
	}

	/**
	 * The map always opens. friend_id is added only for another user who is visible right now; the
	 * user's own post, or a hidden friend, opens the plain map.
	 */
	public void showUserOnMap() {
		Intent homeScreen = new Intent(PictureDetailsActivity.this,
				MapActivity.class);

		if (!mHardwareId.equals(DataStore.mMyHardwareId)) {

			/* Confirm Friend was Visible or not */
			if (DataStore.getInstance(PictureDetailsActivity.this)
					.isUserVisible(this, mHardwareId)) {
				homeScreen.putExtra("friend_id", mHardwareId);
			} else {
				Toast.makeText(PictureDetailsActivity.this, "Sorry, " + mUserName
						+ " is not visible on map right now.", Toast.LENGTH_SHORT).show();
			}
		}

		startActivity(homeScreen);

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	public void moveToMap() {
		Intent homeScreen = new Intent(PictureDetailsActivity.this,
				MapActivity.class);

		startActivity(homeScreen);

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	class GetAddress extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Locale.ENGLISH keeps place names in English whatever the device language.
			Geocoder geocoder = new Geocoder(PictureDetailsActivity.this,
					Locale.ENGLISH);

			String csAddress = "";

			try {
				// A missing coordinate falls back to "0", so a POM without both values is looked
				// up at 0,0.
				double latitude = Double.parseDouble(objPOM.optString(
						"pom_latitude", "0"));

				double longitude = Double.parseDouble(objPOM.optString(
						"pom_longitude", "0"));

				List<Address> addresses = geocoder.getFromLocation(latitude,
						longitude, 1); // Here 1 represent max location result
										// to returned

				if (addresses != null && addresses.size() > 0) {

					Address address = addresses.get(0);

					String locality = address.getLocality();
					String stateOrCity = address.getAdminArea();
					String country = address.getCountryName();

					// Present parts are joined with ", ", e.g. locality "Pune", area
					// "Maharashtra", country "India" give "Pune, Maharashtra, India", and a
					// missing locality gives "Maharashtra, India".
					if (locality != null && !locality.isEmpty()) {
						csAddress += locality;
					}

					if (stateOrCity != null && !stateOrCity.isEmpty()) {
						csAddress = csAddress.isEmpty() ? csAddress
								: csAddress + ", ";

						csAddress += stateOrCity;
					}

					if (country != null && !country.isEmpty()) {
						csAddress = csAddress.isEmpty() ? csAddress
								: csAddress + ", ";

						csAddress += country;
					}
				}
			} catch (IOException e) {
				// A geocoder or network failure leaves the location text empty.
				csAddress = "";
				e.printStackTrace();
			}

			return csAddress;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the view can be updated directly.
			tvPOMLocation.setText(result);
			tvPOMLocation.setSelected(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the picture bitmap from the view when the screen is destroyed.
		imgPictureDetail.setImageBitmap(null);
		mDefaultProfilePic = null;
	}
}
