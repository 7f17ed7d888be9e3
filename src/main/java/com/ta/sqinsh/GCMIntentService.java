/*
 * Handles the push-message lifecycle for the app: registering with GCM, reporting the registration
 * id to the app's web service, and acting on incoming messages. Registration either sends an
 * existing id straight away or asks GCM for one, which later arrives in onRegistered and takes the
 * same path. Each incoming message is passed to the registered listener when the app is visible
 * and unlocked; otherwise a new-chat message becomes a system notification. The static lists build
 * up every chat line and sender across messages, so one notification always shows the running
 * total until cancelNotfication clears them.
 */
package com.ta.sqinsh;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ta.utilities.DataStore;
import com.ta.utilities.NotificationDeleteReceiver;
import com.ta.utilities.PushNotificationListenerInterface;
import com.ta.utilities.Util;
import com.ta.utilities.WebInterface;
import com.ta.utilities.WebServiceHandler;
import com.caltelix.chat.SqinshChat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class GCMIntentService extends GCMBaseIntentService implements WebInterface {
	/**
	 * Single id for the chat notification, so each new message replaces the previous notification
	 * rather than adding another.
	 */
	public static int NOTIFICATION_ID = 999;

	/**
	 * Contains list of sender device ids from which user has received chat notification
	 */
	public static ArrayList<String> mChatRecievedFromUsers = new ArrayList<String>();
	/**
	 * One "sender: message" line per chat message since the last cancelNotfication, oldest first.
	 */
	public static ArrayList<String> mChatDetails = new ArrayList<String>();

	/**
	 * Used only as a monitor, so swapping the handler and dispatching a message never interleave.
	 */
	static String GCMIntentServiceSync = "GCMIntentServiceSync";
	static String registrationID = "";
	/**
	 * Gets messages while the app is in the foreground; if null, foreground messages are dropped.
	 */
	static PushNotificationListenerInterface mPushNotificationHandler = null;
	/**
	 * Set only once a chat notification is posted, so clearAllPushMsgNotification does nothing
	 * before that.
	 */
	static NotificationManager mNotificationManager = null;
	private static int PUSH_MSG_NOTIFICATION_ID = 1;

	/**
	 * Locks the same monitor as onMessage, so a message being dispatched finishes with the old
	 * handler.
	 */
	public static void setPushNotificationHandler(
			PushNotificationListenerInterface i_PushNotificationHandler) {
		synchronized (GCMIntentServiceSync) {
			mPushNotificationHandler = i_PushNotificationHandler;
		}
	}

	// Method to register for getting GCM events
	public synchronized static void registerForGCMService(Context context) {
		// Register for GCM
		try {
			// Only UnsupportedOperationException is caught below; any other exception from these
			// calls reaches the caller.
			GCMRegistrar.checkDevice(context.getApplicationContext());
			GCMRegistrar.checkManifest(context.getApplicationContext());
			registrationID = GCMRegistrar.getRegistrationId(context
					.getApplicationContext());
			// When not yet registered, register() does not return an id here; it arrives later
			// through onRegistered.
			if (GCMRegistrar.isRegistered(context.getApplicationContext())) {
				registrationID = GCMRegistrar.getRegistrationId(context
						.getApplicationContext());
				registerForPushNotification(context, registrationID);
			} else {
				GCMRegistrar.register(context.getApplicationContext(),
						DataStore.GCM_SENDER_ID);
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
	}

	public synchronized static void unregisterFromGCMService(Context context) {
		try {
			if (GCMRegistrar.isRegistered(context.getApplicationContext()))
				GCMRegistrar.unregister(context.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Common end point for both the already-registered path and onRegistered.
	 */
	public static void registerForPushNotification(Context context,
			String registrationID) {

		DataStore.mGCMRegistrationId = registrationID;
		WebServiceHandler objWebServiceHandler = new WebServiceHandler(null,
				context);
		objWebServiceHandler.Register_GCM(context, registrationID);
	}

	/**
	 * A locked screen counts as background even if this app's activity is on top, so a
	 * notification is shown instead.
	 */
	public static boolean isAppOnForeground(Context context) {
		boolean isAppOnForeground = false;
		ActivityManager am = (ActivityManager) context.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single topmost task is fetched; an empty list means background.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ActivityManager.RunningTaskInfo topTaskInfo = tasks.get(0);
			if (topTaskInfo.topActivity.getPackageName().equals(
					context.getApplicationContext().getPackageName())) {
				isAppOnForeground = true;

				KeyguardManager myKM = (KeyguardManager) context
						.getSystemService(Context.KEYGUARD_SERVICE);
				if (myKM.inKeyguardRestrictedInputMode()) {
					isAppOnForeground = false;
				}
			}
		}
		return isAppOnForeground;

	}

	/**
	 * Unlike cancelNotfication, leaves the accumulated lists intact, so the next message still
	 * counts earlier ones.
	 */
	public static void clearAllPushMsgNotification() {
		if (mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_ID);
	}

	public GCMIntentService() {
		super(DataStore.GCM_SENDER_ID);
	}

	@Override
	protected void onError(Context arg0, String errorId) {
		Log.i("GCMBaseIntentService", "Received error: " + errorId);
	}

	/**
	 * A missing "messagetype" becomes -1; only the new-chat type produces a notification, and all
	 * other types are ignored.
	 */
	public void displayNotification(Context context, Intent message) {

		Integer message_type = Integer.valueOf(message.getExtras().getString(
				"messagetype", "-1"));
		if (message_type.intValue() == DataStore.PUSH_NOTIFICATION_MSG_TYPE_NEW_CHAT) {
			addChatNotification(context, message);
		}

	}

	/**
	 * Appends the message to the shared lists, then rebuilds the one notification from everything
	 * accumulated. With several senders, tapping it opens ChatListActivity; with one sender, it
	 * opens ConversationListActivity with that sender's details.
	 */
	private void addChatNotification(Context context, Intent message) {

		SqinshChat.getInstance(context).refreshChat();
		String senderName = message.getExtras().getString("sender_name");
		String chatMessage = message.getExtras().getString("descritpion");
		String chatMsgWithName = senderName + ": " + chatMessage;
		mChatDetails.add(chatMsgWithName);
		String senderDeviceId = message.getExtras().getString(
				"sender_hardware_id");
		// Sender ids are kept unique, so the size counts conversations: three messages from A then
		// one from B give 4 lines and "4 messages from 2 conversations".
		if (!mChatRecievedFromUsers.contains(senderDeviceId))
			mChatRecievedFromUsers.add(senderDeviceId);
		Intent resultIntent = null;

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_sech_buble));
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);
		
		
		// Jelly Bean and later get the expandable inbox view; older versions show only a title and
		// one line of text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			mBuilder.setSmallIcon(R.drawable.ic_notification_small);

			// Inbox style lists all received chat messages with a summary
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle("Sqinsh"); // Summary of all mesages
														// from per users
			mBuilder.setContentTitle("Sqinsh");
			mBuilder.setTicker(chatMsgWithName);
			if (mChatRecievedFromUsers.size() > 1) {
				// Iterating backwards puts the newest message at the top of the expanded list.
				for (int i = mChatDetails.size() - 1; i >= 0; i--) {
					inboxStyle.addLine(mChatDetails.get(i));
				}
				inboxStyle.setSummaryText(mChatDetails.size()
						+ " messages from " + mChatRecievedFromUsers.size()
						+ " conversations");

				resultIntent = new Intent(this, ChatListActivity.class);
				resultIntent.putExtra("friends_name", message.getExtras()
						.getString("sender_name"));

			} else
			{
				inboxStyle.setSummaryText(mChatDetails.size()
						+ " messages from " + mChatRecievedFromUsers.size()
						+ " conversations");

				if (mChatDetails.size() > 0) {
					for (int i = mChatDetails.size() - 1; i >= 0; i--) {
						inboxStyle.addLine(mChatDetails.get(i));
					}
				}

				resultIntent = new Intent(this, ConversationListActivity.class);
				resultIntent.putExtra("ChatId",
						message.getExtras().getString("chat_id"));
				resultIntent.putExtra("hardwareId", message.getExtras()
						.getString("sender_hardware_id"));
				resultIntent.putExtra("friends_profile_image", message
						.getExtras().getString("sender_profile"));
				resultIntent.putExtra("friends_name",
						message.getExtras().getString("sender_name"));
				resultIntent.putExtra("user_id",
						message.getExtras().getString("sender_user_id"));
			}

			// One message shows its own "sender: message" line; a second one from the same sender
			// shows "2 messages from 1 conversations".
			if (mChatDetails.size() > 1) {
				mBuilder.setContentText(mChatDetails.size() + " messages from "
						+ mChatRecievedFromUsers.size() + " conversations");
			} else {
				mBuilder.setContentText(mChatDetails.get(mChatDetails.size() - 1));
			}
			mBuilder.setStyle(inboxStyle);

		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (mChatRecievedFromUsers.size() > 1) {
				mBuilder.setContentTitle("Sqinsh");
				mBuilder.setTicker(chatMsgWithName);
				mBuilder.setContentText(mChatDetails.size()
						+ " messages from " + mChatRecievedFromUsers.size()
						+ " conversations");
				resultIntent = new Intent(this, ChatListActivity.class);
			} else {
				mBuilder.setContentTitle(senderName);
				mBuilder.setContentInfo("Sqinsh");
				mBuilder.setContentText(chatMsgWithName);
				mBuilder.setTicker(chatMsgWithName);
				resultIntent = new Intent(this, ConversationListActivity.class);
				resultIntent.putExtra("ChatId",
						message.getExtras().getString("chat_id"));
				resultIntent.putExtra("hardwareId", message.getExtras()
						.getString("sender_hardware_id"));
				resultIntent.putExtra("friends_profile_image", message
						.getExtras().getString("sender_profile"));
				resultIntent.putExtra("friends_name",
						message.getExtras().getString("sender_name"));
				resultIntent.putExtra("user_id",
						message.getExtras().getString("sender_user_id"));

			}
		}

		if (Util.isDeviceInVibrateMode(context)) {
			// Pattern: no delay, vibrate 500 ms, pause 1000 ms, vibrate 500 ms.
			mBuilder.setVibrate(new long[] { 0, 500, 1000, 500 });
		}

		// NEW_TASK is needed to start an activity from a service; CLEAR_TASK makes the target the
		// root of a fresh task.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Copies the whole push payload, so the opened activity also sees the raw message fields.
		resultIntent.putExtras(message);

		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its extras
		// are replaced by those of the latest message.
		int messageID = 1;

		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), messageID, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);

		// Fires NotificationDeleteReceiver when the user dismisses the notification; the fixed
		// code 3 with FLAG_CANCEL_CURRENT replaces any earlier one.
		Intent deleteIntent = new Intent();
		deleteIntent.setClass(getApplicationContext(),
				NotificationDeleteReceiver.class);
		deleteIntent.setAction("com.ta.chat.DELETE_INTENT");
		deleteIntent.putExtras(message);

		PendingIntent removeIntent = PendingIntent.getBroadcast(this, 3,
				deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setContentIntent(pendingIntent).setDeleteIntent(removeIntent);
		// Cached here for clearAllPushMsgNotification.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * The foreground check and dispatch run under the lock, so the handler cannot change
	 * mid-dispatch.
	 */
	@Override
	protected void onMessage(Context context, Intent msgIntent) {
		synchronized (GCMIntentServiceSync) {
			if (!GCMIntentService.isAppOnForeground(context)) {
				displayNotification(context, msgIntent);
			} else {
				if (mPushNotificationHandler != null)
					mPushNotificationHandler.onReceivedPushNotification(msgIntent);
			}
		}
	}

	/**
	 * Called once the asynchronous register() started in registerForGCMService finishes; failures
	 * are only printed.
	 */
	@Override
	protected void onRegistered(Context context, String registrationID) {
		try {
			registerForPushNotification(context, registrationID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The web service is not told about unregistration.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationID) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Required by WebInterface; web call results are ignored.
	 */
	@Override
	public void onDataQueryDownloadComplete(JSONObject json) {
	}

	@Override
	public void onDataQueryDownloadError(Exception ex) {
	}

	/**
	 * Also empties both lists, so the next message starts again at "1 messages".
	 */
	public static void cancelNotfication(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) context
				.getSystemService(ns);
		nMgr.cancel(NOTIFICATION_ID);
		mChatDetails.clear();
		mChatRecievedFromUsers.clear();
	}

}
