/*
 * Shows the crop-image layout when created and does nothing else; the path, prefix and bitmap
 * fields keep their initial values.
 */
package com.ta.sqinsh;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

public class CropImage_Activity extends Activity {

	String ImagePath = "";
	String prefix = "";
	Bitmap croppedImage;

	String mTempCroppedImage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

	}

}
