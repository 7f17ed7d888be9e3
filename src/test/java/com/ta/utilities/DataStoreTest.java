/*
 * Checks how DataStore merges a server list into the saved nearest players. A receiver on the
 * local broadcast manager records each action it gets. Three players are saved, updateUserList
 * receives entries for some of them, and then the saved list and the broadcast are checked.
 */
package com.ta.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ta.sqinsh.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataStoreTest extends AppTestBase {

	@Test
	public void updateUserListGivesNewPicturesOnlyToUsersWithAPictureAndAnnouncesIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> events = new ArrayList<String>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				events.add(intent.getAction());
			}
		}, new IntentFilter(DataStore.EVENT_USER_LIST_UPDATED));
		DataStore.saveNearestPlayerDetails(context, new JSONArray("[{hardware_id:a,pom_id:'7',pom_url:old},{hardware_id:b,pom_id:'',pom_url:''},"
				+ "{hardware_id:c,pom_id:'9',pom_url:kept}]"));
		shadowOf(Looper.getMainLooper()).idle();
		// The looper is idled before the clear, so any broadcasts caused by the save arrive now
		// and only the update's broadcast is counted.
		events.clear();
		DataStore.updateUserList(new JSONArray("[{hardware_id:a,pom_url:new},{hardware_id:b,pom_url:other},{hardware_id:d},{pom_url:x}]"), context);
		shadowOf(Looper.getMainLooper()).idle();
		JSONArray users = DataStore.getSavedNearestPlayerDetails(context);
		// Still three users: d was never saved and the last entry has no hardware_id, so neither
		// adds a user.
		assertEquals(3, users.length());
		assertEquals("a new", users.getJSONObject(0).getString("hardware_id") + " " + users.getJSONObject(0).getString("pom_url"));
		// b's saved pom_id is empty, so the url offered for it is not taken; c is absent from the
		// update and keeps its url.
		assertEquals("b ", users.getJSONObject(1).getString("hardware_id") + " " + users.getJSONObject(1).getString("pom_url"));
		assertEquals("c kept", users.getJSONObject(2).getString("hardware_id") + " " + users.getJSONObject(2).getString("pom_url"));
		assertTrue(events.contains(DataStore.EVENT_USER_LIST_UPDATED));
	}
}
