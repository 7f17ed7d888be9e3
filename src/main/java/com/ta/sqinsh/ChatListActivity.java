/*
 * Shows the user's chats as a list, newest first, and rebuilds it whenever a chat broadcast says a
 * message arrived, changed or was sent. updateContent pulls the chat groups from the SqinshChat
 * singleton, switches between the empty and filled layouts, and sorts the chats with sortJsonArray
 * before giving a fresh adapter to the list. Tapping a row passes that chat's ids, name and
 * picture to ConversationListActivity and closes this screen. The header buttons toggle GPS
 * visibility or open the map. The receiver is registered in onCreate and released in onDestroy, so
 * it stays active between those two calls.
 */
package com.ta.sqinsh;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ta.adapter.ChatListAdapter;
import com.ta.utilities.DataStore;
import com.ta.utilities.WebInterface;
import com.caltelix.chat.SqinshChat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends BaseActivity implements WebInterface {

	ListView mChatListView;
	ImageView mGPSButton;

	ChatListAdapter mChatListAdapter;
	/**
	 * Holds the rows in the order they are shown, so a click position indexes straight into it;
	 * each refresh replaces the array instead of editing it.
	 */
	JSONArray mChatListData = new JSONArray();

	@Override
	public void onReceiveLocalbroadcastEvent(Intent aIntent) {
		// All three chat actions lead to the same full reload, and any other action goes to
		// BaseActivity.
		if (aIntent.getAction().equals(SqinshChat.sqinsh_new_chat_message)
				|| aIntent.getAction().equals(SqinshChat.sqinsh_chat_updated)
				|| aIntent.getAction().equals(SqinshChat.sqinsh_chat_sent_message)) {
			updateChatCount();
			updateContent();
		} else
			super.onReceiveLocalbroadcastEvent(aIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the chat notification each time the chat list comes to the front.
		GCMIntentService.cancelNotfication(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		unregisterLocalBroadcastEvents();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);
		registerForLocalBroadcastEvents();
		addMenu();

		mChatListView = (ListView) findViewById(R.id.chat_listview);
		mGPSButton = (ImageView) findViewById(R.id.header_iv_gps_tracking);

		DataStore.setAppNameFont(this);
		if (getGPSstatus()) 
			mGPSButton.setBackgroundResource(R.drawable.btn_visible);
		else 
		   mGPSButton.setBackgroundResource(R.drawable.btn_invisible);

		mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The length check ignores clicks while there is no data; position matches
						// mChatListData because the adapter was built from that same array.
						if (mChatListData.length() > 0) {
							try {
								JSONObject chatItem = mChatListData.getJSONObject(position);
								if (chatItem != null) {
									Intent i = new Intent(ChatListActivity.this, ConversationListActivity.class);
									i.putExtra("ChatId", chatItem.optString("chat_id"));
									i.putExtra("hardwareId", chatItem.optString("friends_id"));
									i.putExtra("friends_profile_image", chatItem.optString("friends_profile_url"));
									i.putExtra("friends_name", chatItem.optString("friends_name"));
									i.putExtra("user_id", chatItem.optString("friends_user_id"));
									startActivity(i);
									overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
									// The list closes after launching the conversation, so
									// onCreate builds it again when it is next opened.
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

		mGPSButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tracking cannot be changed while device location is off, so the user is asked to
				// switch it on instead.
				if (!getSystemWideLocationServiceStatus()) {
					showMessage("Please enable the location access service from Android settings option.");
					return;
				}

				// Flips the current state: passes 0 when tracking is on and 1 when it is off.
				boolean status = getGPSstatus();
				if (status) {
					updateGPSTrackingButton(0);
				} else if (!status) {
					updateGPSTrackingButton(1);
				}
			}
		});
		
		findViewById(R.id.header_iv_chat_notification).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChatListActivity.this,MapActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();				
			}
		});
		
		// The first load happens here, and the broadcasts above handle later changes.
		updateChatCount();
		updateContent();
	}
	
	@Override
	public void onBackPressed() {		
		moveToHomeScreen();
	}

	/**
	 * This activity already is the chat screen, so only the menu is hidden.
	 */
	@Override
	protected void openChatScreen() {
		if (mMenu.isMenuShowing()) {
			mMenu.toggle();
		}
	}

	/**
	 * This method update the chat list content, description etc.,
	 */
	private void updateContent() {
		try {
			// An empty result shows the no-chats layout and leaves any earlier adapter attached to
			// the list.
			mChatListData = SqinshChat.getInstance(getApplicationContext()).getChatGroup();
			if (mChatListData.length() == 0) {
				findViewById(R.id.chat_list_ll_full_value).setVisibility(View.GONE);
				findViewById(R.id.chat_list_ll_no_value).setVisibility(View.VISIBLE);
			} else {
				mChatListData = sortJsonArray();

				findViewById(R.id.chat_list_ll_full_value).setVisibility(View.VISIBLE);
				findViewById(R.id.chat_list_ll_no_value).setVisibility(View.GONE);

				// A new adapter is created on every refresh instead of updating the old one.
				mChatListAdapter = new ChatListAdapter(ChatListActivity.this, R.layout.listview_chat_list_item, mChatListData);
				mChatListView.setAdapter(mChatListAdapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void imageDownloadComplete(String aImage) {
		// A finished download only needs the rows redrawn; before any adapter exists, the base
		// class handles it.
		if (mChatListAdapter != null) {
			mChatListAdapter.notifyDataSetChanged();
		} else
			super.imageDownloadComplete(aImage);
	}

	/**
	 * Sorts the chats by their time, newest first.
	 */
	@SuppressLint("SimpleDateFormat")
	private JSONArray sortJsonArray() throws JSONException {
		// JSONArray offers no sort, so the items are copied into a list, sorted, and then copied
		// back.
		ArrayList<JSONObject> jsonArrayList = new ArrayList<JSONObject>();
		int i;
		for (i = 0; i < mChatListData.length(); i++) {
			jsonArrayList.add(mChatListData.getJSONObject(i));
		}

		Collections.sort(jsonArrayList, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				int value = 0;
				try {
					// Times are read as yyyy-MM-dd HH:mm:ss, and comparing date2 to date1 gives
					// descending order, so a chat at 10:05 sorts before one at 09:30.
					SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date1 = inputFormat.parse(lhs.getString("time"));
					Date date2 = inputFormat.parse(rhs.getString("time"));
					value = date2.compareTo(date1);
				} catch (JSONException e) {
					// A missing or unparsable time makes the pair compare as equal (0).
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return value;
			}
		});

		JSONArray json = new JSONArray();

		for (i = 0; i < jsonArrayList.size(); i++) {

			json.put(jsonArrayList.get(i));
		}
		return json;
	}
}
