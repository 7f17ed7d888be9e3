/*
 * Shows a JSONArray of chat summaries as list rows, each with the friend's name, a formatted time,
 * the last message and an avatar, and recolors rows whose entry is marked unread. getView inflates
 * a row only when none is recycled, caches its child views in a DataHolder tag, and binds the JSON
 * object at that position. Avatars are looked up first in an in-memory map of rounded drawables
 * keyed by image URL, then in ImageCache, with a default picture as the last choice.
 * onImageDownloadComplete calls notifyDataSetChanged, so visible rows are bound again and can pick
 * up newly cached images.
 */
package com.ta.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ta.sqinsh.R;
import com.ta.utilities.BorderedRoundedAvatarDrawable;
import com.ta.utilities.ImageCache;
import com.ta.utilities.ImageCacheInterface;
import com.ta.utilities.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: Adapter class populating data of all existing chat history.
 */
public class ChatListAdapter extends ArrayAdapter<JSONArray> implements ImageCacheInterface {

	Context context;
	/**
	 * Backing data for getCount and getView; the constructor passes no items to the ArrayAdapter
	 * superclass.
	 */
	JSONArray json = null;
	int layoutResourceId;
	
	private Drawable mDefaultProfilePic;
	/**
	 * Rounded avatar drawables keyed by the 300x300 profile URL; entries are added here but never
	 * removed, so each URL is turned into a drawable once per adapter.
	 */
	HashMap<String, BorderedRoundedAvatarDrawable> bitmapList = new HashMap<String, BorderedRoundedAvatarDrawable>();
	
	/**
	 * Constructor, Initialize layoutResourceId, context, json, mDefaultProfilePic with given input.
	 * 
	 * @param context
	 * @param layoutResourceId
	 * @param res
	 */
	public ChatListAdapter(Context context, int layoutResourceId, JSONArray res) 
	{
		super(context, layoutResourceId);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		json = res;
		// Shown whenever neither the map nor ImageCache holds the row's image.
		mDefaultProfilePic = context.getResources().getDrawable(R.drawable.img_pro_default_small);
	}

	/**
	 * Returns count of data in JSONArray. 
	 * 
	 * @return int value as JSONArray length.
	 */
	@Override
	public int getCount() 
	{
		// The count comes from the JSONArray, so the list shows one row per array element.
		int count = json.length();
		return count;
	}

	/**
	 * Returns the row position as item id. 
	 * 
	 * @param position
	 * 
	 * @return position.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Initializes DataHolder data object and its attributes and set data in there position View in UI. 
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * 
	 * @return View as view in ListView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		DataHolder holder = null;

		// A recycled row already carries its DataHolder in its tag, which avoids repeating the
		// findViewById lookups.
		if (row == null)
		{			
			// The cast requires the adapter to be built with an Activity; any other Context throws
			// ClassCastException here.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new DataHolder();

			holder.imgIcon = (ImageView)row.findViewById(R.id.single_row_iv_pic);
			holder.txtName = (TextView)row.findViewById(R.id.chat_row_tv_name);
			holder.txtTime = (TextView)row.findViewById(R.id.chat_row_tv_time);
			holder.txtDiscription = (TextView)row.findViewById(R.id.chat_row_tv_discription);
			holder.chatContent = (LinearLayout)row.findViewById(R.id.chat_content);
			holder.singleChatList = (LinearLayout)row.findViewById(R.id.single_chat_list);
			
			Typeface asenine_regular = Typeface.createFromAsset(this.context.getAssets(), "fonts/asenine_regular.ttf");
			Typeface noodle_titling = Typeface.createFromAsset(this.context.getAssets(), "fonts/big_noodle_titling.ttf");
			
			holder.txtName.setTypeface(noodle_titling);
			holder.txtTime.setTypeface(asenine_regular);

			row.setTag(holder);
		}
		else
		{
			holder = (DataHolder)row.getTag();
		}

		holder.txtName.setSelected(true);

		try
		{
			JSONObject rowData = json.getJSONObject(position);

			// Both branches set every color, so a recycled row that was last bound to an unread
			// chat does not keep its highlight.
			if(rowData.getBoolean("is_unread_message"))
			{
				holder.chatContent.setBackgroundColor(row.getResources().getColor(R.color.chat_list_new_message));
				holder.singleChatList.setBackgroundColor(row.getResources().getColor(R.color.chat_list_new_message));

				holder.txtName.setTextColor(row.getResources().getColor(android.R.color.white));
				holder.txtTime.setTextColor(row.getResources().getColor(android.R.color.white));
				holder.txtDiscription.setTextColor(row.getResources().getColor(android.R.color.white));
			}
			else
			{
				holder.chatContent.setBackgroundColor(row.getResources().getColor(R.color.new_app_background));
				holder.singleChatList.setBackgroundColor(row.getResources().getColor(R.color.new_app_background));

				holder.txtName.setTextColor(row.getResources().getColor(R.color.chat_list_screen_text));
				holder.txtTime.setTextColor(row.getResources().getColor(R.color.chat_list_screen_text));
				holder.txtDiscription.setTextColor(row.getResources().getColor(R.color.chat_list_screen_text));
			}

			holder.txtName.setText(rowData.getString("friends_name"));
			holder.txtTime.setText(Util.changeTimeFormat(rowData.getString("time")));
			holder.txtDiscription.setText(rowData.getString("last_message"));
			
			String imageUrl = Util.getUserProfileImage300by300(rowData.getString("friends_profile_url"));
			
			// The map is checked before ImageCache, so a URL that has already been seen reuses its
			// existing drawable.
			BorderedRoundedAvatarDrawable bitmapD = bitmapList.get(imageUrl);
			if(bitmapD != null){
				holder.imgIcon.setImageDrawable(bitmapD);
			}
			else
			{
				// Called before the static getImage lookup; its return value is not used.
				ImageCache.getInstance(this.context);
				Bitmap image = ImageCache.getImage(imageUrl);
				if(image != null){
					BorderedRoundedAvatarDrawable bitmapDrawable = new BorderedRoundedAvatarDrawable(this.context, image, getContext().getResources().getDimensionPixelOffset(R.dimen.list_image_width));
					holder.imgIcon.setImageDrawable(bitmapDrawable);
					// Stored so that later binds of the same URL skip ImageCache and the drawable
					// construction.
					bitmapList.put(imageUrl, bitmapDrawable);
					image.recycle();
				}else{
					// The default stays until a later notifyDataSetChanged finds the image in
					// ImageCache.
					holder.imgIcon.setImageDrawable(mDefaultProfilePic);
				}
			}
		}
		catch (JSONException e)
		{
			// A missing or mistyped key stops binding partway, and the row is still returned with
			// earlier views set; a recycled row can keep old values in the rest.
			e.printStackTrace();
		}

		return row;
	}

	/**
	 * static class DataHolder as a Data holder for single chat. 
	 */
	static class DataHolder
	{
		/**
		 * Child views found once per inflated row and reused on every later bind.
		 */
		ImageView imgIcon;
		TextView txtName;
		TextView txtTime;
		TextView txtDiscription;
		LinearLayout chatContent,singleChatList;
	}

	/**
	 * Any finished URL triggers a full refresh; resUrl itself is ignored.
	 */
	@Override
	public void onImageDownloadComplete(String resUrl) 
	{
		this.notifyDataSetChanged();
	}
}
