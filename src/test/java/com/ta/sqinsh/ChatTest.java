/*
 * Robolectric tests of chat from end to end against WebServiceStub. Other users send messages
 * through the chat web service as their devices would. The app is driven through ChatService,
 * ChatListActivity, ConversationListActivity, GCMIntentService and SplashActivity, and results are
 * checked in views, notifications and server state. users() registers ME, xena and yuri before
 * each test. send, serverChats and push play the server and GCM, and refreshedFromServer waits
 * until SqinshChat holds the expected number of chats. inForeground sets which activity the
 * ActivityManager reports on top, and pushes in the tests behave differently with and without it.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.chat.ChatService;
import com.caltelix.chat.SqinshChat;
import com.ta.utilities.DataStore;
import com.ta.utilities.Util;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Chat list (job 7), conversation (job 8) and chat push (job 9). */
public class ChatTest extends AppTestBase {

	private static final String CHAT = "chat.example/Chat_Webservice/index.php/webservice";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Users on the server; this device's id as the app's start (SplashActivity) keeps it. */
	@Before
	public void users() throws Exception {
		DataStore.mMyHardwareId = ME;
		service("method", "reg_user", "device_id", ME, "username", "Me");
		service("method", "reg_user", "device_id", "d-xena", "username", "xena");
		service("method", "reg_user", "device_id", "d-yuri", "username", "yuri");
	}

	/** A message sent as a device would; answers the chat id. */
	private static String send(String from, String to, String text) throws Exception {
		// Every send passes chat_id "-1", yet two sends between the same pair land in one chat, as
		// the conversation test shows.
		return call(CHAT, "method", "addMessage", "from_device_id", from, "to_device_id", to, "chat_id", "-1", "message", text)
				.getJSONObject("result").getString("chat_id");
	}

	/** A device's chats as the server holds them (this moves that device's place in the server's updates). */
	private static JSONArray serverChats(String device) throws Exception {
		return call(CHAT, "method", "getChatList", "device_id", device, "updated_time", "").getJSONObject("result").getJSONArray("chatlist");
	}

	/** The GCM service delivering a chat push to the app. */
	private void push(String sender, String text, String chatId) {
		// sender_hardware_id is "d-" plus the sender's name, matching the ids registered in
		// users().
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName())
				.putExtra("messagetype", "4").putExtra("sender_name", sender).putExtra("descritpion", text)
				.putExtra("sender_hardware_id", "d-" + sender).putExtra("chat_id", chatId);
		// handleIntent runs the service's work on the test thread, so the push has been handled
		// when this returns.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
	}

	private void inForeground(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, activity);
		// The ActivityManager shadow then reports this activity as the top of the only running
		// task.
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
	}

	/** ChatService started, as at the app's start, until the chats are stored. */
	private void refreshedFromServer(int chats) throws Exception {
		// startCommand calls onStartCommand, which starts the refresh; waitFor pumps the looper
		// until the chats arrive.
		Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
		waitFor(() -> SqinshChat.getInstance(app).getChatGroup().length() == chats);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void chatListShowsAFirstMessageNewestFirstUnreadHighlightedWithTheBadge() throws Exception {
		// This device writes first, so yuri's chat is the older one.
		send(ME, "d-yuri", "yo");
		refreshedFromServer(1);
		ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
		inForeground(ChatListActivity.class);
		// Waits for the UTC second to change, so xena's message gets a later timestamp than yuri's
		// instead of sharing a second with it.
		String second = Util.GetUTCdatetimeAsString();
		waitFor(() -> !second.equals(Util.GetUTCdatetimeAsString()));
		// The chat list is in the foreground, so the push updates the list instead of posting a
		// notification, as the last assertion checks.
		push("xena", "hi", send("d-xena", ME, "hi"));
		ListView rows = (ListView) list.findViewById(R.id.chat_listview);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		shadowOf(rows).populateItems();
		assertEquals("xena hi", text(rows.getChildAt(0), R.id.chat_row_tv_name) + " " + text(rows.getChildAt(0), R.id.chat_row_tv_discription));
		assertEquals("yuri yo", text(rows.getChildAt(1), R.id.chat_row_tv_name) + " " + text(rows.getChildAt(1), R.id.chat_row_tv_discription));
		// Only xena's row, the newest and unread one, has the new-message colour; yuri's row,
		// whose last message this device sent, does not.
		int unread = list.getResources().getColor(R.color.chat_list_new_message);
		assertEquals(unread, ((ColorDrawable) rows.getChildAt(0).findViewById(R.id.single_chat_list).getBackground()).getColor());
		assertTrue(unread != ((ColorDrawable) rows.getChildAt(1).findViewById(R.id.single_chat_list).getBackground()).getColor());
		TextView badge = (TextView) list.findViewById(R.id.chatCount_Textview);
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GCMIntentService.NOTIFICATION_ID));
	}

	private ActivityController<ConversationListActivity> openConversation(String chatId) throws Exception {
		Intent open = new Intent(app, ConversationListActivity.class).putExtra("ChatId", chatId).putExtra("hardwareId", "d-xena")
				.putExtra("friends_name", "xena").putExtra("friends_profile_image", "");
		return Robolectric.buildActivity(ConversationListActivity.class, open).setup();
	}

	private static String shown(ListView rows) {
		shadowOf(rows).populateItems();
		StringBuilder shown = new StringBuilder();
		// Joins the comment text of each row in list order, for example "Hi,There".
		for (int i = 0; i < rows.getChildCount(); i++)
			shown.append(i == 0 ? "" : ",").append(text(rows.getChildAt(i), R.id.comment));
		return shown.toString();
	}

	@Test
	public void conversationShowsTheMessagesMarksThemReadAndCountsDown() throws Exception {
		send("d-xena", ME, "hi");
		String chatId = send("d-xena", ME, "there");
		refreshedFromServer(1);
		ActivityController<ConversationListActivity> controller = openConversation(chatId);
		ConversationListActivity conversation = controller.get();
		ListView rows = (ListView) conversation.findViewById(R.id.listView1);
		// The texts show with a capital letter though they were sent in lower case, and oldest
		// first, the reverse of the server's order.
		assertEquals("Hi,There", shown(rows));
		// The newest message id on the server, which opening the conversation must report as last
		// read.
		String lastId = serverChats(ME).getJSONObject(0).getJSONArray("chats").getJSONObject(0).getString("message_id");
		waitFor(() -> lastId.equals(serverChats(ME).getJSONObject(0).getString("last_read_message_id")));
		View badge = conversation.findViewById(R.id.chatCount_Textview);
		// Reading the only unread chat takes the count to zero, and the badge then no longer
		// shows.
		waitFor(() -> badge.getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, conversation.findViewById(R.id.timer_layout).getVisibility());
		// For messages just sent the expiry countdown starts near 24 hours, shown as HH:mm:ss;
		// 24:00:00 covers the case where no second has passed yet.
		assertTrue(text(conversation.findViewById(R.id.timer_layout), R.id.delete_time).matches("23:5[0-9]:[0-5][0-9]|24:00:00"));
		// The countdown stops while the screen is away and starts again when it is back.
		TextView left = (TextView) conversation.findViewById(R.id.delete_time);
		controller.pause().stop();
		// Clearing the text shows whether any tick ran while the screen was stopped.
		left.setText("");
		// Two seconds of main-looper time pass; any countdown tick would rewrite the empty text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("", left.getText().toString());
		controller.start().resume();
		// After resume, one idle is enough for the countdown to write again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(left.getText().length() > 0);
	}

	@Test
	public void conversationSendsIgnoresBlankAndReceives() throws Exception {
		String chatId = send("d-xena", ME, "hi");
		refreshedFromServer(1);
		ConversationListActivity conversation = openConversation(chatId).get();
		inForeground(ConversationListActivity.class);
		ListView rows = (ListView) conversation.findViewById(R.id.listView1);
		EditText input = (EditText) conversation.findViewById(R.id.editText1);
		// Whitespace only: the click must send nothing, since the list later holds just Hi and
		// Reply.
		input.setText("   ");
		conversation.findViewById(R.id.send_imageView).performClick();
		input.setText("reply");
		conversation.findViewById(R.id.send_imageView).performClick();
		// A real send clears the input.
		assertEquals("", input.getText().toString());
		assertEquals("Hi,Reply", shown(rows));
		// The reply reaches the server in the background; from xena's side it is the newest of two
		// messages.
		waitFor(() -> serverChats("d-xena").getJSONObject(0).getJSONArray("chats").length() == 2);
		JSONObject sent = serverChats("d-xena").getJSONObject(0).getJSONArray("chats").getJSONObject(0);
		assertEquals("reply " + ME, sent.getString("message") + " " + sent.getString("from_device"));
		// Pushed while the conversation is in the foreground, the new message is added to the open
		// list.
		push("xena", "again", send("d-xena", ME, "again"));
		waitFor(() -> shown(rows).equals("Hi,Reply,Again"));
	}

	@Test
	public void chatPushInTheBackgroundIsANotificationThatDismissingClears() throws Exception {
		// No foreground task is set in this test, so each push becomes a notification.
		String xenaChat = send("d-xena", ME, "hi");
		push("xena", "hi", xenaChat);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_ID);
		// A single message reads as "sender: text", and its intent opens that conversation by
		// ChatId.
		assertEquals("xena: hi", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ConversationListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(xenaChat, open.getStringExtra("ChatId"));
		// Waits until the push has been recorded as an unread chat.
		waitFor(() -> SqinshChat.getInstance(app).getUnReadChatCount() == 1);
		push("yuri", "hey", send("d-yuri", ME, "hey"));
		notification = shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_ID);
		// A second sender turns the notification into a summary that counts messages and
		// conversations, and that one opens the chat list instead.
		assertEquals("2 messages from 2 conversations", shadowOf(notification).getContentText().toString());
		assertEquals(ChatListActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Sending the delete intent does what swiping the notification away does, and the idle
		// runs its handling.
		notification.deleteIntent.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		push("xena", "again", xenaChat);
		notification = shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_ID);
		// After the dismissal the counts start over, so a single message again reads as "sender:
		// text".
		assertEquals("xena: again", shadowOf(notification).getContentText().toString());
	}

	/** The token that the stand-in holds for a device. */
	private static String serverToken(String hardwareId) throws Exception {
		// The stub publishes its reset object as a system property. The first declared field of
		// that object holds the stub, whose users map, keyed by hardware id, holds each user's
		// token.
		Object reset = System.getProperties().get("com.ta.stubs.webservice.reset");
		Field stub = reset.getClass().getDeclaredFields()[0];
		stub.setAccessible(true);
		Field users = stub.getType().getDeclaredField("users");
		users.setAccessible(true);
		Object user = ((Map<?, ?>) users.get(stub.get(reset))).get(hardwareId);
		Field token = user.getClass().getDeclaredField("token");
		token.setAccessible(true);
		return (String) token.get(user);
	}

	@Test
	public void registrationSendsTheTokenToTheServer() throws Exception {
		// Marked as registered, so SplashActivity takes the path that starts the services.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("isRegistered", 1).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent registration;
		// Skips the other started services until the GCMIntentService intent appears; if none
		// does, the loop ends in a NullPointerException.
		do
			registration = shadowOf(splash).getNextStartedService();
		while (!registration.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		// The registration id carried by that intent must end up as ME's token on the server.
		String id = registration.getStringExtra("registration_id");
		waitFor(() -> id.equals(serverToken(ME)));
	}

	@Test
	public void shownTimesTellTheDayByItsDate() {
		// Inputs are built the same way server times are: UTC in yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		server.setTimeZone(TimeZone.getTimeZone("UTC"));
		// A time 604 800 000 ms ago shows its date as dd-MM-yyyy after a comma, while a time one
		// day ago shows Yesterday.
		Date weekAgo = new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L);
		assertTrue(Util.changeTimeFormat(server.format(weekAgo)).endsWith(", " + new SimpleDateFormat("dd-MM-yyyy").format(weekAgo)));
		assertTrue(Util.changeTimeFormat(server.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L))).endsWith(", Yesterday"));
	}
}
