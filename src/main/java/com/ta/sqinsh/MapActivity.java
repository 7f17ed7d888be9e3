/*
 * Shows nearby users as markers on a Google map and lets the user pick one to add as a friend,
 * start a chat with or open their picture of the moment; it also runs the picture-of-the-moment
 * capture button and picture bar. onCreate wires the views and listeners and holds back
 * initialize() until the first layout pass. initialize builds the default marker icons and calls
 * refreshMap, which sorts the saved user list by distance from a reference point, frames the
 * nearest users with the camera, and lets addRequiredMarkers add markers only for users inside the
 * visible region. mMarkerArray and mDisplayedUserList are parallel lists, so a marker's index in
 * one is its user's index in the other, and mnSelectedUserIndex points into both, with -1 meaning
 * no selection. Local broadcasts and web-service replies, handled in onReceiveLocalbroadcastEvent
 * and handleWebserviceSuccessCase, update chat counts, marker icons, tracking state and upload
 * progress.
 */
package com.ta.sqinsh;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ta.adapter.pictureBarAdapter;
import com.ta.pom.POMHandler;
import com.ta.utilities.DataStore;
import com.ta.utilities.ImageCache;
import com.ta.utilities.LocationBroadcaster;
import com.ta.utilities.MarkerImageCache;
import com.ta.utilities.MarkerImageCache.IMAGE_TYPE;
import com.ta.utilities.MarkerImageCacheInterface;
import com.ta.utilities.NetworkUtils;
import com.ta.utilities.RoundedAvatarDrawable;
import com.ta.utilities.SqinshFriends;
import com.ta.utilities.Util;
import com.ta.utilities.WebInterface;
import com.caltelix.chat.SqinshChat;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MarkerImageCacheInterface so the marker image cache can call
 * onMarkerImageDownloadComplete when a profile picture is ready, which replaces a marker's default
 * icon with the downloaded one.
 */
public class MapActivity extends BaseActivity implements WebInterface,MarkerImageCacheInterface {
	ImageView gpsButton,imgPOI,imgBottomDivider1,imgbottomDivider;
	HListView pictureListView;
	Animation animSlideUp ;
	LinearLayout addFriendLayout,mUserOptionsBottomBar,mPictureOfTheMomentBottomBar;
	private RelativeLayout mPOMCaptureLayout;
	TextView top_layout_first_tv,top_layout_second_tv,bottom_layout_first_tv,bottom_layout_second_tv,bottom_layout_third_tv;
	RelativeLayout layoutPictureDetail;
	private ObjectAnimator mPOMPictureBarHideAnimation;	
	private ObjectAnimator mShowPOMCameraBarAnimation,mHidePOMCameraBarAnimation;
	private CircularProgressButton mPOMCameraButton;
	/**
	 * Latest picture-of-the-moment entries from POMHandler, replaced by loadPictureBarLayout and
	 * also given to the adapter. Its length decides whether the picture bar may be shown, so an
	 * empty array keeps the bar hidden.
	 */
	JSONArray pictureArray = new JSONArray();
	pictureBarAdapter mPictureAdapter;	
	SharedPreferences preferences;
	SharedPreferences.Editor mEditor;
	String mapStatus;
	private SharedPreferences prefs ;
	RelativeLayout offlineLayout;
	POMHandler pomHandler;
	Bitmap mUserActionBarPOMBitmap;
	ProgressBar mProgressBar;
	/**
	 * Number of closest users the camera frames when the map is reloaded. Users beyond this count
	 * still get markers later, once they fall inside the visible region.
	 */
	private final int INITIAL_NEAREST_USERS_COUNT = 6;
	/**
	 * Markers added by addUserToMap, in the order they were added. Index i here and index i in
	 * mDisplayedUserList describe the same user, and that is how a clicked Marker is turned back
	 * into its JSON data through indexOf.
	 */
	private ArrayList<Marker> mMarkerArray = new ArrayList<Marker>();
	/**
	 * Users that already have a marker, parallel to mMarkerArray. addRequiredMarkers checks this
	 * list by instance so that no entry gets a second marker.
	 */
	private ArrayList<JSONObject> mDisplayedUserList = new ArrayList<JSONObject>();
	/**
	 * Every user from the last reload, sorted nearest first from mInitialReferenceLocation.
	 * addRequiredMarkers walks it to find users who are now in view.
	 */
	private ArrayList<JSONObject> mAllUsersList = new ArrayList<JSONObject>();
	/**
	 * Rounded default avatar masked with the friend frame. Built in createDefaultMarkerIcons
	 * together with the not-friend and picture-of-the-moment variants, and used until a real
	 * profile picture is cached.
	 */
	private BitmapDescriptor mFriendDefaultMarkerIcon;
	private BitmapDescriptor mNotFriendDefaultMarkerIcon;
	private BitmapDescriptor mPomDefaultMarkerIcon; //add for POM user
	/**
	 * Current bounce animation. bounceMarker replaces it, and delayed runnables set it back to
	 * null after the bounce has settled.
	 */
	private ValueAnimator mBounceAnimator;
	private LinearLayout chatLayout;
	private GoogleMap mMap;
	private ObjectAnimator mPOMPictureBarShowAnimation;

	/**
	 * Dispatches local broadcasts by action, and passes actions not listed here to the base class.
	 * Chat events refresh the unread count, friend and user-list events refresh the markers, and
	 * picture-of-the-moment events update the picture bar and the progress ring on the capture
	 * button.
	 */
	@Override
	public void onReceiveLocalbroadcastEvent(Intent intent) {
		if (SqinshChat.sqinsh_new_chat_message.equals(intent.getAction())
		    || SqinshChat.sqinsh_chat_updated.equals(intent.getAction())) {
			updateChatCount();
		}else if (SqinshFriends.sqinsh_friend_added_toast
            .equals(intent.getAction())) {
   			// When a user shown on the map becomes a friend, the marker's icon is rebuilt so its
   			// frame matches the new status. The marker is found by hardware id, and its index in
   			// mMarkerArray gives the JSON entry in mDisplayedUserList.
   			String friendsDeviceId = intent.getExtras().getString("hardware_id");
   			//check if we are already showing this user
   			if(mDeviceIdToMarkerMapping.containsKey(friendsDeviceId)) {
   				Marker marker = mDeviceIdToMarkerMapping.get(friendsDeviceId);
   				if(mMarkerArray.contains(marker)) {
   					int nMarkerIndex = mMarkerArray.indexOf(marker);
   					JSONObject userInfo = mDisplayedUserList.get(nMarkerIndex);
   					try {
   						String profilePicURL = Util.getUserProfileImage100by100(userInfo.optString("profile_pic",""));
   						if(!profilePicURL.isEmpty()) {
	   						boolean isFriend = SqinshFriends.getInstatnce(getApplicationContext()).isFriend(userInfo.optString("hardware_id"));
	   						IMAGE_TYPE eImageType;
	   						if(isFriend) {
	   							eImageType = IMAGE_TYPE.IMAGE_TYPE_FRIEND;
	   						} else {
	   							eImageType = IMAGE_TYPE.IMAGE_TYPE_NOT_FRIEND;
	   						}
   							// A non-empty pom_id takes priority over friend status. A missing
   							// pom_id counts as none.
   							if (!userInfo.optString("pom_id").isEmpty()) {
   								eImageType = IMAGE_TYPE.IMAGE_TYPE_POM;
   							} 
	   						// The cache is asked for the picture together with the chosen frame
	   						// type. When it returns null, a default icon is set instead.
	   						Bitmap profileImage = MarkerImageCache.getImage(profilePicURL, eImageType);
	   						if(null != profileImage) {
	   							marker.setIcon(BitmapDescriptorFactory.fromBitmap(profileImage));
	   						} else {
	   							marker.setIcon(mFriendDefaultMarkerIcon);
	   						}
   						} else {
   							marker.setIcon(mFriendDefaultMarkerIcon);
   						}
   					} catch (Exception e) {
						e.printStackTrace();
					}
   				}
   			}
   			// Show toast when a friend is added
   			String friendName = intent.getExtras().getString("username");
   			Toast.makeText(getApplicationContext(), " You have added " + friendName + " to your friends", Toast.LENGTH_SHORT).show();
   		}else if (SqinshFriends.sqinsh_friendlist_update
   				.equals(intent.getAction())) {
   			// A changed friend list goes through refreshMap. Unless mReloadMap is set, this only
   			// adds markers for users newly in view and does not rebuild the existing ones.
   			refreshMap();
   		} else if (POMHandler.sqinsh_new_pom_message.equals(intent.getAction())) {
	        // A new picture of the moment reloads the picture bar with animation and also copies
	        // each picture's URL onto the matching displayed users.
	        loadPictureBarLayout(true);
       } else if (DataStore.EVENT_USER_LIST_UPDATED.equals(intent.getAction())) {
    	    refreshMap();
       } else if (POMHandler.sqinsh_pom_upload_progress_message.equals(intent.getAction())) {
			// Progress arrives as a string extra and defaults to "1", so a missing value still
			// puts the button into its progress range. It is parsed with Integer.valueOf before it
			// is shown.
			String nProgress = intent.getExtras().getString("value","1");
			mPOMCameraButton.setProgress(Integer.valueOf(nProgress));
   		} else if (POMHandler.sqinsh_pom_upload_complete_message.equals(intent.getAction())) {
		    // The success handling runs before the button switches to its success state.
		    handlePOMUploadSucess();
		   mPOMCameraButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
	   } else if (POMHandler.sqinsh_pom_upload_failed_message.equals(intent.getAction())) {
		   // While the app is in the background the failure is reported as a notification instead
		   // of on the button. Tapping the notification relaunches this activity with the same
		   // action and extras, and onResume then reports the failure once.
		   if(!GCMIntentService.isAppOnForeground(this)) {
			    //Send notification to notify pom uploading failure
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
				mBuilder.setAutoCancel(true);
				mBuilder.setWhen(System.currentTimeMillis());
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(soundUri);
				mBuilder.setSmallIcon(R.drawable.ic_app_small);
				mBuilder.setContentTitle("Sqinsh");
				mBuilder.setContentText("Failed to upload picture of the moment");
				mBuilder.setTicker("Failed to upload picture of the moment");
				
				// Creates an explicit intent for an Activity in your app
				Intent resultIntent = new Intent(this,MapActivity.class);
				//to clear all activity and open the required one
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				//intent-filter - action with data and category               
				resultIntent.setAction(intent.getAction());
				// Copying the broadcast's extras keeps whatever handlePOMUploadFailure reads from
				// them available when the activity is relaunched from the notification.
				resultIntent.putExtras(intent);

				// Request code 1 with FLAG_UPDATE_CURRENT means a later failure reuses the same
				// PendingIntent and replaces its extras with the newer ones.
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(pendingIntent);

				// Posting under the fixed POMHandler.NOTIFICATION_ID_POM means repeated failures
				// replace a single notification instead of stacking new ones.
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
				// mId allows you to update the notification later on.
				mNotificationManager.notify(POMHandler.NOTIFICATION_ID_POM,
						mBuilder.build());
		   } else {
			   	// In the foreground the button shows its error state and the failure is handled at
			   	// once.
			   	mPOMCameraButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
				handlePOMUploadFailure(intent);
		   }
	   }
   		else {
   			super.onReceiveLocalbroadcastEvent(intent);
   		}
	}

	/**
	 * Builds the screen in a fixed order: preferences and device id first, then views and
	 * listeners, and last a one-shot layout listener that calls initialize, because the camera
	 * bounds and the bar animations need measured view sizes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mEditor = prefs.edit();
		// The device's ANDROID_ID is stored in DataStore as this user's hardware id. onResume
		// sends it with getUserDetails.
		DataStore.mMyHardwareId = android.provider.Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
		mapStatus = prefs.getString("seeMapStatus", "all");
		addMenu();
		// The sliding menu does not respond to touches over the content, so drags over the map
		// move the map.
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		
		// Add a transparent area inside the map for gesture recognition
		ViewGroup mapHost = (ViewGroup) findViewById(R.id.map_screen_map_layout);
	    mapHost.requestTransparentRegion(mapHost);
	    
	    // A friend_id extra, when present, names a user whose marker addRequiredMarkers selects
	    // once the map loads, and whose position refreshMap uses as the reference point.
	    if(null != getIntent().getExtras()) {
	    	mUserSelectedFomFriendList = getIntent().getExtras().getString("friend_id","");
	    }
	    
	    //use default marker cache for map usage
	    MarkerImageCache.getInstance(this);
	    // The cache holds this activity only through a WeakReference, so the static callback does
	    // not by itself keep the activity reachable after it is destroyed.
	    MarkerImageCache.callback = new WeakReference<MarkerImageCacheInterface>(this);
	    
		Typeface noodle_titling = Typeface.createFromAsset(getAssets(), "fonts/big_noodle_titling.ttf");
		Typeface Eurostile_roman = Typeface.createFromAsset(getAssets(), "fonts/Eurostile_Roman.ttf");
		pomHandler = POMHandler.getInstance(getApplicationContext());
		top_layout_first_tv = (TextView) findViewById(R.id.map_screen_gps_tracker_offline_top_first_tv);
		top_layout_second_tv = (TextView) findViewById(R.id.map_screen_gps_tracker_offline_top_second_tv);
		bottom_layout_first_tv = (TextView) findViewById(R.id.map_screen_gps_tracker_offline_bottom_first_tv);
		bottom_layout_second_tv = (TextView) findViewById(R.id.map_screen_gps_tracker_offline_bottom_second_tv);
		bottom_layout_third_tv = (TextView) findViewById(R.id.map_screen_gps_tracker_offline_bottom_third_tv);


		top_layout_first_tv.setTypeface(noodle_titling);
		top_layout_second_tv.setTypeface(noodle_titling);
		bottom_layout_first_tv.setTypeface(Eurostile_roman);
		bottom_layout_second_tv.setTypeface(Eurostile_roman);
		bottom_layout_third_tv.setTypeface(Eurostile_roman);
		// bottom bar views
		mUserOptionsBottomBar = (LinearLayout) findViewById(R.id.map_screen_bottom_layout);
		mPictureOfTheMomentBottomBar = (LinearLayout)findViewById(R.id.map_picture_bar_layout);
		pictureListView = (HListView) findViewById(R.id.picture_listview);
		imgbottomDivider = (ImageView)findViewById(R.id.divider); 
		addFriendLayout = (LinearLayout)findViewById(R.id.map_addfriend_layout);
		imgPOI = (ImageView) findViewById(R.id.map_img_POI);
		mProgressBar = (ProgressBar) findViewById(R.id.map_POI_activity_indicator);
		mPOMCaptureLayout =(RelativeLayout) findViewById(R.id.map_screen_layout_pom_capture);
		imgBottomDivider1 = (ImageView)findViewById(R.id.divider1);
		layoutPictureDetail = (RelativeLayout)findViewById(R.id.picture_detail);
		offlineLayout = (RelativeLayout)findViewById(R.id.map_screen_gps_tracker_offline_layout);
		gpsButton = (ImageView)findViewById(R.id.header_iv_gps_tracking);
		chatLayout = (LinearLayout) findViewById(R.id.map_chat_layout);
		
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map);
		SupportMapFragment supportFragment = (SupportMapFragment)fragment;
		// setRetainInstance keeps the map fragment instance across configuration changes.
		supportFragment.setRetainInstance(true);
		// getMap can return null, for example when Google Play services are unavailable. The map
		// listeners below are attached only when a map exists.
		mMap = supportFragment.getMap();
		// With tracking off, the picture bar and capture button start hidden. initialize applies
		// the same rule again once layout is done.
		if(false == getGPSstatus()) {
			mPictureOfTheMomentBottomBar.setVisibility(View.INVISIBLE);
			mPOMCaptureLayout.setVisibility(View.INVISIBLE);
		}
		
		if(null != mMap) {
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.setMyLocationEnabled(true);
			// Tapping empty map clears any selection, including a friend passed in from the friend
			// list, and replaces the user options bar with the capture button and picture bar.
			mMap.setOnMapClickListener(new OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					mnSelectedUserIndex = -1;
					mUserSelectedFomFriendList = "";//clearing friend if for any selection
					hideUserOptionsBottomBar();
					showPOMCameraBar();
					showPictureBarLayout();
				}
			});
			// The first camera change is skipped because mTrackCameraChange starts false. After
			// that, each move hides the action bars, schedules them to return 2 seconds after the
			// last move, and adds markers for users who have come into view.
			mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					if(mTrackCameraChange) {
						hideActionBars();
						showActionBarsAfterDelay();
						runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					        	addRequiredMarkers();	//Add new markers if required
					        }
					    });
					}
					mTrackCameraChange = true;
				}
			});
		}
		chatLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FlurryAgent.logEvent("Chat button clicked");
				chat();

			}
		});

		findViewById(R.id.header_iv_chat_notification).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MapActivity.this, ChatListActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		});
		
		// Adds the selected user as a friend when they are not one already and a network is
		// available. The options bar is hidden first in either case, and nothing happens when no
		// user is selected.
		addFriendLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Add friend button clicked");
				if(-1 != mnSelectedUserIndex) {
					JSONObject playerInfo = mDisplayedUserList.get(mnSelectedUserIndex);
					if(null != playerInfo) {
						String harwareId = playerInfo.optString("hardware_id");
						String userName = playerInfo.optString("username");
						String profilePicURL = Util.getUserProfileImage300by300(playerInfo.optString("profile_pic", ""));
						String gpsStatus = playerInfo.optString("gps_status");
						hideUserOptionsBottomBar();
						boolean isFriend = SqinshFriends.getInstatnce(getApplicationContext()).isFriend(harwareId);
						if(!isFriend) {
							if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
								// Check the user is already in friend list then
								// no need to add
								SqinshFriends.getInstatnce(MapActivity.this).addFriend(harwareId, userName, profilePicURL, gpsStatus);
							}else {
								Toast.makeText(getApplicationContext(), "No internet connection ", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		});
		
		// Turn off the gps tracking on click on gps button on top 
		gpsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button handles three cases. With the device's location service off it only
				// shows a message; otherwise it switches tracking off when it is on, and on when
				// it is off.
				if(!getSystemWideLocationServiceStatus()) {
					showMessage("Please enable the Google location service option from Android settings menu.");
				}else if(getGPSstatus()) {
					turnOffGPSTracking();					
				}else {
					turnOnGPSTracking();
				}
			}
		});
		mPOMCameraButton = (CircularProgressButton) findViewById(R.id.map_screen_image_view_pom_capture); 
		mPOMCameraButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("POM camera button clicked");
				// The cropped image comes back through onImageCropSuccess, which opens the caption
				// screen.
				pickAndCropImage("pom", "Share your special moment",1024);				
			}
		});

		mPOMCameraButton.setIndeterminateProgressMode(true);
	    mPOMCameraButton.setProgress(prefs.getInt("POMprogress",0));   // -1 for error, 0 for normal (grey etc..) and 1 to 99 for progress mode
		
		layoutPictureDetail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// The detail layout is made visible only by the selection paths, and those set
				// mnSelectedUserIndex; clearing the map resets it to -1, which leaves nothing to open.
				JSONObject playerInfo = -1 != mnSelectedUserIndex ? mDisplayedUserList.get(mnSelectedUserIndex) : null;
				if(null != playerInfo) {
					Intent i  = new Intent(MapActivity.this,PictureDetailsActivity.class);
					i.putExtra("POM_data", playerInfo.toString());
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();	
				}
			}
		});
		// The listener removes itself on the first layout pass, so initialize runs once per
		// onCreate, after the map container has a size.
		final RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_screen_map_layout);
		mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(
			    new OnGlobalLayoutListener() {
			        @SuppressWarnings("deprecation")
			        @Override
			        public void onGlobalLayout() {
			        	mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			        	initialize();           	
			        }
			    });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the picture shown in the options bar from its ImageView and drops this
		// activity's reference to the bitmap.
		imgPOI.setImageBitmap(null);
		if(null != mUserActionBarPOMBitmap) {
			mUserActionBarPOMBitmap = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(mMenu.isMenuShowing()) {
			mMenu.toggle(false);
		}		
	}

	@Override
	protected void openMapScreen() {
		if(mMenu.isMenuShowing()) {
			mMenu.toggle(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the capture button from the stored progress value, so an upload's state is
		// shown again when the activity returns.
		mPOMCameraButton.setProgress(prefs.getInt("POMprogress",0));
		registerForLocalBroadcastEvents();
		objWebServiceHandler.getUserDetails(getApplicationContext(),DataStore.mMyHardwareId);
		objWebServiceHandler.getUsers(getApplicationContext());
		objWebServiceHandler.getGPSStatus(this.getApplicationContext());
		SqinshFriends.getInstatnce(getApplicationContext()).getFriendListFromServer();
		POMHandler.getInstance(this).getPOMFromServer();
		updateChatCount();
		
		//turn off the gps button if location service is off
		if(!getSystemWideLocationServiceStatus()) {
			// If the device's location service is off, tracking is switched off too, whatever the
			// server reports.
			updateGPSTrackingButton(0);
		}
		
		//start the location broadcaster to notify present 
		Intent locationBroadCast =new Intent(this, LocationBroadcaster.class);
		// Starting the service while it is already running creates no second instance; it only
		// delivers another start request.
		startService(locationBroadCast);
		
		//handle a pom upload failure delivered through the notification
    	if (getIntent() != null && POMHandler.sqinsh_pom_upload_failed_message.equals(getIntent().getAction())) {
    		mPOMCameraButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
    		handlePOMUploadFailure(getIntent());
    		// Reported once: later resumes, such as during a new upload, don't report it again.
    		getIntent().setAction(null);
		}
	}

	@Override
	protected void onPause() {
		// Receivers are unregistered so broadcasts are not handled while paused, and a pending
		// friend selection is dropped so a later resume does not select that friend again.
		unregisterLocalBroadcastEvents();
		mUserSelectedFomFriendList = "";
		super.onPause();
	}
	
	@Override
	protected void onImageCropSuccess(String croppedImageFilePath) {
		// The cropped image path goes to PomUploadActivity for a caption, and the answer comes
		// back to onActivityResult under ADD_CAPTION.
		Intent intent = new Intent(MapActivity.this,PomUploadActivity.class);
		intent.putExtra("ImagePath", croppedImageFilePath);
		startActivityForResult(intent, ADD_CAPTION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Cancelled or failed results are ignored for every request code, including codes the base
		// class would otherwise handle.
		if(RESULT_OK != resultCode) {
			return;
		} else if(ADD_CAPTION == requestCode) {
			// The upload starts only when both the image path and the caption are present in the
			// result.
			if(data.hasExtra("Imagepath") && data.hasExtra("Caption")) {
				mPOMImagePath = data.getExtras().getString("Imagepath");
				mPOMCaption = data.getExtras().getString("Caption");
				POMHandler.getInstance(getApplicationContext()).uploadPOM(mPOMImagePath,mPOMCaption);
			}
	} else {
		super.onActivityResult(requestCode, resultCode, data);
	}
 }
	
	/**
	 * Does nothing unless tracking is on and the device's location service is on. With a non-empty
	 * saved user list and mReloadMap set, it rebuilds everything and moves the camera; otherwise
	 * it only adds markers for users now in view.
	 */
	private void refreshMap() {		
		if(getGPSstatus() && getSystemWideLocationServiceStatus()){
			JSONArray allUserList = DataStore.getSavedNearestPlayerDetails(this);
			if(allUserList.length() > 0 && mReloadMap) {
				clearMapData();
				final ArrayList<JSONObject> nearByUserList = new ArrayList<JSONObject>();
				//add all users
				mInitialReferenceLocation.setLatitude(DataStore.mMyLatitude);
				mInitialReferenceLocation.setLongitude(DataStore.mMyLongitude);
				for (int nIndex = 0; nIndex < allUserList.length(); nIndex++) {
					JSONObject userInfo = allUserList.optJSONObject(nIndex);
					mAllUsersList.add(userInfo);
					String friendDeviceID = userInfo.optString("hardware_id","");
					if(friendDeviceID.equals(mUserSelectedFomFriendList)) {
						try {
							mInitialReferenceLocation.setLatitude(Double.parseDouble(userInfo.optString("latitude","0")));
							mInitialReferenceLocation.setLongitude(Double.parseDouble(userInfo.optString("longitude","0")));
						} catch (NumberFormatException e) {}
					}
				}
				
				//for sorting the user list according to distance from the reference location
				Collections.sort(mAllUsersList, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject user1, JSONObject user2) {
						// A coordinate that does not parse, such as "", is left at 0, as a missing one is.
						Location userLocation1 = new Location("");
						try {
							userLocation1.setLatitude(Double.parseDouble(user1.optString("latitude","0")));
							userLocation1.setLongitude(Double.parseDouble(user1.optString("longitude","0")));
						} catch (NumberFormatException e) {}
						Location userLocation2= new Location("");
						try {
							userLocation2.setLatitude(Double.parseDouble(user2.optString("latitude","0")));
							userLocation2.setLongitude(Double.parseDouble(user2.optString("longitude","0")));
						} catch (NumberFormatException e) {}
						// distanceTo returns metres, so users 50 m, 2 km and 300 m away sort as 50
						// m, 300 m, 2 km, which puts the closest users at the front of the list.
						Float distanceWithUser1 = mInitialReferenceLocation.distanceTo(userLocation1);
						Float distanceWithUser2 = mInitialReferenceLocation.distanceTo(userLocation2);
						return distanceWithUser1.compareTo(distanceWithUser2);
					}
				});
				
				//for initial animation, only nearest 6 users
				for(JSONObject userInfo : mAllUsersList){
					// Takes at most INITIAL_NEAREST_USERS_COUNT entries. With 10 users the six
					// closest are kept, and with 4 users all four are kept.
					nearByUserList.add(userInfo);
					if(nearByUserList.size() >= INITIAL_NEAREST_USERS_COUNT) {
						break;
					}
				}
				
				// Need to adjust map based on the map container layout dimension
				// Better to wait until layout is updated
				try {
					// newLatLngBounds with padding throws IllegalStateException when the map view
					// has not been laid out yet. In that case the same list is framed on the next
					// layout pass. The method returns in both cases, and markers are added when
					// the camera move ends.
					adjustMapBounds(nearByUserList);
					return;
				} catch (IllegalStateException e) {
					final RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_screen_map_layout);
					mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(
						    new OnGlobalLayoutListener() {
				        @SuppressWarnings("deprecation")
				        @Override
				        public void onGlobalLayout() {
				        	mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				        	adjustMapBounds(nearByUserList);
				        }
				    });
					return;
				}
			}
			
			//add relevant markers that we require
			addRequiredMarkers();
		}
	}
	/**
	 * Empties every list and map that tracks markers and removes all markers from the map. The
	 * parallel lists stay aligned at length zero, and resetting the index stops the selection from
	 * pointing past them.
	 */
	protected void clearMapData() {
		//clear all existing markers and user data
		mDeviceIdToMarkerMapping.clear();
		mProfilePicToDetailsMapping.clear();
		mAllUsersList.clear();
		mMarkerArray.clear();
		mDisplayedUserList.clear();
		mnSelectedUserIndex = -1;
		if(null != mMap) {
			mMap.clear();
		}
	}
	
	/**
	 * Frames the given users and the reference point with padding, then adds markers once the
	 * camera settles. Markers come from whichever runs first: a camera callback or a run delayed
	 * by 300 ms. The callbacks cancel the delayed run, and a second call adds nothing already
	 * shown. Clearing mReloadMap makes later refreshMap calls only add markers.
	 */
	protected void adjustMapBounds(final ArrayList<JSONObject> nearByUserList) {
		//zoom the camera so that all required markers are visible
		if(nearByUserList.size() > 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (JSONObject userInfo : nearByUserList) {
				// A user without a valid position has a hidden marker and no place in the bounds.
				try {
					LatLng playerLocation = new LatLng(Double.parseDouble(userInfo.optString("latitude")),
							Double.parseDouble(userInfo.optString("longitude")));
					builder.include(playerLocation);
				} catch (NumberFormatException e) {}
			}
			
			// Including the reference point keeps this device, or the chosen friend, in view even
			// when all listed users lie in one direction.
			builder.include(new LatLng(mInitialReferenceLocation.getLatitude(),mInitialReferenceLocation.getLongitude()));
			final LatLngBounds bounds = builder.build();		
			// The padding is 100 dp converted to pixels; on a screen with density 2.0 that is 200
			// px on each side.
			int nPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100, this.getResources().getDisplayMetrics());
			final CameraUpdate newCameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, nPadding);
			final Runnable updateUsers = new Runnable() {
		        @Override
		        public void run() {
		        	addRequiredMarkers();	//Add new markers if required
		        }
		    };
		    final Handler handler = new Handler();
		    handler.postDelayed(updateUsers,300);
			mMap.animateCamera(newCameraUpdate, 100, new CancelableCallback() {
				@Override
				public void onFinish() {
				handler.removeCallbacks(updateUsers);
				addRequiredMarkers();	//Add new markers if required						
				}
				@Override
				public void onCancel() {
				handler.removeCallbacks(updateUsers);
				addRequiredMarkers();	//Add new markers if required
				}
			});
			mReloadMap = false;
		}
	}
	
	/**
	 * Adds markers for users in mAllUsersList who lie inside the visible region and have no marker
	 * yet. Then, if a friend passed in from the friend list now has a marker, selects that marker
	 * much as a click would.
	 */
	private void addRequiredMarkers(){
		//add relevant markers that we require
		synchronized (mDisplayedUserList) {			
			// Only the region visible at this moment counts. Users further out get their markers
			// on a later camera change.
			LatLngBounds mapVisibleBound = mMap.getProjection().getVisibleRegion().latLngBounds;
			for(int nIndex=0; nIndex < mAllUsersList.size(); ++nIndex) {
				JSONObject userInfo = mAllUsersList.get(nIndex);
				if(null != userInfo) {
				LatLng playerLocation = null;
				try {
					playerLocation = new LatLng(Double.parseDouble(userInfo.optString("latitude")),
					Double.parseDouble(userInfo.optString("longitude")));
				} catch (NumberFormatException e) {}

					// A user without a valid position is added wherever the camera is, and addUserToMap
					// hides its marker.
					// JSONObject does not override equals, so contains() matches only the same
					// instance. This works because mDisplayedUserList holds the same objects that
					// refreshMap put into mAllUsersList. Markers are never removed when they
					// scroll out of view; the lists only grow until clearMapData.
					if((null == playerLocation || mapVisibleBound.contains(playerLocation)) && !mDisplayedUserList.contains(userInfo)) {
						try {
							addUserToMap(userInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// The friend chosen in the friend list is selected only once, because the id is
			// cleared after use and later calls skip this block.
			if(!mUserSelectedFomFriendList.isEmpty() && mDeviceIdToMarkerMapping.containsKey(mUserSelectedFomFriendList)){
				
				Marker marker = mDeviceIdToMarkerMapping.get(mUserSelectedFomFriendList);
				marker.showInfoWindow();
					JSONObject playerInfo = null;
					if(mMarkerArray.contains(marker)) {
						int nMarkerIndex = mMarkerArray.indexOf(marker);
						playerInfo = mDisplayedUserList.get(nMarkerIndex);
					}
					showUserOptionsBottomBar();
					hidePictureBarLayout();
					// The index comes from mMarkerArray, which is parallel to mDisplayedUserList,
					// so chat and add friend act on the same user whose data was read above.
					mnSelectedUserIndex = mMarkerArray.indexOf(marker);
					bounceMarker(marker);
					mUserSelectedFomFriendList = "";//clearing friend if after selection
					if(null != playerInfo) {
						//set values related to neighbour and show the options view
						String harwareId = playerInfo.optString("hardware_id");
						boolean isFriend = SqinshFriends.getInstatnce(getApplicationContext()).isFriend(harwareId);
						// A friend has nothing to add, so the add friend button and its divider
						// are removed. Otherwise the button is shown and chat shares the width by
						// weight.
						if(isFriend) {
							addFriendLayout.setVisibility(View.GONE);
							imgbottomDivider.setVisibility(View.GONE);
							
						} else {
							addFriendLayout.setVisibility(View.VISIBLE);
							imgbottomDivider.setVisibility(View.VISIBLE);
							   LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							   param.weight =1;
							   chatLayout.setLayoutParams(param);
							   chatLayout.setGravity(Gravity.CENTER);
						}
						// A user with a pom_id gets the picture detail area. Its image is taken
						// from the cache if it has already been downloaded; otherwise
						// imageDownloadComplete fills it in when the download finishes.
						String pomID = playerInfo.optString("pom_id","");
						if(pomID.isEmpty()) {
							layoutPictureDetail.setVisibility(View.GONE);
							imgBottomDivider1.setVisibility(View.GONE);
						} else {
							imgBottomDivider1.setVisibility(View.VISIBLE);
							layoutPictureDetail.setVisibility(View.VISIBLE);
							mPOImageUrl = playerInfo.optString("pom_url","");
							if(!mPOImageUrl.equals("")) {
								mUserActionBarPOMBitmap = ImageCache.getImage(Util.getPOMImage300by300(mPOImageUrl));
								if(null != mUserActionBarPOMBitmap){
									mProgressBar.setVisibility(View.GONE);
									imgPOI.setVisibility(View.VISIBLE);
									imgPOI.setImageBitmap(mUserActionBarPOMBitmap);
								}
							}
						}
						
						// The friend and picture combinations then set the final layout. A friend
						// with no picture leaves chat alone, at its own width and centred. A
						// friend with a picture keeps the space of the add friend slot but makes
						// it invisible. A non-friend with no picture hides the picture detail
						// area.
						if(isFriend && pomID.isEmpty()) {
							addFriendLayout.setVisibility(View.GONE);
							imgbottomDivider.setVisibility(View.GONE);
							layoutPictureDetail.setVisibility(View.GONE);
							imgBottomDivider1.setVisibility(View.GONE);
							   LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
							   param.gravity = Gravity.CENTER;
							   chatLayout.setLayoutParams(param);
							   chatLayout.setPadding(5, 5, 5, 5);
						} else if(isFriend && !pomID.isEmpty()) {
							addFriendLayout.setVisibility(View.INVISIBLE);
							imgbottomDivider.setVisibility(View.INVISIBLE);
							   LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							   param.weight = 1;
							   param.gravity = Gravity.CENTER;
							   chatLayout.setLayoutParams(param);
							   chatLayout.setPadding(5, 5, 5, 5);
						} else if (!isFriend && pomID.isEmpty()) {
							layoutPictureDetail.setVisibility(View.GONE);
							imgBottomDivider1.setVisibility(View.GONE);
						} else if (!isFriend && !pomID.isEmpty()) {
							
						}
				}
			}
		}
	}
	
	/**
	 * Creates one marker for the user and records it in the parallel lists and in the id and
	 * picture maps. The icon is the cached framed profile picture when it is ready; otherwise a
	 * default is chosen, with picture of the moment taking priority over friendship.
	 */
	private void addUserToMap(JSONObject userInfo) throws JSONException {
		//add marker to map for the user
		if(null != userInfo) {
			MarkerOptions playerMarker = new MarkerOptions();
			try {
				// Coordinates that do not parse, such as a missing latitude, leave the marker
				// without a position and hidden, but it still takes an index in both lists.
				LatLng playerLocation = new LatLng(Double.parseDouble(userInfo.optString("latitude")),
						Double.parseDouble(userInfo.optString("longitude")));
				playerMarker.position(playerLocation);
			} catch (NumberFormatException e) {
				playerMarker.visible(false); 
			}
			playerMarker.title(userInfo.optString("username"));
			// The map keeps a single marker click listener, so each call replaces it with an
			// identical one that reads the clicked marker's data through mMarkerArray.
			mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// Clicks are ignored while tracking is off. Otherwise the action bars are
					// hidden, the marker bounces, and the options bar is set up for that user's
					// friendship and picture.
					if(getGPSstatus()) {
						hidePOMCameraBar();
						hidePictureBarLayout();
						mUserSelectedFomFriendList = "";//clearing friend if for any selection
						bounceMarker(marker);
						mnSelectedUserIndex = mMarkerArray.indexOf(marker);
						JSONObject playerInfo = mDisplayedUserList.get(mnSelectedUserIndex);
						if(null != playerInfo) {
							//set values related to neighbour and show the options view
							String harwareId = playerInfo.optString("hardware_id");
							boolean isFriend = SqinshFriends.getInstatnce(getApplicationContext()).isFriend(harwareId);
							if(isFriend) {
								addFriendLayout.setVisibility(View.INVISIBLE);
								imgbottomDivider.setVisibility(View.VISIBLE);
							} else {
								addFriendLayout.setVisibility(View.VISIBLE);
								imgbottomDivider.setVisibility(View.VISIBLE);
								   LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
								   param.weight =1;
								   chatLayout.setLayoutParams(param);
								   chatLayout.setGravity(Gravity.CENTER);
							}
							String pomID = playerInfo.optString("pom_id","");
							if(pomID.isEmpty()) {
								layoutPictureDetail.setVisibility(View.GONE);
								imgBottomDivider1.setVisibility(View.GONE);
							} else {
								imgBottomDivider1.setVisibility(View.VISIBLE);
								layoutPictureDetail.setVisibility(View.VISIBLE);
								mPOImageUrl = playerInfo.optString("pom_url","");
								if(!mPOImageUrl.equals("")) {
									if(null != mUserActionBarPOMBitmap) {
										mUserActionBarPOMBitmap.recycle();
										mUserActionBarPOMBitmap = null;
									}									
									mUserActionBarPOMBitmap = ImageCache.getImage(Util.getPOMImage300by300(mPOImageUrl));
									if(null != mUserActionBarPOMBitmap){
										mProgressBar.setVisibility(View.GONE);
										imgPOI.setVisibility(View.VISIBLE);
										imgPOI.setImageBitmap(mUserActionBarPOMBitmap);
									} else {
										imgPOI.setImageBitmap(null);
										mProgressBar.setVisibility(View.VISIBLE);
									}
								}
							}
							
							if(isFriend && pomID.isEmpty()) {
								addFriendLayout.setVisibility(View.GONE);
								imgbottomDivider.setVisibility(View.GONE);
								layoutPictureDetail.setVisibility(View.GONE);
								imgBottomDivider1.setVisibility(View.GONE);
								   LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
								   param.gravity = Gravity.CENTER;
								   chatLayout.setLayoutParams(param);
								   chatLayout.setPadding(5, 5, 5, 5);
							} else if(isFriend && !pomID.isEmpty()) {
								addFriendLayout.setVisibility(View.INVISIBLE);
								imgbottomDivider.setVisibility(View.INVISIBLE);
								   LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
								   param.weight = 1;
								   param.gravity = Gravity.CENTER;
								   chatLayout.setLayoutParams(param);
								   chatLayout.setPadding(5, 5, 5, 5);
							} else if (!isFriend && pomID.isEmpty()) {
								layoutPictureDetail.setVisibility(View.GONE);
								imgBottomDivider1.setVisibility(View.GONE);
							} else if (!isFriend && !pomID.isEmpty()) {
								addFriendLayout.setVisibility(View.VISIBLE);
								imgbottomDivider.setVisibility(View.VISIBLE);
								layoutPictureDetail.setVisibility(View.VISIBLE);
								imgBottomDivider1.setVisibility(View.VISIBLE);
							}
							showUserOptionsBottomBar();
						}
					}
					// Returning false lets the map apply its default click behaviour: the camera
					// moves to the marker and its info window opens. That camera move hides the
					// bars, and showActionBars keeps them hidden because a user is now selected.
					return false;
				}
			});
			//set the default icons
			if(SqinshFriends.getInstatnce(getApplicationContext()).isFriend(userInfo.optString("hardware_id"))) {
				playerMarker.icon(mFriendDefaultMarkerIcon);
			} else {
				playerMarker.icon(mNotFriendDefaultMarkerIcon);
			}
			
			//add marker to map
			Marker marker = mMap.addMarker(playerMarker);
			
			//add to our local storage
			mMarkerArray.add(marker);
			// Both lists grow together, which keeps a marker and its user at the same index.
			mDisplayedUserList.add(userInfo);

			//required mapping data for updation
			mDeviceIdToMarkerMapping.put(userInfo.optString("hardware_id"), marker);
			
			//load the profile picture if possible
			IMAGE_TYPE eImageType = IMAGE_TYPE.IMAGE_TYPE_POM;
			boolean isFriend = SqinshFriends.getInstatnce(getApplicationContext()).isFriend(userInfo.optString("hardware_id"));
			if (!userInfo.optString("pom_id").isEmpty()) {
				eImageType = IMAGE_TYPE.IMAGE_TYPE_POM;
			} else if(isFriend) {
				eImageType = IMAGE_TYPE.IMAGE_TYPE_FRIEND;
			} else {
				eImageType = IMAGE_TYPE.IMAGE_TYPE_NOT_FRIEND;
			}
			String profilePicURL = Util.getUserProfileImage100by100(userInfo.optString("profile_pic", ""));
			// Recording the picture URL lets onMarkerImageDownloadComplete find this user when the
			// cache reports that URL, since the callback carries only the URL.
			if(!profilePicURL.isEmpty()) {
				//save this for future reference
				mProfilePicToDetailsMapping.put(profilePicURL, userInfo);
				Bitmap profileImage = MarkerImageCache.getImage(profilePicURL, eImageType);
				if(null != profileImage) {
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(profileImage));
				}
				else if (!userInfo.optString("pom_id").isEmpty()) { //add for POM user if image not loaded/
				marker.setIcon(mPomDefaultMarkerIcon);
			} else if(isFriend) {
					marker.setIcon(mFriendDefaultMarkerIcon);
				}
			} else if (!userInfo.optString("pom_id").isEmpty()) { //add for pom if profile url is empty
				marker.setIcon(mPomDefaultMarkerIcon);
			} else if(isFriend) {
				marker.setIcon(mFriendDefaultMarkerIcon);
			}
		}
	}
	
	/**
	 * Back exits to the home screen only when pressed twice within 3 seconds. The first press
	 * shows a hint and sets mExitApp, and a delayed runnable clears it again.
	 */
	@Override
	public void onBackPressed() {
		Toast toast = Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT);
		if (mExitApp) {
			toast.cancel();
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			finish();
		} else {
			toast.show();
			mExitApp = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mExitApp = false;
				}
			}, 3000);
		}
	}
	private boolean mExitApp = false;
	/**
	 * Hardware id of a user chosen from the friend list, or empty. It is cleared once that marker
	 * is selected, on a map tap, on a marker click and in onPause.
	 */
	String mUserSelectedFomFriendList = "";
	/**
	 * Index of the selected user in mMarkerArray and mDisplayedUserList, or -1 for none.
	 * clearMapData resets it because it empties the lists this index points into.
	 */
	int mnSelectedUserIndex = -1;
    int selectedChatId = -1;
	/**
	 * Maps a hardware id to its marker, so broadcasts and picture updates can reach a user's
	 * marker without scanning the list. A later user with the same id overwrites the entry.
	 */
	Map<String, Marker> mDeviceIdToMarkerMapping = new HashMap<String, Marker>();
	/**
	 * Maps a profile picture URL to the user's data, used when the cache reports a finished
	 * download.
	 */
	Map<String, JSONObject> mProfilePicToDetailsMapping = new HashMap<String, JSONObject>();
	/**
	 * Centre of the distance sort, and included in every camera bounds that adjustMapBounds
	 * builds. refreshMap sets it to this device's position or to the chosen friend's position.
	 */
	Location mInitialReferenceLocation = new Location("");
	/**
	 * True when the next refreshMap that has users should clear and rebuild the map. initialize
	 * and turnOnGPSTracking set it, and adjustMapBounds clears it once the camera is framed.
	 */
	private boolean mReloadMap = false;
	/**
	 * Picture URL of the selected user. imageDownloadComplete compares each finished download
	 * against its 300 by 300 form.
	 */
	String mPOImageUrl = "";
	/**
	 * Path and caption of the last picture sent for upload, kept in static fields.
	 */
	public static String mPOMImagePath = "";
	public static String mPOMCaption = "";
	private boolean mTrackCameraChange = false;	//ignore the first camera change
	/**
	 * Request code under which PomUploadActivity's result comes back.
	 */
	final int ADD_CAPTION = 3;
	

	
	/**
	 * Opens the conversation with the selected user, passing the existing chat id for their
	 * hardware id together with their details, and finishes this activity. It does nothing when no
	 * user is selected.
	 */
	public void chat() {
		if(-1 != mnSelectedUserIndex) {
			JSONObject playerInfo = mDisplayedUserList.get(mnSelectedUserIndex);
			if(null != playerInfo) {
				String harwareId = playerInfo.optString("hardware_id");
				String chatId = SqinshChat.getInstance(getApplicationContext()).getChatIdFor(harwareId);
				Intent i = new Intent(this, ConversationListActivity.class);
				i.putExtra("ChatId", chatId);
				i.putExtra("hardwareId", harwareId);
				i.putExtra("user_id", playerInfo.optString("user_id", ""));
				i.putExtra("friends_profile_image", playerInfo.optString("profile_pic",""));
				i.putExtra("friends_name", playerInfo.optString("username"));
				startActivity(i);
				overridePendingTransition(
						android.R.anim.fade_in,
						android.R.anim.fade_out);
				finish();
			}
		}
	}

	@Override
	protected void handleWebserviceSuccessCase(JSONObject result) {

		try {
			// Only getGPSStatus is handled here; other methods go to super, and results without
			// "method" are ignored. Error "0" means success. Status 1 turns tracking on while the
			// device's location service is on (onResume has sent 0 otherwise, and this reply may have
			// been read before it); any other value turns it off and clears the map.
			if(result.has("method")) {
				if(result.getString("method").equals("getGPSStatus")) {
					if(result.getString("error").equals("0")) {
						int status = result.optJSONObject("result").getInt("status");
						// A fresh editor is taken for each reply, and GpsStatus is committed at
						// the end for both outcomes.
						mEditor = prefs.edit();
						if(status == 1 && getSystemWideLocationServiceStatus()) {
							mEditor.putInt("GpsStatus", 1);
							offlineLayout.setVisibility(View.INVISIBLE);
							gpsButton.setBackgroundResource(R.drawable.btn_visible);
							mMap.getUiSettings().setScrollGesturesEnabled(true);
							mMap.getUiSettings().setZoomGesturesEnabled(true);
						} else {
							mPictureOfTheMomentBottomBar.setVisibility(View.INVISIBLE);
							mPOMCaptureLayout.setVisibility(View.INVISIBLE);
							mEditor.putInt("GpsStatus", 0);
							offlineLayout.setVisibility(View.VISIBLE);
							gpsButton.setBackgroundResource(R.drawable.btn_invisible);
							mMap.getUiSettings().setScrollGesturesEnabled(false);
							mMap.getUiSettings().setZoomGesturesEnabled(false);
							// Turning tracking off also removes every marker and empties the user
							// lists.
							clearMapData();
						}
						mEditor.commit();
					}
				} else {
					super.handleWebserviceSuccessCase(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Performs a bounce animation on the specified marker.
	 *
	 * @param marker The marker to animate.
	 */
	void bounceMarker(final Marker marker) {
	    runOnUiThread(new Runnable() {
	    	
	        @Override
	        public void run() {
	            final long duration = 1500;
	            // The anchor's vertical value goes from 1.5 to 1.0 over 1500 ms with a bounce
	            // interpolator. At 1.0 the marker's bottom edge sits on its position; at 1.5 it is
	            // drawn half its height higher, so it drops and bounces into place.
	            mBounceAnimator = ValueAnimator.ofFloat(1.5f, 1.0f);
	            mBounceAnimator.setDuration(duration);
	            mBounceAnimator.setInterpolator(new BounceInterpolator());
	            // Visibility is forced on before the animation. The info window is hidden here and
	            // reopened when the animation starts.
	            marker.setVisible(true);
	            marker.hideInfoWindow();
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    mBounceAnimator.addListener(new AnimatorListener() {
	                        @Override
	                        public void onAnimationStart(Animator animation)
	                        {
	                            marker.showInfoWindow();
	                        }

	                        @Override
	                        public void onAnimationRepeat(Animator animation) {
	                        }

	                        @Override
	                        public void onAnimationEnd(Animator animation) {
	                        }

	                        @Override
	                        public void onAnimationCancel(Animator animation) {
	                            marker.showInfoWindow();

	                            Runnable runnable = new Runnable()
	                            {
	                                @Override
	                                public void run()
	                                {
	                                    mBounceAnimator = null;
	                                }
	                            };
	                            new Handler().postDelayed(runnable, 1500);
	                        }
	                    });
	                    mBounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	                        private Runnable mAnimationEndRunnable;
	                        private Handler mAnimationEndHandler;

	                        @Override
	                        public void onAnimationUpdate(ValueAnimator animation) {
	                            // Each frame moves the anchor to the current animated value while
	                            // keeping it centred horizontally.
	                            marker.setAnchor(0.5f, (Float) animation.getAnimatedValue());

	                            if (mAnimationEndRunnable != null) {
	                                mAnimationEndHandler.removeCallbacks(mAnimationEndRunnable);
	                            }

	                            // Once the fraction reaches 1, the animator is released 2.5
	                            // seconds later: a 1000 ms delay followed by a 1500 ms one.
	                            if (Float.compare(animation.getAnimatedFraction(), 1.0f) >= 0) {
	                                // release the animator some time after the bounce has finished
	                                mAnimationEndRunnable = new Runnable()
	                                {
	                                    @Override
	                                    public void run()
	                                    {
	                                        Runnable runnable = new Runnable()
	                                        {
	                                            @Override
	                                            public void run()
	                                            {
	                                                mBounceAnimator = null;
	                                            }
	                                        };
	                                        new Handler().postDelayed(runnable, 1500);
	                                    }
	                                };
	                                mAnimationEndHandler = new Handler();
	                                mAnimationEndHandler.postDelayed(mAnimationEndRunnable, 1000);
	                            }
	                        }
	                    });


	                    mBounceAnimator.start();
	                }
	            });
	        }
	    });
	}
	
	/**
	 * Draws the default profile image as a rounded avatar into a bitmap of the drawable's
	 * intrinsic size, then masks that one bitmap with three frames to make the three default
	 * icons. initialize calls this before its refreshMap, so the icons exist for markers added
	 * from there.
	 */
	void createDefaultMarkerIcons() {
		Bitmap profileImage = BitmapFactory.decodeResource(getResources(), R.drawable.pro_default);
		RoundedAvatarDrawable drawable = new RoundedAvatarDrawable(profileImage, 86);
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);     
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		
		
		Bitmap friendFrame = BitmapFactory.decodeResource(getResources(), R.drawable.marker_friend_frame);
		Bitmap notFriendFrame = BitmapFactory.decodeResource(getResources(), R.drawable.marker_not_friend_frame);
		Bitmap pomFrame = BitmapFactory.decodeResource(getResources(), R.drawable.marker_pom_frame);

		Bitmap icon = Util.maskImage(bitmap,friendFrame);
		mFriendDefaultMarkerIcon = BitmapDescriptorFactory.fromBitmap(icon);
		
		icon = Util.maskImage(bitmap,notFriendFrame);
		mNotFriendDefaultMarkerIcon = BitmapDescriptorFactory.fromBitmap(icon);

		icon = Util.maskImage(bitmap,pomFrame);// add for POM
		mPomDefaultMarkerIcon = BitmapDescriptorFactory.fromBitmap(icon);
	}

	@Override
	public void onMarkerImageDownloadComplete(String url) {
		// Cache callback for a finished picture download. The URL leads back to the user through
		// mProfilePicToDetailsMapping, and the user's hardware id leads to the marker. URLs that
		// addUserToMap has not recorded since the last clear are ignored.
		JSONObject userInfo = mProfilePicToDetailsMapping.get(url);
		try {
			if(null != userInfo) {
				boolean isFriend = SqinshFriends.getInstatnce(getApplicationContext()).isFriend(userInfo.optString("hardware_id"));
				// Same frame choice as in addUserToMap: picture of the moment first, then friend,
				// then not friend.
				IMAGE_TYPE eImageType = isFriend ? IMAGE_TYPE.IMAGE_TYPE_FRIEND : IMAGE_TYPE.IMAGE_TYPE_NOT_FRIEND;
				if (!userInfo.optString("pom_id").isEmpty()) {
					eImageType = IMAGE_TYPE.IMAGE_TYPE_POM;
				} 
				Bitmap profileImage = MarkerImageCache.getImage(url, eImageType);
				if(null != profileImage) {
					Marker marker = mDeviceIdToMarkerMapping.get(userInfo.optString("hardware_id",""));
					if(null != marker ) {
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(profileImage));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Slides the options bar down and marks it invisible when the animation ends. It does nothing
	 * when the bar is not shown, so repeated calls do not restart the animation.
	 */
	private void hideUserOptionsBottomBar() {
		if (mUserOptionsBottomBar.isShown()) {
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.timer_down_from_top);
			animation.setDuration(400);
			mUserOptionsBottomBar.startAnimation(animation);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mUserOptionsBottomBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

	     }
		}
		/**
		 * Slides the options bar up and makes it visible as the animation starts. It is skipped
		 * when the bar is already shown.
		 */
		private void showUserOptionsBottomBar() {
			if (!mUserOptionsBottomBar.isShown()) {
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.up_from_bottom);
				animation.setDuration(400);
				mUserOptionsBottomBar.startAnimation(animation);
	
				animation.setAnimationListener(new AnimationListener() {
	
					@Override
					public void onAnimationStart(Animation animation) {
						mUserOptionsBottomBar.setVisibility(View.VISIBLE);
					}
	
					@Override
					public void onAnimationEnd(Animation animation) {
					}
	
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
	
	     }
	}
		/**
		 * Slides the picture bar up from one bar-height below into place. It needs at least one
		 * picture and tracking on, and it is skipped while the bar is shown or this animation is
		 * running, so quick repeated calls do not stack animations.
		 */
		public void showPictureBarLayout() {
			if(0 < pictureArray.length()) {
				if(getGPSstatus()) {
					if(!mPictureOfTheMomentBottomBar.isShown() && (mPOMPictureBarShowAnimation == null || !mPOMPictureBarShowAnimation.isRunning())) {
						mPOMPictureBarShowAnimation = ObjectAnimator.ofFloat(mPictureOfTheMomentBottomBar, "translationY", mPictureOfTheMomentBottomBar.getHeight(), 0);
						mPOMPictureBarShowAnimation.setDuration(400);
						mPOMPictureBarShowAnimation.addListener(new AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								mPictureOfTheMomentBottomBar.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animator animation) {
							}
							@Override
							public void onAnimationEnd(Animator animation) {
							}
							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
						mPOMPictureBarShowAnimation.start();
					}
				}				
			}
		}
	
	 public void hidePictureBarLayout() {
		 // Slides the picture bar down by its own height and marks it invisible when the animation
		 // ends or is cancelled. It is skipped while a hide animation is already running.
		 if(View.INVISIBLE != mPictureOfTheMomentBottomBar.getVisibility() && (mPOMPictureBarHideAnimation == null || !mPOMPictureBarHideAnimation.isRunning())) {
			mPOMPictureBarHideAnimation = ObjectAnimator.ofFloat(mPictureOfTheMomentBottomBar, "translationY", 0, mPictureOfTheMomentBottomBar.getHeight());
			mPOMPictureBarHideAnimation.setDuration(400);
			mPOMPictureBarHideAnimation.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				@Override
				public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {
					mPictureOfTheMomentBottomBar.setVisibility(View.INVISIBLE);
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					mPictureOfTheMomentBottomBar.setVisibility(View.INVISIBLE);
				}
			});
			mPOMPictureBarHideAnimation.start();
		}
	}
	
	 /**
	  * Reloads the pictures from POMHandler. With pictures and an adapter, the bar is filled and
	  * is shown only when no user is selected and tracking is on. With no pictures, or before
	  * initialize has created the adapter, the bar is hidden.
	  */
	 public void loadPictureBarLayout(boolean bAnimateLayout) {
		pictureArray = POMHandler.getInstance(getApplicationContext()).getLatestPOMDetails();
		if(0 < pictureArray.length() && null != mPictureAdapter) {
			mPictureAdapter.loadImage(pictureArray);
			updateUserListWithLatestPOM();
			//check the current scenario
			if(mUserSelectedFomFriendList.isEmpty() && (-1 == mnSelectedUserIndex) && getGPSstatus() && getSystemWideLocationServiceStatus()) {
				// initialize passes false at start-up, so the bar appears at once instead of
				// sliding in.
				if(bAnimateLayout) {
					showPictureBarLayout();
				} else {
					mPictureOfTheMomentBottomBar.setVisibility(View.VISIBLE);
				}
			}
		} else {
			//hide the layout
			hidePictureBarLayout();
		}
	}
	
	/**
	 * Each finished download refreshes the picture bar rows. If the download is the 300 by 300
	 * version of the selected user's picture, the options bar replaces its progress spinner with
	 * the image.
	 */
	@Override
	protected void imageDownloadComplete(String url) {
		if (mPictureAdapter != null) {
			mPictureAdapter.notifyDataSetChanged();
		}		
		if(Util.getPOMImage300by300(mPOImageUrl).equalsIgnoreCase(url)) {
			mUserActionBarPOMBitmap = ImageCache.getImage(Util.getPOMImage300by300(mPOImageUrl));
			if(null != mUserActionBarPOMBitmap){
				mProgressBar.setVisibility(View.GONE);
				imgPOI.setVisibility(View.VISIBLE);
				imgPOI.setImageBitmap(mUserActionBarPOMBitmap);
			}
		}
	}
	
	/**
	 * While tracking is on, slides the capture bar down from one bar-height above into place. It
	 * is skipped when the bar is shown or already animating in.
	 */
	private void showPOMCameraBar() {
        if (getGPSstatus()) {
            if (!mPOMCaptureLayout.isShown() && (mShowPOMCameraBarAnimation == null || !mShowPOMCameraBarAnimation.isRunning())) {
                mShowPOMCameraBarAnimation = ObjectAnimator.ofFloat(mPOMCaptureLayout, "translationY", -mPOMCaptureLayout.getHeight(), 0);
                mShowPOMCameraBarAnimation.setDuration(400);
                mShowPOMCameraBarAnimation.addListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mPOMCaptureLayout.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                mShowPOMCameraBarAnimation.start();
            }
        }
    }
	
    /**
     * The reverse of showPOMCameraBar: slides the bar up out of view and marks it invisible when
     * the animation ends or is cancelled.
     */
    private void hidePOMCameraBar() {
        if (mPOMCaptureLayout.isShown() && (mHidePOMCameraBarAnimation == null || !mHidePOMCameraBarAnimation.isRunning())) {
            mHidePOMCameraBarAnimation = ObjectAnimator.ofFloat(mPOMCaptureLayout, "translationY", 0, -mPOMCaptureLayout.getHeight());
            mHidePOMCameraBarAnimation.setDuration(400);
            mHidePOMCameraBarAnimation.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    mPOMCaptureLayout.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    mPOMCaptureLayout.setVisibility(View.INVISIBLE);

                }
            });
            mHidePOMCameraBarAnimation.start();
        }
    }
    
    /**
     * Switches tracking off locally. The button state changes through updateGPSTrackingButton, the
     * offline panel is shown, markers and user lists are cleared, map gestures are disabled and
     * every bar is hidden.
     */
    protected void turnOffGPSTracking() {
		updateGPSTrackingButton(0);
		mPOMCaptureLayout.setVisibility(View.INVISIBLE);
		mPictureOfTheMomentBottomBar.setVisibility(View.INVISIBLE);
		offlineLayout.setVisibility(View.VISIBLE);
		clearMapData();
		mMap.getUiSettings().setScrollGesturesEnabled(false);
		mMap.getUiSettings().setZoomGesturesEnabled(false);
		mUserOptionsBottomBar.setVisibility(View.INVISIBLE);
		mPOMCaptureLayout.setVisibility(View.INVISIBLE);
		mPictureOfTheMomentBottomBar.setVisibility(View.INVISIBLE);
	}
    
    /**
     * Switches tracking on and sets mReloadMap, so refreshMap clears and rebuilds the markers and
     * frames the camera instead of only adding new ones.
     */
    protected void turnOnGPSTracking() {
		updateGPSTrackingButton(1);
		offlineLayout.setVisibility(View.INVISIBLE);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
		mMap.getUiSettings().setZoomGesturesEnabled(true);
		mReloadMap = true;
		refreshMap();
		showPOMCameraBar();
		showPictureBarLayout();
	}
    /**
     * Copies each latest picture's URL onto the displayed user with the same hardware id. put
     * changes the JSONObject in place, and that object is shared with mAllUsersList, so both lists
     * see the new URL. pom_id is not updated here.
     */
    public void updateUserListWithLatestPOM(){
    	try {
    		JSONObject userObj = new JSONObject();
    		for(int i=0;i<pictureArray.length();i++){
    			userObj = pictureArray.getJSONObject(i);
    			String h_id = userObj.optString("hardware_id");
    			String pom_url = userObj.optString("pom_url");
    			if(mDeviceIdToMarkerMapping.containsKey(h_id)) {
    				Marker marker = mDeviceIdToMarkerMapping.get(h_id);
    				if(mMarkerArray.contains(marker)) {
    					int nMarkerIndex = mMarkerArray.indexOf(marker);
    					JSONObject userInfo = mDisplayedUserList.get(nMarkerIndex);
    					userInfo.put("pom_url", pom_url);
    					mDisplayedUserList.set(nMarkerIndex, userInfo);
    				}
    			}
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Runs once after the first layout. It creates the picture bar adapter over pictureArray,
     * builds the default marker icons, sets the tracking-dependent UI, shows the picture bar
     * without animation, then forces a full reload and asks the server for users again.
     */
    public void initialize(){
    	mPictureAdapter = new pictureBarAdapter(MapActivity.this, getApplicationContext(), R.layout.picture_bar_row, pictureArray);
    	pictureListView.setAdapter(mPictureAdapter);
    	createDefaultMarkerIcons();
    	DataStore.setAppNameFont(this);
    	//load the pom bar to fit in screen
    	if(getGPSstatus() && getSystemWideLocationServiceStatus()) {
    		mMap.getUiSettings().setScrollGesturesEnabled(true);
			mMap.getUiSettings().setZoomGesturesEnabled(true);
    		gpsButton.setBackgroundResource(R.drawable.btn_visible);
    		offlineLayout.setVisibility(View.INVISIBLE);
    		// A friend passed in from the friend list is about to be selected, so the capture bar
    		// stays hidden in that case.
    		if(mUserSelectedFomFriendList.isEmpty()) {
    			mPOMCaptureLayout.setVisibility(View.VISIBLE);
    		}
    		
    	} else {
    		mPOMCaptureLayout.setVisibility(View.INVISIBLE);
    		mPictureOfTheMomentBottomBar.setVisibility(View.INVISIBLE);
    		gpsButton.setBackgroundResource(R.drawable.btn_invisible);
    		offlineLayout.setVisibility(View.VISIBLE);
    		mMap.getUiSettings().setScrollGesturesEnabled(false);
    		mMap.getUiSettings().setZoomGesturesEnabled(false);
    	}
    	loadPictureBarLayout(false);
		mReloadMap = true;
		refreshMap();
		objWebServiceHandler.getUsers(getApplicationContext());
    }
    
	void hideActionBars() {
	    hidePOMCameraBar();
	    hidePictureBarLayout();
	}

	void showActionBars() {
	    // The bars return only when nothing is selected, so a selection made during a camera move
	    // leaves the options bar alone on screen.
	    if(-1 == mnSelectedUserIndex && mUserSelectedFomFriendList.isEmpty()) {
	        showPOMCameraBar();
	        showPictureBarLayout();
	    }
	}

	private Runnable mShowActionBarsRunnable;
	private Handler mShowActionBarsHandler;
	/**
	 * Debounces the return of the action bars. Each call cancels the pending run and schedules a
	 * new one 2000 ms later, so camera changes at 0, 500 and 900 ms bring the bars back at 2900
	 * ms.
	 */
	void showActionBarsAfterDelay() {
	    if (mShowActionBarsHandler != null) {
	        mShowActionBarsHandler.removeCallbacks(mShowActionBarsRunnable);
	    }
	    mShowActionBarsHandler = new Handler();
	    mShowActionBarsRunnable = new Runnable() {
	        @Override
	        public void run() {
	            showActionBars();
	        }
	    };
	    mShowActionBarsHandler.postDelayed(mShowActionBarsRunnable, 2000);
	}

}
