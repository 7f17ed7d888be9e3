/*
 * Shows one conversation, lets the user send messages into it, and counts down until the
 * conversation expires. The chat id, friend id, name and picture come from the launching intent.
 * updateContent reloads the messages from the SqinshChat singleton into a single
 * ConversationListAdapter, which is created on first use and updated after that. A sent message
 * goes to SqinshChat and is also put at index 0 of mChatList at once. Broadcasts and the
 * one-second expiry timer run only while the screen is resumed; the timer reads index 0 of
 * mChatList and sends the user home once no time is left.
 */
package com.ta.sqinsh;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ta.adapter.ConversationListAdapter;
import com.ta.utilities.DataStore;
import com.ta.utilities.Util;
import com.ta.utilities.WebInterface;
import com.caltelix.chat.SqinshChat;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListActivity extends BaseActivity implements WebInterface {

	EditText mChatMessageEditTextView;
	ListView mConversationListView;
	TextView mDeleteTimeTextView, mToBeDeletecTextView;
	Handler mCountDownHandler;
	Runnable mCountDownRunnable;
	/**
	 * Empty when the conversation has no id yet. chatSendSuccess fills it from a sent-message
	 * broadcast, and until then the reload, read-status and timer steps do nothing.
	 */
	String mCurrentChatId = "";
	String mFriendId = "";
	String mFriendName = "";
	String mFriendProfileImage = "";
	/**
	 * Created on the first load and then updated in place through updateChatList or addNewChat.
	 */
	ConversationListAdapter mAdapter = null;
	/**
	 * UID of the last message sent; a new one is made for each send.
	 */
	String mMessageUID = "";
	/**
	 * Messages of the open conversation. Index 0 is where local sends are inserted and what the
	 * timer reads as the latest message.
	 */
	JSONArray mChatList = new JSONArray();
	/**
	 * Both the handler and the runnable are replaced on each updateTimer call, after the old
	 * runnable is removed, so at most one countdown is posted.
	 */
	Handler mTimerHandler = null;
	Runnable mTimerRunnable = null;
	JSONArray mPreviousConversationList = new JSONArray();
	LinearLayout mDeleteTimerLayout;
	ImageView mGPSButton = null;

	@Override
	public void onReceiveLocalbroadcastEvent(Intent aIntent) {
		if (aIntent.getAction().equals(SqinshChat.sqinsh_new_chat_message)) {
			// A message for another chat only updates the unread count; one for this chat reloads
			// the messages, marks them read and hides the countdown.
			if ((aIntent.getStringExtra("value")).compareTo(mCurrentChatId) != 0) {
				updateChatCount();
			} else if (mCurrentChatId.length() > 0) {
				updateContent();
				updateReadChatStatus(mCurrentChatId);
				hideTimer();
			}
		} else if (aIntent.getAction().equals(SqinshChat.sqinsh_chat_updated)) {
			updateChatCount();
		} else if (aIntent.getAction().equals(SqinshChat.sqinsh_chat_sent_message)) {
			// The broadcast supplies the chat id, which matters when this conversation started
			// without one.
			chatSendSuccess(aIntent.getStringExtra("chat_id"), aIntent.getStringExtra("uid"));
		} else {
			super.onReceiveLocalbroadcastEvent(aIntent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver and the countdown live only between onResume and onPause. onResume reloads
		// everything to catch up on broadcasts missed meanwhile, and starts the countdown again.
		unregisterLocalBroadcastEvents();
		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(mTimerRunnable);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerForLocalBroadcastEvents();
		updateChatCount();
		// Marks the friend's latest message as read, then reloads the list.
		updateReadChatStatus(mCurrentChatId);
		updateContent();
		if (mCurrentChatId.length() > 0)
			showTimer();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_individual_chat);

		Intent intent = getIntent();
		// When launched from ChatListActivity, the values come from optString, so a missing field
		// arrives as an empty string.
		mCurrentChatId = intent.getStringExtra("ChatId");
		mFriendId = intent.getStringExtra("hardwareId");
		mFriendName = intent.getStringExtra("friends_name");
		// Uses the 300 by 300 form of the picture; imageDownloadComplete compares downloaded URLs
		// against this exact value.
		mFriendProfileImage = Util.getUserProfileImage300by300(intent.getStringExtra("friends_profile_image"));

		mDeleteTimerLayout = (LinearLayout) findViewById(R.id.timer_layout);
		mChatMessageEditTextView = (EditText) findViewById(R.id.editText1);
		mDeleteTimeTextView = (TextView) findViewById(R.id.delete_time);
		mToBeDeletecTextView = (TextView) findViewById(R.id.delete_text);

		addMenu();
		DataStore.setAppNameFont(this);

		Typeface asenine_regular = Typeface.createFromAsset(getAssets(), "fonts/asenine_regular.ttf");
		Typeface noodle_titling = Typeface.createFromAsset(getAssets(), "fonts/big_noodle_titling.ttf");

		mDeleteTimeTextView.setTypeface(noodle_titling);
		mToBeDeletecTextView.setTypeface(asenine_regular);

		findViewById(R.id.send_imageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String message = mChatMessageEditTextView.getText().toString().trim();
					// Input that is empty after trimming is dropped without sending.
					if (message.equals("") || message.length() <= 0)
						return;
					// The countdown is hidden on send and is shown again only on the next
					// onResume.
					hideTimer();
					sendChat(message);
					mChatMessageEditTextView.setText("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mConversationListView = (ListView) findViewById(R.id.listView1);
		mConversationListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Any scroll clears the adapter's new-item flag.
				if (mAdapter != null) {
					mAdapter.mbIsNewItemAdded = false;
				}
			}
		});
		findViewById(R.id.header_iv_chat_notification).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ConversationListActivity.this,ChatListActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();				
			}
		});
		
		mGPSButton = (ImageView) findViewById(R.id.header_iv_gps_tracking);
		// Its listener and icon are set only when the header contains this view.
		if (mGPSButton != null) {
			mGPSButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onGPSButtonClick();
				}
			});
			if (getGPSstatus()) {
				mGPSButton.setBackgroundResource(R.drawable.btn_visible);
			} else {
				mGPSButton.setBackgroundResource(R.drawable.btn_invisible);
			}
		}
	}

	private void sendChat(String chatMessage) {

		// A fresh UID is made per message; the sent broadcast later carries a uid together with
		// the chat id.
		mMessageUID = Util.getUID();
		SqinshChat.getInstance(getApplicationContext()).sendChatMessage(mCurrentChatId, mFriendId, chatMessage, mMessageUID);
		// The message appears in the list at once, without waiting for a reload.
		localUpdateContent(chatMessage);
	}

	private void chatSendSuccess(String aChatId, String aUID) {
		// Only a conversation that has no id yet takes the id from the broadcast; after that,
		// later broadcasts leave it unchanged.
		if (mCurrentChatId.length() == 0) {
			mCurrentChatId = aChatId;
		}
	}

	private void updateReadChatStatus(String aCurrentChatId) {
		try {
			if (aCurrentChatId != null && aCurrentChatId.length() > 0) {
				JSONArray objJson = SqinshChat.getInstance(getApplicationContext()).getConversation(aCurrentChatId);
				if (objJson.length() > 0) {
					// Finds the friend's newest message id and reports it as read; an empty
					// conversation reports nothing.
					String lastReadMessageId = SqinshChat.getFriendsLastMessageId(objJson);
					SqinshChat.getInstance(getApplicationContext()).updateReadChatStatus(aCurrentChatId, lastReadMessageId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void updateContent() {
		// With no chat id there is nothing to load, so the list keeps whatever local sends put in
		// it.
		if (mCurrentChatId == null || mCurrentChatId.length() <= 0)
			return;
		try {
			mChatList = SqinshChat.getInstance(getApplicationContext()).getConversation(mCurrentChatId);
			// The first load creates the adapter; later loads pass the new array to updateChatList
			// instead.
			if (mAdapter == null) {
				mAdapter = new ConversationListAdapter(ConversationListActivity.this, R.layout.listview_individual_chat_my_item, mChatList, mFriendName,
						mFriendProfileImage);
				mConversationListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			} else if (mAdapter != null) {
				mAdapter.updateChatList(mChatList);
			}
			scrollListViewToBottom();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void imageDownloadComplete(String aImageUrl) {

		// Only the friend's picture or the user's own medium picture appear in this list, so other
		// downloads are ignored.
		if (aImageUrl.equals(mFriendProfileImage) || aImageUrl.equals(DataStore.mMyProfilePicUrlMedium)) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns a new array with the given item placed in front of the old items.
	 */
	private JSONArray insertAtZeroIndex(JSONArray aOldArray, JSONObject aNewItem) throws JSONException {

		// Works on the JSON text: the first character is the opening bracket, and the rest is the
		// old contents plus the closing bracket. Old text [{"a":1}] becomes [ + new + , +
		// {"a":1}]. For an empty [] the rest is just ], of length 1, so no comma is added and the
		// result is [new].
		String objString = aOldArray.toString();
		String newItem = aNewItem.toString();
		String square = objString.substring(0, 1);
		String original = objString.substring(1, objString.length());
		String sepprator = "";
		if (original.length() > 1) {
			sepprator = ",";
		}

		JSONArray newArray = new JSONArray(square + newItem + sepprator + original);
		return newArray;
	}

	private void localUpdateContent(String aMessage) {
		// Starts an empty array so the first send works even before any load.
		if (mChatList == null) {
			mChatList = new JSONArray();
		}
		JSONObject pItem = new JSONObject();
		try {
			pItem.put("message", aMessage);
			// The message id and time are left empty; the row is built only from the text and this
			// device's hardware id.
			pItem.put("message_id", "");
			pItem.put("from_device", DataStore.mMyHardwareId);
			pItem.put("message_time", "");
			// The item goes to index 0 of mChatList. An existing adapter receives it through
			// addNewChat; otherwise a new adapter is built from the updated array.
			mChatList = insertAtZeroIndex(mChatList, pItem);

			if (mAdapter == null) {
				mAdapter = new ConversationListAdapter(ConversationListActivity.this, R.layout.listview_individual_chat_my_item, mChatList, mFriendName,
						mFriendProfileImage);
				mConversationListView.setAdapter(mAdapter);
			} else {
				mAdapter.addNewChat(pItem);
			}
			scrollListViewToBottom();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showTimer() {
		updateTimer();
	}

	/**
	 * Shows the time left until the conversation expires, updated every second.
	 */
	private void updateTimer() {
		// Any pending tick is removed first, so repeated calls leave a single countdown running.
		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(mTimerRunnable);
		}
		mTimerHandler = new Handler();
		mTimerRunnable = new Runnable() {

			@Override
			public void run() {
				// Index 0 is read as the latest message. With an empty list, nothing is shown and
				// the next tick is still posted.
				JSONObject lastItem = mChatList.optJSONObject(0);
				if (lastItem != null) {
					String lastMsgTime = lastItem.optString("message_time");
					// isMessageExpaired gives the time left. A value of zero or less hides the
					// timer, goes home and returns before reposting, which ends the ticks.
					long diff = SqinshChat.isMessageExpaired(lastMsgTime);
					if (diff <= 0) {
						hideTimer();
						moveToHomeScreen();
						return;
					} else {
						mDeleteTimeTextView.setText(Util.formatDuration(diff));
						if (mDeleteTimerLayout.getVisibility() != LinearLayout.VISIBLE) {
							mDeleteTimerLayout.setVisibility(LinearLayout.VISIBLE);
						}
					}
				}
				// Reposts itself every second until it is hidden, paused or expired.
				mTimerHandler.postDelayed(this, 1000);
			}
		};
		// The first tick runs right away instead of after one second.
		mTimerHandler.postDelayed(mTimerRunnable, 0);
	}

	private void hideTimer() {
		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(mTimerRunnable);
		}
		// After the ticks stop, the layout slides out and is set to GONE only when the animation
		// ends, so it stays visible while it moves.
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.timer_down_from_top);
		mDeleteTimerLayout.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mDeleteTimerLayout.setVisibility(LinearLayout.GONE);
			}
		});
	}

	@Override
	public void onBackPressed() {
		moveToHomeScreen();
	}

	/**
	 * This method scrolls the ListView to bottom
	 */
	private void scrollListViewToBottom() {
		// Selects the last row of mChatList; with an empty list this passes -1.
		mConversationListView.setSelection(mChatList.length() - 1);
	}
}
