/*
 * Splash screen that decides whether a launch goes to the map or to registration. onCreate stores
 * the device's ANDROID_ID in DataStore, clears the "POMprogress" preference, starts several server
 * requests and initialises the image loader. It then reads the cached "isRegistered" flag: 1
 * starts background services and schedules the next screen, and 0 asks the server. The server's
 * answer arrives in handleWebserviceSuccessCase, which stores the flag and schedules the next
 * screen. A failed request, or no network while unregistered, shows a dialog whose only button
 * sends the user to the home screen.
 */
package com.ta.sqinsh;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ta.pom.POMHandler;
import com.ta.utilities.DataStore;
import com.ta.utilities.LocationBroadcaster;
import com.ta.utilities.NetworkUtils;
import com.ta.utilities.SqinshFriends;
import com.ta.utilities.WebInterface;
import com.caltelix.chat.ChatService;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements WebInterface {

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * 1 means registered, taken from preferences or from the server's "result". moveToNextScreen
	 * sends 1 to MapActivity and any other value to RegisterActivity.
	 */
	int register_flag = 0;
	boolean isNetwork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		isNetwork = NetworkUtils.isNetworkAvailable(getApplicationContext());

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Set before getUserDetails below, which is passed this id.
		DataStore.mMyHardwareId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		if (prefs.contains("POMprogress")) {
			prefs.edit().remove("POMprogress").commit();
		}
		
		objWebServiceHandler.getUserDetails(getApplicationContext(), DataStore.mMyHardwareId);
		objWebServiceHandler.getVisiblity(getApplicationContext());
		SqinshFriends.getInstatnce(getApplicationContext()).getFriendListFromServer();
		POMHandler.getInstance(this).getPOMFromServer();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		ImageLoader.getInstance().init(config);

		// Only 0 and 1 have branches, so another stored value schedules no navigation from here.
		register_flag = prefs.getInt("isRegistered", 0);
		if (register_flag == 1) {
			startServices();
			moveToNextScreenAfterDelay();
		} else if (register_flag == 0) {
			if (isNetwork) {
				objWebServiceHandler.isRegistered(getApplicationContext());
			} else {
				showConnectivityIssueMessage();
			}
		}

	}

	/**
	 * Runs only for registered users: from onCreate on a cached flag of 1, or after the server
	 * reports 1.
	 */
	protected void startServices() {
		startService(new Intent(this, LocationBroadcaster.class));
		startService(new Intent(this, ChatService.class));
		GCMIntentService.registerForGCMService(this);
	}

	/* To start the next activity after 1 sec from the splash screen */

	public void moveToNextScreenAfterDelay() {
		Runnable moveToNextScreenRunnable = new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						moveToNextScreen();
					}
				});
			}
		};
		// The Handler is created on the UI thread in onCreate, so the runnable already runs there
		// and runOnUiThread calls moveToNextScreen straight away. Example: the next screen opens
		// about 1000 ms after the call.
		Handler handler = new Handler();
		handler.postDelayed(moveToNextScreenRunnable, 1000);
	}

	/* Move to Map activity or register activity after n ms of screen display. */

	private void moveToNextScreen() {
		Intent intent_next_screen = null;
		if (register_flag == 1) {
			intent_next_screen = new Intent(this, MapActivity.class);
		} else {
			intent_next_screen = new Intent(this, RegisterActivity.class);
		}
		startActivity(intent_next_screen);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Finishing removes the splash from the back stack, so Back on the next screen does not
		// return here.
		finish();
	}

	/* Avoid back press during splash screen */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	protected void handleWebserviceSuccessCase(JSONObject objResult) {

		if (objResult.optString("method").equalsIgnoreCase("is_registered")) {
			// A non-numeric "result", for example "", makes Integer.valueOf throw
			// NumberFormatException before anything is stored.
			register_flag = Integer.valueOf(objResult.optString("result"));
			// Persisting the flag lets later launches skip the server check once it is 1.
			editor = prefs.edit();
			editor.putInt("isRegistered", register_flag);
			editor.commit();
			if (register_flag == 1) {
				startServices();
			}
			// Scheduled for any flag value; a 0 leads to RegisterActivity.
			moveToNextScreenAfterDelay();
		} else {
			super.handleWebserviceSuccessCase(objResult);
		}
	}

	@Override
	protected void handleWebserviceErrorCase() {
		// Skipped while the activity is closing, so no dialog is built for a finishing window.
		if (!isFinishing()) {
			showConnectivityIssueMessage();
		}
	}

	/**
	 * Also acts as a marker: once it is set, later calls show no second dialog.
	 */
	private AlertDialog.Builder mAlertDialog;

	public void showConnectivityIssueMessage() {
		// A registered user (flag 1) never sees this dialog, because cached users can proceed
		// without the server.
		if (mAlertDialog == null && 1 != register_flag) {
			mAlertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			mAlertDialog.setTitle("Sqinsh");
			mAlertDialog.setMessage(NETWORK_ISSUE_ERR_MSG);

			mAlertDialog.setCancelable(false);
			mAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Opens the launcher's home screen as a new task and finishes the splash,
					// which takes the user out of the app.
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					finish();
					dialog.dismiss();
				}
			});
			mAlertDialog.show();
		}
	}
}
