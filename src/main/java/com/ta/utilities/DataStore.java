/*
 * Holds the app-wide user state in static fields, together with helpers that persist it in default
 * SharedPreferences. The lazily created singleton reloads the user's name, picture URL and id from
 * preferences and initialises ImageCache. The nearest-player list is stored as one JSON string;
 * each save or clear sends a local EVENT_USER_LIST_UPDATED broadcast so listeners can reload it.
 * The picture helpers look bitmaps up in ImageCache and wrap them in rounded, optionally bordered
 * drawables before setting them on an ImageView.
 */
package com.ta.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.ta.sqinsh.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataStore {
	public static String mMyUserId;

	public static String Secret_key = "SECRET_KEY_PLACEHOLDER";

	public static String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";

	// Push notification message types to identify the type of push message received from the push server
	public static final int PUSH_NOTIFICATION_MSG_TYPE_INVALID = 0;
	public static final int PUSH_NOTIFICATION_MSG_TYPE_NEW_CHAT = 4;
	
	// Webserver Url
	public static final String WEBSERVICE_URL = "http://service.example/App_Webservice/index.php/webservice?";

	/**
	 * Filled by SplashActivity from ANDROID_ID at launch.
	 */
	public static String mMyHardwareId = "";	
	public static String mMyUserName = "";
	public static String mMyProfilePicUrl = "";
	public static String mMyProfilePicUrlMedium = "";
	public static String mGCMRegistrationId = "";

	public static String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
	
	// -1 until a location is known
	public static double mMyLatitude = -1;
	public static double mMyLongitude = -1;

	public final static String EVENT_USER_LIST_UPDATED = "EVENT_USER_LIST_UPDATED";
	
	private static DataStore mDataStoreSingleInstance = null;
	
	/**
	 * The context is used only on the first call, which builds the instance. Later calls return
	 * that instance whatever context they pass.
	 */
	public static synchronized DataStore getInstance(Context context) {
        if (mDataStoreSingleInstance == null) {
        	mDataStoreSingleInstance = new DataStore(context);
        }	
        return mDataStoreSingleInstance;
    }
	
	private DataStore(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		mMyUserName = prefs.getString("UserName", "");
		mMyProfilePicUrl = prefs.getString("UserProfilePicUrl", "");
		mMyUserId = prefs.getString("UserId", "");

		// The 300x300 URL is derived only for a non-empty picture URL; otherwise it keeps its
		// previous value, "" by default.
		if(!mMyProfilePicUrl.isEmpty()) {
			mMyProfilePicUrlMedium  = Util.getUserProfileImage300by300(mMyProfilePicUrl);
		}
		
		ImageCache.getInstance(context);
	}
	
	/**
	 * The activity's layout must contain header_tv_appname; otherwise findViewById returns null
	 * and setTypeface throws.
	 */
	public static void setAppNameFont(Activity activity){
		TextView app_name = (TextView) activity.findViewById(R.id.header_tv_appname);
		Typeface tf = Typeface.createFromAsset(activity.getAssets(),"fonts/ICECS.ttf");
		app_name.setTypeface(tf);
	}

	/**
	 * A null array deletes the stored list instead of saving it. Listeners are notified in both
	 * cases.
	 */
	public static synchronized void saveNearestPlayerDetails(Context context, JSONArray nearestPlayerDetails){
		
		
		if(nearestPlayerDetails != null){
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreference.edit();
			
			editor.putString("Shared_Pref_Key_NearestPlayerDetails", nearestPlayerDetails.toString());
			editor.commit();
		} else {
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreference.edit();
			
			editor.remove("Shared_Pref_Key_NearestPlayerDetails");
			editor.commit();
		}
		
		Intent intent = new Intent(EVENT_USER_LIST_UPDATED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
	}
	
	/**
	 * Matches hardware_id without regard to case. An entry that cannot be read as an object is
	 * logged and skipped, and the search continues.
	 */
	public boolean isUserVisible(Context context,String hardwareID) {
		JSONArray userList = getSavedNearestPlayerDetails(context);
		
		for(int nIndex = 0; nIndex < userList.length(); nIndex ++ ) {
		    try {
		    	String userHardwareID = userList.getJSONObject(nIndex).optString("hardware_id","");
		    	if(userHardwareID.equalsIgnoreCase(hardwareID))
		 			return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}

	public static synchronized JSONArray getSavedNearestPlayerDetails(Context context){

		JSONArray userList;

		try {
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);

			// A missing key defaults to "[]" and an unparsable string is replaced by a new array,
			// so callers always get an array, possibly empty.
			userList = new JSONArray(sharedPreference.getString("Shared_Pref_Key_NearestPlayerDetails", "[]"));

		} catch (JSONException e) {
			e.printStackTrace();
			userList = new JSONArray();
		}

		return userList;
	}	
	
	/**
	 * Tries the in-memory cache first, then falls back to a saved copy at
	 * saved_images/my_profile_pic.jpg in the app's private storage. If neither is found, the view
	 * is left unchanged.
	 */
	public static void setMyProfilePicWithBorder(Context context, int nImageSize,ImageView myPicImageView) {
		Bitmap myPic = ImageCache.getImage(mMyProfilePicUrl); 

		if(myPic!=null) {
			BorderedRoundedAvatarDrawable drawable = new BorderedRoundedAvatarDrawable(context,myPic,nImageSize); 
			if(drawable != null) {
				myPicImageView.setImageDrawable(drawable);			
			}	
		}
		else
		{
			File myProfilePic = new File(context.getDir("saved_images",Context.MODE_PRIVATE),"my_profile_pic.jpg"); 
			
			if(myProfilePic.isFile() && myProfilePic.exists())
			{
				myPic = BitmapFactory.decodeFile(myProfilePic.getAbsolutePath()); 
				
				BorderedRoundedAvatarDrawable drawable = new BorderedRoundedAvatarDrawable(context,myPic,nImageSize);
				if(drawable!=null)
					myPicImageView.setImageDrawable(drawable);
			}
		}
	}
	
	/**
	 * Unlike the bordered version, this has no file fallback: the view changes only when the URL
	 * is cached.
	 */
	public static void setMyProfilePicWithoutBorder(Context context, int nImageSize,ImageView myPicImageView) {
		Bitmap myPic = ImageCache.getImage(mMyProfilePicUrl); 

		if(myPic!=null) {
			RoundedAvatarDrawable drawable = new RoundedAvatarDrawable(myPic,nImageSize); 
			if(drawable != null) {
				myPicImageView.setImageDrawable(drawable);			
			}	
		}		
	}
	
	public static void setProfilePicPOM(Context context,String mImageUrl,ImageView myPicImageView) {
		Bitmap bitmapProfilePicture = ImageCache.getImage(mImageUrl);

		if(null != bitmapProfilePicture) {
			// The avatar is always 100 dp, converted to pixels; for example 200 px at a density of
			// 2.
			int nImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics()); 
			BorderedPOMRoundedAvatarDrawable drawable = new BorderedPOMRoundedAvatarDrawable(context, bitmapProfilePicture,nImageSize); 
			if(drawable!=null)
				myPicImageView.setImageDrawable(drawable);
		}	
	}
	
	public static void setDetailPicPOM(Context context,String mImageUrl,ImageView myPicImageView) {
		Bitmap bitmapPictureDetail = ImageCache.getImage(mImageUrl);
				
		if(bitmapPictureDetail!=null) {
			myPicImageView.setImageBitmap(bitmapPictureDetail);
		}
	}
	
	/**
	 * Preferences and static fields are written together, so the in-memory values match what the
	 * constructor loads on the next start.
	 */
	public static void saveUserDetailstoSharedPreference(Context context, String name, String bigProfilePic, String userId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("UserName", name);
		editor.putString("UserProfilePicUrl", bigProfilePic);
		editor.putString("UserId", userId);
		editor.commit();

		mMyUserName = name;
		mMyProfilePicUrl = bigProfilePic;
		mMyUserId = userId;
		
		if(!mMyProfilePicUrl.isEmpty()) {
			mMyProfilePicUrlMedium  = Util.getUserProfileImage300by300(mMyProfilePicUrl);
		}
		
	}

	
	
	
	/**
	 * Copies pom_url values from an incoming user array into the saved nearest-player list,
	 * matching on hardware_id. If an incoming array repeats a hardware_id, the later entry wins.
	 * Only saved entries with a non-empty pom_id are updated. Example: incoming {hardware_id:"a",
	 * pom_url:"u2"} changes a saved {hardware_id:"a", pom_id:"7", pom_url:"u1"} to "u2". A saved
	 * entry with an empty pom_id keeps its URL.
	 */
	public static void updateUserList(JSONArray user,Context context) {
		JSONObject userObj = new JSONObject();
		String h_id;
		try {
			JSONArray updatedUserArray = new JSONArray();
			Map<String,String> userMap = new HashMap<String , String>();
			for(int i =0 ; i < user.length(); i++) {
				userObj = user.getJSONObject(i);
				h_id = userObj.optString("hardware_id");
				String pom_url = userObj.optString("pom_url");
				userMap.put(h_id ,pom_url);
			}
			JSONArray nearestPlayer = getSavedNearestPlayerDetails(context);
			for(int i = 0; i < nearestPlayer.length(); i++ ) {
				userObj = nearestPlayer.getJSONObject(i);
				if(!userObj.optString("pom_id","").toString().isEmpty()){
					h_id = userObj.optString("hardware_id","").toString();
					if(userMap.containsKey(h_id)) {
						userObj.put("pom_url",userMap.get(h_id) );
					}
				}
				updatedUserArray.put(userObj);
			}
			// saveNearestPlayerDetails already broadcasts EVENT_USER_LIST_UPDATED, so listeners
			// get it twice; the second broadcast carries an empty "value" extra.
			saveNearestPlayerDetails(context,updatedUserArray);
			sendLocalbroadcastEventMessage(DataStore.EVENT_USER_LIST_UPDATED, "", context);
		} catch (JSONException e) {
			// A JSON failure part-way through aborts before saving, so the stored list stays as it
			// was.
			e.printStackTrace();
		}
	}
	
	/**
	 * Broadcasts only inside the app process through LocalBroadcastManager. The value is placed in
	 * the "value" extra.
	 */
	public static void sendLocalbroadcastEventMessage(String eventName, String value, Context context){
		Intent intent = new Intent(eventName);
		intent.putExtra("value", value); 
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
