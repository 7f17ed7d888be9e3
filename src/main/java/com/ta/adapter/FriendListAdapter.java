/*
 * Binds a JSON array of friends to list rows, each showing a name, a rounded avatar and a map
 * icon. Swiping a row right reveals a remove panel, and swiping left hides it again. The json
 * field is the only source for the count, ids and names, and SelectedRow records which friends
 * have their panel open so a recycled row is redrawn in the right state. Tapping a row opens the
 * map for a friend DataStore reports as visible, and otherwise shows a toast. Tapping the panel
 * deletes the friend, rebuilds json, and broadcasts EVENT_NO_FRIENDS once the list is empty.
 */
package com.ta.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.sqinsh.MapActivity;
import com.ta.sqinsh.R;
import com.ta.utilities.BorderedRoundedAvatarDrawable;
import com.ta.utilities.DataStore;
import com.ta.utilities.ImageCache;
import com.ta.utilities.ImageCacheInterface;
import com.ta.utilities.OnSwipeTouchListener;
import com.ta.utilities.SqinshFriends;
import com.ta.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends ArrayAdapter<JSONArray> implements ImageCacheInterface {

	/**
	 * Holds the hardware_id of each friend whose remove panel is open; ids rather than positions
	 * are stored, so the open state stays with the friend when rows are recycled.
	 */
	ArrayList<String> SelectedRow = new ArrayList<String>();
	Typeface noodle_titling, Eurostile_Roman;
	Context context;
	int layoutResourceId;
	Activity mActivity;
	ListView list;

	JSONArray json = new JSONArray();
	/**
	 * Avatar drawables already built, keyed by the URL from Util.getUserProfileImage300by300, so a
	 * row bound again reuses its drawable instead of asking ImageCache.
	 */
	HashMap<String, BorderedRoundedAvatarDrawable> bitmapList = new HashMap<String, BorderedRoundedAvatarDrawable>();
	Drawable mDefaultProfilePic;

	/**
	 * Action of the local broadcast sent after a removal leaves json with no entries.
	 */
	public static String EVENT_NO_FRIENDS = "sqinsh.friendlist.nofriends";

	public FriendListAdapter(Activity activity, Context mainActivity, int row,
			JSONArray array) {

		// Only the context and row layout go to the superclass; the friends live in json, which is
		// why getCount is overridden.
		super(mainActivity, row);
		context = mainActivity;
		mActivity = activity;
		layoutResourceId = row;
		json = array;
		noodle_titling = Typeface.createFromAsset(context.getAssets(),
				"fonts/big_noodle_titling.ttf");
		Eurostile_Roman = Typeface.createFromAsset(context.getAssets(),
				"fonts/Eurostile_Roman.ttf");

		// Shown in place of an avatar while ImageCache has no bitmap for the friend's picture URL.
		mDefaultProfilePic = getContext().getResources().getDrawable(
				R.drawable.img_pro_default_small);

	}

	@Override
	public int getCount() {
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
		final DataHolder holder1;
		// Kept so the swipe listeners can turn a row view back into a position with
		// getPositionForView; the parent must be a ListView or this cast throws.
		list = (ListView) parent;

		if (row == null) {
			// Inflating this way requires the context passed in to be an Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new DataHolder();
			holder.imgIcon = (ImageView) row
					.findViewById(R.id.friendlist_row_iv_pic);
			holder.txtName = (TextView) row
					.findViewById(R.id.friendlist_row_tv_name);
			holder.removeLayout = (LinearLayout) row.findViewById(R.id.back);
			holder.txtremove = (TextView) row.findViewById(R.id.text_remove);
			holder.contentLayout = (LinearLayout) row.findViewById(R.id.front);
			holder.imgNavIcon = (ImageView) row
					.findViewById(R.id.img_friendslist_navicon);
			holder.txtName.setTypeface(noodle_titling);
			holder.txtremove.setTypeface(Eurostile_Roman);
			row.setTag(holder);

		} else {
			holder = (DataHolder) row.getTag();
		}

		holder.txtName.setSelected(true);

		// the row position is kept on the remove layout for the listeners
		holder.removeLayout.setTag(position);

		// Read at bind time and captured by the swipe listeners below for their map icon checks.
		final String friends_id = getUniqueId(position);

		if (DataStore.getInstance(context).isUserVisible(context, friends_id)) {
			holder.imgNavIcon.setVisibility(View.VISIBLE);
		} else
			holder.imgNavIcon.setVisibility(View.GONE);

		// Convertview may carry another friend's open or closed panel, so the state is restored
		// from SelectedRow on every bind.
		if (SelectedRow.contains(friends_id)) {

			holder.removeLayout.setVisibility(View.VISIBLE);

		} else {

			holder.removeLayout.setVisibility(View.GONE);
		}

		holder1 = holder;
		// A new swipe listener is set on each bind so it closes over this holder and friends_id,
		// replacing the one the recycled view held.
		row.setOnTouchListener(new OnSwipeTouchListener(context) {

			@Override
			public void onItemClick(View view) {

				if (view != null) {
					DataHolder holder = (DataHolder) view.getTag();
					int pos = (Integer) holder.removeLayout.getTag();
					String friends_id = getUniqueId(pos);

					if (DataStore.getInstance(context).isUserVisible(context,
							friends_id)) {

						Intent Map = new Intent(context, MapActivity.class);
						Map.putExtra("friend_id", friends_id);

						mActivity.startActivity(Map);

						mActivity.overridePendingTransition(
								android.R.anim.fade_in, android.R.anim.fade_out);
						// Finishing this activity means going back from the map does not return to
						// this list.
						mActivity.finish();

					} else {

						String username = getUserNAme(pos);

						Toast.makeText(
								context,
								"Sorry, " + username
										+ " is not visible on map right now.",
								Toast.LENGTH_SHORT).show();
					}

				}
			}

			@Override
			public void onSwipeRight(View view) {
				// Acts only while the panel is closed, so a second right swipe neither animates
				// again nor adds the id twice.
				if (!holder1.removeLayout.isShown()) {

					int pos = list.getPositionForView(view);
					DataHolder holder = (DataHolder) view.getTag();

					if (!SelectedRow.contains(getUniqueId(pos))) {
						SelectedRow.add(getUniqueId(pos));
					}

					// Both layouts start 120 pixels to the left and slide to rest over 300 ms, so
					// the panel pushes in from the left edge.
					TranslateAnimation slide_in = new TranslateAnimation(-120f,
							0f, 0f, 0f);
					slide_in.setDuration(300);

					holder.removeLayout.startAnimation(slide_in);
					holder.contentLayout.startAnimation(slide_in);
					holder.removeLayout.setVisibility(View.VISIBLE);

					if (DataStore.getInstance(context).isUserVisible(context,
							friends_id)) {
						holder.imgNavIcon.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onSwipeLeft(View view) {

				int pos = list.getPositionForView(view);
				// Acts only on an open panel; removing the id from SelectedRow keeps the panel
				// closed on later binds.
				if (holder1.removeLayout.isShown()) {

					DataHolder holder = (DataHolder) view.getTag();

					if (SelectedRow.contains(getUniqueId(pos))) {
						SelectedRow.remove(getUniqueId(pos));
					}

					// The panel moves from 0 to 120 pixels left while the content slides back from
					// 120 pixels right, both over 300 ms.
					TranslateAnimation slide_out = new TranslateAnimation(0f,
							-120f, 0f, 0f);
					slide_out.setDuration(300);

					TranslateAnimation slide_out1 = new TranslateAnimation(
							120f, 0f, 0f, 0f);
					slide_out1.setDuration(300);

					holder.removeLayout.startAnimation(slide_out);
					holder.contentLayout.startAnimation(slide_out1);
					holder.removeLayout.setVisibility(View.GONE);

					if (DataStore.getInstance(context).isUserVisible(context,
							friends_id)) {
						holder.imgNavIcon.setVisibility(View.VISIBLE);
					}

				}

			}

		});

		try {

			final JSONObject rowData = json.getJSONObject(position);
			holder.txtName.setTextColor(row.getResources().getColor(
					R.color.chat_list_screen_text));
			// A missing "username" or "profile_pic" reads as "", so the row is still bound in full
			// and a recycled view keeps nothing of its earlier friend.
			holder.txtName.setText(rowData.optString("username"));
		
			final String profileImageUrl = Util.getUserProfileImage300by300(rowData.optString("profile_pic"));

			BorderedRoundedAvatarDrawable drawable = bitmapList.get(profileImageUrl);

			if (drawable != null) {
				holder.imgIcon.setImageDrawable(drawable);
			} else {

				Bitmap bitmap = ImageCache.getInstance(context).getImage(profileImageUrl);

				if (bitmap != null) {

					int imageSize = getContext().getResources()
							.getDimensionPixelOffset(R.dimen.list_image_width);
					BorderedRoundedAvatarDrawable avatarDrawable = new BorderedRoundedAvatarDrawable(
							context, bitmap, imageSize);
					holder.imgIcon.setImageDrawable(avatarDrawable);
					// Stored under the URL so the next bind of this friend takes the bitmapList
					// path above.
					bitmapList.put(profileImageUrl, avatarDrawable);

					bitmap.recycle();
				} else {

					holder.imgIcon.setImageDrawable(mDefaultProfilePic);
				}
			}

			holder.removeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// The friend is removed through SqinshFriends using the hardware_id from
						// the row data captured at bind time, before the local array changes.
						SqinshFriends.getInstatnce(context).removeFriend(
								rowData.getString("hardware_id"));

						int pos = (Integer) v.getTag();

						if (SelectedRow.contains(getUniqueId(pos))) {
							SelectedRow.remove(getUniqueId(pos));
						}

						// After removeData, clear() and add(json) place the new array in the
						// ArrayAdapter, and notifyDataSetChanged redraws with getCount reading the
						// shorter json.
						removeData(position);
						clear();
						add(json);
						notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Checked outside the try, so it still runs after a JSONException and sends
					// EVENT_NO_FRIENDS when the last friend is gone.
					if (json.length() <= 0) {

						sendLocalbroadcastEventMessage(EVENT_NO_FRIENDS);

					}

				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return row;
	}

	/**
	 * Copies every entry except pos into a new array and swaps it in; for three friends and pos 1,
	 * json then holds the former entries 0 and 2. On a JSONException json keeps its old value.
	 */
	private void removeData(int pos) {

		try {
			JSONArray jArray = new JSONArray();
			

			for (int i = 0; i < json.length(); i++) {

				if (i != pos) {

					jArray.put(json.getJSONObject(i));

				}

			}

			json = jArray;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the friend's hardware_id, an empty string when the key is missing, or null when the
	 * position holds no JSON object.
	 */
	protected String getUniqueId(int Position) {
		String imei = null;
		JSONObject myJson;

		try {
			myJson = json.getJSONObject(Position);
			imei = myJson.optString("hardware_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return imei;
	}

	/**
	 * Same lookup as getUniqueId for the username field, used in the not-visible toast.
	 */
	protected String getUserNAme(int Position) {
		String userName = null;
		JSONObject myJson;

		try {
			myJson = json.getJSONObject(Position);
			userName = myJson.optString("username");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userName;
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app for the same
	 * action get it.
	 */
	private void sendLocalbroadcastEventMessage(String eventName) {
		Intent intent = new Intent(eventName);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class DataHolder {
		ImageView imgIcon;

		TextView txtName;

		TextView txtremove;

		LinearLayout removeLayout;
		LinearLayout contentLayout;
		ImageView imgNavIcon;
	}

	@Override
	public void onImageDownloadComplete(String Url) {
		// Rebinding the visible rows lets rows showing the default picture pick up a bitmap that
		// has just reached ImageCache.
		notifyDataSetChanged();
	}
}
