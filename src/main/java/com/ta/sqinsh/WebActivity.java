/*
 * Shows a web page inside the app, with the heading text and URL taken from the launching intent's
 * extras. A custom WebViewClient keeps link navigation in the same WebView and shows the progress
 * bar from the start of each page load until it finishes. Back returns registered users to the
 * existing map screen; other users simply leave this screen.
 */
package com.ta.sqinsh;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ta.utilities.DataStore;

import org.json.JSONObject;

public class WebActivity extends BaseActivity {

	SharedPreferences prefs;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Hide the header content.
		hideHeaderContent();

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		DataStore.setAppNameFont(this);

		// Hide the header menu button.
		findViewById(R.id.header_iv_menu).setVisibility(View.INVISIBLE);

		String about_url = "";

		progress = (ProgressBar) findViewById(R.id.progressbar);

		TextView heading = (TextView) findViewById(R.id.header_tv);
		// The intent must carry extras; getExtras() returns null without them, and this line would
		// then throw.
		heading.setText(getIntent().getExtras().getString("heading"));

		Typeface typeFont = Typeface.createFromAsset(getAssets(), "fonts/asenine_regular.ttf");
		heading.setTypeface(typeFont);

		WebView mWebview;
		mWebview = (WebView) findViewById(R.id.webview);
		mWebview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		mWebview.setWebViewClient(new MyWebViewClient());
		// A missing "url" extra falls back to "", which is passed to loadUrl unchanged.
		about_url = getIntent().getExtras().getString("url", "");
		mWebview.loadUrl(about_url);

	}

	/**
	 * The progress bar field is set in onCreate before any page starts loading, so these callbacks
	 * can use it.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Loading the URL here and returning true keeps clicked links in this WebView instead
			// of handing them to another app.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progress.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progress.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onBackPressed() {
		// Uses the same "isRegistered" preference that SplashActivity writes. Unregistered users
		// skip the map and only finish this screen.
		if (prefs.getInt("isRegistered", 0) == 1) {
			Intent intent_next_screen = new Intent(this, MapActivity.class);
			// Bring an existing map activity to the front.
			intent_next_screen.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent_next_screen);
		}
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	@Override
	protected void handleWebserviceSuccessCase(JSONObject objResult) {
		super.handleWebserviceSuccessCase(objResult);
	}

}
