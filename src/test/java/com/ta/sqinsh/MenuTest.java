/*
 * Checks navigation through the SlidingMenu that BaseActivity screens open from their header. Each
 * case opens a new screen and its menu, taps a row with a synthetic down and up, and checks which
 * screen starts and whether the current one finishes. A tap on the current screen's own row only
 * closes the menu, and a last case checks the crop screen's title.
 */
package com.ta.sqinsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends AppTestBase {

	/** Opens the menu of a new screen from the header, as a user does. */
	private static <T extends BaseActivity> T openMenu(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		activity.findViewById(R.id.header_menu_layout).performClick();
		// mMenu is the screen's SlidingMenu; the header click must have opened it before any row
		// is tapped.
		assertTrue(activity.mMenu.isMenuShowing());
		return activity;
	}

	/** Taps a menu row: its OnSwipeTouchListener takes the tap once no double tap can follow. */
	private static void tap(SlidingMenu menu, int rowId) {
		View row = menu.getMenu().findViewById(rowId);
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The up comes 50 ms after the down at the same point; the 500 ms of looper time then
		// covers the wait for a possible second tap.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void rowsOpenEveryScreen() throws Exception {
		int[] rows = { R.id.profileLayout, R.id.menu_screen_message_layout, R.id.menu_screen_friends_layout, R.id.menu_screen_map_layout };
		Class<?>[] screens = { ProfileActivity.class, ChatListActivity.class, FriendListActivity.class, MapActivity.class };
		for (int i = 0; i < rows.length; i++) {
			// Each row gets a new settings screen, because a tap that opens another screen
			// finishes the current one.
			SettingsActivity settings = openMenu(SettingsActivity.class);
			tap(settings.mMenu, rows[i]);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
			assertTrue(settings.isFinishing());
		}
		ProfileActivity profile = openMenu(ProfileActivity.class);
		// The settings row is checked from ProfileActivity, because on SettingsActivity that row
		// only closes the menu.
		tap(profile.mMenu, R.id.menu_screen_settings_layout);
		assertEquals(SettingsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		// The row of the screen already open only closes the menu.
		SettingsActivity settings = openMenu(SettingsActivity.class);
		tap(settings.mMenu, R.id.menu_screen_settings_layout);
		assertFalse(settings.mMenu.isMenuShowing());
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void cropScreenShowsItsLayout() {
		Activity crop = Robolectric.buildActivity(CropImage_Activity.class).setup().get();
		// The first child of the content frame is the crop layout, whose first child is the title
		// label.
		ViewGroup layout = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Crop image", ((TextView) layout.getChildAt(0)).getText().toString());
	}
}
