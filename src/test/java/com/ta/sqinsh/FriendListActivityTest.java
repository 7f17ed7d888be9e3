/*
 * Drives FriendListActivity against the test web service. Setup registers this device, makes three
 * other users its friends and switches bob's tracking off. It then opens the screen and waits
 * until the adapter holds all three rows. The tests read row names and tap or swipe rows with
 * synthetic touch events. They then check the toast, the started map screen, the server's friends
 * list and the local broadcast that announces a removal. Row indexes follow the screen's sorted
 * order Alice, bob, carol, so every test depends on that sorting.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ta.adapter.FriendListAdapter;
import com.ta.utilities.SqinshFriends;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FriendListActivityTest extends AppTestBase {

	/**
	 * Friends web service without a scheme, passed to the call helper for addFriend and
	 * getfriendsList requests.
	 */
	private static final String FRIENDS = "webservice.example/Friends_Webservice/index.php/webservice";
	private FriendListActivity activity;
	private ListView list;

	/** Three friends on the server, added out of order; bob has tracking off, so he is not on the map. */
	@Before
	public void openFriendList() throws Exception {
		service("method", "reg_user", "device_id", ME, "username", "Me");
		// The friends are added out of alphabetical order, so the first test can tell that the
		// screen sorts them.
		for (String name : new String[] { "carol", "bob", "Alice" }) {
			// Every friend gets the same place; only bob's tracking status, set below, makes them
			// differ.
			otherUser("d-" + name, name, "52.5", "13.4");
			call(FRIENDS, "method", "addFriend", "user_hardware_id", ME, "friend_hardware_id", "d-" + name);
		}
		// Status 0 turns bob's tracking off, which makes a tap on his row show the not-visible
		// toast instead of opening the map.
		service("method", "setGPSStatus", "device_id", "d-bob", "status", "0");
		activity = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.friend_listview);
		// The list loads asynchronously: the adapter is null until the reply arrives, and a count
		// of 3 means every friend arrived.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Lays out the ListView's child rows so that getChildAt returns them; the name and tap
		// helpers need those children.
		shadowOf(list).populateItems();
	}

	/**
	 * row is an index among the laid-out children, not an adapter position.
	 */
	private String name(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.friendlist_row_tv_name)).getText().toString();
	}

	private void touch(View row, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; y stays at 10 and meta state at 0, so only the
		// action and x vary between calls.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	/**
	 * A down and an up at the same x make a tap without movement.
	 */
	private void tap(View row) {
		touch(row, MotionEvent.ACTION_DOWN, 100);
		touch(row, MotionEvent.ACTION_UP, 100);
		// 400 ms of looper time lets click handling posted with a delay run before the test reads
		// its result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void showsFriendsSortedAndTapShowsAFriendOnTheMapOrSaysNotVisible() throws Exception {
		assertEquals("Alice bob carol", name(0) + " " + name(1) + " " + name(2));
		// Row 1 is bob, whose tracking is off, so a toast appears and no screen starts.
		tap(list.getChildAt(1));
		assertEquals("Sorry, bob is not visible on map right now.", ShadowToast.getTextOfLatestToast());
		// Row 0 is Alice, who is visible, so the map opens with her hardware id as friend_id.
		tap(list.getChildAt(0));
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("d-Alice", map.getStringExtra("friend_id"));
	}

	@Test
	public void swipeRightAndRemoveEndsTheFriendshipOnTheServer() throws Exception {
		List<String> removed = new ArrayList<String>();
		// Records the hardware_id of every sqinsh_friend_removed broadcast, so the test can check
		// that exactly bob's removal was announced.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				removed.add(intent.getStringExtra("hardware_id"));
			}
		}, new IntentFilter(SqinshFriends.sqinsh_friend_removed));
		View row = list.getChildAt(1);
		// Moving 100 px to the right between down and up is the swipe that must reveal the row's
		// back view holding the remove control.
		touch(row, MotionEvent.ACTION_DOWN, 100);
		touch(row, MotionEvent.ACTION_MOVE, 200);
		touch(row, MotionEvent.ACTION_UP, 200);
		View remove = row.findViewById(R.id.back);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		// Removal reaches the server asynchronously, so the test polls until only two friends are
		// left.
		waitFor(() -> call(FRIENDS, "method", "getfriendsList", "hardware_id", ME).getJSONArray("result").length() == 2);
		JSONArray left = call(FRIENDS, "method", "getfriendsList", "hardware_id", ME).getJSONArray("result");
		// The server keeps the remaining friends in the order they were added, carol before Alice,
		// unlike the sorted screen.
		assertEquals("d-carol d-Alice", left.getJSONObject(0).getString("hardware_id") + " " + left.getJSONObject(1).getString("hardware_id"));
		// Lays out the rows again after the adapter changed, so the name reads below see the new
		// rows rather than stale ones.
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alice carol", name(0) + " " + name(1));
		waitFor(() -> removed.size() == 1);
		assertEquals("d-bob", removed.get(0));
	}

	@Test
	public void aRowReusedForAFriendWithoutAPictureRemovesThatFriend() throws Exception {
		// Alice has an empty profile_pic and bob has no such key at all, so neither row gets a
		// picture.
		JSONArray friends = new JSONArray().put(new JSONObject().put("hardware_id", "d-Alice").put("username", "Alice").put("profile_pic", ""))
				.put(new JSONObject().put("hardware_id", "d-bob").put("username", "bob"));
		FriendListAdapter adapter = new FriendListAdapter(activity, activity, R.layout.listview_friend_list_item, friends);
		// Position 1 gets Alice's row as its convertView, so the recycled view must be rebound to
		// bob; its remove control must then end bob's friendship, not Alice's.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		row.findViewById(R.id.back).performClick();
		waitFor(() -> call(FRIENDS, "method", "getfriendsList", "hardware_id", ME).getJSONArray("result").length() == 2);
		// Checks only that d-bob is gone, not which friends remain.
		assertFalse(call(FRIENDS, "method", "getfriendsList", "hardware_id", ME).toString().contains("d-bob"));
	}
}
