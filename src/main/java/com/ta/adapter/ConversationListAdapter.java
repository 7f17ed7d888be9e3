package com.ta.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ta.sqinsh.R;
import com.ta.utilities.BorderedRoundedAvatarDrawable;
import com.ta.utilities.DataStore;
import com.ta.utilities.ImageCache;
import com.ta.utilities.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: Adapter class populating data of all chat history of two opponent.
 */
public class ConversationListAdapter extends ArrayAdapter<JSONArray> implements Filterable
{
	Context context;
	JSONArray itemList = null;
	int layoutResourceId;
	Typeface asenine_regular, noodle_titling;
	/**
	 * Each avatar drawable is built the first time its image is found in the cache, then shared by
	 * every later row.
	 */
	BorderedRoundedAvatarDrawable mMyProfilePic = null;
	BorderedRoundedAvatarDrawable mFriendProfilePic = null;
	String mFriendProfileImage;
	String mFriendProfileName;
	/**
	 * While true, getView animates every row it binds, including rows bound by scrolling. Only
	 * addNewChat and updateChatList change it.
	 */
	public boolean mbIsNewItemAdded = false;

	Drawable mDefaultProfilePic;

	/**
	 * Constructor, Initializes layoutResourceId, String friendName, String  friendProfileImage, context, 
	 * itemList, asenine_regular, noodle_titling, mDefaultProfilePic with given input.
	 * 
	 * @param context
	 * @param layoutResourceId
	 * @param chatItem
	 * @param friendName
	 * @param friendProfileImage
	 */
	public ConversationListAdapter(Context context, int layoutResourceId, JSONArray chatItem, String friendName, String friendProfileImage) 
	{
		// No objects are passed to the superclass; getCount and getView read itemList.
		super(context, layoutResourceId);
		itemList = chatItem;		
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.asenine_regular = Typeface.createFromAsset(this.context.getAssets(), "fonts/asenine_regular.ttf");
		this.noodle_titling = Typeface.createFromAsset(this.context.getAssets(), "fonts/big_noodle_titling.ttf");

		this.mDefaultProfilePic = getContext().getResources().getDrawable(R.drawable.img_pro_default);

		mFriendProfileImage = friendProfileImage;
		mFriendProfileName = friendName;
	}
	
	/**
	 * Inserts the given item at index zero of the given array.
	 * 
	 * @param objArray
	 * @param objItem
	 * 
	 * @return new JSONArray with the item first, or null if parsing fails.
	 */
	private JSONArray insertAtZeroIndex(JSONArray objArray, JSONObject objItem)
	{
		String objString = objArray.toString();
		String newItem = objItem.toString();

		// Splits the text after "[". Example: "[{"a":1}]" gives original "{"a":1}]", and the
		// result is "[" + newItem + "," + "{"a":1}]".
		String square = objString.substring(0,1);
		String original = objString.substring(1, objString.length());
		String sepprator = "";

		// For an empty array "[]", original is just "]", so no comma is added and the result is
		// "[" + newItem + "]".
		if(original.length() > 1)
		{
			sepprator = ",";
		}

		JSONArray array = null;
		try
		{
			array = new JSONArray(square + newItem + sepprator + original);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return array;
	}
	
	/**
	 * Method call when any new chat has been received. 
	 * 
	 * @param newChat
	 */
	public void addNewChat(JSONObject newChat)
	{	
		// The new chat goes to index zero, but getView reads in reverse, so it appears as the last
		// row.
		itemList = insertAtZeroIndex(itemList, newChat);

		mbIsNewItemAdded = true;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the chat list with the given one. 
	 * 
	 * @param chatList
	 */
	public void updateChatList(JSONArray chatList)
	{
		try
		{
			// Compared before itemList is replaced; a change in length turns the row animation on.
			if(itemList.length() != chatList.length())
			{
				mbIsNewItemAdded = true;
			}
			else
			{
				mbIsNewItemAdded = false;
			}

			// Parsing the text builds a separate array, so later changes to chatList do not reach
			// itemList.
			itemList = new JSONArray(chatList.toString());
			notifyDataSetChanged();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns count of data in JSONArray. 
	 * 
	 * @return int value as JSONArray length.
	 */
	@Override
	public int getCount()
	{
		return itemList.length();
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

		try
		{
			// Rows are in reverse array order. With 5 items, position 0 reads index 4 and position
			// 4 reads index 0.
			JSONObject objItem = itemList.getJSONObject(itemList.length() - 1 - position);

			// convertView is not reused: each call inflates a new view, because my messages and
			// the friend's messages use different layouts.
			if(objItem.getString("from_device").compareTo(DataStore.mMyHardwareId) == 0)
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(R.layout.listview_individual_chat_my_item, parent, false);
			}
			else
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(R.layout.listview_individual_chat_friend_item, parent, false);
			}

			DataHolder holder = new DataHolder();

			holder.imgIcon = (ImageView)row.findViewById(R.id.greenImage);
			holder.txtName = (TextView)row.findViewById(R.id.sender_name);
			holder.txtChatMessage = (TextView)row.findViewById(R.id.comment);
			holder.txtTime = (TextView)row.findViewById(R.id.tv_time);

			holder.txtTime.setTag(position);

			holder.txtName.setAllCaps(true);
			holder.txtName.setTypeface(noodle_titling);
			holder.txtTime.setTypeface(asenine_regular);

			row.setTag(holder);

			// capitalize the first letter of the message
			String message = objItem.optString("message", "  ");
			// A missing message gives two spaces, which goes through the else branch unchanged.
			// Strings of length 0 or 1 are shown as they are. Example: "hello" becomes "Hello".
			if(1 >= message.length())
			{
				holder.txtChatMessage.setText(message);
			}
			else
			{
				message = "" + Character.toUpperCase(message.charAt(0)) + message.substring(1);
				holder.txtChatMessage.setText(message);
			}

			if(objItem.getString("from_device").compareTo(DataStore.mMyHardwareId) == 0)
			{
				holder.txtName.setText("ME");

				// While the image is not cached, the drawable stays null and the next bind looks
				// it up again.
				if(mMyProfilePic == null)
				{
					ImageCache.getInstance(this.context);
					Bitmap image = ImageCache.getImage(DataStore.mMyProfilePicUrlMedium);
					if(image != null)
					{
						mMyProfilePic = new BorderedRoundedAvatarDrawable(this.context, image, getContext().getResources().getDimensionPixelOffset(R.dimen.list_image_width));
						holder.imgIcon.setImageDrawable(mMyProfilePic);

						image.recycle();
					}
					else
					{
						holder.imgIcon.setImageDrawable(mDefaultProfilePic);
					}
				}
				else if(!DataStore.mMyProfilePicUrlMedium.isEmpty())
				{
					holder.imgIcon.setImageDrawable(mMyProfilePic);
				}
				else
				{
					holder.imgIcon.setImageDrawable(mDefaultProfilePic);
				}
			}
			else
			{
				holder.txtName.setText(mFriendProfileName);

				if(mFriendProfilePic == null)
				{
					ImageCache.getInstance(this.context);
					Bitmap image = ImageCache.getImage(mFriendProfileImage);
					if(image != null)
					{
						mFriendProfilePic = new BorderedRoundedAvatarDrawable(this.context, image, getContext().getResources().getDimensionPixelOffset(R.dimen.list_image_width));
						holder.imgIcon.setImageDrawable(mFriendProfilePic);

						image.recycle();
					}
					else
					{
						holder.imgIcon.setImageDrawable(mDefaultProfilePic);
					}
				}
				else if(mFriendProfileImage.length() > 0)
				{
					holder.imgIcon.setImageDrawable(mFriendProfilePic);
				}
				else
				{
					holder.imgIcon.setImageDrawable(mDefaultProfilePic);
				}
			}

			String messageTime = objItem.getString("message_time");
			// An empty time shows "Sending" in place of a formatted time.
			if(messageTime.length() > 0)
			{
				holder.txtTime.setText(Util.changeTimeFormat(messageTime));
			}
			else
			{
				holder.txtTime.setText("Sending");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		if(mbIsNewItemAdded == true)
		{
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.up_from_bottom);
			row.startAnimation(animation);
		}

		return row;
	}
	
	/**
	 * Inner class DataHolder as a Data holder for single chat. 
	 */
	class DataHolder
	{
		ImageView imgIcon;
		TextView txtName;
		TextView txtChatMessage;
		TextView txtTime;
	}
}
