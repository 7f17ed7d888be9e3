/*
 * Checks the four menu entries of SettingsActivity: each starts WebActivity with the matching
 * heading and link, the web view loads that link, and the page at the link answers with HTML
 * containing an h1. The second test shows that back from a page leads a registered user to the map
 * and finishes the page.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebActivityTest extends AppTestBase {

	@Test
	public void menuOpensTheFourPagesInWebActivity() throws Exception {
		// The three arrays are parallel: index i pairs a menu item with its link resource and
		// expected heading.
		int[] items = { R.id.menu_about, R.id.menu_license, R.id.menu_privacy_policy, R.id.menu_terms_of_use };
		int[] links = { R.string.about_web_link, R.string.licenses_web_link, R.string.privacy_policy_web_link, R.string.terms_of_use_web_link };
		String[] headings = { "About", "Licences", "Privacy Policy", "Terms of Use" };
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Opens the menu once; its items are then clicked one after another without reopening it.
		settings.findViewById(R.id.header_menu_layout).performClick();
		for (int i = 0; i < items.length; i++) {
			settings.mMenu.getMenu().findViewById(items[i]).performClick();
			Intent page = shadowOf(settings).getNextStartedActivity();
			assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
			// The settings screen stays open beneath the page.
			assertFalse(settings.isFinishing());

			WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
			assertEquals(headings[i], ((TextView) web.findViewById(R.id.header_tv)).getText().toString());
			String url = settings.getString(links[i]);
			// The web view loaded exactly the link string from resources.
			assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
			// The page is there to be shown.
			try (InputStream in = new URL(url).openStream()) {
				// Fetches the link over the network and requires an h1 in the body, so a link
				// without a page behind it fails the test.
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>"));
			}
		}
	}

	@Test
	public void backLeadsARegisteredUserToTheMap() {
		// isRegistered is set to 1 before the page opens; back is then expected to lead to the
		// map.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("isRegistered", 1).commit();
		Intent page = new Intent().putExtra("url", "http://webservice.example/about.html").putExtra("heading", "About");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
		web.onBackPressed();
		assertEquals(MapActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}
}
