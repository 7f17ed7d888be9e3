/*
 * Shows the saved friends sorted by user name, and refreshes them from the server while the screen
 * is open. onResume first draws the locally saved list and then asks the web service for users.
 * The user-list broadcast then starts a friend fetch, and the friend-list broadcast redraws from
 * the saved list. This screen registers its own receiver for four actions; the friend-removed
 * action is not handled here and goes to BaseActivity. Swiping over the content does not open the
 * sliding menu, and the chat and GPS header icons are hidden.
 */
package com.ta.sqinsh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.ta.adapter.FriendListAdapter;
import com.ta.utilities.DataStore;
import com.ta.utilities.SqinshFriends;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends BaseActivity {

	ListView lv_friends;
	FriendListAdapter adapter;
	LinearLayout removeLayout;
	JSONArray FriendListArray = null;

	@Override
	public void onReceiveLocalbroadcastEvent(Intent aIntent) {
		// The no-friends event switches to the empty layout without touching the adapter.
		if (aIntent.getAction().equals(FriendListAdapter.EVENT_NO_FRIENDS)) {
			findViewById(R.id.friend_list_ll_full_value).setVisibility(View.GONE);
			findViewById(R.id.friend_list_ll_no_value).setVisibility(View.VISIBLE);
		} else if (aIntent.getAction().equals(DataStore.EVENT_USER_LIST_UPDATED))
			SqinshFriends.getInstatnce(this).getFriendListFromServer();
		else if (aIntent.getAction().equals(SqinshFriends.sqinsh_friendlist_update))
			updateFriendList();
		else
			super.onReceiveLocalbroadcastEvent(aIntent);
	}

	@Override
	protected void openfriendScreen() {
		// This is already the friend screen, so only the menu is closed.
		if (mMenu.isMenuShowing()) {
			mMenu.toggle();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateFriendList();
		// Saved friends are shown first; the user-list reply then leads, by broadcast, to a fresh
		// friend fetch.
		objWebServiceHandler.getUsers(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		findViewById(R.id.header_iv_gps_tracking).setVisibility(View.INVISIBLE);		
		findViewById(R.id.header_iv_chat_notification).setVisibility(View.INVISIBLE);
		
		TextView header = (TextView) findViewById(R.id.header_tv);		
		header.setText("Friends");
		
		Typeface asenine_regular = Typeface.createFromAsset(getAssets(), "fonts/asenine_regular.ttf");
		header.setTypeface(asenine_regular);
		// Registers this screen's receiver for its friend-related actions before the menu and list
		// are set up.
		registerForLocalBrodCadCast();

		addMenu();
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		lv_friends = (ListView) findViewById(R.id.friend_listview);
		removeLayout = (LinearLayout) findViewById(R.id.back);
		DataStore.setAppNameFont(this);
	}

	private void updateFriendList() {
		try {			
			FriendListArray = SqinshFriends.getInstatnce(getApplicationContext()).getSavedFriendsList();
			// Sorted before the emptiness check, so the adapter always receives the name order.
			FriendListArray = SortJSON(FriendListArray);
			if (FriendListArray.length() > 0) {
				findViewById(R.id.friend_list_ll_full_value).setVisibility(View.VISIBLE);
				findViewById(R.id.friend_list_ll_no_value).setVisibility(View.GONE);
				// A new adapter is made on each refresh; the broad catch below only logs any
				// failure.
				adapter = new FriendListAdapter(this, this, R.layout.listview_friend_list_item, FriendListArray);
				lv_friends.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				findViewById(R.id.friend_list_ll_full_value).setVisibility(View.GONE);
				findViewById(R.id.friend_list_ll_no_value).setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerForLocalBrodCadCast() {
		mNewChatBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every received action is passed to onReceiveLocalbroadcastEvent.
				onReceiveLocalbroadcastEvent(intent);
			}
		};

		IntentFilter filterFriend = new IntentFilter();
		filterFriend.addAction(FriendListAdapter.EVENT_NO_FRIENDS);
		filterFriend.addAction(SqinshFriends.sqinsh_friend_removed);
		filterFriend.addAction(SqinshFriends.sqinsh_friendlist_update);
		filterFriend.addAction(DataStore.EVENT_USER_LIST_UPDATED);
		LocalBroadcastManager.getInstance(this).registerReceiver(mNewChatBroadcast, filterFriend);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterLocalBroadcastEvents();
	}

	@Override
	protected void imageDownloadComplete(String aImage) {
		// Any download redraws the rows; the base class is not called here.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {		
		moveToHomeScreen();
	}

	/**
	 * Sorts the friends by user name, ignoring case.
	 */
	private JSONArray SortJSON(JSONArray obj) {

		// Items that are not objects are logged and skipped, so the result can be shorter than the
		// input.
		ArrayList<JSONObject> array = new ArrayList<JSONObject>();
		for (int i = 0; i < obj.length(); i++) {
			try {
				array.add(obj.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Collections.sort(array, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				int val = 0;
				try {
					// Ignoring case, alice sorts before Bob; a missing username makes the pair
					// compare as equal.
					val = o1.getString("username").compareToIgnoreCase(o2.getString("username"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return val;
			}
		});

		// The sorted result is a new array, and the caller's array is not changed.
		obj = new JSONArray();

		for (int i = 0; i < array.size(); i++) {
			obj.put(array.get(i));

		}

		return obj;

	}
}
