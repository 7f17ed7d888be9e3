/*
 * Covers registration in two steps: RegisterActivity passes the typed name, trimmed, to
 * RegistrationJoinActivity, which registers with the server, sets isRegistered and opens the map.
 * join builds a new RegisterActivity on each call, so every test starts from an empty screen.
 * Failures are checked on both screens: a blank name never leaves the first one, and a refused
 * registration leaves the flag at 0 while back returns to the first screen with the name filled
 * in.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

	/** Types the name on a new RegisterActivity and taps Join; answers the activity. */
	private RegisterActivity join(String name) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.register_et_name)).setText(name);
		register.findViewById(R.id.register_btn_join).performClick();
		return register;
	}

	@Test
	public void nameIsRegisteredAndTheMapOpens() throws Exception {
		RegisterActivity register = join("  Ann ");
		// Join starts the joining screen and finishes the first; the name arrives trimmed in
		// user_name.
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(RegistrationJoinActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Ann", next.getStringExtra("user_name"));
		assertTrue(register.isFinishing());

		RegistrationJoinActivity joining = Robolectric.buildActivity(RegistrationJoinActivity.class, next).setup().get();
		// The joining screen starts the map only after the server has answered, so the test waits
		// for that.
		waitFor(() -> shadowOf(joining).peekNextStartedActivity() != null);
		assertEquals(MapActivity.class.getName(), shadowOf(joining).getNextStartedActivity().getComponent().getClassName());
		assertTrue(joining.isFinishing());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(joining).getInt("isRegistered", 0));
		// The server holds the name under this device's id, ME.
		assertEquals("Ann", service("method", "getUserDetails", "hardware_id", ME).getJSONArray("result").getJSONObject(0).getString("username"));
	}

	@Test
	public void blankNameIsRefused() throws Exception {
		RegisterActivity register = join("   ");
		// A blank name is refused with a toast and nothing is started.
		assertEquals("Please enter Name", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(register).getNextStartedActivity());
		assertTrue(!register.isFinishing());
	}

	@Test
	public void refusedRegistrationShowsTheNetworkMessageAndBackKeepsTheName() throws Exception {
		// A device without an id: the server refuses the registration.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationJoinActivity.class).putExtra("user_name", "Ann");
		// The joining screen is built directly with a user_name extra, skipping the first screen.
		RegistrationJoinActivity joining = Robolectric.buildActivity(RegistrationJoinActivity.class, intent).setup().get();
		// Waits until the progress dialog has been replaced by the result alert.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("lost connection"));
		assertNull(shadowOf(joining).getNextStartedActivity());
		// A refused registration leaves the device unregistered.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(joining).getInt("isRegistered", 0));

		// Back from the failure must open RegisterActivity with the name carried over, so the
		// field is filled in again.
		joining.onBackPressed();
		Intent back = shadowOf(joining).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), back.getComponent().getClassName());
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, back).setup().get();
		assertEquals("Ann", ((EditText) register.findViewById(R.id.register_et_name)).getText().toString());
	}
}
