/*
 * Checks that the visibility choice in SettingsActivity reaches the server as 1 for friends and 0
 * for all, is kept in the seeMapStatus preference, and is shown checked when the screen opens
 * again. A new user starts with all.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

	private static RadioGroup visibility(SettingsActivity settings) {
		return (RadioGroup) settings.findViewById(R.id.settings_rg_visibility);
	}

	private static String serverVisibility() throws Exception {
		// The server answers visibility as a string, hence the string comparisons below.
		return service("method", "getVisibility", "hardware_id", ME).getJSONObject("result").getString("visibility");
	}

	@Test
	public void friendsOnlyReachesTheServerAndShowsNextTime() throws Exception {
		service("method", "reg_user", "device_id", ME, "username", "Me");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(R.id.settings_rb_all, visibility(settings).getCheckedRadioButtonId());

		settings.findViewById(R.id.settings_rb_friends).performClick();
		// The change reaches the server asynchronously, hence the wait.
		waitFor(() -> serverVisibility().equals("1"));
		assertEquals("friends", PreferenceManager.getDefaultSharedPreferences(settings).getString("seeMapStatus", ""));
		// A second instance reads the stored choice, showing that it outlives the screen that set
		// it.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(R.id.settings_rb_friends, visibility(again).getCheckedRadioButtonId());

		again.findViewById(R.id.settings_rb_all).performClick();
		waitFor(() -> serverVisibility().equals("0"));
		assertEquals("all", PreferenceManager.getDefaultSharedPreferences(settings).getString("seeMapStatus", ""));
	}
}
