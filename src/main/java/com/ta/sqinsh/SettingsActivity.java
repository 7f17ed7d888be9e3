/*
 * Settings screen with one choice, map visibility. onCreate builds the shared header and the menu,
 * checks the radio button that matches the stored preference, and only then listens for changes.
 * Each change sends the new value (1 for friends, 0 for all) to the server through
 * objWebServiceHandler and stores it locally through saveVisibility. prefs, mMenu, addMenu and
 * those helpers all come from BaseActivity.
 */
package com.ta.sqinsh;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ta.utilities.DataStore;

/**
 * Who can see me on the map: all (0) or friends (1). The choice is sent to the server and kept in
 * the "seeMapStatus" preference.
 */
public class SettingsActivity extends BaseActivity {

	RadioGroup mVisibilityGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Both header icons are hidden on this screen.
		findViewById(R.id.header_iv_gps_tracking).setVisibility(View.INVISIBLE);
		findViewById(R.id.header_iv_chat_notification).setVisibility(View.INVISIBLE);

		TextView header = (TextView) findViewById(R.id.header_tv);
		header.setText("Settings");

		// The header font is loaded from the assets on every create and applied only to the header
		// title.
		Typeface asenine_regular = Typeface.createFromAsset(getAssets(), "fonts/asenine_regular.ttf");
		header.setTypeface(asenine_regular);
		DataStore.setAppNameFont(this);

		addMenu();

		mVisibilityGroup = (RadioGroup) findViewById(R.id.settings_rg_visibility);
		// Anything but "friends", including no stored value, shows as "all".
		if ("friends".equals(prefs.getString("seeMapStatus", "all")))
			mVisibilityGroup.check(R.id.settings_rb_friends);
		else
			mVisibilityGroup.check(R.id.settings_rb_all);

		// Set after the initial check, so only the user's changes are sent.
		mVisibilityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every id other than the friends button, which is in practice the all button,
				// maps to 0.
				int nVisibility = (checkedId == R.id.settings_rb_friends) ? 1 : 0;
				objWebServiceHandler.setVisiblity(getApplicationContext(), nVisibility);
				saveVisibility(nVisibility);
			}
		});
	}

	/**
	 * This activity already is the settings screen, so only the menu is hidden.
	 */
	@Override
	protected void openSettingScreen() {
		// toggle would open a closed menu, so it is called only while the menu shows.
		if (mMenu.isMenuShowing()) {
			mMenu.toggle();
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to the home screen, not to whichever activity opened this one.
		moveToHomeScreen();
	}
}
