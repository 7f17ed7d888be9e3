/*
 * Screen shown while a chosen user name is registered. onCreate reads the name from the
 * "user_name" extra, shows a progress dialog and asks objWebServiceHandler to register it. The
 * answer comes back through the BaseActivity callbacks. handleWebserviceSuccessCase acts only on
 * answers whose method is "reg_user" and passes all others to the base class. The dialog field is
 * shared with the base class, so either side may dismiss it.
 */
package com.ta.sqinsh;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ta.utilities.LocationBroadcaster;
import com.caltelix.chat.ChatService;

import org.json.JSONObject;

/**
 * Registers the name picked in RegisterActivity ("reg_user"). On success the registration is
 * stored, the services start as in SplashActivity and the map opens; otherwise the network message
 * shows and Back returns to RegisterActivity with the name.
 */
public class RegistrationJoinActivity extends BaseActivity {

	String mUserName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_join);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra leaves the name empty, and that empty name is still sent in the
			// register call below.
			mUserName = extras.getString("user_name", "");
		}

		// The base class dismisses this dialog when the server can't be reached.
		dialog = ProgressDialog.show(this, "", "Please wait...", true);
		objWebServiceHandler.Register(mUserName, getApplicationContext());
	}

	@Override
	protected void handleWebserviceSuccessCase(JSONObject objResult) {

		if (objResult.optString("method").equalsIgnoreCase("reg_user")) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Success needs an "error" of exactly "0"; any other value, including a missing key
			// (optString gives an empty string), shows the network message and keeps the user
			// here.
			if ("0".equals(objResult.optString("error"))) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				// commit writes the flag synchronously, so it is stored before the services start
				// and the map opens.
				editor.putInt("isRegistered", 1);
				editor.commit();

				// The same services as SplashActivity.startServices.
				startService(new Intent(this, LocationBroadcaster.class));
				startService(new Intent(this, ChatService.class));
				GCMIntentService.registerForGCMService(this);

				startActivity(new Intent(this, MapActivity.class));
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				// Finishing removes this screen from the back stack, so Back from the map never
				// returns to a registration that already succeeded.
				finish();
			} else {
				showMessage(NETWORK_ISSUE_ERR_MSG);
			}
		} else {
			super.handleWebserviceSuccessCase(objResult);
		}
	}

	@Override
	protected void handleWebserviceErrorCase() {
		// A dialog shown from a finishing activity has no window to attach to.
		if (!isFinishing()) {
			showMessage(NETWORK_ISSUE_ERR_MSG);
		}
	}

	@Override
	public void onBackPressed() {
		// The name goes back in the same "user_name" extra this screen read, so a failed attempt
		// does not lose it.
		Intent i = new Intent(this, RegisterActivity.class);
		i.putExtra("user_name", mUserName);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}
}
