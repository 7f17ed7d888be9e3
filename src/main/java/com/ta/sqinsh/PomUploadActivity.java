/*
 * Lets the user caption a picture before posting. The image at the "ImagePath" extra is decoded
 * and shown. Tapping the done layout returns RESULT_OK to the caller, with the path under
 * "Imagepath" and the trimmed caption under "Caption".
 */
package com.ta.sqinsh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ta.utilities.SquareImageView;

public class PomUploadActivity extends Activity {

	SquareImageView POMImage;
	EditText caption;
	String ImagePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pom_upload);

		TextView header = (TextView) findViewById(R.id.pom_upload_tv_appname);
		TextView post = (TextView) findViewById(R.id.pom_upload_tv_done);
		caption = (EditText) findViewById(R.id.pom_upload_et_caption);
		header.setText(R.string.title_activity_pom_upload);
		post.setText(R.string.post);

		Typeface asenine_regular = Typeface.createFromAsset(
				getAssets(), "fonts/asenine_regular.ttf");

		header.setTypeface(asenine_regular);
		post.setTypeface(asenine_regular);

		Typeface roboto_light = Typeface.createFromAsset(getAssets(),
				"fonts/ROBOTO-LIGHT.TTF");

		caption.setTypeface(roboto_light);
		POMImage = (SquareImageView) findViewById(R.id.pom_upload_iv_image);

		if (getIntent().getExtras() != null) {

			ImagePath = getIntent().getExtras().getString("ImagePath", "");

			// An empty path leaves the image blank, but posting still returns that empty path.
			if (!ImagePath.equals("")) {
				Bitmap myBitmap = BitmapFactory.decodeFile(ImagePath);

				POMImage.setImageBitmap(myBitmap);
			}
		}

		findViewById(R.id.profile_screen_done_layout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Surrounding spaces are removed, e.g. "  hi " becomes "hi", and a blank
						// caption becomes "".
						String cap = caption.getText().toString().trim();

						// The intent only carries result extras back to the starting activity;
						// setResult does not launch MapActivity.
						Intent intent = new Intent(PomUploadActivity.this,
								MapActivity.class);
						intent.putExtra("Imagepath", ImagePath);
						intent.putExtra("Caption", cap);

						setResult(RESULT_OK, intent);
						finish();
					}
				});
	}

}
