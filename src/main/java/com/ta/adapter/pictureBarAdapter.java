/*
 * Fills a horizontal HListView with pictures whose URLs come from the pom_url field of each object
 * in a JSON array. Images load through Universal Image Loader, with a progress bar in each cell.
 * Tapping a picture logs an analytics event and opens the details screen, passing that object as
 * JSON text. loadImage swaps in a new array and refreshes the bar.
 */
package com.ta.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ta.sqinsh.PictureDetailsActivity;
import com.ta.sqinsh.R;
import com.ta.utilities.ImageCacheInterface;
import com.ta.utilities.Util;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class pictureBarAdapter extends ArrayAdapter<JSONArray> implements ImageCacheInterface {

	Context context;
	int layoutResourceId;
	Activity mActivity;
	Map<String,Bitmap> bitMapList = new HashMap<String,Bitmap>();
	ArrayList<String> SelectedRow = new ArrayList<String>();

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	JSONArray json = new JSONArray();
	HListView list;

	public pictureBarAdapter(Activity activity, Context context, int row, JSONArray array) {

		super(context, row);
		this.context = context;
		this.layoutResourceId = row;
		json = array;

		mActivity = activity;
		
		// Images are cached in memory and on disk, follow EXIF orientation, and decode as RGB_565,
		// which takes two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();


	}

	@Override
	public int getCount() {

		// The count follows json, since nothing is ever added to the ArrayAdapter's own item list
		// here.
		int count = json.length();

		return count;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		DataHolder holder = null;
		list = (HListView) parent;

		if (row == null)
		{

			LayoutInflater inflater = mActivity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new DataHolder();

			holder.imgIcon = (ImageView) row.findViewById(R.id.mapview_iv_picture_bar);
			holder.progress = (ProgressBar) row.findViewById(R.id.mapview_progerss_picture_bar);
			row.setTag(holder);
		}
		else
		{
			holder = (DataHolder) row.getTag();
		}

		// The position rides on the image view so the click listener reads the cell's current
		// position after the view is recycled.
		holder.imgIcon.setTag(position);

		holder.imgIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					//Log for analytics
					FlurryAgent.logEvent("POM image clicked");
					
					Integer pos = (Integer) v.getTag();
					
					Intent intent = new Intent(context,
							PictureDetailsActivity.class);
					
					// The receiver gets the whole object as text under the key POM_data.
					intent.putExtra("POM_data", json.getJSONObject(pos).toString());

					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
					// Finishing this activity means going back from the details screen does not
					// return to it.
					mActivity.finish();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		try {
			
			 // getString throws when pom_url is missing; no load starts then, and the cell is not
			 // cleared.
			 String url = Util.getUserProfileImage300by300(json.getJSONObject(position).getString("pom_url"));

			// Clearing first keeps a recycled cell from showing its previous picture while the new
			// one loads.
			holder.imgIcon.setImageBitmap(null);
			
			final DataHolder holder1 = holder;

			// The progress bar is shown when loading starts and hidden on failure or completion;
			// holder1 is a final copy so the anonymous listener can reach it.
			imageLoader.displayImage(url, holder.imgIcon,options, new SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					holder1.progress.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
					holder1.progress.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder1.progress.setVisibility(View.GONE);
				}
				
			}, new ImageLoadingProgressListener() {
				
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
				
						
				}
			});


		} catch (JSONException e) {
			e.printStackTrace();
		}

		return row;
	}

	protected String getUniqueId(int Position) {
		String imei = null;
		JSONObject myJson;

		try {
			myJson = json.getJSONObject(Position);
			// Returns the device_id field, an empty string if absent, or null when the position
			// holds no JSON object.
			imei = myJson.optString("device_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return imei;
	}

	class DataHolder {
		ImageView imgIcon;
		ProgressBar progress;
	}

	@Override
	public void onImageDownloadComplete(String Url) {


		// Redraws every cell after a download finishes.
		notifyDataSetChanged();

	}
	
	public void loadImage(JSONArray myjson) {
		try {
			recycleBitmap();
			// Parsing the text again gives this adapter its own copy, so later changes to myjson
			// do not reach the bar.
			json = new JSONArray(myjson.toString());
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void recycleBitmap() {
		bitMapList.clear();
	}
	
	@Override
	protected void finalize() throws Throwable {
	 
		recycleBitmap();
		super.finalize();
	 
	}
	
}
