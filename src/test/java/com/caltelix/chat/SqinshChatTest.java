/*
 * Robolectric tests of SqinshChat, built from chat data written to its private file before the
 * singleton first loads. chat() collects chats into the shared stored object. store() serialises
 * that object as one string into the "chatData" file under the app's "Sqinsh" directory, so a test
 * must call store() before getInstance. Times are UTC "yyyy-MM-dd HH:mm:ss" strings set relative
 * to the current clock, so ages are given in hours rather than as fixed stamps. The last test
 * talks to WebServiceStub through the AppTestBase helpers.
 */
package com.caltelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.ta.sqinsh.AppTestBase;
import com.ta.sqinsh.ChatListActivity;
import com.ta.sqinsh.R;
import com.ta.utilities.DataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Expiry, unread count and order of the chats that this device stored on an earlier run. */
public class SqinshChatTest extends AppTestBase {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final Application app = RuntimeEnvironment.getApplication();
	private final JSONObject stored = new JSONObject();

	@Before
	public void thisDevice() {
		// Messages from this id are this device's own, which the first test expects not to count
		// as unread.
		DataStore.mMyHardwareId = ME;
	}

	private static String utc(LocalDateTime time) {
		return time.format(FORMAT);
	}

	private static String hoursAgo(double hours) {
		// Fractional hours become whole seconds; hoursAgo(25) is 90000 seconds before now.
		return utc(LocalDateTime.now(ZoneOffset.UTC).minusSeconds((long) (hours * 3600)));
	}

	/** A chat with a friend: messages newest first, as "id,from,time" triples. */
	private void chat(String friend, String lastRead, String... messages) throws Exception {
		JSONArray chats = new JSONArray();
		// Each message takes three strings, so the number of varargs must be a multiple of three;
		// the text of each message is "m" followed by its id.
		for (int i = 0; i < messages.length; i += 3)
			chats.put(new JSONObject().put("message_id", messages[i]).put("from_device", messages[i + 1]).put("message", "m" + messages[i])
					.put("message_time", messages[i + 2]));
		// The "c-" and "d-" prefixes let one friend name produce both the chat id and the device
		// id; the friend's user id is always "1".
		String id = "c-" + friend;
		stored.put(id, new JSONObject().put("chat_id", id).put("last_read_message_id", lastRead).put("chats", chats).put("friends",
				new JSONObject().put("friends_id", "d-" + friend).put("friends_name", friend).put("friends_profile_url", "").put("friends_user_id", "1")));
	}

	private void store() throws Exception {
		// Same directory and file name that SqinshChat loads here, written with Java serialisation
		// of a single String.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getDir("Sqinsh", Context.MODE_PRIVATE), "chatData")))) {
			out.writeObject(stored.toString());
		}
	}

	@Test
	public void expiredChatsLeaveAndOnlyAnUnreadFriendsMessageCounts() throws Exception {
		// At 25 hours this chat is past the 24-hour life checked below, so it leaves the group.
		chat("old", "", "1", "d-old", hoursAgo(25));
		// The last read id is 2, and the only newer message (id 3) comes from this device, so the
		// chat counts as read.
		chat("read", "2", "3", ME, hoursAgo(1), "2", "d-read", hoursAgo(2));
		// The last read id is 4, but the newer message 5 comes from the friend, so this is the one
		// unread chat.
		chat("unread", "4", "5", "d-unread", hoursAgo(3), "4", "d-unread", hoursAgo(4));
		store();
		SqinshChat chat = SqinshChat.getInstance(app);
		JSONArray group = chat.getChatGroup();
		// Two of the three chats remain once the expired one is dropped.
		assertEquals(2, group.length());
		assertEquals(1, chat.getUnReadChatCount());
		for (int i = 0; i < group.length(); i++)
			assertEquals(group.getJSONObject(i).getString("friends_name").equals("unread"), group.getJSONObject(i).getBoolean("is_unread_message"));
		// isMessageExpaired gives the milliseconds a message has left; an expired time and an
		// empty time both give 0.
		assertEquals(0, SqinshChat.isMessageExpaired(hoursAgo(25)));
		assertEquals(0, SqinshChat.isMessageExpaired(""));
		long left = SqinshChat.isMessageExpaired(hoursAgo(1));
		// A message 1 hour old has at most 23 hours left; the window (82 740 000, 82 800 000] ms
		// allows up to a minute of test time.
		assertTrue(left > Duration.ofHours(23).minusMinutes(1).toMillis() && left <= Duration.ofHours(23).toMillis());
	}

	/** A chat at 12:00:30 UTC lists above an older one of the same morning. */
	@Test
	public void chatListOrdersNoonAboveTheMorning() throws Exception {
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		// Today's 12:00:30 UTC, moved back one day unless it is at least five seconds in the past,
		// so the noon message is never in the future.
		LocalDateTime noon = now.toLocalDate().atTime(12, 0, 30);
		if (noon.isAfter(now.minusSeconds(5)))
			noon = noon.minusDays(1);
		// The morning message lies halfway between 00:30 on noon's day and noon, unless 00:30 is
		// more than 23 hours ago. That limit keeps both messages under a day old. Example: if it
		// is now 18:00, from is 00:30 and morning is 06:15:15.
		LocalDateTime from = noon.toLocalDate().atTime(0, 30).isAfter(now.minusHours(23)) ? noon.toLocalDate().atTime(0, 30) : now.minusHours(23);
		LocalDateTime morning = from.plusSeconds(Duration.between(from, noon).getSeconds() / 2);
		chat("morning", "", "1", "d-morning", utc(morning));
		chat("noon", "", "2", "d-noon", utc(noon));
		store();
		// Opening ChatListActivity loads the stored file, and populateItems lays out the rows so
		// that row 0 can be read.
		ListView rows = (ListView) Robolectric.buildActivity(ChatListActivity.class).setup().get().findViewById(R.id.chat_listview);
		shadowOf(rows).populateItems();
		// Both times share one date, so the order has to come from the full time of day.
		assertEquals("noon", ((TextView) rows.getChildAt(0).findViewById(R.id.chat_row_tv_name)).getText().toString());
	}

	/** The messages that a device's chat with this one holds on the server, newest first. */
	private static String onServer(String device) throws Exception {
		// Asks as the given device with an empty updated_time and joins the message texts of all
		// its chats with commas, in server order.
		JSONArray list = call("chat.example/Chat_Webservice/index.php/webservice", "method", "getChatList", "device_id", device, "updated_time", "")
				.getJSONObject("result").getJSONArray("chatlist");
		StringBuilder messages = new StringBuilder();
		for (int i = 0; i < list.length(); i++)
			for (int j = 0; j < list.getJSONObject(i).getJSONArray("chats").length(); j++)
				messages.append(messages.length() == 0 ? "" : ",").append(list.getJSONObject(i).getJSONArray("chats").getJSONObject(j).getString("message"));
		return messages.toString();
	}

	/** A message that the server refuses is not sent again at once; it goes out ahead of the next one. */
	@Test
	public void aRefusedMessageWaitsForTheNextSend() throws Exception {
		// Only this device is registered, so the server refuses the first message to the not yet
		// registered d-zed.
		service("method", "reg_user", "device_id", ME, "username", "Me");
		SqinshChat chat = SqinshChat.getInstance(app);
		// isSending is read by reflection to know when the first attempt has ended.
		Field sending = SqinshChat.class.getDeclaredField("isSending");
		sending.setAccessible(true);
		chat.sendChatMessage("", "d-zed", "first", "1");
		waitFor(() -> !sending.getBoolean(chat));
		service("method", "reg_user", "device_id", "d-zed", "username", "zed");
		// Half a second in which a retry of its own, had one been made now that d-zed exists,
		// would reach the server.
		Thread.sleep(500);
		// Nothing is stored yet: the refused message was kept and not retried on its own.
		assertEquals("", onServer("d-zed"));
		chat.sendChatMessage("", "d-zed", "second", "2");
		// Newest first: the second message, then the first one, which went out ahead of it.
		waitFor(() -> onServer("d-zed").equals("second,first"));
	}
}
