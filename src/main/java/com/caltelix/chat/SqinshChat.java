/*
 * Keeps a device-local chat store, a JSON object keyed by chat id, and syncs it with a web service
 * over HTTP POST calls on background threads. Outgoing messages queue in mChatRequests and go one
 * at a time. Each successful send triggers a refresh, which fetches chats changed since the stored
 * updated time and merges them into the store. Every change is saved to a private file and
 * announced through local broadcasts named by the public action strings. One instance is shared:
 * methods that touch chatData or the queue synchronize on it, and getInstance must first be called
 * with a non-null context because loading reads files through it.
 */
package com.caltelix.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ta.utilities.DataStore;
import com.ta.utilities.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqinshChat {

	/**
	 * Broadcast action sent once per chat id that a refresh created or changed; the id travels in
	 * the "value" extra.
	 */
	public static String sqinsh_new_chat_message = "sqinsh.chat.newchat";
	/**
	 * Broadcast action sent after a queued message is accepted, carrying the caller's "uid" and
	 * the server's "chat_id" as extras.
	 */
	public static String sqinsh_chat_sent_message = "sqinsh.chat.sent";
	/**
	 * Broadcast action sent after a read mark is stored, with an empty "value" extra.
	 */
	public static String sqinsh_chat_updated = "sqinsh.chat.updated";
	/**
	 * Lifetime of a chat in the list: 24 × 60 × 60 × 1000 = 86,400,000 ms after its newest message
	 * time.
	 */
	public static long chatDeleteTimeInMilliSec = 24 * 60 * 60 * 1000;

	/**
	 * Serializes refresh fetches, so each one has stored its updated time before the next reads
	 * it.
	 */
	private static final Object mRefreshCallSync = new Object();
	private static SqinshChat singletonObj = null;
	static Context mContext = null;
	/**
	 * True while a send thread is running, so that only one message is in flight. Guarded by the
	 * instance lock.
	 */
	private boolean isSending = false;

	/**
	 * Pending sends in order; index 0 is the one being sent and is removed only when the server
	 * confirms it.
	 */
	ArrayList<HashMap<String, String>> mChatRequests = new ArrayList<HashMap<String, String>>();
	/**
	 * Maps chat id to an object with "chat_id", "friends", "chats" and "last_read_message_id".
	 */
	JSONObject chatData = new JSONObject();

	private SqinshChat() {
		loadData();
	}

	/**
	 * A null context keeps the one stored earlier. Only the first call builds the instance, and
	 * its constructor loads the saved store, so that call needs a context.
	 */
	public synchronized static SqinshChat getInstance(Context pContext) {
		if (null != pContext)
			mContext = pContext.getApplicationContext();
		if (null == singletonObj) {
			singletonObj = new SqinshChat();
		}
		return singletonObj;
	}

	/**
	 * Retrieve the chatId for the given friend's id
	 * 
	 */
	public synchronized String getChatIdFor(String friendId) {
		// Stays empty when no chat matches. A chat entry without friends data ends the search
		// early with a JSONException.
		String chatId = "";
		try {
			Iterator<String> iter = chatData.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String localFriendId = chatData.getJSONObject(key)
						.getJSONObject("friends").getString("friends_id");
				if (localFriendId.compareTo(friendId) == 0) {
					chatId = key;
					break;
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chatId;
	}

	/**
	 * Returns the id of the first message in the array that was not sent from
	 * this device, or an empty string if there is none
	 * */
	public static String getFriendsLastMessageId(JSONArray chats) {
		// Stored "chats" arrays hold the latest fetched batch ahead of older ones, so this scan
		// looks at entries in that order. An array with only this device's messages yields "".
		String lastMsgId = "";
		for (int nIdx = 0; nIdx < chats.length(); nIdx++) {
			try {
				String fromDevice = chats.getJSONObject(nIdx).getString(
						"from_device");
				if (fromDevice.compareTo(DataStore.mMyHardwareId) != 0) {
					lastMsgId = chats.getJSONObject(nIdx).getString(
							"message_id");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return lastMsgId;
	}

	/**
	 * Counts a chat as unread when its stored read mark differs from the friend's message id
	 * picked by getFriendsLastMessageId. Chats with no messages are never counted. An entry
	 * missing a key ends the loop, and the count reached so far is returned.
	 */
	public synchronized int getUnReadChatCount() {
		int nCount = 0;
		try {
			Iterator<String> iter = chatData.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject objData = chatData.getJSONObject(key);
				JSONArray chats = objData.getJSONArray("chats");

				if (chats.length() > 0) {
					String lastFreindsChatId = SqinshChat
							.getFriendsLastMessageId(chats);

					String lastReadChatId = objData
							.getString("last_read_message_id");
					if (lastReadChatId.compareTo(lastFreindsChatId) != 0) {
						nCount++;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nCount;
	}

	/**
	 * Builds one friends object per chat for list display and prunes the store as it goes. A chat
	 * is kept only if its first message time leaves time before expiry. For example, a message 1
	 * hour old leaves 82,800,000 ms, so its chat is listed. A chat with no messages has an empty
	 * time, so it is removed just like one older than 24 hours.
	 */
	public synchronized JSONArray getChatGroup() {
		JSONArray objArray = new JSONArray();
		ArrayList<String> expairedItems = new ArrayList<String>();
		try {
			Iterator<String> iter = chatData.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject objData = chatData.getJSONObject(key);
				JSONObject friendDetails = objData.getJSONObject("friends");
				JSONArray chats = objData.getJSONArray("chats");
				// These keys are written into the stored friends object itself, so they persist in
				// chatData, not only in the returned array.
				friendDetails.put("is_unread_message", false);
				friendDetails.put("last_message", "");
				friendDetails.put("time", "");
				friendDetails.put("chat_id", objData.get("chat_id"));
				if (chats.length() > 0) {
					String lastChatId = SqinshChat
							.getFriendsLastMessageId(chats);

					String lastReadChatId = objData
							.getString("last_read_message_id");
					if (lastReadChatId.compareTo(lastChatId) != 0) {
						friendDetails.put("is_unread_message", true);
					}
					friendDetails.put("last_message",
							chats.getJSONObject(0).getString("message"));
					friendDetails.put("time", chats.getJSONObject(0)
							.getString("message_time"));
				}

				boolean addRecord = false;

				if (friendDetails.optString("time").length() > 0) {
					if (SqinshChat.isMessageExpaired(
							friendDetails.optString("time")) > 0) {
						addRecord = true;
					}
				}

				if (addRecord) {
					objArray.put(friendDetails);
				} else {
					expairedItems.add(key);
				}
			}
			// Removing expaired items
			for (int nIdx = 0; nIdx < expairedItems.size(); nIdx++) {
				chatData.remove(expairedItems.get(nIdx));
			}
			if (expairedItems.size() > 0)
				saveData();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return objArray;
	}

	/**
	 * Returns a copy made by reparsing the JSON text, so callers can change it without touching
	 * the store. An unknown chat id throws JSONException.
	 */
	public synchronized JSONArray getConversation(String chatId) throws JSONException {
		JSONArray chats = chatData.getJSONObject(chatId).getJSONArray("chats");
		return new JSONArray(chats.toString());
	}

	/**
	 * Queues the message, then starts a send unless one is already running. The uid is not sent to
	 * the server; it only comes back in the sent broadcast.
	 */
	public synchronized void sendChatMessage(String chatId, String recipentId,
			String message, String uid) {
		HashMap<String, String> objVal = new HashMap<String, String>();
		objVal.put("chat_id", chatId);
		objVal.put("recipent_id", recipentId);
		objVal.put("message", message);
		objVal.put("uid", uid);
		mChatRequests.add(objVal);
		sendChatMessage();
	}

	/**
	 * Marks a message read on the server, then stores it as the chat's read mark. Network work
	 * runs on a new thread, so the call returns at once and its declared exceptions are never
	 * thrown from here.
	 */
	public void updateReadChatStatus(final String chatId, final String messageId)
			throws ClientProtocolException, IOException {
		Thread r = new Thread(new Runnable() {

			@Override
			public void run() {

				Uri.Builder b;
				try {
					b = Uri.parse(
							"https://chat.example/Chat_Webservice/index.php/webservice?").buildUpon();
					b.appendQueryParameter("method", "markMessageRead");
					b.appendQueryParameter("version",
							Util.getAppVersion(mContext));
					b.appendQueryParameter("device_id",
							DataStore.mMyHardwareId);
					b.appendQueryParameter("chat_id", chatId);
					b.appendQueryParameter("message_id", messageId);
					b.appendQueryParameter("secret", DataStore.Secret_key);

					String url = b.build().toString();
					String result = callHTTPWebCall(url);
					if (null != result) {
						JSONObject objResult;
						objResult = new JSONObject(result);
						int nError = objResult.getInt("error");
						if (nError == 0) {
							// Locks the instance because chatData is shared with the synchronized
							// methods running on other threads.
							synchronized (SqinshChat.this) {
								JSONObject objData = chatData.getJSONObject(chatId);
								objData.put("last_read_message_id", messageId);
								chatData.put(chatId, objData);
								saveData();
							}
							sendLocalbroadcastEventMessage(
									SqinshChat.sqinsh_chat_updated, "");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		r.start();

	}

	/**
	 * this function initiate the send chat if any msg exits and ready to be
	 * sent. Also initiates a thread to execute the web call result delivered to
	 * calling broadcast listener
	 * */

	private synchronized void sendChatMessage() {
		// Returns early while another send is running. The finishing send thread calls this again
		// to pick up the next message.
		if (isSending == true || mChatRequests.size() == 0)
			return;
		// make sure it's not already sending
		isSending = true;
		// The head is captured so the thread can tell afterwards whether the send removed it.
		final HashMap<String, String> objVal = mChatRequests.get(0);
		Thread oThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					executeChatWebservice();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Clearing the flag and checking the queue happen under one lock, so a message
				// queued meanwhile is picked up by exactly one caller.
				synchronized (SqinshChat.this) {
					isSending = false;
					// a failed message stays first and goes with the next send
					if (mChatRequests.size() == 0 || mChatRequests.get(0) != objVal)
						sendChatMessage();
				}
			}
		});
		oThread.start();
	}

	/**
	 * This function process the chat web call
	 * 
	 * @throws JSONException
	 * 
	 */

	private void executeChatWebservice() throws JSONException,
			ClientProtocolException, IOException {

		// Only reads the head here; it is removed after the server confirms, so a failed send
		// leaves it in place.
		HashMap<String, String> objVal;
		synchronized (this) {
			objVal = mChatRequests.get(0);
		}

		Uri.Builder b = Uri
				.parse("https://chat.example/Chat_Webservice/index.php/webservice?")
				.buildUpon();
		b.appendQueryParameter("method", "addMessage");
		b.appendQueryParameter("version", Util.getAppVersion(mContext));
		b.appendQueryParameter("from_device_id", DataStore.mMyHardwareId);
		b.appendQueryParameter("to_device_id", objVal.get("recipent_id"));
		b.appendQueryParameter("secret", DataStore.Secret_key);
		String chatId = objVal.get("chat_id");
		// An empty chat id is sent as "-1".
		if (chatId.length() == 0)
			chatId = "-1";
		b.appendQueryParameter("chat_id", chatId);
		b.appendQueryParameter("message", objVal.get("message"));
		String url = b.build().toString();
		String result = callHTTPWebCall(url);
		if (null != result) {
			JSONObject jsonResult = new JSONObject(result);
			if (null != jsonResult) {
				// A reply without an "error" field defaults to 1 and counts as a failure.
				int nError = jsonResult.optInt("error", 1);
				if (nError == 0) {
					// successfull

					JSONObject jsonChatResult = jsonResult
							.optJSONObject("result");
					// Success also needs a "result" object. Without it the message stays queued.
					if (null != jsonChatResult) {
						synchronized (this) {
							mChatRequests.remove(0);
						}
						// The server's chat id is broadcast because a message queued with an empty
						// id may have started a new chat.
						HashMap<String, String> pData = new HashMap<String, String>();
						pData.put("uid", objVal.get("uid"));
						pData.put("chat_id",
								jsonChatResult.optString("chat_id"));
						sendLocalbroadcastEventMessage(
								SqinshChat.sqinsh_chat_sent_message, pData);
						//refresh the chatlist
						refreshChat();
					}

				}
			}
		}

	}

	/**
	 * This is function to process any HTTP call to web using url
	 * 
	 * */

	private String callHTTPWebCall(String url) throws ClientProtocolException {
		try {
			HttpClient httpclient = new DefaultHttpClient();

			// Prepare a request object
			HttpPost httpPost = new HttpPost(url);

			httpclient.getParams().setParameter("http.connection.timeout",
					10000);
			httpclient.getParams().setParameter("http.socket.timeout", 50000);
			// Execute the request
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String result = EntityUtils.toString(entity);
			httpclient.getConnectionManager().shutdown();
			return result;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * this function will initiate a thread to get chat from webservice.
	 * */

	public void refreshChat() {
		// Each refresh runs on its own thread. Concurrent ones wait on mRefreshCallSync instead of
		// the instance lock, so sends and reads are not blocked during the network call.
		Thread oThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (mRefreshCallSync) {
						executeWebservice();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		oThread.start();

	}

	/**
	 * this function fetches the chats from the webservice that changed since
	 * the last updated time
	 * */

	private void executeWebservice() throws ClientProtocolException,
			IOException, JSONException {
		// Empty on the first run, since the preference has no value yet.
		String lastUpdatedTime = getLastUpdatedTime();
		Uri.Builder b = Uri
				.parse("https://chat.example/Chat_Webservice/index.php/webservice?")
				.buildUpon();
		b.appendQueryParameter("method", "getChatList");
		b.appendQueryParameter("version", Util.getAppVersion(mContext));
		b.appendQueryParameter("device_id", DataStore.mMyHardwareId);
		b.appendQueryParameter("updated_time", lastUpdatedTime);
		b.appendQueryParameter("secret", DataStore.Secret_key);
		String url = b.build().toString();
		String result = callHTTPWebCall(url);

		if (null != result) {
			JSONObject mResult = new JSONObject(result);
			proessNewData(mResult);
		}
	}

	/**
	 * this method process the incoming webservice data
	 * */

	private synchronized void proessNewData(JSONObject result) throws JSONException {
		// Only a reply with error 0 changes anything. The new updated time is saved before
		// merging, so the next refresh asks only for later changes.
		int nError = result.getInt("error");
		if (nError == 0) {
			// success
			String lastUpdateTime = result.getJSONObject("result").getString(
					"updated_time");
			saveLastUpdatedTime(lastUpdateTime);
			JSONArray chatList = result.getJSONObject("result").getJSONArray(
					"chatlist");
			if (chatList.length() > 0) {

				ArrayList<String> newChatIdList = new ArrayList<String>();

				for (int nIdx = 0; nIdx < chatList.length(); nIdx++) {
					String Key = chatList.getJSONObject(nIdx).getString(
							"chat_id");
					try {
						// getJSONObject throws for a chat id not yet stored, which sends control
						// to the catch below that stores the server entry whole.
						JSONObject pItem = chatData.getJSONObject(Key);
						JSONObject friendDetails = chatList.getJSONObject(nIdx)
								.getJSONObject("friends");
						JSONArray newChatList = chatList.getJSONObject(nIdx)
								.getJSONArray("chats");
						JSONArray currentChatList = pItem
								.getJSONArray("chats");
						// New messages go ahead of stored ones: for example, new [m5, m4] plus
						// stored [m3] gives [m5, m4, m3].
						JSONArray finalChatList = concatArray(newChatList,
								currentChatList);
						pItem.put("chats", finalChatList);
						// ensure to refresh friends detail as well
						pItem.put("friends", friendDetails);
						chatData.put(Key, pItem);
						newChatIdList.add(Key);

					} catch (Exception ex) {
						// there is no value for this key! so create new
						chatData.put(Key, chatList.getJSONObject(nIdx));
						newChatIdList.add(Key);
					}

				}

				// The store is saved once for the whole batch, before listeners are told, so a
				// listener reading the store sees the merged data.
				saveData();
				broadcastEventsToUpdatedChats(newChatIdList);

			}
		}
	}

	/**
	 * broadcast events for new chat to UI components
	 * */

	private void broadcastEventsToUpdatedChats(ArrayList<String> ids) {
		for (int nIdx = 0; nIdx < ids.size(); nIdx++) {
			sendLocalbroadcastEventMessage(SqinshChat.sqinsh_new_chat_message,
					ids.get(nIdx));
		}
	}

	/**
	 * this function concat two json arrays
	 * */

	private JSONArray concatArray(JSONArray arr1, JSONArray arr2)
			throws JSONException {
		JSONArray result = new JSONArray();
		int i;
		for (i = 0; i < arr1.length(); i++) {
			result.put(arr1.get(i));
		}
		for (i = 0; i < arr2.length(); i++) {
			result.put(arr2.get(i));
		}
		return result;
	}

	/**
	 * this function save time of last updated so, when a new updated happen
	 * next time it can send it as parameter to server
	 * */
	private void saveLastUpdatedTime(String lastUpdatedTime) {
		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putString("chat_lastupdated", lastUpdatedTime);
		editor.commit();
	}

	/**
	 * call this to get last updated time for chat
	 **/
	private String getLastUpdatedTime() {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString("chat_lastupdated", "");
	}

	/**
	 * Saving the data to local storage
	 * */
	private synchronized void saveData() {

		try {
			String FILENAME = "chatData";
			File rootDir = mContext.getDir("Sqinsh", Context.MODE_PRIVATE);
			File file = new File(rootDir, FILENAME);
			FileOutputStream f = new FileOutputStream(file);
			ObjectOutputStream s = new ObjectOutputStream(f);
			s.writeObject(chatData.toString());
			s.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loading data from the local storage
	 * */

	private synchronized void loadData() {

		String FILENAME = "chatData";
		File file = new File(mContext.getCacheDir(), FILENAME);

		if (null != file && file.exists()) {
			// loaded from offline cache
			try {
				FileInputStream f = new FileInputStream(file);
				try {
					ObjectInputStream s = new ObjectInputStream(f);
					String data = (String) s.readObject();
					chatData = new JSONObject(data);
					s.close();
				} finally {
					f.close();
					file.delete();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			File rootDir = mContext.getDir("Sqinsh", Context.MODE_PRIVATE);
			File file1 = new File(rootDir, FILENAME);
			if (null != file1 && file1.exists()) {
				// loaded from main cache
				try {
					FileInputStream f = new FileInputStream(file1);
					try {
						ObjectInputStream s = new ObjectInputStream(f);
						String data = (String) s.readObject();
						chatData = new JSONObject(data);
						s.close();
					} finally {
						f.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				chatData = new JSONObject();
			}
		}
	}

	/**
	 * Sends within this app only, with the value under the "value" extra key.
	 */
	private void sendLocalbroadcastEventMessage(String eventName, String value) {
		Intent intent = new Intent(eventName);
		intent.putExtra("value", value);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Copies each map entry into an extra of the same name.
	 */
	private void sendLocalbroadcastEventMessage(String eventName,
			HashMap<String, String> values) {
		Intent intent = new Intent(eventName);
		for (String key : values.keySet()) {
			intent.putExtra(key, values.get(key));
		}

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Despite the name, returns the milliseconds left before a message time is 24 hours old, or 0
	 * once it is. For example, a message 30 hours old gives a difference of 108,000,000 ms, which
	 * is at least 86,400,000, so the result is 0. Null or empty input also gives 0.
	 */
	public static long isMessageExpaired(String msgTime) {
		// return time left to expired in milli seconds
		long delay = 0;
		if (null != msgTime && msgTime.length() > 0) {
			// create a date object
			Date lastTime = Util.StringDateToUtcDate(msgTime);

			// get current UTC time
			Date currentUtcTime = Util.GetUTCdatetimeAsDate();

			// create calendar object for message time
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(lastTime);

			// create calendar object for current time
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(currentUtcTime);

			// get the timestamps
			long start = cal2.getTimeInMillis();
			long end = cal1.getTimeInMillis();

			long diff = start - end;
			if (diff >= chatDeleteTimeInMilliSec) {
				delay = 0;
			} else {
				delay = chatDeleteTimeInMilliSec - diff;
			}
		}
		return delay;
	}

}
